package org.example.terrain;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating-island terrain: a central platform with a plaza and a column gallery, four pillar
 * platforms on the diagonals, seven spoke plateaus bridged back to the hub and, on extended maps,
 * an outer ring of nine satellite islands. Decorations, banners and floating asteroids are
 * scattered afterwards.
 */
final class IslandGenerator extends FeaturePlacer {

    private static final float RING_RADIUS_SMALL = 40f;
    private static final float RING_RADIUS_MEDIUM = 46f;
    private static final float RING_RADIUS_LARGE = 70f;
    private final List<float[]> courtyards = new ArrayList<>();

    IslandGenerator(World sink) {
        super(sink);
    }

    // ---------------------------------------------------------------------------------------
    //  Main
    // ---------------------------------------------------------------------------------------

    @Override
    void generate() {
        chunk.centerY = 0;
        chunk.heightGrid = 0;
        chunk.gridWidth = 150;
        trunkBlock = 16;
        leafBlock = 23;

        // Main platform with the plaza and the four pillars
        carveBlob(halfX, halfZ, RING_RADIUS_LARGE, RING_RADIUS_SMALL, true);
        float platY = surfaceHeight(halfX, halfZ);
        buildPlaza(platY);
        buildPillars(platY);

        // Seven spoke plateaus around the hub, each bridged back to the platform; every other one
        // also gets jump stones and a pickup.
        int spokes = 7;
        for (int i = 0; i < spokes; i++) {
            // Every random draw advances the shared generator, so adding, removing or reordering
            // draws changes everything generated afterwards. The jitter of at most 0.4 rad stays
            // below the spoke spacing of about 0.90 rad, so the spokes keep their order.
            double spokeAngle = (i * Math.PI * 2 / spokes) + random.nextDouble() * 0.4;
            float spokeHubDist = 112f + random.nextFloat() * 30;
            float spokeX = halfX + (float) Math.cos(spokeAngle) * spokeHubDist;
            float spokeZ = halfZ + (float) Math.sin(spokeAngle) * spokeHubDist;
            float spokeRadius = 12f + random.nextFloat() * 7;
            float spokeHeight = 30f + random.nextFloat() * 18;
            // Math.clamp throws IllegalArgumentException when min exceeds max, so the map must be
            // wider than 2 × (radius + 6), at most 50 units.
            spokeX = Math.clamp(spokeX, spokeRadius + 6, scaleX - spokeRadius - 6);
            spokeZ = Math.clamp(spokeZ, spokeRadius + 6, scaleZ - spokeRadius - 6);
            carveBlob(spokeX, spokeZ, spokeRadius, spokeHeight, false);
            float spokeY = surfaceHeight(spokeX, spokeZ);
            // The entry layout is {x, z, surfaceY, radius}. buildCourtyards reads it by index to
            // bridge satellites, so it must run after this loop or no bridges are built.
            courtyards.add(new float[]{spokeX, spokeZ, spokeY, spokeRadius});
            // Bridge back to the platform edge.
            buildSpoke(spokeX, spokeZ, spokeY, (float) Math.atan2(spokeZ - halfZ, spokeX - halfX));
            buildCrystalShrine(spokeX, spokeZ, spokeY);
            addSurfaceMarker(spokeX, spokeZ);
            // Spokes 0, 2, 4 and 6 get jumps. The pickup flag is true only for 0 and 4.
            if (i % 2 == 0) {
                // Keep the jump direction at least 0.55 rad away from the diagonals, where the pillars stand.
                double hookAngle = Math.atan2(spokeZ - halfZ, spokeX - halfX) + 0.12;
                // IEEEremainder leaves the signed offset from the nearest diagonal in [-π/4, π/4];
                // inside ±0.55 the angle is pushed out to exactly 0.55 on the same side. For
                // example, an offset of 0.2 adds 0.35. With an offset of +0.0, copySign pushes in
                // the positive direction.
                double sweep = Math.IEEEremainder(hookAngle - Math.PI / 4, Math.PI / 2);
                if (Math.abs(sweep) < 0.55) hookAngle += Math.copySign(0.55 - Math.abs(sweep), sweep);
                float offDx = (float) Math.cos(hookAngle), offDz = (float) Math.sin(hookAngle);
                float[] jumpA = pointOnCircle(hookAngle, 61);
                float approachX = spokeX - offDx * 7, approachZ = spokeZ - offDz * 7;
                // Jump from the hub side out onto the plateau.
                placeJumpStone(jumpA[0], jumpA[1], approachX, surfaceHeight(approachX, approachZ), approachZ);
                // Return jump from the plateau rim back onto the platform.
                float postX = spokeX - offDx * (spokeRadius - 5) - offDz * 5;
                float postZ = spokeZ - offDz * (spokeRadius - 5) + offDx * 5;
                float[] postB = pointOnCircle(hookAngle, 38);
                placeJumpStone(postX, postZ, postB[0], platY, postB[1]);
                // Pickup near the plateau center.
                buildPickupAtSurface(spokeX + (float) Math.cos(hookAngle) * 2.5f,
                        spokeZ + (float) Math.sin(hookAngle) * 2.5f, i % 4 == 0);
            }
        }

        // Outer satellite ring on extended maps.
        if (chunk.isExtended()) {
            buildCourtyards(platY);
        }

        // Roots under the platform edge, then surface decorations.
        growRoots();
        // Runs after all carving and the roots, since it reads the final surface blocks.
        scatterDecorations(platY);

        setBounds(halfX, halfZ, chunk.isExtended() ? 250f : 56f, platY);

        // Extra surface points around the plaza.
        for (int i = 0; i < 6; i++) {
            // Six points at radius 60, rotated 0.2 rad off the axes.
            double a = i * Math.PI / 3 + 0.2;
            addSurfaceMarker(halfX + (float) Math.cos(a) * 60, halfZ + (float) Math.sin(a) * 60);
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Landmasses
    // ---------------------------------------------------------------------------------------

    /** Fills a floating island blob: a surface layer, a few sub-surface layers and a core fill. */
    private void carveBlob(float cx, float cz, float radius, float maxHeightAbove, boolean baseIsland) {
        // Cells are half a world unit, so ×2 converts world units to cells. Radius 70 gives
        // ceil(152) = 152 cells on each side of the centre.
        int extent = (int) Math.ceil((radius + 6) * 2);
        int centerBlockX = World.toCell(cx);
        int centerBlockZ = World.toCell(cz);

        for (int bx = -extent; bx <= extent; bx++) {
            for (int bz = -extent; bz <= extent; bz++) {
                int x = centerBlockX + bx;
                int z = centerBlockZ + bz;
                float worldX = cellCenter(x);
                float worldZ = cellCenter(z);

                // Noisy rim radius for an organic edge
                double rimAngle = Math.atan2(worldZ - cz, worldX - cx);
                // Rim noise is sampled two units from the centre along the ray, so it depends only
                // on direction. Each direction gets one rim radius, which keeps the blob
                // star-shaped with no holes.
                double rimRadius = radius * (1.0 + noiseB.sample(
                        cx + Math.cos(rimAngle) * 2.0, cz + Math.sin(rimAngle) * 2.0) * 0.18);
                double dist = Math.hypot(worldX - cx, worldZ - cz);
                if (dist > rimRadius) continue;
                double radial = dist / rimRadius;

                // Top surface height with noise, dropping off at the rim
                double topY = maxHeightAbove
                        + (baseIsland && radial < 0.62 ? 0 : noiseA.fractal(worldX / 14.0, worldZ / 14.0, 2) * 1.6 * smoothstep(0.3, 0.8, radial))
                        - smoothstep(0.85, 1.0, radial) * 1.2;
                // The radius is capped at 44, so the main platform is no deeper than a 44-radius
                // blob would be, about 27.3 at the centre plus noise and 1.5.
                double thickness = Math.pow(1.0 - radial * radial, 0.7) * Math.min(radius, 44) * 0.62
                        + noiseC.fractal(worldX / 6.0, worldZ / 6.0, 3) * 4 + 1.5;

                int topBlockY = World.toCell(topY);
                int bottomBlockY = World.toCell(topY - thickness);
                for (int y = bottomBlockY; y <= topBlockY; y++) {
                    int depthFromTop = topBlockY - y;
                    // The top cell is material 1, the next four cells are 2 and deeper cells are
                    // 3. scatterDecorations only decorates where the surface block is 1, so
                    // surfaces overwritten later get no decorations.
                    byte materialId = depthFromTop == 0 ? (byte) 1
                            : depthFromTop < 5 ? (byte) 2 : (byte) 3;
                    setBlock(centerBlockX + bx, y, centerBlockZ + bz, materialId);
                }
                // Rare spikes hanging from the underside
                if (noiseAt(centerBlockX + bx, centerBlockZ + bz, 31) < 0.012) {
                    int drainPipeLen = (int) (8 * noiseAt(centerBlockX + bx, centerBlockZ + bz, 32));
                    // This places (int)(8 × noise) + 1 cells, between 1 and 8, starting one below
                    // the underside.
                    for (int y = bottomBlockY - 1; y > bottomBlockY - 2 - drainPipeLen; y--) {
                        setBlock(centerBlockX + bx, y, centerBlockZ + bz, (byte) 10);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Features
    // ---------------------------------------------------------------------------------------

    /**
     * Central plaza: patterned floor, a statue on a dais, a column gallery with decking, short
     * girders further out and braziers at the cardinal points.
     */
    private void buildPlaza(float y) {
        // Floor disc with two patterned rings
        for (int x = World.toCell(halfX - 23f); x <= World.toCell(halfX + 23f); x++) {
            for (int z = World.toCell(halfZ - 23f); z <= World.toCell(halfZ + 23f); z++) {
                float px = cellCenter(x), pz = cellCenter(z);
                float d = distance2D(px, pz, halfX, halfZ);
                if (d > 22f) continue;
                // The two patterned rings lie at radius 21 and 9, each 0.6 wide.
                boolean edgeCoil = Math.abs(d - 21) < 0.3f || Math.abs(d - 9) < 0.3f;
                setBlock(x, findSurfaceY(x, z), z, edgeCoil ? (byte) 23 : (byte) 16);
            }
        }
        // Statue on a low dais at the center
        fillCylinder(halfX, halfZ, 5, y, y + 0.5f, (byte) 16);
        spawnFeature(ObjectType.STATUE, halfX, y + 0.5f, halfZ, 1.3f, 0xFFFFFF);

        // Column gallery around the plaza; every fourth slot is left open.
        int towers = 16;
        float galleryDist = 32f, galleryHeight = 9f;
        for (int i = 0; i < towers; i++) {
            // Slots 2, 6, 10 and 14 stay open, leaving 12 columns.
            if (i % 4 == 2) continue;
            double a = Math.PI * 2 * i / towers;
            float px = halfX + (float) Math.cos(a) * galleryDist, pz = halfZ + (float) Math.sin(a) * galleryDist;
            boolean verdant = i % 4 == 3;
            float surf = surfaceHeight(px, pz);
            // The height is measured from the local surface, so every column top lands at y + 9.
            buildTree(px, pz, surf, y + galleryHeight - surf, 0.9f, (byte) 16, (byte) 16, verdant);
            // Fill beneath the column base
            fillBelow(px, pz, surf, (byte) 3);
        }
        // Decking: two layered spans from every fourth column to the next slot.
        for (int i = 0; i < towers; i++) {
            // The spans start at slots 0, 4, 8 and 12 and end at 1, 5, 9 and 13. None of these is
            // a skipped slot, so every span joins two columns.
            if (i % 4 != 0) continue;
            double a0 = Math.PI * 2 * i / towers, a1 = Math.PI * 2 * (i + 1) / towers;
            buildPath(halfX + (float) Math.cos(a0) * galleryDist, halfZ + (float) Math.sin(a0) * galleryDist,
                    halfX + (float) Math.cos(a1) * galleryDist, halfZ + (float) Math.sin(a1) * galleryDist,
                    y + 9.5f, 1.0f, 1.6f, (byte) 16, 0f);
            // Both decks sit above the column tops at y + 9.
            buildPath(halfX + (float) Math.cos(a0) * galleryDist, halfZ + (float) Math.sin(a0) * galleryDist,
                    halfX + (float) Math.cos(a1) * galleryDist, halfZ + (float) Math.sin(a1) * galleryDist,
                    y + 10.5f, 0.5f, 1.2f, (byte) 23, 0f);
        }
        // Short girders across the ring, further out than the gallery.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4 + Math.PI / 8;
            // Girders are offset π/8 from the axes at radius 44, and each is 6 long across the
            // radius.
            float px = halfX + (float) Math.cos(a) * (galleryDist + 12), pz = halfZ + (float) Math.sin(a) * (galleryDist + 12);
            float tx = (float) -Math.sin(a) * 3.0f, tz = (float) Math.cos(a) * 3.0f;
            buildPath(px - tx, pz - tz, px + tx, pz + tz, surfaceHeight(px, pz), 1.6f, 1.0f, (byte) 16, 0.3f);
        }

        // Braziers on blocks at the four cardinal points
        for (int i = 0; i < 4; i++) {
            double a = Math.PI * i / 2;
            // At 14 the braziers stand between the patterned rings at 9 and 21.
            float px = halfX + (float) Math.cos(a) * 14, pz = halfZ + (float) Math.sin(a) * 14;
            fillBox(px - 1.2f, y, pz - 1.2f, px + 1.2f, y + 1.2f, pz + 1.2f, (byte) 16);
            spawnFeature(ObjectType.BRAZIER, px, y + 1.2f, pz, 0.8f, 0xFFFFFF);
        }
    }

    /**
     * Four pillar platforms on the hub's diagonals, each with an updraft toward the hub, a pickup
     * on top and a hook ring hanging beside it.
     */
    private void buildPillars(float y) {
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 4 + i * Math.PI / 2;
            float[] gravityColumnBase = pointOnCircle(a, RING_RADIUS_MEDIUM);
            // Pillar tops alternate 16 and 20 above the platform.
            float topHeight = i % 2 == 0 ? 16 : 20;
            carveBlob(gravityColumnBase[0], gravityColumnBase[1], 7.5f, y + topHeight, false);
            float gravityColumnTop = surfaceHeight(gravityColumnBase[0], gravityColumnBase[1]);
            // Updraft between the hub and the pillar
            float[] dilator = pointOnCircle(a, RING_RADIUS_MEDIUM - 11);
            buildUpdraft(dilator[0], dilator[1], gravityColumnTop + 5);
            buildPickup(gravityColumnBase[0], gravityColumnTop, gravityColumnBase[1], i % 2 == 0);
            // Walk down from the pillar top until the block below is air, then hang a hook ring there
            float[] anchor = pointOnCircle(a + 0.06, 48);
            int hookBlockX = World.toCell(anchor[0]), hookBlockZ = World.toCell(anchor[1]);
            int hookBlockY = World.toCell(gravityColumnTop) - 1;
            while (hookBlockY > 0 && getBlock(hookBlockX, hookBlockY - 1, hookBlockZ) != 0) hookBlockY--;
            // Converts the cell back to world height at 0.5 per cell, then hangs the ring 2.8
            // lower.
            addHookRing(anchor[0], hookBlockY * 0.5f - 2.8f, anchor[1], hookBlockY);
        }
    }

    /** Bridge from the platform edge out to a spoke plateau. */
    private void buildSpoke(float towerX, float towerZ, float towerY, float spokeAngle) {
        float dirX = (float) Math.cos(spokeAngle), dirZ = (float) Math.sin(spokeAngle);
        // The bridge starts 66 from the hub, inside the platform radius of 70.
        float startX = halfX + dirX * 66, startZ = halfZ + dirZ * 66;
        drawWallTube(startX, startZ, surfaceHeight(startX, startZ), towerX, towerZ, towerY, dirX, dirZ);
    }

    /** Sagging bridge deck between two points, with raised posts along its edges. */
    private void drawWallTube(float startX, float startZ, float startY, float endX, float endZ,
                              float endY, float dirX, float dirZ) {
        float len = distance2D(startX, startZ, endX, endZ);
        // The 0.35 step is shorter than one cell, so the deck has no gaps. The sine sag is zero at
        // both ends and reaches 3 at the midpoint.
        for (float t = 0; t < len; t += 0.35f) {
            float bx = startX + (endX - startX) * (t / len), bz = startZ + (endZ - startZ) * (t / len);
            float by = startY + (endY - startY) * (t / len) - (float) Math.sin(t / len * Math.PI) * 3f;
            for (float side = -1.8f; side <= 1.8f; side += 0.35f) {
                int sx = World.toCell(bx - dirZ * side), sz = World.toCell(bz + dirX * side);
                int sy = World.toCell(by) - 1;
                // Only air cells are filled, so terrain the bridge crosses keeps its material.
                if (getBlock(sx, sy, sz) == 0) {
                    setBlock(sx, sy, sz, Math.abs(side) > 1.5f ? (byte) 23 : (byte) 16);
                    // Posts stand only on the outermost strips, two cells high where (int)(t ×
                    // 1.3) is a multiple of 3.
                    if (Math.abs(side) > 1.5f && (int) (t * 1.3f) % 3 == 0) { // posts along the rail
                        setBlock(sx, sy + 1, sz, (byte) 16);
                        setBlock(sx, sy + 2, sz, (byte) 16);
                    }
                }
            }
        }
    }

    /**
     * Nine outer satellites, each bridged to the nearest spoke plateau and linked to the next by a
     * jump; the largest one gets the statue ring, the others a crystal shrine.
     */
    private void buildCourtyards(float platformY) {
        int satelliteCount = 9;
        List<float[]> satellites = new ArrayList<>();
        float bestRadius = 0;
        int bestIndex = 0;
        for (int i = 0; i < satelliteCount; i++) {
            double a = Math.PI * 2 * i / satelliteCount + 0.2 + random.nextDouble() * 0.3;
            float dist = 215 + random.nextFloat() * 70;
            float radius = 13 + random.nextFloat() * 10;
            float height = 30 + random.nextFloat() * 16;
            float x = Math.clamp(halfX + (float) Math.cos(a) * dist, radius + 30, scaleX - radius - 30);
            float z = Math.clamp(halfZ + (float) Math.sin(a) * dist, radius + 30, scaleZ - radius - 30);
            carveBlob(x, z, radius, height, false);
            float satY = surfaceHeight(x, z);
            satellites.add(new float[]{x, z, satY, radius});
            // The strict comparison keeps the first of equally large satellites. Radius is at
            // least 13, so index 0 is always a valid fallback.
            if (radius > bestRadius) { bestRadius = radius; bestIndex = i; }
            addSurfaceMarker(x, z);
            // Bridge toward the nearest spoke plateau
            float[] near = null;
            // The nearest plateau is chosen by centre distance. If courtyards is empty, no bridge
            // is built.
            for (float[] s : courtyards) if (near == null || distance2D(x, z, s[0], s[1]) < distance2D(x, z, near[0], near[1])) near = s;
            if (near != null) {
                float len = distance2D(x, z, near[0], near[1]), dx = (near[0] - x) / len, dz = (near[1] - z) / len;
                // The bridge runs from 3 inside this satellite's rim to 3 inside the plateau's
                // rim, along the line between their centres.
                drawWallTube(x + dx * (radius - 3), z + dz * (radius - 3), satY,
                        near[0] - dx * (near[3] - 3), near[1] - dz * (near[3] - 3), near[2], dx, dz);
            }
        }
        for (int i = 0; i < satelliteCount; i++) {
            float[] sat = satellites.get(i);

            // The modulo wraps the last satellite back to the first.
            float[] nextSat = satellites.get((i + 1) % satelliteCount);
            if (i == bestIndex) {
                placeSupportBlock(sat[0], sat[1], sat[2]);
            } else {
                buildCrystalShrine(sat[0], sat[1], sat[2]);
            }
            float iDist = distance2D(sat[0], sat[1], nextSat[0], nextSat[1]);
            float iDx = (nextSat[0] - sat[0]) / iDist, iDz = (nextSat[1] - sat[1]) / iDist;
            // Takeoff is 5 inside this rim. Landing is 40% of the next satellite's radius in from
            // its near side.
            float edgeX = sat[0] + iDx * (sat[3] - 5), edgeZ = sat[1] + iDz * (sat[3] - 5);
            float landX = nextSat[0] - iDx * (nextSat[3] * 0.4f), landZ = nextSat[1] - iDz * (nextSat[3] * 0.4f);
            // Jump from this satellite's edge to the next one, only where the gap is short enough
            if (iDist < 170) placeJumpStone(edgeX, edgeZ, landX, surfaceHeight(landX, landZ), landZ);
            // Pickup just off this satellite's center, away from the next one
            buildPickupAtSurface(sat[0] - iDx * 3, sat[1] - iDz * 3, i % 3 == 0);
        }
    }

    /** Ring of ten columns with decking on top, a central statue and a hook ring. */
    private void placeSupportBlock(float x, float z, float y) {
        int pillars = 10;
        for (int i = 0; i < pillars; i++) {
            double a = Math.PI * 2 * i / pillars;
            float px = x + (float) Math.cos(a) * 9, pz = z + (float) Math.sin(a) * 9;
            buildTree(px, pz, surfaceHeight(px, pz), y + 12 - surfaceHeight(px, pz), 0.9f, (byte) 16, (byte) 16, false);
        }
        for (int i = 0; i < pillars; i++) {
            double a0 = Math.PI * 2 * i / pillars, a1 = Math.PI * 2 * (i + 1) / pillars;
            buildPath(x + (float) Math.cos(a0) * 9, z + (float) Math.sin(a0) * 9,
                    x + (float) Math.cos(a1) * 9, z + (float) Math.sin(a1) * 9,
                    y + 12.5f, 1.0f, 1.6f, (byte) 23, 0f);
        }
        fillCylinder(x, z, 3, y, y + 0.5f, (byte) 16);
        spawnFeature(ObjectType.STATUE, x, y + 0.5f, z, 1.4f, 0xFFFFFF);
        // This is the column at angle 0, radius 9, with the ring hanging below the deck height.
        addHookRing(x + 9, y + 10, z, World.toCell(y + 12.5f));
    }

    /** Four short columns around a crystal. */
    private void buildCrystalShrine(float cx, float cz, float platY) {
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 2 * i + 0.4;
            float px = cx + (float) Math.cos(a) * 5, pz = cz + (float) Math.sin(a) * 5;
            buildTree(px, pz, surfaceHeight(px, pz), 4 + random.nextFloat() * 3, 0.6f, (byte) 16, (byte) 16, random.nextFloat() < 0.4f);
        }
        placeFeature(ObjectType.CRYSTAL, cx, cz, 1.2f, 0xFFE27A);
    }

    /**
     * Up to six roots: a trail outward over the platform edge until the surface drops away, then a
     * three-wide shaft hanging down from there.
     */
    private void growRoots() {
        int made = 0;
        // Failed attempts do not count, so fewer than six roots are possible after 600 tries.
        for (int attempt = 0; attempt < 600 && made < 6; attempt++) {
            double a = random.nextDouble() * Math.PI * 2;
            float x = halfX + (float) Math.cos(a) * (RING_RADIUS_LARGE - 3), z = halfZ + (float) Math.sin(a) * (RING_RADIUS_LARGE - 3);
            int bx = World.toCell(x), bz = World.toCell(z);
            // A negative value means no surface was found at this spot, so the attempt is skipped.
            int land = findSurfaceY(bx, bz);
            if (land < 0) continue;
            float dx = (float) Math.cos(a), dz = (float) Math.sin(a);
            int topX = bx, topZ = bz;
            for (int step = 0; step < 30; step++) {
                int sx = World.toCell(x + dx * step * 0.5f), sz = World.toCell(z + dz * step * 0.5f);
                // If the surface never drops within 30 half-unit steps (15 units), the shaft stays
                // at the start cell.
                if (findSurfaceY(sx, sz) < land - 2) { // surface drops away: anchor the shaft here
                    topX = sx; topZ = sz; break;
                }
                setBlock(sx, findSurfaceY(sx, sz), sz, (byte) 8);
            }
            // Shaft straight down from the starting surface height
            for (int y = land; y > land - 34 && y > 0; y--) {
                // 3-wide root shaft
                for (int ox = -1; ox <= 1; ox++) {
                    int rx = topX + Math.round(-dz * ox);
                    int rz = topZ + Math.round(dx * ox);
                    if (getBlock(rx, y, rz) == 0) setBlock(rx, y, rz, (byte) 8);
                }
            }
            made++;
        }
    }

    private void scatterDecorations(float platY) {
        // Only extended maps scale the count by volumeScale.
        int decorations = chunk.isExtended() ? Math.round(58000 * volumeScale) : 58000;
        for (int i = 0; i < decorations; i++) {
            float dx = 4 + random.nextFloat() * (scaleX - 8);
            float dz = 4 + random.nextFloat() * (scaleZ - 8);
            if (surfaceBlock(dx, dz) != 1) continue;
            float dh = distance2D(dx, dz, halfX, halfZ);
            float roll = random.nextFloat();
            // Trees keep out of the plaza (inside 24) and the gallery band (28 to 36). Rolls below
            // 0.04 that fail the distance test fall through to bushes.
            if (roll < 0.04f && (dh > 36 || dh < 28) && dh > 24) {
                float treeScale = 0.7f + random.nextFloat() * 0.6f;
                placeFeature(ObjectType.TREE_OAK, dx, dz, treeScale, roll < 0.02f ? 0xFFE8F0 : 0xFFFFFF);
            } else if (roll < 0.10f) {
                placeFeature(ObjectType.BUSH, dx, dz, 0.8f + random.nextFloat() * 0.5f, 0xFFFFFF);
            } else if (roll < 0.22f) {
                int[] flowerColors = {0xFF9AD0, 0xFFE27A, 0xFFFFFF, 0xA0C8FF};
                placeFeature(ObjectType.FLOWERS, dx, dz, 1f, flowerColors[random.nextInt(4)]);
            } else if (roll < 0.25f) {
                placeFeature(ObjectType.COLUMN, dx, dz, 0.4f + random.nextFloat() * 0.3f, 0xFFFFFF);
            } else if (roll < 0.27f) {
                placeFeature(ObjectType.ROCK, dx, dz, 0.6f + random.nextFloat() * 0.5f, 0xFFFFFF);
            } else {
                placeFeature(ObjectType.GRASS, dx, dz, 0.8f + random.nextFloat() * 0.6f, 0xFFFFFF);
            }
        }
        // Banners around the plaza
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            // The radius of 23.5 puts banners just outside the floor disc, which ends at 22.
            float px = halfX + (float) Math.cos(a) * 23.5f, pz = halfZ + (float) Math.sin(a) * 23.5f;
            placeFeature(ObjectType.BANNER, px, pz, 1f, i % 2 == 0 ? 0xF4F4FF : 0xE8B030);
        }
        // Asteroids floating outside the plaza
        for (int i = 0; i < 140; i++) {
            float dx = 5 + random.nextFloat() * (scaleX - 10), dz = 5 + random.nextFloat() * (scaleZ - 10);
            float altitude = 10 + random.nextFloat() * 60;
            // Rejected positions are not retried, so fewer than 140 asteroids may appear.
            if (distance2D(dx, dz, halfX, halfZ) < RING_RADIUS_LARGE + 14) continue;
            createFeature(ObjectType.ASTEROID, dx, altitude, dz, 0.8f + random.nextFloat() * 2.5f, 0xE8F0E0);
        }
    }
}
