package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.example.terrain.LevelRegistry;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MissionTest {
    /** WorldFlow builds a mission's world from its seed and variant alone, so the seed must lead to the level's preset. */
    @Test
    void eachMissionsSeedLeadsToItsLevel() {
        for (Missions.Mission m : Mission.all()) {
            assertEquals(LevelRegistry.presetOf(m.site()), WorldPreset.presetForSeed(m.seed()), m.title());
            assertEquals(LevelRegistry.variantOf(m.site()), m.variant(), m.title());
            assertSame(m, Missions.byId(m.id()));
        }
        Missions.Mission last = Mission.inRealm(Mission.Realm.MIDGARD).getLast();
        assertSame(last, Mission.entry(Mission.Realm.MIDGARD, last.number()));
        assertEquals(true, last.hasBonus());
    }

    /** The world flow starts the player at the world's start: on the ground there, not at the height of column 0,0. */
    @Test
    void aMissionsStartLiesOnItsGround() {
        Missions.Mission m = Mission.mission(Mission.Realm.MIDGARD, 1);
        World w = new World(m.seed(), m.site(), m.variant());
        assertEquals(w.heightAt(w.spawnX, w.spawnZ), w.spawnY, 0.01f);
    }

    @Test
    void aPickedMissionIsPlayedOnItsOwnWorldNotTheLaunchWorld(@TempDir Path dir) throws Exception {
        // A child JVM as GameRunTest: -Dcragnarok.mission picks the mission, --demo plays it at once.
        Missions.Mission m = Mission.mission(Mission.Realm.JOTUNHEIM, 1);
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.arrival=off", "-Dcragnarok.mission=JOTUNHEIM.1"),
                "--demo", "--seed", "7", "--frames", "3");
        assertTrue(out.contains("World " + m.seed() + " (" + m.biome().name() + ") meshed"), out);
    }
}
