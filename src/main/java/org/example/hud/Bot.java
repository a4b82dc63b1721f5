/*
 * Simulates one computer-controlled player that takes part in a multiplayer match through the same
 * packets a remote client sends: it joins, reports its body state every frame, and sends shots,
 * melee swings, deaths, chat and ultimates as host packets. Each update first mirrors its body
 * into the session's player record, then drains the host packets that queuePacket kept. While play
 * is running it then perceives opponents, picks a focus, steers, aims with noise, chooses and
 * fires weapons, and feeds synthetic key presses into a PlayerController tick. Behaviour comes
 * from a BotSkill profile, a randomly drawn Hero and the manager's tactics and movement helpers,
 * and many timers are shared across the per-frame methods. Order inside updateCombat matters:
 * sendInput writes the keys before physics.tick reads them, and input.endFrame closes the frame.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.example.VersionInfo;
import org.example.audio.Effects;
import org.example.hud.Game.Weapon;
import org.example.hud.UltimateController.UltimateType;
import org.example.pathing.NavHit;
import org.example.portmap.Controls;
import org.example.portmap.PacketCodec;
import org.example.terrain.BlockEntity;
import org.example.terrain.Finalizer;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Holds one bot's physics body, simulated keyboard, opponent memory and timers; all time values
 * are seconds on the bot's own clock, which update advances by dt before any other work.
 */
final class Bot {
    private static final float MIN_TICK = 1f / 10f;
    /**
     * Seconds weaponSwapTimer is set to on every voluntary or forced weapon change; fireWeapon
     * does not shoot while it is positive.
     */
    private static final float SWAP_DELAY = 0.35f;

    /**
     * Muzzle speeds, in distance units per second, that leadAimPoint divides distance by to
     * estimate flight time; RIFLE_SPEED is used only while the rifle is charging, otherwise the
     * rifle counts as instant.
     */
    private static final float ROCKET_SPEED = 52f;
    private static final float RIFLE_SPEED = 34f;
    private static final float MJOLNIR_SPEED = 42f;
    private static final float BIFROST_SPEED = 80f;
    /**
     * Below this health steer may detour to a floor target from manager.movement.steerFloor, but
     * only when there is no tactical goal and world.particleList is not empty.
     */
    private static final float LOW_HEALTH = 38f;
    final BotManager manager;
    final Game world;
    final int botId;
    final Controls info;
    final String name;
    /**
     * personality is drawn once from Hero.ALL and sets speed, dash count, damage taken, ultimate
     * type and the low bits of the emote byte.
     */
    final BotSkill profile;
    final Hero personality;
    /**
     * variant is 0 to 3 and is passed to CameraDelta.encodeCamera in every state packet.
     */
    final int variant;
    /**
     * Seeded from the constructor's seed, so hero, extra weapon, aim noise and every random
     * decision repeat for the same seed and the same sequence of calls.
     */
    private final Random rng;

    /**
     * Memory of one opponent, kept in targets by player id; the -99 and 999 defaults make a fresh
     * record count as long unseen and far away.
     */
    static final class Target {
        final int id;
        final Vector3f pos = new Vector3f();
        final Vector3f vel = new Vector3f();
        float lastSeen = -99f;
        float visibleSince = -99f;
        float hitTime = -99f;
        float distance = 999f;
        /**
         * Clock time before which the bot may not start aiming at this opponent; scanTargets rolls
         * it when the opponent reappears after more than 0.8 s out of sight.
         */
        float reactTime;
        boolean visible;
        /**
         * Cleared when the manager has no target point for the id, which hides the record from
         * pickTarget and nearestThreatDistance until it returns.
         */
        boolean tracked = true;

        Target(int id) {
            this.id = id;
        }
    }

    final PlayerController physics = new PlayerController();
    /**
     * Synthetic keyboard state that sendInput writes and physics.tick reads; endFrame is called
     * after each tick.
     */
    private final InputHandler input = new InputHandler();
    /**
     * Raw payloads kept by queuePacket; handlePackets decodes and clears them during the next
     * update, in arrival order.
     */
    private final List<byte[]> pendingPackets = new ArrayList<>();

    /**
     * False until the first update, which only sends the join packet.
     */
    private boolean joined;
    /**
     * Guards the single type 14 packet sent once the match state is finished; packet 37 and
     * resetRound clear it so it can be sent again.
     */
    private boolean statusSent;
    /**
     * The World the bot was last reset for; update compares it by reference with world.world to
     * detect a new map.
     */
    private World round;

    private boolean alive;
    /**
     * Despite its name, update stores here whether play was running last frame, so resetRound
     * fires on the first running frame after the lobby or a finished round.
     */
    private boolean prevAlive;
    private float respawnTimer;
    private float time;
    private float fireCooldown;
    private float weaponSwapTimer;
    private float chargeTime;
    private float chargeTarget;
    private float meleeCooldown;
    private float meleeHold;
    private float burstTimer;
    private float idleTime;
    private float spreadBloom;
    private float spreadTimer;
    private boolean charging;
    /**
     * Ultimate meter from 0 to 100; useUltimate needs exactly 100, and addUltCharge adds nothing
     * while overdrive or titan is active.
     */
    private float ultCharge;
    private float overdriveTimer;
    /**
     * Starts at -9 so the first ping packet always passes the 0.08 s spacing check.
     */
    private float lastPingTime = -9f;
    private boolean titanActive;
    private boolean titanLaunched;
    private float titanTimer;
    private float titanFallTimer;
    private float hammerTimer;
    /**
     * lockedId and lastHitTime record the latest known attacker; die credits it as killer only if
     * that hit was at most 5 s ago.
     */
    private int lockedId = -1;
    private float lastHitTime = -99f;
    private float hazardTimer;
    /**
     * Accumulates animation events, such as the melee flag 2 and the animator's events, until
     * sendStateFlags writes and resets it.
     */
    private final CameraDelta cameraDelta = new CameraDelta();
    /**
     * A non-zero emote index stops all movement keys and firing until emoteTimer runs out.
     */
    private int emoteIndex;
    private float emoteTimer;

    /**
     * Keyed by player id in insertion order, so when two candidates score the same, pickTarget
     * keeps the earlier one because it only replaces on a strictly higher score.
     */
    private final Map<Integer, Target> targets = new LinkedHashMap<>();
    private Target focus;
    /**
     * scanTargets runs every 0.1 s, while pickTarget and the focus position refresh run every
     * frame.
     */
    private float scanTimer;
    private float aimReadyTime;

    // The manager's resetAim: the bot waits its reaction time again before it aims, with fresh aim noise
    void resetAim() {
        // profile.reaction is added to the current clock; while the focus does not change,
        // pickTarget later keeps the larger of this and the focus's reactTime.
        aimReadyTime = time + profile.reaction;
        aimTimer = 0f;
    }
    /**
     * aimTimer counts down to the next noise draw; aimNoiseYaw and aimNoisePitch are the drawn
     * offsets in radians, and aimYaw and aimPitch ease toward them so the aim wanders smoothly.
     */
    private float aimTimer;
    private float aimYaw;
    private float aimPitch;
    private float aimNoiseYaw;
    private float aimNoisePitch;
    /**
     * Rolled with probability profile.head each time the focus changes; it raises the aim point to
     * head height for hitscan weapons only.
     */
    private boolean aimHead;

    /**
     * Scratch result filled by manager.movement's steer calls; steerToward stops on kind 3, and
     * noteNavHit only looks at kind 1.
     */
    private final NavHit navHit = new NavHit();

    /**
     * moveDir is the wanted horizontal direction in world space, rebuilt by steer each frame and
     * turned into WASD keys by sendInput; tmpDir is scratch reused by many methods and holds
     * nothing between calls.
     */
    private final Vector3f moveDir = new Vector3f();
    private final Vector3f myPos = new Vector3f();
    private final Vector3f tmpDir = new Vector3f();
    /**
     * Which side the bot strafes to while engaged; flipped at random intervals, when the way is
     * reported blocked, and by checkStuck.
     */
    private float strafeSign = 1f;
    private float strafeTimer;
    private float wanderTimer;
    private float stuckTime;
    private float stuckCheckTimer;
    private float dodgeTimer;
    private float jumpTimer;
    private float crouchTimer;
    private float grappleTimer;
    private float jumpCooldown;
    private float rocketTimer;
    private float chatCooldown;
    /**
     * Position at the start of the current 0.8 s stuck window.
     */
    private final Vector3f stuckAnchor = new Vector3f();
    /**
     * One-shot requests that sendInput turns into single key presses and then clears;
     * holdingCrouch is instead held for as long as steer keeps it true.
     */
    private boolean wantJump;
    private boolean wantSidestep;
    private boolean wantDash;
    private boolean holdingCrouch;
    private boolean wantHop;
    private boolean wanderPicked;
    /**
     * Seconds since each round entity last launched the bot, indexed like round.entities; values
     * start at 10 so every pad is ready at once.
     */
    private float[] jumpPadCooldowns = new float[0];
    /**
     * Shot counter for weapons that alternate modes every second, third or fourth shot; reset when
     * updateWeapon forces a new weapon.
     */
    private int alternator;
    private float logTimer;
    private boolean wantPull;
    private boolean grappleJumpPending;
    /**
     * Key states from the previous frame, so a held key can be released for a frame before it is
     * pressed again.
     */
    private boolean jumpHeld;
    private boolean strafePressed;
    private boolean slidePressed;
    private boolean crouchHeld;


    /**
     * Countdown for the low-health team call in sendChat.
     */
    private float chatTimer;
    int shotCount;
    /** Match statistics for the bot log: hits, objective events and seconds, and whether it has left. */
    int hits, objectiveEvents;
    float objectiveSeconds, atItSeconds;
    boolean finished;
    /** Capture the flag: the carrier this bot hunts (0 for none) and how long it keeps at it. */
    int flagTarget;
    float flagTimer;
    /**
     * Package-visible counters; visibleTime and closeTime grow while the tactics give a goal,
     * closeTime only within 4 units of it.
     */
    int pingCount;
    int rocketJumpCount;
    int shotgunCount;
    int chatCount;
    /**
     * pingStage falls back to 0 whenever pingTimer runs out in updateCombat.
     */
    int pingStage;
    float pingTimer;
    float visibleTime;
    float closeTime;
    int dodgeCount;
    boolean hasAck;
    /**
     * Rounds per weapon, indexed by Weapon ordinal and capped at the weapon's maxAmmo when the
     * host sends ammo.
     */
    final int[] ammo = new int[Weapon.values().length];
    /**
     * The bot's own loadout, used whenever the tactics give no route.
     */
    final Weapon[] weaponSlots;
    Weapon weapon = Weapon.RIFLE;

    Bot(BotManager manager, Game world, Controls info, String name, BotSkill profile, long seed) {
        this.manager = manager;
        this.world = world;
        this.info = info;
        this.botId = info.id;
        this.name = name;
        this.profile = profile;
        this.rng = new Random(seed);

        // The hero is drawn first and the variant second; changing this order changes what every
        // seed produces.
        this.personality = Hero.ALL[rng.nextInt(Hero.ALL.length)];
        this.variant = rng.nextInt(4);

        // Cloning gives the bot its own array, so writing the extra weapon below does not change
        // Loadout.DEFAULT_LOADOUT.
        weaponSlots = Loadout.DEFAULT_LOADOUT.clone();
        // Two of the seven entries are null, so a bot gets no extra weapon with chance 2/7 and
        // each listed weapon with chance 1/7.
        Weapon[] spice = {null, null, Weapon.MJOLNIR, Weapon.BIFROST, Weapon.DRAUPNIR, Weapon.GREATAXE, Weapon.TWINAXES};
        Weapon extra = spice[rng.nextInt(spice.length)];
        if (extra != null) {
            // BIFROST replaces slot 3, the axes slot 1 and the rest slot 2, so the default loadout
            // needs at least four entries.
            int slot = switch (extra) {
                case BIFROST -> 3;
                case GREATAXE, TWINAXES -> 1;
                default -> 2;
            };
            weaponSlots[slot] = extra;
        }
        // The dash count comes from the hero, and only HILDA can dive.
        physics.dashCharges = personality.dashes;
        physics.canDive = personality == Hero.HILDA;
    }

    void queuePacket(byte[] payload) {
        // The packet type sits at index 4, so anything shorter has no type and is dropped.
        if (payload.length < 5) return;
        // only the packet types the bot reacts to are kept
        switch (payload[4]) {
            case 24, 26, 27, 28, 32, 37, 39, 40, 55, 65 -> pendingPackets.add(payload);
            default -> {
            }
        }
    }

    private void sendPacket(PacketCodec.PacketWriter writer) {
        // The framed bytes start with a four-byte prefix that is cut off before the manager sends
        // the payload for this bot's connection.
        byte[] frame = writer.toFramedBytes();
        manager.sendPacket(info, Arrays.copyOfRange(frame, 4, frame.length));
    }

    RemotePlayer getPlayer() {
        // Null before a session exists and until the host has created a record for botId; update
        // does nothing more until it has one.
        return world.session == null ? null : world.session.players.get(botId);
    }

    private void handlePackets() {
        for (byte[] payload : pendingPackets) {
            // Decoding starts after the same four-byte prefix, leaving reader.type and the body.
            PacketCodec.PacketReader reader = new PacketCodec.PacketReader(Arrays.copyOfRange(payload, 4, payload.length));
            switch (reader.type) {
                case 65 -> {
                    // Places the body at the sent position and stops it dead.
                    physics.position.set(reader.readVector3f());
                    physics.velocity.zero();
                }
                case 24 -> {
                    // The host's hit (MultiplayerSession.sendProjectileFire, read as the client's
                    // CombatResolver.hit): damage, knockback, the attacker's id, where it came from.
                    float damage = reader.readFloat();
                    Vector3f knockback = reader.readVector3f();
                    int attackerId = reader.readByte();
                    Vector3f source = reader.readVector3f();
                    takeHit(damage, knockback, attackerId, source, -1, false);
                }
                case 28 -> {
                    // Charge is given only when the previous ping was at least 0.08 s ago, and
                    // lastPingTime moves on every ping; pings at 0, 0.05 and 0.10 s give charge
                    // only for the first, since each gap is 0.05 s.
                    if (time - lastPingTime >= 0.08f) addUltCharge(0.45f);
                    lastPingTime = time;
                    pingCount++;
                }
                case 27 -> {
                    int target = reader.readByte();
                    int amount = reader.readShort();
                    // A target outside the ordinal range is ignored; otherwise the sum is capped,
                    // so 50 rounds plus 20 with a max of 60 gives 60.
                    if (target >= 0 && target < ammo.length) {
                        int max = Weapon.values()[target].maxAmmo;
                        ammo[target] = Math.min(max, ammo[target] + amount);
                    }
                }
                case 26 -> {
                    // Healing is capped at maxHealth and ignored while dead.
                    if (alive) physics.health = Math.min(physics.maxHealth, physics.health + reader.readFloat());
                }
                case 39 -> {
                    // The byte is read and discarded; each such packet gives 4 ultimate charge.
                    reader.readUnsignedByte();
                    addUltCharge(4f);
                    // With chance 0.18 × profile.moves, and only when no visible opponent is
                    // within 25, the bot plays a random emote of its hero for that emote's
                    // cooldown.
                    if (rng.nextFloat() < 0.18f * profile.moves && nearestThreatDistance() > 25f) {
                        emoteIndex = EmoteWheel.emoteFor(personality, rng.nextInt(4));
                        emoteTimer = EmoteWheel.cooldownFor(emoteIndex);
                    }
                }
                case 32 -> hasAck = true;
                case 55 -> hits++; // the host's feedback that a shot of this bot struck
                case 40 -> {
                    // Sets velocity toward the sent point at 8 times its distance, capped at 18: a
                    // point 1 unit away gives speed 8, one 5 away gives 18; a point closer than
                    // 0.01 leaves velocity alone.
                    Vector3f lurch = reader.readVector3f();
                    tmpDir.set(lurch).sub(physics.position);
                    if (tmpDir.lengthSquared() > 1e-4f) {
                        physics.velocity.set(tmpDir).mul(Math.min(18f, tmpDir.length() * 8f) / tmpDir.length());
                    }
                    // Abilities are reset whether or not the velocity changed.
                    physics.resetAbilities();
                }
                case 37 -> statusSent = false;
            }
        }
        // Cleared once the loop ends, so each payload is handled exactly once.
        pendingPackets.clear();
    }

    private void addUltCharge(float amount) {
        // Charge is frozen while overdrive or titan is running and capped at 100.
        if (overdriveTimer > 0 || titanActive) return;
        ultCharge = Math.min(100f, ultCharge + amount);
    }

    void update(float dt) {
        MultiplayerSession session = world.session;
        // The clock advances before any early return, so timers based on time keep running while
        // the bot waits to join or is dead.
        time += dt;
        // The first call only sends the join packet (build number, version string and the name
        // without its suffix) and returns, so nothing else happens that frame.
        if (!joined) {
            joined = true;
            sendPacket(new PacketCodec.PacketWriter(1)
                    .writeInt(VersionInfo.BUILD)
                    .writeUtf(VersionInfo.VERSION_STRING)
                    .writeUtf(BotManager.stripSuffix(name)));
            return;
        }
        RemotePlayer self = getPlayer();
        if (self == null) return;
        // Keeps the host record's name equal to the full name, which may differ from the stripped
        // join name, and clears the session's sync timer whenever it had to change it.
        if (!self.name.equals(name)) {
            self.name = name;
            session.clearSyncTimer();
        }
        // The host's record of this bot stands where its body is: the other bots aim at it there
        // and the host's weapons hit it there.
        self.alive = alive;
        // Alive again, its record is up again (its next death is booked by the session's state handler, as a joined player's).
        if (alive) self.flags &= ~RemotePlayer.FLAG_DEAD;
        // aimPoint is the body's feet position as well; scanTargets and the distance checks in
        // this class add 1.1 to a target point to reach chest height.
        self.position.set(physics.position);
        self.aimPoint.set(physics.position);

        // Packets are applied after the record is updated and before the round checks, so hits,
        // heals and teleports take effect before this frame's physics.
        handlePackets();

        boolean playing = !session.inLobby && !session.worldState.finished;
        // Sends type 14 once when the match finishes outside the lobby; statusSent stops repeats
        // until it is cleared.
        if (session.worldState.finished && !statusSent && !session.inLobby) {
            statusSent = true;
            sendPacket(new PacketCodec.PacketWriter(14).writeBoolean(true));
        }
        // A new map, or the first running frame after the lobby or a round end, resets the round
        // and places the bot.
        if (playing && (!prevAlive || round != world.world)) {
            resetRound();
        }
        prevAlive = playing;
        // Outside play the bot counts as dead and stops charging, but keeps sending state with the
        // 0x40 foot bit set.
        if (!playing) {
            alive = false;
            charging = false;
            sendStateFlags(false);
            return;
        }
        // While dead the respawn delay counts down; chooseWaypoint sets alive through placeAt, so
        // it runs only once when the timer reaches zero.
        if (!alive) {
            respawnTimer -= dt;
            if (respawnTimer <= 0f) chooseWaypoint();
            sendStateFlags(true);
            return;
        }

        // The combat step runs before the state packet, so the packet carries this frame's
        // position, aim and weapon.
        updateCombat(dt);
        sendStateFlags(true);

        // logTimer is only decremented when LOG_BOTS is on, because && stops at the first false
        // operand; the line prints at most once per second.
        if (BotManager.LOG_BOTS && (logTimer -= dt) <= 0f) {
            logTimer = 1f;
            System.out.printf(Locale.ROOT,
                    "[bot] %-16s t=%5.1f hp=%3.0f pos=%.1f,%.1f,%.1f v=%.1f ground=%b hook=%b w=%s ch=%.2f " +
                            "tgt=%s d=%.1f vis=%b mv=%.2f,%.2f stuck=%.1f ult=%.0f%n",
                    name, time, physics.health, physics.position.x, physics.position.y, physics.position.z,
                    physics.getHorizontalSpeed(), physics.onGround, physics.pulling, weapon,
                    charging ? chargeTime : 0f,
                    focus == null ? "-" : Integer.toString(focus.id), focus == null ? 0f : focus.distance,
                    focus != null && focus.visible, moveDir.x, moveDir.z, stuckTime, ultCharge);
        }
    }

    private void resetRound() {
        round = world.world;
        // All opponent memory and ultimate state start fresh each round.
        targets.clear();
        focus = null;
        ultCharge = 0f;
        overdriveTimer = 0f;
        titanActive = false;

        // One cooldown per round entity, preset to 10 s so every pad can launch at once.
        jumpPadCooldowns = new float[round.entities.size()];
        Arrays.fill(jumpPadCooldowns, 10f);
        physics.gravityScale = round.rules.gravity;

        // A tactics point, when given, wins over a random spawn within round.spawnRadius.
        Vector3f hinted = manager.tactics.getTargetPoint(botId);
        placeAt(hinted != null ? hinted : world.spawns.pick(round.spawnRadius, rng));
        // A fresh refill sets each weapon to exactly its start amount, dropping extras from the
        // last round.
        refillAmmo(true);
        statusSent = false;
    }

    private void refillAmmo(boolean fresh) {
        for (Weapon w : Weapon.values()) {
            // With fresh true the count becomes the start amount; otherwise it is only raised, so
            // 80 rounds against a start amount of 60 stay 80, while 10 rounds become 60.
            int fill = AmmoRules.startAmmoFor(world, w);
            ammo[w.ordinal()] = fresh ? fill : Math.max(ammo[w.ordinal()], fill);
        }
    }

    private void chooseWaypoint() {
        // A spot from the tactics wins; otherwise the marker farthest from other players is picked
        // with some randomness.
        Vector3f driverSpot = manager.tactics.getTargetPoint(botId);
        if (driverSpot != null) {
            placeAt(driverSpot);
            refillAmmo(false);
            return;
        }
        Finalizer.Marker bestMarker = null;
        float bestScore = -1f;
        for (Finalizer.Marker marker : round.markers) {
            // Clearance is the distance to the nearest other player with a known position, capped
            // at 80, so a marker with no one around scores as if a player stood 80 away.
            float clearance = 80f;
            for (int other : manager.getPlayerIds()) {
                if (other == botId) continue;
                Vector3f enemy = BotManager.getTargetPoint(world, other);
                if (enemy == null) continue;
                clearance = Math.min(clearance, enemy.distance(marker.x(), marker.y(), marker.z()));
            }
            // The random factor of 0.7 to 1.3 lets a nearer marker win now and then: a marker 30
            // away can score up to 39, beating a marker 40 away that rolled 0.7 for 28.
            float score = clearance * (0.7f + 0.6f * rng.nextFloat());
            // bestScore starts at -1, so the first marker always wins the first comparison; only
            // an empty marker list falls back to a random spawn.
            if (score > bestScore) {
                bestScore = score;
                bestMarker = marker;
            }
        }
        Vector3f pick = bestMarker != null
                ? new Vector3f(bestMarker.x(), bestMarker.y(), bestMarker.z())
                : world.spawns.pick(round.spawnRadius, rng);
        placeAt(pick);
        refillAmmo(false);
    }

    private void placeAt(Vector3f spot) {
        // Respawning resets the body and restores health to 100.
        physics.resetTo(spot.x, spot.y, spot.z);
        physics.maxHealth = 100f;
        physics.health = 100f;
        // Turns the bot to face the round's spawn point; yaw 0 looks along -z, matching the
        // atan2(x, -z) used in aiming and sendInput.
        physics.yaw = (float) Math.atan2(round.spawnX - spot.x, -(round.spawnZ - spot.z));
        physics.pitch = 0.05f;
        if (DevTestHarness.meteorDrop && manager.tactics.isFinished()) {
            physics.beginDeathView(round, 1.25f);
        }
        // At least 1.5 s of invulnerability; a longer remaining value is kept.
        physics.invulnerableTime = Math.max(physics.invulnerableTime, 1.5f);
        alive = true;
        charging = false;
        chargeTime = 0f;
        // Starts on the rifle when the current roster has it, else on the roster's first weapon,
        // with a 0.5 s delay before the first shot.
        weapon = validWeapon(Weapon.RIFLE);
        weaponSwapTimer = 0f;
        fireCooldown = 0.5f;
        lockedId = -1;
        overdriveTimer = 0f;
        titanActive = false;
        focus = null;
        wanderPicked = false;
        emoteIndex = 0;
        stuckAnchor.set(spot);
        stuckCheckTimer = 0f;
        // The ULTIMATE switch starts each life with a full meter.
        if (BotManager.ULTIMATE) ultCharge = 100f;
    }

    private Weapon validWeapon(Weapon desired) {
        Weapon[] roster = availableWeapons();
        // Falls back to the roster's first entry, so the roster must never be empty.
        for (Weapon w : roster) if (w == desired) return w;
        return roster[0];
    }

    private Weapon[] availableWeapons() {
        Weapon[] route = manager.tactics.getRoute(botId);
        // A non-empty route from the tactics replaces the bot's own loadout for every weapon
        // choice.
        return route != null && route.length > 0 ? route : weaponSlots;
    }

    void checkRespawn() {
        // Does nothing for a stale round, without a session, or in the lobby.
        if (round != world.world || world.session == null || world.session.inLobby) return;
        Vector3f targetPos = manager.tactics.getTargetPoint(botId);
        // A dead bot respawns at once; a living one is moved to the tactics point when there is
        // one.
        if (!alive) {
            chooseWaypoint();
        } else if (targetPos != null) {
            placeAt(targetPos);
        }
    }

    void checkFallDeath(float deathY) {
        // Rolling bots are exempt; a fall death uses cause 114 and counts as vanished and falling.
        if (alive && physics.position.y < deathY && !physics.isRolling()) {
            die(114, false, true, true);
        }
    }

    private void takeHit(float damage, Vector3f knockback, int attackerId, Vector3f source, int causeHint, boolean critical) {
        // Dead or rolling bots ignore hits entirely; knockback is applied before the damage
        // checks, so invulnerable or titan bots still get pushed.
        if (!alive || physics.isRolling()) return;
        physics.addImpulse(knockback.x, knockback.y, knockback.z);
        if (damage <= 0f || physics.invulnerableTime > 0f || titanActive) return;
        // A negative attacker id means the hit has no known attacker: no target record is made and
        // the death counts as vanished.
        boolean hidden = attackerId < 0;
        if (!hidden) {
            lockedId = attackerId;
            lastHitTime = time;
            // computeIfAbsent creates a record for an attacker the bot has never seen, so
            // pickTarget can turn on it; lastSeen is pulled to at least 0.3 s ago so the memory
            // window keeps it.
            Target enemy = targets.computeIfAbsent(attackerId, Target::new);
            enemy.hitTime = time;
            Vector3f pos = BotManager.getTargetPoint(world, attackerId);
            if (pos != null) enemy.pos.set(pos);
            enemy.lastSeen = Math.max(enemy.lastSeen, time - 0.3f);
            // With chance half of profile.dodge the next dodge check is brought forward to this
            // frame.
            if (rng.nextFloat() < profile.dodge * 0.5f) dodgeTimer = 0f;
        }
        // The hero's damageTaken multiplier scales every hit, and the scaled value is what the hit
        // indicator shows.
        float dealt = damage * personality.damageTaken;
        physics.health -= dealt;
        if (source != null) {
            float fromX = physics.position.x - source.x, fromZ = physics.position.z - source.z;
            // The indicator angle uses the same atan2(x, -z) convention as yaw; a source straight
            // above or below gives no direction and is skipped.
            if (fromX * fromX + fromZ * fromZ > 1e-4f) {
                physics.animator.add((float) Math.atan2(fromX, -fromZ), critical ? 1 : 0, dealt);
            }
        }
        // causeHint is -1 for host hits, which die writes as 0.
        if (physics.health <= 0f) die(causeHint, critical, hidden, false);
    }

    private void die(int cause, boolean headshot, boolean vanished, boolean falling) {
        alive = false;
        // The host's record is down at once (the foot flags' 0x40 as RemotePlayer.FLAG_DEAD): the soul or flag it drops is no pickup of its own.
        if (getPlayer() != null) getPlayer().flags |= RemotePlayer.FLAG_DEAD;
        physics.health = 0f;
        // Grapple, charge and ultimate states end with the body, so nothing carries over to the
        // next life.
        physics.stopPull();
        charging = false;
        chargeTime = 0f;
        titanActive = false;
        overdriveTimer = 0f;
        emoteIndex = 0;
        // The respawn delay comes from the tactics' getRange for this bot.
        respawnTimer = manager.tactics.getRange(botId);
        // Kill credit lasts 5 s: a last hit at 10.0 s credits lockedId for a death up to 15.0 s,
        // and a death at 15.1 s has killer -1.
        int killer = time - lastHitTime <= 5f ? lockedId : -1;
        // a hit without attacker is credited to the last recent attacker
        boolean fromBot = vanished && killer >= 0;
        // Death packet type 12; a negative cause is written as 0, since the cause byte takes
        // Math.max(0, cause).
        sendPacket(new PacketCodec.PacketWriter(12)
                .writeByte(killer)
                .writeBoolean(fromBot)
                .writeBoolean(falling)
                .writeByte(Math.max(0, cause))
                .writeBoolean(headshot));
        if (BotManager.LOG_BOTS) {
            System.out.printf("[bots] %s died (killer %d, cause %s)%n", name, killer, EntityIcons.causeName(cause));
        }
    }

    private void checkOutOfBounds(float dt) {
        // hazardTimer counts down every frame, so damage from being inside a block is dealt every
        // 0.25 s rather than every frame.
        hazardTimer -= dt;
        if (physics.inBlock) {
            // Inside a solid block the bot is pushed upward at no less than 9 per second.
            physics.velocity.y = Math.max(physics.velocity.y, 9f);
            if (hazardTimer <= 0f) {
                hazardTimer = 0.25f;
                // Invulnerability is wiped, so this damage of 9 times damageTaken always lands;
                // reaching 0 health dies with cause 95.
                physics.invulnerableTime = 0f;
                physics.health -= 9f * personality.damageTaken;
                if (physics.health <= 0f) die(95, false, true, false);
            }
        }
        // The fall-out height is -10 on rounds with a void and -30 otherwise; the alive check
        // stops a second death in a frame where block damage already killed the bot.
        boolean fellOut = round.rules.hasVoid() ? physics.position.y < -10f : physics.position.y < -30f;
        if (fellOut && alive) die(96, false, true, true);
    }

    private void updateCombat(float dt) {
        // Overdrive makes the fire cooldown run 1.6 times faster.
        fireCooldown -= dt * (overdriveTimer > 0 ? 1.6f : 1f);
        weaponSwapTimer -= dt;
        meleeCooldown -= dt;
        meleeHold -= dt;
        chatCooldown -= dt;
        pingTimer -= dt;
        if (pingTimer <= 0) pingStage = 0;
        sendChat(dt);

        // Bloom decays by e^(-10 dt), falling to about 37% in 0.1 s.
        spreadBloom *= (float) Math.exp(-dt * 10f);
        emoteTimer -= dt;
        if (emoteTimer <= 0) emoteIndex = 0;
        physics.invulnerableTime -= dt;

        idleTime += dt;
        // After 1 s without a rifle burst (idleTime is reset there) the first ammo slot refills at
        // 7 per second up to 60; the difference of two floors adds whole rounds only as each
        // seventh of a second passes, so going from 1.10 s to 1.20 s adds 8 − 7 = 1.
        if (idleTime > 1f && ammo[0] < 60) {
            ammo[0] = Math.min(60, ammo[0] + (int) (idleTime * 7f) - (int) ((idleTime - dt) * 7f));
        }

        if (overdriveTimer > 0) {
            overdriveTimer -= dt;
            // Overdrive heals 6 per second up to maxHealth.
            physics.health = Math.min(physics.maxHealth, physics.health + dt * 6f);
        }
        // Movement scale and dash count are reapplied every frame, before the tactics may change
        // them through applyTo.
        physics.moveScale = personality.speed * (overdriveTimer > 0 ? 1.25f : 1f);
        physics.maxDashes = personality.dashes;

        manager.tactics.applyTo(physics, botId);

        // The weapon is checked against the current roster before anything fires.
        updateWeapon();

        // While rolling the bot does no perception, steering, aiming or firing; it still sends
        // neutral keys, ticks physics and reports the landing point.
        if (physics.isRolling()) {
            moveDir.zero();
            sendInput(dt);
            physics.tick(dt, input, round, world.audio);
            if (physics.rollLanded) sendRespawnPosition();
            input.endFrame();
            return;
        }

        scanTimer -= dt;
        if (scanTimer <= 0) {
            scanTimer = 0.1f;
            scanTargets();
        }
        // Runs every frame on the records from the last scan, so scores change with the hit timers
        // and distances between scans.
        pickTarget();

        // A visible focus gets its position, velocity and eye-to-chest distance from live data
        // every frame, not just at the 0.1 s scan.
        if (focus != null && focus.visible) {
            Vector3f tracked = BotManager.getTargetPoint(world, focus.id);
            if (tracked != null) {
                focus.pos.set(tracked);
                focus.vel.set(BotManager.getVelocity(world, focus.id));
                focus.distance = physics.getEyePosition(tmpDir).distance(tracked.x, tracked.y + 1.1f, tracked.z);
            }
        }

        // The titan flight replaces steering, aiming, firing and ultimates for its whole duration.
        if (titanActive) {
            titanFlight(dt);
        } else {
            steer(dt);
            aimAtTarget(dt);
            fireWeapon(dt);
            useUltimate();
        }
        handleGrapple(dt);
        handleJumpPads(dt);

        // The keys must be written before physics.tick reads them; the tactics' boostHeight, the
        // landing report, the state events and the hazard checks then see the moved body.
        sendInput(dt);
        physics.tick(dt, input, round, world.audio);
        manager.tactics.boostHeight(physics, botId);
        // A landed roll is reported with its position and extra invulnerability.
        if (physics.rollLanded) sendRespawnPosition();
        sendState();
        checkOutOfBounds(dt);
        input.endFrame();
    }

    private void updateWeapon() {
        Weapon[] loadout = availableWeapons();
        // When the tactics allow swapping, every ammo weapon of the roster is topped up to at
        // least its start amount each frame.
        if (manager.tactics.canSwap()) {
            for (Weapon w : loadout) {
                if (w != null && w.usesAmmo()) {
                    ammo[w.ordinal()] = Math.max(ammo[w.ordinal()], AmmoRules.startAmmoFor(world, w));
                }
            }
        }
        // The grapple is exempt because handleGrapple puts it in hand outside the roster; any
        // other weapon missing from the roster is replaced by its first entry, ending any charge.
        if (weapon != Weapon.GRAPPLE && !Loadout.contains(loadout, weapon)) {
            weapon = loadout[0];
            weaponSwapTimer = SWAP_DELAY;
            charging = false;
            chargeTime = 0f;
            alternator = 0;
        }
    }

    private void sendRespawnPosition() {
        // Type 16 packet with a copy of the position, plus 1.5 s of invulnerability.
        sendPacket(new PacketCodec.PacketWriter(16).writeVector3f(new Vector3f(physics.position)));
        physics.invulnerableTime = Math.max(physics.invulnerableTime, 1.5f);
    }

    private void sendState() {
        // Blocks the physics broke this tick go out in one type 10 packet: a count, then a short,
        // a byte and a short per block.
        if (!physics.brokenBlocks.isEmpty()) {
            PacketCodec.PacketWriter vortex = new PacketCodec.PacketWriter(10).writeInt(physics.brokenBlocks.size());
            for (int[] suction : physics.brokenBlocks) {
                vortex.writeShort(suction[0]).writeByte(suction[1]).writeShort(suction[2]);
            }
            sendPacket(vortex);
        }
        // A fall of more than 7 or a crouched landing sends a type 8 packet 0.6 below the body;
        // intensity is (fall − 7) / 16 capped at 1, so a 15 fall gives 0.5, 23 or more gives 1,
        // and a crouched landing always 1.
        if (physics.fallDistance > 7f || physics.landedCrouched) {
            float intensity = physics.landedCrouched ? 1f : Math.min(1f, (physics.fallDistance - 7f) / 16f);
            sendPacket(new PacketCodec.PacketWriter(8)
                    .writeVector3f(new Vector3f(physics.position.x, physics.position.y - 0.6f, physics.position.z))
                    .writeFloat(intensity));
        }
    }

    private void scanTargets() {
        Vector3f eye = physics.getEyePosition(new Vector3f());
        Vector3f forward = physics.getLookDirection(new Vector3f());
        // profile.fov is the full field of view in degrees; a fov of 90 gives a half angle of 45
        // and minCos of about 0.707.
        float halfFov = profile.fov / 2f;
        float minCos = (float) Math.cos(Math.toRadians(halfFov));
        // espMode 2 lets the bot keep hidden opponents' positions fresh within 200 units without
        // marking them visible.
        boolean godView = world.session.espMode == 2;
        for (int otherId : manager.getPlayerIds()) {
            // Opponents the tactics say cannot be passed are never scanned.
            if (otherId == botId || !manager.tactics.canPass(botId, otherId)) {
                continue;
            }
            Vector3f pos = BotManager.getTargetPoint(world, otherId);
            Target record = targets.get(otherId);
            if (pos == null) {
                // An opponent with no target point is untracked and hidden, but its record is
                // kept.
                if (record != null) { record.tracked = false; record.visible = false; }
                continue;
            }
            if (record == null) targets.put(otherId, record = new Target(otherId));
            // A record that comes back after being untracked has lastSeen reset, so its next
            // sighting is treated as new and gets a fresh reaction delay.
            if (!record.tracked) { record.tracked = true; record.lastSeen = -99f; }
            // The check aims at chest height, 1.1 above the target point.
            float tx = pos.x, ty = pos.y + 1.1f, tz = pos.z;
            float dx = tx - eye.x, dy = ty - eye.y, dz = tz - eye.z;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            record.distance = d;
            // Anyone within 7 counts as in view whatever the facing; farther away the cosine
            // between look direction and target must exceed minCos, with d floored at 0.01 against
            // division by zero.
            boolean inCone = d < 7f || (dx * forward.x + dy * forward.y + dz * forward.z) / Math.max(0.01f, d) > minCos;
            // Sight also needs a range under 160 and no solid block on the line.
            if (inCone && d < 160f && hasClearLine(eye, tx, ty, tz, d)) {
                // A new reaction delay of 0.75 to 1.25 times profile.reaction is rolled only when
                // the opponent was out of sight for more than 0.8 s, so a brief break in sight
                // does not delay the aim again.
                if (!record.visible && time - record.lastSeen > 0.8f) {
                    record.reactTime = time + profile.reaction * (0.75f + 0.5f * rng.nextFloat());
                }
                if (!record.visible) record.visibleSince = time;
                record.visible = true;
                record.lastSeen = time;
                record.pos.set(pos);
                record.vel.set(BotManager.getVelocity(world, otherId));
            } else {
                record.visible = false;
                // The godView copy pulls lastSeen to at least 1 s ago, keeping the opponent
                // remembered but never making it visible.
                if (godView && d < 200f) {
                    record.pos.set(pos);
                    record.vel.set(BotManager.getVelocity(world, otherId));
                    record.lastSeen = Math.max(record.lastSeen, time - 1f);
                }
            }
        }
    }

    private boolean hasClearLine(Vector3f eye, float tx, float ty, float tz, float distance) {
        // Anything under 0.5 away counts as in sight without a ray.
        if (distance < 0.5f) return true;
        // The ray uses a unit direction and stops 0.4 short of the target point, so a block right
        // at that point does not hide it.
        World.RayHit blocker = round.raycast(eye.x, eye.y, eye.z,
                (tx - eye.x) / distance, (ty - eye.y) / distance, (tz - eye.z) / distance, distance - 0.4f);
        return blocker == null;
    }

    private void pickTarget() {
        Target best = null;
        // Starting from 0 means a candidate scoring 0, such as one with zero cost from the
        // tactics, is never chosen.
        float bestScore = 0f;
        for (Target candidate : targets.values()) {
            if (!candidate.tracked || !manager.tactics.canPass(botId, candidate.id)) continue;
            // An opponent is forgotten once it has been out of sight longer than profile.memory,
            // unless it hit the bot within the last 2 s.
            if (time - candidate.lastSeen > profile.memory && time - candidate.hitTime > 2f) continue;
            // Visible opponents weigh 2.2 and remembered ones 0.8, divided by 1 + distance/25: a
            // visible one 25 away scores 1.1 and a remembered one right here 0.8, before the
            // multipliers.
            float score = (candidate.visible ? 2.2f : 0.8f) / (1f + candidate.distance / 25f);
            score *= manager.tactics.getCost(candidate.id);
            // Multipliers: 1.7 for hitting the bot within 2.5 s, 1.35 for being the current focus
            // so the bot does not flip between close scores, and 1.25 for health under 45.
            if (time - candidate.hitTime < 2.5f) score *= 1.7f;
            if (candidate == focus) score *= 1.35f;
            RemotePlayer actual = world.session.players.get(candidate.id);
            // The local player's health comes from world.localPlayer, any other from its session
            // record, and a missing record counts as 100.
            float theirShield = candidate.id == world.localPlayerId() ? world.localPlayer.health
                    : actual != null ? actual.health : 100f;
            if (theirShield < 45f) score *= 1.25f;
            if (score > bestScore) { bestScore = score; best = candidate; }
        }
        // On a focus change the aim waits for the target's reactTime or 0.3 of profile.reaction,
        // whichever is later, and the head choice and noise timer are rolled again; with no best
        // target the focus is simply cleared.
        if (best != focus) {
            focus = best;
            if (best != null) aimReadyTime = Math.max(best.reactTime, time + profile.reaction * 0.3f);
            aimHead = rng.nextFloat() < profile.head;
            aimTimer = 0f;
        } else if (focus != null) {
            // A reactTime rolled by a later scan can still push back aiming at the same focus.
            aimReadyTime = Math.max(aimReadyTime, focus.reactTime);
        }
    }

    private float nearestThreatDistance() {
        // 999 stands for no visible opponent; the emote check in handlePackets compares it against
        // 25.
        float nearest = 999f;
        for (Target candidate : targets.values()) {
            if (candidate.tracked && candidate.visible) nearest = Math.min(nearest, candidate.distance);
        }
        return nearest;
    }

    /**
     * Preferred engagement distance per weapon for steer: the bot closes in beyond 1.25 times it
     * and backs off under 0.7 times, so with the default 17 it advances beyond 21.25 and retreats
     * under 11.9.
     */
    private static float weaponRange(Weapon w) {
        return switch (w) {
            case SNIPER -> 48f;
            case ROCKET -> 15f;
            case MJOLNIR -> 14f;
            case BIFROST -> 36f;
            case DRAUPNIR -> 14f;
            case SHOTGUN -> 6f;
            case GREATAXE, TWINAXES -> 2.5f;
            default -> 17f;
        };
    }

    private void steer(float dt) {
        moveDir.zero();
        holdingCrouch = false;
        myPos.set(physics.position);
        boolean hurt = physics.health < LOW_HEALTH;

        // The tactics goal, if any, is a position to reach; goalDist ignores height.
        Vector3f goal = manager.tactics.getTargetPos(botId);
        // The bot counts as engaged only once a visible focus exists and the reaction delay has
        // passed.
        boolean engaged = focus != null && focus.visible && time >= aimReadyTime;
        boolean special = manager.tactics.isTarget(botId);
        float goalDist = goal == null ? 0f : (float) Math.hypot(goal.x - myPos.x, goal.z - myPos.z);
        if (goal != null) {
            visibleTime += dt;
            if (goalDist < 4f) closeTime += dt;
        }
        // The bot travels to a goal more than 2.5 away unless engaged; when the tactics report
        // danger it keeps travelling even while engaged, except as the special bot with the focus
        // inside 4.
        boolean hunting = goal != null && goalDist > 2.5f
                && (!engaged || (manager.tactics.isDanger(botId) && !(special && focus.distance < 4f)));
        strafeTimer -= dt;
        // Strafe side is redrawn every 0.5 to 2.1 − profile.moves seconds; with moves 0.6 that is
        // 0.5 to 1.5 s.
        if (strafeTimer <= 0f) {
            strafeSign = rng.nextBoolean() ? 1f : -1f;
            strafeTimer = 0.5f + rng.nextFloat() * (1.6f - profile.moves);
        }

        // The heal detour wins over everything when hurt with no goal, unless an engaged focus is
        // closer than 6.
        if (hurt && goal == null && !world.particleList.isEmpty()
                && (!engaged || focus.distance >= 6f) && manager.movement.steerFloor(myPos, navHit)) {
            steerToward(navHit);
        } else if (hunting) {
            if (manager.movement.steerSpot(goal, myPos, navHit)) steerToward(navHit);
            else moveTo(goal);
        } else if (engaged) {
            // Horizontal unit vector toward the focus, with the distance floored at 0.01.
            tmpDir.set(focus.pos).sub(physics.position).setComponent(1, 0f);
            float dist = Math.max(0.01f, tmpDir.length());
            tmpDir.div(dist);
            float preferred = weaponRange(weapon);
            float forward = dist > preferred * 1.25f ? 1f : dist < preferred * 0.7f ? -1f : 0f;
            // The special bot and axe wielders ignore range and press in until within 2.
            if (special || weapon == Weapon.GREATAXE || weapon == Weapon.TWINAXES) {
                forward = dist > 2f ? 1f : 0f;
            }
            // Strafe weight runs from 0.55 at moves 0 to 1.0 at moves 1; the side direction (−z,
            // x) is the toward vector turned a quarter turn.
            float side = strafeSign * (0.55f + 0.45f * profile.moves);
            moveDir.set(tmpDir.x * forward - tmpDir.z * side, 0f, tmpDir.z * forward + tmpDir.x * side);
            // Beyond 1.8 times the preferred range the path from steerUnit replaces the direct
            // line.
            if (dist > preferred * 1.8f && manager.movement.steerUnit(focus.id, myPos, navHit)) {
                moveDir.set(navHit.dirX, 0f, navHit.dirZ);
                noteNavHit(navHit);
            }
            if (moveDir.lengthSquared() > 1e-4f) moveDir.normalize();
            // When hasClearLine reports true for 2.5 ahead the bot mirrors to the other strafe
            // side, and if that too reports true it stands still.
            if (manager.movement.hasClearLine(myPos, moveDir.x, moveDir.z, 2.5f)) {
                strafeSign = -strafeSign;
                moveDir.set(tmpDir.x * forward + tmpDir.z * side, 0f, tmpDir.z * forward - tmpDir.x * side);
                if (moveDir.lengthSquared() > 1e-4f) moveDir.normalize();
                if (manager.movement.hasClearLine(myPos, moveDir.x, moveDir.z, 2.5f)) moveDir.zero();
            }
            // Random hops while fighting, at 1.2 × moves per second.
            if (physics.onGround && rng.nextFloat() < dt * 1.2f * profile.moves) wantJump = true;
        } else if (goal != null) {
            // Reached only when the goal is within 2.5 and the bot is not engaged, so it holds the
            // spot with rare hops.
            if (physics.onGround && rng.nextFloat() < dt * 0.3f * profile.moves) wantJump = true;
        } else if (focus != null && time - focus.lastSeen < profile.memory) {
            if (manager.movement.steerUnit(focus.id, myPos, navHit)) steerToward(navHit);
            else moveTo(focus.pos);
        } else {
            wander(dt);
        }

        dodge(dt);
        checkStuck(dt);
        jumpTimer -= dt;
        // A random slide at ground speed over 9 sets jumpTimer to 0.55, and crouch is held while
        // it stays above 0.1, about 0.45 s.
        if (physics.onGround && physics.getHorizontalSpeed() > 9f && jumpTimer <= 0f
                && rng.nextFloat() < dt * 0.6f * profile.moves && moveDir.lengthSquared() > 0f) {
            jumpTimer = 0.55f;
        }
        if (jumpTimer > 0.1f) holdingCrouch = true;
        // When the focus is more than 5 above and the bot is slow on the ground, it may stand
        // still holding crouch for about a second; crouch is let go for the last 0.05 s.
        if (focus != null && focus.pos.y - physics.position.y > 5f && physics.onGround
                && physics.getHorizontalSpeed() < 6f && profile.moves > 0.5f
                && crouchTimer <= 0f && rng.nextFloat() < dt * 0.5f) {
            crouchTimer = 1f;
        }
        // rocketJump runs before the crouch block, so a standing crouch still zeroes moveDir after
        // it.
        rocketJump(dt);
        if (crouchTimer > 0f) {
            crouchTimer -= dt;
            holdingCrouch = crouchTimer > 0.05f;
            moveDir.zero();
        }
        // Directly over a visible focus (more than 3.5 above, within 3 sideways) and in the air,
        // the bot asks for one crouch press.
        if (focus != null && focus.visible && !physics.onGround
                && physics.position.y - focus.pos.y > 3.5f
                && Math.hypot(physics.position.x - focus.pos.x, physics.position.z - focus.pos.z) < 3.0
                && !physics.crouching && rng.nextFloat() < profile.moves) {
            wantPull = true;
        }
    }

    private void steerToward(NavHit steer) {
        // Kind 3 means stand still.
        if (steer.kind == 3) { moveDir.zero(); return; }
        moveDir.set(steer.dirX, 0f, steer.dirZ);
        noteNavHit(steer);
    }

    private void noteNavHit(NavHit steer) {
        // Only kind 1 steps carry jump data.
        if (steer.kind != 1) return;
        float rise = steer.y - physics.position.y;
        float ahead = (float) Math.hypot(steer.x - physics.position.x, steer.z - physics.position.z);
        // On the ground the bot jumps when close enough: within level + 1.5 for level 2 and above
        // (4.5 at level 3), else within 2.2.
        if (physics.onGround && (steer.level >= 2 ? ahead < steer.level + 1.5f : ahead < 2.2f)) wantJump = true;
        // In the air, not rising faster than 1.5 and not wall jumping, it asks for a hop when the
        // step rises more than 1.6 or its level is 4 or more.
        if (!physics.onGround && physics.velocity.y < 1.5f && (rise > 1.6f || steer.level >= 4) && !physics.wallJumping) wantHop = true;
    }

    private void moveTo(Vector3f target) {
        moveDir.set(target).sub(physics.position).setComponent(1, 0f);
        // Closer than 1 unit the bot stops instead of circling the target.
        if (moveDir.lengthSquared() < 1f) { moveDir.zero(); return; }
        moveDir.normalize();
        // The same hasClearLine test as in steer: a true result for 2.5 ahead stops the bot.
        if (manager.movement.hasClearLine(physics.position, moveDir.x, moveDir.z, 2.5f)) moveDir.zero();
    }

    private final Vector3f wanderTarget = new Vector3f();

    private void wander(float dt) {
        wanderTimer -= dt;
        // A new wander target is picked after 8 to 14 s, when within 3 of the old one, or after
        // checkStuck clears wanderPicked.
        if (!wanderPicked || wanderTimer <= 0f || wanderTarget.distance(physics.position) < 3f) {
            wanderPicked = true;
            wanderTimer = 8f + rng.nextFloat() * 6f;
            List<Vector3f> waypoints = new ArrayList<>();
            for (Finalizer.Marker marker : round.markers) {
                waypoints.add(new Vector3f(marker.x(), marker.y(), marker.z()));
            }
            for (BlockEntity entity : round.entities) {
                if (entity.type() == BlockEntity.ObjectType.JUMP_STONE) {
                    waypoints.add(new Vector3f(entity.x(), entity.y(), entity.z()));
                }
            }
            // The round spawn point at ground height is one more candidate besides markers and
            // jump stones.
            waypoints.add(new Vector3f(round.spawnX, round.groundHeight(round.spawnX, round.spawnZ), round.spawnZ));
            if (!waypoints.isEmpty()) wanderTarget.set(waypoints.get(rng.nextInt(waypoints.size())));
            else wanderTarget.set(round.spawnX, physics.position.y, round.spawnZ);
        }
        // Below 80 health the bot detours to a heal point whenever one can be steered to.
        if (!world.particleList.isEmpty() && physics.health < 80f
                && manager.movement.steerFloor(physics.position, navHit)) {
            steerToward(navHit);
            return;
        }
        if (manager.movement.steerSpot(wanderTarget, physics.position, navHit)) steerToward(navHit);
        else moveTo(wanderTarget);
    }

    private void dodge(float dt) {
        // dodgeTimer paces threat checks: 0.15 s between checks with no threat, 0.6 to 1.4 s after
        // one.
        dodgeTimer -= dt;
        if (dodgeTimer > 0f) return;
        boolean threat = false;
        // A visible focus within 45 counts as a threat when the bot's chest lies within about 10
        // degrees of its facing (cosine over 0.985).
        if (focus != null && focus.visible && focus.distance < 45f) {
            Vector3f aim = BotManager.getHeadPosition(world, focus.id);
            Vector3f dir = BotManager.getFacing(world, focus.id);
            if (aim != null && dir != null) {
                tmpDir.set(physics.position).add(0f, 1.1f, 0f).sub(aim);
                float d = tmpDir.length();
                threat = d > 0.01f && tmpDir.dot(dir) / d > 0.985f;
            }
        }
        // A projectile counts when it is 0.5 to 14 away and closes on the bot faster than 10 per
        // second; the bot's own and hidden projectiles are skipped.
        for (Projectile other : world.projectiles) {
            if (other.hidden || other.owner == botId || !other.alive) continue;
            tmpDir.set(physics.position).add(0f, 1f, 0f).sub(other.position);
            float d = tmpDir.length();
            if (d > 14f || d < 0.5f) continue;
            if (tmpDir.dot(other.velocity) / d > 10f) { threat = true; break; }
        }
        if (!threat) { dodgeTimer = 0.15f; return; }
        dodgeTimer = 0.6f + rng.nextFloat() * 0.8f;
        // Even with a threat the bot reacts only with chance profile.dodge.
        if (rng.nextFloat() > profile.dodge) return;
        // 40% sidestep if a dash charge is there, 30% ground dash, otherwise jump; a sidestep roll
        // without a charge falls through to the dash or jump branch.
        float pick = rng.nextFloat();
        if (pick < 0.4f && physics.dashCharges >= 1f) {
            wantSidestep = true;
            if (focus != null) {
                tmpDir.set(focus.pos).sub(physics.position).setComponent(1, 0f);
                if (tmpDir.lengthSquared() > 1e-4f) tmpDir.normalize();
                // The sidestep direction is perpendicular to the focus, on the current strafe
                // side.
                moveDir.set(-tmpDir.z * strafeSign, 0f, tmpDir.x * strafeSign);
            }
        } else if (pick < 0.7f && physics.onGround) {
            wantDash = true;
        } else {
            wantJump = true;
        }
    }

    private void checkStuck(float dt) {
        stuckCheckTimer += dt;
        // With no wish to move the bot cannot be stuck, so the window and the stuck time reset.
        if (moveDir.lengthSquared() < 0.01f) {
            stuckCheckTimer = 0f;
            stuckAnchor.set(physics.position);
            stuckTime = 0f;
            return;
        }
        // Progress is measured every 0.8 s; moving more than 2 in that time clears the stuck time.
        if (stuckCheckTimer < 0.8f) return;
        float moved = stuckAnchor.distance(physics.position);
        stuckCheckTimer = 0f;
        stuckAnchor.set(physics.position);
        if (moved > 2f) { stuckTime = 0f; return; }
        // Escalation by stuck time: at 0.8 and 1.6 the bot jumps and hops, at 2.4 it sidesteps and
        // turns moveDir a quarter turn, at 3.2 it requests a grapple arc, drops the wander target
        // and starts over.
        stuckTime += 0.8f;
        if (stuckTime < 1.7f) {
            wantJump = true;
            wantHop = true;
        } else if (stuckTime < 2.5f) {
            wantSidestep = true;
            strafeSign = -strafeSign;
            moveDir.set(-moveDir.z, 0f, moveDir.x);
        } else {
            grappleTimer = 0f;
            grappleJumpPending = true;
            stuckTime = 0f;
            wanderPicked = false;
        }
    }

    private void handleGrapple(float dt) {
        // While pulling, the pull ends within 3.5 of the anchor, after 2.2 s, or when the anchor
        // block is gone; the bot then jumps and picks a weapon for the focus distance, or for 30
        // without a focus.
        if (physics.pulling) {
            grappleTimer += dt;
            float distance = physics.pullTarget.distance(
                    physics.position.x, physics.position.y + 1f, physics.position.z);
            boolean broken = !round.isSolid(physics.pullTarget.x, physics.pullTarget.y, physics.pullTarget.z);
            if (distance < 3.5f || grappleTimer > 2.2f || broken) {
                physics.stopPull();
                wantJump = true;
                weapon = chooseWeapon(focus == null ? 30f : focus.distance);
                weaponSwapTimer = SWAP_DELAY;
            } else {
                // Marks the head as blocked for the whole pull; sendStateFlags sends it as foot
                // bit 0x80.
                physics.headBlocked = true;
            }
            return;
        }
        // The arc request from checkStuck lasts one frame whether or not it leads to a grapple.
        boolean wantedArc = grappleJumpPending;
        grappleJumpPending = false;
        // Only with the grapple in the roster, when the tactics do not mark this bot primary, and
        // with profile.moves at least 0.3.
        if (!Loadout.contains(availableWeapons(), Weapon.GRAPPLE) || manager.tactics.isPrimary(botId)) return;
        if (profile.moves < 0.3f) return;
        Vector3f anchor = null;
        // A stuck bot aims 4 forward and 7 up; otherwise a visible focus more than 4 above and
        // within 45 is chosen with chance 0.02 × moves per frame, 1.5 above its feet.
        if (wantedArc) {
            anchor = new Vector3f(physics.position).add(moveDir.x * 4f, 7f, moveDir.z * 4f);
        } else if (focus != null && focus.visible && focus.pos.y - physics.position.y > 4f
                && focus.distance < 45f && rng.nextFloat() < 0.02f * profile.moves) {
            anchor = new Vector3f(focus.pos).add(0f, 1.5f, 0f);
        }
        if (anchor == null) return;
        Vector3f eye = physics.getEyePosition(new Vector3f());
        tmpDir.set(anchor).sub(eye);
        float length = tmpDir.length();
        if (length < 2f) return;
        tmpDir.div(length);
        // The anchor is where the ray first hits a block within 60, and it must be at least 3
        // away; the point 0.03 past the hit lies just inside the surface.
        World.RayHit hit = round.raycast(eye.x, eye.y, eye.z, tmpDir.x, tmpDir.y, tmpDir.z, 60.0);
        if (hit == null || hit.distance() < 3.0) return;
        Vector3f clamp = new Vector3f(eye).fma((float) hit.distance() + 0.03f, tmpDir);
        weapon = Weapon.GRAPPLE;
        charging = false;
        // The view turns to the anchor at once, with the same yaw convention.
        physics.yaw = (float) Math.atan2(tmpDir.x, -tmpDir.z);
        physics.pitch = (float) -Math.asin(Math.clamp(tmpDir.y, -1f, 1f));
        physics.startPull(clamp.x, clamp.y, clamp.z);
        physics.animator.setFirstFlag();
        grappleTimer = 0f;
        world.playSound(Effects.SoundEvent.HOOK, eye, 0.7f, 1f);
    }

    private void handleJumpPads(float dt) {
        // The cooldown array is rebuilt if the entity count changed, so indexes stay aligned with
        // round.entities.
        if (jumpPadCooldowns.length != round.entities.size()) {
            jumpPadCooldowns = new float[round.entities.size()];
            Arrays.fill(jumpPadCooldowns, 10f);
        }
        for (int i = 0; i < round.entities.size(); i++) {
            BlockEntity pad = round.entities.get(i);
            jumpPadCooldowns[i] += dt;
            float dx = physics.position.x - pad.x(), dz = physics.position.z - pad.z();
            float radial = dx * dx + dz * dz;
            switch (pad.type()) {
                // A jump stone fires when the bot is within its radius, 0.6 s have passed, the
                // feet are from 0.3 below to 0.7 above it, the bot is not rising faster than 2,
                // and the block under it is solid.
                case JUMP_STONE: {
                    if (radial > pad.radius() * pad.radius()) break;
                    if (jumpPadCooldowns[i] < 0.6f) break;
                    if (physics.position.y < pad.y() - 0.3f || physics.position.y > pad.y() + 0.7f) break;
                    if (physics.velocity.y > 2f) break;
                    if (!round.isSolid(pad.x(), pad.y() - 0.25f, pad.z())) break;
                    // The launch velocity is computed for the current gravity, 32 times
                    // gravityScale.
                    float[] velocity = pad.launchVelocity(32f * physics.gravityScale);
                    physics.launchTo(velocity[0], velocity[1], velocity[2]);
                    jumpPadCooldowns[i] = 0f;
                    break;
                }
                case UPDRAFT: {
                    if (radial > pad.radius() * pad.radius()) break;
                    // An updraft works from 1 below its base up to its top, and not while
                    // crouching.
                    if (physics.position.y < pad.y() - 1f || physics.position.y > pad.top()) break;
                    if (physics.crouching) break;
                    float span = Math.max(1f, pad.top() - pad.y());
                    // Lift falls from 20 at the base to 6 at the top: base 10, top 30 and the bot
                    // at 20 give depth 0.5 and lift 13.
                    float depth = Math.clamp((pad.top() - physics.position.y) / span, 0f, 1f);
                    float lift = 6f + 14f * depth;
                    if (physics.velocity.y < lift) {
                        // Upward speed grows at gravity plus 45 until it reaches the lift, and
                        // abilities reset every frame inside.
                        float accel = 32f * physics.gravityScale + 45f;
                        physics.velocity.y = Math.min(lift, physics.velocity.y + accel * dt);
                    }
                    physics.resetAbilities();
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void sendInput(float dt) {
        boolean forward = false, right = false, back = false, left = false;
        // No movement keys while an emote plays or without a move direction.
        if (moveDir.lengthSquared() > 1e-4f && emoteIndex == 0) {
            float sin = (float) Math.sin(physics.yaw);
            float cos = (float) Math.cos(physics.yaw);
            // Projects moveDir onto the view: fwd along the look direction, side to its right; a
            // key needs more than 0.38, so a diagonal at 0.71 on both axes presses two keys.
            float fwd = moveDir.x * sin - moveDir.z * cos;
            float side = moveDir.x * cos + moveDir.z * sin;
            forward = fwd > 0.38f; back = fwd < -0.38f; right = side > 0.38f; left = side < -0.38f;
        }
        input.setKey(GLFW.GLFW_KEY_W, forward);
        input.setKey(GLFW.GLFW_KEY_S, back);
        input.setKey(GLFW.GLFW_KEY_D, right);
        input.setKey(GLFW.GLFW_KEY_A, left);

        jumpCooldown -= dt;
        // After a press, jumpCooldown keeps space held for 0.25 s.
        boolean jumpPress = jumpCooldown > 0f;
        // A hop request is dropped once the bot is on the ground.
        if (wantHop && physics.onGround) wantHop = false;
        // a key that was held last frame is released first so the press registers again
        if (wantJump || wantHop) {
            if (jumpHeld) {
                jumpPress = false;
            } else {
                // A successful press clears both requests and starts the 0.25 s hold.
                jumpPress = true;
                jumpCooldown = 0.25f;
                wantHop = false;
                wantJump = false;
            }
        }
        boolean strafeNow = false, slideNow = false;
        // Sidestep and dash are single-frame presses: a request is taken only when the key was up
        // last frame.
        if (wantSidestep && !strafePressed) { strafeNow = true; wantSidestep = false; }
        if (wantDash && !slidePressed) { slideNow = true; wantDash = false; }
        boolean crouchWanted = holdingCrouch;
        // A pull request becomes one crouch press, released first if crouch was already held, and
        // it replaces holdingCrouch for that frame.
        if (wantPull) {
            if (crouchHeld) crouchWanted = false;
            else { crouchWanted = true; wantPull = false; }
        }

        input.setKey(GLFW.GLFW_KEY_SPACE, jumpPress);
        // Remembering each key's state lets the next frame enforce the release.
        jumpHeld = jumpPress;
        input.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, strafeNow);
        strafePressed = strafeNow;
        input.setKey(GLFW.GLFW_KEY_LEFT_ALT, slideNow);
        slidePressed = slideNow;
        input.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, crouchWanted);
        crouchHeld = crouchWanted;

    }

    private void aimAtTarget(float dt) {
        // && binds tighter than ||, so the bot aims whenever it is pulling, even before its
        // reaction delay; with no focus, or while waiting, it looks along its movement at half
        // turn speed with pitch 0.05.
        if (focus == null || time < aimReadyTime && !physics.pulling) {
            if (moveDir.lengthSquared() > 0.01f) {
                applyRecoil((float) Math.atan2(moveDir.x, -moveDir.z), 0.05f, dt, 0.5f);
            }
            return;
        }
        Vector3f eye = physics.getEyePosition(new Vector3f());
        Vector3f aim = leadAimPoint(eye);
        tmpDir.set(aim).sub(eye);
        float length = Math.max(0.01f, tmpDir.length());
        float wantYaw = (float) Math.atan2(tmpDir.x, -tmpDir.z);
        float wantPitch = (float) -Math.asin(Math.clamp(tmpDir.y / length, -1f, 1f));
        aimTimer -= dt;
        // Noise is redrawn every 0.22 to 0.57 s from a normal distribution.
        if (aimTimer <= 0f) {
            aimTimer = 0.22f + rng.nextFloat() * 0.35f;
            // strafeRate is the focus's horizontal speed across the line of sight.
            float strafeRate = Math.abs(focus.vel.x * tmpDir.z / length - focus.vel.z * tmpDir.x / length);
            // learning is 1.85 right after the aim may start or the focus was first seen,
            // whichever is later, and decays toward 0.45 with a 0.7 s time constant.
            float learning = 0.45f + 1.4f * (float) Math.exp(
                    -Math.max(0f, time - Math.max(aimReadyTime, focus.visibleSince)) / 0.7f);
            // Worked example: aimError 2 degrees, a target crossing at 6, just seen: 2 × 1.5 ×
            // 1.85 = 5.55 degrees; 2 s later learning is about 0.53 and the spread about 1.6
            // degrees; a focus out of sight gets 2.5 times more.
            float jitter = (float) Math.toRadians(profile.aimError)
                    * (1f + strafeRate / 12f) * learning
                    * (focus.visible ? 1f : 2.5f);
            aimNoiseYaw = (float) rng.nextGaussian() * jitter;
            // Pitch noise is 60% of yaw noise.
            aimNoisePitch = (float) rng.nextGaussian() * jitter * 0.6f;
        }
        // The offsets ease toward the drawn noise at 7 per second, so the aim drifts rather than
        // jumps.
        float smoothing = Math.min(1f, dt * 7f);
        aimYaw += (aimNoiseYaw - aimYaw) * smoothing;
        aimPitch += (aimNoisePitch - aimPitch) * smoothing;
        applyRecoil(wantYaw + aimYaw, wantPitch + aimPitch, dt, 1f);
    }

    /**
     * Turns the view toward the wanted yaw and pitch under the profile's limits; factor scales the
     * turn cap, 0.5 for idle looking, 1 for aiming and 2 in titan flight.
     */
    private void applyRecoil(float wantYaw, float wantPitch, float dt, float factor) {
        // IEEEremainder wraps the yaw difference into −π to π, so the bot turns the short way.
        float difY = (float) Math.IEEEremainder(wantYaw - physics.yaw, Math.PI * 2f);
        float difP = wantPitch - physics.pitch;
        // Each step is the difference times tracking × dt × 1.6, capped at turnSpeed × factor ×
        // dt: a 1 rad difference with tracking 5 and dt 0.016 gives 0.128, cut to 0.096 by
        // turnSpeed 6.
        float cap = profile.turnSpeed * factor * dt;
        float ease = Math.min(1f, profile.tracking * dt);
        physics.yaw += Math.clamp(difY * ease * 1.6f, -cap, cap);
        // Pitch stays within ±1.5 rad.
        physics.pitch = Math.clamp(physics.pitch + Math.clamp(difP * ease * 1.6f, -cap, cap), -1.5f, 1.5f);
    }

    private Vector3f leadAimPoint(Vector3f eye) {
        Vector3f point = new Vector3f(focus.pos);
        // Named airborne, this is true when vertical speed is within ±1, and then the lead ignores
        // vertical velocity.
        boolean airborne = focus.vel.y > -1f && focus.vel.y < 1f;
        // Aim height above the target point: −0.45 in the tactics' special mode unless holding
        // FORCE, 0.25 for a rocket at a level target, 1.6 for the head with hitscan when aimHead
        // is set, otherwise 1.1.
        float height = manager.tactics.isSpecialMode() && weapon != Weapon.FORCE ? -0.45f
                : weapon == Weapon.ROCKET && airborne ? 0.25f
                : aimHead && isHitscan(weapon) ? 1.6f : 1.1f;
        point.y += height;
        float speed = projectileSpeed(weapon);
        // estTravel adds a fixed extra lead time of lead / (tracking × 1.6).
        float estTravel = profile.lead / (profile.tracking * 1.6f);
        if (speed > 0f && focus.visible) {
            // For projectiles the lead time is distance over speed plus estTravel, scaled by
            // profile.lead: a rocket at 26 adds 0.5 s before the extras, with half the vertical
            // velocity when the target is not level.
            float flight = point.distance(eye) / speed + estTravel;
            point.fma(flight * profile.lead,
                    new Vector3f(focus.vel.x, airborne ? 0f : focus.vel.y * 0.5f, focus.vel.z));
        } else if (focus.visible) {
            // Instant weapons lead only by estTravel; unseen targets by 0.2 s of their last
            // velocity.
            point.fma(estTravel, focus.vel);
        } else {
            point.fma(0.2f, focus.vel);
        }
        return point;
    }

    private static boolean isHitscan(Weapon w) {
        return w == Weapon.RIFLE || w == Weapon.SNIPER || w == Weapon.SHOTGUN;
    }

    /**
     * A speed of 0 marks the weapon as instant for leadAimPoint.
     */
    private float projectileSpeed(Weapon w) {
        return switch (w) {
            case ROCKET -> ROCKET_SPEED;
            case MJOLNIR -> MJOLNIR_SPEED;
            case DRAUPNIR -> 38f;
            case BIFROST -> BIFROST_SPEED;
            case RIFLE -> charging ? RIFLE_SPEED : 0f;
            default -> 0f;
        };
    }

    /**
     * Angle in radians between the look direction and the current lead point, 0 when that point is
     * within 0.01.
     */
    private float aimAngleError() {
        Vector3f eye = physics.getEyePosition(new Vector3f());
        Vector3f toAim = leadAimPoint(eye).sub(eye);
        float length = toAim.length();
        if (length < 0.01f) return 0f;
        return (float) Math.acos(Math.clamp(toAim.dot(
                physics.getLookDirection(new Vector3f())) / length, -1f, 1f));
    }

    private Weapon chooseWeapon(float distance) {
        Weapon bestWeapon = null;
        float bestScore = -1f;
        // With canGroup from the tactics, the rocket and FORCE scores are overridden below.
        boolean hasCharge = manager.tactics.canGroup();
        for (Weapon w : availableWeapons()) {
            if (w == null || w == Weapon.GRAPPLE) continue;
            // Weapons with no ammo are skipped unless overdrive is on, since overdrive fires for
            // free.
            if (w.usesAmmo() && ammo[w.ordinal()] <= 0 && overdriveTimer <= 0f) continue;
            // MJOLNIR is not chosen while a projectile owned by the bot is still found.
            if (w == Weapon.MJOLNIR && world.weapons.findProjectile(botId) != null) continue;
            // Base scores by distance: at 20 the rocket's 1.1 edges out the rifle's 1.0, while at
            // 40 the sniper's 1.4 leads.
            float score = switch (w) {
                case ROCKET -> distance < 5f ? 0.05f : distance < 25f ? 1.1f : 0.5f;
                case SNIPER -> distance > 35f ? 1.4f : distance > 25f ? 0.8f : 0.2f;
                case MJOLNIR -> distance > 6f && distance < 30f ? 1.15f : 0.4f;
                case BIFROST -> distance > 20f && distance < 70f ? 1.2f : 0.5f;
                case DRAUPNIR -> distance > 5f && distance < 22f ? 1.1f : 0.4f;
                case GREATAXE, TWINAXES -> distance < 3.5f ? 1.5f : distance < 7f ? 0.6f : 0.05f;
                case SHOTGUN -> distance < 7f ? 1.3f : distance < 12f ? 0.9f : 0.1f;
                case RIFLE -> distance > 6f && distance < 35f ? 1f : 0.7f;
                default -> 0.3f;
            };
            if (hasCharge && w == Weapon.ROCKET) score = distance > 4.5f ? 3f : 0.2f;
            // FORCE scores 4 within 25 during one 5 s window in four, staggered by botId: bot 1 at
            // 16 s gives (int)(3.2 + 1) = 4 and 4 % 4 = 0, so 4; at 12 s it gives 3 and scores 0.
            if (hasCharge && w == Weapon.FORCE) score = distance < 25f && (int) (time / 5f + botId) % 4 == 0 ? 4f : 0f;
            // The weapon in hand gets 1.2 times its score, so at 20 a held rifle's 1.2 beats the
            // rocket's 1.1 and the bot does not swap.
            if (w == weapon) score *= 1.2f;
            if (score > bestScore) { bestScore = score; bestWeapon = w; }
        }
        // Ties keep the earlier roster entry; with nothing usable the roster's first weapon is
        // returned.
        return bestWeapon != null ? bestWeapon : availableWeapons()[0];
    }

    /**
     * weaponUses counts, when logging, each frame's fire outcome by code 0 to 6, from no focus up
     * to ready to fire; weaponPicks counts shot attempts per weapon ordinal.
     */
    final int[] weaponUses = new int[7];
    final int[] weaponPicks = new int[Weapon.values().length];

    private void fireWeapon(float dt) {
        // No firing while pulling or during an emote.
        if (physics.pulling || emoteIndex != 0) return;

        // A charge is dropped when the focus is lost for over 1.5 s or leaves the weapon's useful
        // range: sniper inside 10, shotgun beyond 14, rocket inside 4.5.
        if (charging && (focus == null || time - focus.lastSeen > 1.5f
                || weapon == Weapon.SNIPER && focus.distance < 10f
                || weapon == Weapon.SHOTGUN && focus.distance > 14f
                || weapon == Weapon.ROCKET && focus.distance < 4.5f)) {
            charging = false;
            chargeTime = 0f;
        }

        // debug statistics of why the bot did or did not shoot
        if (BotManager.LOG_BOTS) weaponUses[focus == null ? 0
                : !focus.visible ? 1 : time < aimReadyTime ? 2
                : weaponSwapTimer > 0 ? 3 : fireCooldown > 0 && !charging ? 4
                : aimAngleError() > (float) Math.atan2(0.55f, Math.max(0.5f, focus.distance)) * 3f + 0.03f ? 5 : 6]++;
        // Firing needs a visible focus and the reaction delay passed.
        if (focus == null || !focus.visible || time < aimReadyTime) return;

        // The bot the tactics mark as target only swings its melee, within 2.9 and less than 0.6
        // rad off aim, every 0.5 s.
        if (manager.tactics.isTarget(botId)) {
            if (focus.distance < 2.9f && meleeCooldown <= 0f && aimAngleError() < 0.6f) {
                meleeCooldown = 0.5f;
                meleeHold = 0.3f;
                // Flag 2 goes into cameraDelta for the next state packet, and meleeHold sets
                // status bit 0x10 for 0.3 s.
                cameraDelta.flags |= 2;
                sendPacket(new PacketCodec.PacketWriter(7).writeVector3f(physics.getEyePosition(new Vector3f())).writeVector3f(physics.getLookDirection(new Vector3f())));
            }
            return;
        }

        // Within 2.6 every bot swings its melee instead of firing, except axe wielders, whose
        // weapon already is melee.
        if (focus.distance < 2.6f && meleeCooldown <= 0f && weapon != Weapon.GREATAXE && weapon != Weapon.TWINAXES) {
            meleeCooldown = 0.45f;
            meleeHold = 0.3f;
            cameraDelta.flags |= 2;
            sendPacket(new PacketCodec.PacketWriter(7).writeVector3f(physics.getEyePosition(new Vector3f())).writeVector3f(physics.getLookDirection(new Vector3f())));
            return;
        }

        // A weapon change is not made mid-charge; it costs the frame and SWAP_DELAY.
        if (!charging) {
            Weapon desired = chooseWeapon(focus.distance);
            if (desired != weapon) {
                weapon = desired;
                weaponSwapTimer = SWAP_DELAY;
                return;
            }
        }
        // A running charge keeps going regardless of fireCooldown.
        if (weaponSwapTimer > 0 || fireCooldown > 0 && !charging) return;

        float error = aimAngleError();
        // cone is the angle a 0.55 radius subtends at the focus distance, floored at 0.5: at 10 it
        // is about 0.055 rad, so tight needs under 0.082 and loose under 0.195.
        float cone = (float) Math.atan2(0.55f, Math.max(0.5f, focus.distance));
        boolean tight = error < cone * 1.3f + 0.01f;
        boolean loose = error < cone * 3f + 0.03f;
        if (BotManager.LOG_BOTS) weaponPicks[weapon.ordinal()]++;
        int idx = weapon.ordinal();
        // During overdrive no ammo is spent and empty weapons still fire.
        boolean infinite = overdriveTimer > 0;
        Vector3f eye = physics.getEyePosition(new Vector3f());
        Vector3f dir = physics.getLookDirection(new Vector3f());
        switch (weapon) {
            case BIFROST -> {
                // BIFROST starts charging when loosely on aim and loaded, aims for 0.5 to 1.0 of
                // charge by profile.charge, fills at 1 per second and fires only when tightly on
                // aim.
                if (!charging) {
                    if (loose && (ammo[idx] > 0 || infinite)) {
                        charging = true;
                        chargeTime = 0f;
                        chargeTarget = 0.5f + 0.5f * profile.charge;
                    }
                    return;
                }
                chargeTime = Math.min(chargeTarget, chargeTime + dt / 1f);
                if (chargeTime >= chargeTarget && tight) {
                    if (!infinite) ammo[idx] = Math.max(0, ammo[idx] - 1);
                    fireShot(eye, dir, chargeTime, false, false);
                    fireCooldown = 0.28f;
                    charging = false;
                    chargeTime = 0f;
                }
            }
            case MJOLNIR -> {
                // While the bot's hammer projectile exists it waits; after 1.6 s it sends one
                // special shot and parks hammerTimer at −99 so that does not repeat for the same
                // projectile.
                if (world.weapons.findProjectile(botId) != null) {
                    hammerTimer += dt;
                    if (hammerTimer > 1.6f) {
                        fireShot(eye, dir, 0f, true, false);
                        hammerTimer = -99f;
                    }
                    return;
                }
                hammerTimer = 0f;
                if (!charging) {
                    if (!loose) return;
                    charging = true;
                    chargeTime = 0f;
                    // The charge goal is 1 with chance profile.charge, else 0.3; at 1/0.6 per
                    // second that takes 0.6 s or 0.18 s.
                    chargeTarget = rng.nextFloat() < profile.charge ? 1f : 0.3f;
                } else {
                    chargeTime = Math.min(chargeTarget, chargeTime + dt / 0.6f);
                    if (chargeTime >= chargeTarget && tight) {
                        fireShot(eye, dir, chargeTime < 0.15f ? 0f : chargeTime, false, false);
                        fireCooldown = 0.35f;
                        charging = false;
                        chargeTime = 0f;
                    }
                }
            }
            case DRAUPNIR -> {
                if (!loose) return;
                // A seven-round volley is tried within 12 with chance 0.12 × profile.charge per
                // frame; its charge value is rounds spent over 7.
                if (ammo[idx] >= 7 && focus.distance < 12f && rng.nextFloat() < 0.12f * profile.charge) {
                    int spend = infinite ? 7 : Math.min(7, ammo[idx]);
                    if (!infinite) ammo[idx] -= spend;
                    fireShot(eye, dir, spend / 7f, true, false);
                    fireCooldown = 1.1f;
                } else if (ammo[idx] > 0 || infinite) {
                    if (!infinite) ammo[idx]--;
                    fireShot(eye, dir, 0f, false, false);
                    fireCooldown = 0.2f;
                }
            }
            case SURTR, FROST -> {
                // SURTR and FROST fire every 0.1 s within 12 and spend no ammo.
                if (!loose || focus.distance > 12f) return;
                fireShot(eye, dir, 0f, false, false);
                fireCooldown = 0.1f;
            }
            case RIFLE -> {
                if (charging) {
                    chargeTime = Math.min(chargeTarget, chargeTime + dt / 1f);
                    if (chargeTime >= chargeTarget && tight) {
                        // A charged rifle shot costs 12 + 18 × charge rounded, 26 at charge 0.8,
                        // taking at least 12 and never going below 0.
                        int cost = 12 + Math.round(18f * chargeTime);
                        if (!infinite) ammo[idx] = Math.max(0, ammo[idx] - Math.min(cost, Math.max(12, ammo[idx])));
                        fireShot(eye, dir, Math.max(0.01f, chargeTime), false, false);
                        fireCooldown = 0.45f;
                        charging = false;
                        chargeTime = 0f;
                    }
                    return;
                }
                // Charging starts beyond 16 with at least 30 rounds, at a chance of 0.6 ×
                // profile.charge per second.
                if (focus.distance > 16f && ammo[idx] >= 30 && rng.nextFloat() < dt * 0.6f * profile.charge) {
                    charging = true;
                    chargeTime = 0f;
                    chargeTarget = 0.6f + 0.4f * rng.nextFloat();
                    return;
                }
                // The burst timer alternates: shots while it is above 0 (0.35 to 0.95 s), then a
                // pause until it falls below −0.15 to −0.35.
                burstTimer -= dt;
                if (burstTimer < -0.15f - rng.nextFloat() * 0.2f) burstTimer = 0.35f + rng.nextFloat() * 0.6f;
                if (burstTimer > 0f && loose && (ammo[idx] > 0 || infinite)) {
                    if (!infinite) ammo[idx]--;
                    idleTime = 0f;
                    // Spread is 0.004, doubled in the air, plus 0.004 per unit of bloom; bloom
                    // rises 0.35 per shot to at most 1.6, so a grounded full burst reaches 0.0104.
                    float cloud = 0.004f + (physics.onGround ? 0f : 0.004f) + spreadBloom * 0.004f;
                    fireShot(eye, new Vector3f(dir).add((rng.nextFloat() * 2 - 1) * cloud,
                            (rng.nextFloat() * 2 - 1) * cloud, (rng.nextFloat() * 2 - 1) * cloud).normalize(), 0f, false, false);
                    fireCooldown = 0.085f;
                    spreadBloom = Math.min(spreadBloom + 0.35f, 1.6f);
                }
            }
            case SNIPER -> {
                if (!charging) {
                    if (!loose) return;
                    charging = true;
                    chargeTime = 0f;
                    // The scope's maximum charge depends on ammo: (ammo − 1) / 2 within 0.11 to 1,
                    // so 2 rounds allow 0.5 and 3 or more allow a full charge.
                    float maxCook = infinite ? 1f : Math.min(1f, Math.max(0.11f, (ammo[idx] - 1) / 2f));
                    // A full scoped charge is used beyond 26 against a target moving slower than 7
                    // horizontally, with chance profile.charge; otherwise a quick 0.10 shot.
                    boolean scoped = focus.distance > 26f && Math.hypot(focus.vel.x, focus.vel.z) < 7.0
                            && rng.nextFloat() < profile.charge;
                    chargeTarget = scoped ? maxCook : Math.min(maxCook, 0.10f);
                } else {
                    // Charging takes 1.8 s to full; a charge under 0.12 counts as uncharged, and a
                    // full one spends 3 rounds, kicks harder and adds 0.5 s of cooldown.
                    chargeTime = Math.min(chargeTarget, chargeTime + dt / 1.8f);
                    if (chargeTime >= chargeTarget && tight) {
                        float cooked = chargeTime < 0.12f ? 0f : chargeTime;
                        if (!infinite) ammo[idx] = Math.max(0, ammo[idx] - (1 + Math.round(2f * cooked)));
                        fireShot(eye, dir, chargeTime, false, true);
                        applyKick(dir, 4f, 14f, 1.5f * cooked);
                        fireCooldown = 1.25f + 0.5f * cooked;
                        charging = false;
                        chargeTime = 0f;
                    }
                }
            }
            case SHOTGUN -> {
                // A charged blast spends 1 + 2 × charge rounded shells, taking at least 1, and
                // kicks by its charge.
                if (charging) {
                    chargeTime = Math.min(chargeTarget, chargeTime + dt / 0.85f);
                    if (chargeTime >= chargeTarget && tight) {
                        int shells = 1 + Math.round(2f * chargeTime);
                        int take = Math.min(Math.max(1, ammo[idx]), shells);
                        if (!infinite) ammo[idx] = Math.max(0, ammo[idx] - take);
                        fireShot(eye, dir, chargeTime, false, false);
                        applyKick(dir, 9f, 20f, 1.2f * chargeTime);
                        fireCooldown = 0.75f + 0.25f * chargeTime;
                        charging = false;
                        chargeTime = 0f;
                    }
                } else if (!tight || focus.distance > 16f) {
                    return;
                } else if (focus.distance < 4f && ammo[idx] >= 2 && rng.nextFloat() < 0.15f * profile.charge) {
                    if (!infinite) ammo[idx] -= 2;
                    fireShot(eye, dir, 0f, true, false);
                    fireCooldown = 1.25f;
                } else if (focus.distance < 8f && ammo[idx] >= 3 && rng.nextFloat() < 0.35f * profile.charge) {
                    charging = true;
                    chargeTime = 0f;
                    chargeTarget = 0.6f + 0.4f * rng.nextFloat();
                } else {
                    if (!infinite) ammo[idx]--;
                    fireShot(eye, dir, 0f, false, false);
                    applyKick(dir, 9f, 20f, 0f);
                    fireCooldown = 0.75f;
                }
            }
            case ROCKET -> {
                // Rockets are never fired within 4.5; charging fills at 1/1.2 per second and needs
                // only loose aim to release.
                if (focus.distance < 4.5f) return;
                if (charging) {
                    chargeTime = Math.min(chargeTarget, chargeTime + dt / 1.2f);
                    if (chargeTime >= chargeTarget && loose) {
                        // The pump stage from WeaponController2 sets the rounds spent and adds 0.2
                        // s of cooldown per stage above 1.
                        int stage = WeaponController2.pumpStageFor(chargeTime);
                        if (!infinite) ammo[idx] = Math.max(0, ammo[idx] - stage);
                        fireShot(eye, dir, chargeTime, false, false);
                        fireCooldown = 0.8f + (stage - 1) * 0.2f;
                        charging = false;
                        chargeTime = 0f;
                    }
                    return;
                }
                if (!loose) return;
                // A charge is tried with chance 0.4 × profile.charge when at least three rockets
                // remain.
                if (ammo[idx] >= 3 && rng.nextFloat() < 0.4f * profile.charge) {
                    charging = true;
                    chargeTime = 0f;
                    chargeTarget = ammo[idx] >= 3 ? 1f : 0.34f;
                } else {
                    if (!infinite) ammo[idx]--;
                    fireShot(eye, dir, 0f, false, false);
                    fireCooldown = 0.8f;
                }
            }
            case STONE -> {
                if (!loose || focus.distance > 30f) return;
                // Every fourth stone goes straight as a special shot; the others aim lower by
                // adding −0.6 to the direction before normalising.
                boolean skim = ++alternator % 4 == 0;
                fireShot(eye, skim ? dir : new Vector3f(dir).add(0f, -0.6f, 0f).normalize(), 0f, skim, false);
                fireCooldown = 0.5f;
            }
            case CHAIN -> {
                if (!loose || focus.distance > 28f) return;
                // Every second chain shot aims lower and has a 1.4 s cooldown.
                boolean swing = ++alternator % 2 == 0;
                fireShot(eye, swing ? new Vector3f(dir).add(0f, -0.5f, 0f).normalize() : dir, 0f, false, false);
                fireCooldown = swing ? 1.4f : 0.5f;
            }
            case FORCE -> {
                if (!loose || focus.distance > 30f) return;
                // Every second FORCE shot is a full-charge leap with the impale flag set.
                boolean leap = ++alternator % 2 == 0;
                fireShot(eye, dir, leap ? 1f : 0f, false, leap);
                fireCooldown = leap ? 1.2f : 0.7f;
            }
            case RUNEMINE -> {
                if (!loose || focus.distance > 30f) return;
                // Every third rune mine is sent as the special variant.
                boolean planted = ++alternator % 3 == 0;
                fireShot(eye, dir, 0f, planted, false);
                fireCooldown = planted ? 0.8f : 0.6f;
            }
            case TWINAXES -> {
                // Twin axes strike within 3.1 and are thrown up to 18 with a chance of 1.5 per
                // second when tightly on aim.
                if (focus.distance <= 3.1f) {
                    if (!loose) return;
                    fireShot(eye, dir, 0f, false, false);
                    fireCooldown = 0.3f;
                } else if (focus.distance < 18f && tight && rng.nextFloat() < dt * 1.5f) {
                    fireShot(eye, dir, 0f, true, false);
                    fireCooldown = 0.5f;
                }
            }
            case GREATAXE -> {
                if (focus.distance > 4.4f || !loose) return;
                // The great axe is thrown with chance 0.35 × profile.charge within 4.4, else
                // swung.
                boolean thrown = rng.nextFloat() < 0.35f * profile.charge;
                fireShot(eye, dir, thrown ? 0.7f : 0f, thrown, false);
                fireCooldown = thrown ? 1.05f : 0.85f;
            }
            case HORN -> {
                if (!loose || focus.distance > 14f) return;
                fireShot(eye, dir, 0f, false, false);
                fireCooldown = 1f;
            }
            default -> {
                if (!loose) return;
                fireShot(eye, dir, 0f, false, false);
                fireCooldown = 0.8f;
            }
        }
    }

    /**
     * Shots are only announced to the host as type 6 with weapon ordinal, eye, direction, charge
     * and the special and impale flags; shotCount and the animator's fire flag are the only local
     * effects.
     */
    private void fireShot(Vector3f eye, Vector3f dir, float charge, boolean special, boolean impale) {
        shotCount++;
        physics.animator.setFirstFlag();
        sendPacket(new PacketCodec.PacketWriter(6)
                .writeByte(weapon.ordinal())
                .writeVector3f(eye)
                .writeVector3f(dir)
                .writeFloat(charge)
                .writeBoolean(special)
                .writeBoolean(impale));
    }

    void sendChatLine(int phrase, boolean team) {
        // All chat shares one 6 to 10 s cooldown, and nothing is sent while the game is paused.
        if (chatCooldown > 0f) return;
        if (world.paused) return;
        chatCooldown = 6f + rng.nextFloat() * 4f;
        chatCount++;
        sendPacket(new PacketCodec.PacketWriter(61)
                .writeUtf(QuickChat.toTag(phrase))
                .writeBoolean(team));
        if (BotManager.LOG_BOTS) {
            MpTestBot.log("bot " + name + " chat q=" + QuickChat.PHRASES[phrase] + " team=" + team + " n=" + chatCount);
        }
    }

    void maybeTaunt() {
        // Taunts happen with chance 0.12 × profile.moves and pick phrase 14 or 15, sent to
        // everyone.
        if (rng.nextFloat() > 0.12f * profile.moves) return;
        sendChatLine(rng.nextBoolean() ? 14 : 15, false);
    }

    /**
     * Only runs when the hit-flash accessibility option and cues are on. While health is under 25
     * with a visible focus, it sends team phrase 8 with 60% chance every 16–24 s. Health above 60
     * zeroes the timer, so the next low-health moment calls at once.
     */
    private void sendChat(float dt) {
        if (world.settings.hud.reduceFlashing || !world.settings.hud.captions) return;
        if (physics.health < 25f && focus != null && focus.visible) {
            chatTimer -= dt;
            if (chatTimer <= 0f) {
                chatTimer = 16f + rng.nextFloat() * 8f;
                if (rng.nextFloat() < 0.6f) sendChatLine(8, true);
            }
        } else if (physics.health > 60f) {
            chatTimer = 0f;
        }
    }


    private void applyKick(Vector3f aim, float upward, float forward, float charge) {
        // Recoil pushes against the aim: the upward magnitude on the ground, the forward one in
        // the air, scaled by 1 + charge and halved, with the vertical part at 60%; a grounded
        // uncharged shotgun gives 4.5.
        float power = (physics.onGround ? upward : forward) * (1f + charge) * 0.5f;
        physics.addImpulse(-aim.x * power, -aim.y * power * 0.6f, -aim.z * power);
    }

    /**
     * This tries a downward rocket or shotgun blast for height when the focus is over 5.5 above,
     * when stuck for more than 1.2 s, or for a close-range shotgun launch when hurt. It never
     * triggers below 45 health or while grappling, and a success blocks further tries for 1.8–4.7
     * s.
     */
    private void rocketJump(float dt) {
        rocketTimer -= dt;
        if (rocketTimer > 0 || physics.health < 45f || physics.pulling) return;
        boolean needAltitude = focus != null && focus.pos.y - physics.position.y > 5.5f;
        boolean stuck = stuckTime > 1.2f;
        boolean flee = focus != null && focus.visible && focus.distance < 14f && physics.health < 70f;
        if (!needAltitude && !stuck && !flee) return;

        Weapon[] roster = availableWeapons();
        boolean hasRocket = Loadout.contains(roster, Weapon.ROCKET) && ammo[Weapon.ROCKET.ordinal()] >= 1;
        boolean hasShotgun = Loadout.contains(roster, Weapon.SHOTGUN) && ammo[Weapon.SHOTGUN.ordinal()] >= 2;

        if ((needAltitude || stuck) && physics.onGround && (hasRocket || hasShotgun)) {
            if (rng.nextFloat() < 0.2f + 0.6f * profile.moves) {
                Vector3f eye = physics.getEyePosition(new Vector3f());

                // The blast points almost straight down, so the kick carries the bot up.
                Vector3f blast = new Vector3f(0.02f, -1f, 0.02f).normalize();
                Weapon pick = hasRocket ? Weapon.ROCKET : Weapon.SHOTGUN;
                weapon = pick;
                // Ammo is deducted even during overdrive, and the weapon in hand switches to the
                // one used.
                ammo[pick.ordinal()] -= pick == Weapon.ROCKET ? 1 : 2;
                fireShot(eye, blast, 0f, false, false);
                if (pick == Weapon.SHOTGUN) applyKick(blast, 9f, 20f, 1.3f);
                fireCooldown = 0.8f;
                // The jump is requested in the same frame, so it adds to the blast.
                wantJump = true;
                rocketJumpCount++;
                rocketTimer = 2.2f + rng.nextFloat() * 2.5f;
                if (BotManager.LOG_BOTS) {
                    MpTestBot.log("bot " + name + " rocket_jump w=" + pick + " n=" + rocketJumpCount);
                }
            }
        } else if (flee && !needAltitude && !stuck && hasShotgun
                && rng.nextFloat() < 0.15f + 0.55f * profile.moves) {
            Vector3f eye = physics.getEyePosition(new Vector3f());
            // This vector points toward the focus; the blast leans away from it, so the kick
            // carries the bot up and toward the focus.
            Vector3f awayFrom = new Vector3f(focus.pos).sub(physics.position).setComponent(1, 0f);
            if (awayFrom.lengthSquared() > 1e-4f) awayFrom.normalize(); else awayFrom.set(0f, 0f, 1f);
            Vector3f blast = new Vector3f(-awayFrom.x * 0.6f, -1f, -awayFrom.z * 0.6f).normalize();
            weapon = Weapon.SHOTGUN;
            ammo[Weapon.SHOTGUN.ordinal()] -= 2;
            fireShot(eye, blast, 0f, false, false);
            applyKick(blast, 9f, 20f, 1.3f);
            fireCooldown = 0.75f;
            if (physics.onGround) wantJump = true;
            shotgunCount++;
            rocketTimer = 1.8f + rng.nextFloat() * 2f;
            if (BotManager.LOG_BOTS) MpTestBot.log("bot " + name + " shotgun_launch n=" + shotgunCount);
        }
    }

    private void useUltimate() {
        // Needs a full meter, a visible focus and the reaction delay passed; then each frame a try
        // succeeds with chance 0.05 × profile.ult.
        if (ultCharge < 100f || focus == null || !focus.visible || time < aimReadyTime) return;
        if (physics.health <= 0f) return;
        if (rng.nextFloat() > profile.ult * 0.05f) return;
        UltimateType ult = personality.ult;
        float distance = focus.distance;
        // Each ultimate has its own distance window; OVERDRIVE also needs more than 35 health and
        // TITAN needs ground under the bot.
        boolean good = switch (ult) {
            case ORBITAL -> distance > 16f && distance < 110f;
            case SINGULARITY -> distance > 7f && distance < 35f;
            case OVERDRIVE -> distance < 28f && physics.health > 35f;
            case TITAN -> distance < 20f && physics.onGround;
            default -> false;
        };
        if (!good) return;

        Vector3f eye = physics.getEyePosition(new Vector3f());
        Vector3f aim = new Vector3f(focus.pos).add(0f, 1f, 0f).sub(eye).normalize();
        Vector3f origin = new Vector3f(physics.position);
        // The meter empties before the cast packet (type 45 with type, position and aim) is sent.
        ultCharge = 0f;
        sendPacket(new PacketCodec.PacketWriter(45).writeByte(ult.ordinal()).writeVector3f(origin).writeVector3f(aim));
        if (BotManager.LOG_BOTS) {
            System.out.printf("[bots] %s casts %s at %.0f m%n", name, ult, distance);
        }

        switch (ult) {
            // ORBITAL and SINGULARITY send their effect as type 13 at once: ORBITAL at the focus
            // position, SINGULARITY from the eye.
            case ORBITAL -> sendPacket(new PacketCodec.PacketWriter(13).writeByte(ult.ordinal())
                    .writeVector3f(new Vector3f(focus.pos)).writeVector3f(aim));
            case SINGULARITY -> sendPacket(new PacketCodec.PacketWriter(13).writeByte(ult.ordinal())
                    .writeVector3f(eye).writeVector3f(aim));
            case OVERDRIVE -> {
                // Overdrive lasts 8 s, heals 25 at once and 6 per second after, speeds movement
                // and fire, and freezes charge gain.
                overdriveTimer = 8f;
                physics.health = Math.min(physics.maxHealth, physics.health + 25f);
            }
            case TITAN -> {
                // titanFlight runs the flight from the next update on.
                titanActive = true;
                titanLaunched = false;
                titanFallTimer = 0f;
                titanTimer = 0f;
                physics.stopPull();
                physics.crouching = false;
            }
            default -> {
            }
        }
    }

    private void titanFlight(float dt) {
        titanTimer += dt;
        // Invulnerability is kept at no less than 0.3 s throughout, and moveDir stays zero.
        physics.invulnerableTime = Math.max(physics.invulnerableTime, 0.3f);
        moveDir.zero();
        if (focus != null) {
            applyRecoil((float) Math.atan2(focus.pos.x - physics.position.x,
                    -(focus.pos.z - physics.position.z)), 0.3f, dt, 2f);
        }
        // For the first 0.22 s horizontal speed bleeds off by e^(−14 dt) per frame.
        if (titanTimer < 0.22f) {
            float brake = (float) Math.exp(-14f * dt);
            physics.velocity.x *= brake;
            physics.velocity.z *= brake;
        } else if (!titanLaunched) {
            // Launch, once: 34 up and 10 along the look direction.
            titanLaunched = true;
            Vector3f look = physics.getLookDirection(new Vector3f());
            physics.velocity.y = 34f;
            physics.velocity.x += look.x * 10f;
            physics.velocity.z += look.z * 10f;
            physics.onGround = false;
            physics.postJumpTimer = 1f;
        } else if (!physics.crouching && !physics.onGround) {
            // The rise is capped by 34 − 32 × gravityScale × flight time; at gravity 1 the cap
            // reaches 3 about 0.97 s after launch, then the bot hovers at no less than 0.6 for
            // 0.12 s before slamming down at −62, crouched.
            float apexSpeed = 34f - 32f * physics.gravityScale * (titanTimer - 0.22f);
            if (apexSpeed > 3f) {
                physics.velocity.y = Math.min(physics.velocity.y, apexSpeed);
            } else {
                titanFallTimer += dt;
                physics.velocity.y = Math.max(physics.velocity.y, 0.6f);
                if (titanFallTimer > 0.12f) {
                    physics.crouching = true;
                    physics.velocity.y = -62f;
                    physics.postJumpTimer = 1f;
                }
            }
        }
        // Once launched, the flight ends on a crouched landing or on ground after 0.52 s, and
        // after 6 s in any case; the impact is sent as type 13 at 0.4 below the body.
        if (titanLaunched && (physics.landedCrouched || physics.onGround && titanTimer > 0.52f) || titanTimer > 6f) {
            titanActive = false;
            sendPacket(new PacketCodec.PacketWriter(13)
                    .writeByte(UltimateType.TITAN.ordinal())
                    .writeVector3f(new Vector3f(physics.position.x, physics.position.y - 0.4f, physics.position.z))
                    .writeVector3f(new Vector3f()));
        }
    }

    private void sendStateFlags(boolean aiming) {
        int footByte = 0;
        // Foot byte: ground 0x01, slide 0x02, crouched down 0x04, pulling 0x08, head blocked 0x80,
        // and 0x40 when dead or not in play.
        if (physics.onGround) footByte |= 0x01;
        if (physics.sliding) footByte |= 0x02;
        if (physics.crouchedDown) footByte |= 0x04;
        if (physics.pulling) footByte |= 0x08;
        if (physics.headBlocked) footByte |= 0x80;
        if (!alive || !aiming) footByte |= 0x40;

        int statusByte = 0;
        // Status byte bits; rolling sets 0x06, the crouch and landing bits together, and 0x40
        // covers both invulnerability and titan flight.
        if (physics.postJumpTimer > 0.3f) statusByte |= 0x01;
        if (physics.crouching) statusByte |= 0x02;
        if (physics.landingBob > 0f) statusByte |= 0x04;
        if (physics.isRolling()) statusByte |= 0x06;
        if (overdriveTimer > 0f) statusByte |= 0x08;
        if (meleeHold > 0f) statusByte |= 0x10;
        if (physics.dashTimer > 0f) statusByte |= 0x20;
        if (physics.invulnerableTime > 0f || titanActive) statusByte |= 0x40;
        if (charging && alive) statusByte |= 0x80;

        CameraDelta wave = physics.animator;
        // Opacity carries charge progress, at least 0.01 while charging, so zero means no charge.
        wave.opacity = charging ? Math.max(0.01f, chargeTime) : 0f;
        wave.tint = physics.landingBob;
        wave.packedBits = CameraDelta.encodeCamera(physics, variant);
        // The animator's events are merged into cameraDelta and the animator reset, so each event
        // goes out in exactly one packet.
        cameraDelta.mergeFrom(wave);
        wave.reset();
        // State packet type 3: position, velocity, yaw, pitch, weapon, health as a float and as a
        // byte clamped to 0–255, status byte and pull target, then the camera data, the state
        // byte, the emote byte and a trailing −1 byte.
        PacketCodec.PacketWriter out = new PacketCodec.PacketWriter(3)
                .writeVector3f(physics.position)
                .writeVector3f(physics.velocity)
                .writeFloat(physics.yaw)
                .writeFloat(physics.pitch)
                .writeByte(weapon.ordinal())
                .writeFloat(alive ? physics.health : 0f)
                .writeByte(alive ? Math.clamp(Math.round(physics.health), 0, 255) : 0)
                .writeByte(statusByte)
                .writeVector3f(physics.pullTarget);
        cameraDelta.write(out);
        // Reset after writing, so melee flags and animator events are sent once.
        cameraDelta.reset();
        int stateByte = 1;
        // hero in the low three bits, current emote above them
        int emoteByte = personality.ordinal() | ((alive ? emoteIndex : 0) << 3);
        out.writeByte(stateByte)
                .writeByte(emoteByte)
                .writeByte(-1);
        sendPacket(out);
    }
}
