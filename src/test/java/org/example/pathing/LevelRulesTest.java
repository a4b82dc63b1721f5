package org.example.pathing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LevelRulesTest {
    /** 32 x 32 columns of stone, standing height voxel 8 (4 m). */
    private static VoxelGrid ground() {
        VoxelGrid grid = VoxelGrid.createEmpty(64, 48, 64, true);
        grid.fillBox(0, 0, 0, 63, 7, 63, 3);
        return grid;
    }

    private static PathPlanner field(Level level, float x, float y, float z) {
        PathPlanner planner = new PathPlanner(level, false);
        planner.setTarget(x, y, z);
        planner.computeFully();
        return planner;
    }

    @Test
    void shallowWaterCostsExtraPerStepWhileLavaAndDeepWaterGiveNoFooting() {
        VoxelGrid grid = ground();
        grid.fillBox(10, 8, 0, 19, 8, 63, 8);   // shallow water over columns 5..9
        grid.fillBox(40, 6, 0, 43, 7, 63, 21);  // lava in place of the ground top, columns 20..21
        grid.fillBox(50, 5, 0, 53, 7, 63, 8);   // deep water, columns 25..26
        Level level = new Level(grid, 0, 0, 32, 32, 5);
        PathPlanner planner = field(level, 2.5f, 4, 16.5f);

        // Column 7 to the target in column 2: three steps out of water, two on dry ground.
        assertEquals(3 * (10 + Level.WADING_COST) + 2 * 10, planner.getCost(level.columnIndex(7, 16)));
        assertEquals(-1, level.heightAt(level.columnIndex(20, 16)));
        assertEquals(-1, level.heightAt(level.columnIndex(25, 16)));
        // Beside the lava the ground is a rim whose aim point moves away from it.
        int beside = level.columnIndex(19, 16);
        assertTrue((level.flagsAt(beside) & Level.FLAG_RIM) != 0);
        assertTrue(level.aimX(beside) < level.columnX(19));
    }

    @Test
    void aStepUpToTheJumpHeightIsClimbedAndCostsTwoPerVoxel() {
        for (int rise = 1; rise <= 4; rise++) {
            VoxelGrid grid = ground();
            grid.fillBox(32, 8, 0, 63, 7 + rise, 63, 3);
            Level level = new Level(grid, 0, 0, 32, 32, 5);
            PathPlanner planner = field(level, 20.5f, 4 + rise * 0.5f, 16.5f);
            int below = level.columnIndex(15, 16), above = level.columnIndex(16, 16);
            if (rise > level.jump) {
                assertEquals(Integer.MAX_VALUE, planner.getCost(below), "rise " + rise);
                continue;
            }
            assertEquals(10 + 2 * rise, planner.getCost(below) - planner.getCost(above), "rise " + rise);
            // Over two voxels the step is a jump.
            assertEquals(rise > 2 ? PathPlanner.MOVE_DIAGONAL : PathPlanner.MOVE_STRAIGHT,
                    PathPlanner.getKind(planner.getMoveCode(below)), "rise " + rise);
        }
    }

    @Test
    void aSectorThatGrowsALayerMovesAndItsPlannersMoveAlong() {
        VoxelGrid grid = ground();
        Level level = new Level(grid, 0, 0, 32, 32, 5);
        PathPlanner planner = field(level, 2.5f, 4, 2.5f);
        int before = level.columnIndex(12, 12);
        int cost = planner.getCost(before);

        // A deck over columns 10..11 gives that sector a second layer: it needs three slots.
        grid.fillBox(20, 20, 20, 23, 20, 23, 3);
        level.markDirty(Integer.MAX_VALUE);
        int after = level.columnIndex(12, 12);
        assertTrue(after >= level.cellCount() - 64 * 3 && after != before);
        assertEquals(cost, planner.getCost(after));
        assertEquals(2, level.columnCount(10, 10));
        assertTrue(level.matches(new Level(grid, 0, 0, 32, 32, 5)));
    }

    @Test
    void aGridWithoutAFloorReachesDownToItsLowestLayer() {
        VoxelGrid grid = VoxelGrid.createEmpty(64, 48, 64, false);
        PathGrid air = new PathGrid(grid, 0, 0, 32, 32, -3f, 10f);
        float[] centre = new float[3];
        air.cellCenter(air.indexAt(8f, -3f, 8f), centre);
        // World y -3 is voxel -6, in the layer of voxels -8..-5 centred on -3.
        assertEquals(-3f, centre[1], 1e-4f);
    }
}
