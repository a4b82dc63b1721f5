/*
 * Runs the hero skills for the local player and keeps the shared effect state that goes over the
 * network. One of three skill objects is chosen per hero, and the local hero's stacked charges are
 * tracked alongside lists of orbs, zones and traps and some timer maps. Each frame, updateHero
 * ticks charges and input, simulateEffects runs delayed bursts and timers, and updateEffects ages
 * the effects. On clients, updateEffects also eases shown positions toward the host's values,
 * while the host broadcasts a snapshot every 0.1 s. Every message uses type HERO_MSG followed by a
 * sub-type byte: handleUltimateMessage reads casts from a remote player, and handleMessage reads
 * host relays, snapshots and bewitch flashes.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.hud.UltimateController.UltimateType;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.PostProcessor2;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Hero abilities for the three selectable heroes: charges, ultimates, and the
 * orbs / zones / traps that are shared over the network.
 */
final class HeroManager {
    /**
     * Packet type for every message this class writes. The sub-type byte after it picks the case
     * in handleUltimateMessage or handleMessage. The host-side cast broadcast in triggerUltimate
     * instead uses HERO_MSG plus the ultimate's ordinal as its type.
     */
    static final int HERO_MSG = 70;
    /**
     * The key that updateHero polls for a cast and that renderTargets draws beside the gauge.
     */
    static final KeyBinding DEFAULT_ACTION = KeyBinding.PARRY;

    // Sub-types of HERO_MSG packets
    static final int ABILITY_EVENT = 0;
    /**
     * Sent by a client when it casts an ultimate; the host spawns it in handleUltimateMessage.
     */
    static final int ULT_OPEN = 1;
    /**
     * Host rebroadcast of fireAbility; receivers replay it through routeAbility.
     */
    static final int ABILITY_RELAY = 2;
    /**
     * Host snapshot of orbs, zones, traps and timers, built by buildSyncMessage and read by
     * applySyncMessage.
     */
    static final int ABILITY_SNAP = 3;
    /**
     * Host-to-one message telling a remote player to start the bewitched effect.
     */
    static final int ABILITY_FLASH = 4;

    // Ability events routed by onAbilityHit
    static final int EVENT_POUNCE = 1;
    static final int EVENT_VANISH = 2;
    static final int EVENT_NEEDLE = 3;
    static final int EVENT_BOLT = 4;
    static final int EVENT_ORB = 5;
    static final int EVENT_SLIP = 6;

    // Host-relayed hits routed by routeAbility
    static final int RELAY_BLINK = 1;
    static final int RELAY_POUNCE = 2;
    static final int RELAY_NEEDLE = 3;
    static final int RELAY_SLIP = 4;
    static final int RELAY_BOLT = 5;
    static final int RELAY_ORB = 6;
    static final int RELAY_VANISH = 7;
    static final int RELAY_SHARD = 8;
    static final int RELAY_FROST = 9;
    static final int RELAY_BLIZZARD = 10;
    static final int RELAY_LANCE = 11;
    static final int RELAY_FALCON = 12;
    static final int RELAY_WELL = 13;
    static final int RELAY_SPEAR = 14;
    static final int RELAY_DECOY = 15;
    static final int RELAY_FOLKVANGR = 16;
    static final int RELAY_MIRAGE = 17;

    // Orb kinds
    static final int ORB_FOLLOW = 0;
    static final int ORB_DECOY = 1;
    static final int ORB_SENTRY = 2;
    static final int ORB_AIRBORNE = 3;
    /**
     * Orbs of this kind stay in the list, but isActive reports false and snapToOrb skips them.
     */
    static final int ORB_SPENT = 4;

    // Trap kinds
    static final int TRAP_FOLLOW = 0;
    /**
     * A dampen trap whose state has TRAP_FLAG_DAMPEN set cuts the local player's damage in
     * modifyDamage.
     */
    static final int TRAP_DAMPEN = 1;

    // Trap state flags
    static final int TRAP_FLAG_DAMPEN = 1;
    static final int TRAP_FLAG_VISIBLE = 2;

    final Game game;

    /**
     * One skill object per hero. abilityFor, the ultimate switches and routeAbility all pick among
     * these three, and the per-frame hooks call each of them in turn.
     */
    final LokiSkill lokiAbility;
    final SkadiSkill skadiAbility;
    final FalconSkill freyjaAbility;

    static KeyBinding actionFor(Hero hero) {
        // Heroes with a skill use the skill key; all others fall back to parry.
        return hero.hasSkill() ? KeyBinding.SKILL : KeyBinding.PARRY;
    }

    /**
     * An orb that the host simulates and that clients rebuild from snapshots. Only id, ownerId,
     * kind, displayPos, velocity, power, decay and the landed flag travel over the wire; every
     * other field is local to each side.
     */
    static final class Orb {
        final int id;
        final int ownerId;
        final int kind;
        /**
         * The position written into snapshots. On clients it eases toward position each frame in
         * updateEffects.
         */
        final Vector3f displayPos = new Vector3f();
        final Vector3f velocity = new Vector3f();
        /**
         * On clients, the host's last reported position, extrapolated each frame by velocity.
         */
        final Vector3f position = new Vector3f();
        final Vector3f heading = new Vector3f();
        float power;
        float decay;
        /**
         * The decay value the orb had when a snapshot first created it.
         */
        float startDecay;
        float spin;
        /**
         * Counts down every frame in updateEffects and may go negative. A landing reported in a
         * snapshot sets it to 0.35.
         */
        float cooldownLeft;
        float phase;
        float age;
        float pulse;
        float scale;
        int targetId = -1;
        boolean fired;
        /**
         * Sent once by buildSyncMessage, which then clears it.
         */
        boolean landed;
        boolean expired;
        Pose pose;
        RopeSim rope;
        Hero hero;
        /** The owner's id under the name the skills read. */
        final int owner;
        final Vector3f origin = new Vector3f();
        float timeLeft, duration, life, maxLife, angle, damage, radius, turnRate, cooldown, wanderTimer, retargetTimer;
        int state;
        boolean grounded, struck, bouncy;
        // The body a skill figure (clone, decoy) moves and is drawn with
        /** Position and velocity under the names the body code uses, its facing, charge, fall time and draw mode. */
        final Vector3f pos = position, vel = velocity;
        float yaw, charge, fallTime;
        boolean chargeFlashShown;
        int mode;
        /** The figure's cape and the hero it was made for; the sound it carries while drawn (none by default). */
        RopeSim rig;
        Hero rigHero;
        Effects.SoundEvent fx;

        Orb(int id, int ownerId, int kind) {
            this.id = id;
            // ownerId and owner always hold the same value.
            this.ownerId = this.owner = ownerId;
            this.kind = kind;
        }

        /** A timed orb (a clone, a decoy) lives while it has time left. */
        boolean isAlive() {
            return timeLeft > 0f;
        }

        boolean isActive() {
            // Only ORB_SPENT orbs are inactive.
            return kind != 4;
        }
    }

    /**
     * An area effect. Snapshots carry its id, owner, center, active flag, radius and strength. On
     * clients, center eases toward target each frame.
     */
    static final class Zone {
        final int id;
        final int ownerId;
        final Vector3f center = new Vector3f();
        final Vector3f origin = new Vector3f();
        /**
         * On clients, the host's latest reported center.
         */
        final Vector3f target = new Vector3f();
        boolean active;
        float radius;
        float fade;
        float strength;
        /**
         * Grows by elapsed every frame in updateEffects.
         */
        float duration;
        final int owner;
        final Vector3f velocity = new Vector3f();
        int kind, flags;
        float age, lifeTimer, settleTimer, tickTimer;
        boolean landed;

        Zone(int id, int ownerId) {
            this.id = id;
            this.ownerId = this.owner = ownerId;
        }
    }

    /**
     * A sound-carrying area effect. Traps have no id, so applySyncMessage matches them across
     * snapshots by kind and owner.
     */
    static final class Trap {
        final int kind;
        final int ownerId;
        /**
         * pos and position are one object.
         */
        final Vector3f pos = new Vector3f(), position = pos;
        final int owner;
        float age;
        float duration;
        float radius;
        float intensity;
        float pulse;
        int state;
        /**
         * Sound handle that clearTrap stops.
         */
        Object effect;
        /** The storm's looping sound while it plays. */
        Object voice;
        float tickTimer, pulseTimer;
        int flags;

        Trap(int kind, int ownerId) {
            this.kind = kind;
            this.ownerId = this.owner = ownerId;
        }

        float remaining() {
            // Goes negative once age passes duration.
            return duration - age;
        }

        float timeLeft() {
            return remaining();
        }
    }

    /**
     * Gameplay and visual rolls use separate generators, each built by DevTestHarness from its own
     * fixed seed, so drawing visual noise does not shift gameplay rolls.
     */
    final Random random = DevTestHarness.seededRandom(733);
    final Random visualRandom = DevTestHarness.seededRandom(734);
    final List<Orb> orbs = new ArrayList<>();
    final List<Zone> zones = new ArrayList<>();
    final List<Trap> traps = new ArrayList<>();
    /**
     * Keyed countdowns that simulateEffects removes when they reach zero. The host sends at most
     * 120 per snapshot and clients replace theirs wholesale. The TreeMap orders entries by key, so
     * when capped the lowest keys are the ones sent.
     */
    final Map<Integer, Float> pendingTimers = new TreeMap<>();
    /**
     * Maps a player id to the game time the mark lasts until. The query methods treat a mark as
     * live while game.time is at or below it, and updateEffects drops it one second later.
     */
    final Map<Integer, Float> expiringMarks = new TreeMap<>();
    /**
     * Maps an owner id to the game time of their last shadow strike, which damageBonus reads.
     */
    final Map<Integer, Float> lastShadowStrike = new HashMap<>();
    /**
     * Each entry is laid out as {life, kind, playerId, x, y, z, scale}, as addBurst writes it.
     */
    final List<float[]> effectBursts = new ArrayList<>();
    private int nextIdValue = 1;
    private float snapshotTimer;
    /**
     * Whether the last snapshot held anything, so exactly one empty snapshot follows once all
     * effects are gone.
     */
    private boolean snapshotHadContent;

    // Ult charge: stored charges and the timer to the next one
    float chargeTimer;
    /**
     * Stored charges. It is -1 when the local hero has no skill, and onRespawn sets it back to
     * full.
     */
    int chargeLevel = -1;
    /**
     * Seconds since charges became available. It resets to 0 at zero charges and drives the
     * gauge's swell and pulse.
     */
    private float canCast;
    /**
     * Game time of the last cast press. The -9 start keeps the gauge's flash ring faded from the
     * first frame.
     */
    private float ultAnimT = -9.0f;
    /**
     * Seconds of bewitched wobble left.
     */
    float bewitchedAmount;
    private float bewitchWobbleTime;

    HeroManager(Game game) {
        this.game = game;
        this.lokiAbility = new LokiSkill(this);
        this.skadiAbility = new SkadiSkill(this);
        this.freyjaAbility = new FalconSkill(this);
    }

    int nextId() {
        // The mask keeps ids non-negative after the counter wraps past Integer.MAX_VALUE; for
        // example, MIN_VALUE becomes 0.
        return nextIdValue++ & 0x7fffffff;
    }

    static void log(String text) {
        // Test bots get the full diagnostic stream; dev runs with forced heroes print to stdout.
        if (MpTestBot.mpTestEnabled)
            MpTestBot.log(text);
        else if (DevTestHarness.heroOverride || DevTestHarness.heroUltFrames != null)
            System.out.println("HERO " + text);
    }

    PlayerState abilityFor(Hero heroClass) {
        // Returns null for any hero outside the three, and callers treat null as having no skill.
        return switch (heroClass) {
            case LOKI -> lokiAbility;
            case SKADI -> skadiAbility;
            case FREYJA -> freyjaAbility;
            default -> null;
        };
    }

    PlayerState currentAbility() {
        return abilityFor(game.localHero());
    }

    Hero heroAt(int playerId) {
        return game.combat.heroOf(playerId);
    }

    Building unitAt(int playerId) {
        // Returns null outside an active match. The local player maps to the match's current hero;
        // anyone else is looked up by id.
        if (game.match == null || !game.match.isActive()) return null;
        return playerId == game.localPlayerId() ? game.match.currentHero() : game.match.heroById(playerId);
    }

    boolean hasEffect(int index, Talent id) {
        Building targetEntity = unitAt(index);
        // False when no unit is found, for example outside a match.
        return targetEntity != null && targetEntity.hasTalent(id);
    }

    boolean hasFlag(int index, Item flag) {
        Building targetEntity = unitAt(index);
        return targetEntity != null && targetEntity.hasItem(flag);
    }

    static Mission.Realm realmOf(Hero hero) {
        // The realm whose clearance also unlocks the hero in isUnlocked.
        return switch (hero) {
            case LOKI -> Mission.Realm.MIDGARD;
            case SKADI -> Mission.Realm.NIFLHEIM;
            case FREYJA -> Mission.Realm.WALHALLA;
            default -> null;
        };
    }

    static int unlockLevel(Hero hero) {
        // Profile level that unlocks the hero. Heroes outside the three report 1.
        return switch (hero) {
            case LOKI -> 6;
            case SKADI -> 10;
            case FREYJA -> 14;
            default -> 1;
        };
    }

    boolean isNetworked() {
        return game.network != null;
    }

    boolean canSelect(Hero hero) {
        // Networked games, the dev unlock and worlds without runs (sandbox, test drivers) skip the local level check.
        if (!hero.hasSkill() || isNetworked() || DevTestHarness.heroUnlock || game.runsDisabled)
            return true;
        return isUnlocked(hero);
    }

    /** A hero is unlocked once the player's level reaches it, or its realm is in the unlock table. */
    boolean isUnlocked(Hero hero) {
        if (!hero.hasSkill()) return true;
        if (game.profile.level >= unlockLevel(hero)) return true;
        Mission.Realm realm = realmOf(hero);
        // The realm check needs a match; without one, only the level counts.
        return realm != null && game.match != null && game.match.economy.getStats().hasRealm(realm);
    }

    String unlockHint(Hero hero) {
        // Meant for the three realm heroes only: realmOf returns null for any other, and getName
        // is called on its result.
        return Localization.translate("hero.unlock.realm", realmOf(hero).getName(), unlockLevel(hero), game.profile.level);
    }

    /** One bit per hero: set while it's currently unlocked. Watched so the pop-up fires on unlock. */
    int unlockedMask() {
        // Example: if only the hero with ordinal 2 is unlocked, the mask is 0b100.
        int mask = 0;
        for (Hero hero : Hero.ALL)
            if (hero.hasSkill() && isUnlocked(hero)) mask |= 1 << hero.ordinal();
        return mask;
    }

    /** Pops the unlock notice / sound for any hero that just crossed into the unlocked state. */
    void announceUnlocks(int previousMask) {
        int current = unlockedMask();
        for (Hero hero : Hero.ALL) {
            // The test keeps bits set now but not before. For example, previous 0b010 and current
            // 0b110 announce only ordinal 2, and a hero that becomes locked again is not
            // announced.
            if ((current & ~previousMask & (1 << hero.ordinal())) != 0) {
                game.showNotice(Localization.encodeTemplate("hero.unlocked", Localization.rawText(hero.getKey() + ".name")), false);
                game.audio.play(Effects.SoundEvent.UNLOCK, 0.9f);
                log("hero_unlocked " + hero);
            }
        }
    }

    void checkLockedHero() {
        // Same bypasses as canSelect; with any of them the chosen hero stays selected.
        if (isNetworked() || DevTestHarness.heroUnlock || game.runsDisabled) return;
        Hero hero = game.localHero();
        if (hero.hasSkill() && !canSelect(hero)) {
            // Falls back to the default hero in the settings and tells the player why.
            game.settings.hero = Hero.DEFAULT.ordinal();
            game.showMessage(Localization.encodeTemplate("hero.locked_solo", Localization.rawText(hero.getKey() + ".name")));
        }
    }

    void updateHero(float elapsed) {
        Hero playerClass = game.localHero();

        // devtools: hold the ult gauge full for the listed slots.
        if (DevTestHarness.heroUltFrames != null && game.launchOptions.devMode()) {
            for (int slot : DevTestHarness.heroUltFrames) {
                if (slot == game.localPlayerId()) {
                    game.ultimate.charge = UltimateController.MAX_CHARGE;
                    game.ultimate.update(0f, false);
                }
            }
        }

        PlayerState playerClass2 = abilityFor(playerClass);
        // With no skill, the charge is marked absent and the rest is skipped, including the
        // bewitched wobble.
        if (playerClass2 == null) { chargeLevel = -1; return; }
        int priority = playerClass2.getPriority();
        // priority is the charge capacity. An unset level (-1) or one above capacity snaps to
        // full, as can happen after the local hero changes.
        if (chargeLevel < 0 || chargeLevel > priority) { chargeLevel = priority; }
        // Refills one charge each time the timer runs out, discarding any leftover negative time.
        // Example with capacity 2 and speed 8: at level 0 the timer hits 0, the level becomes 1
        // and the timer restarts at 8. Eight seconds later the level is 2, the timer stays at 0
        // and the ready sound plays.
        if (chargeLevel < priority) {
            chargeTimer -= elapsed;
            if (chargeTimer <= 0) {
                chargeLevel++;
                chargeTimer = chargeLevel < priority ? playerClass2.getSpeed() : 0f;
                if (chargeLevel == priority) game.audio.playPitched(Effects.SoundEvent.CHARGE_READY, 0.35f, 1.25f);
            }
        }
        // Counts up only while at least one charge is stored.
        canCast = chargeLevel > 0 ? canCast + elapsed : 0f;

        // No cast while dead, rolling, guarding, paused or in the pause menu.
        boolean cooldownRequirement = game.player.health > 0 && !game.player.isRolling() && !game.guarding
                && !game.paused && !game.pauseMenu.isOpen();
        // The dev hero override counts as a press on every frame, through isMultiplayerHero.
        if (cooldownRequirement && (game.input.isActionPressed(DEFAULT_ACTION) || isMultiplayerHero())) {
            // The skill decides the cast. Any non-zero index starts the gauge flash, and index 1
            // with a charge spends one. If the level was full, the refill timer starts now,
            // because it sat at 0 while full.
            int animIndex = playerClass2.getAnimIndex(chargeLevel > 0);
            if (animIndex != 0) {
                ultAnimT = game.time;
            }
            if (animIndex == 1 && chargeLevel > 0) {
                if (chargeLevel == priority) chargeTimer = playerClass2.getSpeed();
                chargeLevel--;
            }
        }

        // Runs every frame after the input step, whether or not a cast happened.
        playerClass2.update(elapsed);
        // devtools: freeze the world.
        if (DevTestHarness.heroThirdPerson && game.launchOptions.devMode())
            game.paused = true;
        if (bewitchedAmount > 0) wobbleBewitched(elapsed);
    }

    void tickAbility(float elapsedSeconds) {
        PlayerState abilityData = currentAbility();
        if (abilityData != null) abilityData.lateUpdate(elapsedSeconds);
    }

    void prepareAbility(Hero hero) {
        PlayerController player = game.player;
        // Every hero starts at the base dash distance.
        player.rollBoost = 1f;
        // The reset comes before the skill's onHit, so anything onHit writes to rollBoost is not
        // overwritten.
        PlayerState ability = abilityFor(hero);
        if (ability != null) ability.onHit(player);
    }

    float modifyDamage(Building building, float damageBonus) {
        PlayerState abilityData = currentAbility();
        if (abilityData != null) damageBonus = abilityData.modifyDamage(building, damageBonus);
        // A flagged dampening trap near the player cuts the damage by 30%.
        for (Trap trapData : traps) {
            // Only the first qualifying trap applies, so overlapping traps don't stack: 100
            // becomes 70, not 49.
            if (trapData.kind == 1 && (trapData.state & 1) != 0
                    && trapData.pos.distance(game.player.position) < trapData.radius) {
                damageBonus *= 0.7f;
                break;
            }
        }
        return damageBonus;
    }

    float damageBonus(Building building, Enemy targetEntity) {
        if (building == null) return 1f;
        // Bonuses add: both talents together give 1 + 0.20 + 0.15 = 1.35. A null building gives 1.
        float f = 1f;
        if (building.hasTalent(Talent.LOKI_SHADOW_STRIKE)
                && game.time - lastShadowStrike.getOrDefault(building.ownerId, -99f) < 3f) f += 0.20f;
        if (building.hasTalent(Talent.SKADI_COLD_KILLER)) {
            // The target state is looked up by the enemy's serialId and counts when the target is
            // frozen or has frost above 0.1.
            WeaponController3.TargetState info = game.weapons.targets.get(targetEntity.serialId);
            if (info != null && (info.frozenTime > 0 || info.frost > 0.1f)) f += 0.15f;
        }
        return f;
    }

    void triggerUltimate(UltimateType eventType, Vector3f start, Vector3f dir, boolean dryFire) {
        // The ultimate type picks the owning skill; any other type does nothing.
        PlayerState ability = switch (eventType) {
            case MIRAGE -> lokiAbility;
            case BLIZZARD -> skadiAbility;
            case FOLKVANGR -> freyjaAbility;
            default -> null;
        };
        if (ability == null) return;
        // A dryFire cast also announces where it came from, using the player's current position
        // rather than start. Clients announce through broadcastCast; the host uses an event whose
        // type is HERO_MSG plus the type's ordinal.
        if (dryFire) {
            Vector3f shootFrom = new Vector3f(game.player.position);
            log("ult_cast " + eventType + " by=" + game.localPlayerId() + " at=" + shootFrom);
            if (game.isClient())
                game.network.broadcastCast(eventType.ordinal(), shootFrom, dir);
            else if (game.isHosting())
                game.network.broadcastEvent(HERO_MSG + eventType.ordinal(), shootFrom, game.localPlayerId());
        }
        // onMove runs locally on every side, before the spawn.
        ability.onMove(start, dir, dryFire);
        log("hero_ult " + eventType + (dryFire ? " variant" : "") + " by=" + game.localPlayerId());
        // Clients ask the host with ULT_OPEN and spawn nothing themselves. The host or a solo game
        // spawns at once, passing copies so later changes to the caller's vectors don't reach the
        // skill.
        if (game.isClient()) {
            game.network.send(abilityMessage(ULT_OPEN).writeByte(eventType.ordinal()).writeBoolean(dryFire)
                    .writeVector3f(start).writeVector3f(dir));
        } else {
            ability.onSpawn(game.localPlayerId(), dryFire, new Vector3f(start), new Vector3f(dir));
        }
    }

    void triggerUltimateFor(int playerId, UltimateType type, Vector3f start, Vector3f dir, boolean dryFire) {
        PlayerState ability = switch (type) {
            case MIRAGE -> lokiAbility;
            case BLIZZARD -> skadiAbility;
            case FOLKVANGR -> freyjaAbility;
            default -> null;
        };
        // Passes the cast to the owning skill under the given player's id; unknown types are
        // ignored.
        if (ability != null) ability.onProjectile(playerId, start, dir, dryFire);
    }

    static int ultimateSlot(UltimateType eventType, float margin) {
        // Gives a non-zero slot only while margin is under the type's threshold. For example,
        // BLIZZARD with margin 1.3 gives 6, but with margin 1.5 gives 0.
        return switch (eventType) {
            case MIRAGE -> margin < 1.2f ? 5 : 0;
            case BLIZZARD -> margin < 1.4f ? 6 : 0;
            case FOLKVANGR -> margin < 1.5f ? 7 : 0;
            default -> 0;
        };
    }

    void onAbilityEvent(int targetId, Pose.CameraPose poseFrame) {
        // Routed by the target's hero, not the local one.
        PlayerState abilityData = abilityFor(heroAt(targetId));
        if (abilityData != null) abilityData.onPose(targetId, poseFrame);
    }

    void onAbilityHit(int index, int eventType, Vector3f localPosition, Vector3f deltaRotation, float yawRad) {
        // Each pair of events maps to one hero. The sender's hero must equal the skill's hero from
        // getAction, so an event cannot fire another hero's skill.
        PlayerState target = switch (eventType) {
            case EVENT_POUNCE, EVENT_VANISH -> lokiAbility;
            case EVENT_NEEDLE, EVENT_SLIP -> skadiAbility;
            case EVENT_BOLT, EVENT_ORB -> freyjaAbility;
            default -> null;
        };
        if (target == null || heroAt(index) != target.getAction()) return;
        target.onAttack(index, eventType, localPosition, deltaRotation, yawRad);
    }

    void onAbilityCast(int eventType, Vector3f localPosition, Vector3f deltaRotation, float yawRad) {
        // Clients forward the cast to the host; otherwise it plays locally.
        if (game.isClient())
            game.network.send(abilityMessage(ABILITY_EVENT)
                .writeByte(eventType).writeVector3f(localPosition).writeVector3f(deltaRotation).writeFloat(yawRad));
        else
            onAbilityHit(game.localPlayerId(), eventType, new Vector3f(localPosition), new Vector3f(deltaRotation), yawRad);
    }

    void simulateEffects(float elapsed) {
        if (!game.isInGame()) return;
        // Delayed bursts: [0] time left, [1] kind (selects the hero), then owner, position and scale.
        for (int index = 0; index < effectBursts.size(); index++) {
            float[] burst = effectBursts.get(index);
            // Counts each burst down in place. At zero or below, or on NaN since the test is
            // negated, the burst is removed and handed to a skill chosen by kind: below 20 goes to
            // Loki, below 40 to Skadi, otherwise Freyja. For example, kind 25 goes to Skadi.
            if (!((burst[0] -= elapsed) > 0f)) {
                // Stepping the index back keeps the loop from skipping the element that shifts
                // into this slot.
                effectBursts.remove(index--);
                (burst[1] < 20f ? lokiAbility : burst[1] < 40f ? skadiAbility : freyjaAbility).onSamples(burst);
            }
        }
        // All three skills recover every frame, whichever hero is local.
        lokiAbility.onRecover(elapsed);
        skadiAbility.onRecover(elapsed);
        freyjaAbility.onRecover(elapsed);
        // The iterator is what lets finished timers be removed during the walk.
        Iterator<Map.Entry<Integer, Float>> timers = pendingTimers.entrySet().iterator();
        while (timers.hasNext()) {
            Map.Entry<Integer, Float> timer = timers.next();
            float left = timer.getValue() - elapsed;
            if (left <= 0f) {
                timers.remove();
                continue;
            }
            timer.setValue(left);
        }
        if (game.isHosting()) {
            // The snapshot timer only runs on the host and only sends when there is something to
            // show or clear.
            snapshotTimer -= elapsed;
            boolean hasContent = !orbs.isEmpty() || !zones.isEmpty() || !traps.isEmpty() || !pendingTimers.isEmpty();
            // One more snapshot after the last effect goes away, so clients clear theirs too.
            if (snapshotTimer <= 0f && (hasContent || snapshotHadContent)) {
                // Snapshot interval of 0.1 s, i.e. ten per second.
                snapshotTimer = 0.1f;
                snapshotHadContent = hasContent;
                game.network.broadcast(buildSyncMessage());
            }
        }
    }

    void addBurst(float life, int kind, int playerId, Vector3f position, float scale) {
        // life and kind are stored as floats next to the rest; kind later picks the receiving
        // skill in simulateEffects.
        effectBursts.add(new float[]{life, kind, playerId, position.x, position.y, position.z, scale});
    }

    /** World position of a player (local or a live remote), or null when they're gone. */
    Vector3f positionOf(int playerId) {
        if (playerId == game.localPlayerId())
            return game.isLocalAlive() && game.player.health > 0 ? game.player.position : null;
        RemotePlayer remotePlayer = game.network != null ? game.network.getPlayer(playerId) : null;
        // A remote player counts only when both its alive flag and isAlive agree.
        return remotePlayer != null && remotePlayer.alive && remotePlayer.isAlive() ? remotePlayer.position : null;
    }

    void beginTargeting(int index, int eventType) {
        // Points the game's caster fields at this player and slot, so damage dealt before
        // endTargeting is credited to them. The local player leaves caster null but still sets
        // casterId.
        game.caster = (game.network != null && index != game.localPlayerId())
            ? game.network.getPlayer(index) : null;
        game.casterId = index;
        game.damageSource = 68;
        game.casterWeaponIndex = eventType;
        game.aimLock = 0f;
        game.updateAim();
    }

    void endTargeting() {
        game.caster = null;
        game.casterId = -1;
        // Clears the caster fields set by beginTargeting; damageSource and aimLock are left as
        // they are.
        game.casterWeaponIndex = -1;
    }

    void explodeAt(Vector3f position, float radius, float damage, int playerId, int kind, float elapsed, float exploded) {
        // Attribute the blast's hits to the caster while it resolves.
        beginTargeting(playerId, kind);
        for (Enemy enemy : game.enemies) {
            if (enemy.dead) continue;
            // Distance is taken to the body's surface, so a large enemy is hit once its edge is
            // within radius.
            float airGap = Math.max(0, enemy.position.distance(position) - enemy.body.radius);
            if (airGap > radius) continue;
            // caution falls from 1 at the centre to 0 at the edge, scaling damage from 100% down
            // to 40%. Example: damage 50, radius 5 and gap 2.5 give caution 0.5 and 50 × 0.7 = 35.
            float caution = 1f - airGap / radius;
            Vector3f hitSide = CombatResolver.directionTo(position, enemy.position);
            game.combat.damageMobCore(enemy, damage * (0.4f + 0.6f * caution), hitSide, 1.3f, true);
            // Outward knockback, damped by the body's move-speed factor.
            enemy.velocity.fma(elapsed * caution / (float) Math.sqrt(CreatureController.getMoveSpeed(enemy.body)), hitSide)
                    .add(0f, elapsed * 0.45f * caution, 0f);
        }
        game.combat.spawnExplosionEffects(position, radius, damage * 0.7f);
        // Other players in range take scaled damage and knockback.
        if (game.isOnline() && exploded > 0f) {
            for (Game.TrackedEntity tracked : game.trackedEntities) {
                if (tracked.id() == playerId) continue;   // skip the caster
                // Measured from 0.8 below the tracked position, with no body radius subtracted.
                float airGap = new Vector3f(tracked.position()).sub(0f, 0.8f, 0f).distance(position);
                if (airGap > radius) continue;
                float caution = 1f - airGap / radius;
                // Knockback points away from the blast, scaled by elapsed × 0.6 × caution, plus an
                // upward push of 5 × caution.
                game.combat.applyDamageTo(tracked.id(), damage * exploded * (0.4f + 0.6f * caution),
                        CombatResolver.directionTo(position, tracked.position()).mul(elapsed * 0.6f * caution).add(0f, 5f * caution, 0f),
                        playerId, position);
            }
        }
        // Must follow beginTargeting, or later damage stays credited to this caster.
        endTargeting();
    }

    void fireAbility(int slot, int eventType, Vector3f origin, Vector3f dir, float aoe) {   // local run + host relay
        // Runs locally first, then the host rebroadcasts the same arguments as ABILITY_RELAY.
        // Receivers call routeAbility directly, so a relay is never relayed again.
        routeAbility(slot, eventType, origin, dir, aoe);
        if (game.isHosting())
            game.network.broadcast(abilityMessage(ABILITY_RELAY).writeByte(slot).writeByte(eventType)
                .writeVector3f(origin).writeVector3f(dir).writeFloat(aoe));
    }

    private void routeAbility(int targetId, int eventType, Vector3f localPosition, Vector3f deltaRotation, float yawRad) {
        // The relay id picks the skill. Any id not in the Loki or Skadi lists, including unknown
        // bytes from the wire, goes to Freyja.
        PlayerState target = switch (targetId) {
            case RELAY_BLINK, RELAY_POUNCE, RELAY_VANISH, RELAY_DECOY, RELAY_MIRAGE ->
                lokiAbility;
            case RELAY_NEEDLE, RELAY_SLIP, RELAY_SHARD, RELAY_FROST, RELAY_BLIZZARD, RELAY_WELL ->
                skadiAbility;
            default -> freyjaAbility;
        };
        target.onHitOther(targetId, eventType, localPosition, deltaRotation, yawRad);
    }

    boolean snapToOrb(Enemy mob, Vector3f position) {
        // Returns false when there are no orbs or the mob reports isAlive.
        if (orbs.isEmpty() || mob.isAlive()) return false;
        Orb marked = null;
        // owed is the distance from the current aim point to the mob. Follow orbs (kind 0) reach
        // 14 and must be closer than owed; other active, non-airborne kinds reach 22.
        float gap = Float.MAX_VALUE, owed = position.distance(mob.position);
        for (Orb orb : orbs) {
            if (!orb.isActive() || orb.kind == 3) continue;
            float a = orb.displayPos.distance(mob.position);
            if (a > (orb.kind == 0 ? 14f : 22f)) continue;
            if (orb.kind == 0 && a > owed) continue;            // kind 0 only pulls closer than the current target
            if (a < gap) { gap = a; marked = orb; }
        }
        if (marked == null) return false;
        // Aims 1.6 above the chosen orb and clears the mob's locked target.
        position.set(marked.displayPos).add(0, 1.6f, 0);
        mob.lockedTarget = -1;
        return true;
    }

    boolean isMarkedNear(int who, Vector3f around) {
        // True while the mark is live and the marked player is gone or more than 3 units from
        // around.
        Float mark = expiringMarks.get(who);
        if (mark == null || game.time > mark) return false;
        Vector3f markIs = positionOf(who);
        return markIs == null || markIs.distance(around) > 3f;
    }

    Vector3f nearestAllyPoint(Vector3f origin, Vector3f best, float bestDist) {
        for (Orb orb : orbs) {
            // Only decoy and sentry orbs owned by other players count; the result sits 1 above the
            // orb.
            if (orb.kind != 1 && orb.kind != 2) continue;
            if (orb.ownerId == game.localPlayerId()) continue;
            float margin = orb.displayPos.distance(origin);
            // A null best accepts the first orb whatever bestDist is. After that, ties and NaN
            // keep the earlier pick.
            if (best != null && !(margin < bestDist)) continue;
            best = new Vector3f(orb.displayPos).add(0, 1f, 0);
            bestDist = margin;
        }
        return best;
    }

    boolean isMarkedExpired(int who) {
        Float mark = expiringMarks.get(who);
        // True while the mark is still running and belongs to someone other than the local player.
        return mark != null && game.time <= mark && who != game.localPlayerId();
    }

    static PacketCodec.PacketWriter abilityMessage(int type) {
        return new PacketCodec.PacketWriter(HERO_MSG).writeByte(type);
    }

    boolean handleUltimateMessage(RemotePlayer origin, PacketCodec.PacketReader msg) {
        // Returns true for every HERO_MSG, including unknown sub-types and rejected casts.
        if (msg.type != HERO_MSG) return false;
        switch (msg.readUnsignedByte()) {
            case ABILITY_EVENT -> {
                // Wire values are untrusted: only finite vectors reach the ability code.
                int type = msg.readUnsignedByte();
                Vector3f localPosition = msg.readVector3f(), deltaRotation = msg.readVector3f();
                float yawRad = msg.readFloat();
                // One sum is enough: any NaN or infinite component makes it non-finite.
                if (game.isInGame() && Float.isFinite(localPosition.x + localPosition.y + localPosition.z + deltaRotation.x + deltaRotation.y + deltaRotation.z + yawRad))
                    onAbilityHit(origin.playerId, type, localPosition, deltaRotation, yawRad);
            }
            case ULT_OPEN -> {
                int type = msg.readUnsignedByte();
                boolean dryFire = msg.readBoolean();
                Vector3f start = msg.readVector3f(), dir = msg.readVector3f();
                // Drops casts outside a live game, with an out-of-range ultimate index, or with
                // non-finite vectors.
                if (!game.isInGame() || type >= UltimateType.values().length
                        || !Float.isFinite(start.x + start.y + start.z + dir.x + dir.y + dir.z))
                    break;
                UltimateType eventType = UltimateType.values()[type];
                // The cast only counts if it is the ultimate of the sender's own hero slot.
                Hero ownerHeroClass = Hero.fromIndex(origin.heroSlot);
                PlayerState ability = abilityFor(ownerHeroClass);
                if (ability != null && ability.getAction().ult == eventType) {
                    log("hero_ult_seen " + eventType + (dryFire ? " variant" : "") + " from=" + origin.playerId);
                    // dryFire is honoured only in an active match. A near-zero direction becomes
                    // straight ahead (0,0,-1); any other direction is normalised in place.
                    ability.onSpawn(origin.playerId, dryFire && game.match != null && game.match.isActive(), start,
                            dir.lengthSquared() > 1e-6f ? dir.normalize() : new Vector3f(0, 0, -1));
                }
            }
            default -> {
            }
        }
        return true;
    }

    boolean handleMessage(PacketCodec.PacketReader msg) {
        // Handles the sub-types the host sends: relays, snapshots and bewitch flashes. Returns
        // true for every HERO_MSG.
        if (msg.type != HERO_MSG) return false;
        switch (msg.readUnsignedByte()) {
            // Java evaluates arguments left to right, so the reads match the order fireAbility
            // writes them.
            case ABILITY_RELAY -> routeAbility(msg.readUnsignedByte(), msg.readUnsignedByte(),
                    msg.readVector3f(), msg.readVector3f(), msg.readFloat());
            case ABILITY_SNAP -> applySyncMessage(msg);
            case ABILITY_FLASH -> showBewitched(msg.readFloat());
            default -> {
            }
        }
        return true;
    }

    private PacketCodec.PacketWriter buildSyncMessage() {
        PacketCodec.PacketWriter out = abilityMessage(ABILITY_SNAP);
        // Each count fits one byte. Caps are 64 orbs, 64 zones, 16 traps and 120 timers, and
        // entries past a cap are not sent in that snapshot. Owner ids are also written as one
        // byte.
        int orbCount = Math.min(orbs.size(), 64);
        out.writeByte(orbCount);
        for (int index = 0; index < orbCount; index++) {
            Orb orbState = orbs.get(index);
            out.writeInt(orbState.id).writeByte(orbState.ownerId).writeByte(orbState.kind)
                    .writeVector3f(orbState.displayPos).writeVector3f(orbState.velocity)
                    .writeFloat(orbState.power).writeFloat(orbState.decay)
                    .writeBoolean(orbState.landed);
            orbState.landed = false;   // a landing is sent once
        }
        int zoneCount = Math.min(zones.size(), 64);
        out.writeByte(zoneCount);
        for (int index = 0; index < zoneCount; index++) {
            Zone zoneState = zones.get(index);
            out.writeInt(zoneState.id).writeByte(zoneState.ownerId)
                    .writeVector3f(zoneState.center).writeBoolean(zoneState.active)
                    .writeFloat(zoneState.radius).writeFloat(zoneState.strength);
        }
        int trapCount = Math.min(traps.size(), 16);
        out.writeByte(trapCount);
        for (int index = 0; index < trapCount; index++) {
            Trap trapState = traps.get(index);
            out.writeByte(trapState.kind).writeByte(trapState.ownerId)
                    .writeVector3f(trapState.pos).writeFloat(trapState.age)
                    .writeFloat(trapState.duration).writeFloat(trapState.radius).writeByte(trapState.state);
        }
        int timerCount = Math.min(pendingTimers.size(), 120);
        out.writeByte(timerCount);
        int sentTimers = 0;
        for (Map.Entry<Integer, Float> timer : pendingTimers.entrySet()) {
            // This guard matches timerCount, so the count byte and the entries written always
            // agree.
            if (sentTimers++ >= 120) break;
            out.writeInt(timer.getKey()).writeFloat(timer.getValue());
        }
        return out;
    }

    private void applySyncMessage(PacketCodec.PacketReader msg) {
        int orbCount = msg.readUnsignedByte();
        // Orbs are matched by id, so surviving ones keep their local state; a changed kind starts over.
        Map<Integer, Orb> previousOrbs = new java.util.HashMap<>();
        for (Orb previous : orbs) previousOrbs.put(previous.id, previous);
        List<Orb> nextOrbs = new java.util.ArrayList<>();
        for (int index = 0; index < orbCount; index++) {
            int orbId = msg.readInt();
            int ownerId = msg.readUnsignedByte(), kind = msg.readUnsignedByte();
            Vector3f displayPosition = msg.readVector3f(), velocity = msg.readVector3f();
            float power = msg.readFloat(), decay = msg.readFloat();
            boolean landed = msg.readBoolean();
            // Removing the match leaves in the map only the orbs the host dropped.
            Orb current = previousOrbs.remove(orbId);
            // A new orb, or one whose kind changed, starts its shown position at the host's
            // position instead of sliding in.
            if (current == null || current.kind != kind) {
                current = new Orb(orbId, ownerId, kind);
                current.displayPos.set(displayPosition);
                current.startDecay = decay;
            }
            // Existing orbs only get a new position here; displayPos catches up in updateEffects.
            current.position.set(displayPosition);
            current.velocity.set(velocity);
            current.power = power;
            current.decay = decay;
            // A reported landing restarts the local 0.35 s cooldown.
            if (landed) current.cooldownLeft = 0.35f;
            nextOrbs.add(current);
        }
        // Dropped orbs release their cape rope before being forgotten.
        for (Orb leaving : previousOrbs.values()) clearOrb(leaving);
        orbs.clear();
        orbs.addAll(nextOrbs);

        int zoneCount = msg.readUnsignedByte();
        Map<Integer, Zone> previousZones = new java.util.HashMap<>();
        // Zones are kept by id. New ones snap their center; kept ones only get a new target. Zones
        // the host dropped are simply left out.
        for (Zone previous : zones) previousZones.put(previous.id, previous);
        zones.clear();
        for (int index = 0; index < zoneCount; index++) {
            int zoneId = msg.readInt();
            int ownerId = msg.readUnsignedByte();
            Vector3f position = msg.readVector3f();
            boolean active = msg.readBoolean();
            float radius = msg.readFloat(), strength = msg.readFloat();
            Zone zone = previousZones.get(zoneId);
            if (zone == null) { zone = new Zone(zoneId, ownerId); zone.center.set(position); }
            zone.target.set(position);
            zone.active = active; zone.radius = radius; zone.strength = strength;
            zones.add(zone);
        }

        int trapCount = msg.readUnsignedByte();
        List<Trap> nextTraps = new java.util.ArrayList<>();
        for (int index = 0; index < trapCount; index++) {
            int kind = msg.readUnsignedByte(), ownerId = msg.readUnsignedByte();
            Vector3f position = msg.readVector3f();
            float age = msg.readFloat(), duration = msg.readFloat(), radius = msg.readFloat();
            int trapState = msg.readUnsignedByte();
            Trap current = null;
            // Traps have no id, so each incoming entry claims the last existing trap of the same
            // kind and owner not already claimed this round. For example, two traps from one owner
            // map onto the two existing ones.
            for (Trap candidate : traps) {
                if (candidate.kind == kind && candidate.ownerId == ownerId && !nextTraps.contains(candidate)) {
                    current = candidate;
                }
            }
            if (current == null) current = new Trap(kind, ownerId);
            current.pos.set(position);
            current.age = age;
            current.duration = duration;
            current.radius = radius;
            current.state = trapState;
            nextTraps.add(current);
        }
        // Traps left unclaimed have their sounds stopped.
        for (Trap leaving : traps) if (!nextTraps.contains(leaving)) clearTrap(leaving);
        traps.clear();
        traps.addAll(nextTraps);

        int timerCount = msg.readUnsignedByte();
        // Timers are replaced wholesale by the host's list.
        pendingTimers.clear();
        for (int index = 0; index < timerCount; index++) pendingTimers.put(msg.readInt(), msg.readFloat());
    }

    void clearOrb(Orb orb) {
        // Removes the orb's cape rope from the renderer when both exist.
        if (orb.rope != null && game.capeRenderer() != null) game.capeRenderer().remove(orb.rope);
        orb.rope = null;
    }

    void clearTrap(Trap trap) {
        // Stops both sounds and drops the handles, so a second call does nothing.
        if (trap.effect != null) game.audio.stop(trap.effect);
        if (trap.voice != null) game.audio.stop(trap.voice);
        trap.effect = trap.voice = null;
    }

    void onDamageFeedback(int target, float damageBonus) {
        // A local target shows the effect now, and the host forwards it to a remote target. A
        // client hitting someone else sends nothing.
        if (target == game.localPlayerId()) {
            showBewitched(damageBonus);
        } else if (game.isHosting()) {
            RemotePlayer remotePlayer = game.network.getPlayer(target);
            if (remotePlayer != null) remotePlayer.input.send(abilityMessage(ABILITY_FLASH).writeFloat(damageBonus));
        }
    }

    private void showBewitched(float duration) {
        // Keeps the longer of the current and the new time rather than adding them.
        bewitchedAmount = Math.max(bewitchedAmount, duration);
        game.showNotice(Localization.rawText("popup.bewitched"), false);
        game.audio.playPitched(Effects.SoundEvent.HERO_BLINK, 0.5f, 0.7f);
        log("bewitched " + duration);
    }

    private void wobbleBewitched(float elapsed) {
        bewitchedAmount -= elapsed;
        bewitchWobbleTime += elapsed;
        // w fades the sway out over the last 0.6 s; with 0.3 s left it is 0.5. Yaw and pitch
        // follow sines of different speeds, and pitch stays within ±1.5.
        float w = Math.min(1f, bewitchedAmount / 0.6f);
        game.player.yaw += (float) Math.sin(bewitchWobbleTime * 2.1f) * 1.1f * elapsed * w;
        game.player.pitch = Math.clamp(game.player.pitch
                + (float) Math.sin(bewitchWobbleTime * 1.4f + 1f) * 0.35f * elapsed * w, -1.5f, 1.5f);
    }

    void updateEffects(float elapsed) {
        // Outside a live round, drop every leftover effect.
        if (!game.isInGame() && (!orbs.isEmpty() || !zones.isEmpty() || !traps.isEmpty())) { resetAll(); return; }
        boolean follows = game.isClient();
        for (Orb body : orbs) {
            body.age += elapsed;
            // Only clients extrapolate; on the host, positions come from the skills.
            if (follows) {
                // Clients extrapolate with the host's velocity and ease the shown position toward it.
                body.position.fma(elapsed, body.velocity);
                // A gap over 8 units (64 squared) snaps. Anything smaller moves at a rate of 12
                // per second, about a fifth of the gap per frame at 60 fps.
                if (body.displayPos.distanceSquared(body.position) > 64f) body.displayPos.set(body.position);
                else body.displayPos.lerp(body.position, Math.min(1f, elapsed * 12f));
                body.decay -= elapsed;
            }
            // Counts down on every side.
            body.cooldownLeft -= elapsed;
        }
        for (Zone mark : zones) {
            mark.duration += elapsed;
            if (follows) mark.center.lerp(mark.target, Math.min(1f, elapsed * 14f));
        }
        for (Trap trapEffect : traps) {
            // On the host, trap age is not advanced here.
            if (follows) trapEffect.age += elapsed;
            if (trapEffect.kind == 0)
                { Vector3f foot = positionOf(trapEffect.ownerId); if (foot != null) trapEffect.pos.set(foot); }   // kind 0 follows its owner
        }
        // A mark lingers one second past its end before removal.
        expiringMarks.values().removeIf(mark -> game.time > mark + 1.0f);
        lokiAbility.onTimeStep(elapsed);
        skadiAbility.onTimeStep(elapsed);
        freyjaAbility.onTimeStep(elapsed);
    }

    void lateUpdate() {
        // Each skill is reset before samples are replayed on any of them.
        lokiAbility.onReset();
        skadiAbility.onReset();
        freyjaAbility.onReset();
        lokiAbility.replaySamples();
        skadiAbility.replaySamples();
        freyjaAbility.replaySamples();
    }

    void pushEffectColors() {
        float hazeFraction = 0f;
        float[] dominant = null;
        if (bewitchedAmount > 0f && game.state == Game.GameState.PLAYING) {
            // Haze reaches its 0.6 peak with 0.5 s or more of bewitchment left.
            hazeFraction = Math.min(1f, bewitchedAmount / 0.5f) * 0.6f;
            dominant = new float[]{0.55f, 1.3f, 0.7f, 0.18f * Math.min(1f, bewitchedAmount / 0.5f)};
        }
        // strongest per-hero tint wins (alpha-weighted)
        float[] c;
        // Strict comparison, so ties keep the earlier pick: bewitched first, then Skadi, Freyja
        // and Loki.
        if ((c = skadiAbility.getLook()) != null && (dominant == null || c[3] > dominant[3])) dominant = c;
        if ((c = freyjaAbility.getLook()) != null && (dominant == null || c[3] > dominant[3])) dominant = c;
        if ((c = lokiAbility.getLook()) != null && (dominant == null || c[3] > dominant[3])) dominant = c;
        // Only replaces a weaker tint already in PostProcessor2; haze likewise only grows.
        if (dominant != null && dominant[3] > PostProcessor2.tint[3]) {
            PostProcessor2.tint[0] = dominant[0];
            PostProcessor2.tint[1] = dominant[1];
            PostProcessor2.tint[2] = dominant[2];
            PostProcessor2.tint[3] = dominant[3];
        }
        PostProcessor2.haze = Math.max(PostProcessor2.haze, hazeFraction);
    }

    void clearEffects() {
        lokiAbility.onLand();
        skadiAbility.onLand();
        freyjaAbility.onLand();
    }

    void resetAll() {
        // Ropes and sounds are released before the lists are cleared, then each skill is told and
        // its samples dropped.
        for (Orb orb : orbs) clearOrb(orb);
        for (Trap trap : traps) clearTrap(trap);
        orbs.clear(); zones.clear(); traps.clear();
        pendingTimers.clear(); expiringMarks.clear(); lastShadowStrike.clear(); effectBursts.clear();
        bewitchedAmount = 0f;
        lokiAbility.onDeath();
        skadiAbility.onDeath();
        freyjaAbility.onDeath();
        lokiAbility.samples.clear(); skadiAbility.samples.clear(); freyjaAbility.samples.clear();
    }

    void onRespawn() {
        PlayerState trooperClass = currentAbility();
        // A fresh life also resets the refill timer and ends any bewitchment.
        chargeLevel = trooperClass != null ? trooperClass.getPriority() : -1;   // a fresh life starts fully charged
        chargeTimer = 0f;
        bewitchedAmount = 0f;
        if (trooperClass != null) trooperClass.onEnd();
    }

    void shiftTile(InputHandler shiftListener, int intent, Vector3f target) {
        PlayerState trooperData = currentAbility();
        // Q is enabled only while playing, without the dev override, and when the skill accepts
        // the intent and target. The last argument tells the skill whether a charge is stored.
        shiftListener.setKey(GLFW.GLFW_KEY_Q, !DevTestHarness.heroOverride && trooperData != null
                && game.state == Game.GameState.PLAYING && trooperData.canTarget(intent, target, chargeLevel > 0));
    }

    private boolean isMultiplayerHero() {
        // With the dev override, updateHero treats the action as pressed every frame.
        return DevTestHarness.heroOverride && game.launchOptions.devMode();
    }

    void renderTargets(Canvas canvas, float c) {
        PlayerState trooperData = currentAbility();
        if (trooperData == null || chargeLevel < 0 || game.state != Game.GameState.PLAYING) return;
        Hero heroClass = game.localHero();
        int ultPriority = trooperData.getPriority();
        float ultSpeed = trooperData.getSpeed();

        // Fill from 0 to 1: full while a charge is stored, otherwise the share of the refill
        // already done. For example, speed 8 with 2 s left gives 0.75. Speed is floored at 0.1 so
        // the division never sees zero.
        float ready = chargeLevel > 0
                ? 1f
                : 1f - Math.clamp(chargeTimer / Math.max(0.1f, ultSpeed), 0f, 1f);
        boolean canInput = chargeLevel > 0 || trooperData.isLocked();

        float focus = (12f + 4f * Math.clamp(canCast * 6f, 0f, 1f)) * c;   // swells briefly once a charge is ready
        float focusX = game.width / 2f - 64f * c, focusY = game.height - 30f * c - 22f * c;
        int inputColor = Canvas.lerpColor(heroClass.color, 0xFFF4E0, 0.15f);
        // The flash ring fades out 0.35 s after a cast press.
        float bright = Math.max(0f, 1f - (game.time - ultAnimT) / 0.35f);

        // Right after a charge becomes ready, a ring grows by up to 14 and fades out over 0.6 s.
        if (canInput && canCast < 0.6f && chargeLevel > 0) {
            float f = 1f - canCast / 0.6f;
            canvas.fillCircle(focusX, focusY, focus + 14f * c * (canCast / 0.6f), inputColor, 0.35f * f);
        }

        canvas.fillCircle(focusX, focusY, focus + 2.5f * c, 0x0C0704, 0.55f);
        canvas.fillCircle(focusX, focusY, focus, 0x000000, 0.35f);

        // The fill level is drawn as horizontal strips clipped to the circle.
        int i = 14;
        // fillTop moves up from the bottom of the circle; ready 0.5 puts it at the centre.
        float fillTop = focusY + focus - 2f * focus * ready;
        for (int row = 0; row < i; row++) {
            float rowTop = focusY - focus + 2f * focus * row / i;
            // Each strip is extended by 0.5 so neighbouring strips overlap.
            float rowBottom = rowTop + 2f * focus / i + 0.5f;
            if (rowBottom < fillTop) continue;
            float top = Math.max(rowTop, fillTop);
            float rowMid = (top + rowBottom) / 2f - focusY;
            // Width is the circle's chord at the strip's midpoint, so the strips trace the round
            // outline.
            float halfWidth = (float) Math.sqrt(Math.max(0f, focus * focus - rowMid * rowMid));
            int backFillColor = chargeLevel > 0 ? inputColor
                    : Canvas.lerpColor(inputColor, 0x2A1408, 0.45f);
            canvas.fillRect(focusX - halfWidth, top, halfWidth * 2f, rowBottom - top, backFillColor, chargeLevel > 0 ? 0.95f : 0.6f);
        }
        canvas.drawRing(focusX, focusY, focus, (chargeLevel > 0 ? 2.2f : 1.3f) * c,
                chargeLevel > 0 ? 0xF2C878 : 0x8A7A66, chargeLevel > 0 ? 1f : 0.7f);
        if (bright > 0f) canvas.drawRing(focusX, focusY, focus + 6f * c * (1f - bright), 2f * c, 0xFFFFFF, bright);
        if (chargeLevel > 0) {
            int glyph = KeyRenderer.resolveKeyCode(game.input, DEFAULT_ACTION);
            float glyphSize = 17f * c;
            KeyRenderer.drawKeyCell(canvas, glyph, focusX - focus - 8f * c - KeyRenderer.getKeyWidth(canvas, glyph, glyphSize),
                    focusY - glyphSize / 2f, glyphSize, 1f);
        }
        // Dots are centred under the gauge; for example, 3 charges sit at offsets -1, 0 and +1
        // times 9c.
        if (ultPriority > 1) {
            for (int j = 0; j < ultPriority; j++) {
                boolean filled = j < chargeLevel;
                canvas.drawDot(focusX + (j - (ultPriority - 1) / 2f) * 9f * c, focusY + focus + 8f * c,
                        3f * c, filled ? inputColor : 0x3A332B, filled ? 1f : 0.8f);
            }
        }

        // The skill draws its own extras, anchored at the top of the gauge.
        trooperData.onKnockback(canvas, c, focusX, focusY - focus);
    }
}
