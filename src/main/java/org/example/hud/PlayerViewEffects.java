/*
 * Produces the camera sway, hit-stop and contact feedback for the player view. update runs each
 * frame: it finds limbs that newly touch a surface while the player is moving, plays sounds and
 * sparse dust for them through playLandingEffects, then steps three damped springs (pitch, roll,
 * yaw) that camera turns and hard landings push. applyImpact arms a hit-stop timer that tickImpact
 * reports as a 0.06 scale. endFrame zeroes a timer armed in the same frame, so tickImpact sees it
 * only if called between applyImpact and endFrame. The spawn methods fill one particle pool, which
 * renderParticles draws.
 */
package org.example.hud;

import java.util.Random;

import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.render.Canvas;
import org.example.terrain.TileTypes;
import org.joml.Vector3f;

final class PlayerViewEffects {
    private final Game world;

    final ParticlePool particles = new ParticlePool();
    /**
     * Remaining hit-stop time; tickImpact counts it down.
     */
    private float impactTimer;
    /**
     * Spring offsets and velocities; update pulls each offset back toward zero and clamps it.
     */
    private float pitch;
    private float pitchVelocity;
    private float roll;
    private float yaw;
    private float rollVelocity;
    private float yawVelocity;

    /**
     * Player angles from the previous update, used to get per-frame turn deltas; initialized false
     * makes update reseed them.
     */
    private float prevYaw;
    private float prevPitch;
    private boolean initialized;
    /**
     * Starts true so a limb already touching on the first update does not count as a new contact.
     */
    private final boolean[] wasContacting = {true, true};
    private final Vector3f contactPoint = new Vector3f();

    PlayerViewEffects(Game world) {
        this.world = world;
    }

    /**
     * Caps the game speed at 1.2 so sway kicks stop growing above that speed.
     */
    private float getSpeedFactor() {
        return Math.min(1.2F, world.gameSpeed);
    }

    /**
     * Seeded source, so the jitter sequence repeats from run to run.
     */
    private final Random random = DevTestHarness.seededRandom(4);

    private float nextRandom() {
        return random.nextFloat();
    }

    private int lastFrame = -1;
    private int impactFrame = -1;

    /**
     * Ignored when the game runs below 0.05 speed or after endFrame has run this frame. The timer
     * keeps the larger of its old value and dt times speed (capped at 1): dt 0.05 at speed 2 gives
     * 0.05.
     */
    void applyImpact(float dt) {
        float scale = Math.min(1.0F, world.gameSpeed);
        if (scale < 0.05F || world.frameCount == lastFrame) {
            return;
        }
        HitchProfiler.recordHitStop(dt * scale);
        impactTimer = Math.max(impactTimer, dt * scale);
        impactFrame = world.frameCount;
    }

    void endFrame() {
        lastFrame = world.frameCount;
        if (impactFrame == world.frameCount) {
            impactTimer = 0.0F;
        }
    }

    /**
     * The check comes before the decrement, so the tick that drives the timer below zero still
     * returns 0.06. With timer 0.05 and dt 0.016, four ticks return 0.06 and the fifth returns 1.
     */
    float tickImpact(float dt) {
        if (impactTimer <= 0.0F) {
            impactScale = 1.0F;
            return 1.0F;
        }
        impactTimer -= dt;
        impactScale = 0.06F;
        return 0.06F;
    }

    private float impactScale = 1.0F;

    float getImpactScale() {
        // Reports no slowdown while no terrain is loaded.
        return world.world != null ? impactScale : 1.0F;
    }

    void addSway(float rollAmount, float yawAmount) {
        rollVelocity += rollAmount * getSpeedFactor();
        yawVelocity += yawAmount * getSpeedFactor();
    }

    float getPitch() {
        return pitch;
    }

    float getRoll() {
        return roll;
    }

    float getYaw() {
        return yaw;
    }

    // Per-frame update of the view sway springs, contact effects and particles.
    void update(float dt) {
        // A paused or zero step leaves springs, contact flags and particles untouched.
        if (dt <= 0.0F) {
            return;
        }
        PlayerController player = world.player;
        float speedFactor = getSpeedFactor();

        // Contact check: fires when a limb starts touching compared to last frame.
        boolean walking = world.state == Game.GameState.PLAYING && !player.isRolling();
        Pose pose = world.bodyRenderer.modelState;
        // Each index is checked both as a planted hand and as a foot contact.
        for (int hand = 0; hand < 2; hand++) {
            boolean gripping = pose.isHandPlanted(hand);
            boolean touching = pose.isFootContact(hand) || gripping;
            // Fires only on the touching edge, while playing and not rolling, above horizontal
            // speed 2.5. It also needs the player grounded and not sliding, unless the hand is
            // gripping.
            if (touching && !wasContacting[hand] && walking
                    && (player.onGround && !player.sliding || gripping)
                    && player.getHorizontalSpeed() > 2.5F) {
                Vector3f tip = pose.jointPosition(hand, new Vector3f());
                // A gripping hand during a lunge moves the contact point 0.2 along the lunge
                // direction and 0.15 up.
                if (gripping && player.lungeDir >= 0) {
                    contactPoint.set(tip).add(PlayerController.DIR_X[player.lungeDir] * 0.2F, 0.15F, PlayerController.DIR_Z[player.lungeDir] * 0.2F);
                } else {
                    contactPoint.set(tip);
                }
                playLandingEffects(contactPoint, player.getHorizontalSpeed());
            }
            // Stored even when the checks fail, so the edge is measured against the true previous
            // state.
            wasContacting[hand] = touching;
        }

        // Damped spring with stiffness 260 and damping 20. Velocity is updated first, then the
        // offset uses the new velocity, and the offset is clamped to an uneven range.
        pitchVelocity += (-pitch * 260.0F - pitchVelocity * 20.0F) * dt; pitch = Math.clamp(pitch + pitchVelocity * dt, -0.09F, 0.05F);
        // Reseeding while not playing means a resume or menu camera change yields no sudden delta.
        if (!initialized || world.state != Game.GameState.PLAYING) {
            initialized = true; prevYaw = player.yaw; prevPitch = player.pitch;
        }
        // IEEEremainder wraps the yaw change into [-π, π]: going from 6.2 to 0.1 gives about
        // +0.18, not -6.1.
        float yawDelta = (float) Math.IEEEremainder(player.yaw - prevYaw, Math.PI * 2); float pitchDelta = player.pitch - prevPitch; prevYaw = player.yaw; prevPitch = player.pitch;
        // Clamping each delta to ±0.3 limits a single kick to 0.66 on roll and 0.48 on yaw, times
        // the speed factor.
        rollVelocity -= Math.clamp(yawDelta, -0.3F, 0.3F) * 2.2F * speedFactor;
        yawVelocity += Math.clamp(pitchDelta, -0.3F, 0.3F) * 1.6F * speedFactor;
        if (player.landingSpeed > 6.0F && !player.rollLanded) {
            // Landing speed 20 kicks by 0.7; the 1.1 cap is reached near speed 31.4.
            yawVelocity -= Math.min(1.1F, player.landingSpeed * 0.035F) * speedFactor;
        }
        rollVelocity += (-roll * 170.0F - rollVelocity * 12.0F) * dt; yawVelocity += (-yaw * 170.0F - yawVelocity * 12.0F) * dt;
        roll = Math.clamp(roll + rollVelocity * dt, -0.09F, 0.09F); yaw = Math.clamp(yaw + yawVelocity * dt, -0.12F, 0.07F);
        particles.update(dt);
    }

    private void playLandingEffects(Vector3f pos, float speed) {
        // Maps speed 3 to 0 and speed 13.5 to 1; speed 8 gives about 0.48.
        float impact = Math.clamp((speed - 3.0F) / 10.5F, 0.0F, 1.0F);
        float speedFactor = getSpeedFactor(); pitchVelocity -= (0.22F + 0.5F * impact) * speedFactor;
        // Samples the block just below the contact point to pick the sound.
        int blockId = world.terrain.blockAt(pos.x, pos.y - 0.15F, pos.z);
        float volume = 0.14F + 0.16F * impact; float pitchJitter = 0.92F + nextRandom() * 0.16F;
        switch (blockId) {
            case 1, 2, 4, 5, 7, 18, 32 ->
                    world.effects.play(Effects.SoundEvent.BODY_THUD, volume * 1.2F, 0.7F * pitchJitter);
            case 6, 30 -> { world.effects.play(Effects.SoundEvent.PROP_WOOD, volume, 0.55F * pitchJitter); world.effects.play(Effects.SoundEvent.BODY_THUD, volume * 0.6F, 0.55F * pitchJitter); }
            case 12, 23, 24 -> world.effects.play(Effects.SoundEvent.DEBRIS_KNOCK, volume * 1.2F, 1.25F * pitchJitter);
            default -> {
                // Only ids 50 to 81 read a category; any other id in this branch falls to the last
                // fallback sound.
                byte kind = blockId >= 50 && blockId < 82 ? TileTypes.category[blockId] : 0;
                if (kind == 3) {
                    world.effects.play(Effects.SoundEvent.BODY_THUD, volume * 1.2F, 0.7F * pitchJitter);
                } else if (kind == 1) {
                    world.effects.play(Effects.SoundEvent.PROP_WOOD, volume, 0.55F * pitchJitter); world.effects.play(Effects.SoundEvent.BODY_THUD, volume * 0.6F, 0.55F * pitchJitter);
                } else if (kind == 2 || kind == 4) {
                    world.effects.play(Effects.SoundEvent.DEBRIS_KNOCK, volume * 1.2F, (kind == 4 ? 1.45F : 1.25F) * pitchJitter);
                } else {
                    world.effects.play(Effects.SoundEvent.DEBRIS_KNOCK, volume * 1.1F, 0.62F * pitchJitter); world.effects.play(Effects.SoundEvent.BODY_THUD, volume * 0.7F, 0.5F * pitchJitter);
                }
            }
        }
        // Dust needs speed above 11 and a block id from 1 to 81 that has a colour and is not
        // liquid.
        if (speed > 11.0F && blockId > 0 && blockId < 82 && TileTypes.hasColors[blockId] && !TileTypes.liquid[blockId]) {
            int color = Canvas.lerpColor(TileTypes.mapColor[blockId], 0x00f8f4ec, 0.75F); Vector3f vel = world.player.velocity;
            for (int particle = 0; particle < 2; particle++) {
                particles.add(pos.x + (nextRandom() - 0.5F) * 0.3F, pos.y + 0.12F, pos.z + (nextRandom() - 0.5F) * 0.3F,
                        -vel.x * 0.12F + (nextRandom() - 0.5F) * 1.5F, 0.6F + nextRandom() * 0.6F, -vel.z * 0.12F + (nextRandom() - 0.5F) * 1.5F,
                        0.4F, 0.45F + nextRandom() * 0.3F, 0.5F + nextRandom() * 0.3F, color, 0.5F, nextRandom() * 6.28F);
            }
        }
    }

    void spawnDustBurst(Vector3f pos, float intensity) {
        int blockId = world.terrain.blockAt(pos.x, pos.y - 0.2F, pos.z);
        if (blockId <= 0 || blockId >= 82 || !TileTypes.hasColors[blockId] || TileTypes.liquid[blockId]) return;
        // The dust colour is blended 75% toward a light tint. Count runs from 8 at intensity 0 to
        // 18 at intensity 1.
        int color = Canvas.lerpColor(TileTypes.mapColor[blockId], 0x00f8f4ec, 0.75F); int count = 8 + Math.round(10.0F * intensity);
        for (int s = 0; s < count; s++) {
            // Particles are spread evenly around a ring of radius 0.9, with up to 0.3 radians of
            // angle jitter.
            float angle = s * 6.2832F / count + nextRandom() * 0.3F; float speed = 3.0F + 7.0F * intensity + nextRandom() * 2.0F;
            float cosA = (float) Math.cos(angle); float sinA = (float) Math.sin(angle);
            particles.add(pos.x + cosA * 0.9F, pos.y + 0.15F, pos.z + sinA * 0.9F, cosA * speed, 0.4F + nextRandom() * 0.5F, sinA * speed,
                    0.5F, 0.5F + 0.6F * intensity + nextRandom() * 0.3F, 0.7F + 0.4F * intensity + nextRandom() * 0.3F, color, 0.55F, nextRandom() * 6.28F);
        }
    }

    void spawnDebris(Vector3f pos) {
        // Five particles, each in a 0.6 cube around the point, tossed upward.
        for (int particle = 0; particle < 5; particle++) {
            particles.add(pos.x + (nextRandom() - 0.5F) * 0.6F, pos.y + (nextRandom() - 0.5F) * 0.6F, pos.z + (nextRandom() - 0.5F) * 0.6F,
                    (nextRandom() - 0.5F) * 5.0F, 1.0F + nextRandom() * 2.0F, (nextRandom() - 0.5F) * 5.0F,
                    0.8F, 0.7F + nextRandom() * 0.5F, 0.5F + nextRandom() * 0.3F, 0x00f4efe6, 0.5F, nextRandom() * 6.28F);
        }
    }

    void reset() {
        particles.clear();
        // impactScale, contact flags and frame markers keep their values. Clearing initialized
        // makes the next update reseed the previous angles.
        impactTimer = 0.0F; yawVelocity = 0.0F; rollVelocity = 0.0F; yaw = 0.0F; roll = 0.0F; pitchVelocity = 0.0F; pitch = 0.0F; initialized = false;
    }

    void renderParticles() {
        particles.draw(world.particleEmitter);
    }
}
