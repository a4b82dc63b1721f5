package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrainingRunTest {
    @Test
    void theTrainingBotBeginsTheGroundAndItsJumpsCountForTheMoveStation(@TempDir Path dir) throws Exception {
        // -Dcragnarok.training=MOVE begins the training ground on its own world; the bot's jumps over the plot's hurdle finish the first step.
        Process child = ChildGame.start(dir, List.of("-Dcragnarok.training=MOVE", "-Dcragnarok.fixedStep=60"),
                "--demo", "--seed", "7", "--frames", "20000");
        String log = ChildGame.readUntil(child, line -> line.startsWith("TRAINING step move") || line.startsWith("TRAINING abort"));
        assertTrue(log.contains("World 33850253749 variant 0 generated"), log);
        assertTrue(log.contains("Training ground: 15 stations"), log);
        assertTrue(log.contains("TRAINING start move"), log);
        assertTrue(log.contains("TRAINING step move 1/4"), log);
    }
}
