/*
 * Runs short timed events during the fight phase between waves: the host picks one in update, sets
 * it up in startOmen, ticks it by type and closes it in finish, while other peers copy the state
 * from snapshots and draw it. A Random seeded from the current world drives scheduling, spawn
 * points and per-tick picks. The fields current, elapsed, duration, origin, progress, targetId,
 * waveCount and outcome are written by buildSnapshot and read back by readState in the same order;
 * the host sends them on start, on end and every 0.2 seconds while an event runs. A changed
 * waveCount tells a receiver that a new event began, which triggers announce; tickVisuals,
 * renderWorld and renderHud draw from this state.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Короткие события-омены (4—30 сек), которые запускаются в боевой фазе между волнами.
 * Хост выбирает событие и ведёт его ход, спавны и награды; клиентам состояние рассылается
 * сообщением 13.
 */
final class OmenController {

    /**
     * Delay range used only when cooldown is negative (after reset or after the controller was
     * disabled): nextFloat 0.5 gives 22 + 0.5 * 8 = 26 seconds. After an event, finish sets 16 to
     * 26 seconds instead.
     */
    static final float minDelay = 22f, maxDelay = 30f;
    /** пауза после конца события: следующее начинается не ранее чем через 16 сек. */
    static final float baseDelay = 16f;
    /** дальняя граница дистанции, на которой появляется цель события. */
    static final float hudOffset = 26f;
    /**
     * Horizontal radius within which a player counts as standing at the altar; it is also the
     * radius of the spark ring.
     */
    static final float altarRadius = 4.5f;
    /**
     * Progress fills from 0 to 1 in 8 seconds inside and drains from 1 to 0 in 20 seconds outside:
     * 2 seconds in gives 0.25, then 2 seconds out gives 0.15.
     */
    static final float fillTime = 8f, decayTime = 20f;

    // Итог события через state: 0 = без итога, 1 = цель достигнута, 2 = не удалось.
    static final int OUTCOME_NONE = 0, OUTCOME_WON = 1, OUTCOME_LOST = 2;

    // Отладка: "-Dcragnarok.omen=HOARD@5" запускает указанный омен, когда game.level равен числу
    // после @; случайные омены при этом не выбираются.
    private static final String debugOverride = System.getProperty("cragnarok.omen");

    /** Тип события. good = благоприятное, иначе негативное. */
    enum OmenType {
        /**
         * time is the event length in seconds and becomes duration; good picks banner style and
         * sound, and non-good types are kept out before wave 3.
         */
        HOARD(22f, true), STARFALL(8f, false), ALTAR(30f, true),
        CHAMPION(5f, false), VALKYRIES(8f, true), BLESSING(4f, true), AMBUSH(5f, false);
        final float time; final boolean good;
        OmenType(float time, boolean good) { this.time = time; this.good = good; }
        /**
         * Base localization key; callers append .title, .sub, .won or .lost.
         */
        String key() { return "omen." + name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Game game;

    /**
     * Null means no event is running; on receivers it is set only from snapshots.
     */
    OmenType current;
    float elapsed, duration;
    /** прогресс захвата алтаря 0..1. */
    float progress;
    /**
     * Kept as one instance and changed with set, so readState can fill it in place.
     */
    final Vector3f origin = new Vector3f();
    /** id портала/цели — синхронизируется, чтобы у клиента метка шла за тем же объектом. */
    int targetId;
    /** счётчик запуска события — клиент ловит новое по нему и показывает title заново. */
    private int waveCount, lastWaveCount = -1;
    private int outcome;

    /**
     * A negative value means no delay has been drawn yet; update then draws one from
     * minDelay..maxDelay.
     */
    private float cooldown = -1f;
    /**
     * Per-event countdown between periodic steps; startOmen zeroes it, so the first starfall drop,
     * altar wave or valkyrie strike happens on the first tick.
     */
    private float actionTimer;
    private float pulseTimer;
    /**
     * Seconds since the last announce; starting at 99 means the HUD is not held back before any
     * announce has happened.
     */
    private float ageTime = 99f;
    /**
     * Skipped by pickOmen, so the random picker never repeats the previous event back to back.
     */
    private OmenType lastOmen;
    /** Собственный RNG расписания, пересоздаётся при смене мира. */
    private java.util.Random omenRandom; private World omenRandomTerrain;
    private final org.joml.Vector4f tmp4 = new org.joml.Vector4f();

    OmenController(Game game) { this.game = game; }

    /**
     * True when there is no session or it is not connected; tickVisuals only advances elapsed
     * locally while this is false.
     */
    private boolean bossGone() { return game.session == null || !game.session.isConnected(); }

    private boolean enabled() {
        // In the break after a wave an already running event keeps ticking, but no new one starts.
        return game.run.isActive() && (game.waves.active || (game.waves.countdown > 0f && current != null)) && !game.paused;
    }

    /**
     * Leaves waveCount, lastOmen and the Random alone, so start counting and the seeded sequence
     * carry on.
     */
    void reset() {
        current = null; progress = 0f; elapsed = 0f; targetId = 0; cooldown = -1f;
        outcome = OUTCOME_NONE; ageTime = 99f;
    }

    private java.util.Random getRandom() {
        // Recreated whenever game.world is a different object; the same world seed always restarts
        // the same sequence of draws.
        if (omenRandom == null || omenRandomTerrain != game.world) {
            omenRandom = new java.util.Random(game.world.seed * 131L + 1253L);
            omenRandomTerrain = game.world;
        }
        return omenRandom;
    }

    /** Ход событий на хосте: выбор нового омена в боевой фазе и тик текущего. */
    void update(float dt) {
        // While disabled, a running event ends without an outcome (no popup), and cooldown is
        // cleared so the next fight phase draws a fresh 22..30 delay.
        if (!enabled()) {
            if (current != null) finish(OUTCOME_NONE);
            cooldown = -1f; return;
        }
        // For "HOARD@5" the split gives HOARD and 5, and the event starts once game.wave equals 5
        // while there are players; after that it ticks like any other.
        if (debugOverride != null) {
            String[] p = debugOverride.trim().toUpperCase(java.util.Locale.ROOT).split("@");
            if (current == null && p.length == 2 && game.wave == Integer.parseInt(p[1].trim())
                && !game.players.isEmpty())
                startOmen(OmenType.valueOf(p[0].trim()));
            // With the property set, nothing below the random scheduler runs while idle.
            if (current == null) return;
        }
        if (current == null) {
            if (game.run.phase != RunManager.RunPhase.FIGHT || game.players.isEmpty()) return;
            if (cooldown < 0f) cooldown = minDelay + getRandom().nextFloat() * (maxDelay - minDelay);
            cooldown -= dt;
            var h = game.objectives.delivery;
            // Blocked while a delivery has under 5 seconds left or a boss fight runs; cooldown
            // keeps falling below zero meanwhile, so the event starts on the first tick the blocks
            // clear.
            if (cooldown <= 0f && !(h.isActive() && h.timeLeft < 5f) && !game.boss.isFighting()) startOmen(pickOmen());
            return;
        }
        elapsed += dt;
        // CHAMPION, BLESSING and AMBUSH act only at start, so they simply run out their time.
        switch (current) {
            case HOARD    -> completeHoard();
            case STARFALL -> tickStarfall(dt);
            case ALTAR    -> tickAltar(dt);
            case VALKYRIES -> tickValkyries(dt);
            default -> {}
        }
        // A timeout counts as lost for HOARD and ALTAR, whose goals were not met; the other types
        // end with no outcome.
        if (current != null && elapsed >= duration)
            finish(current == OmenType.ALTAR || current == OmenType.HOARD    ? OUTCOME_LOST : OUTCOME_NONE);
        // pulseTimer makes the host resend the running state every 0.2 seconds.
        if (current != null && game.isHost() && (pulseTimer -= dt) <= 0f) { pulseTimer = 0.2f; syncState(); }
    }

    /**
     * Builds a weighted pool: at wave 5, with no delivery, no peace mode and lastOmen HOARD, the
     * pool is STARFALL, ALTAR twice, CHAMPION, VALKYRIES, BLESSING, AMBUSH, so ALTAR has 2 in 7.
     */
    private OmenType pickOmen() {
        List<OmenType> pool = new ArrayList<>();
        // в мирном режиме враждебные события исключены.
        boolean peace = game.sandbox.isActive() && !game.sandbox.aiEnabled;
        for (OmenType t : OmenType.values()) {
            if (t == lastOmen) continue;
            if (peace && (t == OmenType.ALTAR || t == OmenType.AMBUSH
                    || t == OmenType.CHAMPION || t == OmenType.STARFALL)) continue;
            if (!t.good && (game.objectives.delivery.isActive() || game.wave < 3)) continue;
            if (t == OmenType.ALTAR && game.objectives.delivery.isActive()) continue;
            pool.add(t);
            if (t == OmenType.HOARD || t == OmenType.ALTAR) pool.add(t); // вес 2
        }
        // The pool is never empty: HOARD, VALKYRIES and BLESSING are good and excluded only as
        // lastOmen, so at least two of them remain.
        return pool.get(getRandom().nextInt(pool.size()));
    }

    boolean isNegative() { return current != null && !current.good; }

    // ── Запуск события ──────────────────────────────────────────────────────

    /** Sandbox names: clear is reset, start is startOmen. */
    void clear() { reset(); }

    void start(OmenType t) { startOmen(t); }

    void startOmen(OmenType t) {
        // Clears per-event state; incrementing waveCount is what receivers detect as a new event,
        // and it also rotates spawnCenter to another player.
        current = t; lastOmen = t; actionTimer = 0f; progress = 0f; elapsed = 0f; duration = t.time;
        targetId = 0; outcome = OUTCOME_NONE; waveCount++;
        Vector3f center = spawnCenter();
        var rng = getRandom();
        switch (t) {
            case HOARD -> {
                // Portal ring is 16 to 26 units from the center, widened by findSpawnPoint on
                // retries.
                origin.set(findSpawnPoint(center, hudOffset - 10f, hudOffset, rng));
                // Портал-цель с пятикратным запасом прочности.
                Enemy portal = new Enemy(Enemy.Type.BUILDER, origin.x, origin.y + Enemy.Type.BUILDER.halfHeight + 0.05f, origin.z, 0f);
                game.run.initEnemyStats(portal);
                // Health is multiplied after initEnemyStats so the fivefold value builds on the
                // run's scaling; objective keeps it out of valkyrie targeting.
                portal.maxHealth = portal.health *= 5f; portal.objective = true; portal.knockbackScale = 0.8f;
                // Moves the portal to a free spot when its box overlaps solid blocks.
                if (game.enemyAi.overlapsSolid(portal, portal.pos.x, portal.pos.y, portal.pos.z)) game.enemyAi.findFreeSpot(portal);
                game.enemies.add(portal);
                // Stored so completeHoard, finish, renderers and receivers can find the portal by
                // serialId.
                targetId = portal.serialId;
                game.playSoundAt(Effects.SoundEvent.PORTAL_SPAWN, origin, 1f, 1.3f);
                game.playSoundAt(Effects.SoundEvent.HACKSILVER, origin, 1f, 0.8f);
            }
            case STARFALL -> origin.set(center);
            case ALTAR -> {
                // Altar ring is 13 to 22 units from the center.
                origin.set(findSpawnPoint(center, hudOffset - 13f, hudOffset - 4f, rng));
            }
            case CHAMPION -> {
                origin.set(findSpawnPoint(center, hudOffset - 12f, hudOffset - 4f, rng));
                game.spawns.spawnSquad(origin, List.of(Enemy.Type.BRUTE, Enemy.Type.SHIELD, Enemy.Type.SHIELD, Enemy.Type.LEADER));
            }
            case VALKYRIES -> origin.set(center);
            case BLESSING -> {
                origin.set(center);
                RuneManager.RuneType[] runes = {RuneManager.RuneType.TYR, RuneManager.RuneType.THOR,
                    RuneManager.RuneType.SLEIPNIR, RuneManager.RuneType.FREYJA};
                // One rune is drawn for everyone, and each player gets 14 of its power.
                RuneManager.RuneType blessed = runes[rng.nextInt(runes.length)];
                for (Game.TrackedEntity e : game.players)
                    game.runes.addPower(e.id(), blessed, 14f);
                game.run.healAll(0.25f);
            }
            case AMBUSH -> {
                // Четыре точки спавна вокруг центра, через каждые 90°.
                origin.set(center);
                // Random start angle, then four points 90 degrees apart at 14 to 20 units; the
                // even points bring a charger, and the last point uses a POD instead of a portal.
                double ang = rng.nextDouble() * Math.PI * 2;
                for (int i = 0; i < 4; i++) {
                    Vector3f point = offsetPoint(center, ang + i * (Math.PI / 2), hudOffset - 12f + rng.nextFloat() * 6f);
                    List<Enemy.Type> cargo = i % 2 == 0
                        ? List.of(Enemy.Type.GRUNT, Enemy.Type.GRUNT, Enemy.Type.CHARGER)
                        : List.of(Enemy.Type.GRUNT, Enemy.Type.SHIELD, Enemy.Type.GRUNT);
                    game.spawns.spawnWave(i == 3 ? Spawns.SpawnKind.POD : Spawns.SpawnKind.PORTAL,
                        point, 0f, cargo, center);
                }
            }
        }
        MpTestBot.log("omen " + t);
        RunManager.log("omen " + t + " wave=" + game.wave);
        // Sent before announce so receivers get the new waveCount along with the new type.
        syncState();
        announce();
    }

    /**
     * Only a won or lost result shows a popup here; receivers show theirs from the final snapshot
     * in readState.
     */
    private void finish(int res) {
        outcome = res;
        if (current == OmenType.HOARD && res == OUTCOME_LOST) {
            // Портал не уничтожен вовремя — он исчезает.
            Enemy p = findPortal(targetId);
            if (p != null) {
                game.particles.burst(p.pos.x, p.pos.y, p.pos.z, 40, 8f, 0.8f, 0.2f, 0xFFD24A, 1f, -1f);
                game.playSoundAt(Effects.SoundEvent.PORTAL_SPAWN, p.pos, 1f, 0.7f);
                // The portal is flagged dead rather than removed from the list here.
                p.dead = true;
            }
        }
        if (res != OUTCOME_NONE && game.isClient()) {
            game.showPopup(Localization.rawText(current.key() + (res == OUTCOME_WON ? ".won" : ".lost"))
                , res == OUTCOME_WON);
        }
        // The next event waits 16 to 26 seconds; the final snapshot below carries current as none
        // plus the outcome.
        current = null; targetId = 0; cooldown = baseDelay + getRandom().nextFloat() * 10f;
        if (game.isHost()) syncState();
    }

    // ── Обновление по типам ─────────────────────────────────────────────────

    private void completeHoard() {
        // While the portal lives, origin follows it, so rewards and effects appear where it died.
        Enemy p = findPortal(targetId);
        if (p != null && !p.dead) { origin.set(p.pos); return; }
        // Портал уничтожен — награда команде.
        game.run.spawner.spawn(origin, 18);
        game.run.addSilverToAll(20);
        game.particles.burst(origin.x, origin.y + 0.5f, origin.z, 60, 12f, 1f, 0.22f, 0xFFD24A, 1f, -6f);
        game.playSoundAt(Effects.SoundEvent.HACKSILVER, origin, 1f, 1.2f);
        game.playSoundAt(Effects.SoundEvent.UNLOCK, origin, 0.8f, 0.9f);
        finish(OUTCOME_WON);
    }

    /**
     * Starfall: каждые 0.55 сек рядом со случайным игроком что-то падает с неба, иногда
     * вместе с врагами.
     */
    private void tickStarfall(float dt) {
        // With no players the timer stays at or below zero, so a drop fires on the first tick a
        // player exists.
        if ((actionTimer -= dt) > 0f || game.players.isEmpty()) return;
        actionTimer = 0.55f;
        java.util.Random rng = getRandom();
        var target = game.players.get(rng.nextInt(game.players.size())).eyePos();
        // Drop point is 5 to 20 units from a random player's feet (eye height minus 1.6).
        Vector3f shot = findSpawnPoint(new Vector3f(target.x, target.y - 1.6f, target.z), 5f, 20f, rng);
        // One roll: below 0.25 one grunt (25%), below 0.4 two grunts (15%), otherwise an empty
        // drop (60%).
        float roll = rng.nextFloat();
        List<Enemy.Type> shooters = roll < 0.25f ? List.of(Enemy.Type.GRUNT)
            : roll < 0.4f ? List.of(Enemy.Type.GRUNT, Enemy.Type.GRUNT) : List.of();
        game.spawns.dropFromSky(shot, shooters);
    }

    /**
     * Altar: пока игрок стоит у алтаря, прогресс растёт, иначе спадает; каждые 6 сек к алтарю
     * идут враги. Полный прогресс — награда команде.
     */
    private void tickAltar(float dt) {
        boolean inside = false;
        for (Game.TrackedEntity e : game.players) {
            Vector3f c = e.eyePos();
            // One player is enough: horizontal distance under altarRadius and feet within 3 units
            // of the altar height.
            if (Math.hypot(c.x - origin.x, c.z - origin.z) < altarRadius
                && Math.abs(c.y - 1.6f- origin.y) < 3f) {
                inside = true;
            }
        }
        progress = inside ? Math.min(1f, progress + dt / fillTime) : Math.max(0f, progress - dt / decayTime);

        // Every 6 seconds a portal wave of three spawns 11 to 16 units away and heads for the
        // altar; from wave 6 the third enemy is a charger.
        if ((actionTimer -= dt) <= 0f) {
            actionTimer = 6f;
            java.util.Random rng = getRandom();
            Vector3f sp = offsetPoint(origin, rng.nextDouble() * Math.PI * 2,
                hudOffset - 15f + rng.nextFloat() * 5f);
            game.spawns.spawnWave(Spawns.SpawnKind.PORTAL, sp,
                0f, List.of(Enemy.Type.GRUNT, Enemy.Type.GRUNT,
                    (game.wave >= 6 ? Enemy.Type.CHARGER : Enemy.Type.GRUNT)), origin);
        }

        // Full progress heals, pays 25 silver and applies the ult action to every hero before
        // ending as won.
        if (progress >= 1f) {
            game.run.healAll(0.4f);
            game.run.addSilverToAll(25);
            for (Building b : game.run.heroesById.values())
                game.run.applyAction(b, RunManager.ACTION_USE_ULT, 0);
            game.particles.burst(origin.x, origin.y + 1f, origin.z, 70, 11f, 1.1f, 0.25f, 0x9AF0FF, 1f, -2f);
            game.playSoundAt(Effects.SoundEvent.RUNE_POWER, origin, 1f, 0.9f);
            finish(OUTCOME_WON);
        }
    }

    /**
     * Valkyries: каждые 0.3 сек удар по врагу рядом со случайным игроком, засчитанный этому игроку.
     */
    private void tickValkyries(float dt) {
        if ((actionTimer -= dt) > 0f || game.players.isEmpty()) return;
        actionTimer = 0.30f;
        java.util.Random rng = getRandom();
        Game.TrackedEntity player = game.players.get(rng.nextInt(game.players.size()));
        // 36 caps the score: the jitter factor is 0.7..1.3, so an enemy 30 units away qualifies
        // only when the factor drops below 1.2.
        Enemy best = null; float bestScore = 36f;
        for (Enemy t : game.enemies) {
            if (t.dead || t.objective) continue;
            // ближайший к игроку, но со случайным разбросом
            float score = t.pos.distance(player.eyePos()) * (0.7f + rng.nextFloat() * 0.6f);
            if (score < bestScore) { bestScore = score; best = t; }
        }
        if (best == null) return;
        // 55 * 0.8 gives 44 times the wave's damage scale.
        float d = 55f * game.run.getLevelDamageScale(game.wave) * 0.8f;
        // The finally block restores suppressProcs even if damage throws.
        game.run.suppressProcs = true;
        try { game.run.combat.damage(best, player.id(), d); }
        finally { game.run.suppressProcs = false; }
    }

    // ── Точки и состояния ───────────────────────────────────────────────────

    /** Центр события — по очереди один из игроков, без игроков — центр мира. */
    private Vector3f spawnCenter() {
        World g = game.world;
        if (game.players.isEmpty()) return new Vector3f(g.centerX, g.arenaFloor, g.centerZ);
        // waveCount modulo player count: with 3 players and waveCount 4 the center is player 1's
        // feet.
        Vector3f pos = game.players.get(waveCount % game.players.size()).eyePos();
        return new Vector3f(pos.x, pos.y - 1.6f, pos.z);
    }

    /** До 40 попыток найти точку на нужной дистанции и близко к базовой высоте; иначе запасная точка. */
    private Vector3f findSpawnPoint(Vector3f center, float from, float to, java.util.Random rng) {
        World g = game.world;
        // The allowed span grows each attempt by 1 + t/20: for 16..26 at t = 20 a point may land
        // up to 16 + 10 * 2 = 36 away; a point is accepted within 7 units of arenaFloor.
        for (int t = 0; t < 40; t++) {
            Vector3f c = offsetPoint(center, rng.nextDouble() * Math.PI * 2, from
                + rng.nextFloat() * (to - from) * (1f + t / 20f));
            if (c != null && Math.abs(c.y - g.arenaFloor) < 7f) return c;
        }
        return game.spawns.randomPoint(from);
    }

    /**
     * Clamps the target to 90% of arenaRadius around the world center, then probes ground downward
     * from 8 above the higher of center height and arena floor.
     */
    private Vector3f offsetPoint(Vector3f center, double ang, float dist) {
        World g = game.world;
        float x = center.x + (float) Math.cos(ang) * dist, z = center.z + (float) Math.sin(ang) * dist;
        float dx = x - g.centerX, dz = z - g.centerZ, rr = (float) Math.hypot(dx, dz);
        float max = g.arenaRadius * 0.9f;
        if (rr > max) { x = g.centerX + dx / rr * max; z = g.centerZ + dz / rr * max; }
        float y = g.groundHeight(x, Math.max(center.y, g.arenaFloor) + 8f, z);
        int block = g.blockAt(x, y - 0.1f, z);
        // Below -100, one of the listed block ids underfoot, or a solid block above means
        // unusable, and a random point is returned instead.
        if (y < -100f || block == 21 || block == 8 || g.isSolid(x, y + 1f, z))
            return game.spawns.randomPoint(6f);
        return new Vector3f(x, y, z);
    }

    private Enemy findPortal(int id) {
        for (Enemy e : game.enemies) if (e.serialId == id) return e;
        return null;
    }

    private void syncState() {
        // Only a hosting peer sends snapshots.
        if (!game.isHosting()) return;
        game.session.send(buildSnapshot());
    }

    PacketCodec.PacketWriter buildSnapshot() {
        // Writes 0xFF when no event runs; the field order must match readState.
        return GameSession.buildMessage(13)
            .writeByte(current == null ? 0xFF : current.ordinal()).writeShort(waveCount).writeFloat(elapsed).writeFloat(duration)
            .writeVector(origin).writeFloat(progress).writeInt(targetId).writeByte(outcome);
    }

    /**
     * Returns false for other message ids so the caller can hand them elsewhere; an index at or
     * above the number of types leaves current null.
     */
    boolean readState(int messageId, PacketCodec.PacketReader reader) {
        if (messageId != 13) return false;
        int type = reader.readByte();
        waveCount = reader.readShort(); elapsed = reader.readFloat(); duration = reader.readFloat();
        reader.readVector(origin); progress = reader.readFloat(); targetId = reader.readInt();
        int res = reader.readByte();
        OmenType prev = current;
        current = type < OmenType.values().length ? OmenType.values()[type] : null;
        // A transition to none with an outcome shows the won or lost popup for the event that just
        // ended.
        if (current == null && prev != null && res != OUTCOME_NONE && game.isClient())
            game.showPopup(Localization.rawText(prev.key() + (res == OUTCOME_WON ? ".won" : ".lost")),
                res == OUTCOME_WON);
        // Repeated 0.2-second snapshots carry the same waveCount, so the banner shows once per
        // event.
        if (current != null && waveCount != lastWaveCount) announce();
        return true;
    }

    private void announce() {
        lastWaveCount = waveCount;
        ageTime = 0f;
        // Banner style is 0 for good events and 2 for bad ones, each paired with its own sound and
        // pitch.
        if (game.isClient() && current != null) {
            game.hud.banner.show(Localization.translate(current.key() + ".title"),
                Localization.translate(current.key() + ".sub"), 3.2f, current.good ? 0 : 2);
            game.audio.play(current.good ? Effects.SoundEvent.RUNE_POWER
                : Effects.SoundEvent.LEADER_HORN, 0.75f, current.good ? 1.1f : 0.8f);
        }
    }

    // ── Клиент: частицы мира и HUD ──────────────────────────────────────────

    void tickVisuals(float dt) {
        // ageTime runs even without an event, so renderHud fades in relative to the last announce.
        ageTime += dt;
        if (current == null || game.world == null) return;
        // Advances the timer locally between snapshots while connected; each snapshot overwrites
        // it.
        if (!bossGone()) elapsed += dt;
        java.util.Random rng = game.fxRandom;
        switch (current) {
            case HOARD -> {
                Enemy portal = findPortal(targetId);
                if (portal != null && !portal.dead && rng.nextFloat() < 0.8f)
                    game.particles.emit(portal.pos.x + (rng.nextFloat() - 0.5f) * 0.8f, portal.pos.y + rng.nextFloat() * 0.8f,
                        portal.pos.z + (rng.nextFloat() - 0.5f) * 0.8f, 0f, 1.5f, 0f, 0.9f, 0.12f,
                        rng.nextBoolean() ? 0xFFD24A : 0xFFF4B0, 1f, -3f, 0f);
            }
            case ALTAR -> {
                // искры по кругу алтаря — чем выше прогресс, тем их больше.
                int n = 3 + (int) (progress * 6);
                for (int i = 0; i < n; i++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    float r = altarRadius, x = origin.x + (float) Math.cos(a) * r, z = origin.z + (float) Math.sin(a) * r;
                    game.particles.emit(x, origin.y + 0.15f, z, 0f, 1.2f + progress * 2.5f, 0f, 0.9f, 0.16f,
                        rng.nextBoolean() ? 0x7AD8FF : 0xE8FBFF, 1f, -0.5f, 0f);
                }
                // Chance 0.4 + progress, so from progress 0.6 upward this spark fires every frame.
                if (rng.nextFloat() < 0.4f + progress)
                    game.particles.emit(origin.x + (rng.nextFloat() - 0.5f), origin.y + 0.5f, origin.z + (rng.nextFloat() - 0.5f),
                        0f, 5f + progress * 6f, 0f, 1.2f, 0.22f, 0x9AF0FF, 1f, -1f, 0f);
            }
            case VALKYRIES -> {
                World g = game.world;
                if (rng.nextFloat() < 0.5f) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    // Drifting particles spread over the arena disc, 24 to 30 units above its
                    // floor.
                    float r = rng.nextFloat() * g.arenaRadius;
                    game.particles.emit(g.centerX + (float) Math.cos(a) * r, g.arenaFloor + 24f + rng.nextFloat() * 6f,
                        g.centerZ + (float) Math.sin(a) * r,
                        (rng.nextFloat() - 0.5f) * 8f, -1f, (rng.nextFloat() - 0.5f) * 8f,
                        1.4f, 0.35f, 0xEAF6FF, 1f, 0f, 0f);
                }
            }
            default -> {}
        }
    }

    void renderWorld() {
        if (current == null) return;
        if (current == OmenType.ALTAR)
            SparkField.queueTintedPoint(origin.x, origin.y + 1.5f, origin.z, 9f + progress * 5f, 0x7AD8FF, 1.6f + progress * 2f);
        if (current == OmenType.HOARD) {
            Enemy portal = findPortal(targetId);
            if (portal != null && !portal.dead)
                SparkField.queueTintedPoint(portal.pos.x, portal.pos.y + 1.0f, portal.pos.z, 7f, 0xFFC040, 2.4f);
        }
    }

    /**
     * HUD события: название, полоса прогресса алтаря или оставшегося времени и метка цели
     * над ней, если цель на экране.
     */
    void renderHud(Canvas canvas, float s) {
        // Hidden for 2.4 seconds after announce, then fades in over 0.4 seconds; only HOARD, ALTAR
        // and VALKYRIES get this panel.
        if (current == null || !game.isClient() || ageTime < 2.4f) return;
        if (current != OmenType.HOARD && current != OmenType.ALTAR && current != OmenType.VALKYRIES) return;
        float a = KillFeed.clamp((ageTime - 2.4f) / 0.4f);
        String title = Localization.translate(current.key() + ".title");
        float ty = game.hud.layout.anchorY(HudLayout.HudElement.STATUS, 26f * s);
        float tf = 13f * s;
        int color = current == OmenType.ALTAR ? 0x9AF0FF : current == OmenType.HOARD ? 0xFFD24A : 0xEAF6FF;
        float tw = canvas.textWidth(title, tf, 1, 0.2f);
        canvas.textShadow(title, game.width / 2f - tw / 2f, ty, tf, a * 0.7f, 1, 0.2f); // тень
        canvas.text(title, game.width / 2f - tw / 2f, ty, tf, color, a, 1, 0.2f);
        float barW = 150f * s, barH = Math.max(1.5f, 2.5f * s);
        // Altar shows progress, others the time left: HOARD at elapsed 11 of 22 shows 0.5;
        // duration is floored at 1 for the division.
        float frac = current == OmenType.ALTAR ? progress : KillFeed.clamp(1f - elapsed / Math.max(1f, duration));
        canvas.rect(game.width / 2f - barW / 2f, ty + tf + 5f * s, barW, barH, 0x140C08, a * 0.35f);
        canvas.rect(game.width / 2f - barW / 2f, ty + tf + 5f * s, barW * frac, barH, color, a * 0.9f);
        Vector3f m = origin;
        if (current == OmenType.HOARD) {
            // No marker once the portal is gone.
            Enemy p = findPortal(targetId); if (p == null || p.dead) return;
            m = p.pos;
        }
        if (current == OmenType.VALKYRIES) return; // без метки
        tmp4.set(m.x, m.y + 2.6f, m.z, 1f);
        game.viewProjection.transform(tmp4);
        // Skips points behind or nearly at the camera plane.
        if (tmp4.w <= 0.1f) return;
        // Converts clip space to pixels, flipping y because screen rows grow downward.
        float mx = (tmp4.x / tmp4.w + 1f) / 2f * game.width;
        float my = (1f - tmp4.y / tmp4.w) / 2f * game.height;
        if (mx < 0 || mx > game.width || my < 0 || my > game.height) return;
        // Marker pulses between 0.85 and 1.15 of its size.
        float pulse = 1f + 0.15f * (float) Math.sin(game.time * 6f);
        canvas.circle(mx, my, 9f * s * pulse, 0x2A1808, 0.5f * a);
        canvas.circle(mx, my, 7f * s * pulse, color, 0.95f * a);
    }

}
