/*
 * Keeps a short, timestamped history of player positions so that, in a connected non-remote
 * session, a shot can be judged against where players were at an earlier time. tick advances the
 * local clock and appends each player's position to a per-player ring buffer. traceShot moves the
 * other players, and the local aim point, back to the clock minus the latency stored for the
 * player passed in, saving their current positions; restorePositions must follow it to put them
 * back. The latency estimate and the clock are also packed into outgoing messages, and counts
 * comparing rewound and present hits are logged for tests.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.example.portmap.PacketCodec.PacketWriter;
import org.joml.Vector3f;

final class LagCompensation {
    static final int MSG_SERVER_TIME = 76;

    static final int MSG_LATENCY = 77;

    /**
     * Rewinding is on unless the property is exactly "false"; when it is off, traceShot still
     * samples and counts hits but moves nobody.
     */
    static final boolean ENABLED = !"false".equals(System.getProperty("cragnarok.lagComp"));

    /**
     * No shot is rewound more than 0.2 s, whatever the latency.
     */
    static final float REWIND_WINDOW = 0.20f;

    /**
     * One fifteenth of a second, about 0.067 s, subtracted from latency estimates.
     */
    static final float TICK_OFFSET = 1f / 15f;
    /**
     * Entries per player; once full, the oldest samples are overwritten.
     */
    private static final int HISTORY_SIZE = 96;
    private static final boolean LOG_ENABLED =
            Boolean.getBoolean("cragnarok.lagLog") || MpTestBot.mpTestEnabled;

    // Ring buffer of timestamped positions, newest at head.
    private static final class PositionHistory {
        final float[] times = new float[HISTORY_SIZE];
        final float[] xs = new float[HISTORY_SIZE];
        final float[] ys = new float[HISTORY_SIZE];
        final float[] zs = new float[HISTORY_SIZE];
        final boolean[] valid = new boolean[HISTORY_SIZE];
        int head;
        int count;

        void push(float time, Vector3f pos, boolean isValid) {
            // The head moves before writing, so head always indexes the newest sample and the
            // first push lands in slot 1.
            head = (head + 1) % HISTORY_SIZE;
            times[head] = time;
            xs[head] = pos.x;
            ys[head] = pos.y;
            zs[head] = pos.z;
            valid[head] = isValid;
            // count saturates at 96, after which each push overwrites the oldest slot.
            count = Math.min(HISTORY_SIZE, count + 1);
        }

        /**
         * Walks from newest to oldest to find the first sample at or before time, then
         * interpolates toward the next newer one. Example: samples at 1.00 and 1.10 with x 0 and
         * 2, asked for 1.04, give t = 0.4 and x = 0.8. Returns false when history is empty, when
         * every sample is newer than time, or when the found sample is invalid.
         */
        boolean sampleAt(float time, Vector3f out) {
            if (count == 0) {
                return false;
            }
            int newer = head;
            for (int i = 0; i < count; i++) {
                int idx = Math.floorMod(head - i, HISTORY_SIZE);
                if (times[idx] <= time) {
                    if (!valid[idx]) {
                        return false;
                    }
                    // A time at or past the newest sample returns that sample without
                    // extrapolating.
                    if (idx == newer) {
                        out.set(xs[idx], ys[idx], zs[idx]);
                        return true;
                    }
                    // An invalid newer neighbour is not interpolated toward; the older valid
                    // sample is used as it is.
                    if (!valid[newer]) {
                        out.set(xs[idx], ys[idx], zs[idx]);
                        return true;
                    }
                    float span = times[newer] - times[idx];
                    // Equal timestamps would divide by zero, so they fall back to the older
                    // sample.
                    float t = span > 1e-5f ? (time - times[idx]) / span : 0f;
                    out.set(xs[idx] + (xs[newer] - xs[idx]) * t,
                            ys[idx] + (ys[newer] - ys[idx]) * t,
                            zs[idx] + (zs[newer] - zs[idx]) * t);
                    return true;
                }
                newer = idx;
            }
            return false;
        }
    }

    /**
     * Per-player histories keyed by player id, created on first use.
     */
    private final Map<Integer, PositionHistory> histories = new HashMap<>();

    /**
     * Latency reported for each player, in seconds; only finite values are stored.
     */
    private final Map<Integer, Float> latencies = new HashMap<>();

    private float time;

    /**
     * Negative means no latency has been sampled yet.
     */
    private float lastLatency = -1f;
    private float latencySampledAt;
    private final Game game;

    private int shots;
    private int rewoundHits;
    private int presentHits;
    private double totalRewind;
    private float debugTimer;

    /**
     * Each entry is {player id, x, y, z} of a position taken before rewinding, consumed by
     * restorePositions.
     */
    private final List<float[]> rewoundSnapshots = new ArrayList<>();

    /** The lag a multiplayer test simulates on the direct (UDP) links, -Dcragnarok.lagMs (0 none). */
    static final class LagConfig {
        static final int lagMs = Integer.getInteger("cragnarok.lagMs", 0);

        private LagConfig() {}
    }

    LagCompensation(Game game) {
        this.game = game;
    }

    float getTime() {
        return time;
    }

    void tick() {
        // The clock runs every frame, including frames in which nothing is recorded below.
        time += game.frameDelta;
        MultiplayerSession me = game.session;
        if (me == null || me.remote || me.inLobby || !me.isConnected()) {
            return;
        }
        Vector3f scratch = new Vector3f();
        // The local player's entry is its aim point, marked usable only while rewinding is
        // allowed, the aim timer runs and it is not aiming down. push copies the components, so
        // one scratch vector serves every player.
        historyFor(me.localId).push(time, scratch.set(game.aimState.aimPoint),
                game.isRewindAllowed() && game.aimState.aimTimer > 0f && !game.aimState.isAimingDown());
        for (RemotePlayer other : me.players.values()) {
            // Dead players get no samples, so their history has a gap across that time.
            if (other.alive) {
                historyFor(other.playerId).push(time, scratch.set(other.position),
                        other.isAlive() && !other.canAct());
            }
        }

        // The summary is logged at most once per 10 s of frame time, and only after a counted
        // shot.
        if (LOG_ENABLED && shots > 0 && (debugTimer += game.frameDelta) > 10f) {
            debugTimer = 0f;
            logSummary();
        }
    }

    private PositionHistory historyFor(int playerId) {
        return histories.computeIfAbsent(playerId, id -> new PositionHistory());
    }

    /**
     * Clears histories and latencies but keeps the clock and the hit statistics.
     */
    void reset() {
        histories.clear();
        latencies.clear();
        lastLatency = -1f;
    }

    void setLatency(float seconds) {
        lastLatency = seconds;
        latencySampledAt = time;
    }

    float estimateLatency() {
        // The last sample ages with the clock: 0.10 s sampled at 5.00 and read at 5.05 gives 0.10
        // + 0.05 − 0.067 ≈ 0.083 s. With no sample the result is -1.
        return lastLatency < 0f ? -1f
                : lastLatency + (time - latencySampledAt) - TICK_OFFSET;
    }

    PacketWriter latencyMessage() {
        return new PacketWriter(MSG_LATENCY).writeFloat(estimateLatency());
    }

    PacketWriter timeMessage() {
        return new PacketWriter(MSG_SERVER_TIME).writeFloat(time);
    }

    void setLatencyFor(int playerId, float latency) {
        if (Float.isFinite(latency)) {
            latencies.put(playerId, latency);
        }
    }

    // Moves every other player back to where they were at the shooter's view time; restorePositions undoes it.
    void traceShot(RemotePlayer target, Vector3f origin, Vector3f dir, int weaponType, float radius) {
        rewoundSnapshots.clear();
        MultiplayerSession me = game.session;
        if (me == null || me.remote || !me.isConnected()) {
            return;
        }
        Float targetLatency = latencies.get(target.playerId);
        if (targetLatency == null || targetLatency < 0f) {
            return;
        }
        // The rewind is capped by REWIND_WINDOW: at time 10 a latency of 0.35 rewinds only to 9.8,
        // while 0.05 gives 9.95.
        float rewindTime = Math.clamp(time - targetLatency, time - REWIND_WINDOW, time);
        // Hit statistics are gathered only for sniper and shotgun shots and for rifle shots with
        // no radius.
        boolean checkRay = weaponType == Game.Weapon.SNIPER.ordinal()
                || weaponType == Game.Weapon.SHOTGUN.ordinal()
                || (weaponType == Game.Weapon.RIFLE.ordinal() && radius <= 0f);
        boolean rewoundRayHit = false, presentRayHit = false, anyRayHit = false;
        Vector3f scratch = new Vector3f();
        if (game.isRewindAllowed() && game.aimState.aimTimer > 0f
                && historyFor(me.localId).sampleAt(rewindTime, scratch)) {
            if (checkRay && dir != null) {
                boolean rewound = canHitFrom(origin, dir, scratch, game.aimState.aimCrouched);
                boolean present = canHitFrom(origin, dir, game.aimState.aimPoint, game.aimState.aimCrouched);
                anyRayHit |= rewound || present;
                rewoundRayHit |= rewound;
                presentRayHit |= present;
            }
            // The present position is saved before it is overwritten so that restorePositions can
            // put it back.
            rewoundSnapshots.add(new float[]{me.localId, game.aimState.aimPoint.x, game.aimState.aimPoint.y, game.aimState.aimPoint.z});
            if (ENABLED) {
                game.aimState.aimPoint.set(scratch);
            }
        }
        for (RemotePlayer other : me.players.values()) {
            // The passed-in player is never moved, and players without a usable sample at
            // rewindTime stay where they are.
            if (other == target || !other.alive || !other.isAlive()
                    || !historyFor(other.playerId).sampleAt(rewindTime, scratch)) {
                continue;
            }
            if (checkRay && dir != null) {
                boolean crouched = other.hasFlag(4);
                boolean rewound = canHitFrom(origin, dir, scratch, crouched);
                boolean present = canHitFrom(origin, dir, other.position, crouched);
                anyRayHit |= rewound || present;
                rewoundRayHit |= rewound;
                presentRayHit |= present;
            }
            rewoundSnapshots.add(new float[]{other.playerId, other.position.x, other.position.y, other.position.z});
            if (ENABLED) {
                other.position.set(scratch);
            }
        }
        // A shot is counted only if either position was hit; rewound and present hits are tallied
        // separately so the log can compare them.
        if (anyRayHit) {
            shots++;
            if (rewoundRayHit) {
                rewoundHits++;
            }
            if (presentRayHit) {
                presentHits++;
            }
            totalRewind += time - rewindTime;
        }
    }

    void restorePositions() {
        // With rewinding off nothing was moved, so the snapshots are just dropped.
        if (!ENABLED || game.session == null) {
            rewoundSnapshots.clear();
            return;
        }
        for (float[] s : rewoundSnapshots) {
            // An id matching the local player restores the aim point; any other restores only if
            // that player is still in the session.
            int id = (int) s[0];
            if (id == game.session.localId) {
                game.aimState.aimPoint.set(s[1], s[2], s[3]);
            } else {
                RemotePlayer p = game.session.getPlayer(id);
                if (p != null) {
                    p.position.set(s[1], s[2], s[3]);
                }
            }
        }
        rewoundSnapshots.clear();
    }

    // Tests the ray against a body sphere and a head sphere placed above the given feet position.
    private static boolean canHitFrom(Vector3f origin, Vector3f dir, Vector3f pos, boolean crouched) {
        // A zero-length direction cannot be normalized, so it counts as a miss.
        Vector3f direction = new Vector3f(dir);
        if (direction.lengthSquared() < 1e-8f) {
            return false;
        }
        direction.normalize();
        // The head centre sits 1.62 above the feet, or 0.8 when crouched; the body sphere of
        // radius 0.62 is centred 0.7 below it, and the head sphere has radius 0.23.
        Vector3f head = new Vector3f(pos.x, pos.y + (crouched ? 0.8f : 1.62f), pos.z);
        // Only a positive raySphere result counts as a hit.
        return WeaponController2.raySphere(origin, direction, new Vector3f(head).add(0f, -0.7f, 0f), 0.62f) > 0f
                || WeaponController2.raySphere(origin, direction, head, 0.23f) > 0f;
    }

    void logSummary() {
        if (shots == 0) {
            return;
        }
        // Percentages are of counted shots; a shot hitting both ways adds to both, so the two can
        // sum past 100.
        MpTestBot.log(String.format(Locale.ROOT,
                "lagcomp %s shots=%d hit_rewound=%d (%.0f%%) hit_present=%d (%.0f%%) avg_rewind=%.0fms lag=%dms",
                ENABLED ? "on" : "off", shots,
                rewoundHits, 100.0 * rewoundHits / shots,
                presentHits, 100.0 * presentHits / shots,
                totalRewind / shots * 1000.0, LagConfig.lagMs));
        // Outside the multiplayer test, the short form also goes to standard output.
        if (!MpTestBot.mpTestEnabled) {
            System.out.println("lagcomp shots=" + shots + " rewound=" + rewoundHits
                    + " present=" + presentHits);
        }
    }
}
