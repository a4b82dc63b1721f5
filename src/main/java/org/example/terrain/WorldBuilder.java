/*
 * Builds a world in place from the flags and preset on the given World. The generator is chosen by
 * priority: terrainGenEnabled first, then stageEnabled, townEnabled and villageEnabled, and the
 * preset decides only when all four are false. The chosen generator then runs. It is followed in
 * fixed order by decoration at the spawn point, optional shaping, cave structures, object
 * relocation, ring markers and finally Finalizer.finish.
 */
package org.example.terrain;

/** Picks the generator for the current {@link World} flags and preset, then runs the
 *  build steps on it. */
final class WorldBuilder {
    static void build(World state) {
        FeaturePlacer gen;
        if (state.terrainGenEnabled) {
            gen = new TerrainGenerator2(state);
        } else if (state.stageEnabled)  { gen = new StageBuilder(state); }
        else if (state.townEnabled)   { gen = new TownGenerator(state); }
        else if (state.villageEnabled){ gen = new VillageGenerator3(state); }
        else switch (state.preset) {
            case HARBOUR  -> gen = new CastleMapGenerator(state);
            case HELL     -> gen = new ArenaGenerator(state);
            case COLOSSEUM, CIRCUS, BOWL  -> gen = new ArenaMapBuilder(state);
            case ASGARD   -> gen = new TerrainBuilder(state);
            case NIFLHEIM -> gen = new VillageGenerator2(state);
            case SVARTALFHEIM -> gen = new MapGenerator3(state);
            case UTGARD   -> gen = new TerrainBuilder2(state);
            case ISLAND   -> gen = new MapGenerator2(state);
            case SKY      -> gen = new IslandGenerator(state);
            case SPACE    -> gen = new WorldGenerator(state);
            case FORTRESS,PLANAI -> gen = new VillageGenerator(state);
            // Any preset without a case here throws, so a new preset needs its own case.
            default -> throw new MatchException(null, null);
        }
        gen.generate();
        Decorator.decorate(state, state.spawnPoint);
        if (state.shape.isActive()) org.example.terrain.WorldShaper.applyShape(gen, state.shape);
        CaveDecorator.placeCaveStructures(gen);
        // Skipped when the JVM system property named here is "true"; settledX and settledZ then
        // keep their previous values.
        if (!Boolean.getBoolean("cragnarok.noSettle")) {
            // Only the first two entries of the returned array are read, as the settled x and z.
            int[] far = ScenePlacer.relocateObjects(state);
            state.settledX = far[0]; state.settledZ = far[1];
        }
        // no extra points yet: six surface points on a ring around the centre
        if (state.extraPoints.isEmpty()) {
            for (int i = 0; i < 6; i++) {
                // The angle steps by π/3, which is 60°. For example, i = 0 gives (centerX +
                // ringRadius, centerZ) and i = 3 gives (centerX − ringRadius, centerZ).
                double angle = i * Math.PI / 3;
                gen.addSurfaceMarker(state.centerX + (float) Math.cos(angle) * state.ringRadius,
                                    state.centerZ + (float) Math.sin(angle) * state.ringRadius);
            }
        }
        // Runs last, after every generation and placement step above.
        org.example.terrain.Finalizer.finish(state);
    }

    private WorldBuilder() {}
}
