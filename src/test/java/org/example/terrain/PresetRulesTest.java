/*
 * Checks how seeds select world presets, how race venues resolve to the arena they play as, how
 * level ids map to presets and layout variants, and the world sizes each preset and variant
 * produces.
 */
package org.example.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.Test;

class PresetRulesTest {
    @Test
    void seedsPickPresetsAndRaceVenuesPlayAsTheirArenas() {
        // 1280 >>> 7 = 10: the eleventh preset.
        assertEquals(WorldPreset.ASGARD, WorldPreset.presetForSeed(1280L));
        // 127 >>> 7 is 0, so the highest seed below 128 still gives the first preset.
        assertEquals(WorldPreset.ISLAND, WorldPreset.presetForSeed(127L));
        // A negative seed still lands on a preset (unsigned shift): -1 >>> 7 is BOWL, which plays
        // as COLOSSEUM.
        assertEquals(WorldPreset.COLOSSEUM, WorldPreset.presetForSeed(-1L));
        // A fixed seed makes the random part of each generated seed repeatable.
        Random rng = new Random(5);
        // Seeds made for a race venue decode to the arena it plays as, while HELL decodes to
        // itself.
        assertEquals(WorldPreset.COLOSSEUM, WorldPreset.presetForSeed(WorldPreset.seedForPreset(WorldPreset.CIRCUS, rng)));
        assertEquals(WorldPreset.FORTRESS, WorldPreset.presetForSeed(WorldPreset.seedForPreset(WorldPreset.PLANAI, rng)));
        assertEquals(WorldPreset.HELL, WorldPreset.presetForSeed(WorldPreset.seedForPreset(WorldPreset.HELL, rng)));
    }

    @Test
    void levelIdsMapToPresetsAndVariants() {
        int[] ids = LevelRegistry.allIds();
        // Ids are dense, running from 0 to one less than the count.
        for (int i = 0; i < ids.length; i++) assertEquals(i, ids[i]);
        assertNull(LevelRegistry.presetOf(-1));
        // An id past the end gives no preset and variant 0.
        assertNull(LevelRegistry.presetOf(ids.length));
        assertEquals(0, LevelRegistry.variantOf(ids.length));
        // Race venues have their classic layout only; the others an alternate one too.
        assertEquals(1, LevelRegistry.variants(WorldPreset.CIRCUS).size());
        LevelRegistry alt = LevelRegistry.findVariant(WorldPreset.ISLAND, 1);
        // The alternate ISLAND layout is variant 1 and reports mode 1.
        assertEquals(1, alt.mode());
        assertEquals("island-alt", alt.preset().name().toLowerCase() + "-" + alt.variantKey());
        // A variant the preset lacks falls back to the classic layout.
        assertEquals("classic", LevelRegistry.findVariant(WorldPreset.ISLAND, 9).variantKey());
        LevelRegistry ring = LevelRegistry.findVariant(WorldPreset.HELL, 2);
        // Variant 2 of HELL is an active round arena, and its id decodes back to that preset and
        // variant.
        assertTrue(ring.isRoundArena() && ring.isActive());
        assertEquals(WorldPreset.HELL, LevelRegistry.presetOf(ring.id()));
        assertEquals(2, LevelRegistry.variantOf(ring.id()));
    }

    @Test
    void worldsReachPastTheStandardSquareOnlyWhereTheirGeneratorBuildsThere() {
        // Dimensions come as x, height, z; ISLAND spans 960 by 960 and is 176 high.
        assertArrayEquals(new int[] {960, 176, 960}, World.dimensionsOf(WorldPreset.ISLAND, 0));
        assertArrayEquals(new int[] {1664, 176, 1664}, World.dimensionsOf(WorldPreset.HARBOUR, 0));
        assertEquals(960, World.dimensionsOf(WorldPreset.SKY, 0)[0]);
        // Size can depend on the variant: SKY's variant 1 is 256 wider than its variant 0.
        assertEquals(1216, World.dimensionsOf(WorldPreset.SKY, 1)[0]);
    }
}
