/*
 * Runs the celebration after a boss dies. start records the boss, seeds a random generator, fires
 * shockwaves, debris, particles and sounds, and for kills that are not finishers starts a
 * chase-mode BossCamera. update must then be called every frame: it advances the camera and the
 * timer, raises the banner at 0.55 s, sends sparks and falling flecks, and clears the active flag
 * at 4.4 s. renderRings, renderGlow and getTimeScale read the same timer, so each effect fades on
 * its own schedule. isFinished already reports true from 3.4 s.
 */
package org.example.hud;

import java.util.Random;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.BlockBatchRenderer;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.joml.Vector3f;

final class BossDefeat
{
    private final Game game;
    private final BossCamera camera;
    /**
     * Set by start and cleared by reset. update and the render methods dereference it whenever
     * active is true, so active must never be true while this is null.
     */
    private BossBase boss;
    private boolean active, finisher, bannerShown;
    private float time;
    private final Vector3f bossPos = new Vector3f();
    /**
     * Seeded in start from the boss position and type, so the same boss type killed at the same
     * spot replays the same debris, spark and fleck pattern.
     */
    private Random rng;
    /**
     * Spark budget counted down in update. It is 22 plus 6 per extra party member, capped at three
     * extras, so 22 to 40. It is zero when game.isClient().
     */
    private int sparksLeft;
    private float sparkCooldown;
    private float burstCooldown;

    /** Time after which the sequence counts as finished. */
    static final float FINISH_TIME = 3.4f;

    /**
     * Each BossDefeat owns its own camera, and reset also deactivates it.
     */
    BossDefeat(Game game)
    {
        this.game = game;
        this.camera = new BossCamera(game);
    }

    void reset()
    {
        active = false;
        boss = null;
        camera.deactivate();
    }

    boolean isActiveFor(BossBase b) { return boss == b && active; }

    /**
     * Callers waiting on this move on about 1 s before active clears at 4.4 s.
     */
    boolean isFinished() { return !active || time >= FINISH_TIME; }

    boolean isCameraActive() { return this.camera.isActive(); }

    /** Fire the celebration. finisher = true when the kill came from a finisher —
     *  then there's no kill-cam and no extra sounds. */
    void start(BossBase b, Vector3f strike, boolean finisher)
    {
        this.boss = b;
        this.active = true;
        this.finisher = finisher;
        this.bannerShown = false;
        this.time = 0;
        this.bossPos.set(b.fillPosition(new Vector3f()));
        this.rng = new Random(Float.floatToIntBits(bossPos.x) * 31L + Float.floatToIntBits(bossPos.z) + b.type.ordinal());
        // Crystal spark shower budget
        this.sparksLeft = game.isClient() ? 0 : (22 + 6 * (game.party == null ? 0 : Math.min(3, game.party.count() - 1)));
        this.burstCooldown = 0;
        this.sparkCooldown = 0;

        b.render(strike, finisher ? 26f : 18f);

        // The shockwave that lifts the voxels happens on the ground, not in the boss's face.
        float gy = this.game.world.heightAt(b.pos.x, b.pos.y + 2f, b.pos.z);
        // A ground height of -100 or lower is treated as no ground, and the boss's own height is
        // used instead.
        Vector3f burstAt = new Vector3f(b.pos.x, gy > -100f ? gy : b.pos.y, b.pos.z);
        this.game.debris.lift(burstAt, 1.5f, 0, 0,
            ChunkUtil.hash(Float.floatToIntBits(bossPos.x) * 131L + b.type.ordinal()));
        this.game.shockwaves.spawn(burstAt, 1.3f);

        // Burst of debris particles flying out from the boss's body.
        Vector3f ctr = new Vector3f(b.pos).add(0, b.getHeight() * 0.4f, 0);
        int c0 = b.getBodyColor(), c1 = b.getAccentColor();
        // 40 pieces in a random ring. Every fifth one, 8 in all, takes the accent colour and 1.2
        // in place of 0 for the last float.
        for (int i = 0; i < 40; i++)
        {
            float a = rng.nextFloat() * 6.2832f, sp = 12f + rng.nextFloat() * 22f;
            int c = (i % 5 == 0) ? c1 : c0;
            this.game.debris.spawnPiece(ctr.x, ctr.y + rng.nextFloat() * 3f, ctr.z,
                0.45f + rng.nextFloat() * 0.7f, (float) Math.cos(a) * sp, 10 + rng.nextFloat() * 18f, (float) Math.sin(a) * sp,
                0xFFFFFFFF, BossBase.red(c), BossBase.green(c), BossBase.blue(c),
                i % 5 == 0 ? 1.2f : 0f, rng.nextLong());
        }
        this.game.particles.burst(bossPos.x, bossPos.y, bossPos.z, 90, 22f, 1.2f, 0.45f, c1, 1f, -1f);
        this.game.particles.burst(bossPos.x, bossPos.y, bossPos.z, 70, 12f, 2.4f, 0.9f, 0xF2ECE0, 0f, -1.5f);
        this.game.shockwaves.spawn(bossPos, 8f);
        this.game.debris.spawn(bossPos, 40f, 22f);
        SparkField.spawnBurst(bossPos.x, bossPos.y, bossPos.z, 70f, 0xFFF4E0, 8f, 1.1f);

        // The shake setting is capped at 1, so a kill adds at most 3 shake.
        this.game.shake += 3f * Math.min(1f, this.game.settings.shake);
        this.game.playSound(Effects.SoundEvent.VOXEL_SHATTER, bossPos, 1f, 0.7f);

        if (!finisher)
        {
            // Fin-release, then the fall, then the death camera.
            this.game.playSound(Effects.SoundEvent.FIN_RELEASE, bossPos, 1f, 1f);
            this.game.playSound(Effects.SoundEvent.BOSS_FALL, bossPos, 0.9f, 0.9f);
            this.game.shakeAt(bossPos, 40f, 0.6f);
            this.game.whiteout = Math.max(this.game.whiteout, 0.55f);
            // beginAt does nothing when the player view is missing, the player is locked, or the
            // game state is DEAD. In that case the celebration still runs without a kill-cam. The
            // pivot is fixed, so the camera does not follow the boss.
            camera.beginAt(BossCamera.MODE_CHASE, new Vector3f(b.pos), b.getHeight(), b.yaw, 2.6f);
        }
        MpTestBot.log("boss_death kind=" + b.type + " finisher=" + finisher);
    }

    void update(float drawAlpha, float dt)
    {
        // Called before the active check, so the camera keeps its own timing independent of this
        // sequence's flag.
        camera.update(dt);
        if (!active) return;
        this.time += dt;

        // Banner + payout fanfare
        if (time >= 0.55f && !bannerShown)
        {
            bannerShown = true;
            this.game.bannerTitle = Localization.encodeTemplate("banner.bossFelled", Localization.rawText(boss.type.getNameKey()));
            // The shown bonus is 5000 times the wave, with wave floored at 1. Wave 3 shows 15000,
            // and wave 0 shows 5000.
            this.game.bannerSubtitle = Localization.encodeTemplate("banner.bonus", Integer.valueOf(5000 * Math.max(1, this.game.wave)));
            this.game.bannerTime = 3.6f;
            this.game.audio.play(Effects.SoundEvent.WAVE_CLEAR, 0.9f);
        }

        // Sparks rising from the boss, one per cooldown
        if (sparksLeft > 0 && time > 0.15f && (sparkCooldown -= dt) <= 0)
        {
            // Because of short-circuiting, the cooldown only counts down once time passes 0.15 s.
            // At 0.045 s per spark, a budget of 22 takes about 1 s.
            sparkCooldown = 0.045f;
            sparksLeft--;
            Vector3f from = new Vector3f(boss.pos).add(0, 2.5f, 0);
            float a = rng.nextFloat() * 6.2832f, speed = 4f + rng.nextFloat() * 9f;
            int spawned = this.game.particleList.size();
            // An even remaining count spawns sparks and an odd count spawns a weapon drop, so the
            // two alternate.
            if (sparksLeft % 2 == 0) this.game.loot.spawnSparks(from, 1); else this.game.loot.spawnWeaponDrops(from, 1, false);
            // Overwrites the last entry of aF, so this must stay directly after the spawn call
            // above; a loadout without ammo weapons drops nothing.
            if (this.game.particleList.size() > spawned)
            {
                Particle s = this.game.particleList.getLast();
                s.velocity.set((float) Math.cos(a) * speed, 14f + rng.nextFloat() * 10f, (float) Math.sin(a) * speed);
                s.lifetime = 18f;
            }
        }

        // Falling flecks around the boss — two per tick, only while the shatter is fresh
        if (time < 2.8f)
        {
            // Every 0.03 s two flecks appear 6 to 48 units around the boss and 26 to 38 units
            // above it, falling at 8 to 16 units per second.
            burstCooldown -= dt;
            if (burstCooldown <= 0)
            {
                burstCooldown = 0.03f;
                int base = boss.getBodyColor();
                for (int i = 0; i < 2; i++)
                {
                    float a = rng.nextFloat() * 6.2832f, rr = 6f + rng.nextFloat() * 42f;
                    float x = boss.pos.x + (float) Math.cos(a) * rr, z = boss.pos.z + (float) Math.sin(a) * rr;
                    int c = rng.nextFloat() < 0.2f ? boss.getAccentColor() : base;
                    this.game.debris.spawnPiece(x, boss.pos.y + 26f + rng.nextFloat() * 12f, z,
                        0.35f + rng.nextFloat() * 0.5f, (rng.nextFloat() - 0.5f) * 4f, -(8f + rng.nextFloat() * 8f), (rng.nextFloat() - 0.5f) * 4f,
                        0xFFFFFFFF, BossBase.red(c), BossBase.green(c), BossBase.blue(c), c == base ? 0f : 1f, rng.nextLong());
                }
            }
        }

        // Sparks still in the budget at this point are dropped, because update returns early once
        // active is false.
        if (time >= 4.4f) active = false;
    }

    /** Slow-motion factor for the first moments of a non-finisher kill. */
    float getTimeScale()
    {
        if (!active || finisher) return 1f;
        // Holds 0.3 until 0.9 s, eases up to 1 by 1.5 s, and stays at 1 after that. It is always 1
        // for finishers.
        return time < 0.9f ? 0.3f : (time < 1.5f ? 0.3f + 0.7f * Easing.smooth01((time - 0.9f) / 0.6f) : 1f);
    }

    /** Cinematic pose {x,y,z,yaw,pitch,fovY}, or null. */
    float[] getCameraState() { return camera.getPose(); }

    void render(Canvas canvas, float s)
    {
        // Death camera overlay
        camera.render(canvas, s);
    }

    void renderRings()
    {
        // The second pass starts 0.15 s after the first, so the whole effect ends by 1.45 s. This
        // guard stops it at 1.6 s.
        if (!active || time > 1.6f) return;
        BlockBatchRenderer ring = this.game.blockBatch;
        int cB = boss.getAccentColor();
        for (int pass = 0; pass < 2; pass++)
        {
            float age = time - pass * 0.15f;
            if (age < 0 || age > 1.3f) continue;
            // The radius grows from 2 to 59.2 over the 1.3 s life of a ring, while strength falls
            // linearly from 1 to 0.
            float rad = 2f + age * 44f, strength = 1f - (age / 1.3f);
            int segs = 64;
            for (int i = 0; i < segs; i++)
            {
                double ang = i * Math.PI * 2.0 / segs + pass;
                float x = boss.pos.x + (float) Math.cos(ang) * rad, z = boss.pos.z + (float) Math.sin(ang) * rad;
                float y = this.game.world.heightAt(x, boss.pos.y + 5f, z) + 0.12f;
                // When the ground sample lies more than 10 units below the boss, such as over a
                // drop, the box snaps to the boss's height.
                if (y < boss.pos.y - 10f) y = boss.pos.y;
                int c = pass == 0 ? 0xFFF4DC : cB;
                ring.addBox(x, y, z, 1f + rad * 0.02f, 0.25f + 0.5f * strength, 2.4f, (float) -ang,
                    BossBase.red(c), BossBase.green(c), BossBase.blue(c), 2.5f * strength);
            }
        }
        // Fading light column above the boss.
        if (!finisher && time < 0.8f)
        {
            // The column narrows from 2.7 to 0.2 wide and fades over 0.8 s. It is shown only for
            // non-finisher kills.
            float f = 1f - time / 0.8f;
            ring.addBox(bossPos.x, bossPos.y + 40f, bossPos.z, 2.5f * f + 0.2f,
                80f, 2.5f * f + 0.2f, time, 1f, 0.97f, 0.88f, 3f * f);
        }
    }

    void renderGlow()
    {
        if (!active || time > 2.5f) return;
        // Over 2.5 s the point shrinks from 24 to 4 and its last argument falls from 2.5 to 0.
        SparkField.queueTintedPoint(bossPos.x, bossPos.y, bossPos.z, 4f + 20f * (1f - time / 2.5f), boss.getAccentColor(), 2.5f * (1f - time / 2.5f));
    }
}
