/*
 * Runs the hero weapons for the local player and resolves each cast, whoever made it, into
 * projectiles, area damage, status effects and visuals. updateInput turns button edges and hold
 * times into casts through playWeaponEffect. On a client that sends the cast to the host;
 * otherwise it calls spawnWeaponAction, and castWeapon feeds remote players' casts into the same
 * path. The projectiles it creates live in the game's shared projectile list: tickAll advances
 * them by kind, and tick runs per-frame timers, remote flame streams and burning spots. Enemy
 * frost, freeze and burn live in targets, and player burns and frost in staggerTimers and
 * frostStates. Damage is wrapped in setCaster and clearCaster so it is credited to the right
 * player, and sendEffectPacket, sendStatus and handlePacket keep the other peers' visuals and
 * enemy status in step.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.audio.Voice;
import org.example.cloth.Pose;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Hero weapons (Mjolnir, Draupnir, Frost, Surtr, rune mines, Bifrost, greataxe and twin axes):
 * input, casts, projectiles, status effects, network sync and visuals. */
final class WeaponController3 {

    /** Packet types handled by handlePacket */
    static final int PACKET_HIT = 80;
    static final int PACKET_STATUS = 81;
    static final int PACKET_FREEZE = 82;
    static final int PACKET_POPUP = 83;
    static final int PACKET_EFFECT = 84;

    /** Effect indices carried by PACKET_HIT */
    static final int ACTION_THROW = 0;
    static final int ACTION_STRIKE = 1;
    static final int ACTION_FROST = 2;
    static final int ACTION_SLAM = 3;
    static final int ACTION_SHATTER = 4;
    static final int ACTION_SPLIT = 5;
    static final int ACTION_SURTR = 6;
    static final int ACTION_MINE = 7;
    static final int ACTION_BIFROST = 8;
    static final int ACTION_QUAKE = 9;

    /**
     * Seconds of holding needed to reach FULL_CHARGE. chargeTime grows by dt / CHARGE_RATE each
     * frame, so holding for 0.3 s gives a charge of 0.5 and holding for 0.6 s gives a full charge.
     */
    static final float CHARGE_RATE = 0.6f;
    static final float FULL_CHARGE = 1f;
    static final float HEAVY_RANGE = 11f;
    /**
     * Passed as the reach of the chain lightning that hammerImpact starts from the struck enemy.
     */
    static final float AXE_RANGE = 13f;
    static final float SWEEP_RANGE = 4.4f;
    static final int MAX_MINES = 6;

    /**
     * Every piece of shared state goes through this game object: world, enemies, projectiles,
     * audio, network, particles and the local hero.
     */
    final Game player;
    final HeldItemRenderer animator;
    final AudioSystem audio;

    /**
     * The animator receives this controller as well as the game, so it can read the swing and
     * timer fields when it builds animation frames.
     */
    WeaponController3(Game player) {
        this.player = player;
        this.animator = new HeldItemRenderer(player, this);
        this.audio = new AudioSystem(player);
    }

    /**
     * Relies on the enum's declaration order: every weapon declared at or after MJOLNIR counts as
     * a hero weapon. Reordering Game.Weapon changes which weapons this controller handles and
     * which ones requestReload and updateLoopFlags act on.
     */
    static boolean isHeroWeapon(Game.Weapon w) {
        return w.ordinal() >= Game.Weapon.MJOLNIR.ordinal();
    }

    /** Frost, freeze and burn state of one enemy */
    static final class TargetState {
        /**
         * Frost build-up from 0 to 1. Only spawnFrostBlast can push it to 1, and that starts a
         * freeze. Sweeps and shatter splash cap it at 0.99.
         */
        float frost;
        /**
         * Seconds of freeze left. While this is positive, tickAll cancels the enemy's horizontal
         * movement, and a frost sweep shatters the enemy instead of hitting it.
         */
        float frozenTime;
        /**
         * Seconds of burning left. The flame stream sets it to 3.2 and a fireball patch raises it
         * to at least 2. While it is positive, tickAll deals burn damage each time staggerTick
         * runs out.
         */
        float stagger;
        float staggerTick;
        /**
         * Player id credited with burn damage. It stays -1 until a flame or fireball sets it.
         */
        int cause = -1;
        /**
         * Enemy position and yaw at the end of the previous tickAll. The slow scales back movement
         * made since then, and a frozen enemy is held at lastRotation.
         */
        float lastX, lastY, lastZ, lastRotation;
        /**
         * False until the first tickAll has recorded the last position. This keeps the slow from
         * pulling a new enemy toward an unset zero position.
         */
        boolean tracked;
    }

    /**
     * Keyed by enemy serialId. Entries are created on first contact through getTargetState and
     * dropped within 0.2 s of their enemy dying or leaving the list. On clients, each
     * PACKET_STATUS overwrites their values.
     */
    final Map<Integer, TargetState> targets = new HashMap<>();
    /** player id -> [remaining burn, caster id, tick timer] */
    private final Map<Integer, float[]> staggerTimers = new TreeMap<>();
    /** player id -> [frost amount, expiry time] */
    private final Map<Integer, float[]> frostStates = new TreeMap<>();
    /**
     * Projectile id to the targets a returning hammer has already hit. Enemies are stored as
     * serialId and tracked players as -1 - id, so a player never shares a key with an enemy.
     */
    private final Map<Integer, List<Integer>> hitTracks = new HashMap<>();
    /**
     * Filled by GrabHelper from PACKET_EFFECT packets. tick reads these entries to configure kind
     * 5 projectiles that have no target yet.
     */
    private final Map<Integer, int[]> remoteAttackStates = new HashMap<>();
    private final Map<Integer, Float> remoteSpeeds = new HashMap<>();
    /** caster -> [stream expiry time, dir.x, dir.y, dir.z] */
    private final Map<Integer, float[]> freezeStates = new TreeMap<>();
    /** caster -> flame loop sound */
    private final Map<Integer, Object> loopEffects = new HashMap<>();
    /** [x, y, z, remaining time] of burning spots */
    private final List<float[]> heatSpots = new ArrayList<>();
    /**
     * Mjolnir's charge from 0 to FULL_CHARGE. Zero means not charging; updateInput starts the
     * charge sound only on that value and resetCharge clears it.
     */
    private float chargeTime;
    private float bifrostCharge;
    /**
     * Countdown between flame-stream casts. Each time it runs out, one surtrFlame cast is sent and
     * the countdown restarts at 0.10 s.
     */
    private float flameTimer;
    /**
     * Fractional ammo owed by the flame stream at 16 units per second. A whole unit is taken from
     * ammo each time it reaches 1.
     */
    private float flameAccum;
    private float targetCleanupTimer;
    /**
     * Frost on the local player, from 0 to 1. Reaching 1 starts freezeTimer. getFrostSlow and
     * getFreezeProgress turn it into movement speed and overlay strength.
     */
    private float frostMeter;
    private float freezeTimer;
    /**
     * Set to 0.35 s after a hammer throw. While it is positive, isBusy reports true, so a right
     * press cannot slam during the first moments after a throw.
     */
    private float throwCooldown;
    private float timeAlive;
    /**
     * Button states from the previous updateInput. They turn held buttons into single-frame
     * presses.
     */
    private boolean prevAttackDown;
    private boolean prevAltDown;
    /**
     * Whether the local hammer was out on the previous tick. tick treats a change from true to
     * false as the hammer being caught.
     */
    private boolean wasBusy;
    private boolean flameActive;
    private Object chargeSound;
    private Object flameSound;
    /**
     * Seconds since the last axe swing started; startSwing resets it to 0. It starts at 9 so
     * neither weapon's recovery window (0.62 s or 0.20 s) blocks the first swing.
     */
    float swingCooldown = 9f;
    float swingPower;
    /**
     * Wind-up delay of the pending swing, or -1 when none is pending. tickTimers calls
     * performSwing once swingCooldown reaches it, then sets it back to -1 so the swing resolves
     * only once.
     */
    float swingDuration = -1f;
    /**
     * Seconds the greataxe button has been held since the press, or -1 when no charge is running.
     * Any value of 0 or more means a press is being tracked.
     */
    float axeCharge = -1f;
    /**
     * Counts down from QUAKE_RANGE after a quake or slam. While it is positive, the right button
     * only plays a dry sound and the greataxe charge is capped at 0.45, below the 0.5 a quake
     * needs.
     */
    float quakeCooldown;
    /**
     * Time since the greataxe jump started. performSwing also reads a positive value as a sign
     * that the heavy swing came from a jump, and zeroes it after use.
     */
    float swingTime;
    /**
     * Seconds until each thrown twin axe is back in hand. A positive value means that hand has no
     * axe to swing or throw.
     */
    float leftAxeCooldown;
    float rightAxeCooldown;
    /**
     * Seconds since each axe came back, counted up in tickTimers and shown to the animator. The
     * start value of 9 reads as long ago.
     */
    float leftAxeTime = 9f;
    float rightAxeTime = 9f;
    /**
     * Kind of the current swing as startSwing numbers it: 0 is a greataxe tap, 1 a charged swing
     * or slam, 2 and 3 a left and right twin-axe swing, and 4 a twin-axe throw.
     */
    int swingPhase;
    /**
     * True during the greataxe jump, from the right-button launch until landing (after 0.15 s) or
     * a 3 s timeout.
     */
    boolean swinging;
    /**
     * True after a left-hand swing, so the next twin-axe swing uses the right hand when that axe
     * is available.
     */
    boolean leftAxeHeld;
    /**
     * Which axe the pending throw uses: true means the right axe. updateTwinaxes picks the right
     * one when the left axe is already away.
     */
    boolean rightAxeHeld;
    private Object chargeLoop;
    /**
     * Used as a cooldown in seconds: performSwing sets quakeCooldown to it, and drawOverlay
     * divides by it to draw the cooldown ring.
     */
    static final float QUAKE_RANGE = 2.6f;

    /**
     * Seconds since the matching event, counted up in tick and handed to the animator. The start
     * value of 9 makes each event read as long ago.
     */
    float rifleTime = 9f;
    float shotgunTime = 9f;

    float blockTime = 9f;

    float frostTime = 9f;

    float mjolnirTime = 9f;

    float draupnirTime = 9f;
    /**
     * Weapon in use when the last shot flag was seen. Reload progress is shown only while the
     * drawn weapon still matches it.
     */
    Game.Weapon lastWeapon = Game.Weapon.RIFLE;
    /**
     * tick compares currentWeapon with the selection each frame, remembers the old one, and
     * restarts shotgunTime on any change.
     */
    Game.Weapon previousWeapon;
    Game.Weapon currentWeapon;

    /**
     * Whether the last rifle or shotgun shot was a strong one, judged from swingStrength when the
     * shot flag was seen.
     */
    boolean shotCharged;

    /**
     * Returns the controller to a clean match state. Remote flame loop sounds are stopped before
     * loopEffects is cleared, because the map holds the only handles to them.
     */
    void reset() {
        targets.clear();
        staggerTimers.clear();
        frostStates.clear();
        hitTracks.clear();
        remoteAttackStates.clear();
        remoteSpeeds.clear();
        freezeStates.clear();
        for (Object loop : loopEffects.values())
            if (player.audio != null) player.audio.stopLoop(loop);
        loopEffects.clear();
        heatSpots.clear();
        bifrostCharge = 0;
        chargeTime = 0;
        freezeTimer = 0;
        frostMeter = 0;
        flameActive = false;
        waves.clear();
        remoteTargets.clear();
        audio.reset();
        swingCooldown = 9f;
        axeCharge = -1f;
        swingDuration = -1f;
        rightAxeCooldown = 0;
        leftAxeCooldown = 0;
        quakeCooldown = 0;
        swinging = false;
        // Runs last so the charge sounds, charge values and flame state are cleared through the
        // same path used when a weapon is switched or the game pauses.
        resetCharge();
    }

    /**
     * Cancels any charge or flame stream in progress. The charge loops stop at once, but the flame
     * sound fades over 0.15 s. Both charges go to 0 and axeCharge to -1. If the flame was running,
     * draupnirTime restarts at 0, as it does when the stream ends in updateInput.
     */
    void resetCharge() {
        if (player.audio != null) {
            player.audio.stopLoop(chargeSound);
            if (flameSound != null) player.audio.fadeOut(flameSound, 0.15f);
        }
        if (player.audio != null) player.audio.stopLoop(chargeLoop);
        chargeLoop = null;
        flameSound = null;
        chargeSound = null;
        bifrostCharge = 0;
        chargeTime = 0;
        axeCharge = -1f;
        if (flameActive) draupnirTime = 0;
        flameActive = false;
    }

    /**
     * Only a switch to a hero weapon clears anything. chargeAmount is zeroed only when the newly
     * selected weapon is the one recorded as charging, so another weapon's charge display is left
     * alone.
     */
    void onWeaponSwitch(Game.Weapon w) {
        if (isHeroWeapon(w)) {
            if (player.chargingWeapon == w) player.chargeAmount = 0;
            resetCharge();
        }
    }

    /** Input and charge states of the local player */
    void updateInput(float dt, boolean mouseDown, boolean rightDown, boolean canFire) {
        Game.Weapon w = player.selectedWeapon;
        if (!isHeroWeapon(w)) return;
        // While the ultimate's overdrive runs, every cast is free: ammo is neither checked nor
        // spent, and Draupnir's fan always throws 7 blades.
        boolean free = player.ultimate != null && player.ultimate.overdriveTime > 0;
        // The ammo array is indexed by the weapon's ordinal.
        int s = w.ordinal();
        // A press is true only on the first frame a button goes down, compared against the states
        // stored at the end of this method. A break out of the switch still reaches that store, so
        // edges stay correct after an early exit.
        boolean press = mouseDown && !prevAttackDown;
        boolean altPress = rightDown && !prevAltDown;
        switch (w) {
            case MJOLNIR -> {
                boolean busy = isBusy();
                // Holding charges at 1 / CHARGE_RATE per second up to FULL_CHARGE. The loop sound
                // starts only on the frame chargeTime is still 0. No charge builds while the
                // hammer is out or throwCooldown runs.
                if (!busy && canFire && mouseDown) {
                    if (chargeTime == 0)
                        chargeSound = player.audio.startLoop(Effects.SoundEvent.CHARGE, 0.35f, Math.clamp(2.5f, 0.9f, 2.0f));
                    chargeTime = Math.min(FULL_CHARGE, chargeTime + dt / CHARGE_RATE);
                    player.chargingWeapon = w;
                    // chargeAmount is kept at 0.01 or more, so anything reading it sees a non-zero
                    // charge from the first frame.
                    player.chargeAmount = Math.max(0.01f, chargeTime);
                    player.shake = Math.max(player.shake, chargeTime * 0.1f);
                } else if (!mouseDown && chargeTime > 0) {
                    float power = chargeTime < 0.15f ? 0 : chargeTime;
                    chargeTime = 0;
                    player.chargeAmount = 0;
                    player.audio.stopLoop(chargeSound);
                    chargeSound = null;
                    playWeaponEffect(w, power, false, false);
                    throwCooldown = 0.35f;
                    player.swingStrength = 0.3f;
                    player.swingSpeed = 2.2f + power;
                    player.shake += 0.35f + 0.4f * power;
                    player.localHero.anim.reset();
                    player.audio.playSound(Effects.SoundEvent.HAMMER_THROW, 0.9f, 1.05f - 0.15f * power);
                    // The popup appears only for a fully charged throw, since chargeTime is capped
                    // at exactly FULL_CHARGE.
                    if (power >= FULL_CHARGE)
                        player.showPopup(Localization.rawText("popup.mjolnirThrow"), false);
                }
                // A right press while the hammer is out, or during throwCooldown, sends a recall
                // (combo without ultimate). With no hammer and no charge it sends the slam (combo
                // with ultimate). A right press while charging does nothing.
                if (altPress && canFire) {
                    if (busy) {
                        playWeaponEffect(w, 0, true, false);
                        break;
                    }
                    if (chargeTime == 0) {
                        playWeaponEffect(w, 0, true, true);
                        // Restarts the timer the animator reads as Mjolnir's windup, so the slam
                        // animation plays from the beginning.
                        mjolnirTime = 0;
                        player.swingStrength = 1.3f;
                        player.swingSpeed = 3.0f;
                        player.shake += 0.9f;
                        player.localHero.anim.reset();
                        player.audio.playSound(Effects.SoundEvent.HAMMER_STRIKE, 0.9f, 1.1f);
                    }
                }
            }
            // Holding fire throws one blade on every frame the button is down and canFire is true.
            // Any fire-rate limit comes from canFire, not from this case.
            case DRAUPNIR -> {
                if (mouseDown && canFire) {
                    // With no ammo and no overdrive, the weapon switches instead of firing, and
                    // break skips the rest of the case.
                    if (player.ammo[s] < 1 && !free) { player.weaponCtl.cycleWeapon(); break; }
                    if (!free) player.ammo[s]--;
                    playWeaponEffect(w, 0, false, false);
                    player.swingStrength = 0.2f;
                    player.swingSpeed = Math.min(player.swingSpeed + 0.6f, 1.8f);
                    player.localHero.anim.reset();
                    player.audio.playSound(Effects.SoundEvent.RING_BLADE, 0.55f, 0.95f + player.fxRandom.nextFloat() * 0.1f);
                } else if (altPress && canFire) {
                    if (player.ammo[s] < 3 && !free) { player.weaponCtl.cycleWeapon(); break; }
                    int count = free ? 7 : Math.min(7, player.ammo[s]);
                    if (!free) player.ammo[s] -= count;
                    playWeaponEffect(w, count / 7f, true, false);
                    player.swingStrength = 1.1f;
                    player.swingSpeed = 2.6f;
                    player.shake += 0.4f;
                    player.localHero.anim.reset();
                    player.audio.playSound(Effects.SoundEvent.RING_BLADE, 0.9f, 0.8f);
                    if (count == 7) player.showPopup(Localization.rawText("popup.ringFan"), false);
                }
            }
            case FROST -> {
                if (mouseDown && canFire) {
                    if (player.ammo[s] < 1 && !free) { player.weaponCtl.cycleWeapon(); break; }
                    if (!free) player.ammo[s]--;
                    playWeaponEffect(w, 0, false, false);
                    player.swingStrength = 0.32f;
                    player.swingSpeed = Math.min(player.swingSpeed + 0.7f, 1.6f);
                    player.localHero.anim.reset();
                    player.audio.playSound(Effects.SoundEvent.FROST_BLAST, 0.6f, 0.95f + player.fxRandom.nextFloat() * 0.1f);
                    // The local player's frost cone is drawn right away from the emit point
                    // prepareAim returns. For remote casters the host draws it in spawnFrostBlast,
                    // and other peers draw it from the action-1 packet.
                    spawnFlameImpact(player.aimOrigin, player.aimDir, prepareAim());
                } else if (altPress && canFire) {
                    playWeaponEffect(w, 0, true, false);
                    frostTime = 0;
                    player.swingStrength = 0.75f;
                    player.swingSpeed = 1.5f;
                    player.shake += 0.3f;
                    player.localHero.anim.reset();
                    player.audio.playSound(Effects.SoundEvent.WIND_GUST, 0.5f, 1.6f);
                }
            }
            case SURTR -> {
                // The stream runs while fire is held with ammo or overdrive. Holding on while
                // empty does nothing after the first press switches weapon.
                boolean stream = mouseDown && canFire && (player.ammo[s] > 0 || free);
                if (mouseDown && canFire && !stream && press) player.weaponCtl.cycleWeapon();
                if (stream) {
                    // The first frame of a stream starts the loop sound and zeroes flameTimer, so
                    // a cast goes out on that same frame.
                    if (!flameActive) {
                        flameActive = true;
                        flameTimer = 0;
                        flameSound = player.audio.startLoop(Effects.SoundEvent.FLAME_LOOP, 0.7f, 1.0f);
                    }
                    // Ammo drains at 16 units per second. At dt 0.05 the accumulator gains 0.8 per
                    // frame and takes one unit on four of every five frames. The loop stops at 0
                    // ammo, leaving any remainder owed.
                    if (!free) {
                        flameAccum += dt * 16f;
                        while (flameAccum >= 1 && player.ammo[s] > 0) {
                            flameAccum -= 1;
                            player.ammo[s]--;
                        }
                    }
                    flameTimer -= dt;
                    // A flame cast is sent every 0.10 s. Between casts only the visuals below
                    // update.
                    if (flameTimer <= 0) {
                        flameTimer = 0.10f;
                        playWeaponEffect(w, 0, false, false);
                        player.localHero.anim.reset();
                    }
                    player.swingSpeed = Math.max(player.swingSpeed, 0.5f);
                    player.shake = Math.max(player.shake, 0.06f);
                    // The aim is refreshed every frame, so the local jet follows the camera even
                    // between cast ticks.
                    player.localHero.getEyePosition(player.aimOrigin);
                    player.localHero.getAimDirection(player.aimDir);
                    playFlameJetFor(getAimDirection(), player.aimDir, dt, true);
                } else if (flameActive) {
                    flameActive = false;
                    draupnirTime = 0;
                    if (flameSound != null) player.audio.fadeOut(flameSound, 0.2f);
                    flameSound = null;
                }
                // The fireball costs 20 ammo and can only be cast while the stream is off. Short
                // of ammo, it switches weapon instead.
                if (altPress && canFire && !flameActive) {
                    if (player.ammo[s] < 20 && !free) { player.weaponCtl.cycleWeapon(); break; }
                    if (!free) player.ammo[s] -= 20;
                    playWeaponEffect(w, 0, true, false);
                    player.swingStrength = 1.0f;
                    player.swingSpeed = 2.4f;
                    player.shake += 0.35f;
                    player.localHero.anim.reset();
                    player.audio.playSound(Effects.SoundEvent.FIREBALL, 0.8f, 0.7f);
                    player.audio.playSound(Effects.SoundEvent.MINE_LAUNCH, 0.5f, 0.8f);
                }
            }
            case RUNEMINE -> {
                // Mines launch only on a fresh press, one per click, at a cost of one ammo each.
                if (press && canFire) {
                    if (player.ammo[s] < 1 && !free) {
                        player.weaponCtl.cycleWeapon();
                    } else {
                        if (!free) player.ammo[s]--;
                        playWeaponEffect(w, 0, false, false);
                        player.swingStrength = 0.55f;
                        player.swingSpeed = 2.0f;
                        player.shake += 0.2f;
                        player.localHero.anim.reset();
                        player.audio.playSound(Effects.SoundEvent.MINE_LAUNCH, 0.85f, 1.0f);
                    }
                }
                // Detonating the placed mines needs no ammo and ignores canFire.
                if (altPress) {
                    playWeaponEffect(w, 0, true, false);
                    player.audio.playSound(Effects.SoundEvent.CHARGE_READY, 0.6f, 0.7f);
                }
            }
            case BIFROST -> {
                // A charge already under way keeps growing even at 0 ammo, but starting a new one
                // needs ammo or overdrive. A full charge takes 1 s.
                if (mouseDown && canFire && (bifrostCharge > 0 || player.ammo[s] > 0 || free)) {
                    if (bifrostCharge == 0)
                        chargeSound = player.audio.startLoop(Effects.SoundEvent.CHARGE, 0.4f, Math.clamp(1.5f, 0.9f, 2.0f));
                    float before = bifrostCharge;
                    bifrostCharge = Math.min(FULL_CHARGE, bifrostCharge + dt / 1.0f);
                    // The ready sound plays once, on the frame the charge first reaches full.
                    if (before < FULL_CHARGE && bifrostCharge >= FULL_CHARGE)
                        player.audio.playSound(Effects.SoundEvent.CHARGE_READY_HEAVY, 0.55f, 1.3f);
                    player.chargingWeapon = w;
                    player.chargeAmount = Math.max(0.01f, bifrostCharge);
                    player.shake = Math.max(player.shake, bifrostCharge * 0.05f);
                } else if (mouseDown && canFire && press) {
                    player.weaponCtl.cycleWeapon();
                }
                // A right press during a charge cancels it without firing and without spending
                // ammo.
                if (altPress && bifrostCharge > 0) {
                    bifrostCharge = 0;
                    player.chargeAmount = 0;
                    player.audio.stopLoop(chargeSound);
                    chargeSound = null;
                } else if (!mouseDown && bifrostCharge > 0) {
                    float power = bifrostCharge < 0.12f ? 0 : bifrostCharge;
                    bifrostCharge = 0;
                    player.chargeAmount = 0;
                    player.audio.stopLoop(chargeSound);
                    chargeSound = null;
                    if (!free) player.ammo[s] = Math.max(0, player.ammo[s] - 1);
                    playWeaponEffect(w, power, false, false);
                    player.swingStrength = 0.28f;
                    player.swingSpeed = 1.2f + 1.4f * power;
                    player.shake += 0.15f + 0.4f * power;
                    player.localHero.anim.reset();
                    player.audio.playSound(Effects.SoundEvent.BOW_RELEASE, 0.7f + 0.3f * power, 1.1f - 0.2f * power);
                    if (power >= 0.95f)
                        player.showPopup(Localization.rawText("popup.bifrost"), false);
                }
            }
            case GREATAXE -> updateGreataxe(dt, mouseDown, press, altPress, canFire);
            case TWINAXES -> updateTwinaxes(mouseDown, altPress, canFire);
            default -> { }
        }
        // These stores run on every path through the switch, including breaks, so the next call
        // sees this frame's buttons.
        prevAttackDown = mouseDown;
        prevAltDown = rightDown;
    }

    /** Aim origin of the local player, corrected for the third-person camera */
    private Vector3f getAimDirection() {
        // Returns a position, not a direction: the aim origin, pulled in against the body model by
        // clampHit in third person. Callers use it as the emit point of the flame jet, the frost
        // cone and the flame light.
        Vector3f origin = player.weaponCtl.getAimOrigin();
        return player.thirdPerson ? WeaponController2.clampHit(origin, player.bodyRenderer.modelState) : origin;
    }

    /**
     * Reloads aimOrigin and aimDir from the hero first, so the emit point matches this frame's
     * view.
     */
    private Vector3f prepareAim() {
        player.localHero.getEyePosition(player.aimOrigin);
        player.localHero.getAimDirection(player.aimDir);
        return getAimDirection();
    }

    /** Clients send the cast to the host; the host resolves it directly */
    private void playWeaponEffect(Game.Weapon w, float power, boolean combo, boolean ultimate) {
        player.localHero.getEyePosition(player.aimOrigin);
        player.localHero.getAimDirection(player.aimDir);
        if (player.isClient()) {
            player.net.sendWeaponCast(w.ordinal(), player.aimOrigin, player.aimDir, power, combo, ultimate);
        } else {
            spawnWeaponAction(player.localId(), null, w, new Vector3f(player.aimOrigin),
                    new Vector3f(player.aimDir), power, combo, ultimate);
        }
    }

    /** Resolves a cast received from a remote player */
    void castWeapon(RemotePlayer owner, Game.Weapon weapon, Vector3f origin, Vector3f dir,
                            float power, boolean combo, boolean ultimate) {
        // Clamps the received power to 0..1 before resolving, so a remote cast cannot exceed full
        // charge.
        spawnWeaponAction(owner.playerId, owner, weapon, origin, dir, Math.clamp(power, 0f, 1f), combo, ultimate);
    }

    /** Marks who is dealing damage while a cast or projectile tick resolves */
    private void setCaster(int casterId, RemotePlayer casterPlayer, Game.Weapon weapon) {
        // Combat code reads these fields to credit damage. Every method in this class that calls
        // setCaster calls clearCaster on each return path after it.
        player.caster = casterPlayer;
        player.casterId = casterId;
        player.casterWeaponIndex = weapon.ordinal();
        player.casterWeapon = weapon;
    }

    /**
     * Resets only caster and casterId. The weapon fields keep their last value until the next
     * setCaster.
     */
    private void clearCaster() {
        player.caster = null;
        player.casterId = -1;
    }

    /**
     * Resolves one cast on the side that simulates it. A near-zero direction is dropped before the
     * caster is set. The normalized aim is written into the game's aim fields and updateAim runs,
     * so code called during the cast sees this caster's aim. Then weapon, combo and ultimate pick
     * the action.
     */
    private void spawnWeaponAction(int owner, RemotePlayer ownerPlayer, Game.Weapon weapon,
                            Vector3f origin, Vector3f dir, float power, boolean combo, boolean ultimate) {
        if (dir.lengthSquared() < 1e-6f) return;
        Vector3f aim = new Vector3f(dir).normalize();
        setCaster(owner, ownerPlayer, weapon);
        player.aimOrigin.set(origin);
        player.aimDir.set(aim);
        player.updateAim();
        switch (weapon) {
            case MJOLNIR -> {
                if (!combo) throwHammer(owner, origin, aim, power, ownerPlayer);
                else if (ultimate) hammerSlam(owner, origin, ownerPlayer);
                else recallHammer(owner);
            }
            case DRAUPNIR -> {
                if (combo) {
                    // The fan throws at least 3 blades, 0.13 rad apart and centered on the aim.
                    // With 5 blades the offsets are -0.26, -0.13, 0, 0.13 and 0.26. Only the first
                    // blade plays the sound.
                    int count = Math.max(3, Math.round(power * 7));
                    for (int i = 0; i < count; i++) {
                        float spread = (i - (count - 1) / 2f) * 0.13f;
                        spawnRingBlade(owner, origin, rotateAroundY(aim, spread), ownerPlayer, i == 0);
                    }
                } else spawnRingBlade(owner, origin, aim, ownerPlayer, true);
            }
            case FROST -> {
                if (combo) frostSweep(owner, origin, aim, ownerPlayer);
                else spawnFrostBlast(owner, origin, aim, ownerPlayer);
            }
            case SURTR -> {
                if (combo) spawnFireball(owner, origin, aim, ownerPlayer);
                else surtrFlame(owner, origin, aim, ownerPlayer);
            }
            case RUNEMINE -> {
                if (combo) armMines(owner);
                else launchMine(owner, origin, aim, ownerPlayer);
            }
            case BIFROST -> bifrostShot(owner, origin, aim, power, ownerPlayer);
            case GREATAXE -> {
                // A tap sweeps a wide arc (dot 0.05) at range 4.4 with force 85. A charged swing
                // has a narrower arc (0.45) and force 125, and adds a quake at power 0.5 or more.
                // The slam hits all around (minDot -1) and always adds a wide quake at power 1.
                if (!combo) applyAxeSweep(owner, origin, aim, 4.4f, 0.05f, 85f, 13f, ownerPlayer, Game.Weapon.GREATAXE);
                else if (!ultimate) {
                    applyAxeSweep(owner, origin, aim, 3.9f, 0.45f, 125f, 15f, ownerPlayer, Game.Weapon.GREATAXE);
                    if (power >= 0.5f) axeQuake(owner, origin, aim, power, false, ownerPlayer);
                } else {
                    applyAxeSweep(owner, origin, aim, 3.6f, -1f, 95f, 14f, ownerPlayer, Game.Weapon.GREATAXE);
                    axeQuake(owner, origin, aim, 1f, true, ownerPlayer);
                }
            }
            case TWINAXES -> {
                // For the throw, the ultimate flag carries rightAxeHeld from performSwing and
                // becomes the thrown axe's level, 1 or 0.
                if (!combo) applyAxeSweep(owner, origin, aim, 3.1f, 0.30f, 40f, 6f, ownerPlayer, Game.Weapon.TWINAXES);
                else twinaxeThrow(owner, origin, aim, ownerPlayer, ultimate);
            }
            default -> { }
        }
        clearCaster();
    }

    private static Vector3f rotateAroundY(Vector3f direction, float angle) {
        // Rotates in the horizontal plane by the given angle in radians, keeps the vertical part,
        // and renormalizes. The Draupnir fan and the Bifrost split use it.
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Vector3f(direction.x * c - direction.z * s, direction.y,
                direction.x * s + direction.z * c).normalize();
    }

    /** Where projectiles leave from: ahead, slightly right of and below the eye */
    private static Vector3f spawnOffset(Vector3f origin, Vector3f dir) {
        // The horizontal perpendicular to the aim. Aiming straight up or down leaves it with no
        // length, so +x is used instead of normalizing a zero vector.
        Vector3f right = new Vector3f(-dir.z, 0, dir.x);
        if (right.lengthSquared() < 1e-4f) right.set(1, 0, 0);
        right.normalize();
        // The projectile starts 0.7 ahead of the eye, 0.24 to the side and 0.2 lower.
        return new Vector3f(origin).fma(0.7f, dir).fma(0.24f, right).add(0, -0.2f, 0);
    }

    private void playEffect(Effects.SoundEvent sound, Vector3f at, float volume, float pitch, RemotePlayer sender) {
        // A non-null sender means a remote player cast this, so the host plays the sound at that
        // player's position. A local caster already heard it from updateInput. In multiplayer the
        // sound is also forwarded to the peers.
        if (sender != null) player.playSoundAt(sound, at, volume, pitch, 0f, sender);
        if (player.isMultiplayer())
            player.net.sendEffect(sound, at, volume, pitch, sender, sender != null ? sender.playerId : player.localId());
    }

    private Projectile createProjectile(int kind, int owner, Vector3f position, Vector3f velocity,
                                         float radius, float mass, Game.Weapon weapon) {
        // Stores the weapon ordinal in hits and the owner id. This class ends projectiles by
        // setting hidden, which tickAll and findProjectile skip. The radius argument is used as
        // damage by the impact code below, and each update hides a projectile once its mass is 0
        // or less.
        Projectile projectile = new Projectile(kind, true, position, velocity, radius, mass);
        projectile.hits = weapon.ordinal();
        projectile.owner = owner;
        player.projectiles.add(projectile);
        return projectile;
    }

    /** The thrown hammer of a player, if one is in flight */
    Projectile findProjectile(int owner) {
        // Looks only at visible kind 9 projectiles of this owner. throwHammer refuses to throw
        // while one exists, so at most one is found.
        for (Projectile projectile : player.projectiles)
            if (!projectile.hidden && projectile.kind == 9 && projectile.owner == owner) return projectile;
        return null;
    }

    boolean isBusy() {
        // The local player counts as busy while the hammer is in flight or within 0.35 s of a
        // throw.
        return throwCooldown > 0 || findProjectile(player.localId()) != null;
    }

    /**
     * Speed is 38 + 24 × power and damage 95 + 75 × power. The timer is the flight time before the
     * hammer turns back: a range of 26 + 22 × power divided by the speed, so full power gives 48 /
     * 62, about 0.77 s. count 0 means outbound and 1 means returning. The speed field keeps the
     * power for later damage scaling.
     */
    private void throwHammer(int owner, Vector3f origin, Vector3f direction, float power, RemotePlayer sender) {
        if (findProjectile(owner) != null) return;
        Projectile projectile = createProjectile(9, owner, spawnOffset(origin, direction),
                new Vector3f(direction).mul(38f + 24f * power), 95f + 75f * power, 6f, Game.Weapon.MJOLNIR);
        projectile.speed = power;
        projectile.timer = (26f + 22f * power) / (38f + 24f * power);
        projectile.count = 0;
        playEffect(Effects.SoundEvent.HAMMER_THROW, origin, 0.9f, 1.05f - 0.15f * power, sender);
    }

    private void recallHammer(int owner) {
        Projectile projectile = findProjectile(owner);
        // Only an outbound hammer can be recalled. The timer resets because the return speed ramps
        // up with it.
        if (projectile != null && projectile.count == 0) {
            projectile.count = 1;
            projectile.timer = 0;
        }
    }

    /** Hand position the hammer returns to, or null if the owner is gone or dead */
    private Vector3f computeAimFromEntity(int owner) {
        // Uses the look direction and the same spawn offset as a throw, raised 0.1, so the hammer
        // flies back to where it would leave from.
        Vector3f origin = new Vector3f();
        Vector3f direction = new Vector3f();
        if (owner == player.localId()) {
            if (!player.localAlive() || player.localHero.health <= 0) return null;
            player.localHero.getEyePosition(origin);
            player.localHero.getLookDirection(direction);
        } else {
            RemotePlayer caster = player.net != null ? player.net.findPlayer(owner) : null;
            if (caster == null || !caster.isAlive()) return null;
            caster.getEyePosition(origin);
            caster.getLookDirection(direction);
        }
        return spawnOffset(origin, direction).add(0, 0.1f, 0);
    }

    private void updateHammer(Projectile projectile, float dt) {
        // sender is the remote owner. It is null for the local player's hammer and when there is
        // no network.
        RemotePlayer sender = player.net != null && projectile.owner != player.localId() ? player.net.findPlayer(projectile.owner) : null;
        setCaster(projectile.owner, sender, Game.Weapon.MJOLNIR);
        Vector3f returnPoint = computeAimFromEntity(projectile.owner);
        // A dead or missing owner, or mass that has run out, drops to the bottom of the method,
        // where the hammer is hidden.
        if (returnPoint != null && !(projectile.mass <= 0)) {
            if (projectile.count == 0) {
                // Gravity on the outbound hammer is only 5 units/s², so it flies almost straight.
                projectile.velocity.y -= 5f * dt;
                projectile.timer -= dt;
                // This frame's travel is swept against blocks, enemies (padded 0.45), tracked
                // players other than the owner, and the blast field. Each later check wins only if
                // strictly nearer.
                float distance = projectile.velocity.length() * dt;
                Vector3f direction = new Vector3f(projectile.velocity).normalize();
                World.RayHit blockHit = player.world.raycast(projectile.position.x, projectile.position.y, projectile.position.z,
                        direction.x, direction.y, direction.z, distance);
                float best = blockHit != null ? (float) blockHit.distance() : Float.MAX_VALUE;
                Enemy hitEnemy = null;
                int hitRemoteId = -1;
                for (Enemy enemy : player.enemies) {
                    if (enemy.dead) continue;
                    float hit = WeaponController2.raySphere(projectile.position, direction, enemy.pos, enemy.creature.radius + 0.45f);
                    if (hit >= 0 && hit <= distance && hit < best) { best = hit; hitEnemy = enemy; }
                }
                if (player.remoteEnabled) {
                    for (Game.TrackedEntity other : player.trackedEntities) {
                        if (other.id() == projectile.owner) continue;
                        float hit = ProjectileSystem.sweepAgainstBox(projectile.position, direction, distance, other.position(), 0.6f);
                        if (hit >= 0 && hit < best) { best = hit; hitEnemy = null; hitRemoteId = other.id(); }
                    }
                }
                // The blast trace is cut at the nearest hit already found, so only blast contact
                // in front of that hit counts.
                float blastDistance = player.blast.trace(projectile.position, direction, Math.min(distance, best), 0.4f);
                boolean hitBlast = blastDistance >= 0 && blastDistance <= distance && blastDistance < best;
                if (hitBlast) {
                    best = blastDistance; hitEnemy = null; hitRemoteId = -1;
                }
                if (best <= distance) {
                    // Stops 0.1 short of the contact point, then turns the hammer back at once.
                    projectile.position.fma(Math.max(0, best - 0.1f), direction);
                    // A blast hit spawns a blast at the traced point, using the hammer's damage as
                    // its size.
                    if (hitBlast) player.blast.spawn(player.blast.lastPoint, projectile.radius, player.blast.lastStrength);
                    hammerImpact(projectile, hitEnemy, hitRemoteId, sender);
                    projectile.count = 1;
                    projectile.timer = 0;
                } else {
                    projectile.position.fma(dt, projectile.velocity);
                    // With nothing hit, the hammer turns back once its flight timer runs out.
                    if (projectile.timer <= 0) {
                        projectile.count = 1;
                        projectile.timer = 0;
                    }
                }
            } else {
                // Return speed ramps as 26 + 40 × t and is capped at 62, reached after 0.9 s.
                projectile.timer += dt;
                Vector3f toward = new Vector3f(returnPoint).sub(projectile.position);
                float distance = toward.length();
                float speed = Math.min(62f, 26f + 40f * projectile.timer);
                // The hammer is caught within 1.2 units or one frame's travel, so a fast hammer is
                // not carried past the hand.
                if (distance < Math.max(1.2f, speed * dt)) {
                    projectile.hidden = true;
                    // Drops this flight's hit list so the map does not keep ids of finished
                    // hammers.
                    hitTracks.remove(projectile.id);
                    clearCaster();
                    return;
                }
                // Velocity is blended toward the hand at 9 × dt per frame (capped at 1), giving a
                // curved path instead of a sharp turn.
                projectile.velocity.lerp(toward.div(distance).mul(speed), Math.min(1f, 9f * dt));
                projectile.position.fma(dt, projectile.velocity);
                // Each enemy and player is hit at most once per return flight. Damage to enemies
                // is 40 + 20 × power.
                List<Integer> tracked = hitTracks.computeIfAbsent(projectile.id, key -> new ArrayList<>());
                for (Enemy enemy : player.enemies) {
                    if (enemy.dead || tracked.contains(enemy.serialId)
                            || enemy.pos.distance(projectile.position) > enemy.creature.radius + 0.9f) continue;
                    tracked.add(enemy.serialId);
                    player.combat.damageMobScaled(enemy, 40f + 20f * projectile.speed, new Vector3f(projectile.velocity).normalize(), 1.2f);
                    enemy.velocity.fma(6f, new Vector3f(projectile.velocity).normalize()).add(0, 3f, 0);
                    player.particles.spawnBurst(enemy.pos.x, enemy.pos.y, enemy.pos.z, 10, 7f, 0.3f, 0.12f,
                            0x9af0ff, 1f, 0f);
                }
                if (player.remoteEnabled) {
                    for (Game.TrackedEntity other : player.trackedEntities) {
                        // Players are keyed as -1 - id in the same list, so they never match an
                        // enemy serialId.
                        if (other.id() == projectile.owner || tracked.contains(-1 - other.id())) continue;
                        if (new Vector3f(other.position()).add(0, -0.7f, 0).distance(projectile.position) > 1.2f) continue;
                        tracked.add(-1 - other.id());
                        player.combat.applyDamageTo(other.id(), 28f, new Vector3f(projectile.velocity).normalize().mul(8f).add(0, 3f, 0), projectile.owner, projectile.position);
                    }
                }
            }
            clearCaster();
            return;
        }
        projectile.hidden = true;
        clearCaster();
    }

    private void hammerImpact(Projectile p, Enemy directHit, int hitRemoteId, RemotePlayer sender) {
        // The direct hit takes the full damage value. Other enemies within 3.2 + 1.3 × power,
        // measured to their surface, take 55 % with linear falloff. At power 1 the radius is 4.5
        // and damage 170, so an enemy 2.25 away takes 170 × 0.55 × 0.5, about 46.8.
        Vector3f center = new Vector3f(p.position);
        float radius = 3.2f + 1.3f * p.speed;
        if (directHit != null) {
            player.combat.damageMobScaled(directHit, p.radius, new Vector3f(p.velocity).normalize(), 1.4f);
            directHit.velocity.fma(10f, new Vector3f(p.velocity).normalize()).add(0, 5f, 0);
        }
        for (Enemy enemy : player.enemies) {
            if (enemy.dead || enemy == directHit) continue;
            float distance = Math.max(0, enemy.pos.distance(center) - enemy.creature.radius);
            if (distance > radius) continue;
            float falloff = 1f - distance / radius;
            player.combat.damageMobScaled(enemy, p.radius * 0.55f * falloff, CombatResolver.directionTo(center, enemy.pos), 1.4f);
            enemy.velocity.fma(9f * falloff, CombatResolver.directionTo(center, enemy.pos)).add(0, 5f * falloff, 0);
        }
        player.blast.spawn(center, radius, p.radius * 0.5f);
        // Chain lightning starts at the direct hit if it survived. Otherwise it starts at the
        // nearest live enemy within 9 of the impact.
        Enemy primary = directHit;
        if (primary == null || primary.dead) {
            float best = 9f;
            for (Enemy enemy : player.enemies) {
                if (!enemy.dead && enemy.pos.distance(center) < best) { best = enemy.pos.distance(center); primary = enemy; }
            }
        }
        if (primary != null && !primary.dead) {
            player.weaponCtl.chainLightning(primary, 40f + 25f * p.speed, 4, AXE_RANGE);
        }
        if (player.remoteEnabled) {
            // A directly hit player takes 55 + 35 × power. Other players within radius + 1 take up
            // to 35 with falloff.
            if (hitRemoteId >= 0)
                player.combat.applyDamageTo(hitRemoteId, 55f + 35f * p.speed,
                        new Vector3f(p.velocity).normalize().mul(14f).add(0, 6f, 0), p.owner, center);
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == p.owner || other.id() == hitRemoteId) continue;
                Vector3f at = new Vector3f(other.position()).add(0, -0.7f, 0).sub(center);
                float distance = at.length();
                if (distance > radius + 1f) continue;
                float falloff = 1f - distance / (radius + 1f);
                player.combat.applyDamageTo(other.id(), 35f * falloff,
                        at.normalize().mul(12f * falloff).add(0, 5f * falloff, 0), p.owner, center);
            }
        }
        player.dust.puff(center, 1.1f + 0.5f * p.speed, 2);
        player.debris.burst(center, center, 1.3f, 10f, new Vector3f(0, 6f, 0), 8);
        player.debris.ring(center, radius + 2f, 14f);
        flashHammerBurst(center, p.speed);
        // Action 7 is replayed on peers by the ACTION_MINE branch of handlePacket, which calls
        // flashHammerBurst with the power as size.
        sendEffectPacket(7, p.owner, center, center, p.speed, null);
        player.playAt(Effects.SoundEvent.HAMMER_STRIKE, center, 1f, 1f - 0.1f * p.speed);
        player.pulse(center, 12f, 0.5f);
    }

    /** Lightning strike from the sky onto the hammer's impact point */
    void flashHammerBurst(Vector3f at, float size) {
        player.tags.mark("strike");
        // The bolt starts 38 units above the impact, shifted up to 3 units sideways at random.
        drawLightningArc(new Vector3f(at).add((player.random.nextFloat() - 0.5f) * 6f, 38f,
                (player.random.nextFloat() - 0.5f) * 6f), at);
        player.particles.spawnBurst(at.x, at.y, at.z, 40, 16f, 0.4f, 0.2f, 0x9af0ff, 1f, 0f);
        player.particles.spawnBurst(at.x, at.y, at.z, 16, 10f, 0.25f, 0.4f, 0xffffff, 1f, 0f);
        player.particles.spawnBurst(at.x, at.y, at.z, 18, 6f, 1.6f, 0.5f, 0x9a9690, 0f, -2f);
        // 24 particles at 15° steps form a flat ring whose outward speed grows with size.
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12.0;
            float reach = 0.6f;
            player.particles.addParticle(at.x + (float) Math.cos(angle) * reach, at.y + 0.2f,
                    at.z + (float) Math.sin(angle) * reach,
                    (float) Math.cos(angle) * (14f + 4f * size), 1f,
                    (float) Math.sin(angle) * (14f + 4f * size), 0.35f, 0.18f,
                    (i % 2 == 0) ? 0xffffff : 0x7ae8ff, 1f, 0f, 3f);
        }
        SparkField.spawnBurst(at.x, at.y + 1f, at.z, 16f, 0xbff4ff, 5f, 0.25f);
        // Shake is 1.1 at the impact and fades to 0 at 33 units.
        player.shake += Math.max(0, 1.1f - player.playerPos.distance(at) / 30f);
    }

    /** Jagged bolt: intermediate points are jittered, with occasional side branches */
    void drawLightningArc(Vector3f from, Vector3f to) {
        Vector3f cursor = new Vector3f(from);
        // The bolt has 12 segments. Every point except the last is jittered, so the bolt still
        // ends exactly on the target.
        int segments = 12;
        for (int i = 1; i <= segments; i++) {
            Vector3f point = new Vector3f(from).lerp(to, i / (float) segments);
            if (i < segments)
                point.add((player.random.nextFloat() - 0.5f) * 2.4f,
                        (player.random.nextFloat() - 0.5f) * 1.2f,
                        (player.random.nextFloat() - 0.5f) * 2.4f);
            float span = cursor.distance(point);
            // Each segment is filled with a white core and a wider tinted particle every 0.3
            // units.
            for (float s = 0; s < span; s += 0.3f) {
                Vector3f p = new Vector3f(cursor).lerp(point, s / span);
                player.particles.addParticle(p.x, p.y, p.z, 0, 0, 0, 0.28f, 0.28f,
                        0xffffff, 1f, 0f, 0f);
                player.particles.addParticle(p.x, p.y, p.z, 0, 0, 0, 0.40f, 0.50f,
                        0x7ae8ff, 1f, 0f, 0f);
            }
            // Side branches appear only on the middle segments 3 to 10, each with a 30 % chance.
            if (i > 2 && i < segments - 1 && player.random.nextFloat() < 0.3f) {
                Vector3f out = new Vector3f(point).add((player.random.nextFloat() - 0.5f) * 6f,
                        -2f - player.random.nextFloat() * 3f, (player.random.nextFloat() - 0.5f) * 6f);
                player.weaponCtl.drawBeam(point, out);
            }
            cursor.set(point);
        }
    }

    private void hammerSlam(int owner, Vector3f origin, RemotePlayer sender) {
        // The slam centers 1.5 below the eye. Falloff reaches only 0.4 at the 6-unit edge: an
        // enemy 3 away takes 75 × 0.7 = 52.5. Knockback is divided by the square root of the
        // enemy's move speed.
        Vector3f site = new Vector3f(origin).add(0, -1.5f, 0);
        float reach = 6f;
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            float distance = Math.max(0, enemy.pos.distance(site) - enemy.creature.radius);
            if (distance > reach) continue;
            float falloff = 1f - distance / reach * 0.6f;
            Vector3f away = CombatResolver.horizontalDirectionTo(site, enemy.pos);
            player.combat.damageMobScaled(enemy, 75f * falloff, away, 1.3f);
            enemy.velocity.fma(12f * falloff / (float) Math.sqrt(CreatureController.getMoveSpeed(enemy.creature)),
                    away).add(0, 9f * falloff, 0);
            // Beams are drawn only to enemies that survived the hit.
            if (!enemy.dead) player.weaponCtl.drawBeam(new Vector3f(site).add(0, 1f, 0), enemy.pos);
        }
        player.blast.spawn(site, reach, 70f);
        if (player.remoteEnabled) {
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == owner) continue;
                Vector3f away = new Vector3f(other.position()).add(0, -1.4f, 0).sub(site);
                float distance = away.length();
                if (distance > reach) continue;
                float falloff = 1f - distance / reach * 0.6f;
                player.combat.applyDamageTo(other.id(), 40f * falloff,
                        away.setComponent(1, 0).normalize().mul(14f * falloff).add(0, 8f * falloff, 0), owner, site);
            }
        }
        player.debris.ring(site, reach + 2f, 18f);
        player.debris.burst(site, site, 1.5f, 9f, new Vector3f(0, 8f, 0), 10);
        playThunderSlamEffect(site);
        // Action 3 is replayed on peers as playThunderSlamEffect.
        sendEffectPacket(3, owner, site, site, 0, null);
        if (sender != null) player.playSoundAt(Effects.SoundEvent.HAMMER_STRIKE, site, 0.9f, 1.1f, 0f, sender);
        if (player.isMultiplayer()) player.net.sendEffect(Effects.SoundEvent.HAMMER_STRIKE, site, 0.9f, 1.1f, sender, owner);
    }

    void playThunderSlamEffect(Vector3f at) {
        player.tags.mark("thunderslam");
        // 36 particles at 10° steps, with a slower dust particle on every second step.
        for (int i = 0; i < 36; i++) {
            double angle = i * Math.PI / 18.0;
            float dx = (float) Math.cos(angle), dz = (float) Math.sin(angle);
            player.particles.addParticle(at.x + dx * 0.8f, at.y + 0.3f, at.z + dz * 0.8f,
                    dx * 20, 1.5f, dz * 20, 0.4f, 0.22f,
                    (i % 3 == 0) ? 0xffffff : 0x7ae8ff, 1f, 0f, 2.5f);
            if (i % 2 == 0)
                player.particles.addParticle(at.x + dx, at.y + 0.1f, at.z + dz,
                        dx * 9, 2f, dz * 9, 0.9f, 0.5f, 0xa89f92, 0f, -1f, 2f);
        }
        for (int i = 0; i < 5; i++) {
            double angle = player.random.nextFloat() * Math.PI * 2;
            player.weaponCtl.drawBeam(new Vector3f(at).add(0, 0.8f, 0),
                    new Vector3f(at).add((float) Math.cos(angle) * 5f, 0.3f, (float) Math.sin(angle) * 5f));
        }
        SparkField.spawnBurst(at.x, at.y + 1f, at.z, 12f, 0xbff4ff, 4f, 0.2f);
        // Shake is 0.9 at the slam and fades to 0 at 22.5 units.
        player.shake += Math.max(0, 0.9f - player.playerPos.distance(at) / 25f);
    }

    private void spawnRingBlade(int owner, Vector3f origin, Vector3f direction, RemotePlayer sender, boolean play) {
        // A blade flies at 44 units/s, deals 26 damage, and starts with level 3, the number of
        // redirects it has left.
        createProjectile(10, owner, spawnOffset(origin, direction),
                new Vector3f(direction).mul(44f), 26f, 2.4f, Game.Weapon.DRAUPNIR).level = 3;
        if (play) playEffect(Effects.SoundEvent.RING_BLADE, origin, 0.55f, 1f, sender);
    }

    /**
     * Uses the same sweep as the hammer, without gravity. It skips the enemy it last hit and the
     * tracked player whose id + 1 is stored in timer, so it cannot hit the same target twice in a
     * row.
     */
    private void updateDraupnir(Projectile projectile, float dt) {
        RemotePlayer sender = player.net != null && projectile.owner != player.localId() ? player.net.findPlayer(projectile.owner) : null;
        setCaster(projectile.owner, sender, Game.Weapon.DRAUPNIR);
        if (projectile.mass <= 0) {
            projectile.hidden = true;
            clearCaster();
            return;
        }
        float distance = projectile.velocity.length() * dt;
        Vector3f direction = new Vector3f(projectile.velocity).normalize();
        World.RayHit blockHit = player.world.raycast(projectile.position.x, projectile.position.y, projectile.position.z,
                direction.x, direction.y, direction.z, distance);
        float best = blockHit != null ? (float) blockHit.distance() : Float.MAX_VALUE;
        Enemy hitEnemy = null;
        int hitRemoteId = -1;
        for (Enemy enemy : player.enemies) {
            if (enemy.dead || enemy == projectile.hitEnemy) continue;
            float hit = WeaponController2.raySphere(projectile.position, direction, enemy.pos, enemy.creature.radius + 0.35f);
            if (hit >= 0 && hit <= distance && hit < best) { best = hit; hitEnemy = enemy; }
        }
        if (player.remoteEnabled) {
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == projectile.owner || other.id() + 1 == (int) projectile.timer) continue;
                float hit = WeaponController2.raySphere(projectile.position, direction,
                        new Vector3f(other.position()).add(0, -0.7f, 0), 0.75f);
                if (hit >= 0 && hit <= distance && hit < best) {
                    best = hit; hitEnemy = null; hitRemoteId = other.id();
                }
            }
        }
        float blastDistance = player.blast.trace(projectile.position, direction, Math.min(distance, best), 0.2f);
        // A blade that touches the blast field spawns a blast there and disappears.
        if (blastDistance >= 0 && blastDistance <= distance && blastDistance < best) {
            player.blast.spawn(player.blast.lastPoint, projectile.radius, player.blast.lastStrength);
            projectile.hidden = true;
            clearCaster();
            return;
        }
        if (best > distance) {
            projectile.position.fma(dt, projectile.velocity);
            clearCaster();
            return;
        }
        projectile.position.fma(Math.max(0, best - 0.05f), direction);
        Vector3f newDirection = null;
        // After an enemy hit the blade seeks the nearest live enemy within 15 units. A block more
        // than 0.8 units before that enemy rules it out. With no target it bounces back and upward
        // with random jitter.
        if (hitEnemy != null) {
            player.combat.damageMobScaled(hitEnemy, projectile.radius, direction, 1.1f);
            hitEnemy.velocity.fma(3f, direction);
            projectile.hitEnemy = hitEnemy;
            projectile.timer = 0;
            player.particles.spawnBurst(projectile.position.x, projectile.position.y, projectile.position.z,
                    10, 8f, 0.25f, 0.1f, 0xffd860, 1f, 0f);
            Enemy target = null; float nearest = 15f;
            for (Enemy enemy : player.enemies) {
                if (enemy.dead || enemy == hitEnemy) continue;
                float distanceTo = enemy.pos.distance(projectile.position);
                if (distanceTo >= nearest) continue;
                Vector3f toward = new Vector3f(enemy.pos).sub(projectile.position).div(Math.max(distanceTo, 0.001f));
                World.RayHit block = player.world.raycast(projectile.position.x, projectile.position.y, projectile.position.z,
                        toward.x, toward.y, toward.z, distanceTo);
                if (block != null && block.distance() < distanceTo - 0.8f) continue;
                nearest = distanceTo;
                target = enemy;
            }
            if (target != null)
                newDirection = new Vector3f(target.pos).sub(projectile.position).normalize();
            else
                newDirection = new Vector3f(direction).negate().add((player.fxRandom.nextFloat() - 0.5f) * 0.6f, 0.4f,
                        (player.fxRandom.nextFloat() - 0.5f) * 0.6f).normalize();
            // Each bounce off a target keeps 88 % of the damage: 26, 22.9, 20.1, 17.7.
            projectile.radius *= 0.88f;
        } else if (hitRemoteId >= 0) {
            player.combat.applyDamageTo(hitRemoteId, 18f, new Vector3f(direction).mul(4f), projectile.owner, projectile.position);
            // timer holds the player's id + 1, so 0 means no player. The enemy branch zeroes it,
            // and the sweep compares against it.
            projectile.timer = hitRemoteId + 1;
            projectile.hitEnemy = null;
            Game.TrackedEntity target = null; float nearest = 14f;
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == projectile.owner || other.id() == hitRemoteId) continue;
                float distanceTo = other.position().distance(projectile.position);
                if (distanceTo < nearest) { nearest = distanceTo; target = other; }
            }
            newDirection = target != null
                    ? new Vector3f(target.position()).add(0, -0.6f, 0).sub(projectile.position).normalize()
                    : new Vector3f(direction).negate();
            projectile.radius *= 0.88f;
        } else if (blockHit != null) {
            Vector3f normal = new Vector3f(blockHit.nx(), blockHit.ny(), blockHit.nz());
            if (normal.lengthSquared() < 0.5f) normal.set(direction).negate();
            // A block hit reflects the direction about the hit normal as d − 2(d·n)n. If the hit
            // has no usable normal, the blade simply reverses.
            newDirection = new Vector3f(direction).fma(-2f * direction.dot(normal), normal).normalize();
            projectile.hitEnemy = null;
            int color = TileTypes.mapColor[player.world.blockAt(blockHit.bx(), blockHit.by(), blockHit.bz())];
            player.particles.spawnBurst(projectile.position.x, projectile.position.y, projectile.position.z,
                    6, 5f, 0.3f, 0.08f, color, 0f, 18f);
            player.particles.spawnBurst(projectile.position.x, projectile.position.y, projectile.position.z,
                    6, 7f, 0.2f, 0.07f, 0xffe27a, 1f, 0f);
            // Pushes the blade 0.08 out along the normal so the next frame's raycast does not
            // start inside the block.
            projectile.position.fma(0.08f, normal);
        }
        // level counts redirects left. Starting from 3, a blade redirects three times and
        // disappears on the fourth contact. Each redirect keeps 97 % of its speed.
        if (--projectile.level >= 0 && newDirection != null) {
            float speed = projectile.velocity.length();
            projectile.velocity.set(newDirection).mul(speed * 0.97f);
            player.playAt(Effects.SoundEvent.RING_BLADE, projectile.position, 0.3f, 1.55f + player.fxRandom.nextFloat() * 0.2f);
            clearCaster();
            return;
        }
        projectile.hidden = true;
        clearCaster();
    }

    TargetState getTargetState(Enemy enemy) {
        // Creates the entry on first contact, so tickAll only processes enemies a hero weapon has
        // affected.
        return targets.computeIfAbsent(enemy.serialId, key -> new TargetState());
    }

    /** Frost cone: builds up frost on enemies until they freeze */
    private void spawnFrostBlast(int owner, Vector3f origin, Vector3f direction, RemotePlayer sender) {
        // The cone reaches 13 units to the enemy's surface with a dot of 0.8 or more (about 37°)
        // and needs a clear line. Each blast adds 0.36 frost, so three blasts freeze: 0.36, then
        // 0.72, then capped at 1.
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            Vector3f toward = new Vector3f(enemy.pos).sub(origin);
            if (toward.length() - enemy.creature.radius > 13f) continue;
            if (toward.normalize().dot(direction) < 0.8f) continue;
            if (!hasLineOfSight(origin, enemy.pos)) continue;
            TargetState target = getTargetState(enemy);
            // Frost puts out any burn by zeroing stagger.
            target.stagger = 0;
            target.frost = Math.min(1f, target.frost + 0.36f);
            // A freeze lasts 2.6 s and does not restart while one is running.
            if (target.frost >= 1 && target.frozenTime <= 0) {
                target.frozenTime = 2.6f;
                player.tags.markFor("freeze", 4);
                player.playAt(Effects.SoundEvent.ICE_SHATTER, enemy.pos, 0.35f, 1.7f);
            }
            // The 9 damage is dealt whether or not the enemy is frozen.
            player.combat.damageMobScaled(enemy, 9f, toward, 1f);
        }
        if (player.remoteEnabled) {
            // Players use a slightly narrower cone (0.82) and get frost through addFrost, which
            // also notifies them.
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == owner) continue;
                Vector3f toward = new Vector3f(other.position()).add(0, -0.7f, 0).sub(origin);
                if (toward.length() > 13f) continue;
                if (toward.normalize().dot(direction) < 0.82f) continue;
                if (!hasLineOfSight(origin, other.position())) continue;
                player.combat.applyDamageTo(other.id(), 6f, new Vector3f(toward).mul(2f), owner, origin);
                addFrost(other.id(), 0.34f);
            }
        }
        player.blast.spawn(new Vector3f(origin).fma(6f, direction), 4f, 12f);
        // For a remote caster, the host draws that caster's cone and plays the sound, because
        // updateInput ran only on the caster's machine.
        if (sender != null) {
            spawnFlameImpact(origin, direction, frostAim(sender, origin, direction));
            player.playSoundAt(Effects.SoundEvent.FROST_BLAST, origin, 0.6f, 1f, 0f, sender);
        }
        // Action 1 is replayed on peers as spawnFlameImpact. The remote caster is excluded, since
        // it drew its own cone.
        sendEffectPacket(1, owner, origin, direction, 0f, sender);
        if (player.isMultiplayer()) player.net.sendEffect(Effects.SoundEvent.FROST_BLAST, origin, 0.6f, 1f, sender, owner);
    }

    private boolean hasLineOfSight(Vector3f from, Vector3f to) {
        float distance = from.distance(to);
        // Targets within 1 unit always count as visible. A block hit less than 1 unit before the
        // target is ignored.
        if (distance < 1f) return true;
        Vector3f direction = new Vector3f(to).sub(from).div(distance);
        World.RayHit hit = player.world.raycast(from.x, from.y, from.z, direction.x, direction.y, direction.z, distance);
        return hit == null || hit.distance() > distance - 1f;
    }

    private Vector3f frostAim(RemotePlayer sender, Vector3f origin, Vector3f direction) {
        // For a remote caster, the emit point is clamped against that player's camera pose, as
        // getAimDirection does for the local one.
        return sender != null ? WeaponController2.clampHit(spawnOffset(origin, direction), sender.camera) : spawnOffset(origin, direction);
    }

    /** Frost cone particles, emitted from the muzzle point */
    void spawnFlameImpact(Vector3f origin, Vector3f direction, Vector3f impact) {
        // 46 particles spread 0.30 around the aim. Every third is a larger, slower puff; the rest
        // are fast, small sparks.
        for (int i = 0; i < 46; i++) {
            Vector3f spread = player.weaponCtl.spreadDirection(direction, 0.30f)
                    .mul(13f * (1.1f + player.random.nextFloat() * 0.9f));
            boolean hot = (i % 3 == 0);
            player.particles.addParticle(impact.x, impact.y, impact.z,
                    spread.x, spread.y, spread.z, hot ? 0.8f : 0.5f,
                    hot ? 0.34f : 0.07f + player.random.nextFloat() * 0.05f,
                    hot ? 0xe0f6ff : (i % 2 == 0 ? 0xffffff : 0x9ae8ff),
                    hot ? 0.25f : 1f, hot ? -0.5f : 1.5f, 2.2f);
        }
    }

    /** Close-range frost swing; frozen enemies shatter */
    private void frostSweep(int owner, Vector3f origin, Vector3f direction, RemotePlayer sender) {
        // The sweep reaches 4.4 units with a dot of 0.45 or more. A frozen enemy is shattered
        // instead of hit. Others take 60 damage, knockback and 0.2 frost capped at 0.99, so a
        // sweep alone cannot freeze an enemy.
        boolean any = false;
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            Vector3f toward = new Vector3f(enemy.pos).sub(origin);
            if (toward.length() - enemy.creature.radius > 4.4f) continue;
            if (toward.normalize().dot(direction) < 0.45f) continue;
            any = true;
            TargetState target = targets.get(enemy.serialId);
            if (target != null && target.frozenTime > 0) {
                shatterFrozen(enemy, target, owner, sender);
                continue;
            }
            player.combat.damageMobScaled(enemy, 60f, toward, 1.3f);
            enemy.velocity.fma(9f / (float) Math.sqrt(CreatureController.getMoveSpeed(enemy.creature)), toward).add(0, 4f, 0);
            TargetState targetState = getTargetState(enemy);
            targetState.frost = Math.min(0.99f, targetState.frost + 0.2f);
            player.particles.spawnBurst(enemy.pos.x, enemy.pos.y, enemy.pos.z,
                    10, 7f, 0.3f, 0.12f, 0x9ae8ff, 1f, 0f);
        }
        if (player.remoteEnabled) {
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == owner) continue;
                Vector3f toward = new Vector3f(other.position()).add(0, -0.7f, 0).sub(origin);
                if (toward.length() > 4.4f) continue;
                if (toward.normalize().dot(direction) < 0.50f) continue;
                any = true;
                // A player counts as frozen while frostStates holds a full amount that has not
                // expired. The shatter deals 95 instead of 55 and resets that player's frost to 0.
                float[] held = frostStates.get(other.id());
                boolean shatter = held != null && held[0] >= 1 && player.time < held[1];
                player.combat.applyDamageTo(other.id(), shatter ? 95f : 55f,
                        new Vector3f(toward).mul(shatter ? 14f : 9f).add(0, 4f, 0), owner, origin);
                if (shatter) {
                    held[0] = 0;
                    playShatterEffect(new Vector3f(other.position()).add(0, -0.8f, 0), 0.7f);
                    // Action 4 is replayed on peers as playShatterEffect, with the size in the
                    // extra field.
                    sendEffectPacket(4, owner, new Vector3f(other.position()).add(0, -0.8f, 0), direction, 0.7f, null);
                    player.playAt(Effects.SoundEvent.ICE_SHATTER, other.position(), 1f, 1f);
                    continue;
                }
                addFrost(other.id(), 0.15f);
            }
        }
        player.blast.spawn(new Vector3f(origin).fma(2.5f, direction), 2.5f, 60f);
        World.RayHit hit = player.world.raycast(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, 3.6f);
        // Hitting a block within 3.6 units, unless it is type 9, raises dust and debris and counts
        // as a hit for the sound.
        if (hit != null && player.world.blockAt(hit.bx(), hit.by(), hit.bz()) != 9) {
            Vector3f point = new Vector3f(origin).fma((float) hit.distance() + 0.2f, direction);
            player.dust.puff(point, 0.8f, 2);
            player.debris.burst(point, point, 0.8f, 7f, new Vector3f(direction).mul(5f), 4);
            any = true;
        }
        spawnFrostFrost(origin, direction);
        // Action 2 is replayed on peers as spawnFrostFrost.
        sendEffectPacket(2, owner, origin, direction, 0f, null);
        if (any) player.playAt(Effects.SoundEvent.CRASH, new Vector3f(origin).fma(2.5f, direction), 0.4f, 1.3f);
    }

    /** Arc of frost particles in front of the swing */
    void spawnFrostFrost(Vector3f origin, Vector3f direction) {
        // 16 particles across a 2.4-wide arc, 2.2 ahead. The height offset runs from 0.75 at one
        // end through 0.6 in the middle to -0.05 at the other, so the arc slants across the swing.
        Vector3f right = new Vector3f(-direction.z, 0, direction.x).normalize();
        for (int i = 0; i < 16; i++) {
            float offset = i / 15f - 0.5f;
            Vector3f p = new Vector3f(origin).fma(2.2f, direction).fma(offset * 2.4f, right)
                    .add(0, 0.6f - Math.abs(offset) * 0.5f - offset * 0.8f, 0);
            player.particles.addParticle(p.x, p.y, p.z, direction.x * 4f, -2f, direction.z * 4f,
                    0.25f, 0.12f, (i % 2 == 0) ? 0xffffff : 0x9ae8ff, 1f, 0f, 3f);
        }
    }

    private void shatterFrozen(Enemy enemy, TargetState target, int owner, RemotePlayer sender) {
        // Clears the freeze before dealing damage, so the 420-damage hit lands on a thawed target.
        target.frozenTime = 0;
        target.frost = 0;
        Vector3f center = new Vector3f(enemy.pos);
        player.combat.damageMobScaled(enemy, 420f, new Vector3f(0, 1, 0), 2f);
        // Enemies within 3.4 of the shattered one take up to 70 damage and up to 0.5 frost, capped
        // at 0.99 so the splash cannot freeze.
        for (Enemy other : player.enemies) {
            if (other.dead || other == enemy) continue;
            float distance = Math.max(0, other.pos.distance(center) - other.creature.radius);
            if (distance > 3.4f) continue;
            float falloff = 1f - distance / 3.4f;
            player.combat.damageMobScaled(other, 70f * falloff, CombatResolver.directionTo(center, other.pos), 1.2f);
            getTargetState(other).frost = Math.min(0.99f, getTargetState(other).frost + 0.5f * falloff);
        }
        playShatterEffect(center, enemy.creature.scale);
        sendEffectPacket(4, owner, center, center, enemy.creature.scale, null);
        player.playAt(Effects.SoundEvent.ICE_SHATTER, center, 1f, 1f);
        // The popup shows only for the host's own shatter, where the local player is the owner and
        // no remote sender is involved.
        if (owner == player.localId() && sender == null)
            player.showPopup(Localization.rawText("popup.shatter"), false);
    }

    void playShatterEffect(Vector3f at, float size) {
        player.tags.mark("shatter");
        for (int i = 0; i < 18; i++) {
            float dx = (player.random.nextFloat() - 0.5f) * 1.4f * size;
            float dy = player.random.nextFloat() * 1.4f * size;
            float dz = (player.random.nextFloat() - 0.5f) * 1.4f * size;
            // An ice shard: a pale chunk thrown out from the centre that falls.
            player.particles.addParticle(at.x + dx, at.y + dy - 0.4f, at.z + dz, dx * 10f, 6f + dy * 6f, dz * 10f,
                    1.2f + player.random.nextFloat() * 0.6f, 0.25f + player.random.nextFloat() * 0.3f, 0xf2f8ff, 0.45f, 18f, 0.5f);
        }
        player.particles.spawnBurst(at.x, at.y, at.z, 34, 12f, 0.6f, 0.14f, 0xe8fbff, 1f, 8f);
        player.particles.spawnBurst(at.x, at.y, at.z, 14, 5f, 1.2f, 0.45f, 0xdff4ff, 0.3f, -1f);
        SparkField.spawnBurst(at.x, at.y + 0.6f, at.z, 9f, 0xbff4ff, 3f, 0.2f);
    }

    void applyFrost(int id, float amount) {
        addFrost(id, amount);
    }

    private void addFrost(int id, float amount) {
        float[] state = frostStates.computeIfAbsent(id, key -> new float[2]);
        // Frost that has not expired builds up to a cap of 1; expired frost starts over at amount.
        // Expiry is 1.2 s after reaching full, otherwise 2.5 s. Two hits of 0.34, 1 s apart, give
        // 0.68, expiring 2.5 s after the second.
        state[0] = player.time < state[1] ? Math.min(1f, state[0] + amount) : amount;
        state[1] = player.time + (state[0] >= 1 ? 1.2f : 2.5f);
        // The local player's own meter is updated directly. A remote player gets a PACKET_FREEZE
        // sent to them alone, which their handlePacket applies through addFrostMeter.
        if (id == player.localId()) {
            addFrostMeter(amount);
        } else if (player.isMultiplayer()) {
            RemotePlayer peer = player.net.findPlayer(id);
            if (peer != null) peer.input.send(new PacketCodec.PacketWriter(PACKET_FREEZE).writeFloat(amount));
        }
    }

    /** Frost on the local player; a full meter freezes them briefly */
    private void addFrostMeter(float amount) {
        // Ignored while already frozen. Three hits of 0.34 add up to 1.02, capped at 1, which
        // starts a 1.1 s freeze.
        if (freezeTimer > 0) return;
        frostMeter = Math.min(1f, frostMeter + amount);
        if (frostMeter >= 1f) {
            freezeTimer = 1.1f;
            player.audio.playSound(Effects.SoundEvent.ICE_SHATTER, 0.5f, 1.6f);
        }
    }

    /**
     * Movement multiplier: 0.12 while frozen, otherwise 1 − 0.45 × meter. A meter of 0.5 gives
     * 0.775.
     */
    float getFrostSlow() { return freezeTimer > 0 ? 0.12f : 1f - 0.45f * frostMeter; }

    /**
     * Overlay strength: full while frozen, otherwise 70 % of the meter.
     */
    float getFreezeProgress() { return freezeTimer > 0 ? 1f : frostMeter * 0.7f; }

    /** One tick of Surtr's flame stream: burns enemies in a narrow cone */
    private void surtrFlame(int owner, Vector3f origin, Vector3f direction, RemotePlayer sender) {
        // The cone widens close up: a dot of 0.78 within 3 units of the enemy's surface, 0.9
        // beyond, out to 11. Fire thaws: a freeze ends and frost drops by 0.5. Each tick sets 3.2
        // s of burn credited to the owner and deals 9 damage.
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            Vector3f toward = new Vector3f(enemy.pos).sub(origin);
            float gap = toward.length() - enemy.creature.radius;
            float cosine = gap < 3f ? 0.78f : 0.9f;
            if (gap > 11f) continue;
            if (toward.normalize().dot(direction) < cosine) continue;
            if (!hasLineOfSight(origin, enemy.pos)) continue;
            TargetState target = getTargetState(enemy);
            if (target.frozenTime > 0 || target.frost > 0) {
                target.frozenTime = 0;
                target.frost = Math.max(0, target.frost - 0.5f);
            }
            target.stagger = 3.2f;
            target.cause = owner;
            player.combat.damageMobScaled(enemy, 9f, toward, 1f);
        }
        if (player.remoteEnabled) {
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == owner) continue;
                Vector3f toward = new Vector3f(other.position()).add(0, -0.7f, 0).sub(origin);
                if (toward.length() > 11f) continue;
                if (toward.normalize().dot(direction) < 0.88f) continue;
                if (!hasLineOfSight(origin, other.position())) continue;
                player.combat.applyDamageTo(other.id(), 5f, new Vector3f(toward).mul(0.8f), owner, origin);
                // A new entry starts with its tick timer at 0, so the first 4-damage burn tick
                // lands on the next tickAll. An existing entry keeps its timer and only has its
                // duration and caster renewed.
                float[] held = staggerTimers.computeIfAbsent(other.id(), key -> new float[3]);
                held[0] = 3.0f;
                held[1] = owner;
            }
        }
        World.RayHit hit = player.world.raycast(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, 11.0);
        // A small blast sits where the stream meets a block, or at full reach.
        player.blast.spawn(new Vector3f(origin).fma(hit != null ? Math.min(11f, (float) hit.distance()) : 11f, direction), 2.5f, 8f);
        // For a remote caster, the host records stream expiry 0.16 s ahead together with the
        // direction. tick uses this to draw that caster's jet and loop sound. The 0.16 s outlasts
        // the 0.10 s between casts, so a held stream stays continuous.
        if (sender != null) {
            float[] held = freezeStates.computeIfAbsent(sender.playerId, key -> new float[4]);
            held[0] = player.time + 0.16f;
            held[1] = direction.x; held[2] = direction.y; held[3] = direction.z;
            fireFlameTrail(origin, direction);
        }
        // Action 0 is replayed on peers by the ACTION_THROW branch, which records the same stream
        // state and burn trail.
        sendEffectPacket(0, owner, origin, direction, 0, sender);
    }

    /** Sets burnable blocks and props along the flame stream alight */
    private void fireFlameTrail(Vector3f origin, Vector3f direction) {
        World.RayHit block = player.world.raycast(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, 11.0);
        if (block != null) {
            int kind = player.world.blockAt(block.bx(), block.by(), block.bz());
            // Only blocks of types 6, 7 or 13 get a heat spot, placed 0.26 out along the hit
            // normal. Any other block within reach gets a single spark.
            if (kind != 6 && kind != 7 && kind != 13) {
                if (block.distance() < 11.0) {
                    Vector3f spot = new Vector3f(origin).fma((float) block.distance() - 0.1f, direction);
                    player.particles.addParticle(spot.x, spot.y, spot.z, 0, 1.2f, 0,
                            0.5f, 0.12f, 0xff7a20, 1f, -1f, 0.5f);
                }
            } else {
                addHeatSpot(block.px() + block.nx() * 0.26f, block.py() + block.ny() * 0.26f,
                        block.pz() + block.nz() * 0.26f);
            }
        }
        float limit = block != null ? (float) block.distance() : 11f;
        // A prop catches fire when it lies along the horizontal stream up to the block limit + 1,
        // within √2.2 ≈ 1.48 to the side, with the stream's height inside the prop's height band
        // ±0.5.
        for (Prop prop : player.world.props) {
            if (!prop.active || !isSolidProp(prop.type)) continue;
            float dx = prop.x - origin.x, dz = prop.z - origin.z;
            float along = dx * direction.x + dz * direction.z;
            if (along < 0 || along > limit + 1f) continue;
            float lateralX = dx - direction.x * along;
            float lateralZ = dz - direction.z * along;
            float y = origin.y + direction.y * along;
            if (lateralX * lateralX + lateralZ * lateralZ > 2.2f) continue;
            if (y < prop.y - 0.5f || y > prop.y + prop.type.height * prop.scale + 0.5f) continue;
            addHeatSpot(prop.x + (player.random.nextFloat() - 0.5f) * 0.6f,
                    Math.max(prop.y + 0.3f, y), prop.z + (player.random.nextFloat() - 0.5f) * 0.6f);
        }
    }

    /** Props that catch fire */
    static boolean isSolidProp(ObjectType t) {
        return switch (t) {
            case TREE_OAK, TREE_PINE, TREE_PALM, TREE_DEAD, BARREL, CRATE, BANNER,
                 BUSH, FERN, GRASS -> true;
            default -> false;
        };
    }

    private void addHeatSpot(float x, float y, float z) {
        // A spot within 0.6 on every axis is refreshed to at least 5 s instead of duplicated.
        // Beyond 48 spots the oldest is dropped.
        for (float[] existing : heatSpots) {
            if (Math.abs(existing[0] - x) < 0.6f && Math.abs(existing[1] - y) < 0.6f
                    && Math.abs(existing[2] - z) < 0.6f) {
                existing[3] = Math.max(existing[3], 5f);
                return;
            }
        }
        if (heatSpots.size() >= 48) heatSpots.removeFirst();
        heatSpots.add(new float[]{x, y, z, 5f});
    }

    void playFlameJetFor(Vector3f origin, Vector3f direction, float dt, boolean near) {
        // The local player's jet uses 7 strands and remote jets use 5. Half the frames also add a
        // smoke puff 3 units out.
        int strands = near ? 7 : 5;
        for (int i = 0; i < strands; i++) {
            Vector3f dir = player.weaponCtl.spreadDirection(direction, 0.09f + 0.06f * player.random.nextFloat())
                    .mul(15f + player.random.nextFloat() * 9f);
            float size = 0.40f + player.random.nextFloat() * 0.25f;
            int glow = (i % 3 == 0) ? 0xfff2a0 : (i % 3 == 1 ? 0xffa030 : 0xff5a18);
            player.particles.addParticle(origin.x, origin.y, origin.z, dir.x, dir.y, dir.z,
                    size, 0.20f + player.random.nextFloat() * 0.25f, glow, 1f, -5f, 1.4f);
        }
        if (player.random.nextFloat() < 0.5f) {
            Vector3f dir = player.weaponCtl.spreadDirection(direction, 0.15f).mul(10f);
            player.particles.addParticle(origin.x + direction.x * 3f, origin.y + direction.y * 3f,
                    origin.z + direction.z * 3f, dir.x, dir.y + 1f, dir.z, 1.1f, 0.5f,
                    0x4a4440, 0f, -2.5f, 1.2f);
        }
        player.particles.addParticle(origin.x, origin.y, origin.z, 0, 0, 0, 0.05f, 0.14f, 0xffffe0, 1f, 0f, 0f);
    }

    private void spawnFireball(int owner, Vector3f origin, Vector3f direction, RemotePlayer sender) {
        // The fireball flies at 26 units/s plus 4 upward, deals 45 damage, and starts in state 0
        // (flying).
        createProjectile(13, owner, spawnOffset(origin, direction),
                new Vector3f(direction).mul(26f).add(0, 4f, 0), 45f, 3f, Game.Weapon.SURTR).count = 0;
        playEffect(Effects.SoundEvent.FIREBALL, origin, 0.8f, 0.7f, sender);
    }

    /** Fireball flight; on impact it explodes and leaves a burning patch */
    private void updateFireball(Projectile ball, float dt) {
        RemotePlayer sender = player.net != null && ball.owner != player.localId() ? player.net.findPlayer(ball.owner) : null;
        setCaster(ball.owner, sender, Game.Weapon.SURTR);
        // State 1 is the burning patch left after the explosion. Every 0.25 s it burns enemies
        // within 3.3 of their surface for 7 damage, keeps their burn at 2 s or more, and ends any
        // freeze.
        if (ball.count == 1) {
            if (ball.mass <= 0) {
                ball.hidden = true;
                clearCaster();
                return;
            }
            ball.timer -= dt;
            if (ball.timer <= 0) {
                ball.timer = 0.25f;
                for (Enemy enemy : player.enemies) {
                    if (enemy.dead || enemy.pos.distance(ball.position) > 3.3f + enemy.creature.radius) continue;
                    TargetState state = getTargetState(enemy);
                    state.stagger = Math.max(state.stagger, 2.0f);
                    state.cause = ball.owner;
                    state.frozenTime = 0;
                    player.combat.damageMobScaled(enemy, 7f, new Vector3f(0, 1, 0), 1f);
                }
                if (player.remoteEnabled) {
                    for (Game.TrackedEntity other : player.trackedEntities) {
                        if (other.id() == ball.owner) continue;
                        if (new Vector3f(other.position()).add(0, -1.5f, 0).distance(ball.position) > 3.3f) continue;
                        player.combat.applyDamageTo(other.id(), 5f, new Vector3f(0, 1, 0), ball.owner, ball.position);
                    }
                }
            }
            clearCaster();
            return;
        }
        // Strong gravity of 22 units/s² gives the fireball a lobbed arc.
        ball.velocity.y -= 22f * dt;
        float distance = ball.velocity.length() * dt;
        Vector3f direction = new Vector3f(ball.velocity).normalize();
        World.RayHit blockHit = player.world.raycast(ball.position.x, ball.position.y, ball.position.z,
                direction.x, direction.y, direction.z, distance);
        float best = blockHit != null ? (float) blockHit.distance() : Float.MAX_VALUE;
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            float hit = WeaponController2.raySphere(ball.position, direction, enemy.pos, enemy.creature.radius + 0.3f);
            if (hit >= 0 && hit <= distance && hit < best) best = hit;
        }
        if (player.remoteEnabled) {
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == ball.owner) continue;
                float hit = ProjectileSystem.sweepAgainstBox(ball.position, direction, distance, other.position(), 0.5f);
                if (hit >= 0 && hit < best) best = hit;
            }
        }
        // The fireball explodes on contact, or in mid-air if its mass runs out. It is first
        // snapped to ground found within 6 below (cast from 0.3 above), then becomes a patch with
        // new mass 3.6.
        if (best <= distance || ball.mass <= 0) {
            if (best <= distance) ball.position.fma(Math.max(0, best - 0.1f), direction);
            World.RayHit ground = player.world.raycast(ball.position.x, ball.position.y + 0.3f,
                    ball.position.z, 0, -1, 0, 6.0);
            if (ground != null) ball.position.y = ball.position.y + 0.3f - (float) ground.distance() + 0.05f;
            player.combat.explodeWithScale(new Vector3f(ball.position), 2.2f, ball.radius, true, 0.5f);
            ball.count = 1;
            ball.explodedFlag = true;
            ball.velocity.zero();
            ball.mass = 3.6f;
            ball.timer = 0;
        } else {
            ball.position.fma(dt, ball.velocity);
        }
        clearCaster();
    }

    private void launchMine(int owner, Vector3f origin, Vector3f direction, RemotePlayer sender) {
        // Counts the owner's live mines that are not already fusing. At 6 or more, the first in
        // list order gets a 0.05 s fuse, so old mines make room for new ones.
        List<Projectile> mines = new ArrayList<>();
        for (Projectile projectile : player.projectiles)
            if (!projectile.hidden && projectile.kind == 11 && projectile.owner == owner && projectile.count != 3)
                mines.add(projectile);
        if (mines.size() >= 6) {
            mines.getFirst().count = 3;
            mines.getFirst().timer = 0.05f;
        }
        createProjectile(11, owner, spawnOffset(origin, direction),
                new Vector3f(direction).mul(30f).add(0, 3f, 0), 150f, 45f, Game.Weapon.RUNEMINE).count = 0;
        playEffect(Effects.SoundEvent.MINE_LAUNCH, origin, 0.85f, 1f, sender);
    }

    /** Detonates all of a player's mines one after another */
    private void armMines(int owner) {
        // Fuses are staggered 0.09 s apart starting at 0.02, so three mines go off at 0.02, 0.11
        // and 0.20 s. Mines already fusing keep their own timers.
        float delay = 0.02f;
        for (Projectile mine : player.projectiles) {
            if (mine.hidden || mine.kind != 11 || mine.owner != owner || mine.count == 3) continue;
            mine.count = 3;
            mine.timer = delay;
            delay += 0.09f;
        }
    }

    /** Mine states: 0 flying, 1 arming, 2 armed, 3 fuse burning */
    private void updateMine(Projectile mine, float dt) {
        RemotePlayer sender = player.net != null && mine.owner != player.localId() ? player.net.findPlayer(mine.owner) : null;
        setCaster(mine.owner, sender, Game.Weapon.RUNEMINE);
        // A mine whose mass runs out gets a 0.3 s fuse instead of simply vanishing.
        if (mine.mass <= 0 && mine.count != 3) { mine.count = 3; mine.timer = 0.3f; }
        switch (mine.count) {
            case 0 -> {
                mine.velocity.y -= 20f * dt;
                float distance = mine.velocity.length() * dt;
                Vector3f direction = new Vector3f(mine.velocity).normalize();
                World.RayHit blockHit = player.world.raycast(mine.position.x, mine.position.y, mine.position.z,
                        direction.x, direction.y, direction.z, distance);
                float best = blockHit != null ? (float) blockHit.distance() : Float.MAX_VALUE;
                Enemy hitEnemy = null;
                for (Enemy enemy : player.enemies) {
                    if (enemy.dead) continue;
                    float hit = WeaponController2.raySphere(mine.position, direction, enemy.pos, enemy.creature.radius + 0.25f);
                    if (hit >= 0 && hit <= distance && hit < best) { best = hit; hitEnemy = enemy; }
                }
                // Landing on an enemy sticks the mine to it with a 0.8 s fuse. Landing anywhere
                // else starts a 0.6 s arming delay before it can trigger.
                if (best <= distance) {
                    mine.position.fma(Math.max(0, best - 0.12f), direction);
                    mine.velocity.zero();
                    mine.explodedFlag = true;
                    if (hitEnemy != null) {
                        mine.hitEnemy = hitEnemy;
                        mine.count = 3;
                        mine.timer = 0.8f;
                    } else {
                        mine.count = 1;
                        mine.timer = 0.6f;
                    }
                    player.playAt(Effects.SoundEvent.DEBRIS_KNOCK, mine.position, 0.6f, 0.8f);
                } else {
                    mine.position.fma(dt, mine.velocity);
                }
            }
            case 1 -> {
                mine.timer -= dt;
                if (mine.timer <= 0) {
                    mine.count = 2;
                    player.playAt(Effects.SoundEvent.CHARGE_READY, mine.position, 0.35f, 0.8f);
                }
            }
            case 2 -> {
                boolean triggered = false;
                for (Enemy enemy : player.enemies) {
                    // An armed mine triggers on any live enemy within 3.4 plus half its radius, on
                    // a player other than the owner within 3.2, or on blast activity within 4
                    // units above it. It then fuses for 0.28 s.
                    if (!enemy.dead && enemy.pos.distance(mine.position) < 3.4f + enemy.creature.radius * 0.5f)
                        triggered = true;
                }
                if (player.remoteEnabled) {
                    for (Game.TrackedEntity other : player.trackedEntities) {
                        if (other.id() == mine.owner) continue;
                        if (new Vector3f(other.position()).add(0, -1f, 0).distance(mine.position) < 3.2f) triggered = true;
                    }
                }
                if (player.blast.active && player.blast.trace(mine.position, new Vector3f(0, 1, 0), 4f, 2f) >= 0) triggered = true;
                if (triggered) {
                    mine.count = 3;
                    mine.timer = 0.28f;
                    player.playAt(Effects.SoundEvent.CHARGE_READY, mine.position, 0.6f, 1.6f);
                }
            }
            default -> {
                // A mine stuck to an enemy follows it until the enemy dies, then stays where it
                // was.
                if (mine.hitEnemy != null) {
                    if (mine.hitEnemy.dead) mine.hitEnemy = null;
                    else mine.position.set(mine.hitEnemy.pos).add(0, mine.hitEnemy.creature.halfHeight * 0.4f, 0);
                }
                mine.timer -= dt;
                if (mine.timer <= 0) {
                    mine.hidden = true;
                    player.combat.explodeWithScale(new Vector3f(mine.position), 3.8f, mine.radius, true, 0.8f);
                    playMineBlast(mine.position);
                    sendEffectPacket(6, mine.owner, mine.position, mine.position, 0, null);
                }
            }
        }
        // Publishes the state in speed as count / 10 (0, 0.1, 0.2 or 0.3). mineStage reverses this
        // on clients.
        mine.speed = mine.count / 10f;
        clearCaster();
    }

    /** Mine state for rendering; clients read it from the synced speed */
    private int mineStage(Projectile mine) {
        // The host reads count directly. A client rounds speed × 10 back to the stage.
        return player.isClient() ? Math.round(mine.speed * 10) : mine.count;
    }

    void playMineBlast(Vector3f at) {
        player.tags.mark("mine");
        for (int i = 0; i < 28; i++) {
            double angle = i * Math.PI / 14.0;
            float dx = (float) Math.cos(angle), dz = (float) Math.sin(angle);
            player.particles.addParticle(at.x + dx * 0.5f, at.y + 0.3f, at.z + dz * 0.5f,
                    dx * 16f, 2f, dz * 16f, 0.4f, 0.2f,
                    (i % 2 == 0) ? 0xe0a0ff : 0xffffff, 1f, 0f, 2.5f);
        }
        player.particles.spawnBurst(at.x, at.y, at.z, 16, 10f, 0.4f, 0.2f, 0xc47aff, 1f, 0f);
    }

    /**
     * Split arrows use level 1 to 5 to pick colors 0 to 4. The unsplit arrow has level 0 and
     * cycles through all six colors in its trail.
     */
    static final int[] BIFROST_COLORS = {0xff4a0a, 0xffa030, 0xffe040, 0x5aff6a, 0x4ab4ff, 0xa06aff};
    /**
     * Whether the last status packet listed any enemy. This lets sendStatus send one empty packet
     * to clear peers and then stay quiet.
     */
    private boolean hadTargets;

    private void bifrostShot(int owner, Vector3f origin, Vector3f direction, float power, RemotePlayer sender) {
        // The arrow starts 40 % of the way back from the spawn offset toward the eye. Speed is 55
        // + 75 × power and damage 35 + 115 × power; full power gives 130 and 150. count 1 marks an
        // arrow that will split after 0.12 s.
        Projectile beam = createProjectile(12, owner,
                spawnOffset(origin, direction).lerp(origin, 0.4f),
                new Vector3f(direction).mul(55f + 75f * power), 35f + 115f * power, 3.5f, Game.Weapon.BIFROST);
        beam.speed = power;
        beam.count = power >= 0.95f ? 1 : 0;
        beam.timer = 0.12f;
        beam.level = 0;
        playEffect(Effects.SoundEvent.BOW_RELEASE, origin, 0.7f + 0.3f * power, 1.1f - 0.2f * power, sender);
    }

    /** Bifrost arrow; a full charge splits into five colored arrows shortly after release */
    private void updateBifrost(Projectile beam, float dt) {
        RemotePlayer sender = player.net != null && beam.owner != player.localId() ? player.net.findPlayer(beam.owner) : null;
        setCaster(beam.owner, sender, Game.Weapon.BIFROST);
        // An arrow stuck in a block does nothing but wait for its mass to run out.
        if (beam.explodedFlag) {
            if (beam.mass <= 0) beam.hidden = true;
            clearCaster();
            return;
        }
        if (beam.mass <= 0) {
            beam.hidden = true;
            clearCaster();
            return;
        }

        if (beam.count == 1) {
            beam.timer -= dt;
            if (beam.timer <= 0) {
                beam.hidden = true;
                Vector3f base = new Vector3f(beam.velocity).normalize();
                // Five child arrows fan out from -0.17 to 0.17 rad, with odd ones nudged up 0.02.
                // Each keeps the parent's speed, deals 70 damage, and has speed 1, so it drops as
                // little as a full-power arrow. count 2 marks it as a split child.
                for (int i = 0; i < 5; i++) {
                    Vector3f dir = rotateAroundY(base, (i - 2) * 0.085f).add(0, i % 2 * 0.02f, 0).normalize();
                    Projectile arm = createProjectile(12, beam.owner, beam.position,
                            dir.mul(beam.velocity.length()), 70f, 3.0f, Game.Weapon.BIFROST);
                    arm.speed = 1f;
                    arm.level = 1 + i;
                    arm.count = 2;
                }
                splitBurst(beam.position);
                sendEffectPacket(5, beam.owner, beam.position, beam.position, -1f, null);
                clearCaster();
                return;
            }
        }

        // Gravity shrinks with power, from 14 units/s² at power 0 to 4 at full power.
        beam.velocity.y -= (4f + 10f * (1f - beam.speed)) * dt;
        float distance = beam.velocity.length() * dt;
        Vector3f direction = new Vector3f(beam.velocity).normalize();
        World.RayHit blockHit = player.world.raycast(beam.position.x, beam.position.y, beam.position.z,
                direction.x, direction.y, direction.z, distance);
        float best = blockHit != null ? (float) blockHit.distance() : Float.MAX_VALUE;
        Enemy hitEnemy = null;
        boolean weakHit = false;
        int hitRemoteId = -1;
        Vector3f weak = new Vector3f();
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            // An enemy is hit through its body sphere padded 10 %, or through the weak-point
            // sphere from weaponOffset when that radius is positive. A weak-point hit is passed in
            // player.bounceShot during the damage call.
            float hit = WeaponController2.raySphere(beam.position, direction, enemy.pos, enemy.creature.radius * 1.1f);
            float weakDistance = enemy.weaponOffset(weak);
            float weakHitDistance = weakDistance > 0 ? WeaponController2.raySphere(beam.position, direction, weak, weakDistance) : -1f;
            if (hit < 0) hit = weakHitDistance;
            if (hit >= 0 && hit <= distance && hit < best) {
                best = hit; hitEnemy = enemy;
                weakHit = weakHitDistance >= 0 && weakHitDistance <= distance;
            }
        }
        if (player.remoteEnabled) {
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == beam.owner) continue;
                float hit = WeaponController2.raySphere(beam.position, direction, new Vector3f(other.position()).add(0, -0.7f, 0), 0.62f);
                // For players, a 0.62 body sphere sits 0.7 below the tracked position and a 0.27
                // head sphere at it. A head hit multiplies damage by 1.5: 30 for a split child, 30
                // + 80 × power otherwise.
                float headHit = WeaponController2.raySphere(beam.position, direction, other.position(), 0.27f);
                if (hit < 0) hit = headHit;
                if (hit >= 0 && hit <= distance && hit < best) {
                    best = hit; hitEnemy = null; hitRemoteId = other.id();
                    weakHit = headHit >= 0 && headHit <= distance;
                }
            }
        }
        float blastDistance = player.blast.trace(beam.position, direction, Math.min(distance, best), 0.1f);
        if (blastDistance >= 0 && blastDistance <= distance && blastDistance < best) {
            player.blast.spawn(player.blast.lastPoint, beam.radius, player.blast.lastStrength);
            beam.hidden = true;
            clearCaster();
            return;
        }
        if (best > distance) {
            beam.position.fma(dt, beam.velocity);
            clearCaster();
            return;
        }
        beam.position.fma(Math.max(0, best - 0.05f), direction);

        int color = beam.level > 0 ? BIFROST_COLORS[(beam.level - 1) % BIFROST_COLORS.length] : 0xffffff;
        if (hitEnemy != null) {
            player.bounceShot = weakHit;
            player.combat.damageMobScaled(hitEnemy, beam.radius, direction, 1.3f);
            player.bounceShot = false;
            hitEnemy.velocity.fma(4f + 8f * beam.speed, direction);
            beam.hidden = true;
            player.particles.spawnBurst(beam.position.x, beam.position.y, beam.position.z,
                    12, 8f, 0.3f, 0.1f, color, 1f, 0f);
        } else if (hitRemoteId >= 0) {
            player.bounceShot = weakHit;
            player.combat.applyDamageTo(hitRemoteId, (beam.count == 2 ? 30f : 30f + 80f * beam.speed)
                            * (weakHit ? 1.5f : 1f),
                    new Vector3f(direction).mul(5f + 6f * beam.speed), beam.owner, beam.position);
            player.bounceShot = false;
            beam.hidden = true;
            player.particles.spawnBurst(beam.position.x, beam.position.y, beam.position.z,
                    12, 8f, 0.3f, 0.1f, color, 1f, 0f);
        } else {
            // An arrow that hit a block keeps a tiny velocity along its flight, so
            // renderProjectile still points it the right way while it stays stuck.
            beam.explodedFlag = true;
            beam.velocity.set(direction).mul(0.001f);
            beam.mass = 3f;
            if (blockHit != null) {
                player.particles.spawnBurst(beam.position.x, beam.position.y, beam.position.z, 5, 4f, 0.3f, 0.07f,
                        TileTypes.mapColor[player.world.blockAt(blockHit.bx(), blockHit.by(), blockHit.bz())], 0f, 18f);
            }
            if (beam.speed > 0.6f) player.playAt(Effects.SoundEvent.DEBRIS_KNOCK, beam.position, 0.5f, 1.4f);
        }
        clearCaster();
    }

    void splitBurst(Vector3f at) {
        player.tags.mark("split");
        for (int i = 0; i < 30; i++) {
            int color = BIFROST_COLORS[i % BIFROST_COLORS.length];
            player.particles.spawnBurst(at.x, at.y, at.z, 1, 7f, 0.4f, 0.14f, color, 1f, 0f);
        }
        SparkField.spawnBurst(at.x, at.y, at.z, 8f, 0xffffff, 2.5f, 0.15f);
    }

    /** Simulation tick: projectiles, waves, enemy status effects and player burns */
    void tickAll(float dt) {
        // The index loop re-reads the size on each step, so projectiles added during the loop,
        // such as Bifrost split arrows, are also updated this tick.
        for (int i = 0; i < player.projectiles.size(); i++) {
            Projectile projectile = player.projectiles.get(i);
            if (projectile.hidden) continue;
            switch (projectile.kind) {
                case 9 -> updateHammer(projectile, dt);
                case 10 -> updateDraupnir(projectile, dt);
                case 11 -> updateMine(projectile, dt);
                case 12 -> updateBifrost(projectile, dt);
                case 13 -> updateFireball(projectile, dt);
                case 14 -> updateTwinaxeThrow(projectile, dt);
                default -> { }
            }
        }
        // The host side advances the waves its casts spawned. Waves spawned from packets are
        // advanced in tick on clients.
        updateWaves(dt, true);
        audio.update(dt);

        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            TargetState target = targets.get(enemy.serialId);
            if (target == null) continue;
            // When a freeze ends, 0.5 frost is left behind. Otherwise frost decays at 0.22 per
            // second, so 0.5 thaws fully in about 2.3 s.
            if (target.frozenTime > 0) {
                target.frozenTime -= dt;
                if (target.frozenTime <= 0) {
                    target.frost = 0.5f;
                    target.frozenTime = 0;
                }
            } else {
                target.frost = Math.max(0, target.frost - dt * 0.22f);
            }
            // A frozen enemy keeps none of this tick's movement. Otherwise it keeps 1 − 0.6 ×
            // frost of it: frost 0.5 keeps 70 % of the horizontal step made since the last tick.
            float slow = target.frozenTime > 0 ? 0.0f : 1f - 0.60f * target.frost;
            if (target.tracked && slow < 1f) {
                // scale back this tick's movement
                enemy.pos.x = target.lastX + (enemy.pos.x - target.lastX) * slow;
                enemy.pos.z = target.lastZ + (enemy.pos.z - target.lastZ) * slow;
                enemy.velocity.x *= 0.5f + 0.5f * slow;
                enemy.velocity.z *= 0.5f + 0.5f * slow;
                // A frozen enemy is held at its recorded yaw, kept stunned, and pulled down at
                // least 4 units/s if airborne.
                if (target.frozenTime > 0) {
                    enemy.yaw = target.lastRotation;
                    enemy.hitStun = Math.max(enemy.hitStun, 0.4f);
                    enemy.knockStun = Math.max(enemy.knockStun, 0.4f);
                    enemy.staggerTime = 0;
                    if (!enemy.creature.ground) enemy.velocity.y = Math.min(enemy.velocity.y, -4f);
                }
            }
            // Burn deals 3.5 damage every 0.25 s while stagger lasts. The flame stream's 3.2 s
            // gives roughly 13 ticks, about 45 damage, credited to cause.
            if (target.stagger > 0) {
                target.stagger -= dt;
                target.staggerTick -= dt;
                if (target.staggerTick <= 0) {
                    target.staggerTick = 0.25f;
                    RemotePlayer caster = player.net != null && target.cause != player.localId()
                            ? player.net.findPlayer(target.cause) : null;
                    setCaster(target.cause, caster, Game.Weapon.SURTR);
                    player.combat.damageMobScaled(enemy, 3.5f, new Vector3f(0, 1, 0), 1f);
                    clearCaster();
                }
            }
            // Recorded after the slow is applied, so the next tick measures only the movement made
            // after this point.
            target.lastX = enemy.pos.x;
            target.lastY = enemy.pos.y;
            target.lastZ = enemy.pos.z;
            target.lastRotation = enemy.yaw;
            target.tracked = true;
        }

        // Burning players take 4 damage every 0.5 s, credited to the stored caster. A victim who
        // cannot be found takes no damage but still runs out of burn.
        if (!staggerTimers.isEmpty()) {
            List<Integer> finished = new ArrayList<>();
            for (Map.Entry<Integer, float[]> entry : staggerTimers.entrySet()) {
                float[] s = entry.getValue();
                s[0] -= dt;
                s[2] -= dt;
                if (s[2] <= 0) {
                    s[2] = 0.5f;
                    int caster = (int) s[1];
                    RemotePlayer senderPlayer = player.net != null && caster != player.localId() ? player.net.findPlayer(caster) : null;
                    int victim = entry.getKey();
                    RemotePlayer victimPlayer = player.net != null ? player.net.findPlayer(victim) : null;
                    Vector3f victimPos = victim == player.localId() ? player.localHero.position
                            : (victimPlayer != null ? victimPlayer.position : null);
                    if (victimPos != null) {
                        setCaster(caster, senderPlayer, Game.Weapon.SURTR);
                        player.combat.applyDamageTo(victim, 4f, new Vector3f(), caster, new Vector3f(victimPos));
                        clearCaster();
                    }
                }
                if (s[0] <= 0) finished.add(entry.getKey());
            }
            // Finished entries are removed after the loop, so the map is not changed while it is
            // being walked.
            for (int id : finished) staggerTimers.remove(id);
        }

        targetCleanupTimer -= dt;
        // Every 0.2 s, entries for dead or missing enemies are dropped, and in multiplayer the
        // status is broadcast at the same rate.
        if (targetCleanupTimer <= 0) {
            targetCleanupTimer = 0.2f;
            targets.keySet().removeIf(id -> {
                for (Enemy enemy : player.enemies)
                    if (enemy.serialId == id && !enemy.dead) return false;
                return true;
            });
            if (player.isMultiplayer()) sendStatus();
        }
    }

    /** Sends which enemies are frosted, frozen or burning */
    private void sendStatus() {
        // Packet layout: a short count, then for each enemy an int serialId, a byte of frost in
        // percent (0.456 becomes 46), and a flags byte with 1 for frozen and 2 for burning.
        List<Enemy> marked = new ArrayList<>();
        for (Enemy enemy : player.enemies) {
            TargetState target = targets.get(enemy.serialId);
            if (target != null && !enemy.dead
                    && (target.frost > 0.02f || target.frozenTime > 0 || target.stagger > 0))
                marked.add(enemy);
        }
        // Nothing is sent while no enemy is marked and the previous packet was empty as well.
        if (marked.isEmpty() && !hadTargets) return;
        hadTargets = !marked.isEmpty();
        PacketCodec.PacketWriter packet = new PacketCodec.PacketWriter(PACKET_STATUS).writeShort(marked.size());
        for (Enemy enemy : marked) {
            TargetState target = targets.get(enemy.serialId);
            packet.writeInt(enemy.serialId)
                    .writeByte(Math.round(Math.clamp(target.frost, 0f, 1f) * 100f))
                    .writeByte((target.frozenTime > 0 ? 1 : 0) | (target.stagger > 0 ? 2 : 0));
        }
        player.net.getLink().broadcast(packet);
    }

    /** Per-frame update: timers, remote flame streams, burning spots and status particles */
    void tick(float dt) {
        throwCooldown = Math.max(0, throwCooldown - dt);
        applyGrabTest();
        audio.advance(dt);
        tickTimers(dt);
        // Clients advance the waves that packets spawned. Those waves only draw and knock over
        // props.
        if (player.isClient()) updateWaves(dt, false);

        rifleTime += dt;
        shotgunTime += dt;
        blockTime += dt;
        frostTime += dt;
        mjolnirTime += dt;
        draupnirTime += dt;
        if (currentWeapon != player.selectedWeapon) {
            previousWeapon = currentWeapon;
            currentWeapon = player.selectedWeapon;
            shotgunTime = 0;
        }
        // Bit 1 of the hero's animation flags marks a shot while playing. It restarts rifleTime
        // and records whether the shot was strong: a swingStrength of at least 0.4 for the rifle,
        // or 1.2 for the shotgun.
        if ((player.localHero.anim.flags & 1) != 0 && player.state == Game.GameState.PLAYING) {
            rifleTime = 0;
            lastWeapon = player.selectedWeapon;
            shotCharged = player.selectedWeapon == Game.Weapon.RIFLE
                    ? player.swingStrength >= 0.4f
                    : player.selectedWeapon == Game.Weapon.SHOTGUN && player.swingStrength >= 1.2f;
        }

        // The hammer counts as caught when it was out on the last tick and is gone now, and the
        // local player is alive and playing.
        boolean hammerOut = findProjectile(player.localId()) != null;
        if (wasBusy && !hammerOut && player.state == Game.GameState.PLAYING
                && player.localHero.health > 0) {
            // hammer caught
            blockTime = 0;
            player.swingSpeed = Math.max(player.swingSpeed, 2.2f);
            player.shake += 0.25f;
            player.audio.playSound(Effects.SoundEvent.BLOCK, 0.55f, 0.75f);
            player.audio.playSound(Effects.SoundEvent.HAMMER_THROW, 0.25f, 1.6f);
        }
        wasBusy = hammerOut;

        // Pausing or leaving play cancels any charge or stream, so a held button does not fire
        // when play resumes.
        if ((player.paused || player.state != Game.GameState.PLAYING)
                && (chargeTime > 0 || bifrostCharge > 0 || flameActive)) {
            if (player.chargingWeapon == Game.Weapon.MJOLNIR
                    || player.chargingWeapon == Game.Weapon.BIFROST) {
                player.chargeAmount = 0;
            }
            resetCharge();
        }

        // When a freeze ends, 0.4 of the meter is left. Otherwise the meter decays at 0.35 per
        // second.
        if (freezeTimer > 0) {
            freezeTimer -= dt;
            if (freezeTimer <= 0) frostMeter = 0.4f;
        } else {
            frostMeter = Math.max(0, frostMeter - dt * 0.35f);
        }

        // flame streams of remote casters
        for (Map.Entry<Integer, float[]> entry : freezeStates.entrySet()) {
            float[] state = entry.getValue();
            RemotePlayer caster = player.net != null ? player.net.findPlayer(entry.getKey()) : null;
            // A caster's stream counts as live while they are alive and the recorded expiry is
            // still ahead. The loop sound is created on the first live frame and moved with the
            // caster after that.
            boolean streaming = caster != null && caster.isAlive() && player.time < state[0];
            Object loop = loopEffects.get(entry.getKey());
            if (streaming) {
                Vector3f direction = new Vector3f(state[1], state[2], state[3]);
                Vector3f origin = caster.getEyePosition(new Vector3f());
                playFlameJetFor(WeaponController2.clampHit(spawnOffset(origin, direction), caster.camera), direction, dt, false);
                if (loop == null) {
                    loopEffects.put(entry.getKey(),
                            player.audio.playLoop(Effects.SoundEvent.FLAME_LOOP, origin.x, origin.y, origin.z, 0.7f, 1.0f, 60f, Game.ownerKey(caster)));
                    continue;
                }
                if (loop instanceof Voice voice) {
                    voice.setPosition(origin.x, origin.y, origin.z);
                }
                continue;
            }
            // When a stream lapses, its sound fades over 0.25 s and the handle is dropped. The
            // stream entry itself stays in freezeStates until reset.
            if (loop != null) {
                player.audio.fadeOut(loop, 0.25f);
                loopEffects.remove(entry.getKey());
            }
        }
        // The local stream lights heat spots on every sixth frame instead of every frame.
        if (flameActive && player.frameCount % 6 == 0) {
            fireFlameTrail(player.aimOrigin, player.aimDir);
        }
        timeAlive += dt;

        // Walked backwards so removals do not skip entries. Flames fade over a spot's last 1.5 s.
        for (int i = heatSpots.size() - 1; i >= 0; i--) {
            float[] spot = heatSpots.get(i);
            spot[3] -= dt;
            if (spot[3] <= 0) {
                heatSpots.remove(i);
            } else if (player.random.nextFloat() < 0.6f) {
                float fade = Math.min(1f, spot[3] / 1.5f);
                player.particles.addParticle(spot[0] + (player.random.nextFloat() - 0.5f) * 0.5f,
                        spot[1],
                        spot[2] + (player.random.nextFloat() - 0.5f) * 0.5f,
                        (player.random.nextFloat() - 0.5f) * 0.6f,
                        2.0f + player.random.nextFloat() * 1.5f,
                        (player.random.nextFloat() - 0.5f) * 0.6f,
                        0.5f + player.random.nextFloat() * 0.3f,
                        (0.18f + player.random.nextFloat() * 0.2f) * fade,
                        player.random.nextBoolean() ? 0xffa030 : 0xff6a1a,
                        1f, -2f, 0.8f);
                if (player.random.nextFloat() < 0.15f) {
                    player.particles.addParticle(spot[0], spot[1] + 0.6f, spot[2],
                            0, 1.8f, 0, 1.4f, 0.4f, 0x4a4440, 0f, -1f, 0.6f);
                }
            }
        }

        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            TargetState target = targets.get(enemy.serialId);
            if (target == null) continue;
            // Burning enemies emit embers on 70 % of frames. Frosted enemies that are not frozen
            // shed flakes with a chance of half their frost.
            if (target.stagger > 0 && player.random.nextFloat() < 0.7f) {
                float reach = enemy.creature.radius * enemy.creature.scale * 0.7f;
                player.particles.addParticle(
                        enemy.pos.x + (player.random.nextFloat() - 0.5f) * reach * 2f,
                        enemy.pos.y + (player.random.nextFloat() - 0.3f) * enemy.creature.halfHeight * enemy.creature.scale,
                        enemy.pos.z + (player.random.nextFloat() - 0.5f) * reach * 2f,
                        0, 2.5f + player.random.nextFloat() * 2f, 0, 0.45f,
                        0.22f + player.random.nextFloat() * 0.2f,
                        player.random.nextBoolean() ? 0xffa030 : 0xff5a18, 1f, -2f, 0.8f);
            }
            if (target.frost > 0.1f && target.frozenTime <= 0 && player.random.nextFloat() < target.frost * 0.5f) {
                player.particles.addParticle(
                        enemy.pos.x + (player.random.nextFloat() - 0.5f) * 1.2f,
                        enemy.pos.y + player.random.nextFloat(),
                        enemy.pos.z + (player.random.nextFloat() - 0.5f) * 1.2f,
                        0, -0.5f, 0, 0.6f, 0.06f, 0xffffff, 1f, 1f, 0f);
            }
            // On clients, a received burn counts down but stops at 0.01, so the glow lasts until
            // the next status packet clears it.
            if (player.isClient() && target.stagger > 0) target.stagger = Math.max(0.01f, target.stagger - dt);
        }

        if (!remoteAttackStates.isEmpty()) {
            for (Projectile projectile : player.projectiles) {
                // Only kind 5 projectiles with no target that are still invisible are configured.
                // A state with first value 2 makes the projectile visible with lifeFrames from the
                // second value. Otherwise the second value indexes ObjectType and becomes the
                // target, and the third sets the color.
                if (projectile.kind != 5 || projectile.target >= 0 || projectile.visible) continue;
                int[] state = remoteAttackStates.get(projectile.id);
                if (state == null) continue;
                if (state[0] == 2) {
                    projectile.visible = true;
                    projectile.lifeFrames = state[1];
                    continue;
                }
                projectile.target = state[1];
                projectile.color = state[2];
                projectile.speed = remoteSpeeds.getOrDefault(projectile.id, 1f);
                projectile.lifeFrames = isSolidProp(ObjectType.values()[state[1]]) ? 6 : 3;
            }
        }
    }

    /** Trail particles of hero projectiles */
    void drawRingPulse(Projectile pr) {
        // Per-frame trail particles, chosen by projectile kind with the same numbering tickAll
        // uses.
        switch (pr.kind) {
            case 9 -> {
                if (player.random.nextFloat() < 0.8f)
                    player.particles.addParticle(pr.position.x, pr.position.y, pr.position.z,
                            (player.random.nextFloat() - 0.5f) * 3f,
                            (player.random.nextFloat() - 0.5f) * 3f,
                            (player.random.nextFloat() - 0.5f) * 3f,
                            0.25f, 0.12f, player.random.nextBoolean() ? 0xffffff : 0x7ae8ff,
                            1f, 0f, 1f);
                if (player.random.nextFloat() < 0.12f) {
                    double a = player.random.nextFloat() * Math.PI * 2;
                    player.weaponCtl.drawBeam(pr.position, new Vector3f(pr.position).add(
                            (float) Math.cos(a) * 1.4f, (player.random.nextFloat() - 0.5f) * 1.4f,
                            (float) Math.sin(a) * 1.4f));
                }
            }
            case 10 -> player.particles.addParticle(pr.position.x, pr.position.y, pr.position.z, 0, 0, 0,
                0.18f, 0.1f, 0xffd24a, 1f, 0f, 0f);
            case 11 -> {
                // A fusing mine puffs a rising particle every third frame.
                if (mineStage(pr) == 3 && player.frameCount % 3 == 0)
                    player.particles.addParticle(pr.position.x, pr.position.y + 0.2f, pr.position.z,
                        0, 2f, 0, 0.3f, 0.12f, 0xffffff, 1f, 0f, 0f);
            }
            case 12 -> {
                if (pr.explodedFlag) return;
                // Split arrows trail their own color. The unsplit arrow cycles through all six
                // colors by frame.
                int ray = pr.level > 0 ? BIFROST_COLORS[(pr.level - 1) % BIFROST_COLORS.length]
                        : BIFROST_COLORS[player.frameCount % BIFROST_COLORS.length];
                player.particles.addParticle(pr.position.x, pr.position.y, pr.position.z,
                        0, 0, 0, 0.3f + 0.3f * pr.speed, 0.07f + 0.08f * pr.speed,
                        ray, 1f, 0f, 0f);
            }
            case 13 -> {
                // A fireball patch scatters flames uniformly over a 3-unit disc; the square root
                // keeps them from bunching at the center.
                if (pr.explodedFlag) {
                    if (player.random.nextFloat() < 0.9f) {
                        double a  = player.random.nextFloat() * Math.PI * 2;
                        double rr = Math.sqrt(player.random.nextFloat()) * 3.0;
                        player.particles.addParticle(
                                pr.position.x + (float)(Math.cos(a) * rr), pr.position.y + 0.1f,
                                pr.position.z + (float)(Math.sin(a) * rr),
                                0, 2.5f + player.random.nextFloat() * 2.5f, 0,
                                0.5f + player.random.nextFloat() * 0.3f,
                                0.25f + player.random.nextFloat() * 0.25f,
                                player.random.nextBoolean() ? 0xffa030 : 0xff5a18, 1f, -2f, 0.8f);
                    }
                    break;
                }
                player.particles.addParticle(pr.position.x, pr.position.y, pr.position.z,
                        player.random.nextFloat() - 0.5f,
                        player.random.nextFloat() + 0.3f,
                        player.random.nextFloat() - 0.5f,
                        0.35f, 0.25f, ParticleSystem.jitterColor(0xff6a1a, 0.2f), 1f, -1f, 0f);
            }
            default -> { }
        }
    }

    /** Dynamic lights of hero projectiles, the flame stream and burning spots */
    void drawProjectileGlow() {
        for (Projectile pr : player.projectiles) {
            if (pr.hidden) continue;
            switch (pr.kind) {
                case 9 -> SparkField.queueTintedPoint(pr.position.x, pr.position.y, pr.position.z, 7f, 0x9af0ff, 2.4f);
                case 11 -> {
                    int stage = mineStage(pr);
                    // Mines light up only once armed. A fusing mine glows brighter.
                    if (stage >= 2)
                        SparkField.queueTintedPoint(pr.position.x, pr.position.y + 0.3f, pr.position.z,
                                3.5f, 0xc47aff, stage == 3 ? 2.5f : 1.2f);
                }
                case 13 -> SparkField.queueTintedPoint(pr.position.x, pr.position.y + 0.5f, pr.position.z,
                        pr.explodedFlag ? 8.0f : 5.0f, 0xff8a30, pr.explodedFlag ? 3.0f : 2.0f);
                default -> { }
            }
        }
        if (flameActive && player.state == Game.GameState.PLAYING) {
            Vector3f eye = getAimDirection();
            SparkField.queueTintedPoint(eye.x + player.aimDir.x * 2f, eye.y + player.aimDir.y * 2f,
                    eye.z + player.aimDir.z * 2f, 9f, 0xff9a40, 3f);
        }
        // Only the first six heat spots in the list get a light.
        int drawn = 0;
        for (float[] spot : heatSpots) {
            if (drawn++ < 6) SparkField.queueTintedPoint(spot[0], spot[1] + 0.4f, spot[2],
                    5.0f, 0xff8a30, 1.6f);
        }
    }

    /** Tint of a frozen, frosted or burning enemy; false if none applies */
    boolean getFlashColor(Enemy e, float[] out) {
        // Order of precedence: frozen, then visible frost, then burn. Full frost gives 0.7, 1.05,
        // 1.5 and 0.05. The burn tint flickers at 20 rad/s, offset by serialId so nearby enemies
        // do not pulse together.
        TargetState ts = targets.get(e.serialId);
        if (ts == null)
            return false;
        if (ts.frozenTime > 0) {
            out[0] = 0.70f;
            out[1] = 1.15f;
            out[2] = 1.60f;
            out[3] = 0.25f;
            return true;
        }
        if (ts.frost > 0.05F) {
            float f = ts.frost;
            out[0] = 1.0F - 0.30F * f;
            out[1] = 1.0F + 0.05F * f;
            out[2] = 1.0F + 0.50F * f;
            out[3] = 0.05F * f;
            return true;
        }
        if (ts.stagger > 0) {
            out[0] = 1.3f * (0.75f + 0.25f * (float) Math.sin(player.time * 20.0f + e.serialId)) + 0.2f;
            out[1] = 0.8f;
            out[2] = 0.55f;
            out[3] = 0.15f;
            return true;
        }
        return false;
    }

    /** Ice crystals around a frozen enemy */
    void playFrozenAura(Enemy enemy) {
        // Crystal placement is hashed from the enemy's serialId and the crystal index, so each
        // enemy keeps the same nine crystals every frame instead of flickering.
        TargetState target = targets.get(enemy.serialId);
        if (target == null || target.frozenTime <= 0) return;
        float radius = enemy.creature.radius * enemy.creature.scale;
        float height = enemy.creature.halfHeight * enemy.creature.scale;
        for (int i = 0; i < 9; i++) {
            long random = ChunkUtil.hash(enemy.serialId * 131L + i);
            float angle = ChunkUtil.unit(random, 1) * 6.283F;
            float heightOffset = (ChunkUtil.unit(random, 2) - 0.45F) * height * 1.8F;
            float horizontalOffset = radius * (0.60F + 0.30F * ChunkUtil.unit(random, 3));
            float particleSize = 0.25F + 0.35F * ChunkUtil.unit(random, 4) * radius;
            player.blockBatch.addBoxTextured(
                    enemy.pos.x + (float) Math.cos(angle) * horizontalOffset,
                    enemy.pos.y + heightOffset,
                    enemy.pos.z + (float) Math.sin(angle) * horizontalOffset,
                    particleSize * 0.70F, particleSize * 1.50F, particleSize * 0.70F,
                    angle, ChunkUtil.unit(random, 5) - 0.5F,
                    0.70F, 0.92F, 1.10F, 0.35F, -1, -1, -1, -1);
        }
    }

    /** Greataxe: tap swings, hold charges a quake, right button jumps into a slam */
    private void updateGreataxe(float dt, boolean leftDown, boolean press, boolean rightDown, boolean canFire) {
        // No new swing can start within 0.62 s of the last one, or during a jump.
        boolean recovering = swingCooldown < 0.62f;
        // A press only starts tracking. Whether it becomes a tap or a charge is decided by how
        // long the button is held.
        if (press && canFire && !recovering && !swinging) axeCharge = 0f;
        if (axeCharge >= 0) {
            if (leftDown) {
                axeCharge += dt;
                // Holding past 0.2 s makes it a charged swing with charge (held − 0.2) / 0.9,
                // capped at 1, or at 0.45 during quake cooldown. Holding 0.65 s gives 0.5, just
                // enough for a quake.
                if (axeCharge > 0.2f) {
                    float beyondTap = Math.min(quakeCooldown > 0 ? 0.45f : FULL_CHARGE,
                            (axeCharge - 0.2f) / 0.9f);
                    if (chargeLoop == null) chargeLoop = player.audio.startLoop(Effects.SoundEvent.CHARGE, 0.45f, 0.95f);
                    player.chargingWeapon = Game.Weapon.GREATAXE;
                    player.chargeAmount = Math.max(0.01f, beyondTap);
                    player.shake = Math.max(player.shake, beyondTap * 0.14f);
                }
            } else {
                // On release, a hold past 0.2 s becomes a heavy swing with the charge as power.
                // Anything shorter is a tap at power 0.
                boolean quake = axeCharge > 0.2f;
                float chargePower = quake ? player.chargeAmount : 0;
                player.chargeAmount = 0;
                axeCharge = -1f;
                if (chargeLoop != null) { player.audio.stopLoop(chargeLoop); chargeLoop = null; }
                startSwing(quake ? 1 : 0, chargePower);
            }
        }

        // The right button starts a jump slam. On the ground it launches 7 forward and 12 up. In
        // the air it drives down at 18 units/s or faster. The slam itself starts on landing, in
        // tickTimers.
        if (rightDown && canFire && !recovering && !swinging && axeCharge < 0) {
            if (quakeCooldown > 0) {
                player.audio.playSound(Effects.SoundEvent.DRY_FIRE, 0.5f, 0.7f);
            } else {
                swinging = true;
                swingTime = 0;
                player.localHero.getLookDirection(player.aimDir);
                float x = player.aimDir.x;
                float z = player.aimDir.z;
                float length = Math.max(0.01f, (float) Math.hypot(x, z));
                if (player.localHero.onGround) {
                    player.localHero.launchTo(x / length * 7f, 12f, z / length * 7f);
                } else {
                    player.localHero.velocity.y = Math.min(player.localHero.velocity.y, -18f);
                }
                player.audio.playSound(Effects.SoundEvent.AXE_SWING, 0.8f, 0.7f);
                player.localHero.anim.reset();
            }
        }
    }

    /** Twin axes: left button alternates hands, right button throws one */
    private void updateTwinaxes(boolean leftDown, boolean rightDown, boolean canFire) {
        boolean recovering = swingCooldown < 0.20f;
        // A swing needs at least one axe in hand.
        if (leftDown && canFire && !recovering && (leftAxeCooldown <= 0 || rightAxeCooldown <= 0)) {
            // The right hand swings when the left axe is away, or when the left swung last and the
            // right axe is in hand. Otherwise the left hand swings, so held swings alternate.
            boolean rightHand = leftAxeCooldown > 0 || (leftAxeHeld && rightAxeCooldown <= 0);
            startSwing(rightHand ? 3 : 2, 0f);
            leftAxeHeld = !rightHand;
        }
        if (rightDown && canFire && !recovering) {
            if (leftAxeCooldown > 0 && rightAxeCooldown > 0) {
                player.audio.playSound(Effects.SoundEvent.DRY_FIRE, 0.5f, 1.2f);
            } else {
                // The throw uses the right axe when the left one is already away, otherwise the
                // left.
                rightAxeHeld = leftAxeCooldown > 0;
                startSwing(4, 0f);
            }
        }
    }

    /** Starts a swing; the hit resolves after the wind-up delay in tickTimers */
    private void startSwing(int kind, float power) {
        swingCooldown = 0;
        swingPhase = kind;
        swingPower = power;
        // Wind-up before the hit: 0.16 s for a tap or throw, 0.17 s for a heavy swing, and 0.1 s
        // for twin-axe swings.
        float delay = switch (kind) {
            case 0 -> 0.16f;
            case 1 -> 0.17f;
            case 4 -> 0.16f;
            default -> 0.1f;
        };
        swingDuration = delay;
        float strength = switch (kind) {
            case 0 -> 0.85f;
            case 1 -> 1.05f;
            case 4 -> 0.5f;
            default -> 0.3f;
        };
        player.swingStrength = strength;
        player.localHero.anim.reset();
        boolean greataxe = player.selectedWeapon == Game.Weapon.GREATAXE;
        player.audio.playSound(Effects.SoundEvent.AXE_SWING, greataxe ? 0.85f : 0.55f,
                greataxe ? (kind == 1 ? 0.72f : 0.85f) : 1.25f);
    }

    private void tickTimers(float dt) {
        swingCooldown += dt;
        quakeCooldown = Math.max(0, quakeCooldown - dt);
        leftAxeTime += dt;
        rightAxeTime += dt;
        // The decrement inside the condition runs only while the cooldown is positive. The frame
        // it crosses 0, that axe's time restarts and a ready sound plays.
        if (leftAxeCooldown > 0 && (leftAxeCooldown -= dt) <= 0) {
            leftAxeTime = 0;
            player.audio.playSound(Effects.SoundEvent.CHARGE_READY, 0.35f, 1.4f);
        }
        if (rightAxeCooldown > 0 && (rightAxeCooldown -= dt) <= 0) {
            rightAxeTime = 0;
            player.audio.playSound(Effects.SoundEvent.CHARGE_READY, 0.35f, 1.3f);
        }

        Game.Weapon weapon = player.selectedWeapon;
        if (player.state == Game.GameState.PLAYING
                && (weapon == Game.Weapon.GREATAXE || weapon == Game.Weapon.TWINAXES)) {
            if (swinging) {
                swingTime += dt;
                // Landing more than 0.15 s after the jump turns it into a slam: phase 1 at power
                // 1. With swingCooldown set to 0.12 and a delay of 0.15, the hit lands about 0.03
                // s later. swingTime stays positive, which performSwing reads as a slam.
                if (player.localHero.onGround && swingTime > 0.15f) {
                    // landed: turn the jump into a slam
                    swinging = false;
                    swingCooldown = 0.12f;
                    swingPhase = 1;
                    swingPower = 1f;
                    swingDuration = 0.15f;
                    player.swingStrength = 1.1f;
                    player.localHero.anim.reset();
                } else if (swingTime > 3f) {
                    swinging = false;
                }
            }
            // The pending swing fires once, the first tick its wind-up has passed.
            if (swingDuration >= 0 && swingCooldown >= swingDuration) {
                swingDuration = -1f;
                performSwing();
            }
            return;
        }
        // Any other weapon, or leaving play, drops a pending swing and any jump.
        swingDuration = -1f;
        swinging = false;
    }

    private void performSwing() {
        player.localHero.getEyePosition(player.aimOrigin);
        player.localHero.getAimDirection(player.aimDir);
        boolean greataxe = player.selectedWeapon == Game.Weapon.GREATAXE;
        float range = greataxe ? 4.2f : 3.1f;
        // The reach and arc used here match the sweep in spawnWeaponAction only for hit feedback.
        // The damage itself is dealt by applyAxeSweep on the simulating side.
        float minDot = greataxe ? (swingPhase == 1 ? 0.45f : 0.05f) : 0.3f;
        boolean hit = false;
        switch (swingPhase) {
            case 0 -> {
                playWeaponEffect(Game.Weapon.GREATAXE, 0, false, false);
                hit = anyTargetInArc(range, minDot);
                player.swingSpeed = 2.4f;
                player.shake += 0.35f;
            }
            case 1 -> {
                // Only a heavy swing right after a jump landing counts as a slam: wind-up under
                // 0.2 s, power 1, and swingTime set by the jump.
                boolean slam = swingCooldown < 0.2f && swingPower >= 1f && swingTime > 0;
                swingTime = 0;
                playWeaponEffect(Game.Weapon.GREATAXE, swingPower, true, slam);
                hit = anyTargetInArc(range, slam ? -1f : minDot);
                player.swingSpeed = 3.0f;
                // A heavy swing below power 0.5 that is not a slam adds only shake. Anything
                // stronger starts the 2.6 s quake cooldown.
                if (!(swingPower >= 0.5f) && !slam) {
                    player.shake += 0.5f;
                    break;
                }
                quakeCooldown = QUAKE_RANGE;
                player.shake += 1.4f + swingPower;
                player.audio.playSound(Effects.SoundEvent.AXE_QUAKE, 1f, 1f);
                player.shake += (0.09f);
                if (swingPower >= 1f)
                    player.showPopup(Localization.rawText(slam ? "popup.axeSlam" : "popup.axeQuake"), false);
            }
            case 4 -> {
                playWeaponEffect(Game.Weapon.TWINAXES, 0, true, rightAxeHeld);
                // The thrown axe's hand is out for 1.6 s.
                if (rightAxeHeld) rightAxeCooldown = 1.6f;
                else leftAxeCooldown = 1.6f;
                player.swingSpeed = 1.5f;
            }
            default -> {
                // The ultimate flag carries whether this was the right-hand swing.
                // spawnWeaponAction ignores it for a twin-axe sweep.
                playWeaponEffect(Game.Weapon.TWINAXES, 0, false, swingPhase == 3);
                hit = anyTargetInArc(range, minDot);
                player.swingSpeed = 1.2f;
            }
        }
        if (hit) {
            player.shake += (greataxe ? 0.08f : 0.045f);
            player.shake += greataxe ? 0.5f : 0.2f;
            player.audio.playSound(Effects.SoundEvent.AXE_HIT, greataxe ? 1f : 0.7f, greataxe ? 0.8f : 1.15f);
        }
    }

    /** Local hit feedback: whether any enemy or player is within reach of the swing */
    private boolean anyTargetInArc(float range, float minDot) {
        // A minDot below -0.99 counts as a full circle. Any single target in reach returns true at
        // once.
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            Vector3f toward = new Vector3f(enemy.pos).sub(player.aimOrigin);
            if (toward.length() - enemy.creature.radius <= range
                    && (minDot < -0.99f || toward.normalize().dot(player.aimDir) >= minDot)) return true;
        }
        if (player.remoteEnabled && player.net != null) {
            for (RemotePlayer other : player.net.players.values()) {
                if (other.isSpawned() && other.isAlive()) {
                    Vector3f toward = other.getBodyPosition(new Vector3f()).sub(player.aimOrigin);
                    if (toward.length() <= range
                            && (minDot < -0.99f || toward.normalize().dot(player.aimDir) >= minDot)) return true;
                }
            }
        }
        return false;
    }

    /** Melee sweep; a minDot of -1 hits all around */
    private void applyAxeSweep(int owner, Vector3f origin, Vector3f direction, float range,
                               float minDot, float force, float lift, RemotePlayer sender, Game.Weapon kind) {
        boolean hitAny = false;
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            Vector3f toward = new Vector3f(enemy.pos).sub(origin);
            if (toward.length() - enemy.creature.radius > range) continue;
            if (minDot > -0.99f && toward.normalize().dot(direction) < minDot) continue;
            toward.normalize();
            player.combat.damageMobScaled(enemy, force, toward, 1.4f);
            enemy.velocity.fma(lift / (float) Math.sqrt(CreatureController.getMoveSpeed(enemy.creature)), toward).add(0, 4f, 0);
            player.particles.spawnBurst(enemy.pos.x, enemy.pos.y, enemy.pos.z, 12, 7f, 0.4f, 0.13f,
                    0x8a1010, 0f, 18f);
            hitAny = true;
        }
        // The blast field is touched only when it is already active.
        if (player.blast.active)
            player.blast.spawn(new Vector3f(origin).fma(range * 0.6f, direction), range * 0.6f, force);
        if (player.remoteEnabled) {
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == owner) continue;
                Vector3f toward = new Vector3f(other.position()).add(0, -0.7f, 0).sub(origin);
                if (toward.length() > range) continue;
                if (minDot > -0.99f && toward.normalize().dot(direction) < minDot) continue;
                player.combat.applyDamageTo(other.id(), force * 0.55f,
                        new Vector3f(toward).normalize().mul(lift).add(0, 4f, 0), owner, origin);
                hitAny = true;
            }
        }
        if (hitAny) {
            Vector3f spark = new Vector3f(origin).fma(2f, direction);
            if (sender != null) player.playSoundAt(Effects.SoundEvent.AXE_HIT, spark, 1f, kind == Game.Weapon.GREATAXE ? 0.8f : 1.15f, 0f, sender);
            if (player.isMultiplayer()) player.net.sendEffect(Effects.SoundEvent.AXE_HIT, spark, 1f, kind == Game.Weapon.GREATAXE ? 0.8f : 1.15f, sender, owner);
        }
        if (sender != null) player.playSoundAt(Effects.SoundEvent.AXE_SWING, origin, 0.7f, kind == Game.Weapon.GREATAXE ? 0.8f : 1.25f, 0f, sender);
    }

    /** Ground wave travelling away from a greataxe quake */
    static final class ShockWave {
        /**
         * Waves advance along a flat direction from origin. nextStep is the distance of the next
         * 1.1-unit step to resolve, and groundY follows the terrain step by step. hitIds holds
         * enemy serialIds and players as -1 − id, so each target is hit once per wave.
         */
        final Vector3f origin = new Vector3f();
        final Vector3f direction = new Vector3f();
        float power;
        float distance;
        float maxDistance;
        float nextStep;
        float age;
        float groundY;
        boolean wide;
        boolean playerOwned; // only the owning side applies damage
        int ownerId;
        final List<Integer> hitIds = new ArrayList<>();
    }

    private final List<ShockWave> waves = new ArrayList<>();
    /**
     * Travel speed of a wave in units per second.
     */
    static final float WAVE_LENGTH = 34f;

    private void axeQuake(int owner, Vector3f origin, Vector3f direction, float power, boolean wide, RemotePlayer sender) {
        // The wave runs along the horizontal aim. A straight-down aim falls back to -z.
        Vector3f flat = new Vector3f(direction.x, 0, direction.z);
        if (flat.lengthSquared() < 1e-4f) flat.set(0, 0, -1);
        flat.normalize();
        Vector3f start = new Vector3f(origin).fma(1.3f, flat);
        World.RayHit ground = player.world.raycast(start.x, start.y, start.z, 0, -1, 0, 6.0);
        // The wave starts 1.3 ahead of the caster, on ground found within 6 below, or 1.7 below if
        // none is found.
        start.y -= ground != null ? (float) ground.distance() : 1.7f;
        spawnQuakeWave(owner, start, flat, power, wide, true);
        // The extra field carries power plus 10 for a wide wave: a wide wave at power 1 sends 11.
        // Action 8 is decoded back into a wave by handlePacket's ACTION_BIFROST branch.
        sendEffectPacket(8, owner, start, flat, power + (wide ? 10 : 0), null);
        if (sender != null) player.playSoundAt(Effects.SoundEvent.AXE_QUAKE, start, 1f, 1f, 0f, sender);
        if (player.isMultiplayer()) player.net.sendEffect(Effects.SoundEvent.AXE_QUAKE, start, 1f, 1f, sender, owner);
    }

    private void spawnQuakeWave(int owner, Vector3f origin, Vector3f direction,
                                float power, boolean wide, boolean playerOwned) {
        ShockWave wave = new ShockWave();
        wave.origin.set(origin);
        wave.direction.set(direction);
        wave.groundY = origin.y;
        wave.power = Math.clamp(power, 0f, 1f);
        wave.wide = wide;
        wave.playerOwned = playerOwned;
        wave.ownerId = owner;
        // A wide wave runs 14 units. A narrow wave runs 15 + 11 × power, so power 0.5 reaches
        // 20.5.
        wave.maxDistance = wide ? 14f : 15f + 11f * wave.power;
        wave.nextStep = 0.8f;
        waves.add(wave);
        player.tags.markFor("wave", 8);
        player.pulse(origin, 10f, 1.4f);
        player.particles.spawnBurst(origin.x, origin.y + 0.3f, origin.z,
                24, 9f, 0.9f, 0.22f, 0x9a8a70, 0f, 18f);
        player.pulse(origin, 10f, 0.55f);
    }

    private void updateWaves(float dt, boolean host) {
        // Only waves whose playerOwned matches host are advanced here. Walking backwards lets
        // finished waves be removed in place.
        for (int i = waves.size() - 1; i >= 0; i--) {
            ShockWave wave = waves.get(i);
            if (wave.playerOwned != host) continue;
            wave.age += dt;
            wave.distance = Math.min(wave.maxDistance, wave.distance + WAVE_LENGTH * dt);
            // Each pass resolves every 1.1-unit step the wave has passed this tick, so a large dt
            // does not skip steps.
            while (wave.nextStep <= wave.distance) {
                float spot = wave.nextStep;
                wave.nextStep += 1.1f;
                float life = spot / wave.maxDistance;
                // Half-width of a step: a wide wave widens by 0.52 per unit travelled, and a
                // narrow one grows from 1.3 to 2.4 over its run.
                float height = wave.wide ? 1.1f + spot * 0.52f : 1.3f + 1.1f * life;

                Vector3f at = new Vector3f(wave.origin).fma(spot, wave.direction);
                // follow the ground from slightly above the previous step
                World.RayHit dip = player.world.raycast(at.x, wave.groundY + 3.5f, at.z, 0, -1, 0, 9.0);
                // With no ground within 9 units below, the step is skipped and groundY is left
                // unchanged.
                if (dip == null) continue;
                at.y = wave.groundY + 3.5f - (float) dip.distance();
                wave.groundY = at.y;
                // Strength falls from 1 to 0.55 over the run and scales from 0.6 at power 0 to 1
                // at full power. A power-0 wave ends at 0.33.
                float strength = (1f - 0.45f * life) * (0.6f + 0.4f * wave.power);

                // Damage is applied only on the side that owns the wave. Visuals run for every
                // wave.
                if (wave.playerOwned) drawWaveBody(wave, at, height, strength);
                waveVisuals(wave, at, height, strength);
            }
            if (wave.distance >= wave.maxDistance) waves.remove(i);
        }
    }

    /** Damage and knock-up of one wave step */
    private void drawWaveBody(ShockWave wave, Vector3f at, float height, float strength) {
        // Runs once per wave step, with the wave's owner set as caster for all damage in it.
        RemotePlayer sender = player.net != null && wave.ownerId != player.localId() ? player.net.findPlayer(wave.ownerId) : null;
        setCaster(wave.ownerId, sender, Game.Weapon.GREATAXE);
        float hitRadius = (wave.wide ? 0.95f : 1.1f) + 0.3f * strength;
        Vector3f side = new Vector3f(-wave.direction.z, 0, wave.direction.x);

        player.dust.puff(new Vector3f(at).add(0, -0.25f, 0), hitRadius, 2);
        if (height > 2.6f) {
            for (int s = -1; s <= 1; s += 2)
                player.dust.puff(new Vector3f(at).fma(s * height * 0.55f, side).add(0, -0.3f, 0), hitRadius * 0.75f, 2);
        }
        player.debris.burst(at, at, hitRadius + 0.5f, 12f + 8f * strength,
                new Vector3f(wave.direction).mul(4f).add(0, 13f + 6f * strength, 0), 5);

        for (Enemy enemy : player.enemies) {
            if (enemy.dead || wave.hitIds.contains(enemy.serialId)) continue;
            Vector3f toward = new Vector3f(enemy.pos).sub(at);
            float forward = toward.x * wave.direction.x + toward.z * wave.direction.z;
            float wire = Math.abs(toward.x * side.x + toward.z * side.z);
            // A target is hit when it is within 0.9 forward or back of the step, within the
            // half-width plus its radius to the side, and from 2.5 below to 4.5 above.
            if (Math.abs(forward) > 0.9f) continue;
            if (wire > height + enemy.creature.radius) continue;
            if (toward.y > 4.5f || toward.y < -2.5f) continue;
            wave.hitIds.add(enemy.serialId);
            float root = (float) Math.sqrt(CreatureController.getMoveSpeed(enemy.creature));
            // Damage is (75 + 95 × power) × strength, about 168 for a power-1 wave at its first
            // step. Velocity is set, not added, so the enemy is launched regardless of its current
            // motion.
            player.combat.damageMobScaled(enemy, (75f + 95f * wave.power) * strength,
                    new Vector3f(wave.direction).add(0, 1, 0).normalize(), 1.6f);
            enemy.velocity.set(wave.direction).mul(7f / root).add(0, 14f / root + 4f, 0);
            enemy.onGround = false;
        }
        if (player.blast.active)
            player.blast.spawn(at, height + 1f, 70f * strength);
        player.updateAim();
        for (Game.TrackedEntity other : player.trackedEntities) {
            if (other.id() == wave.ownerId || wave.hitIds.contains(-1 - other.id())) continue;
            Vector3f toward = new Vector3f(other.position()).add(0, -1.6f, 0).sub(at);
            float forward = toward.x * wave.direction.x + toward.z * wave.direction.z;
            float wire = Math.abs(toward.x * side.x + toward.z * side.z);
            if (Math.abs(forward) > 1f || wire > height + 0.5f
                    || toward.y > 4f || toward.y < -2.5f) continue;
            wave.hitIds.add(-1 - other.id());
            // Players are pushed even when remote play is off, but then take 0 damage.
            player.combat.applyDamageTo(other.id(), player.remoteEnabled ? 38f * strength : 0f,
                    new Vector3f(wave.direction).mul(13f * strength).add(0, 11f * strength, 0),
                    wave.ownerId, at);
        }
        clearCaster();
    }

    /** Visuals of one wave step, run on every peer; also knocks over props in its path */
    private void waveVisuals(ShockWave wave, Vector3f at, float height, float strength) {
        Random random = player.random;
        Vector3f side = new Vector3f(-wave.direction.z, 0, wave.direction.x);
        // More crest particles for taller steps: 6 plus 2.5 per unit of half-width.
        int crests = 6 + (int) (height * 2.5f);
        int flecks = 0x9a8a70;
        World.RayHit below = player.world.raycast(at.x, at.y + 0.6f, at.z, 0, -1, 0, 2.0);
        // Flecks take the color of the block under the step, if one is found within 2 units.
        if (below != null) flecks = TileTypes.mapColor[player.world.blockAt(below.bx(), below.by(), below.bz())];

        int color = ChunkUtil.lighten(flecks);
        for (int i = 0; i < crests; i++) {
            float sideways = (random.nextFloat() * 2f - 1f) * height;
            float x = at.x + side.x * sideways, z = at.z + side.z * sideways;
            player.particles.addParticle(x, at.y + 0.2f, z,
                    wave.direction.x * 5f + (random.nextFloat() - 0.5f) * 2f,
                    7f + random.nextFloat() * 8f * strength,
                    wave.direction.z * 5f + (random.nextFloat() - 0.5f) * 2f,
                    1.1f + random.nextFloat() * 0.8f, 0.55f + random.nextFloat() * 0.6f,
                    ParticleSystem.jitterColor(color, 0.12f), 0f, 3.5f, 1.4f);
            if (i % 2 == 0) {
                player.particles.addParticle(x, at.y + 0.3f, z,
                        wave.direction.x * 3f + (random.nextFloat() - 0.5f) * 5f,
                        9f + random.nextFloat() * 10f * strength,
                        wave.direction.z * 3f + (random.nextFloat() - 0.5f) * 5f,
                        1.2f, 0.12f + random.nextFloat() * 0.12f,
                        ParticleSystem.jitterColor(flecks, 0.15f), 0f, 24f, 0.2f);
            }
        }
        if (random.nextFloat() < 0.5f) {
            player.particles.addParticle(at.x, at.y + 0.2f, at.z,
                    wave.direction.x * 12f, 2f, wave.direction.z * 12f,
                    0.30f, 0.35f, 0xffd8a0, 1f, 0f, 2f);
        }

        for (Prop prop : player.world.props) {
            if (!prop.active) continue;
            // Active props within 0.6 along the step, inside its half-width and within 3 units of
            // height are removed.
            float along = (prop.x - at.x) * wave.direction.x + (prop.z - at.z) * wave.direction.z;
            if (Math.abs(along) > 0.6f) continue;
            float wire = Math.abs((prop.x - at.x) * side.x + (prop.z - at.z) * side.z);
            if (wire > height || Math.abs(prop.y - at.y) > 3f) continue;
            player.world.removeProp(prop);
        }
        player.debris.ring(at, height + 1.5f, 10f * strength);

        float toListener = player.playerPos.distance(at);
        player.shake += Math.max(0, 0.35f - toListener / 60f) * strength;
        // The rumble sound plays on every third step.
        if ((int) (wave.nextStep / 1.1f) % 3 == 0)
            player.playAt(Effects.SoundEvent.DEBRIS_HEAVY, at, 0.55f * strength, 0.8f + random.nextFloat() * 0.15f);
    }

    private void twinaxeThrow(int owner, Vector3f origin, Vector3f direction, RemotePlayer sender, boolean recallNow) {
        // The axe flies at 38 units/s plus 2 upward, deals 62 damage, and stores 1 in level for
        // the right axe, 0 for the left.
        createProjectile(14, owner, spawnOffset(origin, direction),
                new Vector3f(direction).mul(38f).add(0, 2f, 0), 62f, 3f, Game.Weapon.TWINAXES).level = recallNow ? 1 : 0;
        playEffect(Effects.SoundEvent.AXE_SWING, origin, 0.8f, 1.3f, sender);
    }

    /** Thrown axe: sticks in enemies or walls until its time runs out */
    private void updateTwinaxeThrow(Projectile axe, float dt) {
        RemotePlayer sender = player.net != null && axe.owner != player.localId() ? player.net.findPlayer(axe.owner) : null;
        setCaster(axe.owner, sender, Game.Weapon.TWINAXES);
        // A stuck axe follows the enemy it hit while that enemy lives, until its mass runs out.
        if (axe.explodedFlag) {
            if (axe.hitEnemy != null && !axe.hitEnemy.dead)
                axe.position.set(axe.hitEnemy.pos).add(0, axe.hitEnemy.creature.halfHeight * 0.3f, 0);
            if (axe.mass <= 0) axe.hidden = true;
            clearCaster();
            return;
        }
        if (axe.mass <= 0) {
            axe.hidden = true;
            clearCaster();
            return;
        }
        // Gravity is 16 units/s².
        axe.velocity.y -= 16f * dt;
        float distance = axe.velocity.length() * dt;
        Vector3f direction = new Vector3f(axe.velocity).normalize();
        World.RayHit blockHit = player.world.raycast(axe.position.x, axe.position.y, axe.position.z,
                direction.x, direction.y, direction.z, distance);
        float best = blockHit != null ? (float) blockHit.distance() : Float.MAX_VALUE;
        Enemy hitEnemy = null;
        int hitRemoteId = -1;
        for (Enemy enemy : player.enemies) {
            if (enemy.dead) continue;
            float hit = WeaponController2.raySphere(axe.position, direction, enemy.pos, enemy.creature.radius + 0.3f);
            if (hit >= 0 && hit <= distance && hit < best) { best = hit; hitEnemy = enemy; }
        }
        if (player.remoteEnabled) {
            for (Game.TrackedEntity other : player.trackedEntities) {
                if (other.id() == axe.owner) continue;
                float hit = ProjectileSystem.sweepAgainstBox(axe.position, direction, distance, other.position(), 0.45f);
                if (hit >= 0 && hit < best) { best = hit; hitEnemy = null; hitRemoteId = other.id(); }
            }
        }
        float blastDistance = player.blast.trace(axe.position, direction, Math.min(distance, best), 0.2f);
        if (blastDistance >= 0 && blastDistance <= distance && blastDistance < best) {
            player.blast.spawn(player.blast.lastPoint, axe.radius, player.blast.lastStrength);
            axe.hidden = true;
            clearCaster();
            return;
        }
        if (best > distance) {
            axe.position.fma(dt, axe.velocity);
            clearCaster();
            return;
        }
        // A block or enemy hit sticks the axe, with a tiny velocity along its flight so it keeps
        // its facing, and new mass 1.2.
        axe.position.fma(Math.max(0, best - 0.05f), direction);
        axe.explodedFlag = true;
        axe.velocity.set(direction).mul(0.001f);
        axe.mass = 1.2f;
        if (hitEnemy != null) {
            player.combat.damageMobScaled(hitEnemy, axe.radius, direction, 1.3f);
            hitEnemy.velocity.fma(5f, direction);
            axe.hitEnemy = hitEnemy;
            player.particles.spawnBurst(axe.position.x, axe.position.y, axe.position.z,
                    10, 6f, 0.35f, 0.12f, 0x8a1010, 0f, 18f);
            player.playAt(Effects.SoundEvent.AXE_HIT, axe.position, 0.8f, 1.2f);
        } else if (hitRemoteId >= 0) {
            // A player hit deals 45 damage and removes the axe instead of sticking it.
            player.combat.applyDamageTo(hitRemoteId, 45f, new Vector3f(direction).mul(6f), axe.owner, axe.position);
            axe.hidden = true;
        } else {
            if (blockHit != null)
                player.particles.spawnBurst(axe.position.x, axe.position.y, axe.position.z, 6, 5f, 0.3f, 0.08f,
                        TileTypes.mapColor[player.world.blockAt(blockHit.bx(), blockHit.by(), blockHit.bz())], 0f, 18f);
            player.playAt(Effects.SoundEvent.DEBRIS_KNOCK, axe.position, 0.7f, 1.1f);
        }
        clearCaster();
    }

    /** Remote player id -> [swing start time, swing stage, next twin axe hand, hold amount] */
    private final Map<Integer, float[]> remoteTargets = new TreeMap<>();

    /** Fills the axe swing and recoil state a player model renders with */
    void fillRenderState(int owner, Pose.CameraPose render, Game.Weapon weapon, Pose pose) {
        boolean local = owner == player.localId();
        // Kind 1 is the greataxe and kind 2 the twin axes. Other weapons fall through to the
        // recoil code below.
        render.kind = weapon == Game.Weapon.GREATAXE ? 1 : weapon == Game.Weapon.TWINAXES ? 2 : 0;
        render.burst = 0;
        if (render.kind != 0) {
            if (local) {
                render.phase = swingCooldown;
                render.stage = swingPhase;
                render.weight = weapon == Game.Weapon.GREATAXE ? (swinging ? FULL_CHARGE : player.chargeAmount) : 0;
                // A fixed test pose, read once as "stage:phase". A negative stage sets the hold
                // weight instead.
                if (swingPoseOverride != null) {
                    // fixed pose for testing, "stage:phase"
                    String[] split = swingPoseOverride.split(":");
                    int stage = Integer.parseInt(split[0]);
                    float phase = Float.parseFloat(split[1]);
                    if (stage < 0) { render.weight = phase; render.phase = 9f; }
                    else { render.stage = stage; render.phase = phase; }
                }
            } else {
                // Remote swing state, created with a start time of -99 so the first frame reads as
                // long after any swing.
                float[] state = remoteTargets.computeIfAbsent(owner,
                        id -> new float[]{-99f, 0, 0, 0});
                // resetAim marks a new swing. The greataxe picks the heavy stage when the held
                // amount was above 0.25. Twin axes pick the throw stage when one of the owner's
                // flying axes is within 4 of the origin, and otherwise alternate hands through
                // state[2].
                if (render.resetAim) {
                    state[0] = player.time;
                    if (weapon == Game.Weapon.GREATAXE) state[1] = state[3] > 0.25f ? 1 : 0;
                    else {
                        boolean returning = false;
                        for (Projectile projectile : player.projectiles)
                            if (projectile.kind == 14 && projectile.owner == owner
                                    && !projectile.explodedFlag && projectile.position.distance(render.origin) < 4f)
                                returning = true;
                        state[1] = returning ? 4 : (state[2] > 0 ? 3 : 2);
                        state[2] = state[2] > 0 ? 0 : 1;
                    }
                }
                // The synced hold amount is used while it is above 0.05. Otherwise it is held for
                // 0.1 s after a swing starts, then decays by the frame time.
                state[3] = render.holdRatio > 0.05f ? render.holdRatio
                        : (player.time - state[0] < 0.1f ? state[3]
                        : Math.max(0, state[3] - player.frameDelta));
                render.phase = player.time - state[0];
                render.stage  = (int) state[1];
                render.weight = weapon == Game.Weapon.GREATAXE ? render.holdRatio : 0;
            }
            return;
        }
        // Non-axe weapons show recoil: time since the last shot for the local player, the synced
        // charge level for others. Draupnir and Bifrost get no muzzle kick.
        float sinceFire = local ? rifleTime : pose.chargeLevel();
        boolean charged = local && shotCharged;
        float reload = (local ? lastWeapon : weapon) == weapon ? HeldItemRenderer.getReloadProgress(weapon, sinceFire, charged) : -1.0f;
        Vector3f muzzle = animator.getMuzzleOffset(weapon, new Vector3f());
        if (reload > 0 && muzzle != null && weapon != Game.Weapon.DRAUPNIR && weapon != Game.Weapon.BIFROST) {
            render.burst = reload;
            render.burstDir.set(muzzle).mul(1.1f);
            render.burstScale = HeldItemRenderer.getKickback(weapon);
        }
    }

    /** Animation state of the local player's weapon */
    HeldItemRenderer.AnimState buildAnimState(Game.Weapon weapon, float axePower, float currentSwing) {
        // Maps this controller's timers onto the animator's fields. Several fields carry different
        // meanings per weapon, for example windup is mjolnirTime for Mjolnir and swingCooldown
        // otherwise.
        HeldItemRenderer.AnimState frame = animator.state.reset();
        frame.sway = axePower;
        frame.power = currentSwing;
        frame.time = player.time;
        frame.burst = player.swingSpeed;
        frame.aiming = shotCharged;
        frame.progress = lastWeapon == weapon ? HeldItemRenderer.getReloadProgress(weapon, rifleTime, shotCharged) : -1.0f;
        frame.charging = isBusy();
        frame.reach = blockTime;
        frame.pullback = frostTime;
        frame.stretch = draupnirTime;
        frame.flaming = flameActive && weapon == Game.Weapon.SURTR;
        frame.ammo = weapon.usesAmmo() ? player.ammo[weapon.ordinal()] : -1;
        frame.count = player.weaponCtl.getPumpStage();
        frame.windup = weapon == Game.Weapon.MJOLNIR ? mjolnirTime : swingCooldown;
        frame.comboStep = swingPhase;
        frame.tilt = weapon == Game.Weapon.GREATAXE ? (swinging ? FULL_CHARGE : player.chargeAmount) : 0f;
        frame.flareLeft = leftAxeCooldown <= 0;
        frame.flareRight = rightAxeCooldown <= 0;
        // For weapons other than the greataxe, tilt carries the left axe's time since return in
        // place of the charge.
        if (weapon != Game.Weapon.GREATAXE) frame.tilt = leftAxeTime;
        frame.tiltAlt = rightAxeTime;
        if (swingPoseOverride != null) {
            String[] parts = swingPoseOverride.split(":");
            int stage = Integer.parseInt(parts[0]);
            float value = Float.parseFloat(parts[1]);
            if (stage < 0) { frame.tilt = value; frame.windup = 9f; }
            else { frame.comboStep = stage; frame.windup = value; frame.pullback = value; }
        }
        return frame;
    }

    /**
     * Read once when the class loads. When set, fillRenderState and buildAnimState force the swing
     * pose it names.
     */
    private static final String swingPoseOverride = System.getProperty("cragnarok.swingPose");

    void updateAnim(Pose pose, Game.Weapon weapon) {
        animator.renderAttackFx(pose, weapon, buildAnimState(weapon, player.chargeAmount, FULL_CHARGE), null);
    }

    /** Animates any player's weapon; remote players use their synced pose */
    void updateRemoteAnim(Pose pose, int owner, Game.Weapon weapon, Vector3f origin) {
        HeldItemRenderer.AnimState frame;
        // The local player uses the full state. Others use only what the pose syncs, plus whether
        // their hammer is out and whether their flame stream is live.
        if (owner == player.localId()) {
            frame = buildAnimState(weapon, player.chargeAmount, FULL_CHARGE);
        } else {
            frame = animator.state.reset();
            frame.time = player.time;
            frame.sway = pose.gunState.holdRatio;
            frame.progress = HeldItemRenderer.getReloadProgress(weapon, pose.chargeLevel(), false);
            frame.charging = findProjectile(owner) != null;
            float[] state = freezeStates.get(owner);
            frame.flaming = state != null && player.time < state[0];
            frame.windup = pose.gunState.phase;
            frame.tilt = pose.gunState.weight;
        }
        animator.renderAttackFx(pose, weapon, frame, origin);
        if (weapon == Game.Weapon.GREATAXE || weapon == Game.Weapon.TWINAXES) {
            // blade streak early in the swing
            if (pose.gunState.phase > 0.05f && pose.gunState.phase < 0.30f && !player.cinematic.isPlaying()) {
                Vector3f blade = new Vector3f();
                if (animator.applyTwoHandGrip(pose, weapon, blade)) {
                    for (int i = 0; i < 2; i++)
                        player.particles.addParticle(blade.x, blade.y, blade.z, 0, 0, 0,
                                0.16f, weapon == Game.Weapon.GREATAXE ? 0.2f : 0.1f,
                                i == 0 ? 0xfff0d0 : 0xffb060, 1f, 0f, 0f);
                }
            }
        }
    }

    float getTargetSpeedMult(Enemy enemy) {
        TargetState target = targets.get(enemy.serialId);
        // Returns 1.35 while the enemy is frozen, otherwise 1.
        return target != null && target.frozenTime > 0 ? 1.35f : 1f;
    }

    /** Frost vignette and the greataxe quake cooldown ring */
    void drawOverlay(Canvas g, float ui) {
        if (player.state != Game.GameState.PLAYING) return;

        float frost = getFreezeProgress();
        // Frost edges the screen on all four sides, reaching 0.35 opacity at full frost.
        if (frost > 0.02f) {
            float band = 120f * ui;
            int tint = 0xcfefff;
            g.fillGradientH(0f, 0f, player.width, band, tint, 0.35f * frost, tint, 0f);
            g.fillGradientH(0f, player.height - band, player.width, band, tint, 0f, tint, 0.35f * frost);
            g.fillGradientV(0f, 0f, band, player.height, tint, 0.3f * frost, tint, 0f);
            g.fillGradientV(player.width - band, 0f, band, player.height, tint, 0f, tint, 0.3f * frost);
        }

        if (player.selectedWeapon == Game.Weapon.GREATAXE && quakeCooldown > 0) {
            // The cooldown ring starts at 3π/4 and sweeps up to 3π/2 rad as the cooldown runs out.
            float progress = 1f - quakeCooldown / QUAKE_RANGE;
            float cx = player.width / 2f, cy = player.height / 2f + 38f * ui, radius = 16f * ui;
            g.drawRingArc(cx, cy, radius, 2.5f * ui, 2.3561945f,
                    (float) (2.356194490192345 + 4.71238898038469 * progress), 0xffa24a, 0.8f);
        }
    }

    void renderProjectile(Projectile pr) {
        switch (pr.kind) {
            case 9 -> {
                // The hammer spins at 16 rad/s, offset by id, and is yawed to face its velocity.
                float spin = player.time * 16f + pr.id;
                Vector3f nose = new Vector3f(pr.velocity);
                float yaw = nose.lengthSquared() > 1e-4f ? (float) Math.atan2(-nose.x, nose.z) : 0f;

                Quaternionf orientation = new Quaternionf().rotateY(-yaw).rotateX(-spin);
                float[] angles = new float[3];
                Vector3f arm = new Vector3f();
                RobotRenderer.toEulerAngles(orientation, angles);

                player.blockBatch.addBoxTextured(pr.position.x, pr.position.y, pr.position.z, 0.20f, 0.18f, 0.36f, angles[0], angles[1] ,angles[2], 1.08f, 1.10f, 1.18f, 0.10f, 31,31,31,31);

                orientation.transform(arm.set(0, 0, 0));
                player.blockBatch.addBoxTextured(pr.position.x, pr.position.y,pr.position.z, 0.21f, 0.19f,0.06f, angles[0], angles[1],  angles[2], 1.10f,  1f, 0.80f,  0.0f, 46,46,46,46);

                orientation.transform(arm.set(0, -0.30f, 0));
                player.blockBatch.addBoxTextured(
                        pr.position.x + arm.x, pr.position.y + arm.y, pr.position.z + arm.z, 0.06f, 0.44f, 0.06f, angles[0], angles[1], angles[2],
                        1.10f,  0.62f,  0.42f,  0.0f,29,29,29,29);

                player.blockBatch.addBoxTextured(pr.position.x, pr.position.y, pr.position.z, 0.24f, 0.04f, 0.24f, angles[0], angles[1], angles[2],
                        0.50f, 0.95f, 1.20f, 1.0f, -1,-1,-1, -1);
            }
            case 10 -> {
                float spin = player.time * 30f + pr.id;
                for (int i = 0; i < 8; i++) {
                    float angle = spin + i * 0.7853982f;
                    player.blockBatch.addBoxTextured(
                            pr.position.x + (float) Math.cos(angle) * 0.2f,
                            pr.position.y,
                            pr.position.z + (float) Math.sin( angle) * 0.2f, 0.05f, 0.03f, 0.17f,
                            angle,  0, 1.25f,1.10f,0.60f, 0.40f , 46,46,46,46);
                }
                player.particleEmitter.glow(pr.position.x, pr.position.y,  pr.position.z,
                        0.12f, 0xfff0a0, 1, 0f);
            }
            case 11 -> {
                int stage = mineStage(pr);
                // A fusing mine blinks 8 times per second, an armed one pulses slowly, and a
                // flying or arming one stays dim.
                float pulse = stage == 3
                        ? ((int) (player.time * 16f) % 2 == 0 ? 1.6f : 0.4f)
                        : (stage == 2 ? 0.8f + 0.2f * (float) Math.sin(player.time * 5f + pr.id) : 0.45f);

                // A mine that has landed turns slowly; a flying one spins at 8 rad/s.
                float spin = player.time * (pr.explodedFlag ? 0.6f : 8f) + pr.id;

                player.blockBatch.addBoxTextured(pr.position.x, pr.position.y, pr.position.z, 0.34f, 0.14f, 0.34f, spin, 0.0f, 0.92f, 0.90f, 0.86f, 0.0f,
                        3,3,3,3);

                player.blockBatch.addBoxTextured(pr.position.x, pr.position.y + 0.13f, pr.position.z,
                        0.14f, 0.2f, 0.14f,
                        spin, 0.785f, 0.77f * pulse, 0.48f* pulse, pulse, 1f,
                        -1,-1 ,-1 ,-1);
                if (stage >= 2) {
                    for (int i = 0; i < 4; i++) {
                        double angle = spin + i * Math.PI / 2.0;
                        player.blockBatch.addBox(
                                pr.position.x + (float) Math.cos(angle) * 0.22f, pr.position.y + 0.02f, pr.position.z + (float) Math.sin(angle) * 0.22f,
                                0.05f, 0.03f, 0.05f, (float) angle, 0.77f * pulse, 0.48f * pulse,pulse,1f);
                    }
                }
            }
            case 12 -> {
                Vector3f nose = new Vector3f(pr.velocity);
                if (nose.lengthSquared() < 1e-8f) nose.set(0, 0, -1);
                nose.normalize();
                int color = pr.level > 0 ? BIFROST_COLORS[(pr.level - 1) % BIFROST_COLORS.length]
                        : 0xfff4ff;
                // The arrow is drawn as a 0.7-long segment trailing its position, with a glow at
                // the tip that grows with power.
                player.blockBatch.addSegmentDefault(pr.position.x - nose.x * 0.7f, pr.position.y - nose.y * 0.7f,
                        pr.position.z - nose.z * 0.7f, pr.position.x, pr.position.y, pr.position.z,
                        0.035f, 1.2f, 1.1f, 0.95f, 0.3f);
                player.particleEmitter.glow(pr.position.x + nose.x * 0.05f, pr.position.y + nose.y * 0.05f,
                        pr.position.z + nose.z * 0.05f, 0.09f + 0.05f * pr.speed, color, 1f, 0f);
            }
            case 13 -> {
                // A fireball patch has no body. Only its flames and light are drawn.
                if (pr.explodedFlag) break;
                float facet = 0.35f + (float) Math.sin(player.time * 25f) * 0.05f;

                player.blockBatch.addBox(pr.position.x, pr.position.y, pr.position.z, facet,facet, facet,
                        player.time * 6f, 1.0f, 0.50f, 0.12f,1.0f);

                player.blockBatch.addBox(pr.position.x, pr.position.y, pr.position.z, facet * 0.6f, facet * 0.6f, facet * 0.60f,
                        -player.time * 8f, 1f, 0.95f, 0.60f,1f);
            }
            case 14 -> {
                // A flying axe spins at 20 rad/s. A stuck axe stays at a fixed angle.
                float turn = pr.explodedFlag ? 0.6f : player.time * 20f + pr.id;
                Vector3f nose = new Vector3f(pr.velocity);
                float yaw = nose.lengthSquared() > 1e-8f ? (float) Math.atan2(-nose.x, nose.z) : 0f;

                Quaternionf orientation = new Quaternionf().rotateY(-yaw).rotateX(-turn);
                float[] angles = new float[3];
                Vector3f blade = new Vector3f();
                RobotRenderer.toEulerAngles(orientation, angles);

                // handle
                orientation.transform(blade.set(0, -0.12f, 0));
                player.blockBatch.addBoxTextured(
                        pr.position.x + blade.x,
                        pr.position.y + blade.y,
                        pr.position.z + blade.z, 0.045f,
                        0.42f, 0.045f, angles[0], angles[1],
                        angles[2], 0.90f, 0.78f, 0.65f, 0f, 34,34,34,34);
                // blade
                orientation.transform(blade.set(0, 0.08f, -0.10f));
                player.blockBatch.addBoxTextured(pr.position.x + blade.x, pr.position.y + blade.y, pr.position.z + blade.z, 0.030f, 0.16f, 0.16f, angles[0], angles[1], angles[2],
                        1.12f, 1.14f, 1.20f, 0.10f, 31,31,31,31);
            }
            default -> { }
        }
    }

    /** Broadcasts a cast's visuals to the other peers */
    private void sendEffectPacket(int action, int owner, Vector3f origin, Vector3f direction,
                                  float extra, RemotePlayer remoteCaster) {
        // Layout: action byte, owner + 1 as a byte so -1 becomes 0, origin, direction and an extra
        // float. The remote caster's link is left out, since it drew the effect itself.
        if (!player.isMultiplayer()) return;
        player.net.getLink().broadcastExcept(remoteCaster == null ? null : remoteCaster.input,
                new PacketCodec.PacketWriter(PACKET_HIT)
                        .writeByte(action).writeByte(owner + 1).writeVector3f(origin).writeVector3f(direction).writeFloat(extra));
    }

    void handlePacket(PacketCodec.PacketReader reader) {
        // Action values arrive as the raw numbers the senders pass: 0 flame stream, 1 frost cone,
        // 2 frost arc, 3 slam, 4 shatter, 5 split, 6 mine blast, 7 hammer burst and 8 quake wave,
        // under the constant names shown.
        switch (reader.type) {
            case PACKET_HIT -> {
                int action = reader.readByte();
                // Reversing the +1 restores -1 for a packet sent with no owner.
                int owner = reader.readUnsignedByte() - 1;
                Vector3f origin = reader.readVector3f();
                Vector3f direction = reader.readVector3f();
                float extra = reader.readFloat();

                RemotePlayer remoteCaster = player.net != null ? player.net.findPlayer(owner) : null;

                switch (action) {
                    case ACTION_THROW -> {
                        // A flame stream is recorded only when its caster is known, because tick
                        // needs that player's eye position to draw the jet.
                        if (remoteCaster == null)
                            break;

                        float[] state = freezeStates.computeIfAbsent(owner, id -> new float[4]);
                        state[0] = player.time + 0.16f;

                        state[1] = direction.x;
                        state[2] = direction.y;
                        state[3] = direction.z;

                        fireFlameTrail(origin, direction);
                    }
                    case ACTION_STRIKE -> spawnFlameImpact(origin, direction, frostAim(remoteCaster, origin, direction));
                    case ACTION_FROST -> spawnFrostFrost(origin, direction);
                    case ACTION_SLAM -> playThunderSlamEffect(origin);

                    case ACTION_SHATTER -> playShatterEffect(origin, extra);
                    case ACTION_SPLIT -> splitBurst(origin);

                    case ACTION_SURTR -> playMineBlast(origin);
                    case ACTION_MINE -> flashHammerBurst(origin, extra);
                    // An extra of 10 or more marks a wide wave, and 10 is subtracted to recover
                    // the power. The wave is not player-owned, so it only draws.
                    case ACTION_BIFROST -> spawnQuakeWave(owner, origin, direction,
                            extra >= 10f ? extra - 10f : extra, extra >= 10f, false);
                    case ACTION_QUAKE -> audio.playRemoteEffect(origin, direction);

                    // Other actions (40-43) belong to the melee spectacle (SpectacleController).
                    default -> { if (player.spectacle != null) player.spectacle.dispatch(action, owner, origin, direction, extra); }
                }
            }

            case PACKET_STATUS -> {
                int count = reader.readShort();

                // Everything is cleared first, so enemies missing from the packet lose their
                // status.
                for (TargetState target : targets.values()) {
                    target.frost = 0;
                    target.frozenTime = 0;
                    target.stagger = 0;
                }

                for (int i = 0; i < count; i++) {
                    int id = reader.readInt(), frost = reader.readUnsignedByte(), flags = reader.readUnsignedByte();
                    TargetState target = targets.computeIfAbsent(id, key -> new TargetState());

                    target.frost = frost / 100f;
                    // Freeze and burn durations are not sent. Placeholders of 1 s and 0.3 s stand
                    // in until the next packet, and tick keeps a client's burn above 0.
                    target.frozenTime = (flags & 1) != 0 ? 1f : 0;

                    target.stagger = (flags & 2) != 0 ? 0.3f : 0;
                }
            }

            case PACKET_FREEZE -> addFrostMeter(
                    reader.readFloat()
            );

            case PACKET_POPUP -> player.runes.applyPacket(reader);
            case PACKET_EFFECT -> GrabHelper.applyRemoteAction(player, reader, remoteAttackStates, remoteSpeeds);

            default -> { }
        }
    }

    /**
     * Read once when the class loads. Together with the dev options, it enables the scripted input
     * in applyGrabTest.
     */
    private static final boolean grabTest = Boolean.getBoolean("cragnarok.grabTest");

    /** Scripted input for the grab test: aims at the nearest prop and presses the buttons on fixed frames */
    void applyGrabTest() {
        // Acts only with dev options on, the FORCE weapon selected, and the game playing.
        if (grabTest && player.settings.devOptions
                && player.selectedWeapon == Game.Weapon.FORCE
                && player.state == Game.GameState.PLAYING) {
            int frame = player.frameCount;
            // On frames 96 to 104, turns the hero toward the nearest active prop 3 to 18 units
            // away, skipping grass, flowers and ferns, aiming 40 % up its height.
            if (frame >= 96 && frame <= 104) {
                Vector3f eye = player.localHero.getEyePosition(new Vector3f());
                Prop best = null;
                float nearest = 18f;
                for (Prop candidate : player.world.props) {
                    if (!candidate.active || candidate.type == ObjectType.GRASS
                            || candidate.type == ObjectType.FLOWERS || candidate.type == ObjectType.FERN) continue;
                    float distance = eye.distance(candidate.x, candidate.y + 0.5f, candidate.z);
                    if (distance > 3f && distance < nearest) { nearest = distance; best = candidate; }
                }
                if (best != null) {
                    Vector3f toward = new Vector3f(best.x, best.y + best.type.height * best.scale * 0.4f, best.z).sub(eye).normalize();
                    player.localHero.yaw = (float) Math.atan2(toward.x, -toward.z);
                    player.localHero.pitch  = (float) -Math.asin(toward.y);
                }
            }
            // Holds button 0 on frames 104 to 106 and button 1 on frames 190 to 205, and turns
            // slowly between frames 131 and 189.
            player.keys.setHeld(0, frame >= 104 && frame <= 106);
            player.keys.setHeld(1, frame >= 190 && frame <= 205);
            if (frame > 130 && frame < 190) player.localHero.yaw += 0.004f;
        }
    }

    /** Scripted input per hero weapon for the test harness; false for other weapons */
    boolean updateLoopFlags(int frame) {
        Game.Weapon weapon = player.selectedWeapon;
        if (!isHeroWeapon(weapon)) return false;
        // With a harness present, ammo is topped up to at least the smaller of 25 and the weapon's
        // maximum, so the scripted loop never switches weapon.
        if (DevTestHarness.instance != null && weapon.usesAmmo()) {
            player.ammo[weapon.ordinal()] = Math.max(player.ammo[weapon.ordinal()],
                    Math.min(weapon.maxAmmo, 25));
        }
        boolean fire, alt;
        switch (weapon) {
            // Each weapon gets a repeating fire pattern plus a short alt press. Mjolnir holds for
            // 24 frames of every 70, and the greataxe taps for 3 frames then holds frames 31 to 89
            // to charge.
            case MJOLNIR -> { fire = frame % 70 > 20 && frame % 70 < 45; alt = frame > 185 && frame < 190; }
            case DRAUPNIR -> { fire = frame % 50 < 30; alt = frame > 160 && frame < 164; }
            case FROST   -> { fire = frame % 60 < 30; alt = frame % 60 > 40 && frame % 60 < 44; }
            case SURTR   -> { fire = frame % 100 < 70; alt = frame > 175 && frame < 179; }
            case RUNEMINE -> { fire = frame % 40 < 3; alt = frame > 180 && frame < 184; }
            case BIFROST -> { fire = frame % 100 < 72; alt = false; }
            case GREATAXE -> { fire = frame % 100 < 3 || frame % 100 > 30 && frame % 100 < 90; alt = frame > 190 && frame < 193; }
            case TWINAXES -> { fire = frame % 50 < 30; alt = frame % 70 > 60 && frame % 70 < 63; }
            default -> { alt = false; fire = false; }
        }
        player.keys.setHeld(0, fire);
        player.keys.setHeld(1, alt);
        return true;
    }

    /** The hero weapons' recent events by name ("strike", "freeze", "wave"...), each held for some frames. */
    static final class Tags {
        private final Map<String, Integer> frames = new HashMap<>();

        /** An event this frame. */
        void mark(String tag) {
            // Marked for one frame. has stays true until the next tick.
            markFor(tag, 1);
        }

        /** An event that stays marked for the given frames (a longer hold is kept). */
        void markFor(String tag, int count) {
            // A shorter mark never cuts an existing longer hold, because merge keeps the larger
            // count.
            frames.merge(tag, count, Math::max);
        }

        boolean has(String tag) {
            return frames.containsKey(tag);
        }

        // The training ground starts with no events marked
        void clear() {
            frames.clear();
        }

        /** One frame passes. */
        void tick() {
            // Counts every tag down by one, then drops tags that have reached 0.
            frames.replaceAll((tag, left) -> left - 1);
            frames.values().removeIf(left -> left <= 0);
        }
    }

    /** A bot's reload: there are no magazines, so an emptied hero weapon is swapped for the next, as a fresh press on it does. */
    void requestReload() {
        Game.Weapon w = player.selectedWeapon;
        boolean free = player.ultimate != null && player.ultimate.overdriveTime > 0;
        // Switches weapon only for an empty hero weapon outside overdrive, the same condition
        // under which a fire press would switch.
        if (isHeroWeapon(w) && !free && player.ammo[w.ordinal()] < 1) player.weaponCtl.cycleWeapon();
    }
}
