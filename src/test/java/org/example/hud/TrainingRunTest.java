package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrainingRunTest {
    @Test
    void theTrainingBotBeginsTheGroundAndItsJumpsCountForTheMoveStation(@TempDir Path dir) throws Exception {
        // -Dcragnarok.training=MOVE begins the training ground on its own world; the bot's jumps over the plot's hurdle finish the first step.
        Process child = ChildGame.start(dir, List.of("-Dcragnarok.training=MOVE", "-Dcragnarok.fixedStep=60"),
                "--demo", "--seed", "7", "--frames", "20000");
        StringBuilder out = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                out.append(line).append('\n');
                if (line.startsWith("TRAINING step move") || line.startsWith("TRAINING abort")) break;
            }
        } finally {
            child.destroy();
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        }
        String log = out.toString();
        assertTrue(log.contains("World 33850253749 variant 0 generated"), log);
        assertTrue(log.contains("Training ground: 15 stations"), log);
        assertTrue(log.contains("TRAINING start move"), log);
        assertTrue(log.contains("TRAINING step move 1/4"), log);
    }
}
