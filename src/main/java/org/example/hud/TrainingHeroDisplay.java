package org.example.hud;

import org.example.audio.Effects.SoundEvent;
import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.render.SparkField;
import org.example.terrain.SlotLayout;
import org.joml.Vector3f;

/**
 * Display of the player's own hero in the rifle stance at a training plot: it aims
 * while idle or aiming, flares when fired and then turns to face the player.
 */
final class TrainingHeroDisplay {
    /** Pose layer id the display hero is built in. */
    private static final int AIM_LAYER = -73;

    /**
     * States only move forward: arm takes idle to aiming, fire takes aiming to fired, and only
     * reset returns to idle.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_AIMING = 1;
    static final int STATE_FIRED = 2;

    private final Game game;
    private final TrainingGround controller;

    /** The rig behind the display hero, posed and advanced every frame. */
    private final Pose aimModel = new Pose();
    /** The rope buffer for the display hero's skin, rebuilt when the target changes. */
    private RopeSim aimBuffer;
    /** The hero baked into {@link #aimBuffer}. */
    private Hero lastTarget;

    /** The display's state. */
    int state;
    /** Time accumulated since the last reset or firing. */
    private float fireTime;

    TrainingHeroDisplay(Game game, TrainingGround controller) {
        this.game = game;
        this.controller = controller;
        aimModel.camera.flipped = false;
    }

    /** Returns to the idle state. */
    void reset() {
        state = STATE_IDLE;
        fireTime = 0;
    }

    /** The hero shown on the display. */
    Hero getTarget() {
        // This is recomputed on each call. update compares the result by identity and rebuilds the
        // rope buffer when it changes.
        return game.localHero().cycle(1);
    }

    /** Switches from idle to aiming. */
    void arm() {
        if (state == STATE_IDLE) {
            state = STATE_AIMING;
        }
    }

    /** Fires once from the aiming state: a particle burst and sounds at the display. */
    void fire() {
        if (state != STATE_AIMING) {
            return;
        }
        state = STATE_FIRED;
        fireTime = 0;
        Vector3f aim = getAimPoint();
        game.particles.addParticle(aim.x, aim.y + 0.6f, aim.z, 60, 8f, 1.6f, 0.12f, 0xffd257, 1f, 6f);
        game.particles.addParticle(aim.x, aim.y + 1.4f, aim.z, 30, 5f, 2.2f, 0.10f, 0xfff4d0, 1f, 4f);
        game.playSound(SoundEvent.UNLOCK, aim, 0.9f, 0.8f);
        game.playSound(SoundEvent.LEVEL_UP, aim, 0.5f, 1.1f);
    }

    /** World position where the display hero stands. */
    private Vector3f getAimPoint() {
        // Plot 14 and the first two ANIMATION_TIMES entries place the hero. The third entry is its
        // resting yaw in degrees.
        return controller.getPlotPoint(14,
                SlotLayout.ANIMATION_TIMES[0], 0, SlotLayout.ANIMATION_TIMES[1]);
    }

    void update(float dt) {
        Vector3f aim = getAimPoint();
        // Skip everything while the player is far away.
        if (game.playerPosition.distance(aim) > 120f) {
            return;
        }
        if (dt < 0) {
            dt = 0;
        }
        fireTime += dt;
        // Aiming pose until shortly after firing; afterwards the hero turns toward the player.
        boolean aimingPose = state != STATE_FIRED || fireTime < 0.25f;
        // The camera is reset and every flag is set each frame, so nothing carries over from the
        // previous frame.
        Pose.CameraPose camera = aimModel.camera;
        camera.reset();
        camera.position.set(aim);
        camera.velocity.zero();
        camera.visible = true;
        camera.flashing = false;
        camera.recoiling = false;
        camera.reloadStarted = false;
        camera.dashing = false;
        camera.charging = false;
        camera.hover = false;
        camera.shoot = false;
        camera.locked = false;
        camera.aiming = aimingPose;
        camera.blend = aimingPose ? 0f : 1f;
        Vector3f local = game.playerPos;
        // After firing the hero faces the player; before that it holds the fixed yaw.
        float targetYaw = state == STATE_FIRED
                ? (float) Math.atan2(local.x - aim.x, -(local.z - aim.z))
                : (float) Math.toRadians(SlotLayout.ANIMATION_TIMES[2]);
        // The difference is wrapped to [−π, π] so the turn takes the short way: from 170° to −170°
        // the step is +20°, not −340°.
        float diff = (float) Math.atan2(Math.sin(targetYaw - camera.yaw), Math.cos(targetYaw - camera.yaw));
        // After firing, each frame turns min(1, 3·dt) of the remaining angle, which is 5% at 60
        // fps. Before firing it snaps.
        camera.yaw += state == STATE_FIRED ? diff * Math.min(1f, dt * 3f) : diff;
        camera.pitch = 0f;
        // Targeting runs only from 1.2 s to 3.6 s after firing.
        camera.targeting = state == STATE_FIRED && fireTime > 1.2f && fireTime < 3.6f ? 1 : 0;
        camera.gripOffset = Game.Weapon.RIFLE.grip;
        game.poseAnimator.apply(AIM_LAYER, camera, Game.Weapon.RIFLE, aimModel);
        camera.muzzleFlash = false;
        camera.frame = 0;
        // A paused frame (dt 0) reposes without advancing the rig, and the rope simulation below
        // follows the same rule.
        if (dt > 0) {
            aimModel.update(dt, game.bodyRenderer.getLightMap());
        }

        Hero hero = getTarget();
        // Cool tint while aiming, the default weights afterwards.
        float[] drawWeights = aimingPose
                ? new float[] { 0.72f, 0.78f, 0.95f }
                : Game.WHITE_TINT;
        game.bodyRenderer.getSpriteRenderer().withHidden(1, 0L)
                .renderWithTint(aimModel, hero, drawWeights, hero.color, false, 0, 0, game.time);
        game.poseAnimator.finish(aimModel, AIM_LAYER, Game.Weapon.RIFLE, null);

        // Rope buffer for the hero's skin, driven by this frame's pose.
        if (aimBuffer == null || lastTarget != hero) {
            aimBuffer = new RopeSim(hero.getBaseRig(), hero.buildMesh());
            lastTarget = hero;
        }
        SkinDraw.drawSkin(aimBuffer.settings, hero, 1);
        if (game.getRenderer().enabled) {
            if (dt > 0) {
                aimBuffer.simulate(dt, aimModel.rigPose, game.bodyRenderer.getLightMap(),
                        camera.velocity, CraftRenderer.LIGHT_DIR);
            }
            game.getRenderer().enqueue(aimBuffer);
        }

        // During the first 0.25 s after firing the state is already fired, so the glint and sparks
        // use the cool colours.
        if (aimingPose) {
            // Aiming glint on the dais, sparks rising around the display hero.
            float pulse = 0.75f + 0.25f * (float) Math.sin(game.time * 2.2f);
            SparkField.queueTintedPoint(aim.x, aim.y + 1.2f, aim.z, 5f,
                    state == STATE_AIMING ? 0xffe0a0 : 0x9ad8ff, 0.8f * pulse);
            if (game.random.nextFloat() < 0.3f) {
                game.particles.addParticle(aim.x + (game.random.nextFloat() - 0.5f) * 1.6f, aim.y + 0.3f,
                        aim.z + (game.random.nextFloat() - 0.5f) * 1.6f, 0f, 1.1f, 0f, 1.2f, 0.07f,
                        state == STATE_AIMING ? 0xffe6a0 : 0xbfe8ff, 1f, -0.6f, 0f);
            }
        } else if (fireTime < 2.5f) {
            // Cast flare that fades away.
            float fade = 1f - fireTime / 2.5f;
            // The flare starts at 0.25 s, so fade begins near 0.9. At 1.25 s fade is 0.5, giving
            // intensity 0.8 and a 40% spark chance per frame.
            SparkField.queueTintedPoint(aim.x, aim.y + 2f, aim.z, 9f, 0xffd257, 1.6f * fade);
            if (game.random.nextFloat() < 0.8f * fade) {
                game.particles.addParticle(aim.x + (game.random.nextFloat() - 0.5f) * 1.2f,
                        aim.y + game.random.nextFloat() * 0.5f, aim.z + (game.random.nextFloat() - 0.5f) * 1.2f,
                        0f, 5f, 0f, 1f, 0.09f, 0xffe27a, 1f, -1f, 0f);
            }
        }
    }
}
