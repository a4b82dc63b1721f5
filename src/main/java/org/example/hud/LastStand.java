package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.portmap.PacketCodec;
import org.joml.Vector3f;

/*
 * The Last Stand encounter.
 *
 * How it plays:
 *   • A last-stand wave anchors a rune stone on the map. Enemies standing next to
 *     it drain it, players close by heal it while no enemy is near.
 *   • If the wave is cleared while the stone still stands, it is HELD: every
 *     building is shielded, healed and buffed.
 *   • If it is drained to nothing, it BREAKS and a brute spawns at its place.
 *   • Captured enemies are removed with a portal flash after a delay.
 *
 * On a STORM wave lightning strikes fall around the players; each strike shows a
 * closing ring first, then hits every player and enemy within its radius.
 * SIEGE waves (and the fire-rain mutation) bombard the ground near the players.
 */
final class LastStand {
    private final Game g;

    // ---- the stand ----
    boolean active;                // stand anchored and being contested
    final Vector3f pos = new Vector3f();
    /**
     * Clamped to at most 1 by drainStand; it is sent to clients as a byte, so they only see steps
     * of 1/255.
     */
    float standHp = 1f;            // 1 = untouched, 0 = shattered

    // ---- visuals ----
    /** Seconds the stand has been anchored - drives the rise-up animation. */
    float elapsed;
    /** 0 idle · 1 the stand was just HELD · 2 just BROKEN. Set on change (and
     *  synced) so the status is flashed over the HUD. */
    int phase;
    // [x, y, z, timeToStrike, timeSinceStrike]
    private final List<float[]> strikes = new ArrayList<>();
    /**
     * Seconds until the next bolt volley or bombardment. start sets them to 3 s and 4 s, so the
     * first hazard falls a few seconds into the wave.
     */
    private float stormTimer, siegeTimer;
    /** This wave is a STORM / SIEGE wave. */
    private boolean storm, siege;
    /** 0..1 animated storm intensity - ramps the rain. */
    float intensity;
    /** Fractional rain carry so a low rate still sheds drops rather than stalling. */
    private float rainCarry;
    /**
     * start reseeds this from the base seed and the wave number, so a given wave repeats the same
     * bolt and bombardment points. This seed only covers ticks before the first start.
     */
    private Random rng = new Random(1L);

    // ---- network (host → clients) ----
    private float netTimer;

    /** How many stands were held / broken since the last reset. */
    int heldCount;
    int brokenCount;

    static final float SURGE_INTERVAL = 3.4f, SURGE_LIMIT = 6f;
    /**
     * A player is measured against a point this far above the strike, not against the ground point
     * itself.
     */
    static final float EYE_HEIGHT = 1.6f;
    /**
     * Shared by the player damage falloff, the enemy hit range (plus the enemy's radius) and the
     * pre-strike ring, so changing it changes all three.
     */
    static final float STRIKE_RADIUS = 3.2f;
    /** A captured enemy is removed after this many seconds. */
    static final float PORTAL_DELAY = 25f;

    /** Target value that clears an enemy's player target. */
    static final int NOT_TARGETED = -2;

    LastStand(Game g) {
        this.g = g;
    }

    /**
     * standHp, pos and the hazard timers are left as they are; start sets them for the next wave.
     */
    void reset() {
        active = false; strikes.clear(); siege = false; storm = false; intensity = 0f;
        brokenCount = 0; heldCount = 0; phase = 0;
    }

    /** A new wave spawned: anchor a stand if this is a last-stand wave. */
    void start(int wave, WaveGenerator.Wave w) {
        // Example: seed 5, wave 3 gives 5*17 + 3*101 = 388.
        rng = new Random(g.match.seed * 17L + wave * 101L);
        storm = w.archetype == WaveGenerator.Archetype.STORM;
        siege = w.archetype == WaveGenerator.Archetype.SIEGE;
        stormTimer = 3f;
        siegeTimer = 4f;
        phase = 0;   // a new wave clears the last-stand result
        if (w.archetype == WaveGenerator.Archetype.LAST_STAND) {
            Vector3f c = g.waves.randomPoint(10f);
            // The ground height is looked up from 2 m above the random point, so the stand rests
            // on the surface there.
            pos.set(c.x, g.terrain.groundHeight(c.x, c.y + 2f, c.z), c.z);
            active = true; standHp = 1f; elapsed = 0f;
            g.broadcastSound(Effects.SoundEvent.RUNE_POWER, pos, 1f, 0.7f);
            WaveLog.logEvent(g, String.format(java.util.Locale.ROOT, "laststand at %.0f,%.0f,%.0f",
                    pos.x, pos.y, pos.z));
        } else {
            active = false;
        }
        if (storm) WaveLog.logEvent(g, "storm");
        if (siege) WaveLog.logEvent(g, "siege bombardment");
    }

    /** The whole wave is dead while the stand still stands: it is held and every
     *  building is rewarded. */
    void hold(int fat) {
        // Storm and siege are cleared even when no stand was anchored, because any cleared wave
        // ends its hazards.
        siege = false;   // a cleared wave ends the bombardment too
        storm = false;   // the storm ends with the wave
        if (!active) return;
        active = false;
        phase = 1;
        heldCount++;
        // Every building is shielded, healed and buffed.
        for (Building b : g.match.heroesById.values()) {
            // The shield amount grows with fat. The heal restores half of the building's max
            // health.
            g.match.applyAction(b, RunManager.ACTION_SET_SHIELD, 25 + fat);
            g.match.healHero(b, b.stats.maxHealth * 0.5f);
            g.match.applyAction(b, 16, 0);
        }
        g.broadcastSound(Effects.SoundEvent.UNLOCK, pos, 1f, 0.9f);
        // The host flashes its own banner here; clients flash theirs from the phase change in
        // readState.
        setStatus(true);
        sendState();
        WaveLog.logEvent(g, "laststand held");
    }

    /** A captured enemy pays into the base pool and adds a little charge. */
    void rewardCapture(Enemy e) {
        if (!e.captured || !g.match.isActive()) return;
        g.match.spawner.spawn(e.pos, 10);
        g.heroStats.addCharge(6);
        g.particles.burst(e.pos.x, e.pos.y + 0.5f, e.pos.z, 40, 10f, 0.9f, 0.2f, 0xFFD24A, 1f, -6f);
        g.broadcastSound(Effects.SoundEvent.HACKSILVER, e.pos, 1f, 1.1f);
    }

    /**
     * During a last-stand wave, send some ground enemies to the stand instead of
     * the players. Enemies already targeting a player close to {@code holdCenter}
     * are left alone; the others get the stand as their goal and lose their
     * player target.
     */
    void divert(Enemy e, Vector3f holdCenter) {
        if (!active || !e.type.ground || e.captured || e.isCharging()) return;
        // Every third enemy and worms keep their own route.
        if ((e.spawnIndex % 3) == 0 || e.type == Enemy.Type.WORM) return;
        // Give the stand a moment to rise before it pulls enemies.
        if (elapsed < 1.5f) return;
        // This tests the incoming holdCenter, so it must run before the next line overwrites it.
        // 81 is 9 m squared.
        if (e.targetId >= 0 && holdCenter.distanceSquared(e.pos) < 81f) return;
        // The caller's vector is changed in place and becomes this enemy's goal, 1.2 m above the
        // stand.
        holdCenter.set(pos.x, pos.y + 1.2f, pos.z);
        e.targetId = NOT_TARGETED;
    }

    void tick(float dt) {
        Game g = this.g;
        if (active) drainStand(dt);

        // Hazards that play across a running wave.
        boolean fireRain = g.enemyRegistry.mutation == WaveGenerator.Mutation.FIRERAIN && g.waves.active;
        // The players.isEmpty() check is required: rng.nextInt(0) throws, and both hazards pick a
        // random player.
        if ((storm || siege || fireRain) && g.waves.active && !g.players.isEmpty()) {
            // --- lightning strikes ---
            if (storm && (stormTimer -= dt) <= 0f) {
                stormTimer = 2.2f;
                // 1 player gives 1 bolt, 2–3 players give 2, and 4 or more give 3 per volley.
                int bolts = 1 + Math.min(2, g.players.size() / 2);
                for (int bolt = 0; bolt < bolts; bolt++) spawnBolt();
            }
            // --- a siege: stones raining down near a player ---
            if (siege || fireRain) {
                if ((siegeTimer -= dt) <= 0f) {
                    // Faster on a siege wave than under the fire-rain mutation.
                    siegeTimer = siege ? 5.5f : 7f;
                    Vector3f t = g.players.get(rng.nextInt(g.players.size())).position();
                    double a = rng.nextDouble() * Math.PI * 2;
                    // The stone lands 6–16 m from the chosen player.
                    float r = 6f + rng.nextFloat() * 10f;
                    float sx = t.x + (float) Math.cos(a) * r, sz = t.z + (float) Math.sin(a) * r;
                    float gy = g.terrain.groundHeight(sx, t.y + 4f, sz);
                    // A height at or below -50 counts as no ground, and that stone is skipped.
                    if (gy > -50f) g.waves.bombard(new Vector3f(sx, gy, sz), java.util.List.of());
                }
            }
        }
        // --- count down strikes; a strike whose timer has crossed zero hits ---
        for (float[] s : strikes) {
            float was = s[3]; s[3] -= dt;
            // A strike fires only on the tick its timer crosses zero. Landed strikes keep counting
            // below zero without firing again.
            if (was > 0f && s[3] <= 0f) strike(s);
        }
        // --- a captured enemy is removed with a portal flash after a delay ---
        for (Enemy e : g.enemies) {
            if (e.removed || !e.captured) continue;
            e.captureTime += dt;
            if (e.captureTime > PORTAL_DELAY) {
                e.removed = true;
                g.particles.burst(e.pos.x, e.pos.y, e.pos.z, 30, 7f, 0.7f, 0.3f, 0xFFE890, 1f, 0f);
                g.broadcastSound(Effects.SoundEvent.PORTAL_SPAWN, e.pos, 0.8f, 1.4f);
            }
        }
        // --- network: stream the stand to clients ---
        if (g.isHost() && active && (netTimer -= dt) <= 0f) {
            netTimer = 0.25f; sendState();
        }
    }

    private void spawnBolt() {
        Game g = this.g;
        // A bolt picks a random player position and falls nearby.
        Vector3f t = g.players.get(rng.nextInt(g.players.size())).position();
        double a = rng.nextDouble() * Math.PI * 2;
        // A bolt falls 2–13 m from the chosen player.
        float r = 2.0f + rng.nextFloat() * 11.0f;
        float sx = t.x + (float) Math.cos(a) * r, sz = t.z + (float) Math.sin(a) * r;
        float gy = g.terrain.groundHeight(sx, t.y + 4f, sz);
        if (gy < -50f) return;
        // Layout [x, y, z, timeToStrike, timeSinceStrike]. The 1.6 s warning must match the 1.6
        // used in renderBeams for the ring progress.
        strikes.add(new float[]{sx, gy, sz, 1.6f, 0f});
        // Packet 88 carries sub 2 for a strike and sub 1 for the stand state; readState branches
        // on this byte.
        if (g.isHosting()) g.net.send(new PacketCodec.PacketWriter(88).writeByte(2)
                .writeFloat(sx).writeFloat(gy).writeFloat(sz));
    }

    private void strike(float[] s) {
        Game g = this.g;
        Vector3f here = new Vector3f(s[0], s[1], s[2]);
        // Clients only animate strikes; the damage is dealt here.
        if (g.isClient()) return;
        for (Game.TrackedEntity t : g.players) {
            float d = t.position().distance(here.x, here.y + EYE_HEIGHT, here.z);
            if (d < STRIKE_RADIUS)
                g.creatureBrain.sendHit(t.id(), 18f * (1f - d / STRIKE_RADIUS * 0.5f), new Vector3f(0, 8, 0), 140, here);
        }
        // Enemies in range take a heavy hit.
        g.damageCause = 66; g.damageOwnerId = -1;
        // This loops over a copy, so hitEnemy can change g.enemies without breaking the loop.
        for (Enemy e : new ArrayList<>(g.enemies)) {
            if (e.removed) continue;
            if (e.pos.distance(here) < STRIKE_RADIUS + e.type.radius)
                g.combat.damageMobCore(e, 60f, new Vector3f(0, 1, 0), 1f, false);
        }
        g.playSound(Effects.SoundEvent.THUNDER, here, 1f, 1.1f);
    }

    /** The stand is contested: enemies standing within a few metres drain it;
     *  players nearby heal it while no enemy is close. */
    private void drainStand(float dt) {
        Game g = this.g;
        elapsed += dt;   // animates the rise-up
        int foes = 0, allies = 0;
        for (Enemy e : g.enemies) {
            if (e.removed || !e.type.ground || e.captured) continue;
            float dx = e.pos.x - pos.x, dz = e.pos.z - pos.z;
            // A foe must be within 3.4 m horizontally and within 3 m vertically.
            if (dx * dx + dz * dz < 3.4f * 3.4f && Math.abs(e.pos.y - pos.y) < 3f) foes++;
        }
        for (Game.TrackedEntity t : g.players)
            if (t.position().distance(pos.x, pos.y + 1.6f, pos.z) < 6f) allies++;
        // Each attacker chips; defenders heal only while it is uncontested.
        float chip = foes * 0.045f * dt;
        // One foe drains a full stand in about 22 s (1 / 0.045) and two foes in about 11 s.
        // Healing from empty takes 50 s and stops while any foe is near.
        float heal = allies > 0 && foes == 0 ? 0.020f * dt : 0f;
        // Only the top is clamped. The value can drop below 0 in one step, which is caught by the
        // check below.
        standHp = Math.min(1f, standHp - chip + heal);
        // The particle burst runs only every 8th frame, to limit the number of particles.
        if (foes > 0 && g.frameCount % 8 == 0)
            g.particles.burst(pos.x, pos.y + 1.2f, pos.z, 4, 5f, 0.3f, 0.12f, 0xFFF0A0, 1f, -4f);
        if (standHp <= 0f) {
            active = false;
            phase = 2;
            brokenCount++;
            // A copy is passed so the spawn never shares the stand's own position vector.
            g.waves.spawnAt(new Vector3f(pos), List.of(Enemy.Type.BRUTE));
            g.broadcastSound(Effects.SoundEvent.VOXEL_SHATTER, pos, 1f, 0.7f);
            setStatus(false);
            sendState();
            WaveLog.logEvent(g, "laststand broken");
        }
    }

    /** Flash the new standing of the stand over the HUD - "held" or "broken". */
    private void setStatus(boolean held) {
        g.bannerTitle = Localization.rawText(held ? "stand.held" : "stand.broken");
        g.bannerSubtitle = Localization.rawText(held ? "stand.held.sub" : "stand.broken.sub");
        g.bannerTime = 2.4f;
    }

    // ---------------------------------------------------------- network

    void sendState() {
        if (!g.isHosting()) return;
        // The field order here must match readState exactly.
        g.net.send(new PacketCodec.PacketWriter(88).writeByte(1).writeBoolean(active)
                .writeFloat(pos.x).writeFloat(pos.y).writeFloat(pos.z)
                .writeByte(Math.round(standHp * 255f)).writeByte(phase).writeBoolean(storm));
    }

    void readState(int sub, PacketCodec.PacketReader r) {
        if (sub == 1) {
            boolean wasActive = active;
            active = r.readBoolean();
            pos.set(r.readFloat(), r.readFloat(), r.readFloat());
            standHp = r.readUnsignedByte() / 255f;
            int serverPhase = r.readUnsignedByte();
            storm = r.readBoolean();
            // Clients replay the rise-up animation when a stand first appears.
            if (!wasActive && active) elapsed = 0f;   // a newly anchored stand rises from the ground
            // Flash the result the moment the host holds or breaks it.
            if (serverPhase != 0 && serverPhase != phase && wasActive)
                setStatus(serverPhase == 1);
            phase = serverPhase;
        } else {   // a new strike: add it for the view to animate
            float x = r.readFloat(), y = r.readFloat(), z = r.readFloat();
            strikes.add(new float[]{x, y, z, 1.6f, 0f});
        }
    }

    /** Per-frame atmosphere for the view: the storm ramp, the rain, the strike
     *  effects and screen shake. */
    void animate(float dt) {
        float target = storm && g.waves.active && g.modifiers.weatherVisible() ? 1f : 0f;
        // This eases toward the target at about 0.6 per second. min(1) stops a long frame from
        // overshooting.
        intensity += (target - intensity) * Math.min(1f, dt * 0.6f);
        Game g = this.g;
        // Clients count their strikes down here, with thunder as they land.
        if (g.isClient()) for (float[] s : strikes) {
            float was = s[3]; s[3] -= dt;
            if (was > 0f && s[3] <= 0f)
                g.playSound(Effects.SoundEvent.THUNDER, new Vector3f(s[0], s[1], s[2]), 1f, 1.1f);
        }
        for (float[] s : strikes) if (s[3] <= 0f) {
            // timeSinceStrike is still 0 only on the first frame after landing, so the burst and
            // shake happen once per strike.
            if (s[4] == 0f) {
                g.particles.burst(s[0], s[1] + 0.3f, s[2], 30, 10f, 0.5f, 0.16f, 0xD8ECFF, 1f, -2f);
                g.particles.burst(s[0], s[1] + 0.3f, s[2], 14, 6f, 0.8f, 0.3f, 0xA89F92, 0f, -8f);
                float d = g.cameraPos.distance(s[0], s[1], s[2]);
                // Shake is 0.5 at the strike point and ends at 30 m; at 15 m it adds 0.25.
                g.shake += Math.max(0f, 0.5f * (1f - d / 30f));
            }
            s[4] += dt;
        }
        // A strike is dropped 0.4 s after landing, the same window the bolt and glow fade over.
        strikes.removeIf(s -> s[4] > 0.4f);
        // Rain: a shower around the camera, scaled by the storm's strength. Carry
        // the fraction so a low rate sheds drops steadily instead of stalling when
        // intensity × rate is sub-1 per frame.
        rainCarry += intensity > 0.05f ? dt * 220f * intensity : 0f;
        int drops = (int) rainCarry;
        rainCarry -= drops;
        // At most 12 drops spawn per frame. Drops beyond that are lost, not carried over.
        for (int i = 0; i < Math.min(drops, 12); i++)
            g.particles.spawn(g.cameraPos.x + (g.random.nextFloat() - 0.5f) * 30f,
                    g.cameraPos.y + 10f + g.random.nextFloat() * 4f,
                    g.cameraPos.z + (g.random.nextFloat() - 0.5f) * 30f, 1.5f, -26f, 0.5f, 0.7f, 0.07f,
                    0xC8DCF0, 0.3f, 0f, 0f);
    }

    /** Draw each strike: a ring closing onto the point while it is pending, then a
     *  jagged bolt from the sky down to the point that fades out. Draws the stand
     *  too while it is up. */
    void renderBeams() {
        for (float[] s : strikes) {
            if (s[3] > 0f) {
                // PRE-STRIKE: a ring closing onto the point (the area preview)
                // plus a growing marker at its centre.
                float pr = 1f - s[3] / 1.6f;
                float ring = STRIKE_RADIUS * (1.3f - 0.3f * pr);
                // There are 18 marks spaced PI/9 (20°) apart, and they turn as pr grows.
                for (int i = 0; i < 18; i++) {
                    double a = i * Math.PI / 9.0 + pr * 2.0f;
                    g.shapes.box(s[0] + (float) Math.cos(a) * ring, s[1] + 0.07f,
                            s[2] + (float) Math.sin(a) * ring,
                            0.5f, 0.05f, 0.12f, (float) -a, 0.7f, 0.85f, 1f, 0.5f + 0.5f * pr);
                }
                g.shapes.box(s[0], s[1] + 0.07f, s[2], 0.5f * pr, 0.05f, 0.5f * pr,
                        pr * 3f, 0.9f, 0.95f, 1f, 1f);
                continue;
            }
            float fade = 1f - s[4] / 0.4f;
            // A jagged chain of segments from the sky down to the point.
            float px = s[0], py = s[1] + 40f, pz = s[2];
            for (int i = 1; i <= 8; i++) {
                float k = i / 8f;
                // The jitter is hashed from the strike position instead of drawn from a random
                // generator, so the bolt keeps the same shape every frame.
                int h = Float.floatToIntBits((s[0] * 13f) + s[2] + i) * 0x9E3779B1;
                float j = i == 8 ? 0f : 1.2f;   // the last segment ends exactly on the point
                // Each joint is offset by at most ±0.6 m sideways.
                float x = s[0] + (((h >>> 8) & 0xFF) / 255f - 0.5f) * j;
                float y = s[1] + 40f * (1f - k);
                float z = s[2] + (((h >>> 16) & 0xFF) / 255f - 0.5f) * j;
                // A wide glow that thins as it fades, plus a thin white core.
                g.shapes.beam(px, py, pz, x, y, z, 0.3f * fade + 0.05f, 0.80f, 0.90f, 1f, 1f);
                g.shapes.beam(px, py, pz, x, y, z, 0.10f, 1f, 1f, 1f, 1f);
                px = x; py = y; pz = z;
            }
        }
        if (active) renderStand();
    }

    /** The anchored stand: a rising rune monolith whose bands dim with its health,
     *  cracks as it frays, a beam to the sky and a rotating ring of slabs. */
    private void renderStand() {
        var r = g.shapes;
        float x = pos.x, y = pos.y, z = pos.z;
        // The monolith rises out of the ground over 1.2 s.
        float up = Math.min(1f, elapsed / 1.2f);
        float h = 3.2f * up;
        float pul = 0.6f + 0.4f * (float) Math.sin(g.time * 3f);
        r.box(x, y + 0.2f, z, 2.4f, 0.4f, 2.4f, 0.4f, 0.58f, 0.60f, 0.64f, 0f);          // plinth
        r.box(x, y + h / 2f, z, 1.1f, h, 0.9f, 0.4f, 0.72f, 0.74f, 0.78f, 0f);            // shaft
        r.box(x, y + h + 0.15f * up, z, 0.8f, 0.3f * up, 0.7f, 0.4f, 0.68f, 0.70f, 0.74f, 0f); // cap
        // Three rune bands - bright while the stand is healthy, dim as it frays.
        float hng = standHp;
        for (int band = 0; band < 3; band++) {
            float by = y + 0.8f + band * 0.85f;
            // While the shaft is still rising, bands above its current top are not drawn.
            if (by > y + h) break;
            // Each band colour blends from its healthy value at standHp 1 to a dull grey-brown at
            // 0.
            float br = 1.0f * hng + 0.3f * (1f - hng);
            float bb = 0.82f * hng + 0.2f * (1f - hng);
            float bgc = 0.30f * hng + 0.2f * (1f - hng);
            r.box(x, by, z, 1.16f, 0.12f, 0.96f, 0.4f, br, bb, bgc, hng * pul);
        }
        // A damaged stand shows dark cracks.
        if (standHp < 0.7f) {
            r.box(x + 0.3f, y + h * 0.55f, z, 0.08f, 0.9f, 0.95f, 0.4f, 0.2f, 0.2f, 0.25f, 0f);
        }
        if (standHp < 0.4f) {
            r.box(x - 0.25f, y + h * 0.3f, z, 0.07f, 0.7f, 0.95f, 1.1f, 0.2f, 0.2f, 0.25f, 0f);
        }
        // The beam to the sky.
        r.box(x, y + h + 6f, z, 0.08f, 12f, 0.08f, 0f, 1f, 0.85f, 0.4f, 1f);
        // Rotating ring of slabs around the stand.
        for (int i = 0; i < 24; i++) {
            if (i % 4 == 3) continue;   // every fourth slab is left out
            // There are 24 slots 15° apart, rotating at 0.4 rad per second.
            double a = g.time * 0.4f + i * Math.PI / 12.0;
            r.box(x + (float) Math.cos(a) * 6f, y + 0.08f, z + (float) Math.sin(a) * 6f,
                    0.6f, 0.05f, 0.12f, (float) -a, 1f, 0.82f, 0.35f, 0.5f);
        }
    }

    /** The stand's glow (brighter the healthier it stands) and a flaring light at
     *  each landed strike that fades out. */
    void renderGlow() {
        if (active)
            SparkField.queueTintedPoint(pos.x, pos.y + 2f, pos.z, 9f, 0xFFD060, 2f * standHp + 0.4f);
        for (float[] s : strikes) {
            if (s[3] <= 0f) {
                float k = 1f - s[4] / 0.4f;
                SparkField.queueTintedPoint(s[0], s[1] + 2f, s[2], 18f, 0xD8ECFF, 5f * k);
            }
        }
    }

    /** The stand's health bar - only while a stand is up; drains as it's assaulted. */
    void drawHud(Canvas cv, float slump, float cx) {
        if (!active) return;
        float w = 260f * slump, h = 9f * slump;
        float x = cx - w / 2f, y = 150f * slump;
        String lab = Localization.translate("stand.bar");
        // A dark copy offset by one slump unit acts as a drop shadow under the label.
        cv.b(lab, cx + slump, y - 22f * slump + slump, 15f * slump, 0x140C08, 0.5f, 1, 0.2f);
        cv.b(lab, cx, y - 22f * slump, 15f * slump, 0xFFE6A8, 1f, 1, 0.2f);
        // Dark plate behind the bar.
        cv.a(x - 2f * slump, y - 2f * slump, w + 4f * slump, h + 4f * slump, 0x140C08, 0.55f);
        // The bar is gold above half health, orange above a quarter, and red below.
        int slab = standHp > 0.5f ? 0xF2C060 : standHp > 0.25f ? 0xF09A50 : 0xE85A3A;
        cv.a(x, y, w * standHp, h, slab, 1f);
    }
}
