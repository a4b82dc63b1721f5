/*
 * Runs carts along closed rail loops taken from the current terrain world, rebuilding all loop
 * geometry and carts whenever that world object changes. Each loop's polyline gets a cumulative
 * arc-length table, and a cart's distance along it is turned into a position and orientation by
 * binary search plus linear interpolation. On-rail carts gain speed downhill and fly off on
 * reaching a segment whose rail prop is not intact. Airborne carts fall until they land, then are
 * destroyed and respawned later. Carts knock back enemies and the player, and a ridden cart
 * carries the player.
 */
package org.example.hud;

import org.example.render.PropRenderer;
import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.World;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Minecarts running on the world's rail loops, driven by [Game].
///
/// Each loop carries 3 evenly spaced carts that speed up downhill, fly off broken rails
/// and knock back enemies and the player; the player can also ride them.
final class MinecartSystem {
    static final float MIN_SPEED = 6.5f;
    /**
     * On-rail speed is clamped to [MIN_SPEED, MAX_SPEED] every move step, and respawned carts
     * restart at MIN_SPEED.
     */
    static final float MAX_SPEED = 25f;
    static final float BOUNCE_SPEED = 3.2f;
    static final float RIDE_HEIGHT = 0.55f;
    /**
     * Countdown given to a destroyed cart, in the same units as dt, before it tries to respawn; a
     * failed respawn restarts it.
     */
    static final float RESPAWN_DELAY = 14f;

    /**
     * Carts per loop, placed at 0, 1/3 and 2/3 of the loop length.
     */
    private static final int TRACK_COPIES = 3;

    /// A cart running on one rail loop.
    static final class Cart {
        final int track;
        /**
         * Arc length from the loop's first point, kept in [0, loop length) by a modulo on every
         * advance.
         */
        float distance;
        float speed;
        boolean airborne;
        boolean destroyed;
        float respawnTimer;
        /**
         * Decremented by distance travelled rather than time, so the knock sound fires once every
         * 4 units of track.
         */
        float sparkTimer;
        /**
         * Time left before this cart may hit the player again; it runs down in checkCollisions.
         */
        float hitCooldown;
        final Vector3f position = new Vector3f();
        final Vector3f velocity = new Vector3f();
        final Vector3f direction = new Vector3f(0, 0, 1);
        final Vector3f spin = new Vector3f();
        final Quaternionf orientation = new Quaternionf();
        /**
         * Enemies already struck this lap, keyed by identity. Only the keys are tested, and the
         * map is emptied when the cart wraps past distance zero or respawns.
         */
        final java.util.Map<Enemy, Float> hitTimes = new java.util.IdentityHashMap<>();
        final int color;
        /**
         * Rolling loop voice, present only while the camera is near; it is released on leaving
         * range or on destruction.
         */
        org.example.audio.Voice loopSound;

        Cart(int track, float distance, int color) {
            this.track = track;
            this.distance = distance;
            this.color = color;
        }
    }

    final java.util.List<Cart> carts = new java.util.ArrayList<>();
    /**
     * The World instance the current geometry was built for, compared by reference in update.
     */
    private World lastTrack;
    /**
     * Time since the last rebuild, stored as the hit time in hitTimes.
     */
    private float elapsed;

    // Per-world rail loop geometry, filled by rebuild().
    private final java.util.List<float[][]> trackPaths = new java.util.ArrayList<>();
    /**
     * For each loop, cum[i] is the length from point 0 to point i. The last entry includes the
     * closing segment back to point 0, so a square of side 2 gives {0, 2, 4, 6, 8}.
     */
    private final java.util.List<float[]> trackLengths = new java.util.ArrayList<>();

    /**
     * A Game whose own world field holds the terrain World, hence the world.world chains below.
     */
    private final Game world;
    /**
     * The cart carrying the player, or null when on foot.
     */
    Cart riding;
    private final Vector3f scratch = new Vector3f();

    MinecartSystem(Game world) {
        this.world = world;
    }

    boolean isRiding() {
        return riding != null;
    }

    /**
     * Releases old carts' sounds, then recomputes paths and lengths. With a null world it leaves
     * no carts, and update then returns early.
     */
    private void rebuild() {
        clear();
        lastTrack = world.world;
        elapsed = 0;
        trackPaths.clear();
        trackLengths.clear();
        if (world.world == null) return;
        int[] colors = {0xf6d060, 0xffe8a0, 0x9ae8ff};
        for (int ti = 0; ti < world.world.trackPoints.size(); ti++) {
            float[][] path = world.world.trackPoints.get(ti);
            float[] cum = new float[path.length + 1];
            for (int i = 0; i < path.length; i++) {
                float[] a = path[i];
                // The modulo makes the last point join back to the first, closing the loop.
                float[] b = path[(i + 1) % path.length];
                cum[i + 1] = cum[i] + (float) Math.sqrt((b[0] - a[0]) * (b[0] - a[0])
                        + (b[1] - a[1]) * (b[1] - a[1]) + (b[2] - a[2]) * (b[2] - a[2]));
            }
            trackPaths.add(path);
            trackLengths.add(cum);
            for (int n = 0; n < TRACK_COPIES; n++) {
                // A loop of length 30 gets carts at 0, 10 and 20, each with a different colour.
                Cart cart = new Cart(ti, cum[path.length] * n / (float) TRACK_COPIES, colors[n % colors.length]);
                cart.speed = 10.5f;
                placeOnTrack(cart);
                carts.add(cart);
            }
        }
    }

    void clear() {
        for (Cart c : carts) {
            if (c.loopSound != null) {
                c.loopSound.release();
            }
        }
        carts.clear();
        riding = null;
    }

    /**
     * Finds the largest index in [0, points - 1] whose cum entry is at most the cart's distance.
     * The mid is rounded up so that lo = mid always shrinks the range. With cum {0, 2, 4, 6, 8}
     * and distance 5: mid 2 (4 ≤ 5) sets lo = 2, mid 3 (6 > 5) sets hi = 2, result 2.
     */
    private int findSegment(Cart cart) {
        float[] cum = trackLengths.get(cart.track);
        int lo = 0, hi = cum.length - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (cum[mid] <= cart.distance)
                lo = mid;
            else
                hi = mid - 1;
        }
        return lo;
    }

    private void placeOnTrack(Cart cart) {
        float[][] path = trackPaths.get(cart.track);
        float[] cum = trackLengths.get(cart.track);
        int seg = findSegment(cart);
        float[] a = path[seg];
        float[] b = path[(seg + 1) % path.length];
        // The floor on span avoids dividing by zero when two consecutive points coincide.
        float span = Math.max(1e-4f, cum[seg + 1] - cum[seg]);
        float t = (cart.distance - cum[seg]) / span;
        cart.position.set(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t);
        cart.direction.set(b[0] - a[0], b[1] - a[1], b[2] - a[2]).normalize();
        // Orient the cart along the segment from its yaw and pitch.
        float yaw = (float) Math.atan2(-cart.direction.x, cart.direction.z);
        // The clamp keeps asin defined if normalisation leaves y slightly outside [-1, 1].
        float pitch = (float) Math.asin(Math.clamp(cart.direction.y, -1f, 1f));
        cart.orientation.rotationY(-yaw).rotateX(-pitch);
    }

    void update(float dt) {
        // A new or removed world triggers a rebuild before anything moves.
        if (world.world != lastTrack) rebuild();
        if (carts.isEmpty()) return;
        elapsed += dt;

        if (riding != null) {
            if (world.player.health <= 0 || world.player.isRolling()
                    || world.state != Game.GameState.PLAYING && world.state != Game.GameState.PAUSED) {
                // Drop the ride when the player is down, rolling or out of play.
                riding = null;
            }
        }

        // Destroyed carts only count down to respawn, airborne carts follow ballistic flight, and
        // the rest advance on the rails.
        for (Cart cart : carts) {
            if (cart.destroyed) {
                cart.respawnTimer -= dt;
                if (cart.respawnTimer <= 0) respawn(cart);
                continue;
            }
            if (cart.airborne) {
                updateFlying(cart, dt);
                continue;
            }
            moveCart(cart, dt);
        }

        // Debug: mount the configured cart on frame 60.
        if (Config.debugCartIndex >= 0 && world.input.debugPressed()
                && world.frameCount == 60 && Config.debugCartIndex < carts.size()) {
            // Fires only on the exact frame 60, so it mounts once.
            mount(carts.get(Config.debugCartIndex));
        }
    }

    private void moveCart(Cart cart, float dt) {
        float[][] path = trackPaths.get(cart.track);
        float total = trackLengths.get(cart.track)[path.length];
        // Gravity: accelerate downhill, gently recover when slow.
        cart.speed += (-cart.direction.y * 17f + (cart.speed < 9.5f ? 3f : 0f)
                - cart.speed * 0.035f) * dt;
        cart.speed = Math.clamp(cart.speed, MIN_SPEED, MAX_SPEED);
        float oldDistance = cart.distance;
        // Speed is at least MIN_SPEED, so distance only grows, and the modulo wraps it onto the
        // next lap.
        cart.distance = (cart.distance + cart.speed * dt) % total;
        int seg = findSegment(cart);
        // Segment index doubles as the rail prop index. The broken check runs before placeOnTrack,
        // so the cart launches from its last on-rail pose.
        if (!world.world.trackProps.get(cart.track)[seg].intact) {
            flyOff(cart);
            return;
        }
        placeOnTrack(cart);

        cart.sparkTimer -= cart.speed * dt;
        if (cart.sparkTimer <= 0) {
            cart.sparkTimer = 4f;
            // The knock is played only within 60 units of the camera.
            if (world.cameraPos.distance(cart.position) < 60f)
                world.effects.play(org.example.audio.Effects.SoundEvent.DEBRIS_KNOCK,
                        cart.position.x, cart.position.y, cart.position.z, 0.25f, 0.55f + cart.speed * 0.01f, 60f);
        }
        // Starting the loop under 70 units and releasing it beyond 90 leaves a gap so the sound
        // does not toggle every frame near one threshold.
        if (cart.loopSound == null && world.cameraPos.distance(cart.position) < 70f)
            cart.loopSound = world.effects.playLoop(org.example.audio.Effects.SoundEvent.HURRICANE_LOOP,
                    cart.position.x, cart.position.y, cart.position.z, 0.5f, 0.3f, 80f, -1);
        if (cart.loopSound != null) {
            cart.loopSound.setPosition(cart.position.x, cart.position.y, cart.position.z);
            // At speed 10 the pitch is 0.36 and the volume 0.53. Volume reaches its 0.8 cap at
            // speed 18.
            cart.loopSound.setPitch(0.28f + cart.speed * 0.008f);
            cart.loopSound.setVolume(Math.min(0.8f, 0.2f + cart.speed / 30f));
            if (world.cameraPos.distance(cart.position) > 90f) {
                cart.loopSound.release();
                cart.loopSound = null;
            }
        }

        // A new lap: enemies can be hit again by this cart.
        if (oldDistance > cart.distance) cart.hitTimes.clear();
        checkCollisions(cart, dt);
    }

    private void flyOff(Cart cart) {
        cart.airborne = true;
        // The launch keeps the rail velocity and adds 3 upward.
        cart.velocity.set(cart.direction).mul(cart.speed).add(0, 3f, 0);
        // Pseudo-random tumbling spin derived from the track distance.
        float w = (float) Math.sin(cart.distance * 12.9898f) * 0.5f + 0.5f;
        cart.spin.set(2f + 3f * w, 1.5f - 3f * w, 4f - 2f * w);
        if (riding == cart) {
            riding = null;
            // A rider is thrown with 70% of the cart's horizontal velocity and 8 upward.
            world.player.addImpulse(cart.velocity.x * 0.7f, 8f, cart.velocity.z * 0.7f);
            world.shake = Math.max(world.shake, 0.8f);
        }
        world.effects.play(org.example.audio.Effects.SoundEvent.CRASH, cart.position.x, cart.position.y, cart.position.z, 0.7f, 0.8f, 140f);
    }

    private void updateFlying(Cart cart, float dt) {
        cart.velocity.y -= 30f * dt;
        // Explicit Euler step: gravity of 30 is applied to velocity first, then position moves by
        // velocity times dt.
        cart.position.fma(dt, cart.velocity);
        cart.orientation.rotateXYZ(cart.spin.x * dt, cart.spin.y * dt, cart.spin.z * dt);
        boolean groundBelow = world.world.isSupportedAt(cart.position.x, cart.position.y + 0.2f, cart.position.z);
        // Blocking geometry is only tested when no supporting ground was found.
        boolean hitGeometry = !groundBelow && world.world.isBlockedAt(cart.position.x, cart.position.y, cart.position.z);
        // Flight continues until the cart finds ground, hits geometry or drops below y = -20.
        if (!groundBelow && !hitGeometry && !(cart.position.y < -20f)) return;
        cart.airborne = false;
        cart.destroyed = true;
        cart.respawnTimer = RESPAWN_DELAY;
        if (cart.loopSound != null) {
            cart.loopSound.release();
            cart.loopSound = null;
        }
        // The impact point sits 0.6 above the cart so effects and knockback come from its body.
        Vector3f impact = new Vector3f(cart.position).add(0, 0.6f, 0);
        world.particles.ring(impact, 2.4f, 1.2f, null, 30);
        world.particles.ring(impact, 1.6f, 1f, null, 23);
        world.effects.play(org.example.audio.Effects.SoundEvent.DEBRIS_HEAVY, impact.x, impact.y, impact.z, 1f, 0.7f, 160f);
        world.effects.play(org.example.audio.Effects.SoundEvent.CRASH, impact.x, impact.y, impact.z, 0.9f, 0.6f, 160f);
        org.example.render.SparkField.spawnBurst(impact.x, impact.y, impact.z, 8f, 0xffc070, 2f, 0.3f);
        float distance = world.player.position.distance(impact);
        // Shake falls linearly to zero at 25 units. At distance 10 it is 0.7 × 0.6 = 0.42.
        if (distance < 25f)
            world.shake = Math.max(world.shake, 0.7f * (1f - distance / 25f));

        // Carts leave the enemies alone while the aim's lock holds a stunned one (its lunge kill is pending).
        if (world.targeting.lockedTarget() == null)
            for (Enemy enemy : world.enemies) {
                if (enemy.dead || enemy.position.distance(impact) > 3.5f) continue;
                // The horizontal push direction points away from the impact, falling back to +X
                // when the enemy is directly above it.
                scratch.set(enemy.position).sub(impact).setComponent(1, 0f);
                if (scratch.lengthSquared() < 1e-4f) scratch.set(1, 0, 0);
                scratch.normalize();
                // Enemies within 3.5 units get 12 outward, 9 upward and 45 damage.
                enemy.velocity.add(scratch.x * 12f, 9f, scratch.z * 12f);
                enemy.grounded = false;
                world.combat.damageMobCore(enemy, 45f, new Vector3f(scratch.x, 0.5f, scratch.z), 1f, false);
            }

        PlayerController player = world.player;
        // A rider is excluded because riding was cleared at launch only for this cart's own rider.
        // The player within 3.5 takes 20 damage, or 10 in hard mode.
        if (world.canHitPlayer() && player.health > 0 && !player.isRolling() && distance < 3.5f && riding == null) {
            scratch.set(player.position).sub(impact).setComponent(1, 0f);
            if (scratch.lengthSquared() < 1e-4f) scratch.set(1, 0, 0);
            scratch.normalize();
            player.addImpulse(scratch.x * 12f, 9f, scratch.z * 12f);
            // damageSource holds 111 only for the duration of takeDamage and is reset to -1 right
            // after.
            world.damageSource = 111;
            world.combat.takeDamage(world.hardMode ? 10f : 20f);
            world.damageSource = -1;
        }
    }

    /**
     * Jumps half a lap from where the cart crashed, then steps forward 2 units at a time, up to
     * one try per prop. It restarts where a segment and the next two are intact. With total 80 and
     * distance 70 it starts testing at 30. If no stretch qualifies, the cart waits another
     * RESPAWN_DELAY.
     */
    private void respawn(Cart cart) {
        float[] cum = trackLengths.get(cart.track);
        float total = cum[cum.length - 1];
        Prop[] props = world.world.trackProps.get(cart.track);
        cart.distance = (cart.distance + total / 2f) % total;
        // Find a stretch of intact rails ahead to restart on.
        for (int i = 0; i < props.length; i++) {
            int seg = findSegment(cart);
            if (props[seg].intact && props[(seg + 1) % props.length].intact && props[(seg + 2) % props.length].intact) {
                cart.destroyed = false;
                cart.speed = MIN_SPEED;
                cart.hitTimes.clear();
                placeOnTrack(cart);
                return;
            }
            cart.distance = (cart.distance + 2f) % total;
        }
        cart.respawnTimer = RESPAWN_DELAY;
    }

    private void checkCollisions(Cart cart, float dt) {
        cart.hitCooldown -= dt;
        // Carts leave the enemies alone while the aim's lock holds a stunned one (its lunge kill is pending).
        if (world.targeting.lockedTarget() == null)
            for (Enemy enemy : world.enemies) {
                if (enemy.dead || cart.hitTimes.containsKey(enemy)) continue;
                float dx = enemy.position.x - cart.position.x;
                float dz = enemy.position.z - cart.position.z;
                float dy = enemy.position.y - cart.position.y;
                // Enemies are hit inside a vertical cylinder of radius 1 plus their hitbox, from
                // 2.5 below to 1.6 above the cart.
                float reach = 1f + enemy.hitbox.radius;
                if (dx * dx + dz * dz > reach * reach || dy > 1.6f || dy < -2.5f) continue;
                // Throw the enemy ahead of the nose, off whichever side they clipped.
                float side = dx * -cart.direction.z + dz * cart.direction.x >= 0 ? 1f : -1f;
                enemy.velocity.add(cart.direction.x * cart.speed * 0.9f - cart.direction.z * side * 6f, 8f + cart.speed * 0.25f,
                        cart.direction.z * cart.speed * 0.9f + cart.direction.x * side * 6f);
                enemy.grounded = false;
                cart.hitTimes.put(enemy, elapsed);
                // Damage grows with speed: 55 + 3 × 10 = 85 at speed 10. Each hit then slows the
                // cart by 4%.
                world.combat.damageMobCore(enemy, 55f + cart.speed * 3f, new Vector3f(cart.direction.x, 0.4f, cart.direction.z), 1f, false);
                world.effects.play(org.example.audio.Effects.SoundEvent.CRASH, enemy.position.x, enemy.position.y, enemy.position.z, 0.7f, 0.8f);
                cart.speed *= 0.96f;
            }

        PlayerController player = world.player;
        // The ridden cart never hits its rider, and the 1.2 cooldown stops repeated hits on
        // consecutive frames.
        if (riding == cart || cart.hitCooldown > 0 || !world.canHitPlayer() || player.health <= 0 || player.isRolling())
            return;
        float dx = player.position.x - cart.position.x;
        float dz = player.position.z - cart.position.z;
        float dy = player.position.y - cart.position.y;
        if (dx * dx + dz * dz > 1.3f * 1.3f || dy > 1.3f || dy < -1.8f) return;
        cart.hitCooldown = 1.2f;
        float side = dx * -cart.direction.z + dz * cart.direction.x >= 0 ? 1f : -1f;
        player.addImpulse(cart.direction.x * cart.speed * 0.8f - cart.direction.z * side * 7f, 10f,
                cart.direction.z * cart.speed * 0.8f + cart.direction.x * side * 7f);
        world.damageSource = 111;
        // The player takes 18 damage, or 8 in hard mode, and is pushed along the track plus 7 to
        // the side they stood on.
        world.combat.takeDamage(world.hardMode ? 8f : 18f);
        world.damageSource = -1;
        world.shake = Math.max(world.shake, 0.9f);
        world.effects.play(org.example.audio.Effects.SoundEvent.CRASH, player.position.x, player.position.y, player.position.z, 1f, 0.6f);
    }

    /// Steps out of the ridden cart, or mounts the nearest cart in reach.
    /// - true when handled
    boolean tryMount() {
        if (riding != null) {
            dismount(false);
            return true;
        }
        PlayerController player = world.player;
        if (player.isRolling() || player.health <= 0) return false;
        Cart best = null;
        float bestDistance = 3.2f * 3.2f;
        for (Cart cart : carts) {
            if (cart.destroyed || cart.airborne) continue;
            // Substituting the cart's own y makes this a horizontal distance; the vertical gap is
            // limited separately to under 2.5.
            float d = cart.position.distanceSquared(player.position.x, cart.position.y, player.position.z);
            if (d < bestDistance && Math.abs(cart.position.y - player.position.y) < 2.5f) {
                best = cart;
                bestDistance = d;
            }
        }
        if (best == null) return false;
        mount(best);
        return true;
    }

    private void mount(Cart cart) {
        riding = cart;
        // Calling stopPull on mounting halts any pull the player was doing.
        world.player.stopPull();
        world.effects.play(org.example.audio.Effects.SoundEvent.PROP_WOOD, cart.position.x, cart.position.y, cart.position.z, 0.8f, 0.7f);
    }

    private void dismount(boolean jump) {
        Cart cart = riding;
        riding = null;
        PlayerController player = world.player;
        // The sideways step uses the horizontal perpendicular (-dir.z, dir.x) of the track
        // direction.
        float sideX = -cart.direction.z, sideZ = cart.direction.x;
        if (jump) {
            // Launch along the track at current speed (fast = far).
            player.velocity.set(cart.direction.x * cart.speed, 9f, cart.direction.z * cart.speed);
        } else {
            // A plain step-off moves the player 1.4 sideways and 0.6 up, keeping 40% of the cart's
            // forward speed plus 3 sideways and 4 upward.
            player.position.add(sideX * 1.4f, 0.6f, sideZ * 1.4f);
            player.velocity.set(cart.direction.x * cart.speed * 0.4f + sideX * 3f, 4f,
                    cart.direction.z * cart.speed * 0.4f + sideZ * 3f);
        }
        player.onGround = false;
    }

    void updateRiding(float dt, boolean jumpPressed) {
        Cart cart = riding;
        if (cart == null) return;
        // A crashing or destroyed cart ends the ride without any dismount impulse.
        if (cart.destroyed || cart.airborne) {
            riding = null;
            return;
        }
        // Jump is ignored while the debug cart is configured and the debug input is held.
        if (jumpPressed && (Config.debugCartIndex < 0 || !world.input.debugPressed())) {
            dismount(true);
            return;
        }
        PlayerController player = world.player;
        // The player is pinned RIDE_HEIGHT above the cart. Their velocity matches the cart so
        // momentum carries over when the ride ends.
        player.position.set(cart.position.x, cart.position.y + RIDE_HEIGHT, cart.position.z);
        player.velocity.set(cart.direction.x * cart.speed, cart.direction.y * cart.speed, cart.direction.z * cart.speed);
        player.onGround = true;
        // Zeroing rollTimeLeft cancels any roll, which would otherwise drop the ride in update.
        player.rollTimeLeft = 0;
        // Ride shake grows with speed, reaching 0.16 at speed 25.
        world.shake = Math.max(world.shake, 0.06f + cart.speed * 0.004f);
    }

    void render(PropRenderer renderer) {
        for (Cart cart : carts) {
            // Airborne carts are still drawn with their tumbling orientation; only destroyed ones
            // are skipped.
            if (cart.destroyed) continue;
            renderer.addInstance(ObjectType.MINECART,
                    cart.position.x, cart.position.y, cart.position.z,
                    cart.orientation.x, cart.orientation.y, cart.orientation.z, cart.orientation.w,
                    1f, cart.color);
        }
    }

    /**
     * Builds a one-line status: the ridden cart's index, the count of broken rail props across all
     * loops, then each cart's rounded position and speed, tagged gone when destroyed or off when
     * airborne.
     */
    String describe() {
        int broken = 0;
        for (Prop[] props : world.world.trackProps)
            for (Prop prop : props) if (!prop.intact) broken++;
        StringBuilder text = new StringBuilder("carts" + (riding != null ? " riding=" + carts.indexOf(riding) : "")
                + " broken=" + broken);
        for (Cart cart : carts)
            text.append(String.format(java.util.Locale.ROOT, " (%.0f,%.0f,%.0f v%.1f%s)", cart.position.x, cart.position.y,
                    cart.position.z, cart.speed, cart.destroyed ? " gone" : cart.airborne ? " off" : ""));
        return text.toString();
    }

}
