/*
 * Builds a Game and steps its spawns with fixed update times to follow one pod. startWave sets the
 * wave, and spawnWave places a POD point carrying a grunt and a brute. Repeated updates then carry
 * the pod through waiting, landing, opening and releasing its units into game.enemies. finish then
 * sets the countdown to the next wave.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** A wave's pod falls to its spot and lets its units out one by one into the game's enemies. */
class SpawnsTest {

    @Test
    void podLandsThenReleasesItsUnitsOneByOne() {
        Game game = new Game(new Game.GameOptions(1L, false, 0, null, false, null, null, null));
        game.spawns.startWave(3);
        Spawns.SpawnPoint pod = game.spawns.spawnWave(Spawns.SpawnKind.POD, new Vector3f(10f, 5f, 0f), 0.5f,
                List.of(Enemy.Type.GRUNT, Enemy.Type.BRUTE), new Vector3f());
        assertEquals(3, game.wave);
        assertEquals(2, game.spawns.incomingCount());

        // After 0.4 s the pod still sits at y 65, above its landing spot at 5.
        game.spawns.update(0.4f);
        assertEquals(65f, pod.position.y, 1e-4f, "still waits out its delay");
        // The loop stops after at most 20 steps of 0.1 s. A pod that never lands fails the
        // assertions below instead of hanging the test.
        for (int i = 0; i < 20 && !pod.isActive(); i++) game.spawns.update(0.1f);
        assertTrue(pod.isOpen());
        assertEquals(new Vector3f(10f, 5f, 0f), pod.position);
        assertTrue(game.enemies.isEmpty());

        game.spawns.update(0.1f);
        assertEquals(1, game.enemies.size());
        assertEquals(Enemy.Type.GRUNT, game.enemies.get(0).type);
        // The grunt's centre sits half its height above the spot's y of 5, so its feet rest on the
        // ground.
        assertEquals(5f + Enemy.Type.GRUNT.halfHeight, game.enemies.get(0).position.y, 1e-4f);
        // The second unit is out 0.4 s after the first, but not yet after 0.1 s.
        game.spawns.update(0.1f);
        assertEquals(1, game.enemies.size(), "one unit per release interval");
        game.spawns.update(0.3f);
        assertEquals(2, game.enemies.size());
        assertEquals(0, game.spawns.incomingCount());
        // Once both units are out, the point is removed from the spawn list.
        assertFalse(game.spawns.points.contains(pod), "an emptied point closes");

        game.spawns.finish();
        assertEquals(10, game.spawns.currentCountdown());
    }
}
