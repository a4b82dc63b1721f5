package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.example.audio.Effects;
import org.example.cloth.HeroProfile;
import org.example.cloth.PlayerRig;
import org.example.cloth.Pose;
import org.example.cloth.Rig;
import org.example.render.BlockBatchRenderer;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The debris effect: per-hero armor parts break off on hard launches, and the pieces fly,
 *  bounce, settle and despawn. Bone slots resolve from each hero's rigs. */
final class DebrisEffect {
    /**
     * A piece of armor, taken from its rig position and given momentum of its own.
     */
    static final class Debris {
        final Vector3f position = new Vector3f();
        final Vector3f velocity = new Vector3f();
        final Vector3f spin = new Vector3f();             // rad/s about x,y,z
        final Vector3f scale = new Vector3f();
        final Quaternionf rotation = new Quaternionf();
        float tintR, tintG, tintB, tintA;
        float age;
        final int[] uvRect = new int[4];
        boolean settled;   // came to rest: frozen until it despawns
        boolean silent;    // plays its sounds unpositioned and quieter
    }

    /** Launch speed at or above which a hit takes one armor slot away. */
    static final float LIFT_THRESHOLD = 30f;
    /** Launch speed above which a hit is heavy enough to take two slots at once. */
    static final float HEAVY_THRESHOLD = 75f;

    private final Game game;

    DebrisEffect(Game game) {
        this.game = game;
    }

    /** Armor part slots; slot i is bit i of a hero's damage mask. */
    static final int PART_SLOT_0 = 0;
    static final int PART_SLOT_1 = 1;
    static final int PART_SLOT_2 = 2;
    static final int PART_SLOT_3 = 3;
    static final int PART_SLOT_4 = 4;
    static final int PART_SLOT_5 = 5;
    static final int PART_SLOT_6 = 6;
    static final int PART_SLOT_7 = 7;

    private static final int SLOT_COUNT = 8;
    /** Which rig a slot resolves from - the cache is indexed [group][bone]. */
    private static final int GROUP_BODY = 0;
    private static final int GROUP_HEAD = 1;
    private static final int GROUP_WING = 2;

    /** Bone -> slot + 1 per group and hero, resolved once per hero and cached. */
    private static final int[][][] slotCache = new int[Hero.ALL.length][][];

    /**
     * The hero's bone -> slot routing for the body, head and wing groups, built on first use and
     * cached per hero.
     */
    private static synchronized int[][] slotMapFor(Hero hero) {
        int[][] cached = slotCache[hero.ordinal()];
        // The cache is filled only after the full map is built, and the method is synchronized, so
        // callers never see a partial map.
        if (cached != null) return cached;         // the fast path - nothing built here

        Rig body = PlayerRig.RIG;
        Rig headgear = hero.getExtra();
        HeroProfile profile = hero.getCape();
        // Entries hold slot + 1, so 0 marks a bone that belongs to no slot.
        int[][] slots = {
                new int[body.boxes.length],        // GROUP_BODY
                new int[headgear.boxes.length],    // GROUP_HEAD
                new int[profile.getExtraBoneCount()], // GROUP_WING
        };
        // Body parts shared by every hero.
        assignSlots(slots[GROUP_BODY], body, PART_SLOT_0, "pauldron_l", "pauldronlight_l");
        assignSlots(slots[GROUP_BODY], body, PART_SLOT_1, "pauldron_r", "pauldronlight_r");
        assignSlots(slots[GROUP_BODY], body, PART_SLOT_2, "crest");
        assignSlots(slots[GROUP_BODY], body, PART_SLOT_5, "pouch");
        assignSlots(slots[GROUP_BODY], body, PART_SLOT_6, "kneeplate_l", "kneelight_l");
        assignSlots(slots[GROUP_BODY], body, PART_SLOT_7, "kneeplate_r", "kneelight_r");

        // Hero-specific head gear and extra parts.
        Rig wingRig;
        int[] wingSlots;
        switch (hero) {
            case BROKK:
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_3, "horn0_l", "horn1_l", "horn2_l");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_4, "horn0_r", "horn1_r", "horn2_r");
                break;
            case HILDA: // the extra bones follow the body bones in the profile's rig
                wingRig = profile.getRig();
                if (wingRig != null) {
                    wingSlots = new int[wingRig.boxes.length];
                    assignSlots(wingSlots, wingRig, PART_SLOT_3, "wing_l", "wing_tip_l");
                    assignSlots(wingSlots, wingRig, PART_SLOT_4, "wing_r", "wing_tip_r");
                    // Skips the first body-bone entries, so wing index i maps to profile rig box
                    // (body count + i); the profile rig must hold at least that many boxes.
                    System.arraycopy(wingSlots, PlayerRig.RIG.boxes.length, slots[GROUP_WING], 0, slots[GROUP_WING].length);
                }
                break;
            case ULF:
                wingRig = profile.getRig();
                if (wingRig != null) {
                    wingSlots = new int[wingRig.boxes.length];
                    assignSlots(wingSlots, wingRig, PART_SLOT_3, "bear_ear_l");
                    assignSlots(wingSlots, wingRig, PART_SLOT_4, "bear_ear_r");
                    System.arraycopy(wingSlots, PlayerRig.RIG.boxes.length, slots[GROUP_WING], 0, slots[GROUP_WING].length);
                }
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_5, "buckle");
                break;
            case SIGRUN:
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_3, "rune_gem");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_4, "circlet");
                break;
            case LOKI:
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_3, "horn1_l", "horn2_l", "horntip_l");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_4, "horn1_r", "horn2_r", "horntip_r");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_5, "dagger_r", "hilt_r");
                break;
            case SKADI:
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_3, "ice_crown_l");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_4, "ice_crown_r", "ice_crown");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_5, "quiver", "fletch");
                break;
            case FREYJA:
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_3, "feather1_l", "feather2_l");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_4, "feather1_r", "feather2_r");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_0, "feather_pauldron_l");
                assignSlots(slots[GROUP_HEAD], headgear, PART_SLOT_1, "feather_pauldron_r");
                break;
            default: // no hero-specific parts
                break;
        }
        slotCache[hero.ordinal()] = slots;
        return slots;
    }

    /** Marks every named bone of the rig with the slot, stored as slot + 1. */
    private static void assignSlots(int[] groupSlots, Rig rig, int slot, String... boneNames) {
        for (String name : boneNames) {
            int index = rig.boxIndex(name);
            // Negative or out-of-range indices are skipped, so a missing bone only yields fewer
            // pieces; a later name for the same bone overwrites an earlier slot.
            if (index >= 0 && index < groupSlots.length) groupSlots[index] = slot + 1;
        }
    }

    /**
     * Here slot indexes a bone within the group, not an armor slot; an out-of-range index gives
     * false.
     */
    static boolean isPartEnabled(Hero hero, int group, int slot, long mask) {
        if (mask == 0 || hero == null) return false;           // nothing destroyed yet: the cheap path
        int[] groupSlots = slotMapFor(hero)[group];
        int bit = slot >= 0 && slot < groupSlots.length ? groupSlots[slot] : 0;
        // bit - 1 recovers the slot; slot 3 is stored as 4 and tests mask bit 3 (value 8).
        return bit > 0 && (mask & (1L << (bit - 1))) != 0;  // in the map, and destroyed
    }

    /** Age in seconds at which a piece starts fading out. */
    private static final float FADE_START = 7f;

    /** Per-player armor-loss state: mask holds the shed slots and is cleared on takeoff; hits
     *  counts every shed slot. */
    private static final class DebrisState {
        long mask;
        int hits;
        boolean wasOnGround;
    }
    private final Map<Integer, DebrisState> states = new HashMap<>();

    private final List<Debris> debris = new ArrayList<>();
    private final Vector3f probe = new Vector3f();
    private final float[] matrixBuffer = new float[3];
    private final Random random = DevTestHarness.seededRandom(72);

    long getMask(int playerIndex) {
        DebrisState state = states.get(playerIndex);
        return state == null ? 0 : state.mask;
    }

    /** Launch data for {@link #tryActivateParts} - [speed, launchAngle, dirX, dirZ] - or null
     *  when there is no launch at or above the lift threshold, or the player is grounded. Also
     *  clears the mask on takeoff. */
    float[] readLaunchData(int playerIndex, Pose.Motion pose) {
        // Creates the state on first sight, which tryActivateParts needs before it does anything.
        DebrisState state = states.computeIfAbsent(playerIndex, id -> new DebrisState());
        // Only the ground-to-air edge clears the mask; staying airborne keeps shed slots shed.
        if (state.wasOnGround && !pose.grounded) { // takeoff repairs the armor
            state.mask = 0;
        }
        state.wasOnGround = pose.grounded;
        // wasOnGround is already updated, so a grounded or weak frame still tracks the takeoff
        // edge.
        if (!pose.launched || pose.speed < LIFT_THRESHOLD || pose.grounded) return null;
        return new float[]{pose.speed, pose.angle, pose.dir.x, pose.dir.z};
    }

    /** Apply one hit's damage: one slot, or two past the heavy threshold, tried in an order
     *  chosen by the launch angle and the side the hit came from. Each shed slot becomes
     *  debris. */
    void tryActivateParts(int playerIndex, float[] launch, Pose pose, Hero hero,
                          int walkState, float[] offsets, RobotRenderer renderer, boolean silent) {
        if (launch == null || hero == null) return;
        DebrisState state = states.get(playerIndex);
        if (state == null) return;                 // readLaunchData has not run for this player
        float speed = launch[0];
        // Counts slots to shed, not rig groups: 1 below HEAVY_THRESHOLD, 2 at or above it.
        int groups = speed >= HEAVY_THRESHOLD ? 2 : 1;
        float hitX = launch[2], hitZ = launch[3];
        // which side the hit came from, from the hit direction against the facing yaw
        float yaw = pose.getYaw();
        float fx = (float) Math.cos(yaw), fz = (float) Math.sin(yaw);
        // A zero dot product counts as fromLeft. With yaw 0 the facing is (1, 0), so hit (-1, 0)
        // gives -(-1) = 1 and fromLeft is true.
        boolean fromLeft = -(hitX * fx + hitZ * fz) >= 0;
        int[] order;
        // The angle is truncated: 1 tries slots 3/4 then 2, 2 tries the knees 6/7 then 5, and
        // anything else tries the pauldrons 0/1 then 5.
        switch ((int) launch[1]) {
            case 1 -> order = fromLeft ? new int[]{4, 3, 2} : new int[]{3, 4, 2};
            case 2 -> order = fromLeft ? new int[]{7, 6, 5} : new int[]{6, 7, 5};
            default -> order = fromLeft ? new int[]{1, 0, 5} : new int[]{0, 1, 5};
        }
        for (int group : order) {
            if (groups <= 0) break;
            // Shed slots and slots with no bone for this hero are passed over, so a hit can shed
            // fewer slots than requested once the order runs out.
            if ((state.mask & (1L << group)) == 0 && isSlotUsed(hero, group)) {
                state.mask |= 1L << group;
                // Never cleared on takeoff, only by reset, so the sideways kick keeps varying
                // across launches.
                state.hits++;
                groups--;
                spawnPieces(hero, group, pose, walkState, offsets, renderer, hitX, hitZ, state.hits, silent);
            }
        }
    }

    private static boolean isSlotUsed(Hero hero, int slot) {
        // Scans every group of the map on each call; a slot counts as used if any bone in any
        // group maps to it.
        for (int[] group : slotMapFor(hero)) for (int s : group) if (s == slot + 1) return true;
        return false;
    }

    /** Turn a slot's rig parts into debris pieces flung along the hit direction with a sideways
     *  kick, then play a knock and a burst of sparks. At most 60 pieces are kept; the oldest
     *  go first. */
    private void spawnPieces(Hero hero, int slot, Pose pose, int walkState, float[] offsets,
                             RobotRenderer renderer, float dirX, float dirZ, int hits, boolean silent) {
        int[][] groups = slotMapFor(hero);

        float len = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 0.001f) {
            // Avoids dividing by a near-zero length.
            dirX = 0f; dirZ = 1f; len = 1f; // no direction: fly along +z
        }
        float ndx = dirX / len, ndz = dirZ / len;
        // a sideways kick from the hit count and slot, so successive pops scatter differently
        float perp = ((hits * 7 + slot * 3) % 5 - 2) * 0.35f;

        Vector3f center = null;
        for (int group = 0; group < groups.length; group++) {
            for (int i = 0; i < groups[group].length; i++) {
                if (groups[group][i] != slot + 1) continue;
                Debris piece = new Debris();
                if (renderer.resolvePart(pose, hero, walkState, offsets, group, i, piece)) {
                    // Horizontal speed 5.5 along the hit plus the sideways kick; upward 6.5, or
                    // 8.0 for slots 2, 3 and 4.
                    piece.velocity.set(ndx * 5.5f - ndz * perp,
                            6.5f + (slot == PART_SLOT_2 || slot == PART_SLOT_3 || slot == PART_SLOT_4 ? 1.5f : 0f),
                            ndz * 5.5f + ndx * perp);
                    piece.spin.set(-ndz * 9.0f + perp * 3, perp * 4, ndx * 9.0f);
                    piece.silent = silent;
                    debris.add(piece);
                    // The knock and sparks play at the first resolved piece.
                    if (center == null) center = new Vector3f(piece.position);
                }
            }
        }
        // Parts the renderer cannot resolve are dropped, and with none resolved there is no sound
        // or spark.
        if (center == null) return;                // no part resolved

        if (silent) {
            game.sound.play(Effects.SoundEvent.DEBRIS_KNOCK, 0.3f, 1.55f);
        } else {
            game.sound.playAt(Effects.SoundEvent.DEBRIS_KNOCK, center.x, center.y, center.z, 0.35f, 1.55f);
        }
        // Six sparks, each in a random direction at speed 1.5 to 5.0; the 1e-4 keeps a zero vector
        // from dividing by zero.
        for (int i = 0; i < 6; i++) {
            float vx = random.nextFloat() * 2 - 1, vy = random.nextFloat() * 2 - 1, vz = random.nextFloat() * 2 - 1;
            float speed = 5.0f * (0.3f + 0.7f * random.nextFloat());
            float l = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-4f;
            game.particles.spawnParticle(center.x, center.y, center.z,
                    vx / l * speed, vy / l * speed, vz / l * speed,
                    0.25f * (0.5f + 0.5f * random.nextFloat()), 0.06f, 0xFFF0C0, 1f, 0f, 1.5f);
        }
        while (debris.size() > 60) debris.removeFirst();
    }

    // ---------------- Update + render --------------------

    /**
     * Advance every debris piece - gravity, solid-world bounces, spin integration,
     * and the settle-fade-remove lifecycle.
     */
    void update(float dt) {
        if (dt <= 0f) return;
        // Walks backward so remove(pi) does not shift pieces still to be visited.
        for (int pi = debris.size() - 1; pi >= 0; pi--) {
            Debris pc = debris.get(pi);
            pc.age += dt;
            // Gone at 7.6 s, once the 0.6 s fade after FADE_START has finished.
            if (pc.age > FADE_START + 0.6f) {
                debris.remove(pi);
                continue;
            }
            // Settled pieces still age above, so they fade and despawn like the rest.
            if (pc.settled) continue;
            pc.velocity.y -= 26f * dt; // gravity
            boolean landed = false;
            // Moves one axis at a time, so a hit on one axis leaves motion along the others
            // intact.
            for (int a = 0; a < 3; a++) {
                float step = ((a == 0) ? pc.velocity.x : (a == 1) ? pc.velocity.y : pc.velocity.z) * dt;
                if (step == 0f) continue;
                float pos = ((a == 0) ? pc.position.x : (a == 1) ? pc.position.y : pc.position.z);
                if (a == 0) pc.position.x += step; else if (a == 1) pc.position.y += step; else pc.position.z += step;
                // Probes 0.06 past the new position in the direction of travel, so pieces stop
                // just short of a solid block.
                float front = pos + step + Math.signum(step) * 0.06f;
                probe.set(pc.position);
                if (a == 0) probe.x = front; else if (a == 1) probe.y = front; else probe.z = front;
                if (game.world != null && game.world.isSolid(probe.x, probe.y, probe.z)) {
                    // Reverts only this axis to where it was before the step.
                    if (a == 0) pc.position.x = pos; else if (a == 1) pc.position.y = pos; else pc.position.z = pos;
                    float vel = ((a == 0) ? pc.velocity.x : (a == 1) ? pc.velocity.y : pc.velocity.z);
                    // Only downward y contact is a floor; a ceiling or wall bounces at 0.35 with
                    // no friction.
                    boolean floor = (a == 1 && vel < 0);
                    float bounce = floor ? 0.3f : 0.35f;
                    if (a == 0) pc.velocity.x = -vel * bounce; else if (a == 1) pc.velocity.y = -vel * bounce; else pc.velocity.z = -vel * bounce;
                    if (floor) {
                        landed = true;
                        pc.velocity.x *= 0.6f;
                        pc.velocity.z *= 0.6f;
                        // Knocks only for impacts faster than 4, so small rebounds stay quiet.
                        if (-vel > 4f) {
                            // silent pieces play their bounce unpositioned
                            if (pc.silent) {
                                game.sound.play(Effects.SoundEvent.DEBRIS_KNOCK, 0.12f, 1.8f);
                            } else {
                                game.sound.playAt(Effects.SoundEvent.DEBRIS_KNOCK, pc.position.x, pc.position.y, pc.position.z, 0.15f, 1.8f);
                            }
                        }
                    }
                    pc.spin.mul(0.55f);        // damp the spin on impact
                }
            }
            // integrate the rotation post-collision
            pc.rotation.integrate(dt, pc.spin.x, pc.spin.y, pc.spin.z).normalize();
            // a piece that landed and is nearly still settles in place
            if (landed && pc.velocity.lengthSquared() < 0.6f) {
                // Squared speed below 0.6 is a speed under about 0.77.
                pc.settled = true;
                pc.velocity.zero();
            }
            // A piece falling below -60 is dropped before it would time out.
            if (pc.position.y < -60f) debris.remove(pi);
        }
    }

    /** Draw every live piece, shrinking it as it fades out. */
    void render(BlockBatchRenderer batch) {
        for (Debris pc : debris) {
            // Full size until FADE_START, then linear down to zero at 7.6 s; at 7.3 s the scale is
            // halved.
            float fade = pc.age > FADE_START ? Math.max(0f, 1f - (pc.age - FADE_START) / 0.6f) : 1f;
            // Nearly vanished pieces are not drawn.
            if (fade <= 0.02f) continue;
            // The buffer is reused for each piece and holds the three Euler angles passed to
            // putVoxel.
            RobotRenderer.toEulerAngles(pc.rotation, matrixBuffer);
            batch.putVoxel(pc.position.x, pc.position.y, pc.position.z,
                    pc.scale.x * fade, pc.scale.y * fade, pc.scale.z * fade, matrixBuffer[0], matrixBuffer[1], matrixBuffer[2],
                    pc.tintR, pc.tintG, pc.tintB, pc.tintA,
                    pc.uvRect[0], pc.uvRect[1], pc.uvRect[2], pc.uvRect[3]);
        }
    }

    void reset() {
        // Clears the hit counts along with the masks, so the scatter pattern starts over.
        states.clear();
        debris.clear();
    }

    int debrisCount() {return debris.size();}

    // The names the entity pass (CraftRenderer) calls the armor loss by
    private final Pose.Motion launch = new Pose.Motion();

    /** Launch data of a posed body ({@link #readLaunchData}): a hit it took (CameraDelta's orbit cue) is the launch, its strength the speed, its side the angle; the cue is taken. */
    float[] fill(int playerIndex, Pose.CameraPose camera) {
        launch.grounded = camera.grounded;
        launch.launched = camera.orbitActive;
        launch.speed = camera.orbitRange;
        launch.angle = camera.orbitSide;
        launch.dir.set(camera.orbitDirection);
        camera.orbitActive = false; // the hit cue is taken once
        return readLaunchData(playerIndex, launch);
    }

    /** The shed armor slots of a player (the hidden-part mask the renderer skips). */
    long fill(int playerIndex) {
        return getMask(playerIndex);
    }

    /** Sheds the armor a launch takes ({@link #tryActivateParts}). */
    void apply(int playerIndex, float[] launch, Pose pose, Hero hero, int walkState, float[] offsets,
               RobotRenderer renderer, boolean silent) {
        tryActivateParts(playerIndex, launch, pose, hero, walkState, offsets, renderer, silent);
    }
}
