/*
 * Turns player abilities and impacts into world effects: charge-up particles, super-jump rings,
 * landing stomps and body-checks, shockwave damage, spherical block blasting, and loose terrain
 * regions that fall as shells and settle back. Damage attribution goes through shared fields on
 * Game (caster, attackerId, damageSource), which callers set, then call prepareHit and
 * spawnShockwave, and then reset. spawnShockwave drives blastBlocks and spawnRing.
 * updateFallingBlocks turns detached regions into VoxelShells, stepFallingBlocks moves them, and
 * settleChunk writes them back, using isSolidAt so no body is filled in. When isRemote() is true,
 * the code sends network requests and draws rings locally instead of dealing damage.
 */
package org.example.hud;

import org.example.audio.Effects;
import org.example.terrain.RegionFinder;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Player-ability and impact consequences: stomps, landings, body-checks, shockwaves, blast
 * cratering, and the falling/settling-rubble lifecycle.
 */
final class AbilityEffects {

    /**
     * Volume of the looping charge-up sound started in updateAbilityEffects.
     */
    static final float CHARGE_SOUND_VOLUME = 0.7F;

    /**
     * The Game instance; its own world field is the terrain that blocks are read from and written
     * to.
     */
    final Game world;
    /** Handle of the looping charge-up sound, or null when it is not playing. */
    Object chargeSound;

    AbilityEffects(Game world) {
        this.world = world;
    }

    /**
     * Sends the blocks the player broke to the session, then clears the list so the same blocks
     * are not sent again; does nothing when the list is empty.
     */
    void flushPendingHits() {
        if (world.player.brokenBlocks.isEmpty()) return;
        world.net.spawnBroken(world.player.brokenBlocks);
        world.player.brokenBlocks.clear();
    }

    void shockwaveFrom(RemotePlayer attacker, Vector3f center, float power) {
        // These fields are shared state read while the hit resolves (spawnShockwave plays its
        // sound from world.caster); they are reset afterwards so later hits are not credited to
        // this player.
        world.caster = attacker;
        world.attackerId = attacker.playerId;
        world.damageSource = 0x41;
        world.prepareHit();
        // Power is clamped to 0..1, so a power of 1.7 acts as 1 (shockwave radius 1.3 + 3.2 =
        // 4.5).
        spawnShockwave(center, Math.clamp(power, 0f, 1f));
        world.caster = null;
        world.attackerId = -1;
    }

    /**
     * Hits every live enemy whose type ordinal equals type; the attribution fields are set and
     * reset around each hit so that each damageMob call is credited to the attacker.
     */
    void strikeEnemiesOfType(RemotePlayer attacker, int type, float damage, Vector3f at) {
        for (Enemy enemy : world.enemies) {
            if (enemy.type.ordinal() != type || enemy.dead) continue;
            world.caster = attacker;
            world.attackerId = attacker.playerId;
            world.damageSource = 0x41;
            // Caps damage at 60 before scaling: an input of 100 becomes 60, which deals 210 damage
            // and scales the knockback by 54. The vector at serves as the hit point and also as
            // the knockback direction, with 6 added upward.
            damage = Math.min(damage, 60f);
            world.combat.damageMob(enemy, damage * 3.5f, at);
            enemy.velocity.fma(damage * 0.9f, at).add(0, 6f, 0);
            world.caster = null;
            world.attackerId = -1;
        }
    }

    void blastBlocks(Vector3f center, float radius, int count) {
        // Terrain is only edited when the game is not paused and not remote; remote callers use
        // spawnRing instead.
        if (world.paused || world.isRemote()) return;
        if (world.ultimate != null) world.ultimate.visuals.impact(center, radius / 3f, (long) World.toCell(center.x) * 31L + World.toCell(center.z));
        // The radius is doubled to count in cells, which matches the half-unit cell size used in
        // isSolidAt and handleLanding.
        float effectiveRadius = radius * 2f;
        // The scan cube is one cell wider than the radius so it still covers the jitter of up to
        // +0.6. For radius 1.5: effective 3, reach 4, so 9³ = 729 cells are tested.
        int reach = (int) Math.ceil(effectiveRadius + 1);
        int mined = 0;
        int x0 = World.toCell(center.x), y0 = World.toCell(center.y), z0 = World.toCell(center.z);
        // Throttles particles to one per spawnEvery mined blocks. For count 2 and effective radius
        // 3: max(16, 27/12 = 2) = 16.
        int spawnEvery = Math.max(count * 8, (int) (effectiveRadius * effectiveRadius * effectiveRadius / 12));
        // Per-block-id counts of the solid blocks removed, passed to spawnDebris.
        int[] broken = new int[82];
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    // The radius is re-rolled by ±0.6 for every cell, so the crater edge comes out
                    // ragged instead of a clean sphere.
                    float jitteredR = effectiveRadius + world.random.nextFloat() * 1.2f - 0.6f;
                    if (dx * dx + dy * dy + dz * dz > jitteredR * jitteredR) continue;
                    int bx = x0 + dx, by = y0 + dy, bz = z0 + dz;
                    int blockId = world.world.getBlock(bx, by, bz);
                    if (blockId == 0 || TileTypes.transparent[blockId]) continue;
                    if (!world.world.isExposed(bx, by, bz)) continue;
                    // Hardness acts as a survival chance: with hardness 0.3, about 30% of draws
                    // leave the block standing.
                    if (world.random.nextFloat() < TileTypes.hardness[blockId]) continue;
                    if (!world.world.isBreakable(bx, by, bz)) continue;
                    world.world.setBlock(bx, by, bz, (byte) 0);
                    // Liquids are removed but produce no debris count and no particle.
                    if (!TileTypes.liquid[blockId]) {
                        broken[blockId]++;
                        // Because of the post-increment, the first mined block (mined 0) emits a
                        // particle, then every spawnEvery-th one does; no particles are spawned
                        // once 400 blocks have been mined.
                        if (mined++ % spawnEvery == 0 && mined < 400) {
                            world.particles.addParticle(World.toWorld(bx), World.toWorld(by), World.toWorld(bz),
                                    dx * .5f * 1.5f + world.random.nextFloat() - .5f,
                                    1 + world.random.nextFloat() * 2,
                                    dz * .5f * 1.5f + world.random.nextFloat() - .5f,
                                    0.8f + world.random.nextFloat() * 0.8f, 0.3f + world.random.nextFloat() * 0.25f,
                                    ParticleSystem.jitterColor(ChunkUtil.brighten(TileTypes.mapColor[blockId]), 0.06f), 0, -.8f, 2.5f);
                        }
                    }
                }
            }
        }
        world.blockDebris.spawnDebris(center, broken, true);
    }

    /**
     * Safe to call repeatedly: the handle is cleared even when nothing was playing or audio is
     * null.
     */
    void stopChargeSound() {
        if (chargeSound != null && world.audio != null) world.audio.stop(chargeSound);
        chargeSound = null;
    }

    /**
     * Runs once per frame with frame time f, reading the player's charge and jump flags.
     */
    void updateAbilityEffects(float f) {
        PlayerController player = world.player;
        if (player.chargeStarted) {
            // charge-up started: begin the looping charge sound
            stopChargeSound();
            chargeSound = world.audio.playLoop(Effects.SoundEvent.SUPER_CHARGE, CHARGE_SOUND_VOLUME, 1f);
        }
        if (player.chargeTime > 0) {
            // charging: particles swirl around the feet
            float power = player.chargeTime;
            // A rate of (60 + 180·power) per second is turned into a whole count with a random
            // fraction. For power 0.5 and f 0.016: 2.4 + r gives 2, or 3 on 40% of frames.
            int wisps = (int) ((60 + power * 180) * f + world.visualRandom.nextFloat());
            for (int i = wisps; i > 0; i--) {
                double a = world.random.nextDouble() * Math.PI * 2;
                // The ring tightens as charge grows: radius 1.4–1.8 at power 0, 0.6–1.0 at power
                // 1.
                float r = 1.4f - power * 0.8f + world.random.nextFloat() * 0.4f;
                world.particles.addParticle(
                        player.position.x + (float) Math.cos(a) * r,
                        player.position.y + 0.05f,
                        player.position.z + (float) Math.sin(a) * r,
                        -(float) Math.cos(a) * 2f, 1.5f + power * 3f, -(float) Math.sin(a) * 2f,
                        0.35f, 0.08f + power * 0.06f,
                        power >= 1 ? 0xffffff : 0xffd040, 1, 0, 0.5f);
            }
            // Uses max rather than add, so holding the charge does not build up shake.
            world.shake = Math.max(world.shake, power * 0.12f);
        } else if (chargeSound != null && !player.jumpCharged) {
            stopChargeSound(); // charge fired (or was cancelled) -> the hum stops
        }
        if (player.chargeReady)
            world.audio.play(Effects.SoundEvent.CHARGE_READY_HEAVY, 0.6f, 1f);
        if (player.postJumpTimer > 0f && player.velocity.y > 6f) {
            // rising after a jump: streaks stream downward past the eye
            Vector3f eye = player.getEyePosition(new Vector3f());
            // Same fractional-count scheme as the wisps, at 180 per second.
            int streaks = (int) (180 * f + world.visualRandom.nextFloat());
            for (int i = streaks; i > 0; i--) {
                int fade = 16777215;
                world.particles.addParticle(
                        eye.x + (world.random.nextFloat() - 0.5f) * 6, eye.y + 3 + world.random.nextFloat() * 4, eye.z + (world.random.nextFloat() - 0.5f) * 6,
                        0, -player.velocity.y * 1.4f, 0, 0.25f, 0.06f, fade, 1, 0f, 0f);
            }
        }
        if (!player.jumpCharged) return;
        // charged super jump: two expanding particle rings
        stopChargeSound();
        // Maps vertical speed 11..40 onto 0..1. For example, vy 25.5 gives 0.5.
        float strength = Math.clamp((player.velocity.y - 11) / 29, 0, 1);
        // Colour of the block under the feet; an air lookup (0) is raised to id 1.
        int mat = TileTypes.mapColor[Math.max(1, world.world.blockAt(player.position.x, player.position.y - 0.2f, player.position.z))];
        // Two rings of 48 particles spaced 7.5° apart: ring 0 is ground-coloured and slower, ring
        // 1 is pale and faster, and rises.
        for (int ring = 0; ring < 2; ring++)
            for (int i = 0; i < 48; i++) {
                double a = i * Math.PI * 2 / 48;
                float speed = (ring == 0 ? 10 : 18) + 12f * strength;
                int color = ring == 0 ? ParticleSystem.jitterColor(mat, 0.2f) : 0xfff0c0;
                world.particles.addParticle(
                        player.position.x, player.position.y + 0.1f + ring * 0.2f, player.position.z,
                        (float) Math.cos(a) * speed, ring * 2, (float) Math.sin(a) * speed,
                        0.5f, 0.3f + strength * 0.2f, color, ring, 4, 3);
            }
        world.particles.spawnBurst(player.position.x, player.position.y + 0.2f, player.position.z,
                20, 7, 1.2f, 0.5f, mat, 0, 10);
        world.shake += 0.5f + strength * 1.2f;
        world.fovKick += 8f + 14f * strength;
        world.audio.play(Effects.SoundEvent.SUPER_JUMP, 0.6f + 0.4f * strength, 1.1f - 0.2f * strength);
        // Only jumps faster than 25.5 upward blast the ground; their shockwave power is 0.15 +
        // 0.3·strength, which gives about 0.3 to 0.45.
        if (strength > 0.5f)
        { // strong jumps blast the ground at takeoff
            Vector3f center = new Vector3f(player.position.x, player.position.y - 0.4f, player.position.z);
            // Remote: ask the session for the blast and show only the ring. Local: credit the
            // local player and resolve the shockwave here; caster is not set, so spawnShockwave
            // plays no positional sound from this branch.
            if (world.isRemote()) {
                world.net.spawnAt(center, 0.15f + 0.3f * strength);
                spawnRing(center, 0.15f + 0.3f * strength);
            } else {
                world.attackerId = world.localPlayerId();
                world.damageSource = 0x41;
                world.prepareHit();
                spawnShockwave(center, 0.15f + 0.3f * strength);
                world.attackerId = -1;
            }
        }
    }

    void handleLanding() {
        // Set once here, so it covers both the landing shockwave and the body-check damage below.
        world.damageSource = 0x41;
        // hand the blocks broken on landing to the session
        if (world.isRemote() && !world.player.brokenBlocks.isEmpty())
            world.net.spawnBroken(world.player.brokenBlocks);
        // blocks broken on landing: particles, crash sound and camera shake
        if (!world.player.brokenBlocks.isEmpty()) {
            // n counts every broken block, but only the first 40 are considered, and only every
            // third of those (i = 3, 6, …, 39) bursts, so at most 13 bursts appear.
            int n = world.player.brokenBlocks.size(), i = 0;
            float power = Math.max(world.player.getHorizontalSpeed(), Math.abs(world.player.velocity.y));
            for (int[] bb : world.player.brokenBlocks) {
                if (i++ >= 40) break;
                if (TileTypes.liquid[bb[3]] || i % 3 != 0) continue;
                // Each entry holds the cell x, y, z and the block id; multiplying by 0.5 and
                // adding 0.25 gives the cell centre in world units.
                world.particles.spawnBurst(bb[0] * 0.5f + 0.25f, bb[1] * 0.5f + 0.25f, bb[2] * 0.5f + 0.25f,
                        3, 3f, 1.4f, 0.4f, ChunkUtil.brighten(TileTypes.mapColor[bb[3]]), 0, -0.5f);
            }

            // Setting stompCooldown to 0.12 skips the crash sound and debris while it stays
            // positive, so several landings in quick succession do not stack them.
            if (world.stompCooldown <= 0f) {
                // Volume grows with the broken count: 5 blocks give 0.75, and 10 or more reach the
                // cap of 1.
                world.audio.play(Effects.SoundEvent.CRASH, Math.min(1f, 0.45f + n * 0.06f), 0.85f + world.random.nextFloat() * 0.15f);
                int[] debris = new int[82];
                // Ids are clamped into the 82-slot debris array.
                for (int[] bb : world.player.brokenBlocks) debris[Math.clamp(bb[3], 0, 81)]++;
                world.blockDebris.spawnDebris(world.player.position, debris, false);
                world.stompCooldown = 0.12f;
            }
            world.shake += Math.min(1f, 0.3f + n * 0.05f + power * 0.01f);
        }
        // medium falls: a light camera kick and a thud
        float d = world.player.fallDistance;
        // Medium falls (over 2.5 up to 7) that did not end crouched. fHeavy maps 2.5..7 to 0..1; a
        // fall of 5 gives about 0.56.
        if (d > 2.5f && d <= 7 && !world.player.landedCrouched) {
            float fHeavy = Math.min(1f, (d - 2.5f) / 4.5f);
            world.camera.kick(world.player.position, 0.3f * fHeavy);
            world.shake += 0.12f + 0.3f * fHeavy;
            world.audio.play(Effects.SoundEvent.BODY_THUD, 0.3f + 0.3f * fHeavy, 0.55f);
        }
        // Excludes the medium case above: falls over 7, or any crouched landing. A crouched
        // landing uses full strength; otherwise a fall of 15 gives 0.5, and 23 or more gives 1.
        if (world.player.fallDistance > 7 || world.player.landedCrouched) {
            float strength = world.player.landedCrouched ? 1f : Math.min(1f, (world.player.fallDistance - 7f) / 16f);
            int mat = TileTypes.mapColor[Math.max(1, world.world.blockAt(world.player.position.x, world.player.position.y - 0.2f, world.player.position.z))];
            Vector3f center = new Vector3f(world.player.position.x, world.player.position.y - 0.6f, world.player.position.z);
            // Same remote/local split as the super-jump blast.
            if (world.isRemote()) {
                world.net.spawnAt(center, strength);
                spawnRing(center, strength);
            } else {
                world.attackerId = world.localPlayerId();
                world.prepareHit();
                spawnShockwave(center, strength);
                world.attackerId = -1;
            }
            // in-world shockwave: rings of debris flying out
            for (int i = 0; i < 48; i++) {
                double a = i * Math.PI * 2 / 48;
                float speed = 10 + 14f * strength;
                world.particles.addParticle(
                        world.player.position.x, world.player.position.y + 0.2f, world.player.position.z,
                        (float) Math.cos(a) * speed, 1.5f, (float) Math.sin(a) * speed,
                        0.5f, 0.3f + 0.2f * strength, ParticleSystem.jitterColor(mat, 0.2f), 0, 6, 3);
            }
            world.particles.spawnBurst(world.player.position.x, world.player.position.y + 0.3f,
                    world.player.position.z, 20, 6, 1.2f, 0.4f, mat, 0, 12);
            world.shake += 0.5f + strength * 1.5f;
            world.camera.kick(world.player.position, 0.6f + 0.4f * strength);
            WaveLog.logEvent(world, "landing");
            world.camera.shake(0.03f + 0.04f * strength);
            world.audio.play(Effects.SoundEvent.STOMP, 0.6f + 0.4f * strength, 1);
            if (strength > 0.5f) // heavy landings also play a small explosion
                world.audio.play(Effects.SoundEvent.EXPLOSION_SMALL, 0.3f + 0.4f * strength, 1);
        }
        float h = world.player.getHorizontalSpeed();
        // Body-check: fast horizontal movement (over 10) or a crouched landing hits enemies within
        // radius + 0.8 of a point 0.9 above the feet.
        if (h > 10 || world.player.landedCrouched) {
            Vector3f center = new Vector3f(world.player.position).add(0, 0.9f, 0);
            for (Enemy enemy : world.enemies) {
                if (enemy.dead || enemy.stunTimer > 0) continue;
                if (enemy.position.distance(center) >= enemy.kind.radius + 0.8f) continue;
                Vector3f direction = CombatResolver.directionTo(center, enemy.position).add(0, 0.3f, 0).normalize();
                // The impact uses the larger of horizontal speed and downward speed.
                float hit = Math.max(h, -world.player.velocity.y);
                // Enemies with a positive stunTimer are skipped above, so this keeps the same
                // enemy from being hit again while it lasts.
                enemy.stunTimer = 0.5f;
                if (world.isRemote()) world.net.hitEnemy(enemy.serialId, hit, direction);
                else {
                    world.combat.damageMob(enemy, hit * 3.5f, direction);
                    enemy.velocity.fma(hit * 0.9f, direction).add(0, 6, 0);
                }
                // player bounces back off
                world.player.velocity.x *= 0.85f;
                world.player.velocity.z *= 0.85f;
                world.shake += 0.35f;
                // On a remote session the shake is only applied when the predicted damage would
                // not kill. For example, hit 20 gives 70, which is below 50 health + 30 barrier,
                // so the shake runs.
                if (!world.isRemote() || hit * 3.5f < enemy.health + enemy.barrier)
                    world.camera.shake(0.05f + Math.min(0.04f, hit * 0.001f));
                world.camera.tilt(0, -0.5f);
                world.camera.kickFrom(enemy.position);
                WaveLog.logEvent(world, "bodycheck");
                world.audio.play(Effects.SoundEvent.STOMP, 0.6f, 1.1f);
                world.particles.spawnBurst(enemy.position.x, enemy.position.y,
                        enemy.position.z, 12, 8, 0.8f, 0.2f, enemy.kind.color, 0, 18);
            }
        }
    }

    /**
     * Radius is 1.3 + 3.2·strength (1.3 to 4.5). The block blast uses 0.525 of it, and damage
     * reaches to three times it. For strength 1: blast 2.36 (4.7 cells) and reach 13.5.
     */
    void spawnShockwave(Vector3f center, float strength) {
        float radius = 1.3f + strength * 3.2f;
        blastBlocks(center, radius * 0.75f * 0.7f, 2);
        spawnRing(center, strength);
        Vector3f impact = new Vector3f(center).add(0, 1.1f, 0);
        float reach = radius * 3;
        for (Enemy enemy : world.enemies) {
            if (enemy.dead) continue;
            float distance = enemy.position.distance(impact);
            if (distance >= reach) continue;
            float falloff = 1 - distance / reach;
            Vector3f direction = CombatResolver.directionTo(impact, enemy.position);
            // Damage falls off linearly to zero at reach. For strength 0.5, an enemy halfway out
            // takes 120 × 0.5 = 60.
            world.combat.damageMobScaled(enemy, (40 + 160 * strength) * falloff, direction, 1.4f);
            enemy.velocity.fma(18 * falloff, direction).add(0, 10 * falloff, 0);
        }
        // In online play, tracked entities take smaller damage (25 + 70·strength) and an impulse
        // of 14 outward and 8 upward, both scaled by falloff.
        if (world.isOnline()) {
            for (Game.TrackedEntity entity : world.trackedEntities) {
                // The one who set it off (the local player, or the remote attacker) is not hit by its own shockwave.
                if (entity.id() == world.currentAttackerKey()) continue;
                float distance = entity.position().distance(impact);
                if (distance >= reach) continue;
                float falloff = 1 - distance / reach;
                Vector3f direction = new Vector3f(entity.position()).sub(impact).normalize();
                world.combat.applyDamageTo(entity.id(), (25 + 70 * strength) * falloff,
                        new Vector3f(direction).mul(14 * falloff).add(0, 8 * falloff, 0),
                        world.currentAttackerKey(), center);
            }
        }
        // The positional stomp sound plays only when a caster was set by the caller.
        if (world.caster != null)
            world.playSoundAt(Effects.SoundEvent.STOMP, center, 0.9f, 1f, 0, world.caster);
        if (world.isClient()) world.net.playStomp(Effects.SoundEvent.STOMP, center, 0.9f, 0.8f, world.caster);
    }

    private void spawnRing(Vector3f center, float strength) {
        // same radius as the block blast in spawnShockwave
        float radius = (1.3f + strength * 3.2f) * 0.75f;
        // Used alone on remote sessions, where blastBlocks would return without effect.
        world.shockwaves.burst(center, center, radius * 0.7f, 6 + 8 * strength, null, 8 + Math.round(50 * strength));
    }

    void updateFallingBlocks(float f) {
        // Marks the damage from falling shells below with its own source value.
        world.damageSource = 0x42;
        for (long[] shell : world.regionFinder.collectRegions(120_000)) {
            // Regions of fewer than 6 cells are not turned into shells: each cell is cleared, and
            // non-liquid cells burst into particles.
            if (shell.length < 6) { // too small for a shell -> break the blocks into particles
                for (long key : shell) {
                    int x = RegionFinder.unpackX(key), y = RegionFinder.unpackY(key), z = RegionFinder.unpackZ(key);
                    int blockId = world.world.getBlock(x, y, z);
                    world.world.setBlock(x, y, z, (byte) 0);
                    if (!TileTypes.liquid[blockId]) world.particles.spawnBurst(World.toWorld(x), World.toWorld(y),
                            World.toWorld(z), 3, 3, 1.2f, 0.18f, TileTypes.mapColor[blockId], 0, 22);
                }
                continue;
            }
            VoxelShell chunk = VoxelShell.fromKeys(world.world, shell);
            world.chunks.add(chunk);
            playChunkLaunchSound(chunk);
        }
        // Shells are stepped with hitStuff true, so they damage enemies and settle back into the
        // terrain.
        stepFallingBlocks(f, true);
    }

    /** Moves the falling shells under gravity and lands them on solid cells. */
    void stepFallingBlocks(float f, boolean hitStuff) {
        for (VoxelShell chunk : world.chunks) {
            // damping counts down by frame time before a shell starts to fall.
            if (chunk.damping > 0) {
                chunk.damping -= f;
                continue;
            }
            // shadeScale acts as the shell's vertical velocity: it drops by 30·gravity per second
            // and is floored at -55. With gravity 1 and f 0.016, it loses 0.48 per frame.
            chunk.shadeScale = Math.max(chunk.shadeScale - 30f * world.world.settings.gravity * f, -55f);
            float moved = chunk.offsetY + chunk.shadeScale * f;
            float landing = Float.NEGATIVE_INFINITY;
            // Tests each bottom cell at the proposed offset. When it would enter a solid cell, the
            // offset that puts it on top of that cell is kept. For ys 10 and solid cellY 7: (7 + 1
            // − 10)·0.5 = −1.0. The highest support wins.
            for (int bi : chunk.bottomIndices) {
                int cellY = World.toCell(chunk.ys[bi] * 0.5f + moved);
                if (world.world.isSolidCell(chunk.xs[bi], cellY, chunk.zs[bi]))
                    landing = Math.max(landing, (cellY + 1 - chunk.ys[bi]) * 0.5f);
            }
            // enemies inside the moving shell are hit and pushed down
            if (hitStuff)
                for (Enemy e : world.enemies) {
                    // Enemies are hit if the shell contains their next foot position or their
                    // mid-height. Damage is 90 + min(300, size/4), so it reaches its cap at 1200
                    // cells; their downward speed is raised to at least the shell's.
                    if (e.dead || e.stunTimer > 0) continue;
                    if (!chunk.contains(e.position.x, e.position.y + chunk.shadeScale * f, e.position.z)
                            && !chunk.contains(e.position.x, e.position.y + e.kind.halfHeight, e.position.z))
                        continue;
                    e.stunTimer = 0.3f;
                    world.combat.damageMobScaled(e, 90f + Math.min(300f, chunk.size() * 0.25f),
                            new Vector3f(0, -1, 0), 1.5f);
                    e.velocity.y = Math.min(e.velocity.y, chunk.shadeScale);
                }
            // With hitStuff the shell settles into the terrain; without it, the landing is only
            // visual and the shell is dropped.
            if (landing != Float.NEGATIVE_INFINITY) {
                chunk.offsetY = landing;
                if (hitStuff) settleChunk(chunk);
                else {
                    chunk.visible = true;
                    world.blockDebris.spawnShellDebris(new Vector3f(chunk.centerX, chunk.centerY + landing, chunk.centerZ), chunk.values, chunk.size());
                    Vector3f impact = new Vector3f(chunk.centerX, chunk.centerY + landing, chunk.centerZ);
                    world.shockwaves.ring(impact, (2 + (float) Math.cbrt(chunk.size() * .5f * .5f * .5f) * 1.2f) * 1.5f, 10);
                    world.particles.spawnBurst(impact.x, impact.y, impact.z,
                            30, 8, 1.4f, 0.5f, 0x8a8278, 0, 10);
                    spawnBlockParticles(impact, chunk);
                }
            } else chunk.offsetY = moved;
            // Shells that fall past −120 without landing are dropped.
            if (chunk.offsetY < -120f) chunk.visible = true;
        }
        // visible serves as the done flag: every shell that landed or fell too far is removed
        // here.
        world.chunks.removeIf(done -> done.visible);
    }

    /** Lands a shell: writes its blocks back into the world and hits everything close to the impact. */
    void settleChunk(VoxelShell chunk) {
        chunk.visible = true;
        // Converts the world-unit offset into whole cells: an offset of −1.0 gives −2.
        int cellAnchor = Math.round(chunk.offsetY * 2);
        int n3 = chunk.size();
        float impactSpeed = -chunk.shadeScale;
        for (int i = 0; i < n3; i++) {
            int bx = chunk.xs[i], by = chunk.ys[i] + cellAnchor, bz = chunk.zs[i];
            // Only exposed shell cells that land in empty terrain and do not overlap a player,
            // remote player or ground enemy are written back; all other cells are not placed.
            if (ChunkUtil.isExposedAt(chunk, i) && world.world.getBlock(bx, by, bz) == 0
                    && !isSolidAt(bx, by, bz))
                world.world.setBlock(bx, by, bz, chunk.values[i]);
        }
        world.blockDebris.spawnShellDebris(new Vector3f(chunk.centerX, chunk.centerY + chunk.offsetY, chunk.centerZ), chunk.values, chunk.size());
        // Up to 60 puffs at randomly chosen bottom cells, which can repeat.
        for (int k = 0; k < Math.min(chunk.bottomIndices.length, 60); k++) { // ground splash puffs
            int bi = chunk.bottomIndices[world.random.nextInt(chunk.bottomIndices.length)];
            world.particles.spawnBurst(World.toWorld(chunk.xs[bi]), (chunk.ys[bi] + cellAnchor) * 0.5f,
                    World.toWorld(chunk.zs[bi]), 2, 5, 1.6f, 0.6f, 0x8a8278, 0, -0.4f);
        }
        Vector3f impact = new Vector3f(chunk.centerX, chunk.centerY + cellAnchor * 0.5f, chunk.centerZ);
        // Radius grows with the cube root of the volume: 1000 cells give 2 + 5·1.2 = 8.
        float radius = 2 + (float) Math.cbrt(n3 * 0.5f * 0.5f * 0.5f) * 1.2f;
        for (Enemy enemy : world.enemies) {
            if (enemy.dead) continue;
            float distance = enemy.position.distance(impact);
            if (distance >= radius) continue;
            Vector3f direction = CombatResolver.directionTo(impact, enemy.position);
            // Damage scales with distance falloff and with fall speed, capped at 3×. A shell at
            // terminal speed 55 deals up to 180 near the centre.
            world.combat.damageMobScaled(enemy, 60f * (1 - distance / radius) * Math.min(3, impactSpeed / 10f),
                    direction, 1.4f);
            enemy.velocity.fma(10 * (1 - distance / radius), direction).add(0, 6, 0);
        }
        world.shockwaves.ring(impact, radius * 1.5f, 10);
        float playerDist = world.player.position.distance(impact);
        float scale = Math.min(1f, n3 / 2000f);
        spawnBlockParticles(impact, chunk);
        // Shake grows with shell size (full at 2000 cells) and fades to nothing at 70 units from
        // the player; max(0, …) keeps it from going negative farther out.
        world.shake += Math.max(0, (0.4f + scale * 1.4f) * (1 - playerDist / 70f));
    }

    /** Launch sound: big shells creak, smaller ones play a block sound. */
    void playChunkLaunchSound(VoxelShell chunk) {
        Vector3f at = new Vector3f(chunk.centerX, chunk.centerY, chunk.centerZ);
        int n2 = chunk.size();
        // Shells of 160 cells or more creak: volume 0.5 + n/2000, capped at 1 from 1000 cells, and
        // the pitch drops by up to 0.25.
        if (n2 >= 160) {
            world.playAt(Effects.SoundEvent.TOWER_CREAK, at,
                    Math.min(1f, 0.5f + n2 / 2000f), 1.1f - Math.min(0.25f, n2 / 8000f));
        } else {
            // Smaller shells play the sound of their first block, or id 3 when they have none.
            // Pitch is 1.2 − n/500, so 100 cells play at 1.0.
            world.blockDebris.playBlockSound(at, chunk.values.length > 0 ? (int) chunk.values[0] : 3,
                    Math.min(0.8f, 0.3f + n2 / 300f), 1.2f - n2 / 500f);
        }
    }

    /** Debris for the shell's blocks at the impact point. */
    void spawnBlockParticles(Vector3f impact, VoxelShell chunk) {
        world.blockDebris.spawnShellDebris(impact, chunk.values, chunk.size());
    }

    /**
     * Reports whether a half-unit cell overlaps a body rather than terrain: the local player's
     * 0.6-wide box up to getHeight, remote players within 0.8 horizontally and 2 tall, or ground
     * enemies within 1.2 horizontally and halfHeight + 0.5 vertically.
     */
    boolean isSolidAt(int wx, int wy, int wz) {
        float bx = wx * 0.5f, by = wy * 0.5f, bz = wz * 0.5f;
        float maxX = bx + 0.5f, maxY = by + 0.5f;
        if (maxX > world.player.position.x - 0.3f && bx < world.player.position.x + 0.3f &&
                bz + 0.5f > world.player.position.z - 0.3f && bz < world.player.position.z + 0.3f &&
                maxY > world.player.position.y && by < world.player.position.y + world.player.getHeight()) {
            return true;
        }
        // Remote players and enemies are tested against the cell centre, which is the cell's
        // minimum corner plus 0.25.
        float centerX = bx + 0.25f, centerY = by + 0.25f, centerZ = bz + 0.25f;
        // remote players' boxes too
        if (world.net != null) {
            for (RemotePlayer remote : world.net.players.values())
                if (Math.abs(centerX - remote.position.x) < 0.8f && Math.abs(centerZ - remote.position.z) < 0.8f
                        && maxY > remote.position.y && by < remote.position.y + 2)
                    return true;
        }
        for (Enemy enemy : world.enemies) {
            if (!enemy.kind.ground) continue;
            if (Math.abs(centerX - enemy.position.x) < 1.2f && Math.abs(centerZ - enemy.position.z) < 1.2f && Math.abs(centerY - enemy.position.y) < enemy.kind.halfHeight + 0.5f) {
                return true;
            }
        }
        return false;
    }
}
