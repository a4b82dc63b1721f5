package org.example.hud;

import java.util.function.IntFunction;

import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.portmap.Controls;
import org.example.terrain.World;
import org.joml.Vector3f;

public final class RemotePlayer {
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 1 << 1;
    public static final int FLAG_CROUCH = 1 << 2;
    public static final int FLAG_8 = 1 << 3;
    public static final int FLAG_16 = 1 << 4;
    public static final int FLAG_32 = 1 << 5;
    public static final int FLAG_DEAD = 1 << 6;
    public static final int FLAG_128 = 1 << 7;

    public static final int ABILITY_1 = 1;
    public static final int ABILITY_2 = 1 << 1;
    public static final int ABILITY_4 = 1 << 2;
    public static final int ABILITY_8 = 1 << 3;
    public static final int ABILITY_16 = 1 << 4;
    public static final int ABILITY_32 = 1 << 5;
    public static final int ABILITY_64 = 1 << 6;
    public static final int ABILITY_128 = 1 << 7;

    private static final float[][] TINTS = {
            {1.0f, 1.0f, 1.0f},
            {1.25f, 0.7f, 0.6f},
            {0.65f, 0.85f, 1.3f},
            {1.2f, 1.1f, 0.55f},
            {1.1f, 0.65f, 1.2f},
            {0.6f, 1.2f, 1.1f},
            {1.25f, 0.9f, 0.6f},
            {0.8f, 0.8f, 0.8f}
    };

    public final int playerId;
    /** The player id and the connection under the names other files read. */
    public final int id;
    public String name;
    public final Controls input;
    public final Controls controls;
    final MatchStats.PlayerStats stats;

    public final Vector3f position = new Vector3f();
    public final Vector3f velocity = new Vector3f();
    public final Vector3f targetPosition = new Vector3f();
    public final Vector3f eyeTarget = new Vector3f();
    /** Where the last state packet put the player; position eases towards it. Last frame's position. */
    public final Vector3f netPosition = new Vector3f(), prevPosition = new Vector3f();
    /** Where the player aims (bots' and weapons' targets). */
    public final Vector3f aimPoint = new Vector3f();
    /** Still on the connection; shown by the session (test drivers). */
    public boolean connected = true, active;
    public int frags, weaponIndex, ping, markerColor;
    public float armor, reveal;
    /** Game time until which a dodge roll makes the player untouchable. */
    public float rollUntil;
    public boolean rolling, deathReported, tracked, flagged, alwaysShown;
    /** Drawing state the renderers set: glow, x-ray, pick, reveal, wings, the tint shown (0xRRGGBB). */
    public boolean glowing, occluded, pickable, revealed, shielded;
    public int tint;
    /** The inputs received since the host last simulated this player, merged, and each one as it came. */
    final CameraDelta pendingInput = new CameraDelta();
    final java.util.List<CameraDelta> inputLog = new java.util.ArrayList<>();
    /** Holds the player's chat to bursts of 5 lines, one more each second. */
    final ChatLimiter chatLimiter = new ChatLimiter();

    static final class ChatLimiter {
        private float tokens = 5;
        private long last = System.nanoTime();

        boolean tryAcquire() {
            long now = System.nanoTime();
            tokens = Math.min(5, tokens + (now - last) / 1e9f);
            last = now;
            if (tokens < 1) return false;
            tokens--;
            return true;
        }
    }
    public float yaw;
    public float pitch;
    public float health = 100;
    public float eyeHeight = 1.8f;
    float lean;

    boolean firing;
    boolean reloading;
    boolean jumping;
    boolean sprinting;

    int heroIndex;
    float scale = 1;
    boolean visible = true;
    float fireTimer;
    float reloadTimer;
    private static final int[] HERO_COLORS = {
            0x7AE6FF, 0xFF7A5E, 0x6AA8FF, 0xFFD84A,
            0xD684FF, 0x5AFFC8, 0xFFA24A, 0xD8E4F0};

    static int heroColor(int index) {
        // floorMod makes negative indices wrap instead of throwing.
        return HERO_COLORS[Math.floorMod(index, HERO_COLORS.length)];
    }

    public int team = 1;
    public int kills;
    public int deaths;
    public int assists;
    public int flags;
    public int abilities;
    public int ammo;
    public boolean alive;
    public boolean ready;

    final Pose camera = new Pose();
    int heroSlot;
    RopeSim weapon;
    Hero heroType;
    int heroState;
    private boolean stateSet;

    // The low three bits select the hero, the remaining bits carry its state.
    void setHeroAndFlags(int packed) {
        // The low 3 bits give 0 to 7. They are clamped to the hero count, so a larger value never
        // indexes past Hero.ALL.
        int newSlot = Math.clamp(packed & 0x7, 0, Hero.ALL.length - 1);
        // Logs on the first call and on every hero change, not on state-only updates.
        if (newSlot != heroSlot || !stateSet) {
            MpTestBot.log("remote_hero id=" + playerId + " hero=" + Hero.fromIndex(newSlot).name());
        }
        stateSet = true;
        heroSlot = newSlot;
        // The arithmetic shift keeps the sign of the upper bits. packedHeroState reverses it
        // exactly as long as the slot was not clamped.
        heroState = packed >> 3;
    }

    /** The player's weapon-variety chain (1 to 4) as the host's combo tracker counts it for this player's kills. */
    int varietyCount = 1;

    /** The player's chosen skin of its hero (0..3), carried in the state bits above the hero slot. */
    int heroColor() {
        return heroState & 0x3;
    }

    int packedHeroState() {
        return heroSlot | (heroState << 3);
    }

    int getLoadoutBits() {
        return loadout.getSideBits();
    }

    final CameraDelta loadout = new CameraDelta();
    final CameraDelta secondaryLoadout = new CameraDelta();
    float speed;
    boolean sneaking;
    final Vector3f moveDir = new Vector3f();
    boolean grounded;
    float airTime;

    void syncCrouch(boolean snap) {
        if (!snap && hasFlag(FLAG_1)) position.y = targetPosition.y;
        eyeHeight = hasFlag(FLAG_CROUCH) ? 1.0f : 1.8f;
    }

    void updateSneaking(World world) {
        // With FLAG_1 set, the ladder test decides. Otherwise the previous grounded value is kept,
        // so it can only stay true or turn false.
        grounded = isAlive() && hasFlag(FLAG_CROUCH) && !hasFlag(FLAG_2) && !hasFlag(FLAG_8)
                && (hasFlag(FLAG_1) ? PlayerController.isLadderAt(world, position) : grounded);
    }

    public RemotePlayer(int playerId, String name, Controls input) {
        this.playerId = playerId;
        this.name = name;
        this.input = input;
        this.id = playerId;
        this.controls = input;
        stats = new MatchStats.PlayerStats(playerId, name);
        // Remote players, fed snapshots, lean into a new velocity at their own rate; a new pose starts unprimed.
        camera.speedScale = 20.0f;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** Whether the flag was set by the state packets so far (read before the next is applied). */
    public boolean isReady(int flag) {
        return hasFlag(flag);
    }

    public boolean hasEffect(int ability) {
        return hasAbility(ability);
    }

    /** In the world: a state packet has placed the player. */
    public boolean isSpawned() {
        return visible;
    }

    /** A dead player is down. */
    public boolean isDowned() {
        return !isAlive();
    }

    public boolean isTargetable() {
        return connected && isAlive();
    }

    public static int colorOf(int id) {
        return heroColor(id);
    }

    public boolean hasAbility(int ability) {
        return (abilities & ability) != 0;
    }

    public boolean isAlive() {
        return !hasFlag(FLAG_DEAD);
    }

    public boolean canAct() {
        return hasAbility(ABILITY_2) && hasAbility(ABILITY_4) && isAlive();
    }

    /**
     * Returning null falls back to the tint chosen by id.
     */
    static IntFunction<float[]> colorOverride = id -> null;

    public float[] getTintColor() {
        float[] custom = colorOverride.apply(playerId);
        return custom != null ? custom : tintFor(playerId);
    }

    public static float[] tintFor(int id) {
        // floorMod wraps negative ids into the 8 tints. The shared row is returned, not a copy.
        return TINTS[Math.floorMod(id, TINTS.length)];
    }

    public Vector3f getEyePosition(Vector3f dest) {
        // Uses fixed offsets of 0.8 and 1.62 rather than eyeHeight.
        return dest.set(position.x, position.y + (hasFlag(FLAG_CROUCH) ? 0.8f : 1.62f), position.z);
    }

    public Vector3f getPosition(Vector3f dest) {
        return dest.set(position);
    }

    public Vector3f getBodyPosition(Vector3f dest) {
        return getCenterPosition(dest);
    }

    public float[] getTint() {
        return getTintColor();
    }

    public Vector3f getCenterPosition(Vector3f dest) {
        return dest.set(position.x, position.y + eyeHeight * 0.5f, position.z);
    }

    public Vector3f getLookDirection(Vector3f dest) {
        float cosPitch = (float) Math.cos(pitch);
        // Yaw and pitch of 0 look along -Z. A positive pitch looks downward.
        return dest.set(cosPitch * (float) Math.sin(yaw), -(float) Math.sin(pitch), -cosPitch * (float) Math.cos(yaw));
    }

    public float getHorizontalSpeed() {
        return (float) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
    }

    public void advance(float dt) {
        if (isAlive()) {
            // Dead players are not extrapolated along their velocity.
            targetPosition.fma(dt, velocity);
        }
        // A gap over 8 units (64 squared) snaps into place. A smaller gap eases in, closing about
        // a quarter of it per frame at 60 fps.
        if (position.distanceSquared(targetPosition) > 64.0f) {
            position.set(targetPosition);
        } else {
            position.lerp(targetPosition, Math.min(1.0f, dt * 15.0f));
        }
    }
}
