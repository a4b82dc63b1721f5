package org.example.hud;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BiFunction;

import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.BlockBatchRenderer;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The moored longship: a vehicle with five seats (index 0 is the helm,
 * 1-4 are cannons), boarded by walking up to a free seat.
 *
 * The ship is moored next to a carved pier when a world is loaded. The
 * authority (offline player or host) simulates the ship and owns the seat
 * roster; other clients blend toward the streamed snapshot, send their helm
 * input and seat requests, and predict their own cannon shots.
 *
 * Debug: {@code -Dcragnarok.shipTest=N} auto-boards the local player at the
 * helm after tick N and moves to cannon 2 after 600 more ticks;
 * {@code -Dcragnarok.shipCam=D} supplies an orbit camera at distance D.
 */
final class Longship {

    /** Hull length along the keel. */
    static final float SHIP_LENGTH = 17.0f;
    /** Full hull width at midships. */
    static final float BEAM = 4.8f;
    /** Forward target speed at full helm. */
    static final float MAX_FORWARD_SPEED = 13.0f;
    /** Speed change per second. */
    static final float ACCELERATION = 3.2f;
    /** Turn rate at full helm. */
    static final float TURN_RATE = 0.5f;
    /** Distance within which a free seat can be boarded. */
    static final float BOARD_RANGE = 5.5f;

    /** Seats: 0 = helm, 1-4 = cannons. */
    static final int SEAT_COUNT = 5;
    /** Seat index of the helm. */
    static final int NO_SEAT = 0;

    /**
     * Seat positions in model space: (lateral, +x starboard / -x port,
     * height above the waterline, along the keel toward the prow).
     * Index 0 is the helm, 1-4 are the cannons.
     */
    static final float[][] CANNON_POSITIONS = {
            {0.6f, 0.45f, -6.3f},
            {-1.3f, 0.45f, 3.2f},
            {1.3f, 0.45f, 3.2f},
            {-1.3f, 0.45f, -2.2f},
            {1.3f, 0.45f, -2.2f}
    };

    /** Tick after which the ship test boards automatically, or -1 when off. */
    static final int SHIP_TEST_SEAT = Integer.getInteger("cragnarok.shipTest", -1);
    /** Orbit distance of the debug ship camera, 0 when off. */
    private static final float SHIP_CAM_DISTANCE = Float.parseFloat(System.getProperty("cragnarok.shipCam", "0"));

    private final Game game;
    /** True once the ship has found a mooring in the current world. */
    boolean moored;
    private World level;

    // --- authoritative / local kinematics ---
    float shipX;
    float shipZ;
    float yaw;
    /** Forward speed (m/s) and turn rate (rad/s). */
    float speed;
    float turnRate;
    /** Accumulated oar phase. */
    float travel;

    // --- presentation targets (non-authoritative clients smooth toward streamed poses) ---
    private float targetX;
    private float targetZ;
    private float targetYaw;
    private boolean hasSynced;

    /** Crew roster, index == seat: the player id in each seat, or -1. */
    final int[] seatOccupants = new int[SEAT_COUNT];

    /** The seat the local player sits in, or -1. */
    int seatIndex = -1;

    // --- helm input and timers ---
    private float rudder;
    private float throttle;
    private float inputHold;
    private float syncTimer;
    private float cannonSyncTimer;
    private float impactCooldown;
    private float testTime;
    /** Reload clocks, index = seat. */
    private final float[] cannonCooldowns = new float[SEAT_COUNT];

    /** Mooring point on the pier; leaving the ship returns the player here. */
    private final Vector3f mooringPoint = new Vector3f();
    private float anchorX;
    private float anchorZ;
    private float anchorYaw;
    private float seatTime;
    private float idleTime;
    private float autoCaptainTimer;

    Longship(Game game) {
        this.game = game;
        Arrays.fill(seatOccupants, -1);
    }

    /** True when this instance simulates the ship itself: offline, or not a network client. */
    boolean isRemote() {
        // Offline, this returns true and the ship is simulated locally.
        return game.network == null || !game.network.isConnected();
    }

    // ==========================================================
    // Mooring: open water around the hull, shore on one side,
    // and a pier laid from the hull to the shore.
    // ==========================================================

    void findMooring(World world) {
        level = world;
        moored = false;
        seatIndex = -1;
        Arrays.fill(seatOccupants, -1);
        turnRate = 0;
        speed = 0;
        // No ship in open-sky biomes or hell; a world without land gives the searches below no shore.
        if (world.preset.hasOpenSky() || world.preset == WorldPreset.HELL) return;

        float seaY = world.waterLevel * World.CELL_SIZE;

        // 1. Prefer the world's mooring site, on whichever side has shore.
        if (world.mooringSite != null) {
            // Shore is looked for on both sides of the mooring site, along the site's starboard
            // axis, from 3 m to 27 m in 0.5 m steps. The pier is laid from 0.3 m past the start of
            // the scan to 1.5 m beyond the first land hit.
            float sx = world.mooringSite[0], sz = world.mooringSite[1], syaw = world.mooringSite[2];
            float cx = (float) Math.cos(syaw), cz = (float) Math.sin(syaw);
            for (int side = -1; side <= 1 && !moored; side += 2) {
                float shore = 3f, land = -1f;
                for (float t = shore; t < shore + 24f; t += 0.5f) {
                    float x = sx + cx * side * t, z = sz + cz * side * t;
                    if (world.isSolid(x, seaY + 0.2f, z) || world.heightAt(x, z) > seaY - 0.1f) {
                        land = t;
                        break;
                    }
                }
                if (land < 0) continue;
                // A site whose hull area is not open water is tried on the other side. If both
                // sides fail, the search around the spawn runs instead.
                if (!isClearHull(world, sx, sz, syaw, seaY, 1.0f)) continue;
                carvePier(world, sx, sz, cx * side, cz * side, shore + 0.3f, land + 1.5f, seaY);
                shipX = anchorX = sx; shipZ = anchorZ = sz; yaw = anchorYaw = syaw;
                targetX = shipX; targetZ = shipZ; targetYaw = yaw;
                mooringPoint.set(sx + cx * side * (shore + 0.6f), seaY + 1.1f,
                        sz + cz * side * (shore + 0.6f));
                moored = true;
            }
            if (moored) return;
            // A site the hull can't be cleared at falls through to the
            // generic search below.
        }

        // 2. Search rings around the spawn for open water around the hull
        //    with shore toward the spawn.
        search:
        for (float radius = world.spawnRadius + 12f; radius < 210f; radius += 4f) {
            // 72 steps put a candidate every 5 degrees around the ring. Rings grow by 4 m from
            // spawnRadius + 12 and stop below 210 m.
            for (int step = 0; step < 72; step++) {
                double angle = step * Math.PI * 2 / 72;
                float x = world.spawnX + (float) Math.cos(angle) * radius;
                float z = world.spawnZ + (float) Math.sin(angle) * radius;
                // With yaw = angle + PI, the starboard axis (cos yaw, sin yaw) points back toward
                // the spawn. The pier therefore leaves the starboard side, along pierX/pierZ.
                float yaw = (float) (angle + Math.PI);
                if (!isClearHull(world, x, z, yaw, seaY, 1.0f)) continue;
                float sx = (float) Math.sin(yaw), sz = (float) -Math.cos(yaw);
                float bx = (float) Math.cos(angle), bz = (float) Math.sin(angle);
                // The hull must also clear 14 m ahead and astern, 12 m further out, and 24 m out
                // across the ring, so the ship has open water to leave in.
                if (!isClearHull(world, x + sx * 14f, z + sz * 14f, yaw, seaY, 1.0f)
                        || !isClearHull(world, x - sx * 14f, z - sz * 14f, yaw, seaY, 1.0f)
                        || !isClearHull(world, x + bx * 12f, z + bz * 12f, yaw, seaY, 1.0f)
                        || !isClearHull(world, x + bx * 24f, z + bz * 24f, yaw + 1.57f, seaY, 1.0f)) continue;

                // Walk toward the spawn until the shore is reached.
                float pierX = (float) -Math.cos(angle), pierZ = (float) -Math.sin(angle);
                float inland = 3f, land = -1f;
                for (float t = inland; t < inland + 24f; t += 0.5f) {
                    float px = x + pierX * t, pz = z + pierZ * t;
                    if (world.isSolid(px, seaY + 0.2f, pz) || world.heightAt(px, pz) > seaY - 0.1f) {
                        land = t;
                        break;
                    }
                }
                if (land < 0) continue;

                carvePier(world, x, z, pierX, pierZ, inland + 0.3f, land + 1.5f, seaY);
                anchorX = shipX = x;
                anchorZ = shipZ = z;
                anchorYaw = this.yaw = yaw;
                targetX = shipX; targetZ = shipZ; targetYaw = this.yaw;
                mooringPoint.set(x + pierX * (inland + 0.6f), seaY + 1.1f, z + pierZ * (inland + 0.6f));
                moored = true;
                System.out.printf(Locale.ROOT, "Longship: moored at (%.1f, %.1f), pier %.0f m%n",
                        x, z, (land - inland));
                break search;
            }
        }
    }

    /** True when the hull outline floats at {@code seaY} in open water. */
    private boolean isClearHull(World world, float x, float z, float yaw, float seaY, float shipY) {
        float fx = (float) Math.sin(yaw), fz = (float) -Math.cos(yaw);
        float rx = (float) Math.cos(yaw), rz = (float) Math.sin(yaw);
        for (float ahead = -8.5f; ahead <= 8.5f; ahead += 1.5f) {
            for (float side = -2.4f; side <= 2.4f; side += 1.2f) {
                float px = x + fx * ahead + rx * side;
                float pz = z + fz * ahead + rz * side;
                if (world.isSolid(px, seaY + 0.3f, pz) || world.isSolid(px, seaY + 1.5f, pz)) return false;
                // Too shallow under the keel.
                if (world.isSolid(px, seaY - shipY, pz)) return false;
                // Needs water under the hull unless the global water level is higher.
                if (!world.isWater(px, seaY - 0.25f, pz) && !(PlayerController.waterLevel > seaY)) return false;
            }
        }
        return true;
    }

    /** Lays the pier from the hull toward the shore, with posts down to the floor. */
    private void carvePier(World world, float sxOrigin, float szOrigin, float inx, float inz,
                           float from, float to, float seaY) {
        int savedGen = world.editCount;
        long savedSeed = world.editHash;
        boolean savedSuppress = world.frozen;
        // Every machine carves the pier itself, so its tiles are not kept for sending. The edit
        // count, the edit hash and the flag are restored at the end, so the world keeps the values
        // it had before carving.
        world.frozen = false;
        int topY = World.toBlock(seaY + 0.25f);
        float sideX = -inz, sideZ = inx;
        for (float t = from; t <= to; t += 0.4f)
            for (float s = -1.0f; s <= 1.0f; s += 0.4f) {
                int ix = World.toBlock(sxOrigin + inx * t + sideX * s);
                int iz = World.toBlock(szOrigin + inz * t + sideZ * s);
                // Pier tiles only replace empty or transparent tiles at deck height, so solid
                // blocks of the shore stay.
                if (world.getTile(ix, topY, iz) == 0 || TileTypes.transparent[world.getTile(ix, topY, iz)])
                    world.setTile(ix, topY, iz, (byte) 6);
            }
        // Posts down to whatever floor is there.
        for (float t = from; t <= to; t += 3f)
            for (int side = -1; side <= 1; side += 2) {
                int ix = World.toBlock(sxOrigin + inx * t + sideX * side * 1.1f);
                int iz = World.toBlock(szOrigin + inz * t + sideZ * side * 1.1f);
                // Each post runs from two tiles above the deck down at most 12 tiles, stopping at
                // y 0. Below the deck it stops at the first tile with colors.
                for (int y = topY + 2; y > topY - 12 && y > 0; y--) {
                    int tile = world.getTile(ix, y, iz);
                    if (y < topY && TileTypes.hasColors[tile]) break;
                    world.setTile(ix, y, iz, (byte) 6);
                }
            }
        world.editCount = savedGen;
        world.editHash = savedSeed;
        world.frozen = savedSuppress;
    }

    /** Clears all seats and returns the ship to its mooring. */
    void resetSeats() {
        // The pose goes back to the anchor only when a mooring exists. Otherwise just the seats
        // and motion are cleared.
        Arrays.fill(seatOccupants, -1);
        seatIndex = -1;
        turnRate = 0f;
        speed = 0f;
        if (moored) {
            shipX = targetX = anchorX;
            shipZ = targetZ = anchorZ;
            yaw = targetYaw = anchorYaw;
        }
    }

    // ==========================================================
    // Simulation
    // ==========================================================

    /** Water level the hull floats at: the world's sea level or the global water level, whichever is higher. */
    float getWaterLevel() {
        // The water level is the higher of the world's sea level and the global water level.
        return Math.max(game.world.waterLevel * World.CELL_SIZE, PlayerController.waterLevel);
    }

    /** World position of a model-space point under the current ship pose. */
    Vector3f toWorld(float lateral, float height, float aheadZ, Vector3f out) {
        float fx = (float) Math.sin(yaw), fz = (float) -Math.cos(yaw);
        float rx = (float) Math.cos(yaw), rz = (float) Math.sin(yaw);
        return out.set(
                shipX + rx * lateral + fx * aheadZ,
                getWaterLevel() + bobOffset() + height,
                shipZ + rz * lateral + fz * aheadZ);
    }

    private float bobOffset() {
        // Swell of ±0.12 m with a period of about 5.7 s. toWorld and render both add it.
        return (float) Math.sin(game.time * 1.1f) * 0.12f;
    }

    /**
     * Per-frame: seat roster and physics on the authority, pose blending and
     * helm input on clients. Holding the seated player is done in {@link #holdSeat}.
     */
    void update(float dt, boolean simulate) {
        // Re-find the mooring whenever the world is swapped.
        if (game.world != level) findMooring(game.world);
        if (!moored) return;

        if (simulate) {
            impactCooldown -= dt;
            for (int seat = 0; seat < SEAT_COUNT; seat++) cannonCooldowns[seat] -= dt;

            if (isRemote()) {
                // --- authority: drop occupants that left or died ---
                for (int seat = 0; seat < SEAT_COUNT; seat++) {
                    int occupant = seatOccupants[seat];
                    if (occupant < 0) continue;
                    boolean seated;
                    if (occupant == game.localPlayerId()) {
                        // The local occupant keeps his seat only while his seatIndex still
                        // matches, his health is above zero and the window has focus.
                        seated = seatIndex == seat
                                && game.player.health > 0 && game.isFocused();
                    } else {
                        RemotePlayer unit = game.network != null ? game.network.getPlayer(occupant) : null;
                        seated = unit != null && unit.isAlive();
                    }
                    if (!seated) seatOccupants[seat] = -1;
                }

                // The local player at the helm steers directly.
                if (seatOccupants[0] == game.localPlayerId() && seatIndex == NO_SEAT) {
                    // forwardInput (W/S) goes into rudder and steerInput (D/A) into throttle.
                    // stepPhysics reads rudder as the speed command and throttle as the turn
                    // command, and message 8 carries them in the same order.
                    rudder = forwardInput();
                    throttle = steerInput();
                    inputHold = 0f;
                }

                // Helm input expires when nobody is at the helm or it goes stale.
                inputHold += dt;
                // Remote helm input must be refreshed by a message 8 within 0.6 s. At the 20/s
                // send rate, about a dozen lost messages in a row stop the ship.
                if (seatOccupants[NO_SEAT] < 0 || inputHold > 0.6f) {
                    rudder = 0f;
                    throttle = 0f;
                }
                stepPhysics(dt);

                // Broadcast the snapshot ten times a second when online.
                if (game.isOnline()) {
                    syncTimer -= dt;
                    if (syncTimer <= 0) {
                        syncTimer = 0.1f;
                        game.network.broadcast(buildSnapshot());
                    }
                }
            } else {
                // --- client: blend toward the streamed pose ---
                if (shipX != targetX || shipZ != targetZ) {
                    // Blend at 8 per second, capped at 1. More than 12 m of combined x/z error
                    // snaps straight to the target.
                    float blend = Math.min(1, dt * 8);
                    float error = Math.abs(targetX - shipX) + Math.abs(targetZ - shipZ);
                    if (error > 12) {
                        shipX = targetX;
                        shipZ = targetZ;
                    }
                    shipX += (targetX - shipX) * blend;
                    shipZ += (targetZ - shipZ) * blend;
                    // wrapAngle takes the short way round, so a target just across the PI seam
                    // does not spin the ship the long way.
                    yaw += wrapAngle(targetYaw, yaw) * blend;
                }
                // Dead reckoning between snapshots.
                shipX += (float) Math.sin(yaw) * speed * dt * 0.5f;
                shipZ += (float) -Math.cos(yaw) * speed * dt * 0.5f;

                // At the helm: send the helm input at ~20/s.
                if (seatIndex == NO_SEAT) {
                    cannonSyncTimer -= dt;
                    if (cannonSyncTimer <= 0) {
                        cannonSyncTimer = 0.05f;
                        // The helm input is sent as signed bytes of -100..100, matching case 8 of
                        // handleEvent.
                        game.network.send(GameSession.buildMessage(8)
                                .writeByte(Math.round(forwardInput() * 100))
                                .writeByte(Math.round(steerInput() * 100)));
                    }
                }

                // The authority did not grant (or revoked) our seat.
                if (seatIndex >= 0 && seatOccupants[seatIndex] != game.localPlayerId() && seatTime > 1f)
                    leaveSeat(false);
            }
            seatTime += dt;
            // Oars stroke only above 0.3 m/s. travel counts strokes, at 0.6 + 0.35 * |speed| per
            // second, so 5.15 at full speed.
            travel += dt * (0.6f + Math.abs(speed) * 0.35f) * (Math.abs(speed) > 0.3f ? 1 : 0);
            if (SHIP_TEST_SEAT >= 0 && game.settings.devOptions) runShipTest(dt);
        }
    }

    private float forwardInput() {
        if (SHIP_TEST_SEAT >= 0 && game.settings.devOptions)
            return autoCaptainTimer > 0 ? -1 : 1;
        // W / S
        return (game.input.isKeyDown(GLFW.GLFW_KEY_W) ? 1 : 0) - (game.input.isKeyDown(GLFW.GLFW_KEY_S) ? 1 : 0);
    }

    private float steerInput() {
        if (SHIP_TEST_SEAT >= 0 && game.settings.devOptions) {
            // Steer toward the longest clear run ahead.
            float bestOffset = 0f;
            float bestScore = -1f;
            for (float offset : new float[]{0f, -0.6f, 0.6f, -1.2f, 1.2f, -2.0f, 2.0f}) {
                float trialYaw = yaw + offset;
                float clear = 0f;
                for (float d = 4f; d <= 24f; d += 4f) {
                    float tx = shipX + (float) Math.sin(trialYaw) * d;
                    float tz = shipZ - (float) Math.cos(trialYaw) * d;
                    if (!canMoveTo(tx, tz, trialYaw)) break;
                    clear += 1f;
                }
                float score = clear - Math.abs(offset) * 0.3f;
                if (score > bestScore) {
                    bestScore = score;
                    bestOffset = offset;
                }
            }
            return Math.clamp(bestOffset, -1f, 1f);
        }
        // D / A
        return (game.input.isKeyDown(GLFW.GLFW_KEY_D) ? 1 : 0) - (game.input.isKeyDown(GLFW.GLFW_KEY_A) ? 1 : 0);
    }

    /**
     * Boat model: helm input sets a target speed and turn rate; both ramp
     * over time, and the hull bounces back when it runs into something.
     */
    private void stepPhysics(float dt) {
        // Forward helm aims for 13 m/s. Reverse aims for 35% of that, 4.55 m/s astern.
        float targetSpeed = rudder > 0 ? MAX_FORWARD_SPEED : rudder < 0 ? -MAX_FORWARD_SPEED * 0.35f : 0;
        // Drops in speed are capped at 3.2 m/s per second. Rises get the same cap with helm input
        // and 60% of it (1.92) when coasting, so drifting back up from astern toward zero is
        // slower.
        speed += Math.clamp(targetSpeed - speed,
                -ACCELERATION * dt, ACCELERATION * dt * (rudder != 0 ? 1.0f : 0.6f));
        // Turning is weaker at low speed. At rest the target is 35% of TURN_RATE, and the full
        // rate is reached at 3.9 m/s, where 0.35 + 3.9/6 = 1.
        float targetTurn = throttle * TURN_RATE * Math.min(1.0f, 0.35f + Math.abs(speed) / 6.0f);
        turnRate += (targetTurn - turnRate) * Math.min(1, dt * 2.0f);

        float newYaw = yaw + turnRate * dt;
        float newX = shipX + (float) Math.sin(newYaw) * speed * dt;
        float newZ = shipZ + (float) -Math.cos(newYaw) * speed * dt;

        if (canMoveTo(newX, newZ, newYaw)) {
            shipX = newX;
            shipZ = newZ;
            yaw = newYaw;
        } else {
            // The impact sound plays only above 2 m/s and at most every 0.8 s. It comes from the
            // bow or stern, depending on the direction of travel.
            if (impactCooldown <= 0 && Math.abs(speed) > 2.0f) {
                Vector3f strike = toWorld(0, 0.5f, Math.signum(speed) * SHIP_LENGTH / 2, new Vector3f());
                game.playSound(Effects.SoundEvent.PROP_WOOD, strike, 1.0f, 0.6f);
                impactCooldown = 0.8f;
            }
            // On contact the hull rebounds at a quarter of its speed, reversed. It then tries to
            // turn in place, and the turn rate is damped when even that is blocked.
            speed *= -0.25f;
            if (canMoveTo(shipX, shipZ, newYaw)) {
                yaw = newYaw;
            } else {
                turnRate *= 0.3f;
            }
        }

        // Ship test: back off for a while when stuck.
        if (SHIP_TEST_SEAT >= 0 && game.settings.devOptions) {
            autoCaptainTimer -= dt;
            idleTime = Math.abs(speed) < 0.5f && rudder != 0 ? idleTime + dt : 0f;
            if (idleTime > 1.0f) {
                autoCaptainTimer = 2.5f;
                idleTime = 0f;
            }
        }
    }

    /** Waterline collision: the hull footprint, tapered toward bow and stern. */
    private boolean canMoveTo(float x, float z, float yaw) {
        World w = game.world;
        float seaY = getWaterLevel();
        float fx = (float) Math.sin(yaw), fz = (float) -Math.cos(yaw);
        float rx = (float) Math.cos(yaw), rz = (float) Math.sin(yaw);
        for (float ahead = -8.5f; ahead <= 8.5f; ahead += 2f) {
            for (float side = -2.4f; side <= 2.4f; side += 2.4f) {
                // The footprint narrows from the full 2.4 m half-width at midships to 30% at the
                // ends. At 8.5 m ahead the half-width is 2.4 * 0.3 = 0.72.
                float t = 1.0f - Math.abs(ahead) / 8.5f * 0.7f; // hull tapers
                float px = x + fx * ahead + rx * side * t;
                float pz = z + fz * ahead + rz * side * t;
                // A point is blocked by solid terrain 0.3 above or 0.35 below the water level, so
                // shallows stop the hull as well as walls.
                if (w.isSolid(px, seaY + 0.3f, pz) || w.isSolid(px, seaY - 0.35f, pz)) return false;
            }
        }
        return true;
    }

    // ==========================================================
    // Boarding
    // ==========================================================

    /**
     * Boards the nearest free seat in range, or leaves the current seat.
     * Returns true when the interaction was consumed.
     */
    boolean interact() {
        if (!moored || !game.isFocused() || game.player.health <= 0
                || game.player.isRolling()) return false;

        if (seatIndex >= 0) {
            leaveSeat(true);
            return true;
        }

        int best = -1;
        float bestDist = BOARD_RANGE * BOARD_RANGE;
        Vector3f point = new Vector3f();
        for (int seat = 0; seat < SEAT_COUNT; seat++) {
            // Only free seats are candidates. Starting bestDist at the squared range keeps the
            // seat strictly within 5.5 m, and the nearest one wins.
            if (seatOccupants[seat] >= 0) continue;
            float[] position = CANNON_POSITIONS[seat];
            float dist = toWorld(position[0], position[1], position[2], point).distanceSquared(game.player.position);
            if (dist < bestDist) {
                bestDist = dist;
                best = seat;
            }
        }
        if (best < 0) return false;
        seatPlayer(best);
        return true;
    }

    private void seatPlayer(int seat) {
        if (isRemote()) {
            // On the authority a seat taken in the meantime is refused silently, and seatIndex
            // stays -1.
            if (seatOccupants[seat] >= 0) return;
            seatOccupants[seat] = game.localPlayerId();
            onSeatTaken(seat);
        } else {
            // Optimistic: the authority grants the seat through the snapshot.
            game.network.send(GameSession.buildMessage(7)
                    .writeByte(seat).writeVector3f(game.player.position));
            onSeatTaken(seat);
        }
    }

    private void onSeatTaken(int seat) {
        seatIndex = seat;
        seatTime = 0f;
        game.player.stopPull();
        game.audio.play(Effects.SoundEvent.PROP_WOOD, 0.6f, 0.9f);
        game.showMessage(org.example.Localization.rawText(seat == NO_SEAT ? "ship.helm" : "ship.cannon"));
        Log.write("ship seat " + seat);
    }

    void leaveSeat(boolean dismount) {
        int seat = seatIndex;
        if (seat < 0) return;
        seatIndex = -1;
        if (isRemote()) {
            seatOccupants[seat] = -1;
        } else {
            game.network.send(GameSession.buildMessage(7)
                    .writeByte(-1).writeVector3f(game.player.position));
        }
        game.shake = 0.5f;
        // Without dismount, the player is left where the seat held him.
        if (!dismount) return;
        // Step off onto the pier, or beside the seat when the ship has sailed away.
        Vector3f seatPoint = toWorld(CANNON_POSITIONS[seat][0], CANNON_POSITIONS[seat][1], CANNON_POSITIONS[seat][2], new Vector3f());
        // Near the mooring, a dismounting player goes back onto the pier. Otherwise he is put 3.6
        // m out on the seat's side, past the 2.4 m half-width, with a 6 m/s upward hop.
        if (mooringPoint.distance(seatPoint) < 12f) {
            game.player.position.set(mooringPoint);
        } else {
            float side = CANNON_POSITIONS[seat][0] >= 0 ? 1 : -1;
            game.player.position.set(toWorld(side * 3.6000001f, 0.4f, CANNON_POSITIONS[seat][2], new Vector3f()));
        }
        game.player.velocity.set(0, 6.0f, 0);
        game.player.resetAbilities();
    }

    // ==========================================================
    // Seat held: the ship carries the player.
    // ==========================================================

    /** True while this client sits in a ship seat. */
    boolean isSeated() {
        return seatIndex >= 0;
    }

    void holdSeat(float dt) {
        PlayerController player = game.player;
        // Precondition: seatIndex >= 0. The ship carries the player each frame at the seat point,
        // moving with the ship's velocity.
        toWorld(CANNON_POSITIONS[seatIndex][0], CANNON_POSITIONS[seatIndex][1], CANNON_POSITIONS[seatIndex][2], player.position);
        player.velocity.set((float) Math.sin(yaw) * speed, 0, (float) -Math.cos(yaw) * speed);
        player.onGround = true;
        player.rollTimeLeft = 0;

        // The helm does not fire, so the cannon handling below applies only to seats 1-4.
        if (seatIndex == NO_SEAT) return;

        game.shake = Math.max(game.shake, 0.6f);
        game.refreshHud();

        boolean fire = game.input.wasPressed(0)
                || (SHIP_TEST_SEAT >= 0 && game.settings.devOptions && (int) (testTime * 1.2f) != (int) ((testTime - dt) * 1.2f));
        // The local reload is 1.1 s. This guards both the authority's own shots and the shots a
        // client predicts.
        if (fire && cannonCooldowns[seatIndex] <= 0) {
            cannonCooldowns[seatIndex] = 1.1f;
            Vector3f aim = player.getAimDirection(new Vector3f());
            if (isRemote()) {
                fireCannon(seatIndex, aim, game.localPlayerId());
            } else {
                // Predict the muzzle effects locally; the authority spawns the shot.
                game.network.send(GameSession.buildMessage(9)
                        .writeByte(seatIndex).writeVector3f(aim));
                spawnMuzzleEffects(seatIndex, aimCannon(seatIndex, aim));
            }
            game.recoil += 0.35f;
            game.cameraRig.kick(0, -0.4f);
        }
    }

    // ==========================================================
    // Cannons
    // ==========================================================

    /** Clamps an aim vector to the cannon's arc (yaw ±1.22 rad, pitch -0.2..0.65 rad). */
    Vector3f aimCannon(int seat, Vector3f rawAim) {
        float starboard = CANNON_POSITIONS[seat][0] >= 0 ? 1 : -1;
        // The gun points outboard on its side of the hull.
        float fx = (float) Math.cos(yaw) * starboard, fz = (float) Math.sin(yaw) * starboard;
        float rx = (float) Math.sin(yaw), rz = (float) -Math.cos(yaw);
        float aimXZ = (float) Math.hypot(rawAim.x, rawAim.z);
        // A straight-up or straight-down aim has no horizontal part and falls back to pointing
        // outboard.
        float aimDx = aimXZ < 1e-3f ? fx : rawAim.x / aimXZ;
        float aimDz = aimXZ < 1e-3f ? fz : rawAim.z / aimXZ;
        // Yaw is held within 1.22 rad of outboard and pitch within -0.2..0.65 rad. The result is a
        // unit vector.
        float yawOff = Math.clamp((float) Math.atan2(aimDx * rx + aimDz * rz, aimDx * fx + aimDz * fz), -1.22f, 1.22f);
        float dirX = fx * (float) Math.cos(yawOff) + rx * (float) Math.sin(yawOff);
        float dirZ = fz * (float) Math.cos(yawOff) + rz * (float) Math.sin(yawOff);
        float pitch = Math.clamp((float) Math.atan2(rawAim.y, Math.max(1e-3f, aimXZ)), -0.20f, 0.65f);
        return new Vector3f(
                dirX * (float) Math.cos(pitch),
                (float) Math.sin(pitch),
                dirZ * (float) Math.cos(pitch));
    }

    private Vector3f getCannonMuzzle(int seat, Vector3f aim) {
        // The muzzle sits 2.2 m outboard and 1.25 m above the water at the seat's keel position,
        // then 0.9 m along the aim.
        return toWorld((CANNON_POSITIONS[seat][0] >= 0 ? 1 : -1) * 2.2f, 1.25f, CANNON_POSITIONS[seat][2], new Vector3f())
                .fma(0.9f, aim);
    }

    /** Spawns the authoritative shot of a cannon, inheriting the ship's velocity. */
    void fireCannon(int seat, Vector3f rawAim, int owner) {
        Vector3f aim = aimCannon(seat, rawAim);
        Vector3f muzzle = getCannonMuzzle(seat, aim);
        // The shot leaves at 46 m/s along the aim, plus the ship's velocity and 2 m/s upward.
        Vector3f cannonShotVelocity = new Vector3f(aim).mul(46)
                .add((float) Math.sin(yaw) * speed, 2, (float) -Math.cos(yaw) * speed);
        Projectile shot = new Projectile(5, true, muzzle,
                cannonShotVelocity, 1.0f, 6.0f);
        shot.speed = 0.12f;
        shot.owner = owner;
        shot.hits = Game.Weapon.STONE.ordinal();
        shot.lifeFrames = 22;
        game.projectiles.add(shot);
        spawnMuzzleEffects(seat, aim);

        // Online, the same explosion effect is also sent through the network, next to the local
        // effects from spawnMuzzleEffects.
        if (game.isOnline()) {
            game.network.sendSound(Effects.SoundEvent.EXPLOSION, muzzle, 0.8f, 1.35f, null);
        }
        Log.write("ship cannon fired seat=" + seat);
    }

    private void spawnMuzzleEffects(int seat, Vector3f aim) {
        Vector3f muzzle = getCannonMuzzle(seat, aim);
        game.playSoundAt(Effects.SoundEvent.EXPLOSION, muzzle, 0.8f, 1.35f);
        game.sparks.spawnSparks(muzzle.x, muzzle.y, muzzle.z, 10, 3.0f);
        for (int i = 0; i < 14; i++) {
            game.particles.emit(muzzle.x, muzzle.y, muzzle.z,
                    aim.x * (6 + i) + (game.random.nextFloat() - 0.5f) * 3,
                    aim.y * 6 + 1 + game.random.nextFloat() * 2,
                    aim.z * (6 + i) + (game.random.nextFloat() - 0.5f) * 3,
                    1.2f, 0.5f + game.random.nextFloat() * 0.4f, 0xECE4D8, 0f, -1, 2.5f);
        }
    }

    // ==========================================================
    // Network: authoritative snapshot and client events
    // ==========================================================

    /** Snapshot of the ship pose and seat roster. */
    PacketCodec.PacketWriter buildSnapshot() {
        // Layout: moored flag, then x, z, yaw, speed and turn rate as floats, then the occupant
        // byte of each of the five seats in seat order. readState reads the same fields in the
        // same order.
        PacketCodec.PacketWriter packet = GameSession.buildMessage(6)
                .writeBoolean(moored)
                .writeFloat(shipX).writeFloat(shipZ)
                .writeFloat(yaw).writeFloat(speed).writeFloat(turnRate);
        // Seats go out as one unsigned byte each, with 0xFF for an empty seat; readState maps 0xFF
        // back to -1.
        for (int occupant : seatOccupants) packet.writeByte(occupant < 0 ? 0xFF : occupant);
        return packet;
    }

    /** Client: applies a snapshot; returns false for other message types. */
    boolean readState(int type, PacketCodec.PacketReader r) {
        if (type != 6) return false;
        // The flag must still be read so that the position, speed and seat fields after it line up
        // with what buildSnapshot wrote.
        r.readBoolean(); // the authority's moored flag, unused here
        float sx = r.readFloat(), sz = r.readFloat(), y = r.readFloat();
        float sp = r.readFloat(), tr = r.readFloat();
        int[] occupants = new int[SEAT_COUNT];
        for (int i = 0; i < SEAT_COUNT; i++) {
            int b = r.readUnsignedByte();
            occupants[i] = b == 0xFF ? -1 : b;
        }
        // The whole message has been read before this return, so the reader is left at the end of
        // the snapshot even when no ship is moored here.
        if (!moored) return true;

        targetX = sx;
        targetZ = sz;
        targetYaw = y;
        speed = sp;
        turnRate = tr;
        // The first snapshot places the ship directly. Later ones only move the targets that
        // update blends toward.
        if (!hasSynced) {
            shipX = sx;
            shipZ = sz;
            yaw = y;
            hasSynced = true;
        }
        // The roster is taken whole from the authority. This is how an optimistic seat is
        // confirmed or revoked.
        System.arraycopy(occupants, 0, seatOccupants, 0, SEAT_COUNT);
        return true;
    }

    /** Authority: applies a client's seat, helm or fire event. */
    boolean handleEvent(RemotePlayer player, int type, PacketCodec.PacketReader r) {
        switch (type) {
            case 7 -> {
                int seat = r.readByte();
                Vector3f foot = r.readVector3f();
                // One seat per player: free whatever he held, then claim (or not).
                for (int i = 0; i < SEAT_COUNT; i++)
                    if (seatOccupants[i] == player.playerId) seatOccupants[i] = -1;
                // The claim is checked against 9.5 m from the reported foot position. That is
                // wider than the 5.5 m BOARD_RANGE that interact applies locally.
                if (seat >= 0 && seat < SEAT_COUNT && seatOccupants[seat] < 0
                        && moored && player.isAlive()
                        && toWorld(CANNON_POSITIONS[seat][0], CANNON_POSITIONS[seat][1], CANNON_POSITIONS[seat][2], new Vector3f()).distance(foot) < 9.5f)
                    seatOccupants[seat] = player.playerId;
                // Zeroing the timer sends a snapshot on the next authority update, so the
                // requester learns at once whether the seat was granted.
                syncTimer = 0;
            }
            case 8 -> {
                // Helm input; ignored unless the sender holds the helm.
                float rud = r.readByte() / 100f;
                float sail = r.readByte() / 100f;
                if (seatOccupants[NO_SEAT] == player.playerId) {
                    rudder = Math.clamp(rud, -1f, 1f);
                    throttle = Math.clamp(sail, -1f, 1f);
                    inputHold = 0;
                }
            }
            case 9 -> {
                int seat = r.readByte();
                Vector3f aim = r.readVector3f();
                // Seat 0 is the helm and cannot fire, so only seats 1-4 are accepted. A near-zero
                // aim is rejected before normalize.
                if (seat > 0 && seat < SEAT_COUNT
                        && seatOccupants[seat] == player.playerId
                        && cannonCooldowns[seat] <= 0 && aim.lengthSquared() > 0.5f) {
                    // The authority reloads in 0.9 s, while the client predicting the shot waits
                    // 1.1 s, so a predicted shot is never refused for reload.
                    cannonCooldowns[seat] = 0.9f;
                    // Firing must not change the game's cached unit.
                    RemotePlayer sparedWheel = game.caster;
                    fireCannon(seat, aim.normalize(), player.playerId);
                    game.caster = sparedWheel;
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // ==========================================================
    // Model: hull, deck, rigging, oars and cannons, all in model
    // space so bob, roll and turn follow the hull.
    // ==========================================================

    private static final float[] WOOD_LIGHT = {0.55f, 0.34f, 0.18f};
    private static final float[] WOOD_DARK = {0.36f, 0.22f, 0.12f};
    private static final float[] WOOD_ACCENT = {0.72f, 0.52f, 0.30f};
    private static final int[] PENNANT_COLORS = {0xD83A2A, 0xF0C040, 0x3A6AD8, 0xF2ECE0, 0x2AA05A};

    void render() {
        if (!moored) return;
        BlockBatchRenderer r = game.blockRenderer;
        float waterY = getWaterLevel() + bobOffset();
        // The hull banks with the turn rate on top of a slow sway.
        float roll = (float) Math.sin(game.time * 0.9f) * 0.035f + turnRate * 0.12f; // bank into turns
        float pitch = (float) Math.sin(game.time * 0.7f) * 0.020f;
        float fx = (float) Math.sin(yaw), fz = (float) -Math.cos(yaw);
        float rx = (float) Math.cos(yaw), rz = (float) Math.sin(yaw);

        // Model point (starboard +x, up +y, prow +z) -> world, with roll and pitch.
        BiFunction<float[], Vector3f, Vector3f> xf = (mp, out) -> {
            // Roll and pitch are applied as height offsets proportional to the lateral and keel
            // positions, not as a rotation. This holds while the angles stay small (about 0.035 +
            // 0.12 * turnRate and 0.02 rad).
            float ax = mp[0], ay = mp[1] + mp[0] * roll + mp[2] * pitch, az = mp[2];
            return out.set(shipX + rx * ax + fx * az, waterY + ay, shipZ + rz * ax + fz * az);
        };
        Vector3f p = new Vector3f();
        Vector3f q = new Vector3f();
        // Heading as a model yaw for the box primitives, with 0 facing along the prow.
        float sheerYaw = (float) Math.atan2(-fx, fz); // model-yaw equivalent

        // --- HULL: three strakes per side ---
        int strakes = 12; // segments along the length
        for (int row = 0; row < 3; row++) {
            float baseY = -0.55f + row * 0.55f;
            float[] color = row == 1 ? WOOD_DARK : WOOD_LIGHT;
            for (int side = -1; side <= 1; side += 2) {
                for (int s = 0; s < strakes; s++) {
                    float z0 = -SHIP_LENGTH / 2 + SHIP_LENGTH * s / strakes;
                    float z1 = -SHIP_LENGTH / 2 + SHIP_LENGTH * (s + 1) / strakes;
                    float hw0 = hullWidth(z0) * (0.6f + 0.2f * row), hw1 = hullWidth(z1) * (0.6f + 0.2f * row);
                    float sh0 = hullSheer(z0) * (0.5f + 0.25f * row), sh1 = hullSheer(z1) * (0.5f + 0.25f * row);
                    xf.apply(new float[]{side * hw0, baseY + sh0, z0}, p);
                    xf.apply(new float[]{side * hw1, baseY + sh1, z1}, q);
                    r.addSegmentDefault(p.x, p.y, p.z, q.x, q.y, q.z, 0.55f, color[0], color[1], color[2], 0f);
                }
            }
        }
        // Keel.
        for (int s = 0; s < strakes; s++) {
            float z0 = -SHIP_LENGTH / 2 + SHIP_LENGTH * s / strakes;
            float z1 = -SHIP_LENGTH / 2 + SHIP_LENGTH * (s + 1) / strakes;
            xf.apply(new float[]{0, -0.8f + hullSheer(z0) * 0.3f, z0}, p);
            xf.apply(new float[]{0, -0.8f + hullSheer(z1) * 0.3f, z1}, q);
            r.addSegmentDefault(p.x, p.y, p.z, q.x, q.y, q.z, 0.50f,
                    WOOD_DARK[0], WOOD_DARK[1], WOOD_DARK[2], 0f);
        }

        // --- DECK ---
        xf.apply(new float[]{0, 0.35f, 0}, p);
        r.putVoxel(p.x, p.y, p.z, 3.4560003f, 0.12f, 12.240001f, sheerYaw, -pitch, roll,
                WOOD_ACCENT[0], WOOD_ACCENT[1], WOOD_ACCENT[2], 0f, -1, -1, -1, -1);

        // --- PROW post and head ---
        float[][] prow = {{0f, 1.1f, 8.1f}, {0f, 2.1f, 8.8f}, {0f, 3.0f, 9.1f}, {0f, 3.6f, 8.8f}};
        for (int i = 0; i < prow.length - 1; i++) {
            xf.apply(prow[i], p);
            xf.apply(prow[i + 1], q);
            r.addSegmentDefault(p.x, p.y, p.z, q.x, q.y, q.z, 0.6f - i * 0.08f, 0.8f, 0.2f, 0.12f, 0.02f);
        }
        xf.apply(new float[]{0f, 3.7f, 9.4f}, p);
        r.addBoxTextured(p.x, p.y, p.z, 0.7f, 0.6f, 1.1f, sheerYaw, 0.2f, 0.85f, 0.22f, 0.12f, 0.02f);
        xf.apply(new float[]{0f, 3.45f, 9.75f}, p);
        r.addBoxTextured(p.x, p.y, p.z, 0.5f, 0.2f, 0.8f, sheerYaw, 0.5f, 0.95f, 0.8f, 0.4f, 0.05f);
        for (int side = -1; side <= 1; side += 2) {
            xf.apply(new float[]{side * 0.3f, 3.85f, 9.55f}, p);
            r.addBox(p.x, p.y, p.z, 0.12f, 0.1f, 0.12f, sheerYaw, 1.0f, 0.8f, 0.2f, 2.0f);
            xf.apply(new float[]{side * 0.22f, 4.1f, 9.05f}, p);
            r.addBoxTextured(p.x, p.y, p.z, 0.1f, 0.45f, 0.1f, sheerYaw, -0.6f, 0.95f, 0.75f, 0.3f, 0.2f);
        }

        // --- STERN post ---
        float[][] stern = {{0f, 1.1f, -8.1f}, {0f, 2.2f, -8.8f}, {0f, 3.1f, -8.9f}, {0f, 3.5f, -8.4f}};
        for (int i = 0; i < stern.length - 1; i++) {
            xf.apply(stern[i], p);
            xf.apply(stern[i + 1], q);
            r.addSegmentDefault(p.x, p.y, p.z, q.x, q.y, q.z, 0.5f - i * 0.08f,
                    WOOD_LIGHT[0], WOOD_LIGHT[1], WOOD_LIGHT[2], 0f);
        }

        // --- MAST + YARD ---
        xf.apply(new float[]{0, 0.4f, 0.8f}, p);
        xf.apply(new float[]{0, 10.5f, 0.8f}, q);
        r.addSegmentDefault(p.x, p.y, p.z, q.x, q.y, q.z, 0.35f, WOOD_DARK[0], WOOD_DARK[1], WOOD_DARK[2], 0f);
        xf.apply(new float[]{-4.2f, 9.8f, 0.9f}, p);
        xf.apply(new float[]{4.2f, 9.8f, 0.9f}, q);
        r.addSegmentDefault(p.x, p.y, p.z, q.x, q.y, q.z, 0.25f, WOOD_DARK[0], WOOD_DARK[1], WOOD_DARK[2], 0f);

        // --- SAIL: seven striped panels, bellying more with speed ---
        float bulge = 0.5f + Math.min(0.9f, Math.abs(speed) * 0.08f);
        for (int i = 0; i < 7; i++) {
            // Seven panels share 8 m. Each is 8/7 = 1.1428572 m wide and drawn 0.02 m wider, so
            // neighbours overlap.
            float left = -4.0f + i * 8.0f / 7.0f;
            float right = left + 1.1428572f;
            // The belly peaks at the middle panel and shrinks toward the edges. bulge grows with
            // speed up to 1.4.
            float belly = bulge * (float) Math.sin((i + 0.5f) / 7.0f * Math.PI);
            boolean stripe = i % 2 == 0;
            xf.apply(new float[]{(left + right) / 2.0f, 6.7f, 0.9f + belly}, p);
            r.addBoxTextured(p.x, p.y, p.z, 1.1628572f, 6.0f, 0.08f, sheerYaw, 0.0f,
                    stripe ? 0.88f : 0.97f, stripe ? 0.18f : 0.94f, stripe ? 0.14f : 0.88f, 0.05f);
        }

        // --- SHIELDS along the gunwales, each with a boss ---
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 9; i++) {
                // Nine shields are spaced evenly from -5.9 to 5.9 along the keel. Starboard colors
                // start two entries later in the palette.
                float pz = -5.9f + i * 11.8f / 8.0f;
                xf.apply(new float[]{side * (hullWidth(pz) * 1.0f + 0.05f), 0.95f + hullSheer(pz), pz}, p);
                int color = PENNANT_COLORS[(i + (side > 0 ? 2 : 0)) % PENNANT_COLORS.length];
                float facing = sheerYaw + side * (float) Math.PI / 2.0f;
                r.addBox(p.x, p.y, p.z, 0.85f, 0.85f, 0.08f, facing,
                        Game.redOf(color), Game.greenOf(color), Game.blueOf(color), 0.03f);
                r.putVoxel(p.x, p.y, p.z, 0.85f, 0.85f, 0.08f, facing,
                        0.0f, 0.7853982f, Game.redOf(color), Game.greenOf(color), Game.blueOf(color), 0.03f, -1, -1, -1, -1);
                xf.apply(new float[]{side * (hullWidth(pz) + 0.12f), 0.95f + hullSheer(pz), pz}, q);
                r.addBox(q.x, q.y, q.z, 0.22f, 0.22f, 0.12f, facing,
                        0.85f, 0.75f, 0.45f, 0.10f);
            }
        }

        // --- OARS: eight per side, stroking while the ship moves ---
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 8; i++) {
                // Eight oars per side, spaced evenly from -5.3 to 5.3. The blade swings aft when
                // going ahead and forward when going astern.
                float pz = -5.3f + i * 10.6f / 7.0f;
                float phase = travel * (float) Math.PI * 2.0f;
                float stroke = Math.abs(speed) > 0.3f
                        ? (float) Math.sin(phase) * 0.9f : 0f;
                float lift = Math.abs(speed) > 0.3f
                        ? (float) Math.cos(phase) * 0.45f : 0f;
                xf.apply(new float[]{side * hullWidth(pz) * 0.9f, 0.7f + hullSheer(pz), pz}, p);
                xf.apply(new float[]{side * (hullWidth(pz) + 3.4f), -0.25f + lift,
                        pz + stroke * (speed >= 0 ? -1 : 1)}, q);
                r.addSegmentDefault(p.x, p.y, p.z, q.x, q.y, q.z, 0.12f,
                        WOOD_LIGHT[0] * 1.2f, WOOD_LIGHT[1] * 1.2f, WOOD_LIGHT[2] * 1.2f, 0f);
                r.addBox(q.x, q.y, q.z, 0.14f, 0.5f, 0.6f, sheerYaw, WOOD_LIGHT[0] * 1.2f,
                        WOOD_LIGHT[1] * 1.2f, WOOD_LIGHT[2] * 1.2f, 0f);
            }
        }

        // --- RUDDER ---
        xf.apply(new float[]{1.6f, 0.9f, -7.1f}, p);
        xf.apply(new float[]{2.0f, -1.3f, -7.7f}, q);
        r.addSegmentDefault(p.x, p.y, p.z, q.x, q.y, q.z, 0.25f, WOOD_DARK[0], WOOD_DARK[1], WOOD_DARK[2], 0f);

        // --- CANNONS: carriage, barrel aimed where the seated player points ---
        for (int seat = 1; seat < SEAT_COUNT; seat++) {
            float s = CANNON_POSITIONS[seat][0] >= 0 ? 1 : -1;
            Vector3f barrel = getSeatAim(seat);
            // Carriage block on the deck.
            xf.apply(new float[]{s * 1.5000001f, 0.70f, CANNON_POSITIONS[seat][2]}, p);
            r.addBox(p.x, p.y, p.z, 0.8f, 0.45f, 0.9f, sheerYaw,
                    WOOD_DARK[0], WOOD_DARK[1], WOOD_DARK[2], 0f);
            // Barrel tube along the aim.
            Vector3f b = toWorld(s * 1.5000001f, 1.20f, CANNON_POSITIONS[seat][2], new Vector3f());
            Vector3f t = new Vector3f(b).fma(1.5f, barrel);
            r.addSegmentDefault(b.x - barrel.x * 0.4f, b.y - barrel.y * 0.4f, b.z - barrel.z * 0.4f,
                    t.x, t.y, t.z, 0.38f, 0.80f, 0.55f, 0.25f, 0.08f);
            // Muzzle.
            r.addBoxTextured(t.x, t.y, t.z, 0.46f, 0.46f, 0.18f,
                    (float) Math.atan2(-barrel.x, barrel.z),
                    -(float) Math.asin(Math.clamp(barrel.y, -1f, 1f)), 0.7f, 0.45f, 0.2f, 0.08f);
        }

        // --- bow wake ---
        if (Math.abs(speed) > 2.0f && game.random.nextFloat() < 0.6f) {
            xf.apply(new float[]{(game.random.nextFloat() - 0.5f) * 1.5f, -0.4f, 8.5f * Math.signum(speed)}, p);
            game.particles.emit(p.x, waterY - 0.2f, p.z,
                    (game.random.nextFloat() - 0.5f) * 3, 1.5f + game.random.nextFloat(),
                    (game.random.nextFloat() - 0.5f) * 3, 0.7f, 0.3f, 0xF4FBFF, 0.1f, 8, 1.5f);
        }
    }

    /**
     * Clamped aim of a cannon: the local player's aim, the occupant's
     * streamed look direction, or outboard and slightly up when unmanned.
     */
    private Vector3f getSeatAim(int seat) {
        int controller = seatOccupants[seat];
        Vector3f aim = null;
        // The local aim is used only when this client both holds the seat in the roster and sits
        // in it.
        if (controller >= 0 && controller == game.localPlayerId() && seatIndex == seat) {
            aim = game.player.getAimDirection(new Vector3f());
        } else if (controller >= 0 && game.network != null
                && game.network.getPlayer(controller) != null) {
            RemotePlayer other = game.network.getPlayer(controller);
            // A remote occupant's positive pitch turns the aim downward, since y is -sin(pitch).
            aim = new Vector3f((float) Math.sin(other.yaw) * (float) Math.cos(other.pitch),
                    (float) -Math.sin(other.pitch),
                    (float) -Math.cos(other.yaw) * (float) Math.cos(other.pitch));
        }
        if (aim == null) {
            // An unmanned gun rests outboard and slightly raised.
            float starboard = CANNON_POSITIONS[seat][0] >= 0 ? 1 : -1;
            aim = new Vector3f((float) Math.cos(yaw) * starboard, 0.1f,
                    (float) Math.sin(yaw) * starboard);
        }
        return aimCannon(seat, aim);
    }

    /** Half-width of the hull at a point along the keel. */
    private static float hullWidth(float z) {
        // Worked numbers: 2.4 m half-width at midships, 2.4 * 0.15 = 0.36 m at the ends.
        float t = Math.abs(z) / (SHIP_LENGTH / 2);
        return 2.4f * (1 - t * t * 0.85f);
    }

    private static float hullSheer(float z) {
        float t = Math.abs(z) / (SHIP_LENGTH / 2);
        // Worked numbers: 0 at midships, 1.3 m at bow and stern.
        return t * t * t * 1.3f; // sheer rises toward bow and stern
    }

    /**
     * Debug orbit camera around the ship: eye x, y, z, yaw and pitch, or
     * null when {@code cragnarok.shipCam} is unset or there is no ship.
     */
    float[] getDebugCamera() {
        if (SHIP_CAM_DISTANCE != 0.0f && moored) {
            Vector3f center = toWorld(0.0f, 2.5f, 0.0f, new Vector3f());
            float angle = yaw + 0.9f;
            Vector3f eye = new Vector3f(center)
                    .add((float) Math.cos(angle) * SHIP_CAM_DISTANCE, SHIP_CAM_DISTANCE * 0.35f,
                            (float) Math.sin(angle) * SHIP_CAM_DISTANCE);
            Vector3f dir = new Vector3f(center).sub(eye).normalize();
            // The yaw matches the ship's forward convention (sin yaw, -cos yaw), and positive
            // pitch looks down.
            return new float[]{eye.x, eye.y, eye.z, (float) Math.atan2(dir.x, -dir.z),
                    (float) -Math.asin(dir.y)};
        }
        return null;
    }

    private int testStartTick = -1;
    private int testStage;

    /** Ship test: board the helm, then after 600 ticks move to cannon 2. */
    private void runShipTest(float dt) {
        if (game.state != Game.GameState.PLAYING || game.player.isRolling()) return;
        if (game.tickCount < SHIP_TEST_SEAT) return;
        if (testStartTick < 0) testStartTick = game.tickCount;
        int age = game.tickCount - testStartTick;
        if (seatIndex >= 0) testTime += dt;
        // Retry boarding the helm until it succeeds.
        if (seatIndex < 0 && testStage == 0) {
            game.player.position.set(toWorld(CANNON_POSITIONS[0][0], CANNON_POSITIONS[0][1], CANNON_POSITIONS[0][2], new Vector3f()));
            interact();
            System.out.println("Longship test: boarded seat " + seatIndex
                    + (moored ? "" : " (no ship in this world)"));
        }

        if (age >= 600 && testStage == 0) {
            testStage = 1;
            // The helm is left without dismounting, so the player is not moved to the pier.
            if (seatIndex >= 0) leaveSeat(false);
        }
        if (testStage == 1 && seatIndex < 0 && seatOccupants[2] < 0) {
            game.player.position.set(toWorld(CANNON_POSITIONS[2][0], CANNON_POSITIONS[2][1], CANNON_POSITIONS[2][2], new Vector3f()));
            // seatPlayer is called directly, so the 5.5 m boarding range is not checked.
            seatPlayer(2);
            System.out.println("Longship test: at cannon 2");
        }
        if (age % 120 == 0 && age > 0 && seatIndex >= 0)
            System.out.printf(Locale.ROOT, "Longship test: seat %d ship (%.1f, %.1f) yaw %.2f speed %.1f%n",
                    seatIndex, shipX, shipZ, yaw, speed);
    }

    /** Difference a - b wrapped into [-PI, PI]. */
    static float wrapAngle(float a, float b) {
        float d = a - b;
        while (d > Math.PI) d -= 6.2831855f;
        while (d < -Math.PI) d += 6.2831855f;
        return d;
    }
}
