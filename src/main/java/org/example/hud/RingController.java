/*
 * Drives the track's ring entities each frame and draws them. update walks every ring, launching
 * the player off jump stones and pushing them up inside updrafts; findHookTarget picks the grapple
 * ring nearest the aim with a clear line of sight. ringTimers holds the seconds since each ring
 * last fired, indexed like track.rings. ensureTrack rebuilds it whenever the world or its ring
 * count changes, and every entry point calls it first, so the array and the list stay the same
 * length. render reuses the timers and the hook target to animate launch flashes and to highlight
 * the current anchor.
 */
package org.example.hud;

import java.util.Arrays;

import org.example.audio.Effects;
import org.example.terrain.BlockEntity;
import org.example.terrain.World;
import org.joml.Vector3f;

/// Owns traversal interactables: jump stones, updrafts, hook anchors and
/// pickups, including their shared collision tests and visual animations.
final class RingController {
    /**
     * MAX_HOOK_RANGE caps hook distance in units; MIN_HOOK_DOT serves as the starting angle bound,
     * in radians, for findHookTarget.
     */
    static final float MAX_HOOK_RANGE = 90.0f, MIN_HOOK_DOT = 0.1f, RING_RANGE = 20.0f, HOOK_SPACING = 6.0f;
    final Game game;
    private World track;
    /**
     * New entries start at 10, so no stone shows a launch flash or waits out its 0.6 second
     * lockout.
     */
    private float[] ringTimers = new float[0];
    /**
     * Whether the player was in an updraft last frame, used to detect the frame of entry.
     */
    private boolean dashLatched;
    /**
     * Counts down every update and limits the updraft entry sound to once per second.
     */
    private float dashCooldown;

    RingController(Game game) { this.game = game; }

    private void ensureTrack() {
        if (track != game.world || ringTimers.length != track.rings.size()) {
            track = game.world;
            ringTimers = new float[track.rings.size()];
            Arrays.fill(ringTimers, 10.0f);
            dashLatched = false;
        }
    }

    void update(float dt) {
        ensureTrack();
        PlayerController p = game.player;
        dashCooldown -= dt;
        boolean boosted = false;
        for (int i = 0; i < track.rings.size(); i++) {
            BlockEntity ring = track.rings.get(i);
            ringTimers[i] += dt;
            // Range checks are horizontal only; each type applies its own height window.
            float dx = p.position.x - ring.getX(), dz = p.position.z - ring.getZ();
            float dist2 = dx * dx + dz * dz;
            switch (ring.getType()) {
                case JUMP_STONE -> {
                    if (dist2 > ring.getRange() * ring.getRange()) continue;
                    // A 0.6 second lockout after each launch stops a stone from firing every frame
                    // while the player is still on it.
                    if (ringTimers[i] < 0.6f) continue;
                    if (p.position.y < ring.getY() - 0.3f || p.position.y > ring.getY() + 0.7f) continue;
                    // Skips players already rising faster than 2, and stones with no solid block
                    // just below them.
                    if (p.velocity.y > 2.0f || !isStoneUsable(ring)) continue;
                    // Launch strength scales with the player's gravity scale.
                    float[] launch = ring.launchVector(32.0f * p.gravityScale);
                    p.launchTo(launch[0], launch[1], launch[2]);
                    ringTimers[i] = 0;
                    game.audio.playSound(Effects.SoundEvent.SUPER_JUMP, 0.55f, 0.85f);
                    game.audio.playSound(Effects.SoundEvent.LAND, 0.6f, 0.55f);
                    game.verticalKick += 0.25f;
                    game.boostSpeed += 6.0f;
                    game.particles.spawnBurst(ring.getX(), ring.getY() + 0.2f, ring.getZ(), 22, 7.0f, 0.6f, 0.16f, 0xFFC860, 1.0f, -2.0f);
                    game.particles.spawnBurst(ring.getX(), ring.getY() + 0.1f, ring.getZ(), 12, 4.0f, 0.9f, 0.4f, 0xF0E6D0, 0.0f, -1.0f);
                }
                case UPDRAFT -> {
                    if (dist2 > ring.getRange() * ring.getRange()) continue;
                    if (p.position.y < ring.getY() - 1.0f || p.position.y > ring.getEndY() || p.crouching) continue;
                    boosted = true;
                    // progress is the share of the column still above the player. With base 0, top
                    // 20 and the player at 5, it is 0.75, giving a target of 6 + 10.5 = 16.5; at
                    // the top it falls to 6. max(1, ...) keeps short or inverted columns from
                    // dividing by a tiny or negative height.
                    float progress = Math.clamp((ring.getEndY() - p.position.y) / Math.max(1.0f, ring.getEndY() - ring.getY()), 0.0f, 1.0f);
                    float target = 6.0f + 14.0f * progress;
                    // Only raises vertical speed, capped at the target, and never slows a player
                    // already moving faster.
                    if (p.velocity.y < target) p.velocity.y = Math.min(target, p.velocity.y + (32.0f * p.gravityScale + 45.0f) * dt);
                    p.resetAbilities();
                }
                case HOOK_RING, PICKUP -> {}
            }
        }
        if (boosted && !dashLatched && dashCooldown <= 0) { // sound once on entering an updraft
            game.audio.playSound(Effects.SoundEvent.DASH, 0.35f, 0.55f);
            dashCooldown = 1.0f;
        }
        // Stored after the sound check, so the next frame compares against this frame's state.
        dashLatched = boosted;
    }

    /**
     * Returns the usable hook ring whose direction is nearest the aim, or null. alignment is the
     * angle in radians and is correct only when aim is unit length. A ring is taken when its angle
     * is within bestAlignment plus min(0.08, 1.2 / distance) and a ray to 1.3 units short of it
     * hits nothing. bestAlignment only drops, so a later ring inside the slack replaces an
     * earlier, better one: one at 0.05 rad, then one 20 units away at 0.09 rad, passes 0.05 + 0.06
     * and wins.
     */
    BlockEntity findHookTarget(Vector3f origin, Vector3f aim) {
        ensureTrack();
        BlockEntity best = null;
        float bestAlignment = MIN_HOOK_DOT;
        for (BlockEntity ring : track.rings) {
            if (ring.getType() != BlockEntity.ObjectType.HOOK_RING || !isHookUsable(ring)) continue;
            float ox = ring.getX() - origin.x, oy = ring.getY() - origin.y, oz = ring.getZ() - origin.z;
            float distance = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
            // Rings closer than 2 units are skipped, as are those beyond range.
            if (distance > MAX_HOOK_RANGE || distance < 2.0f) continue;
            float alignment = (float) Math.acos(Math.clamp((ox * aim.x + oy * aim.y + oz * aim.z) / distance, -1.0f, 1.0f));
            if (alignment <= bestAlignment + Math.min(0.08f, 1.2f / distance)
                    && track.raycast(origin.x, origin.y, origin.z, ox / distance, oy / distance, oz / distance,
                    distance - 1.3f) == null) {
                best = ring;
                bestAlignment = Math.min(bestAlignment, alignment);
            }
        }
        return best;
    }

    /**
     * Matches the pivot to a hook ring's position within 0.1 units and reports whether that first
     * match is usable; no match gives false.
     */
    boolean isHookInReach(Vector3f pivot) {
        ensureTrack();
        for (BlockEntity ring : track.rings)
            if (ring.getType() == BlockEntity.ObjectType.HOOK_RING && pivot.distanceSquared(ring.getX(), ring.getY(), ring.getZ()) < 0.01f)
                return isHookUsable(ring);
        return false;
    }

    /**
     * A hook is usable only while the block at its end point is solid; a stone is usable while the
     * block 0.25 below it is.
     */
    private boolean isHookUsable(BlockEntity ring) {
        return track.isBlockedAt(ring.getEndX(), ring.getEndY(), ring.getEndZ());
    }

    private boolean isStoneUsable(BlockEntity ring) {
        return track.isBlockedAt(ring.getX(), ring.getY() - 0.25f, ring.getZ());
    }

    void render() {
        ensureTrack();
        // Hook highlighting runs only while the grapple is selected during play and the player is
        // not knocked back.
        BlockEntity hooked = game.selectedWeapon == Game.Weapon.GRAPPLE && game.state == Game.GameState.PLAYING && !game.player.knockedBack
                ? findHookTarget(game.player.getEyePosition(new Vector3f()), game.player.getAimDirection(new Vector3f())) : null;
        float time = game.time;
        for (int i = 0; i < track.rings.size(); i++) {
            BlockEntity ring = track.rings.get(i);
            // Rings more than 160 units from the player are not drawn.
            if (game.playerPos.distance(ring.getX(), ring.getY(), ring.getZ()) > 160.0f) continue;
            switch (ring.getType()) {
                case JUMP_STONE -> { if (isStoneUsable(ring)) drawStone(ring, ringTimers[i], time); }
                case UPDRAFT    -> drawUpdraft(ring, time, i);
                case HOOK_RING  -> { if (isHookUsable(ring)) drawHook(ring, ring == hooked, time); }
                case PICKUP     -> drawPickup(ring, time);
            }
        }
    }

    private void drawStone(BlockEntity ring, float recovery, float time) {
        float dx0 = ring.getEndX() - ring.getX(), dz0 = ring.getEndZ() - ring.getZ();
        float horizontalLength = (float) Math.hypot(dx0, dz0);
        // A stone whose end sits straight above it falls back to facing +Z, which avoids a
        // division by zero.
        if (horizontalLength < 0.001f) { dx0 = 0; dz0 = 1; horizontalLength = 1; }
        float forwardX = dx0 / horizontalLength, forwardZ = dz0 / horizontalLength;
        
        // The flash term max(0, 1 - 1.5 * recovery) is 1 at launch and reaches 0 after about 0.67
        // seconds. It boosts the pulse and raises the green and blue glow.
        float pulse = 0.75f + 0.25f * (float) Math.sin(time * 3.0f + ring.getX()) + Math.max(0.0f, 1.0f - recovery * 1.5f);
        float glowRed = 1.00f, glowGreen = 0.72f + 0.2f * Math.max(0.0f, 1.0f - recovery * 1.5f), glowBlue = 0.30f + 0.4f * Math.max(0.0f, 1.0f - recovery * 1.5f);
        float ground = ring.getY() + 0.04f;
        // Yaw in the atan2(-x, z) convention, so the strip lines up with the launch direction.
        float baseYaw = (float) Math.atan2(-forwardX, forwardZ);

        // 1. Glowing strip on the ground along the launch direction
        float runwayCenterX = ring.getX() - forwardX * 0.1f, runwayCenterZ = ring.getZ() - forwardZ * 0.1f;
        game.blockBatch.addBoxTextured(runwayCenterX, ground, runwayCenterZ, 0.24f, 0.08f, 2.5f, baseYaw, 0, glowRed * pulse, glowGreen * pulse, glowBlue * pulse, 1.0f);

        // 2. Arrowhead pointing along the launch direction
        float centerX = ring.getX() + forwardX * 1.15f, centerZ = ring.getZ() + forwardZ * 1.15f;
        for (int side = -1; side <= 1; side += 2) {
            // Arms run back 0.75 and out 0.75 to each side from a point 1.15 ahead, forming a V
            // whose point faces the launch direction.
            float tipX = centerX - forwardX * 0.75f + (-forwardZ * side) * 0.75f;
            float tipZ = centerZ - forwardZ * 0.75f + ( forwardX * side) * 0.75f;
            // Each arm is a glowing segment from the center to the tip
            game.blockBatch.addSegmentDefault(centerX, ground, centerZ, tipX, ground, tipZ, 0.24f, glowRed * pulse, glowGreen * pulse, glowBlue * pulse, 1.0f);
        }

        // 3. Ring of ticks that brightens right after a launch
        for (int i = 0; i < 16; i++) {
            // 16 ticks spaced 22.5 degrees apart on a 1.5-unit circle, each turned by its own
            // angle.
            double angle = i * Math.PI / 8.0;
            float tickX = ring.getX() + (float) Math.cos(angle) * 1.5f, tickZ = ring.getZ() + (float) Math.sin(angle) * 1.5f;
            game.blockBatch.addBoxTextured(tickX, ground - 0.01f, tickZ, 0.12f, 0.06f, 0.42f, (float) angle, 0, glowRed, glowGreen, glowBlue, 0.35f + 0.5f * Math.max(0, 1.0f - recovery * 1.5f));
        }

        // 4. Orbiting sparks that rise higher right after a launch
        for (int i = 0; i < 6; i++) {
            double ang = i * Math.PI / 3.0 + time * 1.4;
            float height = 0.25f + 0.2f * (float) Math.sin(time * 2.0f + i) + Math.max(0.0f, 1.0f - recovery * 1.5f) * 2.5f;
            game.blockBatch.addColoredCube(ring.getX() + (float) Math.cos(ang) * 1.3f, ring.getY() + height, ring.getZ() + (float) Math.sin(ang) * 1.3f, 0.09f, 0xFFC860, 1.0f);
        }
    }

    /// A helical updraft: seven spirals of light rise from the base and fade out at the top.
    private void drawUpdraft(BlockEntity ring, float time, int index) {
        float top = ring.getEndY();
        float height = top - ring.getY();
        int spiralCount = 7;

        for (int i = 0; i < spiralCount; i++) {
            // Particle lifecycle
            float lifetime = 9.0f;
            // Each spiral's phase advances by 9 / (height + 6) per second, so its head climbs 9
            // units per second from 3 below the base to 3 above the top, then wraps. The spiral
            // and ring index offsets stagger the spirals.
            float particleAge = (time * lifetime / (height + 6.0f) + (i * 0.37f + index * 0.13f) % 1.0f) % 1.0f;
            
            // Offset above the base, starting 3 units below it
            float y = particleAge * (height + 6.0f) - 3.0f;
            // Radius varies per spiral between 45% and 85% of the ring's range.
            float radius = ring.getRange() * (0.45f + 0.4f * ((i * 0.61f) % 1.0f));
            float baseAngle = i * 2.4f + index;
            int segments = 8;
            float px = 0, py = 0, pz = 0;

            for (int seg = 0; seg <= segments; seg++) {
                // Vertices trail downward 0.55 apart and twist with height; the leading vertex is
                // pulled in to 70% of the radius.
                float vertY = y - seg * 0.55f;
                float angle = baseAngle + vertY * 0.55f + time * 1.5f;
                float radiusAtLevel = radius * (seg == 0 ? 0.7f : 1.0f);
                float x = ring.getX() + (float) Math.cos(angle) * radiusAtLevel;
                float z = ring.getZ() + (float) Math.sin(angle) * radiusAtLevel;
                float ry = ring.getY() + vertY;

                if (seg > 0 && ry > ring.getY() + 0.2f && py < ring.getEndY()) { // only draw between base and top
                    // Width shrinks linearly with each segment's distance from the head of the
                    // trail.
                    game.blockBatch.addSegmentDefault(px, py, pz, x, ry, z, 0.10f * (1.0f - seg / (float) (segments + 1)), 1.0f, 1.0f, 1.0f, 0.55f);
                }
                px = x; py = ry; pz = z;
            }
        }
    }

    private void drawHook(BlockEntity ring, boolean hooked, float time) {
        float px = ring.getX(), py = ring.getY(), pz = ring.getZ();
        // The ring stands vertical and faces the track center, since u is horizontal and
        // perpendicular to that direction. A ring exactly at the center falls back to facing along
        // X.
        float dx = track.centerX - px, dz = track.centerZ - pz, len = (float) Math.hypot(dx, dz);
        if (len < 0.001f) { dx = 1; dz = 0; len = 1; }
        float ux = -dz / len, uz = dx / len;
        float radius = ring.getRange();
        
        // Brighter, pulsing ring while it is the current hook target
        float ringGlow = hooked ? 0.6f + 0.3f * (float) Math.sin(time * 12.0f) : 0.08f;
        float intensity = hooked ? 1.2f : 1.0f;
        int ringSegments = 16;

        // Create a glowing ring out of segments
        float prevX = px + ux * radius, prevY = py, prevZ = pz + uz * radius;
        for (int i = 1; i <= ringSegments; i++) {
            double angle = i * Math.PI * 2.0 / ringSegments;
            float currX = px + ux * radius * (float) Math.cos(angle),
                  currY = py + radius * (float) Math.sin(angle),
                  currZ = pz + uz * radius * (float) Math.cos(angle);
            game.blockBatch.addSegment(prevX, prevY, prevZ, currX, currY, currZ, 0.20f, intensity, intensity * 0.85f, intensity * 0.60f, ringGlow, 30);
            prevX = currX; prevY = currY; prevZ = currZ;
        }

        // Chain running from the top of the ring up to the anchor point
        float endY = ring.getEndY() - 0.25f;
        int links = 0;
        // Links are placed every 0.32 units from just above the ring's top to 0.25 below the end
        // point; none are drawn if the end is lower.
        for (float y = py + radius + 0.15f; y < endY; y += 0.32f, links++) {
            // Alternate the orientation of each link
            game.blockBatch.addBoxTextured(px, y, pz, links % 2 == 0 ? 0.08f : 0.20f, 0.30f, links % 2 == 0 ? 0.20f : 0.08f,
                    0, 0, 0.8f, 0.8f, 0.82f, 0, 31, 31, 31, 31);
        }
        
        // Pulsing, spinning core at the ring's center
        float anchorSize = 0.22f + (hooked ? 0.08f : 0.03f) * (float) Math.sin(time * 5.0f);
        game.blockBatch.addBox(px, py, pz, anchorSize, anchorSize, anchorSize, time * 1.5f, 1.0f, 0.7f, 0.25f, 1.0f);
    }

    private void drawPickup(BlockEntity ring, float time) {
        boolean magnetized = false;
        // The pickup counts as magnetized while any particle is within about 1.22 units (squared
        // 1.5) of a point 0.8 above it.
        for (Particle p : game.particleList) {
            if (p.position.distanceSquared(ring.getX(), ring.getY() + 0.8f, ring.getZ()) < 1.5f) { magnetized = true; break; }
        }
        float alpha = magnetized ? 0.7f + 0.3f * (float)Math.sin(time * 4.0f) : 0.10f;
        for (int i = 0; i < 4; i++) {
            // Four boxes at the corners of a square 1.24 units across, 0.43 below the pickup.
            float offsetX = (i % 2 == 0) ? -0.62f : 0.62f, offsetZ = (i < 2) ? -0.62f : 0.62f;
            game.blockBatch.addBox(ring.getX() + offsetX, ring.getY() - 0.43f, ring.getZ() + offsetZ, 0.14f, 0.14f, 0.14f, 0.0f, 1.0f, 0.78f, 0.35f, alpha);
        }
    }
}
