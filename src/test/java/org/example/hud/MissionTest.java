package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.example.terrain.LevelRegistry;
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

    @Test
    void aPickedMissionIsPlayedOnItsOwnWorldNotTheLaunchWorld(@TempDir Path dir) throws Exception {
        // A child JVM as GameRunTest: -Dcragnarok.mission picks the mission, --demo plays it at once.
        Missions.Mission m = Mission.mission(Mission.Realm.JOTUNHEIM, 1);
        Process child = new ProcessBuilder(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "--enable-native-access=ALL-UNNAMED",
                "-Dcragnarok.size=320x180", "-Dcragnarok.home=" + dir, "-Dcragnarok.nosound=true",
                "-Dcragnarok.arrival=off", "-Dcragnarok.mission=JOTUNHEIM.1",
                "-cp", System.getProperty("java.class.path"), "org.example.Main", "--demo", "--seed", "7", "--frames", "3"))
                .redirectErrorStream(true).start();
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(child.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue(), out);
        assertTrue(out.contains("World " + m.seed() + " (" + m.biome().name() + ") meshed"), out);
    }
}
