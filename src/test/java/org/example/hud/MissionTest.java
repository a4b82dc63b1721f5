package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.example.terrain.LevelRegistry;
import org.example.terrain.WorldPreset;
import org.junit.jupiter.api.Test;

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
}
