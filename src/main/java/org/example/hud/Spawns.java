package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * The enemy entry points of a wave: portals that open on the ground, pods that fall from the sky
 * and portals in the air. Each point carries the units it still has to let out and releases them
 * one by one into game.enemies once it has arrived; the wave counts as running from startWave to
 * finish, and the countdown runs down the break before the next one.
 */
final class Spawns {

    enum SpawnKind { PORTAL, POD, AIR_PORTAL }

    /** Seconds between two units leaving the same point. */
    static final float RELEASE_INTERVAL = 0.35f;
    /** Pods start this high above their landing spot and fall at POD_SPEED. */
    static final float POD_HEIGHT = 60f, POD_SPEED = 30f;
    /** Air portals hang this high above the spot they were asked for. */
    static final float AIR_HEIGHT = 9f;
    /** Seconds of break after a finished wave. */
    static final float WAVE_BREAK = 10f;

    static final class SpawnPoint {
        private static int nextId;

        int id = ++nextId;
        final SpawnKind kind;
        /** Where the point is now; its portal opens here once it has arrived. */
        final Vector3f position = new Vector3f(), portalPosition = position;
        /** Where it is headed (the landing spot of a pod), marked on the HUD until it opens. */
        final Vector3f target = new Vector3f(), markerPosition = target;
        final Vector3f velocity = new Vector3f();
        /** Seconds since the point was made; negative while it still waits out its delay. */
        float time;
        /** Share of its units already let out, 0 to 1. */
        float progress;
        /** Health multiplier of the units it lets out. */
        float strength = 1f;
        /** True once it stands at its target. */
        boolean pinned;
        /** The units still to come, first out first. */
        final List<Enemy.Type> units = new ArrayList<>(), types = units, occupants = units;
        /** The same spots under the names the portal renderer reads. */
        final Vector3f center = position, anchor = target;
        /** Seconds the point has stood open; the portal's glow builds with it. */
        float charge;
        /** Facing of the portal's ring, and a seed for its look. */
        float angle;
        final int seed = id * 0x9E3779B1;
        // The renderer's own state for this portal: fade once emptied, trail while moving, sound.
        boolean done, primed, soundStarted;
        float emptyTime, stepDistance;
        int lastCount;
        Object sound;
        /** The wave's modifier bits of each unit (WaveGenerator.Wave.groupFlags), or null. */
        int[] flags;
        private int total;
        private float releaseTimer;

        SpawnPoint(SpawnKind kind) {
            this.kind = kind;
        }

        boolean isActive() {
            return pinned && time >= 0f;
        }

        boolean isOpen() {
            return isActive() && !units.isEmpty();
        }
    }

    private final Game game;
    final List<SpawnPoint> points = new ArrayList<>(), list = points;
    /** A wave is running. */
    boolean active;
    /** Held by a cutscene or menu: points neither move nor release. */
    boolean paused;
    /** Seconds left of the break before the next wave. */
    float countdown;

    Spawns(Game game) {
        this.game = game;
    }

    void startWave(int wave) {
        game.wave = wave;
        active = true;
        countdown = 0f;
        WaveLog.logEvent(game, "start");
    }

    /** Ends the wave. On the host or solo a running wave's end is its clear, however it came (its foes dead, its boss felled, autoClear). */
    void finish() {
        boolean cleared = active && !game.isClient() && game.run != null;
        active = false;
        countdown = WAVE_BREAK;
        WaveLog.logEvent(game, "finish");
        if (!cleared) return;
        game.waveTimer = countdown;
        game.run.onWaveCleared();
        // A last stand still standing is held (LastStand.hold through the director's round end).
        game.enemyRegistry.onRound(game.wave);
    }

    int currentCountdown() {
        return (int) Math.ceil(Math.max(0f, countdown));
    }

    /** Units that the points still hold. */
    int incomingCount() {
        int count = 0;
        for (SpawnPoint point : points) count += point.units.size();
        return count;
    }

    int pending() {
        return incomingCount();
    }

    void clear() {
        points.clear();
        active = false;
        countdown = 0f;
    }

    /**
     * Opens a point of the given kind at {@code at} after {@code delay} seconds, holding
     * {@code types}; its units head for {@code center} as the AI leads them.
     */
    SpawnPoint spawnWave(SpawnKind kind, Vector3f at, float delay, List<Enemy.Type> types, Vector3f center) {
        SpawnPoint point = new SpawnPoint(kind);
        point.target.set(at);
        point.position.set(at);
        if (kind == SpawnKind.AIR_PORTAL) point.target.y += AIR_HEIGHT;
        if (kind == SpawnKind.POD) {
            point.position.y += POD_HEIGHT;
            point.velocity.set(0f, -POD_SPEED, 0f);
        } else {
            point.position.set(point.target);
            point.pinned = true;
        }
        point.angle = game.random.nextFloat() * (float) (Math.PI * 2);
        point.time = -delay;
        point.units.addAll(types);
        point.total = types.size();
        points.add(point);
        return point;
    }

    /** A pod that falls on {@code at}; with no units it is only the impact. */
    SpawnPoint dropFromSky(Vector3f at, List<Enemy.Type> types) {
        return spawnWave(SpawnKind.POD, at, 0f, types, at);
    }

    SpawnPoint bombard(Vector3f at, List<Enemy.Type> types) {
        return dropFromSky(at, types);
    }

    /** Puts the units down at once around {@code at}, in a tight spiral. */
    List<Enemy> spawnGroup(Vector3f at, List<Enemy.Type> types) {
        List<Enemy> out = new ArrayList<>(types.size());
        for (int i = 0; i < types.size(); i++) out.add(place(types.get(i), at, i, 1f));
        return out;
    }

    List<Enemy> spawnAt(Vector3f at, List<Enemy.Type> types) {
        return spawnGroup(at, types);
    }

    List<Enemy> spawnSquad(Vector3f at, List<Enemy.Type> types) {
        return spawnGroup(at, types);
    }

    /** A spot on the ground at most {@code radius} from the arena's centre. */
    Vector3f randomPoint(float radius) {
        return pick(radius, game.random);
    }

    /** The same, drawn from {@code random}: where a player who fell out of the world comes back. */
    Vector3f pick(float radius, java.util.Random random) {
        float angle = random.nextFloat() * (float) (Math.PI * 2), distance = radius * (float) Math.sqrt(random.nextFloat());
        float x = game.world.arenaX + (float) Math.cos(angle) * distance, z = game.world.arenaZ + (float) Math.sin(angle) * distance;
        return new Vector3f(x, game.world.heightAt(x, z), z);
    }

    /** Moves the points that are still under way and lets out the units of the open ones. */
    void update(float dt) {
        if (paused) return;
        if (!active && countdown > 0f) countdown -= dt;
        for (int i = points.size() - 1; i >= 0; i--) {
            SpawnPoint point = points.get(i);
            point.time += dt;
            if (point.time < 0f) continue;
            if (!point.pinned) {
                float step = point.velocity.length() * dt;
                if (point.position.distance(point.target) <= step) {
                    point.position.set(point.target);
                    point.velocity.zero();
                    point.pinned = true;
                } else {
                    point.position.fma(dt, point.velocity);
                }
                continue;
            }
            point.charge += dt;
            point.releaseTimer -= dt;
            if (!point.units.isEmpty() && point.releaseTimer <= 0f) {
                int index = point.total - point.units.size();
                Enemy enemy = place(point.units.removeFirst(), point.position, index, point.strength);
                if (point.flags != null && index < point.flags.length) game.enemyRegistry.applyModifiers(enemy, point.flags[index], false);
                point.releaseTimer = RELEASE_INTERVAL;
                point.progress = point.total == 0 ? 1f : (float) (index + 1) / point.total;
            }
            if (point.units.isEmpty()) points.remove(i);
        }
    }

    /** The i-th unit of a group stands on a golden-angle spiral round {@code at}. */
    private Enemy place(Enemy.Type type, Vector3f at, int i, float strength) {
        float angle = i * 2.39996f, radius = 1.2f * (float) Math.sqrt(i);
        Enemy enemy = new Enemy(type, at.x + (float) Math.cos(angle) * radius,
                at.y + (type.ground ? type.halfHeight : 0f), at.z + (float) Math.sin(angle) * radius, 0f);
        if (active && game.run != null) game.run.initEnemyStats(enemy);
        enemy.health = enemy.maxHealth *= strength;
        enemy.fromWave = active;
        game.enemies.add(enemy);
        return enemy;
    }
}
