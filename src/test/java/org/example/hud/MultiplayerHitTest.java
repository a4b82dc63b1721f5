/*
 * Sets up a host game and a guest game over a real loopback session, or a host over a local relay
 * hub, and steps both the way their loops do. From there it checks PvP kills and the crediting of
 * deaths, rune pickup, shot rewind by latency, the remote charge sound loops and strikes by enemy
 * type. `joinRound` and `until` make up the shared harness: `joinRound` connects, waits until each
 * side knows the other, and puts both games on the guest's flat world in play. Each test calls
 * `leave` in finally so both sessions close.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.example.audio.Effects;
import org.example.portmap.Controls;
import org.example.portmap.RelayHub;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** A host's hit on a joined player, over the sessions' loopback link as the game joins them. */
class MultiplayerHitTest {

    /** Steps both games' multiplayer as their loops do until the condition holds (at most 10 s). */
    private static void until(Game host, Game guest, BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 seconds of wall time with a 5 ms sleep per step. The assertion inside
        // the loop reports the guest's state, its last attacker and the host's frags when time
        // runs out.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end, () -> "timed out: guest " + guest.state + ", last attacker " + guest.lastAttacker + ", host frags " + host.localFrags);
            // The host steps before the guest in every round, each by one 1/60 s tick.
            host.tickMultiplayer(PlayerCombatTest.DT);
            guest.tickMultiplayer(PlayerCombatTest.DT);
        }
    }

    /** Joins the guest to the host and starts their versus round as WorldFlow starts it, the guest in play; gives the guest's id. */
    private static int joinRound(Game host, Game guest) throws Exception {
        // Kept before joining because joining the lobby replaces the guest's world, and the flat
        // world is put back below.
        org.example.terrain.World flat = guest.world;
        // Port 0 lets the OS choose a free port, which the guest then reads back through `port()`.
        host.setSession(MultiplayerSession.hostOnPort(host, true, 0));
        guest.setSession(MultiplayerSession.joinAddress(guest, "127.0.0.1:" + host.session.port(), "Bjorn"));
        // The guest counts as joined only once it has its id and the host holds a record for that
        // id.
        until(host, guest, () -> guest.session.joined && host.session.getPlayer(guest.session.localId) != null);
        // On the flat world (joining the lobby left the guest's).
        host.session.inLobby = guest.session.inLobby = false;
        // Coop and PvP on both sides follow the host session's creative flag.
        host.coop = host.pvpMode = guest.coop = guest.pvpMode = host.session.creative;
        guest.world = guest.terrain = guest.level = flat;
        guest.state = Game.GameState.PLAYING;
        guest.player.health = 100f;
        // Id 0 is the host, so this waits until the guest has the host's record.
        until(host, guest, () -> guest.session.getPlayer(0) != null);
        return guest.session.localId;
    }

    private static void leave(Game host, Game guest) {
        // The null checks let cleanup run even when joining failed before a session was set. The
        // guest leaves first.
        if (guest.session != null) guest.session.leave();
        if (host.session != null) host.session.leave();
    }

    @Test
    void aHostsHitKillsTheJoinedPlayerWhoseDeathNamesAndCreditsTheShooter() throws Exception {
        Game host = PlayerCombatTest.soloGame(), guest = PlayerCombatTest.soloGame();
        try {
            int id = joinRound(host, guest);
            // 1000 damage far exceeds the 100 health that `joinRound` gave the guest. The attacker
            // id passed is 0, the host, which the death info must then name.
            host.combat.applyDamageTo(id, 1000f, new Vector3f(0f, 1f, 0f), 0, new Vector3f(host.player.position));
            // The kill travels over the link, so the test waits for the host's frag before
            // checking the guest's state.
            until(host, guest, () -> host.localFrags > 0);
            assertEquals(Game.GameState.DEAD, guest.state);
            assertEquals(0, guest.deathInfo.killerId(), "the guest's death names the host");
            assertEquals(1, host.session.getPlayer(id).deaths);
        } finally {
            leave(host, guest);
        }
    }

    @Test
    void theJoinedPlayerIsInTheRoundWhileItLivesAndItsDeathAfterARespawnIsBookedToo() throws Exception {
        Game host = PlayerCombatTest.soloGame(), guest = PlayerCombatTest.soloGame();
        try {
            int id = joinRound(host, guest);
            RemotePlayer record = host.session.getPlayer(id);
            // Two rounds of respawn and kill check that a death after a respawn is booked as well.
            for (int death = 1; death <= 2; death++) {
                guest.respawn.respawnPlayer();
                // alive on the host, its bots aim where it stands
                until(host, guest, () -> record.alive && guest.player.position.equals(BotManager.getTargetPoint(host, id)));
                assertTrue(host.modes.isMarkerVisible(id), "the host's mode sees the joined player");
                host.combat.applyDamageTo(id, 1000f, new Vector3f(0f, 1f, 0f), 0, new Vector3f(host.player.position));
                // Copied into an effectively final local so the lambda can compare against this
                // round's count.
                int booked = death;
                until(host, guest, () -> record.deaths == booked && !record.alive);
            }
            // One frag for each of the two deaths.
            assertEquals(2, host.localFrags);
        } finally {
            leave(host, guest);
        }
    }

    @Test
    void theJoinedPlayerTakesARuneStoneWhereItStands() throws Exception {
        Game host = PlayerCombatTest.soloGame(), guest = PlayerCombatTest.soloGame();
        try {
            joinRound(host, guest);
            // The first update places the stones on the guest's world, so the stone added next is
            // not replaced.
            guest.runes.update(0.016f); // its stones placed on the world it plays on
            Vector3f at = guest.localPlayer.position;
            // Placed exactly at the player's position, active and of the first rune type, so the
            // next update picks it up.
            RuneManager.RuneStone stone = new RuneManager.RuneStone(at.x, at.y, at.z, 0);
            stone.type = RuneManager.RuneType.values()[0];
            stone.active = true;
            guest.runes.stones.add(stone);
            guest.runes.update(0.016f);
            assertTrue(stone.taken, "the guest takes the stone (the rune's sound is the host's to send)");
        } finally {
            leave(host, guest);
        }
    }

    @Test
    void aShotRewindsTheOtherPlayersByTheShootersLatency() {
        Game host = PlayerCombatTest.soloGame();
        // A local hub with no-op callbacks, so the session opens without sockets.
        RelayHub hub = RelayHub.createLocal(bytes -> { }, id -> { });
        MultiplayerSession session = MultiplayerSession.openLocal(host, true, hub);
        host.setSession(session);
        session.inLobby = false;
        Controls shooterLink = hub.createEndpoint(bytes -> { }), runnerLink = hub.createEndpoint(bytes -> { });
        RemotePlayer shooter = new RemotePlayer(shooterLink.id, "shooter", shooterLink);
        RemotePlayer runner = new RemotePlayer(runnerLink.id, "runner", runnerLink);
        shooter.alive = runner.alive = true;
        session.players.put(shooter.playerId, shooter);
        session.players.put(runner.playerId, runner);
        // A second of history: the runner stands at x = t at time t.
        host.frameDelta = 0.01f;
        for (int i = 1; i <= 100; i++) {
            runner.position.set(i * 0.01f, 2f, 16f);
            host.rewind.tick();
        }
        // 0.05 s of latency winds the runner back five ticks, from x 1.0 to 0.95. The 0.011
        // tolerance allows one tick either way.
        host.rewind.setLatencyFor(shooter.playerId, 0.05f);
        host.rewind.traceShot(shooter, new Vector3f(0f, 2f, 0f), null, -1, 0f);
        assertEquals(0.95f, runner.position.x, 0.011f, "the runner where the shooter saw it, 0.05 s back");
        // Restoring puts every rewound player back at its current position, here x = 1.0.
        host.rewind.restorePositions();
        assertEquals(1f, runner.position.x, 1e-4f);
    }

    /** A host whose (silent, offline) sound engine plays a remote player's charge and super-charge loops; gives that player. */
    private static RemotePlayer chargingRemote(Game host) {
        // One sample array per sound event. `Arrays.fill` shares the same 4 × 44100 zero array
        // across all entries.
        float[][] samples = new float[Effects.SoundEvent.values().length][];
        Arrays.fill(samples, new float[4 * 44_100]);
        host.effects = Effects.create(samples);
        host.setSession(MultiplayerSession.openLocal(host, true, RelayHub.createLocal(bytes -> { }, id -> { })));
        host.session.inLobby = false;
        // No link is needed, because only effectSync reads this record.
        RemotePlayer remote = new RemotePlayer(3, "Astrid", null);
        remote.alive = true;
        // An abilities value under which effectSync plays two loops for this player, as the tests
        // assert.
        remote.abilities = 128 | RemotePlayer.ABILITY_4;
        host.session.players.put(remote.playerId, remote);
        return remote;
    }

    /** The loops still sounding a second on (a stopped one has played out its tail by then). */
    private static int loopsPlaying(Game host) {
        // Renders one second (44100 frames) into the two channel buffers, so stopped loops finish
        // their tails before the sources are counted.
        host.effects.render(new float[44_100], new float[44_100], 44_100);
        // A one-element array, so the lambda can count.
        int[] playing = {0};
        host.effects.forEachSource(voice -> playing[0]++);
        return playing[0];
    }

    @Test
    void aRemotePlayersChargeLoopsStopWhileTheRoundIsOverAndStartAgainInTheNext() {
        Game host = PlayerCombatTest.soloGame();
        chargingRemote(host);
        host.effectSync.update();
        assertEquals(2, loopsPlaying(host));
        // A finished round silences the loops, and clearing the flag restarts them.
        host.session.worldState.finished = true;
        host.effectSync.update();
        assertEquals(0, loopsPlaying(host), "the results show in silence");
        host.session.worldState.finished = false;
        host.effectSync.update();
        assertEquals(2, loopsPlaying(host), "still charging in the next round");
    }

    @Test
    void aRemotePlayersChargeLoopsStopAtItsDeathAndStartAgainAfterItsRespawn() {
        Game host = PlayerCombatTest.soloGame();
        RemotePlayer remote = chargingRemote(host);
        host.effectSync.update();
        assertEquals(2, loopsPlaying(host));
        remote.alive = false;
        host.effectSync.update();
        assertEquals(0, loopsPlaying(host), "a dead player charges nothing");
        remote.alive = true;
        host.effectSync.update();
        assertEquals(2, loopsPlaying(host), "still charging after its respawn");
    }

    @Test
    void aPlayersStrikeOnATypeHitsEveryEnemyOfThatTypeAndNoOther() {
        Game host = PlayerCombatTest.soloGame();
        RelayHub hub = RelayHub.createLocal(bytes -> { }, id -> { });
        host.setSession(MultiplayerSession.openLocal(host, true, hub));
        Controls link = hub.createEndpoint(bytes -> { });
        RemotePlayer striker = new RemotePlayer(link.id, "striker", link);
        host.session.players.put(striker.playerId, striker);
        // Two enemies of the first type at x 8 and x 12, plus one of the second type between them
        // at (10, 3, 8).
        Enemy first = PlayerCombatTest.enemyAt(host, 8f, 8f), second = PlayerCombatTest.enemyAt(host, 12f, 8f);
        Enemy other = new Enemy(Enemy.Type.values()[1], 10f, 3f, 8f, 0f);
        host.enemies.add(other);
        float health = first.health;
        // Strikes by the first enemy's type ordinal for 10 damage.
        host.craters.strikeEnemiesOfType(striker, first.type.ordinal(), 10f, new Vector3f(0f, 0f, 1f));
        assertTrue(first.health < health && second.health < health, "both of the type are struck");
        // Health equal to maxHealth shows the other type took no damage at all.
        assertEquals(other.maxHealth, other.health, "another type is spared");
    }
}
