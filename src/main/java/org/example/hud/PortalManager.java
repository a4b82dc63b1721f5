/*
 * Keeps a set of paired portals that share an owner id. The host spawns each pair on surfaces
 * found by raycasting, ages and expires them, and sends the whole list in packet 5; other sides
 * rebuild their list from that packet. Each frame, update animates the opening and runs spawning,
 * expiry and throttled sends on the host. checkPlayerTeleport and updateTeleports then move the
 * player, enemies and projectiles from an open portal to its partner, using findPortalNear,
 * mapThrough and the basis from transformBetween. Rendering draws coloured rings, glow points and
 * see-through views for up to two portals.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Camera;
import org.example.render.Canvas;
import org.example.render.PortalRenderer;
import org.example.render.PostProcessor2;
import org.example.render.SparkField;
import org.example.terrain.World;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Portal network. Portals come in pairs sharing an owner id; the active side
 * spawns and expires them and shares the state with packet 5. The player,
 * enemies and projectiles that enter an open portal leave through its partner.
 */
final class PortalManager {

    // ---------------------------------------------------------------- protocol

    static final int SYNC_PACKET_ID = 5;

    // ---------------------------------------------------------------- state models

    static final class Portal {
        final int ownerId;
        final int side;                  // 0/1 within the pair
        /**
         * Filled in place by setFrame; right is never passed in but derived there from up and
         * normal.
         */
        final Vector3f position = new Vector3f();
        final Vector3f normal = new Vector3f();
        final Vector3f up = new Vector3f();
        final Vector3f right = new Vector3f();
        float age;
        float openness;                  // 0..1 opening animation
        /**
         * spawnPair overwrites this with 25 to 35 s. Portals built from packets keep the 35 s
         * default, which only the host checks, since expiry runs only where isActive holds.
         */
        float lifetime = 35.0f;

        Portal(int ownerId, int side, Vector3f position, Vector3f normal, Vector3f up) {
            this.ownerId = ownerId;
            this.side = side;
            setFrame(position, normal, up);
        }

        /**
         * Copies the inputs, normalizing normal and up, and sets right to up cross normal.
         * Example: floor normal (0,1,0) with up (0,0,-1) gives right (1,0,0).
         */
        void setFrame(Vector3f pos, Vector3f nrm, Vector3f upVec) {
            position.set(pos);
            normal.set(nrm).normalize();
            up.set(upVec).normalize();
            up.cross(normal, right).normalize();
        }

        /**
         * A normal y above 0.6 is a floor and below -0.6 a ceiling; anything in between counts as
         * a wall for the teleport probes and exit offsets.
         */
        boolean isFloor() {
            return normal.y > 0.6f;
        }

        boolean isCeiling() {
            return normal.y < -0.6f;
        }
    }

    /** Half extents of the portal opening. */
    static final float HALF_WIDTH = 1.25f;
    static final float HALF_HEIGHT = 1.85f;
    /**
     * RAY_LENGTH bounds each findSurfaceHit cast. PORTAL_DEPTH is how far in front of the plane a
     * body is still caught, and how far out of the exit a projectile is placed.
     */
    static final float RAY_LENGTH = 60.0f;
    static final float PORTAL_DEPTH = 0.35f;
    /**
     * A spawned pair lives BASE_LIFETIME plus up to 10 s; the spawn timer is rearmed to
     * SPAWN_TIMER_BASE plus up to 30 s.
     */
    static final float BASE_LIFETIME = 25.0f;
    static final float DEFAULT_LIFETIME = 35.0f;
    static final float SPAWN_TIMER_BASE = 40.0f;
    static final float MAX_DISTANCE = 70.0f;
    /**
     * Compared against portals.size() / 2, which assumes both sides of every pair are in the list.
     */
    static final int MAX_PAIRS = 3;
    static final float MIN_PAIR_DISTANCE = 22.0f;
    static final float MIN_PORTAL_SPACING = 15.0f;
    /** Frame at which the test hook forces a spawn; negative disables it. */
    static final int PORTAL_TEST_FRAME = Integer.getInteger("cragnarok.portalTest", -1);
    /**
     * True only when the cragnarok.portalMode property equals "walls"; forceTestSpawn then also
     * calls spawnPair directly.
     */
    private static final boolean PORTAL_TEST_WALLS_MODE = "walls".equals(System.getProperty("cragnarok.portalMode"));

    /**
     * Both sides of each pair sit here in no fixed order. Partners are found by linear search on
     * ownerId and side, and renderView uses list indices as slot keys.
     */
    final List<Portal> portals = new ArrayList<>();

    private final Game game;
    /**
     * Set on the host whenever the list changes, so the next update sends state at once instead of
     * waiting for refreshTimer.
     */
    private boolean dirty;
    /**
     * Counts down to the next periodic resend; update rearms it to 2 s after each send.
     */
    private float refreshTimer;
    private float spawnTimer;
    private float elapsed;
    private int nextOwnerId;
    /**
     * Gates only spawning; existing portals still age, expire and teleport while this is false.
     */
    private boolean enabled = true;
    private float cooldown;                   // player teleport cooldown
    /**
     * Game time until which each enemy (keyed by serialId) or projectile (keyed by id) is skipped
     * by updateTeleports after passing through.
     */
    private final Map<Integer, Float> enemyCooldowns = new HashMap<>();
    private final Map<Integer, Float> projectileCooldowns = new HashMap<>();

    PortalManager(Game game) {
        this.game = game;
    }

    // ---------------------------------------------------------------- queries

    boolean isActive() {
        // The game that runs the match (solo or the host) runs the portals.
        return game.isHost();
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Clears all pairs and cooldowns and restarts owner numbering at 0. The spawn timer is rearmed
     * to 40 to 70 s, and dirty makes the host send the empty list on its next update.
     */
    void reset() {
        portals.clear();
        enemyCooldowns.clear();
        projectileCooldowns.clear();
        nextOwnerId = 0;
        cooldown = 0f;
        spawnTimer = SPAWN_TIMER_BASE + game.random.nextFloat() * 30.0f;
        dirty = true;
    }

    /**
     * Linear scan; returns null when no portal has this owner and side.
     */
    Portal findPortal(int ownerId, int side) {
        for (Portal p : portals) {
            if (p.ownerId == ownerId && p.side == side) {
                return p;
            }
        }
        return null;
    }

    /**
     * 1 - side maps 0 to 1 and 1 to 0. The result is null when only one side of the pair is
     * present, for example after a packet that carried just one side.
     */
    Portal partnerOf(Portal p) {
        return findPortal(p.ownerId, 1 - p.side);
    }

    // ---------------------------------------------------------------- spawn + lifecycle

    private void updateSpawnTimer(float dt) {
        if (!enabled) {
            return;
        }
        // Counts down only while enabled; at zero or below it rearms and spawns.
        spawnTimer -= dt;
        if (spawnTimer > 0.0f) {
            return;
        }
        spawnTimer = SPAWN_TIMER_BASE + game.random.nextFloat() * 30.0f;
        // One pair with probability 0.65, otherwise two. The loop re-checks MAX_PAIRS each round,
        // so with two pairs standing at most one more is added; a failed spawnPair still uses up
        // its round.
        int count = game.random.nextFloat() < 0.65f ? 1 : 2;
        for (int i = 0; i < count && portals.size() / 2 < MAX_PAIRS; i++) {
            spawnPair();
        }
    }

    private void spawnPair() {
        // The entry side is drawn from the inner ring and the exit side from the outer ring.
        Vector3f[] start = findSpawnPoint(true);
        if (start == null) {
            return;
        }
        Vector3f[] exit = null;
        // Up to six exit draws. The loop keeps the farthest candidate seen and stops early at the
        // first one 22 or more from the entry.
        for (int attempt = 0; attempt < 6; attempt++) {
            Vector3f[] candidate = findSpawnPoint(false);
            if (candidate == null) {
                continue;
            }
            if (exit == null || candidate[0].distance(start[0]) > exit[0].distance(start[0])) {
                exit = candidate;
            }
            if (candidate[0].distance(start[0]) >= 22.0f) {
                exit = candidate;
                break;
            }
        }
        if (exit == null) {
            return;
        }
        // The owner id is used up even if creation fails below. Both sides share one 25 to 35 s
        // lifetime and start at age 0, so the host expires them in the same update.
        int owner = nextOwnerId++;
        float lifetime = BASE_LIFETIME + game.random.nextFloat() * 10.0f;
        Portal a = createPortal(owner, 0, start, lifetime);
        Portal b = createPortal(owner, 1, exit, lifetime);
        // createPortal re-runs the room and overlap checks. If either side fails, any side already
        // added is removed again (removing null is a no-op), so a half pair is never left in the
        // list.
        if (a == null || b == null) {
            portals.remove(a);
            portals.remove(b);
            return;
        }
        dirty = true;
        openPair(a, b);
        MpTestBot.log("portal pair spawned owner=" + owner);
    }

    private Portal createPortal(int ownerId, int side, Vector3f[] frame, float lifetime) {
        // The caller's own owner and side are excluded from the overlap check. The portal is
        // appended only when both checks pass.
        if (!hasRoom(frame[0], frame[1], frame[2]) || isOccupied(frame[0], frame[1], ownerId, side)) {
            return null;
        }
        Portal p = new Portal(ownerId, side, frame[0], frame[1], frame[2]);
        p.lifetime = lifetime;
        portals.add(p);
        return p;
    }

    /**
     * Picks a site for a portal: near the world center (near=true), otherwise
     * in an outer ring. About 40% are wall portals found by a horizontal ray,
     * the rest floor portals found by a downward ray.
     *
     * @return {position, normal, up} or null
     */
    private Vector3f[] findSpawnPoint(boolean near) {
        World world = game.world;
        // Up to 40 random tries. The radius is a fraction of arenaRadius: 0.10 to 0.45 for near
        // sites and 0.55 to 1.05 for far ones, so far sites may lie slightly outside the radius.
        for (int attempt = 0; attempt < 40; attempt++) {
            double angle = game.random.nextDouble() * Math.PI * 2.0;
            double dist = near ? (0.10 + game.random.nextDouble() * 0.35) * world.arenaRadius
                    : (0.55 + game.random.nextDouble() * 0.50) * world.arenaRadius;
            float x = world.centerX + (float) (Math.cos(angle) * dist);
            float z = world.centerZ + (float) (Math.sin(angle) * dist);
            float groundY = world.heightAt(x, z);
            // Skips columns whose ground is below -100 or lies more than 20 away from arenaFloor.
            if (groundY < -100.0f || Math.abs(groundY - world.arenaFloor) > 20.0f) {
                continue;
            }
            Vector3f origin;
            Vector3f dir;
            boolean wallVariant = game.random.nextFloat() < 0.40f;
            if (wallVariant) {
                // Wall rays start 1.6 to 5.1 above the ground and run horizontally in a random
                // direction.
                origin = new Vector3f(x, groundY + 1.6f + game.random.nextFloat() * 3.5f, z);
                double wallAngle = game.random.nextDouble() * Math.PI * 2.0;
                dir = new Vector3f((float) Math.cos(wallAngle), 0f, (float) Math.sin(wallAngle));
            } else {
                // Floor rays start 5 above the ground and point straight down, so findSurfaceHit
                // gives them the fallback up of (0,0,-1).
                origin = new Vector3f(x, groundY + 5.0f, z);
                dir = new Vector3f(0f, -1f, 0f);
            }
            // Owner and side -1 match no portal, since owner ids are never negative, so isOccupied
            // tests against every existing portal.
            Vector3f[] hit = findSurfaceHit(origin, dir, -1, -1);
            if (hit == null) {
                continue;
            }
            // Keep away from tracked entities, and keep portals far enough apart.
            boolean clear = true;
            for (Game.TrackedEntity other : game.remotePlayers) {
                // Remote players must be at least 8 away from near sites and 14 away from far
                // sites.
                if (other.position().distance(hit[0]) < (near ? 8 : 14)) {
                    clear = false;
                    break;
                }
            }
            if (!clear) {
                continue;
            }
            boolean spaced = true;
            for (Portal p : portals) {
                // Every existing portal must be at least 15 away, whichever pair it belongs to.
                if (p.position.distance(hit[0]) < 15.0f) {
                    spaced = false;
                    break;
                }
            }
            if (!spaced) {
                continue;
            }
            return hit;
        }
        return null;
    }

    /**
     * A portal blocks the site when it lies within 2.96 of pos and its normal is within about 45
     * degrees of the given one (dot above 0.7). Opposite-facing portals at the same spot do not
     * block.
     */
    boolean isOccupied(Vector3f pos, Vector3f normal, int ownerId, int side) {
        for (Portal p : portals) {
            if (p.ownerId == ownerId && p.side == side) {
                continue;
            }
            if (p.position.distance(pos) < 2.96f
                    && p.normal.dot(normal) > 0.7f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Casts a ray of length 60 and returns {position, normal, up} for a portal on
     * the hit surface, or null if nothing is hit or no nearby spot has room.
     */
    Vector3f[] findSurfaceHit(Vector3f origin, Vector3f dir, int ownerId, int side) {
        World.RayHit hit = game.world.raycast(origin.x, origin.y, origin.z,
                dir.x, dir.y, dir.z, RAY_LENGTH);
        // A missed ray yields null, and the spawn caller simply moves on to its next try.
        if (hit == null) {
            return null;
        }
        Vector3f normal = new Vector3f(hit.normalX(), hit.normalY(), hit.normalZ());
        // Hits reporting a normal shorter than about 0.7 are dropped.
        if (normal.lengthSquared() < 0.5f) {
            return null;
        }
        // Snap the hit position onto the block face.
        Vector3f pos = new Vector3f(origin).fma((float) hit.distance(), dir);
        // On each axis where the normal is nonzero, the coordinate is replaced by the face plane:
        // the block index, plus one on the positive side, times 0.5. Example: blockX 10 gives x =
        // 5.5 when normalX > 0 and 5.0 when normalX < 0.
        if (hit.normalX() != 0) {
            pos.x = (hit.blockX() + (hit.normalX() > 0 ? 1 : 0)) * 0.5f;
        }
        if (hit.normalY() != 0) {
            pos.y = (hit.blockY() + (hit.normalY() > 0 ? 1 : 0)) * 0.5f;
        }
        if (hit.normalZ() != 0) {
            pos.z = (hit.blockZ() + (hit.normalZ() > 0 ? 1 : 0)) * 0.5f;
        }
        // Up vector: on floors and ceilings follow the ray direction, on walls point up.
        Vector3f up;
        // For floors and ceilings, up is the ray's horizontal part. A straight-down ray has none,
        // so it falls back to (0,0,-1).
        if (Math.abs(normal.y) > 0.5f) {
            up = new Vector3f(dir.x, 0f, dir.z);
            if (up.lengthSquared() < 1.0e-4f) {
                up.set(0f, 0f, -1f);
            }
            up.normalize();
        } else {
            up = new Vector3f(0f, 1f, 0f);
        }
        // The probe sits 0.03 off the face, and right is built as in setFrame so the candidate
        // shifts follow the portal's own axes.
        Vector3f probe = new Vector3f(pos).fma(0.03f, normal);
        Vector3f right = new Vector3f(up).cross(normal).normalize();
        // Try the hit point first, then small shifts along the surface.
        float[][] shifts = {{0f, 0f}, {0f, 0.5f}, {0f, 1f}, {0f, -0.5f}, {0f, -1f},
                {0.5f, 0f}, {-0.5f, 0f}, {1f, 0f}, {-1f, 0f}, {0.5f, 0.5f},
                {-0.5f, 0.5f}, {0f, 1.5f}, {0f, -1.5f}};
        // Shifts are (right, up) offsets in world units, with the unshifted hit tried first. The
        // first candidate that has room and is unoccupied wins; null is returned if all 13 fail.
        for (float[] shift : shifts) {
            Vector3f cand = new Vector3f(probe)
                    .fma(shift[0], right)
                    .fma(shift[1], up);
            if (hasRoom(cand, normal, up) && !isOccupied(cand, normal, ownerId, side)) {
                return new Vector3f[]{cand, normal, up};
            }
        }
        return null;
    }

    /** Samples an ellipse around the site: at least 80% need solid ground behind and free air in front. */
    boolean hasRoom(Vector3f pos, Vector3f normal, Vector3f up) {
        // The grid covers iu -2..2 by iv -3..3, keeping points with (iu/2.2)^2 + (iv/3.2)^2 <= 1.
        // That keeps 6 + 10 + 7 = 23 samples, so at least 19 must pass, because 0.8 * 23 = 18.4.
        Vector3f right = new Vector3f(up).cross(normal).normalize();
        int solid = 0;
        int total = 0;
        for (int iu = -2; iu <= 2; iu++) {
            for (int iv = -3; iv <= 3; iv++) {
                float fu = iu / 2.2f;
                float fv = iv / 3.2f;
                if (fu * fu + fv * fv > 1.0f) {
                    continue;
                }
                total++;
                float x = pos.x + right.x * fu * HALF_WIDTH + up.x * fv * HALF_HEIGHT;
                float y = pos.y + right.y * fu * HALF_WIDTH + up.y * fv * HALF_HEIGHT;
                float z = pos.z + right.z * fu * HALF_WIDTH + up.z * fv * HALF_HEIGHT;
                // A sample passes when there is solid 0.25 behind the plane and air at both 0.3
                // and 0.9 in front of it.
                boolean behind = game.world.isSolid(x - normal.x * 0.25f,
                        y - normal.y * 0.25f, z - normal.z * 0.25f);
                boolean freeAhead = !game.world.isSolid(
                        x + normal.x * 0.3f,
                        y + normal.y * 0.3f,
                        z + normal.z * 0.3f)
                        && !game.world.isSolid(
                        x + normal.x * 0.9f,
                        y + normal.y * 0.9f,
                        z + normal.z * 0.9f);
                if (behind && freeAhead) {
                    solid++;
                }
            }
        }
        return total > 0 && solid >= total * 0.8f;
    }

    // ---------------------------------------------------------------- frame loop

    void update(float dt, boolean active) {
        // These timers tick even when update is inactive and may go negative; the checks that read
        // them only test for a value above zero.
        cooldown -= dt;
        game.teleportGrace = Math.max(0f, game.teleportGrace - dt);
        if (!active) {
            return;
        }

        // Openness rises from 0 to 1 in 0.35 s; at dt 0.016 that takes about 22 frames. On
        // non-host sides age is then overwritten by each packet.
        for (Portal p : portals) {
            p.age += dt;
            p.openness = Math.min(1.0f, p.openness + dt / 0.35f);
        }

        if (isActive()) {
            updateSpawnTimer(dt);
            // Lifetime and room checks - only the active side applies them,
            // the result is shared via packet.
            List<Portal> expired = new ArrayList<>();
            for (Portal p : portals) {
                if (p.age > p.lifetime) {
                    expired.add(p);
                }
            }
            // True only on frames where game.time crosses a multiple of 0.5. Example: time 3.02
            // with dt 0.03 gives 6 against 5, so live portals are rechecked for room twice a
            // second.
            if ((int) (game.time * 2f) != (int) ((game.time - dt) * 2f)) {
                for (Portal p : portals) {
                    if (!expired.contains(p) && !hasRoom(p.position, p.normal, p.up)) {
                        expired.add(p);
                    }
                }
            }
            // Close effects play before removal. Only the host runs closePortal; other sides drop
            // the portals silently in readState.
            if (!expired.isEmpty()) {
                for (Portal p : expired) {
                    closePortal(p);
                }
                portals.removeAll(expired);
                dirty = true;
            }

            // Sends when the list changed or at least every 2 s, provided a local player and a
            // session exist.
            if (game.localPlayer != null) {
                refreshTimer -= dt;
                if (dirty || refreshTimer <= 0.0f) {
                    refreshTimer = 2.0f;
                    if (game.session != null) game.session.send(writeState());
                }
            }
            // Cleared on every host frame, including frames where nothing was sent.
            dirty = false;
        }

        // Ambient sparks run on every active side, host or not.
        emitAmbient(dt);
        // Test hook: forces a spawn at the configured frame.
        if (PORTAL_TEST_FRAME >= 0) {
            // Runs after updateSpawnTimer, so a timer zeroed by the hook is acted on in the next
            // update.
            forceTestSpawn(dt);
        }
    }

    // ---------------------------------------------------------------- net

    PacketCodec.PacketWriter writeState() {
        // Layout: count byte, then for each portal owner byte, side byte, position, normal, up and
        // age float. readState must read the fields in this exact order.
        PacketCodec.PacketWriter writer = GameSession.buildMessage(SYNC_PACKET_ID)
                .writeByte(portals.size());
        for (Portal p : portals) {
            writer.writeByte(p.ownerId)
                    .writeByte(p.side)
                    .writeVector3f(p.position)
                    .writeVector3f(p.normal)
                    .writeVector3f(p.up)
                    .writeFloat(p.age);
        }
        return writer;
    }

    private void readState(PacketCodec.PacketReader reader) {
        // Lifetime and openness are not sent; receivers keep openness locally and never expire
        // portals themselves.
        int count = reader.readUnsignedByte();
        List<Portal> list = new ArrayList<>();
        Set<Integer> fresh = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int owner = reader.readUnsignedByte();
            int side = reader.readUnsignedByte();
            Vector3f pos = reader.readVector3f();
            Vector3f normal = reader.readVector3f();
            Vector3f up = reader.readVector3f();
            float age = reader.readFloat();
            Portal p = findPortal(owner, side);
            // An existing portal is reused when it stays within 0.01 of its sent position
            // (distance squared 1e-4), which keeps its openness. A moved or unknown portal is
            // rebuilt closed.
            if (p == null || p.position.distanceSquared(pos) > 1.0e-4f) {
                boolean isNew = p == null;
                p = new Portal(owner, side, pos, normal, up);
                p.openness = 0f;
                // Only owner/side pairs never seen before mark their owner as fresh. A moved
                // portal reopens without triggering opening effects.
                if (isNew) {
                    fresh.add(owner);
                }
            }
            p.age = age;
            list.add(p);
        }
        // Opening effects fire for a fresh owner only when both sides of that owner arrived in
        // this packet.
        for (int owner : fresh) {
            Portal first = null;
            Portal second = null;
            for (Portal p : list) {
                if (p.ownerId == owner) {
                    if (p.side == 0) {
                        first = p;
                    } else {
                        second = p;
                    }
                }
            }
            if (first != null && second != null) {
                openPair(first, second);
                MpTestBot.log("portal pair seen owner=" + owner);
            }
        }
        // The list is replaced wholesale in packet order; portals missing from the packet vanish
        // with no close effects.
        portals.clear();
        portals.addAll(list);
    }

    boolean handlePacket(int type, PacketCodec.PacketReader reader) {
        // Claims only packet 5; any other type is left unread and reported as not handled.
        if (type != SYNC_PACKET_ID) {
            return false;
        }
        readState(reader);
        return true;
    }

    boolean handleUnknownPacket(RemotePlayer player, int type, PacketCodec.PacketReader reader) {
        // Returns false for every input without reading from the reader.
        return false;
    }

    // ---------------------------------------------------------------- portal math

    private final Matrix4f portalMatrix = new Matrix4f();

    /**
     * Finds an open portal whose opening contains pos (from 1.2 behind the plane
     * to maxDepth in front of it) while dir does not point out of it.
     */
    private Portal findPortalNear(Vector3f pos, Vector3f dir, float maxDepth) {
        for (Portal p : portals) {
            // Both this portal and its partner must be at least 0.9 open, so a portal still
            // animating open lets nothing through.
            if (p.openness < 0.9f) {
                continue;
            }
            Portal partner = partnerOf(p);
            if (partner == null || partner.openness < 0.9f) {
                continue;
            }
            float dx = pos.x - p.position.x;
            float dy = pos.y - p.position.y;
            float dz = pos.z - p.position.z;
            // Signed distance from the plane, positive in front. The body is caught from 1.2
            // behind the plane up to maxDepth in front.
            float along = dx * p.normal.x + dy * p.normal.y + dz * p.normal.z;
            if (along > maxDepth || along < -1.2f) {
                continue;
            }
            // The catch area is an ellipse of 1.15 by 1.702, narrower than the drawn opening.
            // Example: a point 1 right and 1 up gives 0.756 + 0.345 = 1.10, which is rejected.
            float across = (dx * p.right.x + dy * p.right.y + dz * p.right.z)
                    / 1.15f;
            float upward = (dx * p.up.x + dy * p.up.y + dz * p.up.z)
                    / 1.702f;
            if (across * across + upward * upward > 1.0f) {
                continue;
            }
            // dir is an unnormalized velocity, so this threshold is a speed. A body moving out
            // along the normal at 0.4 is still caught, while one at 0.6 is not.
            if (dir.dot(p.normal) > 0.5f) {
                continue;
            }
            return p;
        }
        return null;
    }

    /**
     * Maps a position on the entry plane of {@code from} to the exit plane of
     * {@code to} (mirroring the sideways coordinate, clamped to the opening,
     * advancing along to.normal).
     */
    private Vector3f mapThrough(Portal from, Portal to, Vector3f pos, float depth, Vector3f out) {
        float dx = pos.x - from.position.x;
        float dy = pos.y - from.position.y;
        float dz = pos.z - from.position.z;
        // The sideways offset is mirrored, and both offsets are clamped to plus or minus 0.75 and
        // 1.11. Example: localRight 1.0 clamps to 0.75, giving an exit 0.75 along -to.right, then
        // depth along to.normal.
        float localRight = dx * from.right.x + dy * from.right.y + dz * from.right.z;
        float localUp = dx * from.up.x + dy * from.up.y + dz * from.up.z;
        localRight = Math.max(-0.75f, Math.min(0.75f, localRight));
        localUp = Math.max(-1.11f, Math.min(1.11f, localUp));
        return out.set(to.position)
                .fma(-localRight, to.right)
                .fma(localUp, to.up)
                .fma(depth, to.normal);
    }

    private Matrix4f transformBetween(Portal a, Portal b) {
        // Every call passes the same portalMatrix instance as the target, so callers use the
        // returned matrix before calling this again.
        return PortalRenderer.buildPortalBasis(a.right, a.up, a.normal,
                b.right, b.up, b.normal, portalMatrix);
    }

    // ---------------------------------------------------------------- teleport hooks

    void checkPlayerTeleport() {
        PlayerController player = game.player;
        // No teleport during the cooldown or a placement's grace, while rolling, or with no health left.
        if (cooldown > 0f || game.teleportGrace > 0f || player.isRolling() || player.health <= 0f || portals.isEmpty()) {
            return;
        }
        float height = player.getHeight();
        // Three probes run from the physics origin: feet (0.05 up), head (height - 0.05) and
        // middle (height / 2). The middle probe gets 0.2 extra reach, and each probe only accepts
        // its own portal type below.
        for (int i = 0; i < 3; i++) {
            Vector3f probe = new Vector3f(player.position);
            probe.add(0f, i == 0 ? 0.05f : i == 1 ? height - 0.05f : height * 0.5f, 0f);
            Portal entry = findPortalNear(probe, player.velocity,
                    i == 2 ? PORTAL_DEPTH + 0.2f : PORTAL_DEPTH);
            if (entry == null) {
                continue;
            }
            // Feet enter only floor portals, the head only ceiling portals, and the middle only
            // wall portals.
            if (i == 0 && !entry.isFloor()) {
                continue;
            }
            if (i == 1 && !entry.isCeiling()) {
                continue;
            }
            if (i == 2 && (entry.isFloor() || entry.isCeiling())) {
                continue;
            }
            // findPortalNear only returns portals whose partner exists, so exit is non-null here.
            Portal exit = partnerOf(entry);
            Matrix4f transform = transformBetween(entry, exit);
            // The exit point is 0.08 out from a floor, 0.10 from a ceiling and 0.6 from a wall.
            Vector3f newPos = mapThrough(entry, exit, probe, exit.isFloor() ? 0.08f
                    : exit.isCeiling() ? 0.10f : 0.6f, new Vector3f());
            // The physics origin is foot level.
            if (exit.isFloor()) {
                player.position.set(newPos);
            } else if (exit.isCeiling()) {
                // For ceiling exits the head is placed 0.05 below the exit point; for wall exits
                // the body is centred on it.
                player.position.set(newPos.x, newPos.y - height - 0.05f, newPos.z);
            } else {
                player.position.set(newPos.x, newPos.y - height * 0.5f, newPos.z);
            }
            // Momentum correction: ensure a minimum speed out of the exit plane.
            Vector3f newVel = transform.transformDirection(new Vector3f(player.velocity));
            float dot = newVel.dot(exit.normal);
            float minSpeed = exit.isFloor() ? 7.0f : 5.0f;
            // The part of the velocity along the exit normal is raised to at least 7 for floor
            // exits and 5 otherwise. Example: 2 along a floor normal gets 5 added, for 7.
            if (dot < minSpeed) {
                newVel.fma(minSpeed - dot, exit.normal);
            }
            player.velocity.set(newVel);
            player.resetAbilities();
            // Rotate the look direction through the portal.
            Vector3f aim = transform.transformDirection(player.getAimDirection(new Vector3f()));
            float horizontal = (float) Math.hypot(aim.x, aim.z);
            // On floor and ceiling exits, yaw is kept unless the aim has enough horizontal part,
            // and pitch is clamped to plus or minus 1.2.
            if (exit.isFloor() || exit.isCeiling()) {
                if (horizontal > 0.2f) {
                    player.yaw = (float) Math.atan2(aim.x, -aim.z);
                }
                player.pitch = Math.max(-1.2f, Math.min(1.2f, (float) -Math.asin(
                        Math.max(-1f, Math.min(1f, aim.y)))));
            } else {
                // On wall exits a near-vertical aim is replaced by the exit normal, and pitch is
                // clamped to plus or minus 0.35.
                if (horizontal < 0.35f) {
                    aim.set(exit.normal.x, 0f, exit.normal.z);
                }
                player.yaw = (float) Math.atan2(aim.x, -aim.z);
                player.pitch = Math.max(-0.35f, Math.min(0.35f, (float) -Math.asin(
                        Math.max(-1f, Math.min(1f, aim.y)))));
            }
            // A 0.3 s cooldown blocks another teleport; the return below limits each call to one
            // teleport.
            cooldown = 0.3f;
            game.fovKick += 10.0f;
            PostProcessor2.haze = Math.max(PostProcessor2.haze, 0.25f);
            // Feedback: warp and wind sounds, particle bursts at both mouths.
            game.effects.play(Effects.SoundEvent.VOID_WARP, 0.5f, 1.5f);
            game.effects.play(Effects.SoundEvent.WIND_GUST, 0.35f, 1.4f);
            emitBurst(entry.position, entry.normal);
            emitBurst(exit.position, exit.normal);
            MpTestBot.log("portal_through player");
            System.out.printf(Locale.ROOT, "Bifrost: player through %d/%d -> (%.1f,%.1f,%.1f) vel (%.1f,%.1f,%.1f)%n",
                    entry.ownerId, entry.side, player.position.x, player.position.y, player.position.z,
                    player.velocity.x, player.velocity.y, player.velocity.z);
            return;
        }
    }

    /** Moves enemies and projectiles that enter an open portal to its partner. */
    void updateTeleports(float dt) {
        // With fewer than two portals no pair can exist, so no entity is checked.
        if (portals.size() < 2) {
            return;
        }
        // Enemies: transported as a whole through the plane.
        for (Enemy enemy : game.enemies) {
            if (enemy.dead) {
                continue;
            }
            Float until = enemyCooldowns.get(enemy.serialId);
            if (until != null && until > game.time) {
                continue;
            }
            // Enemies are caught up to radius + PORTAL_DEPTH in front of the plane and placed
            // radius + 0.4 out of the exit.
            Portal entry = findPortalNear(enemy.position, enemy.velocity,
                    enemy.hitbox.radius + PORTAL_DEPTH);
            if (entry == null) {
                continue;
            }
            Portal exit = partnerOf(entry);
            Matrix4f transform = transformBetween(entry, exit);
            Vector3f newPos = mapThrough(entry, exit, enemy.position,
                    enemy.hitbox.radius + 0.4f, new Vector3f());
            // On floor exits the position is raised by half the hitbox height, and on ceiling
            // exits it is lowered by the same amount.
            if (exit.isFloor()) {
                newPos.y += enemy.hitbox.halfHeight;
            }
            if (exit.isCeiling()) {
                newPos.y -= enemy.hitbox.halfHeight;
            }
            enemy.position.set(newPos);
            enemy.renderPos.set(newPos);
            Vector3f newVel = transform.transformDirection(new Vector3f(enemy.velocity));
            float dot = newVel.dot(exit.normal);
            // Enemies leave at no less than 5 along the exit normal, and grounded is cleared so
            // they are not treated as standing.
            if (dot < 5.0f) {
                newVel.fma(5.0f - dot, exit.normal);
            }
            enemy.velocity.set(newVel);
            enemy.grounded = false;
            enemyCooldowns.put(enemy.serialId, game.time + 0.6f);
            emitBurst(entry.position, entry.normal);
            emitBurst(exit.position, exit.normal);
            MpTestBot.log("portal_through enemy");
        }
        // Projectiles.
        for (Projectile proj : game.projectiles) {
            if (proj.hidden || proj.visible || proj.kind == 7) {
                continue;
            }
            Float until = projectileCooldowns.get(proj.id);
            if (until != null && until > game.time) {
                continue;
            }
            // A projectile that moves less than 1e-4 this frame cannot cross the plane and is
            // skipped.
            if (proj.velocity.length() * dt < 1.0e-4f) {
                continue;
            }
            for (Portal p : portals) {
                if (p.openness < 0.9f) {
                    continue;
                }
                Portal partner = partnerOf(p);
                if (partner == null || partner.openness < 0.9f) {
                    continue;
                }
                // Crossing the plane + end inside the opening (ellipse test).
                float dot = new Vector3f(proj.position).sub(p.position).dot(p.normal);
                float nextDot = dot + proj.velocity.dot(p.normal) * dt;
                if (dot < -0.05f || nextDot > 0.1f
                        || (dot <= nextDot && dot > 0.1f)) {
                    continue;
                }
                // Interpolate to the point where the plane is crossed.
                float frac = dot - nextDot > 1.0e-5f
                        ? Math.max(0f, Math.min(1f, dot / (dot - nextDot))) : 0f;
                Vector3f hitPos = new Vector3f(proj.position).fma(frac * dt, proj.velocity);
                float hx = hitPos.x - p.position.x;
                float hy = hitPos.y - p.position.y;
                float hz = hitPos.z - p.position.z;
                // Projectiles use the full HALF_WIDTH by HALF_HEIGHT ellipse, not the narrower one
                // in findPortalNear.
                float localRight = (hx * p.right.x + hy * p.right.y + hz * p.right.z)
                        / HALF_WIDTH;
                float localUp = (hx * p.up.x + hy * p.up.y + hz * p.up.z) / HALF_HEIGHT;
                if (localRight * localRight + localUp * localUp > 1.0f) {
                    continue;
                }
                Matrix4f transform = transformBetween(p, partner);
                proj.position.set(mapThrough(p, partner, hitPos,
                        PORTAL_DEPTH, new Vector3f()));
                // The velocity is rotated in place with no minimum exit speed, and a 0.25 s
                // cooldown is set.
                transform.transformDirection(proj.velocity);
                projectileCooldowns.put(proj.id, game.time + 0.25f);
                emitBurst(partner.position, partner.normal);
                game.playSound(Effects.SoundEvent.PORTAL_SPAWN,
                        partner.position, 0.5f, 1.6f);
                MpTestBot.log("portal_through projectile kind=" + proj.kind);
                // At most one portal per projectile per frame.
                break;
            }
        }
        // Every 300 frames, entries whose time has passed are pruned so the maps do not grow
        // without bound.
        if (game.frameCount % 300 == 0) {
            enemyCooldowns.values().removeIf(until -> until < game.time);
            projectileCooldowns.values().removeIf(until -> until < game.time);
        }
    }

    private void emitBurst(Vector3f pos, Vector3f normal) {
        // 24 sparks pushed 4 units out along the normal, spread by a phase stepping 0.26 per spark
        // and colored in PALETTE order.
        for (int i = 0; i < 24; i++) {
            int color = PALETTE[i % PALETTE.length];
            float phase = i * 0.26f;
            game.sparks.add(pos.x + normal.x * 0.2f, pos.y + normal.y * 0.2f,
                    pos.z + normal.z * 0.2f,
                    normal.x * 4.0f + (float) Math.cos(phase) * 3.0f,
                    normal.y * 4.0f + 2.0f + (float) Math.sin(phase * 1.7f) * 2.0f,
                    normal.z * 4.0f + (float) Math.sin(phase) * 3.0f, 0.6f, 0.12f,
                    color, 1.0f, 2.0f, 2.0f);
        }
    }

    // ---------------------------------------------------------------- effects

    /** Opening effects and sounds at both mouths, plus a message. */
    private void openPair(Portal a, Portal b) {
        // Runs on the host from spawnPair and on other sides from readState, so every side shows
        // the effects and the message.
        emitOpenBurst(a.position);
        emitOpenBurst(b.position);
        game.playSound(Effects.SoundEvent.PORTAL_OPEN, a.position, 1.1f, 0.9f);
        game.playSound(Effects.SoundEvent.PORTAL_OPEN, b.position, 1.1f, 0.9f);
        game.showMessage(Localization.rawText("bifrost.opens"));
    }

    private void closePortal(Portal p) {
        emitBurst(p.position, p.normal);
        game.playSound(Effects.SoundEvent.PORTAL_SPAWN, p.position, 0.7f, 0.65f);
    }

    private void emitOpenBurst(Vector3f center) {
        // 36 sparks in a rising column, from the center up to about 8.3 above it. Effects draw
        // from visualRandom while spawning draws from game.random, keeping the two sequences
        // apart.
        for (int i = 0; i < 36; i++) {
            float height = (i / 36.0f) * 8.5f;
            int color = PALETTE[i % PALETTE.length];
            game.sparks.add(center.x, center.y + height, center.z,
                    (game.visualRandom.nextFloat() - 0.5f) * 0.5f,
                    1.6f + game.visualRandom.nextFloat(),
                    (game.visualRandom.nextFloat() - 0.5f) * 0.5f,
                    1.1f, 0.16f, color, 1.0f, 1.2f, 1.6f);
        }
    }

    /** Rainbow palette for portal particles. */
    static final int[] PALETTE = {
            0xFF4A4A, 0xFF9A3A, 0xFFE04A, 0x5AFF6A, 0x4AD8FF, 0x6A7AFF, 0xC26AFF};
    private float ambientTimer;

    /** Streams of sparks along the plane of open portals. */
    private void emitAmbient(float dt) {
        // Fires every 0.05 s, adding one spark per portal within 60 of the player (3600 is 60
        // squared).
        ambientTimer -= dt;
        if (ambientTimer > 0.0f || portals.isEmpty()) {
            return;
        }
        ambientTimer = 0.05f;
        for (Portal p : portals) {
            if (p.position.distanceSquared(game.playerPosition) > 3600.0f) {
                continue;
            }
            double angle = game.visualRandom.nextDouble() * Math.PI * 2.0;
            // The spark lies on the opening's ellipse, scaled by openness, so a closed portal
            // emits at its center.
            float rx = (float) Math.cos(angle) * HALF_WIDTH * p.openness;
            float ry = (float) Math.sin(angle) * HALF_HEIGHT * p.openness;
            Vector3f pos = new Vector3f(p.position).fma(rx, p.right).fma(ry, p.up)
                    .fma(0.1f, p.normal);
            game.sparks.add(pos.x, pos.y, pos.z,
                    p.normal.x * 1.2f, p.normal.y * 1.2f + 0.6f, p.normal.z * 1.2f,
                    0.7f, 0.08f, PALETTE[game.visualRandom.nextInt(PALETTE.length)],
                    1.0f, -0.5f, 1.0f);
        }
    }

    void renderPortals() {
        // Portal frame as a ring of colored beam segments.
        for (Portal p : portals) {
            float openness = p.openness;
            // 45 points close a 44-segment ring. The first point only seeds prev, and the last one
            // repeats the first angle.
            int segments = 44;
            float phase = p.side * 0.5f + p.ownerId * 0.13f;
            // The ring pulses by up to 8% in size, with the two sides of a pair out of step.
            float pulse = 1.0f + 0.08f * (float) Math.sin(game.time * 5.0f + p.side * 2);
            Vector3f prev = null;
            for (int s = 0; s <= segments; s++) {
                double angle = 2.0 * Math.PI * s / segments;
                float ox = (float) Math.cos(angle) * 1.35f * openness * pulse;
                float oy = (float) Math.sin(angle) * 1.95f * openness * pulse;
                Vector3f cur = new Vector3f(p.position).fma(ox, p.right).fma(oy, p.up)
                        .fma(0.05f, p.normal);
                if (prev != null) {
                    // Hue advances around the ring and with time, offset per pair and per side by
                    // phase.
                    int band = hueToRgb(phase + (s - 0.5f) / segments + game.time * 0.15f);
                    float cr = Game.redChannel(band);
                    float cg = Game.greenChannel(band);
                    float cb = Game.blueChannel(band);
                    game.blockRenderer.addSegmentDefault(prev.x, prev.y, prev.z, cur.x, cur.y, cur.z,
                            0.20f, cr, cg, cb, 1.5f);
                    // Pale outer line around the color band.
                    Vector3f outerA = new Vector3f(prev).sub(p.position).mul(1.08f).add(p.position);
                    Vector3f outerB = new Vector3f(cur).sub(p.position).mul(1.08f).add(p.position);
                    game.blockRenderer.addSegmentDefault(outerA.x, outerA.y, outerA.z, outerB.x, outerB.y, outerB.z,
                            0.08f, 1.0f, 0.98f, 0.9f, 1.2f);
                }
                prev = cur;
            }
            // Glow marker above the opening, tinted by the owner's color.
            float[] tint = RemotePlayer.tintFor(p.ownerId);
            // The marker floats 2.2 along up at full openness and sinks into the center while
            // opening.
            Vector3f core = new Vector3f(p.position).fma(2.2f * openness,
                    p.up).fma(0.06f, p.normal);
            game.blockRenderer.addBox(core.x, core.y, core.z, 0.34f, 0.34f, 0.34f,
                    game.time, Math.min(1f, tint[0]), Math.min(1f, tint[1]),
                    Math.min(1f, tint[2]), 1.2f);
        }
    }

    /** Cheap hue→RGB (for the color wave of the frames). */
    static int hueToRgb(float hue) {
        // h is the fractional part of the hue. Example: h = 0 gives r = 1, g = 0, b = 0, or
        // 0xFF0000; h = 1/3 gives 0x00FF00.
        float h = hue - (float) Math.floor(hue);
        float r = Math.max(0f, Math.min(1f, Math.abs(h * 6f - 3f) - 1f));
        float g = Math.max(0f, Math.min(1f, 2f - Math.abs(h * 6f - 2f)));
        float b = Math.max(0f, Math.min(1f, 2f - Math.abs(h * 6f - 4f)));
        return (int) (r * 255f) << 16 | (int) (g * 255f) << 8 | (int) (b * 255f);
    }

    void renderGlow() {
        for (Portal p : portals) {
            // Only portals within 70 of the player queue a glow point, placed 0.8 in front of the
            // plane.
            if (p.position.distanceSquared(game.playerPosition) < 70.0f * 70.0f) {
                SparkField.queueTintedPoint(p.position.x + p.normal.x * 0.8f,
                        p.position.y + p.normal.y * 0.8f,
                        p.position.z + p.normal.z * 0.8f,
                        7.0f, hueToRgb(game.time * 0.1f + p.side * 0.5f),
                        1.6f * p.openness);
            }
        }
    }

    /**
     * Renders the view through the nearest visible portals into their openings,
     * then draws the opening of every portal.
     */
    void renderView(Matrix4f view, Matrix4f projection, Matrix4f viewProj,
                    Vector3f eye, float dt) {
        if (portals.isEmpty()) {
            return;
        }
        // Created on first use, when renderView is first called with portals present.
        if (renderer == null) {
            renderer = new PortalRenderer();
        }
        // Rank drawable portals by distance - the two nearest get the full view,
        // the rest only their opening.
        List<Portal> visible = new ArrayList<>();
        for (Portal p : portals) {
            Portal partner = partnerOf(p);
            // A view is drawn only for portals at least 0.3 open with a 0.3-open partner, with the
            // eye more than 0.05 in front, within 120, and inside the frustum.
            if (partner == null || p.openness < 0.3f || partner.openness < 0.3f) {
                continue;
            }
            if (new Vector3f(eye).sub(p.position).dot(p.normal) <= 0.05f) {
                continue;
            }
            if (p.position.distanceSquared(eye) > 120.0f * 120.0f
                    || !isInFrustum(viewProj, p)) {
                continue;
            }
            visible.add(p);
        }
        visible.sort((p1, p2) -> Float.compare(p1.position.distanceSquared(eye),
                p2.position.distanceSquared(eye)));
        // slots maps a list index to a pass number, 0 or 1, or -1 when no view was rendered for
        // that portal.
        int[] slots = new int[portals.size()];
        Arrays.fill(slots, -1);
        // Offscreen views are half the window size, but never smaller than 64.
        int maxWidth = Math.max(64, game.width / 2);
        int maxHeight = Math.max(64, game.height / 2);
        for (int i = 0; i < Math.min(2, visible.size()); i++) {
            Portal p = visible.get(i);
            Portal partner = partnerOf(p);
            Matrix4f basis = transformBetween(p, partner);
            Matrix4f camera = PortalRenderer.buildCameraMatrix(projection,
                    p.position, partner.position, basis, new Matrix4f());
            // The eye's offset from the entry is rotated by the basis and moved to the partner,
            // placing the virtual eye behind the exit.
            Vector3f localEye = new Vector3f(eye).sub(p.position);
            basis.transformDirection(localEye).add(partner.position);
            // The oblique clip plane sits 0.02 in front of the partner, so the exit wall itself
            // does not block the view.
            Matrix4f clip = PortalRenderer.obliqueClipProjection(view, camera, partner.normal,
                    new Vector3f(partner.position).fma(0.02f, partner.normal),
                    new Matrix4f());
            Matrix4f portalView = new Matrix4f(clip).mul(camera);
            renderer.beginPass(i, maxWidth, maxHeight);
            // The sky is the fog colour the frame clears to.
            org.lwjgl.opengl.GL33.glClearColor(Camera.fogColor[0], Camera.fogColor[1], Camera.fogColor[2], 1f);
            org.lwjgl.opengl.GL33.glClear(org.lwjgl.opengl.GL33.GL_COLOR_BUFFER_BIT);
            game.worldRenderer.drawWorld(portalView, localEye);
            game.blockRenderer.drawScene(portalView, localEye, true);
            renderer.endPass();
            slots[portals.indexOf(p)] = i;
        }
        // Every portal's opening is drawn, including those without a rendered view and those
        // without a partner, which are passed slot -1.
        for (int i = 0; i < portals.size(); i++) {
            Portal p = portals.get(i);
            Portal partner = partnerOf(p);
            float phase = p.side * 0.5f + p.ownerId * 0.13f;
            // Push the plane slightly forward to avoid z-fighting with the surface.
            Vector3f center = new Vector3f(p.position).fma(0.01f, p.normal);
            renderer.drawPortal(partner == null ? -1 : slots[i], viewProj, center,
                    p.right, p.up, HALF_WIDTH, HALF_HEIGHT, dt, p.openness, phase);
        }
    }

    private static boolean isInFrustum(Matrix4f m, Portal p) {
        // A new intersection object is built per call. The 2.35 radius covers the opening's
        // corners, whose half diagonal is about 2.23.
        FrustumIntersection frustum = new FrustumIntersection(m);
        return frustum.testSphere(p.position.x, p.position.y, p.position.z, 2.35f);
    }

    private PortalRenderer renderer;

    void drawOverlay(Canvas canvas, float dt) {
    }

    /** Test hook driven by system properties: forces a spawn at the configured frame. */
    private void forceTestSpawn(float dt) {
        // Acts only on the exact configured frame and only on the host.
        elapsed += dt;
        if (game.frameCount - PORTAL_TEST_FRAME != 0 || !isActive()) {
            return;
        }
        // Zeroing the timer makes the next updateSpawnTimer spawn, if spawning is enabled.
        spawnTimer = 0.0f;
        if (PORTAL_TEST_WALLS_MODE) {
            // In walls mode up to three spawnPair calls are made, stopping once any portal exists.
            for (int i = 0; i < 3 && portals.isEmpty(); i++) {
                spawnPair();
            }
        }
        System.out.println("Bifrost test: forcing an immediate spawn at frame " + PORTAL_TEST_FRAME);
    }

    String describe() {
        // Counts individual portals, not pairs.
        return portals.size() + " portals";
    }
}
