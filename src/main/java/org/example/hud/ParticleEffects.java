/*
 * Drives the effects and blast logic of a roll move for the local player and for networked remote
 * players: spray and swirl particles while rolling, a ground ring at the landing point, and an
 * explosion where a roll ends. updateFrame and updateTrails are the per-frame entry points.
 * updateFrame feeds spawnImpactSpray and uses dropPositions to see when a remote player's roll has
 * ended. updateTrails spawns swirls and ground rings, then draws the spark pool that
 * spawnParticleIfClear fills. Blasts go through triggerDeathBlast or explodeNearTarget into
 * explodeAt, which damages and knocks back enemies, pushes tracked entities and props, and plays
 * sounds. All methods share the Game instance and five scratch vectors, so a vector written by one
 * call is overwritten by the next.
 */
package org.example.hud;

import java.util.HashMap;
import java.util.Map;

import org.example.terrain.TileTypes;
import org.example.terrain.World.RayHit;
import org.joml.Vector3f;

final class ParticleEffects {
    static final float BLAST_RADIUS = 7.5F;
    static final float BURST_SIZE = 1.6F;
    static final float MAX_TILT = 7.0F;
    private static final float TWO_PI = 6.2831855F;
    private static final float HALF_PI = 1.5707964F;
    private static final float SPRAY_SCALE = 1.05F;
    private final Game world;
    /**
     * Local pool for short-lived sparks; spawnParticleIfClear adds to it, updateFrame advances it
     * by dt, updateTrails draws it, and reset empties it.
     */
    private final ParticlePool sparks = new ParticlePool();
    /**
     * Last known targetPosition of each remote player who is currently rolling, keyed by playerId;
     * an entry's presence is what lets updateFrame detect the end of that player's roll. Each
     * stored vector is owned by this map and updated in place.
     */
    private final Map<Integer, Vector3f> dropPositions = new HashMap<>();

    ParticleEffects(final Game world) {
        this.world = world;
    }

    private float nextRandom() {
        return this.world.random.nextFloat();
    }

    // Rounds base * intensity up or down at random, weighted by the fractional part.
    private int randomRound(final float base, final float intensity) {
        final float scaled = base * intensity;
        final int whole = (int) scaled;
        return this.nextRandom() < scaled - whole ? whole + 1 : whole;
    }

    /**
     * Classic 3x^2 - 2x^3 ease on t clamped to [0, 1]; for example, t = 0.5 gives 0.5 and t = 0.25
     * gives 0.15625.
     */
    private static float smoothstep(final float t) {
        final float x = Math.clamp(t, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Samples the tile 0.2 below the point. Ids 1 to 81 read their map colour, and every other id,
     * including 0, falls back to a fixed colour. The result is then moved 78% of the way toward a
     * fixed light colour, so it keeps only a hint of the ground.
     */
    private int lightAt(final float x, final float y, final float z) {
        final int tile = this.world.terrain.blockIdAt(x, y - 0.2F, z);
        final int surface = tile > 0 && tile < 82 ? TileTypes.mapColor[tile] : 11577496;
        return blendColor(surface, 16315628, 0.78F);
    }

    // Linear blend of two packed RGB colours, channel by channel.
    static int blendColor(final int a, final int b, final float t) {
        final int r = (int) ((a >> 16 & 255) * (1.0F - t) + (b >> 16 & 255) * t);
        final int g = (int) ((a >> 8 & 255) * (1.0F - t) + (b >> 8 & 255) * t);
        final int bl = (int) ((a & 255) * (1.0F - t) + (b & 255) * t);
        return r << 16 | g << 8 | bl;
    }

    /**
     * Runs only after the local player's roll has landed, and uses a copy of the player position
     * so later movement doesn't shift the effects. A client reports the blast over the network and
     * shows only debris locally. Otherwise the blast is applied here through explodeAt with no
     * attacker, which counts it as the local player's.
     */
    void triggerDeathBlast() {
        final PlayerController controller = this.world.player;
        if (!controller.rollLanded)
            return;
        final Vector3f dropFoot = new Vector3f(controller.position);
        spawnExplosion(dropFoot, 1.0F, true);
        this.world.camera.shake(1.2F);
        this.world.camera.roll += 1.3F;
        this.world.cameraKick = this.world.cameraKick + 7.0F;
        controller.landingBob = 0.9F;
        this.world.shakeAt(dropFoot, 12.0F, 0.55F);
        this.world.sounds.play(org.example.audio.Effects.SoundEvent.EXPLOSION_BIG, 0.85F, 0.95F);
        this.world.sounds.play(org.example.audio.Effects.SoundEvent.POD_IMPACT, 0.9F, 1.0F);
        if (this.world.isClient()) {
            this.world.network.sendBlast(dropFoot, 7.5F, 1.0F);
            final Vector3f shock = new Vector3f(dropFoot).add(0.0F, -0.7F, 0.0F);
            this.world.debris.spawn(shock, shock, 1.6F, 11.0F, null, 26);
        } else {
            explodeAt(dropFoot, null);
        }
        // Grants at least 1.5 seconds of invulnerability without shortening a longer window
        // already running.
        controller.invulnerableTime = Math.max(controller.invulnerableTime, 1.5F);
    }

    /**
     * Handles a blast reported by a remote player. The sum is non-finite if any coordinate is NaN
     * or infinite, or if the values are large enough to overflow, so such positions are dropped.
     * Positions more than 25 units from the bomber's target are ignored.
     */
    void explodeNearTarget(final RemotePlayer bomber, final Vector3f besideThem) {
        if (!Float.isFinite(besideThem.x + besideThem.y + besideThem.z)) return;
        if (besideThem.distance(bomber.targetPosition) > 25.0F) return;
        explodeAt(besideThem, bomber);
    }

    void explodeAt(final Vector3f groundPosition, final RemotePlayer attacker) {
        final float blastRadius = 7.5F;
        // Caster, caster id and damage source are set before any damage is dealt and reset at the
        // end, so they describe only the damage done during this call; a null attacker means the
        // local player.
        this.world.caster = attacker;
        this.world.casterId = attacker == null ? this.world.localPlayerId() : attacker.playerId;
        this.world.damageSource = 65;
        final Vector3f shock = new Vector3f(groundPosition).add(0.0F, -0.7F, 0.0F);
        this.world.decals.spawnDecal(shock, 1.6F, 2);
        this.world.debris.spawn(shock, shock, 1.6F, 11.0F, null, 26);
        // Distances are measured from a point 0.9 above the ground position, not from the ground
        // position itself.
        final Vector3f blastCore = new Vector3f(groundPosition).add(0.0F, 0.9F, 0.0F);
        for (final Enemy enemy : this.world.enemies) {
            if (enemy.dead)
                continue;
            final float distance = enemy.position.distance(blastCore);
            if (distance >= blastRadius)
                continue;
            // Falloff runs linearly from 1 at the core to 0 at the radius. An enemy 3 units away
            // gets falloff 0.6, damage 8 + 22 * 0.6 = 21.2, a horizontal push of 18.4 and an extra
            // upward speed of 9.2.
            final float falloff = 1.0F - distance / blastRadius;
            final Vector3f push = CombatResolver.directionTo(blastCore, enemy.position);
            // Enemies take damage only in single player, but they receive the knockback velocity
            // in both modes.
            if (this.world.multiplayer == null)
                this.world.combat.damageMobScaled(enemy, 8.0F + 22.0F * falloff, push, 1.0F);
            enemy.velocity.fma(10.0F + 14.0F * falloff, push).add(0.0F, 5.0F + 7.0F * falloff, 0.0F);
        }
        // In multiplayer, every tracked entity except the local player gets a zero-damage hit
        // whose vector carries the impulse: 3 + 12 * falloff along the push direction plus 2 + 6 *
        // falloff upward.
        if (this.world.multiplayer != null) {
            for (final Game.TrackedEntity entity : this.world.trackedEntities) {
                if (entity.getId() == this.world.localPlayerId())
                    continue;
                final float distance = entity.getPosition().distance(blastCore);
                if (distance >= blastRadius)
                    continue;
                final float falloff = 1.0F - distance / blastRadius;
                final Vector3f push = new Vector3f(entity.getPosition()).sub(blastCore);
                // An entity sitting exactly on the core would give a zero vector that cannot be
                // normalized, so it is pushed straight up instead.
                if (push.lengthSquared() < 1.0E-6F) {
                    push.set(0.0F, 1.0F, 0.0F);
                }
                push.normalize();
                this.world.combat.applyDamageTo(entity.getId(), 0.0F,
                        push.mul(3.0F + 12.0F * falloff).add(0.0F, 2.0F + 6.0F * falloff, 0.0F),
                        this.world.localPlayerId(), groundPosition);
            }
        }
        // Loose props are affected out to 1.4 times the blast radius, which is 10.5 units.
        this.world.propBodies.pushFrom(groundPosition, blastRadius * 1.4F, 12.0F);
        // Positional sounds are played only for a remote attacker; for a local blast
        // triggerDeathBlast already plays the same two sounds directly.
        if (attacker != null) {
            this.world.playSoundAt(org.example.audio.Effects.SoundEvent.EXPLOSION_BIG, groundPosition, 0.85F, 0.95F,
                    0.0F, attacker);
            this.world.playSoundAt(org.example.audio.Effects.SoundEvent.POD_IMPACT, groundPosition, 0.9F, 1.0F, 0.0F,
                    attacker);
        }
        if (this.world.isFxVisible()) {
            this.world.network.playSound(org.example.audio.Effects.SoundEvent.EXPLOSION_BIG,
                    groundPosition, 0.85F, 0.95F, attacker);
            this.world.network.playSound(org.example.audio.Effects.SoundEvent.POD_IMPACT,
                    groundPosition, 0.9F, 1.0F, attacker);
        }
        this.world.caster = null;
        this.world.casterId = -1;
    }

    /**
     * Returns camera yaw, camera pitch and a flag, and writes the camera position into out. Blend
     * stays at 1 until 62% of the roll has elapsed, then eases down to 0 at the end. At 81%
     * elapsed, t is 0.5 and blend is 0.5, so maxTilt is 3.5. rollLength must be non-zero for the
     * ratio to be finite.
     */
    float[] computeTiltAngles(final Vector3f out) {
        final PlayerController pc = this.world.player;
        final float progress = 1.0F - smoothstep((1.0F - pc.rollTimer / pc.rollLength - 0.62F) / 0.38F);
        final float blend = progress;
        final float maxTilt = 7.0F * blend;
        // A zero roll vector falls back to straight down so that normalize has a valid direction.
        this.scratchDir.set(pc.rollTo).sub(pc.rollFrom);
        if (this.scratchDir.lengthSquared() < 1.0E-6F)
            this.scratchDir.set(0.0F, -1.0F, 0.0F);
        this.scratchDir.normalize();
        final float sinYaw = (float) Math.sin(pc.yaw), cosYaw = -(float) Math.cos(pc.yaw);
        this.scratchSide.set(-cosYaw, 0.0F, sinYaw);
        this.scratchPos.set(pc.position).add(0.0F, 0.9F, 0.0F);
        // The camera sits behind the roll path, to one side of the player's facing and above them,
        // all scaled by maxTilt, so the offset shrinks to nothing as blend reaches 0.
        out.set(this.scratchPos).fma(-0.35F * maxTilt, this.scratchDir).fma(0.75F * maxTilt, this.scratchSide)
                .add(-sinYaw * 0.5F * maxTilt, 0.35F * maxTilt, -cosYaw * 0.5F * maxTilt);
        // The camera aims at a point 5 units ahead along the roll direction. If that point is
        // almost on top of the camera, the roll direction itself is used as the view direction.
        this.scratchDelta.set(this.scratchPos).fma(5.0F, this.scratchDir).sub(out);
        final float distance = this.scratchDelta.length();
        if (distance < 0.001F)
            this.scratchDelta.set(this.scratchDir);
        else
            this.scratchDelta.div(distance);
        // Yaw follows the same convention as the player's yaw, with -z as forward, and pitch is
        // the negated arcsine of the vertical part. The clamp keeps rounding error from pushing
        // the value outside asin's domain.
        final float tiltYaw = (float) Math.atan2(this.scratchDelta.x, -this.scratchDelta.z);
        final float tiltPitch = (float) -Math
                .asin(Math.clamp(this.scratchDelta.y, -1.0F, 1.0F));
        pc.getEyePosition(this.scratchUp);
        // As blend falls, the position slides back to the normal eye position.
        out.lerp(this.scratchUp, 1.0F - blend);
        // The yaw difference is wrapped into [-pi, pi] so the blend turns the short way around
        // instead of spinning almost a full circle.
        final float yawDelta = (float) Math.IEEEremainder(tiltYaw - pc.yaw, 6.283185307179586);
        return new float[] { pc.yaw + yawDelta * blend,
                Math.clamp(pc.pitch + (tiltPitch - pc.pitch) * blend, -1.55F, 1.55F),
                maxTilt > 1.3F ? 1.0F : 0.0F };
    }

    /**
     * True only while rolling and past 55% of the roll; updateFrame uses this to cut the spray
     * down to its first stage.
     */
    private boolean isLowHealth() {
        final PlayerController pc = this.world.player;
        return pc.isRolling() && 1.0F - pc.rollTimer / pc.rollLength > 0.55F;
    }

    void spawnParticle(final float x, final float y, final float z, final float vx, final float vy, final float vz,
            final float size, final float life, final float dim, final int color, final float gravity) {
        spawnParticleIfClear(x, y, z, vx, vy, vz, size, life, dim, color, gravity);
    }

    // Skips particles that would spawn too close to the camera.
    private void spawnParticleIfClear(final float x, final float y, final float z, final float vx, final float vy,
            final float vz, final float size, final float life, final float dim, final int color,
            final float gravity) {
        // The keep-out radius grows with lifetime, so a particle with life 1.0 must spawn at least
        // 2.0 units from the camera. Squared distances are compared to avoid a square root.
        final float ex = x - this.world.cameraPosition.x, ey = y - this.world.cameraPosition.y,
                ez = z - this.world.cameraPosition.z;
        final float clear = life * 0.8F + 1.2F;
        if (ex * ex + ey * ey + ez * ez < clear * clear)
            return;
        // Each spark gets a random starting rotation between 0 and 2 pi.
        this.sparks.add(x, y, z, vx, vy, vz, size, life, dim, color, gravity, this.nextRandom() * 6.2831855F);
    }

    /**
     * Count scales how many particles are spawned, and updateFrame passes dt as the count so that
     * emission is a per-second rate. Movers slower than 1 unit per second get nothing. With speed
     * 20 and dt 0.05, the first stage spawns (12 + 18) * 0.05 = 1.5 puffs on average.
     */
    void spawnImpactSpray(final Vector3f footPosition, Vector3f velocity, final float count, final boolean fallback) {
        if (velocity.lengthSquared() < 1.0F)
            return;
        this.scratchDir.set(velocity).normalize();
        final float ox = footPosition.x,
                oy = footPosition.y + 0.9F, oz = footPosition.z;
        final float speed = velocity.length();
        int amount = randomRound(12.0F + speed * 0.9F, count);
        while (amount-- > 0) {
            // Puffs appear behind the mover, at 1.26 units plus a random extra distance of at most
            // 6 units, and drift backward at 3 units per second with jitter.
            final float jutOut = 1.26F + this.nextRandom() * Math.min(6.0F, speed * count * 3.0F);
            this.scratchPos.set(ox, oy, oz).fma(-jutOut, this.scratchDir).add(
                    (this.nextRandom() - 0.5F) * 1.05F * 1.3F,
                    (this.nextRandom() - 0.5F) * 1.05F * 1.3F,
                    (this.nextRandom() - 0.5F) * 1.05F * 1.3F);
            spawnParticleIfClear(this.scratchPos.x, this.scratchPos.y, this.scratchPos.z,
                    -this.scratchDir.x * 3.0F + (this.nextRandom() - 0.5F) * 4.0F,
                    -this.scratchDir.y * 3.0F + (this.nextRandom() - 0.5F) * 4.0F,
                    -this.scratchDir.z * 3.0F + (this.nextRandom() - 0.5F) * 4.0F,
                    1.4F, 1.05F * (1.1F + this.nextRandom() * 1.2F), 1.4F + this.nextRandom() * 0.8F,
                    this.nextRandom() < 0.5F ? 16184560 : 15395044, 0.45F);
        }
        // When fallback is set, only the puffs above are spawned, with no stars or trail.
        if (fallback)
            return;
        // Stars are motionless sparks of size 0 fixed just behind the mover, averaging 30 per unit
        // of count.
        int stars = randomRound(30.0F, count);
        while (stars-- > 0) {
            this.scratchPos.set(ox, oy, oz).fma(-0.73499995F, this.scratchDir);
            spawnParticleIfClear(this.scratchPos.x, this.scratchPos.y, this.scratchPos.z, 0.0F, 0.0F, 0.0F,
                    0.0F, 1.4699999F, 0.3F,
                    this.nextRandom() < 0.5F ? 16757850 : 16765040, 0.9F);
        }
        // The trail goes to the shared world particle system rather than the local pool, so it
        // skips the camera keep-out check and streams backward at about 9 units per second.
        int trail = randomRound(90.0F, count);
        while (trail-- > 0) {
            this.world.particles.addParticle(ox + (this.nextRandom() - 0.5F) * 1.05F * 1.6F,
                    oy + (this.nextRandom() - 0.5F) * 1.05F * 1.6F,
                    oz + (this.nextRandom() - 0.5F) * 1.05F * 1.6F,
                    -this.scratchDir.x * 9.0F + (this.nextRandom() - 0.5F) * 6.0F,
                    -this.scratchDir.y * 9.0F + (this.nextRandom() - 0.5F) * 6.0F,
                    -this.scratchDir.z * 9.0F + (this.nextRandom() - 0.5F) * 6.0F,
                    0.6F + this.nextRandom() * 0.4F,
                    0.1F + this.nextRandom() * 0.08F,
                    this.nextRandom() < 0.5F ? 16751152 : 16765024, 1.0F, 4.0F, 0.6F);
        }
    }

    /**
     * Builds the explosion in layers. First come 8 chunks from a ring 1.5 to 3 units out, then 18
     * fast radial shards tinted by lightAt, then 4 rising column puffs, then 40 evenly spaced dust
     * particles coloured from the ground tile. A final shockwave ring is added unless quiet is
     * set. Size scales the shard and dust speeds and the ring.
     */
    void spawnExplosion(final Vector3f at, final float size, final boolean quiet) {
        final float baseY = at.y;
        final int skyLight = lightAt(at.x, baseY, at.z);
        for (int i = 0; i < 8; i++) {
            // Evenly spaced angles get a small random offset so the chunks don't line up into a
            // regular star.
            final float a = i * 6.2831855F / 8.0F + this.nextRandom() * 0.5F;
            final float cx = (float) Math.cos(a), sz = (float) Math.sin(a);
            final float r = 1.5F + this.nextRandom() * 1.5F;
            spawnParticleIfClear(at.x + cx * r, baseY + 0.3F + this.nextRandom() * 0.8F, at.z + sz * r,
                    cx * 6.0F, 3.0F + this.nextRandom() * 4.0F, sz * 6.0F,
                    0.0F, 1.4F + this.nextRandom() * 0.9F, 0.3F + this.nextRandom() * 0.15F,
                    this.nextRandom() < 0.5F ? 16760912 : 16747056, 1.0F);
        }
        for (int i = 0; i < 18; i++) {
            final float a = i * 6.2831855F / 18 + this.nextRandom() * 0.3F, out = (12.0F + this.nextRandom() * 5.0F) * size;
            final float cx = (float) Math.cos(a), sz = (float) Math.sin(a);
            spawnParticleIfClear(at.x + cx * 1.6F, baseY + 0.2F, at.z + sz * 1.6F, cx * out,
                    0.8F + this.nextRandom(),
                    sz * out, 0.8F, 1.0F + this.nextRandom() * 0.7F, 0.9F + this.nextRandom() * 0.4F, skyLight,
                    0.55F);
        }
        // Puffs 0 and 1 use one colour and lower gravity, and puffs 2 and 3 use another; each
        // higher puff starts 0.9 higher and rises 2 units per second faster.
        for (int i = 0; i < 4; i++) {
            spawnParticleIfClear(at.x + (this.nextRandom() - 0.5F), baseY + 2.5F + i * 0.9F,
                    at.z + (this.nextRandom() - 0.5F),
                    (this.nextRandom() - 0.5F) * 3.0F, 5.0F + i * 2.0F, (this.nextRandom() - 0.5F) * 3.0F, 1.5F,
                    1.8F + this.nextRandom() * 0.8F, 1.1F + this.nextRandom() * 0.5F, i < 2 ? 16766106 : 16052458,
                    i < 2 ? 0.6F : 0.45F);
        }
        // The ground tile is sampled 0.3 below the blast point, using the same id range and
        // fallback colour as lightAt but without lightening.
        final int ground = this.world.terrain.blockIdAt(at.x, baseY - 0.3F, at.z);
        final int dust = ground > 0 && ground < 82 ? TileTypes.mapColor[ground]
                : 11577496;
        for (int d = 0; d < 40; d++) {
            final double a = d * 3.141592653589793 * 2.0 / 40;
            final float out = 16.0F * size;
            this.world.particles.addParticle(at.x, baseY + 0.2F, at.z, (float) Math.cos(a) * out, 1.5F,
                    (float) Math.sin(a) * out, 0.5F, 0.35F, ParticleSystem.jitterColor(dust, 0.2F), 0.0F,
                    6.0F, 3.0F);
        }
        if (!quiet) {
            this.world.particles.ring(at, 0.8F * size, 8.0F * size);
        }
    }

    /**
     * Builds an orthonormal frame around the velocity. Side is velocity crossed with world up,
     * which falls back to the x axis when the motion is nearly vertical. Up is direction crossed
     * with side. All the layers are then placed in this frame, centred 0.9 above the given
     * position.
     */
    void spawnSwirl(final Vector3f covering, Vector3f velocity, final int id) {
        if (velocity.lengthSquared() < 1.0F)
            return;
        this.scratchDir.set(velocity).normalize();
        this.scratchSide.set(this.scratchDir).cross(0.0F, 1.0F, 0.0F);
        if (this.scratchSide.lengthSquared() < 1.0E-4F)
            this.scratchSide.set(1.0F, 0.0F, 0.0F);
        this.scratchSide.normalize();
        this.scratchDir.cross(this.scratchSide, this.scratchUp);
        final float cx3 = covering.x;
        final float cy2 = covering.y + 0.9F, cz3 = covering.z;
        for (int i = 0; i < 9; i++) {
            final float angle = i * 2.4F + this.world.time * 2.0F;
            // Flare 0 sits on the axis. The others use the fractional part of i * 0.37 to spread
            // their radii between 0.35 and 0.9; i = 3 gives 1.11, so 0.11, so r is about 0.41. The
            // 2.4 radian step keeps them from stacking.
            final float r = i == 0 ? 0.0F : 0.35F + 0.55F * (i * 0.37F % 1.0F);
            this.scratchPos.set(cx3, cy2, cz3).fma(1.05F * (0.9F - r * 0.35F), this.scratchDir)
                    .fma((float) Math.cos(angle) * 1.05F * r, this.scratchSide)
                    .fma((float) Math.sin(angle) * 1.05F * r, this.scratchUp);
            final float flare = 1.05F * (0.6F - r * 0.25F) * (0.85F + 0.3F * this.nextRandom());
            this.world.particleEmitter.addFlare(this.scratchPos.x, this.scratchPos.y, this.scratchPos.z,
                    flare * 0.9F,
                    i == 0 ? 16773312 : 16760928, 1.0F, angle, 0.1F + r * 0.25F, id + i);
        }
        // Eight streaks on a spinning circle slightly ahead of the centre are shot backward along
        // the motion at 1.89 to 3.15 units per second.
        for (int t = 0; t < 8; t++) {
            final float angle = t * 6.2831855F / 8.0F + this.world.time * 2.5F;
            final float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
            final float reach = 1.05F * (1.8F + 1.2F * this.nextRandom());
            this.scratchPos.set(cx3, cy2, cz3).fma(0.315F, this.scratchDir)
                    .fma(c * 1.05F * 0.85F, this.scratchSide).fma(s * 1.05F * 0.85F, this.scratchUp);
            this.world.particleEmitter.add(this.scratchPos.x, this.scratchPos.y, this.scratchPos.z,
                    -this.scratchDir.x * reach, -this.scratchDir.y * reach, -this.scratchDir.z * reach, 0.0F,
                    1.05F * (0.65F + 0.2F * this.nextRandom()), 0.15F,
                    16777215, 1.0F, id * 0.37F + t);
        }
        org.example.render.SparkField.spawnBurst(cx3, cy2, cz3, 2.7299998F, 16751168, 0.5F, 0.2F);
        // Six textured boxes orbit the centre, with their phase offset by the id and their sizes
        // cycling through three steps of 0.08.
        for (int d = 0; d < 6; d++) {
            final float a = d * 6.2831855F / 6.0F + this.world.time * 1.3F + id;
            final float c = (float) Math.cos(a), s = (float) Math.sin(a);
            this.scratchPos.set(cx3, cy2, cz3).fma(c * 1.05F * 0.8F, this.scratchSide)
                    .fma(s * 1.05F * 0.8F, this.scratchUp).fma(0.315F, this.scratchDir);
            final float vx2 = 0.32F + 0.08F * (d % 3);
            this.world.blockRenderer.addBoxTextured(this.scratchPos.x, this.scratchPos.y, this.scratchPos.z,
                    vx2, vx2 * 0.7F, vx2, a + this.world.time, a * 0.6F, 1.55F, 1.2F, 1.05F, 0.35F, 42, 42,
                    42, 42);
        }
    }

    /**
     * For the local player, the swirl stops once 80% of the roll has elapsed, and the ground ring
     * marks the roll destination using the remaining roll time as progress. Nothing is drawn in
     * the menu state.
     */
    void updateTrails() {
        final PlayerController pc = this.world.player;
        if (pc.isRolling() && this.world.state != Game.GameState.MENU) {
            if (1.0F - pc.rollTimer / pc.rollLength < 0.8F)
                spawnSwirl(pc.position, pc.velocity, 0);
            spawnGroundRing(pc.rollTo, pc.rollTimer);
        }
        if (this.world.network != null && this.world.network.isConnected()) {
            for (final RemotePlayer remote : this.world.network.remotePlayers.values()) {
                if (!remote.alive || !remote.canAct())
                    continue;
                spawnSwirl(remote.position, remote.velocity, remote.playerId);
                // Remote players have no known destination, so a ray up to 120 units is cast from
                // just above their target along their velocity. Movers slower than 1 unit per
                // second are skipped, since their direction is unreliable.
                final float speed = remote.velocity.length();
                if (speed < 1.0F)
                    continue;
                this.scratchDir.set(remote.velocity).div(speed);
                final RayHit site = this.world.terrain.raycast(remote.targetPosition.x,
                        remote.targetPosition.y + 0.5F,
                        remote.targetPosition.z, this.scratchDir.x, this.scratchDir.y, this.scratchDir.z, 120.0);
                if (site == null)
                    continue;
                this.scratchDelta.set(remote.targetPosition).add(0.0F, 0.5F, 0.0F).fma((float) site.distance(),
                        this.scratchDir);
                // Progress is an estimated time to arrival, with speed floored at 10: a hit 30
                // units away at speed 20 gives 30 / 28, about 1.07.
                spawnGroundRing(this.scratchDelta, (float) site.distance()
                        / Math.max(10.0F, speed * 1.4F));
            }
        }
        // The spark pool is drawn once per call, after every swirl and ring has been queued.
        this.sparks.draw(this.world.particleEmitter);
    }

    private void spawnGroundRing(final Vector3f center, final float progress) {
        // Roar is 1 at progress 0 and falls linearly to 0 at progress 1.3 or later, so the ring
        // brightens as arrival nears.
        final float roar = 1.0F - Math.min(1.0F, progress / 1.3F);
        final float spin = this.world.time * 0.3F;
        final float radius = 4.65F;
        for (int ring = 0; ring < 2; ring++) {
            // The outer ring keeps radius 4.65 with 30 segments. The inner ring has 18 segments
            // and shrinks from 4.65 at roar 0 to 0.35 at roar 1, turning the other way at twice
            // the speed.
            final float r = ring == 0 ? radius : 0.35F + (radius - 0.35F) * (1.0F - roar);
            final int count = ring == 0 ? 30 : 18;
            // Each segment covers 62% of its share of the circumference, which leaves visible gaps
            // between segments.
            final float w = 6.2831855F * r / count * 0.62F;
            for (int i = 0; i < count; i++) {
                final float a = i * 6.2831855F / count + (ring == 0 ? spin : -spin * 2.0F);
                final float x = center.x + (float) Math.cos(a) * r;
                final float z = center.z + (float) Math.sin(a) * r;
                // Each segment snaps to the terrain surface found from 1.5 above the centre.
                // Segments more than 1.6 units above or below the centre are dropped rather than
                // drawn on cliffs or ledges.
                final float y = this.world.terrain.surfaceHeight(x, center.y + 1.5F, z);
                if (Math.abs(y - center.y) > 1.6F)
                    continue;
                if (ring == 0)
                    this.world.blockRenderer.addBox(x, y + 0.03F, z, w, 0.07F, 0.26F,
                            a + 1.5707964F, 0.0F, 1.0F,
                            0.5F + 0.2F * roar, 0.16F, 0.35F + 0.6F * roar);
                else
                    this.world.blockRenderer.addBox(x, y + 0.03F, z, w, 0.05F, 0.15F,
                            a + 1.5707964F, 0.0F, 1.0F,
                            0.78F, 0.34F, 0.3F + 0.6F * roar);
            }
        }
    }

    void updateFrame(final float dt) {
        final PlayerController player = this.world.player;
        if (player.isRolling() && this.world.isPlaying())
            spawnImpactSpray(player.position, player.velocity, dt, isLowHealth());
        // Without a live connection all remembered remote positions are dropped, so no landing
        // explosion fires for rolls that were in progress.
        if (this.world.network == null || !this.world.network.isConnected()) {
            this.dropPositions.clear();
        } else {
            for (final RemotePlayer remote : this.world.network.remotePlayers.values()) {
                final boolean rolling = remote.alive && remote.canAct();
                // Rolling is judged here as alive and able to act, the same test updateTrails uses
                // for swirls.
                final Vector3f lastCloud = this.dropPositions.get(remote.playerId);
                if (rolling) {
                    spawnImpactSpray(remote.position, remote.velocity, dt, false);
                    if (lastCloud == null) {
                        this.dropPositions.put(remote.playerId, new Vector3f(remote.targetPosition));
                    } else
                        lastCloud.set(remote.targetPosition);
                } else if (lastCloud != null) {
                    this.dropPositions.remove(remote.playerId);
                    if (remote.alive && remote.isAlive()) {
                        final float ground = this.world.terrain.surfaceHeight(remote.targetPosition.x,
                                remote.targetPosition.y + 1.0F,
                                remote.targetPosition.z);
                        // The explosion is placed on the terrain surface below the last target. If
                        // the height lookup returns -100 or less, the target's own height is used
                        // instead.
                        spawnExplosion(new Vector3f(remote.targetPosition.x,
                                ground > -100.0F ? ground : remote.targetPosition.y,
                                remote.targetPosition.z),
                                0.8F, false);
                    }
                }
            }
        }
        // Sparks advance by dt after this frame's new sparks have been added.
        this.sparks.update(dt);
    }

    /**
     * Clears both sparks and remembered remote positions, so no leftover landing explosion can
     * fire after a reset.
     */
    void reset() {
        this.sparks.clear();
        this.dropPositions.clear();
    }

    /**
     * Scratch vectors reused by several methods to avoid allocation; any method here may overwrite
     * them, so their contents do not survive a call to another method.
     */
    private final Vector3f scratchDir = new Vector3f();

    private final Vector3f scratchSide = new Vector3f(),
            scratchUp = new Vector3f(),
            scratchPos = new Vector3f(),
            scratchDelta = new Vector3f();
}
