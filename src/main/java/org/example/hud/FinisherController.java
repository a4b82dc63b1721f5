/*
 * Runs a scripted boss finisher: it starts playback, advances it each frame, steers the camera and
 * hero poses, and draws the effects and screen overlay. A start comes either from tryStart on the
 * local machine or from readStart on a received packet, and both go through begin, which builds a
 * FinisherScript from the boss, the heroes and a shared seed. After that, update advances the
 * elapsed clock and fires the script's timed events in order. The camera, pose, render and overlay
 * methods only read elapsed and compare it with the script's stage times. A non-null finisher
 * means playback is running, and endFinisher or reset clears it.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.portmap.PacketCodec;
import org.example.render.BlockBatchRenderer;
import org.example.render.Canvas;
import org.example.render.MaterialMath;
import org.example.render.PostProcessor2;
import org.example.render.SparkField;
import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * Plays a scripted boss finisher ({@code FinisherScript}): event playback, the
 * network start and skip messages, the cinematic camera and the effects.
 */
final class FinisherController {
    /**
     * Opcode of the packet that tryStart writes and readStart parses; both sides must keep the
     * same field order.
     */
    static final int OPCODE_FINISHER_START = 50;
    /**
     * Opcode that triggerSkipCue broadcasts, at most once per finisher, when the player skips
     * while online.
     */
    static final int OPCODE_FINISHER_CANCEL = 51;
    /**
     * Read once when the class loads. The default of -1 turns the automatic skip off; a value of
     * zero or more makes update skip as soon as elapsed first reaches that many seconds.
     */
    private static final float FIN_SKIP_TIME = Float.parseFloat(System.getProperty("cragnarok.finSkip", "-1"));

    private final Game world;
    /**
     * The script being played; null means no finisher is running. Most methods return early on
     * null.
     */
    private FinisherScript finisher;
    /**
     * Can be null on a machine whose active boss does not match the received boss type, so every
     * use of it is guarded.
     */
    private BossBase boss;
    /**
     * Seconds since begin. Every stage test compares it against the script's times, such as
     * peakTime and endTime.
     */
    private float elapsed;
    /**
     * Index of the first event not yet played or passed over. update and skipTo only move it
     * forward, so the events must be ordered by time.
     */
    private int nextEventIndex;
    /**
     * Handle returned by startLoop for the build-up loop; null when no loop is playing.
     */
    private Object loopSoundId;
    /**
     * Makes sure the online cancel message is broadcast only once per finisher, even if the player
     * skips several times.
     */
    private boolean cuePlayed;
    /**
     * Player ids that have asked the host to skip. Being a set, a repeated request from the same
     * player is counted only once.
     */
    private final Set<Integer> hitHeroes = new HashSet<>();
    /**
     * Countdown to the next small rage pulse that update adds before the peak.
     */
    private float cueTimer;
    /**
     * Slot that belongs to the local player, or -1 when the local player takes no part. This
     * decides whether the camera and the end placement follow a hero.
     */
    private int focusIndex = -1;
    /**
     * Scratch vectors reused on every frame so the position and look lookups do not allocate.
     */
    private final Vector3f tmpPosA = new Vector3f();
    private final Vector3f tmpPosB = new Vector3f();
    private final Vector4f tmpClipPos = new Vector4f();
    /**
     * Used as a per-slot store of the elapsed time seen by the previous fillPlayerState call.
     * begin fills it with -1 to mean that no call has been made yet.
     */
    private final float[] screenMatrix = new float[16];

    FinisherController(Game world) {
        this.world = world;
    }

    boolean isActive() {
        return finisher != null;
    }

    /**
     * Unlike the checks around it, this one turns false once elapsed reaches endTime, even though
     * the script stays loaded until event 12 ends it.
     */
    boolean isFinishing() {
        return finisher != null && elapsed < finisher.endTime;
    }

    boolean hasFinisher() {
        return finisher != null;
    }

    boolean isReady() {
        return finisher != null;
    }

    void reset() {
        // The loop sound is stopped before the script is dropped, because afterwards nothing else
        // holds its handle.
        stopLoopSound();
        finisher = null;
        boss = null;
        // Clears the cinematic grade that applyGrade sets on the shared post-processor.
        PostProcessor2.cineAmount = 0;
    }

    void tryStart(int triggerHeroId, BossBase boss) {
        // Only one finisher can run at a time, and a missing boss or an online session never
        // starts one here.
        if (finisher != null || boss == null || world.isOnline()) {
            return;
        }
        List<int[]> heroes = new ArrayList<>();
        List<Vector3f> heroPositions = new ArrayList<>();
        // The local player joins only while alive, and takes the hero chosen in the settings.
        if (world.hasLocalPlayer() && world.localPlayer.health > 0 && !world.localPlayer.isDead()) {
            heroes.add(new int[]{world.localPlayerId(), world.settings.hero});
            heroPositions.add(new Vector3f(world.localPlayer.position));
        }
        if (world.network != null) {
            for (RemotePlayer remote : world.network.players.values()) {
                // Remote players join only when all three of these tests pass. Their hero slot is
                // clamped into the range of Hero.ALL before it is sent.
                if (remote.alive && remote.isAlive() && !remote.canAct()) {
                    heroes.add(new int[]{remote.playerId, Math.clamp(remote.heroSlot, 0, Hero.ALL.length - 1)});
                    heroPositions.add(new Vector3f(remote.position));
                }
            }
        }
        // Moves the triggering hero to index 0 so it becomes the lead slot. For example, [A, B, C]
        // with C as the trigger becomes [C, A, B]. The positions move in the same way so the two
        // lists stay aligned. If the trigger is already first, or is missing, the order does not
        // change.
        for (int i = 0; i < heroes.size(); i++) {
            if (heroes.get(i)[0] == triggerHeroId && i > 0) {
                heroes.add(0, heroes.remove(i));
                heroPositions.add(0, heroPositions.remove(i));
                break;
            }
        }
        // At most eight heroes take part. The count is also sent as a single byte.
        int count = Math.min(heroes.size(), 8);
        int[] heroIds = new int[count];
        int[] heroSlots = new int[count];
        Vector3f[] heroPositionsArr = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            heroIds[i] = heroes.get(i)[0];
            heroSlots[i] = heroes.get(i)[1];
            heroPositionsArr[i] = heroPositions.get(i);
        }
        // The seed is mixed from the world seed and the current tick. Because it is sent in the
        // packet, every machine produces the same random sparks, bolts and debris.
        long seed = world.world.seed * 31L + world.tickCount;
        Vector3f origin = boss.positionInto(new Vector3f());
        boss.setAnimState(3);
        // Packet layout: boss ordinal, boss center, yaw, origin, seed, count, and then for each
        // hero its id, slot and position. readStart reads these in exactly this order.
        if (world.isHosting()) {
            PacketCodec.PacketWriter writer = new PacketCodec.PacketWriter(OPCODE_FINISHER_START)
                    .writeByte(boss.bossType.ordinal()).writeVector3f(boss.center).writeFloat(bossYaw(boss))
                    .writeVector3f(origin).writeLong(seed).writeByte(count);
            for (int i = 0; i < count; i++) {
                writer.writeByte(heroIds[i]).writeByte(heroSlots[i]).writeVector3f(heroPositionsArr[i]);
            }
            world.network.send(writer);
        }
        MpTestBot.log("finisher_start boss=" + boss.bossType + " heroes=" + count);
        // The host also plays its own copy, starting from the same values it just sent.
        begin(boss, boss.center, bossYaw(boss), origin, heroIds, heroSlots, heroPositionsArr, seed);
    }

    /**
     * Parses the start packet written in tryStart, field by field in the same order, and then
     * starts local playback.
     */
    void readStart(PacketCodec.PacketReader reader) {
        int bossOrdinal = reader.readUnsignedByte();
        Vector3f center = reader.readVector3f();
        float facing = reader.readFloat();
        Vector3f origin = reader.readVector3f();
        long seed = reader.readLong();
        int count = reader.readUnsignedByte();
        int[] heroIds = new int[count];
        int[] heroSlots = new int[count];
        Vector3f[] heroPositions = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            heroIds[i] = reader.readUnsignedByte();
            heroSlots[i] = reader.readUnsignedByte();
            heroPositions[i] = reader.readVector3f();
        }
        // The ordinal is clamped to the last boss type, so an out-of-range byte picks that type
        // instead of throwing.
        BossController.BossType bossType = BossController.BossType.values()[Math.min(bossOrdinal, BossController.BossType.values().length - 1)];
        // The local boss is used only when it is the same type as the one in the packet. Otherwise
        // playback runs with no boss, and the boss flashes, sparks and body collisions are
        // skipped.
        BossBase boss = world.boss.activeBoss != null && world.boss.activeBoss.bossType == bossType
                ? world.boss.activeBoss : null;
        if (boss != null) {
            boss.setAnimState(3);
        }
        MpTestBot.log("finisher_seen boss=" + bossType + " heroes=" + count);
        begin(boss, center, facing, origin, heroIds, heroSlots, heroPositions, seed);
    }

    private void begin(BossBase boss, Vector3f center, float facing, Vector3f origin,
                       int[] heroIds, int[] heroSlots, Vector3f[] heroPositions, long seed) {
        // reset runs first so that a loop sound from an earlier finisher is stopped before its
        // handle is lost.
        reset();
        this.boss = boss;
        // With no boss, the script is built with an hpScale of 10 and the JOTUNN type.
        float hpScale = boss != null ? boss.hpScale() : 10f;
        BossController.BossType bossType = boss != null ? boss.bossType : BossController.BossType.JOTUNN;
        finisher = new FinisherScript(world.world, bossType, center, facing, hpScale,
                origin, heroIds, heroSlots, heroPositions, seed);
        elapsed = 0;
        nextEventIndex = 0;
        cuePlayed = false;
        hitHeroes.clear();
        cueTimer = 0;
        focusIndex = -1;
        lastFocusIndex = -1;
        // -1 marks each slot's previous pose time as unset, so the first fillPlayerState call for
        // a slot raises no one-shot flags.
        Arrays.fill(screenMatrix, -1f);
        // If the local id matches more than one slot, the last match wins.
        for (int i = 0; i < heroIds.length; i++) {
            if (heroIds[i] == world.localPlayerId()) {
                focusIndex = i;
            }
        }
        // Clears transient world state, the local view and the kill feed, so that nothing from the
        // fight before stays on screen during the cinematic.
        world.clearTransients();
        world.localPlayer.resetView();
        world.hud.killFeed.clear();
    }

    void update(float dt) {
        if (finisher == null) {
            return;
        }
        // A zero or negative step, such as a paused frame, does not advance the clock or fire any
        // events.
        if (dt <= 0) {
            return;
        }
        // Let the player skip the intro; clients also ask the host to end its copy early.
        handleSkipInput();
        // Fires only on the frame whose step crosses the configured time. For example, with the
        // time set to 1.0, elapsed at 0.98 and dt at 0.03, it fires on that frame and never again.
        if (FIN_SKIP_TIME >= 0 && elapsed < FIN_SKIP_TIME && elapsed + dt >= FIN_SKIP_TIME) {
            triggerSkipCue();
        }
        elapsed += dt;
        // finisher is checked on every pass because event 12 calls endFinisher, which sets it to
        // null in the middle of the loop.
        while (finisher != null && nextEventIndex < finisher.events.size()
                && finisher.events.get(nextEventIndex).time() <= elapsed) {
            playEvent(finisher.events.get(nextEventIndex++));
        }
        if (finisher == null) {
            return;
        }
        // The timer only counts down before the peak, because of the short-circuit. It adds 0.25
        // rage every 0.10 seconds.
        if (elapsed < finisher.peakTime && (cueTimer -= dt) <= 0) {
            cueTimer = 0.10f;
            addRage(0.25f);
        }
        updateFocusCamera();
    }

    private void handleSkipInput() {
        // The skip window is from 0.4 seconds up to 0.15 seconds before the peak. drawOverlay
        // shows the skip hint during the same window.
        if (elapsed >= 0.4f
                && elapsed < finisher.peakTime - 0.15f
                && !world.menu.isOpen()
                && (world.input.isKeyPressed(GLFW.GLFW_KEY_SPACE)
                || world.input.isMousePressed(0))) {
            // The space key is consumed so that the same press is not read again as gameplay
            // input.
            world.input.consumeKey(GLFW.GLFW_KEY_SPACE);
            triggerSkipCue();
        }
    }

    private void triggerSkipCue() {
        // Skipping is no longer possible right before the peak.
        if (finisher == null || elapsed >= finisher.peakTime - 0.15f) {
            return;
        }
        // When online, the cancel message is broadcast once, and local playback then skips ahead
        // without waiting for anything.
        if (world.isOnline()) {
            if (!cuePlayed) {
                cuePlayed = true;
                world.network.broadcast(new PacketCodec.PacketWriter(OPCODE_FINISHER_CANCEL));
            }
        }
        // The target is 0.12 seconds before the peak, which is always later than the 0.15-second
        // cutoff checked above. So skipTo always moves the clock forward here.
        skipTo(finisher.peakTime - 0.12f);
    }

    void onSkipRequest(int playerId) {
        // Counts skip requests from other heroes and skips only when every slot not owned by the
        // local player has asked.
        if (finisher == null || world.isOnline()) {
            return;
        }
        boolean found = false;
        // Requests from players who do not own a slot are ignored.
        for (FinisherScript.Slot slot : finisher.slots) {
            if (slot.playerId == playerId) {
                found = true;
            }
        }
        if (found && hitHeroes.add(playerId)) {
            // For example, with three slots, one of them local, total is 2, so the skip happens on
            // the second distinct request.
            int total = 0;
            for (FinisherScript.Slot slot : finisher.slots) {
                if (slot.playerId != world.localPlayerId()) {
                    total++;
                }
            }
            if (hitHeroes.size() >= total) {
                skipTo(finisher.peakTime - 0.12f);
            }
        }
    }

    void skipTo(float target) {
        // Only moves forward. A target at or before elapsed does nothing.
        if (finisher == null || target <= elapsed) {
            return;
        }
        elapsed = target;
        // Passes over every event up to the target without playing it. Kind 6 is the one
        // exception: it still stops the loop sound, so a build-up loop started earlier is not left
        // playing.
        while (nextEventIndex < finisher.events.size() && finisher.events.get(nextEventIndex).time() <= elapsed) {
            if (finisher.events.get(nextEventIndex++).kind() == 6) {
                stopLoopSound();
            }
        }
        MpTestBot.log("finisher_skip at=" + String.format(Locale.ROOT, "%.2f", target));
    }

    private void stopLoopSound() {
        // The handle is cleared even when it was already null, so a later call does nothing.
        if (loopSoundId != null) {
            world.audio.stopLoop(loopSoundId);
        }
        loopSoundId = null;
    }

    private void playEvent(FinisherScript.Event event) {
        // Dispatches on the event kind. Each case only plays sounds, particles, rage or a boss
        // flash; kinds outside 0 to 12 do nothing.
        Vector3f center = finisher.center;
        switch (event.kind()) {
            case 0 -> {
                world.audio.play(Effects.SoundEvent.KILL_CRUNCH, 0.9f, 0.6f);
                world.audio.play(Effects.SoundEvent.BODY_THUD, 0.7f, 0.5f);
                addRage(0.5f);
            }
            case 1 -> {
                // The handle is kept so that kind 6, skipTo, playRelease or reset can stop this
                // loop later.
                loopSoundId = world.audio.startLoop(Effects.SoundEvent.FIN_BUILD, 0.8f, 1.0f);
                world.audio.play(Effects.SoundEvent.SUPER_JUMP, 0.6f, 0.8f);
            }
            case 2 -> {
                // A variant 2 event on the lead slot plays its cue at 1.4 times the size and
                // volume.
                boolean heavyHit = event.variant() == 2 && event.slotIndex() == 0;
                playStrikeCue(event.slotIndex(), event.time(), heavyHit ? 1.4f : 1.0f);
            }
            case 3 -> {
                // The gust pitch depends on the kind of the slot named by the event: 1.5 for kind
                // 2, 1.1 for every other kind.
                FinisherScript.Slot whooshSlot = finisher.slots[event.slotIndex()];
                world.audio.play(Effects.SoundEvent.WIND_GUST, 0.5f,
                        whooshSlot.kind == 2 ? 1.5f : 1.1f);
            }
            case 4 -> playHeroStrike(event.slotIndex());
            case 5 -> {
                world.audio.play(Effects.SoundEvent.SUPER_JUMP, 0.9f, 0.7f);
                focusPoint(0, event.time(), tmpPosA);
                spawnRing(tmpPosA, finisher.colorIndex(), 18, 6.0f);
                addRage(0.4f);
            }
            case 6 -> {
                if (loopSoundId != null) {
                    // Stops the loop with a 0.15-second fade instead of cutting it off.
                    world.audio.stopLoop(loopSoundId, 0.15f);
                }
                loopSoundId = null;
                world.audio.play(Effects.SoundEvent.FIN_LINE, 1.0f, 1.0f);
                world.audio.play(Effects.SoundEvent.RUNE_POWER, 0.6f, 0.7f);
            }
            case 7 -> world.audio.play(Effects.SoundEvent.METEOR_WHOOSH, 0.7f, 1.4f);
            case 8 -> playSlamEffects();
            case 9 -> {
                world.audio.play(Effects.SoundEvent.LIMB_BREAK, 1.0f, 0.55f);
                world.audio.play(Effects.SoundEvent.ICE_SHATTER, 0.7f, 0.5f);
                if (boss != null) {
                    // The flash lands on the lead hero's hand, or on the center when the finisher
                    // has no slots.
                    boss.flashAt(finisher.slots.length > 0 ? finisher.slots[0].hand : center,
                            finisher.colorIndex());
                }
                addRage(1.2f);
            }
            case 10 -> playRelease(center);
            case 11 -> world.audio.play(Effects.SoundEvent.FIN_EXHALE, 0.8f, 1.0f);
            case 12 -> endFinisher();
            default -> {
            }
        }
    }

    private void playStrikeCue(int slotIndex, float time, float scale) {
        // The position is sampled 0.01 seconds after the event time. The ring uses the hero's
        // display color and its radius grows with the scale.
        focusPoint(slotIndex, time + 0.01f, tmpPosA);
        spawnRing(tmpPosA, finisher.slots[slotIndex].hero.indexInDisplay(), 16, 7.0f * scale);
        world.audio.play(Effects.SoundEvent.BODY_THUD, 0.45f * scale, 0.55f);
        // Because && binds tighter than ||, rage is added only for the local player's slot, or for
        // slot 0 when the local player is not in the finisher.
        if (slotIndex == focusIndex || focusIndex < 0 && slotIndex == 0) {
            addRage(0.35f * scale);
        }
    }

    private void spawnRing(Vector3f origin, int color, int count, float radius) {
        // The particles are spaced evenly around a circle; for example, 18 particles are 20
        // degrees apart. Every third one uses the given color and the others use a fixed color.
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2 / count;
            world.particles.emit(origin.x, origin.y + 0.15f, origin.z,
                    (float) Math.cos(angle) * radius, 1.5f, (float) Math.sin(angle) * radius,
                    0.35f, 0.12f, i % 3 == 0 ? color : 0xd8ccb8, i % 3 == 0 ? 1f : 0f, -2f, 3f);
        }
    }

    private void playHeroStrike(int slotIndex) {
        FinisherScript.Slot slot = finisher.slots[slotIndex];
        Vector3f hand = slot.hand;
        int color = slot.hero.indexInDisplay();
        if (boss != null) {
            boss.flashAt(focusPoint(slotIndex, elapsed, tmpPosA), color);
        }
        // The salt slotIndex * 131 gives each slot its own spark pattern while keeping it the same
        // on every machine with the same seed.
        spawnSparks(hand, slot, 5, slotIndex * 131L);
        world.particles.emit(hand.x, hand.y, hand.z, 30, 12f, 0.4f, 0.25f, color, 1f, 0f);
        // The strike pitch depends on the slot kind. Kinds that are not listed, such as 3, use
        // 0.95.
        world.audio.play(Effects.SoundEvent.FIN_STRIKE, 0.8f, switch (slot.kind) {
            case 0 -> 0.85f;
            case 1 -> 1.1f;
            case 2 -> 1.05f;
            case 4 -> 1.15f;
            case 5 -> 1.0f;
            case 6 -> 0.9f;
            default -> 0.95f;
        });
        world.audio.play(Effects.SoundEvent.KILL_CRUNCH, 0.6f, 0.8f);
        SparkField.spawnBurst(hand.x, hand.y, hand.z, 12f, color, 4f, 0.25f);
        addRage(0.7f);
    }

    private void playSlamEffects() {
        // Returns early with no slots, because everything below needs the lead slot.
        if (finisher.slots.length == 0) {
            return;
        }
        FinisherScript.Slot slot = finisher.slots[0];
        Vector3f hand = slot.hand;
        Vector3f center = finisher.center;
        int color = slot.hero.indexInDisplay();
        if (boss != null) {
            // A copy of origin is passed, so the boss cannot change the script's own vector.
            boss.flashAt(new Vector3f(finisher.origin), color);
        }
        spawnSparks(center, slot, 10, 7L);
        world.particles.emit(center.x, center.y, center.z, 60, 18f, 0.5f, 0.3f, color, 1f, 0f);
        world.particles.emit(center.x, center.y, center.z, 30, 10f, 0.9f, 0.22f, 0xffffff, 1f, -2f);
        world.audio.play(Effects.SoundEvent.FIN_STRIKE, 1.0f, 0.8f);
        world.audio.play(Effects.SoundEvent.HAMMER_STRIKE, 1.0f, 0.7f);
        // Each slot kind plays its own extra slam sound. Any kind not listed, including 3, plays
        // the void warp.
        switch (slot.kind) {
            case 0 -> world.audio.play(Effects.SoundEvent.THUNDER, 0.9f, 0.9f);
            case 1 -> world.audio.play(Effects.SoundEvent.LASER, 0.6f, 0.6f);
            case 2 -> world.audio.play(Effects.SoundEvent.SHOTGUN, 0.6f, 0.7f);
            case 4 -> world.audio.play(Effects.SoundEvent.HERO_DECOY_BURST, 0.9f, 0.85f);
            case 5 -> world.audio.play(Effects.SoundEvent.ULT_SHATTER, 0.9f, 1.0f);
            case 6 -> world.audio.play(Effects.SoundEvent.HERO_SPIRIT_HIT, 0.9f, 0.8f);
            default -> world.audio.play(Effects.SoundEvent.VOID_WARP, 0.7f, 0.7f);
        }
        // The concussion, like the rage, is scaled by the shake setting, capped at 1.
        world.audio.concuss(0.30f * Math.min(1f, world.settings.shake));
        SparkField.spawnBurst(hand.x, hand.y, hand.z, 30f, color, 7f, 0.5f);
        addRage(1.8f);
    }

    private void spawnSparks(Vector3f origin, FinisherScript.Slot slot, int count, long salt) {
        // Without a boss there is no accent palette, so no sparks are spawned.
        if (boss == null) {
            return;
        }
        int palette = boss.getAccentColor();
        for (int i = 0; i < count; i++) {
            // Each spark hashes the seed plus the salt plus i * 17. unitFloat * 2 - 1 centres the
            // horizontal offsets on zero, and the velocity adds a push along the slot's forward
            // direction.
            long hash = ChunkUtil.hash(finisher.seed + salt + i * 17);
            float dx = ChunkUtil.unitFloat(hash, 1) * 2f - 1f;
            float dz = ChunkUtil.unitFloat(hash, 2) * 2f - 1f;
            world.particles.addParticle(origin.x + dx, origin.y, origin.z + dz,
                    dx * 7f + slot.forward.x * 8f, 5f + 8f * ChunkUtil.unitFloat(hash, 4),
                    dz * 7f + slot.forward.z * 8f, 0.8f, 0.5f + 0.5f * ChunkUtil.unitFloat(hash, 3),
                    palette, 1f, 12f, 0.5f);
        }
    }

    private void playRelease(Vector3f origin) {
        // The loop is stopped again here in case the events were skipped past kind 6.
        stopLoopSound();
        world.audio.play(Effects.SoundEvent.FIN_RELEASE, 1.0f, 1.0f);
        world.audio.concuss(0.55f * Math.min(1f, world.settings.shake));
        SparkField.spawnBurst(origin.x, origin.y, origin.z, 90f, 0xfff6e0, 9f, 0.9f);
        addRage(3.2f);
        // Offline, this machine applies the kill itself. Every living enemy is launched away from
        // the origin at 600 units per second, and the boss is killed. Online, only the boss death
        // animation is started.
        if (!world.isOnline()) {
            // Blast every enemy away; the kills are credited to the lead hero.
            world.deathCause = 68;
            world.friendlyFire = false;
            // While the enemies are launched, the attacker is set to the lead slot's player, then
            // set back to -1 before the boss kill.
            world.attackerId = finisher.slots.length > 0 ? finisher.slots[0].playerId : -1;
            // Iterates over a copy of the list, so the loop does not depend on any change made to
            // world.enemies.
            for (Enemy enemy : new ArrayList<>(world.enemies)) {
                if (enemy.dead) {
                    continue;
                }
                enemy.velocity.set(CombatResolver.directionTo(origin, enemy.position)).mul(600f);
                enemy.airborne = true;
                enemy.onGround = enemy.grounded = false;
            }
            world.attackerId = -1;
            world.boss.kill(new Vector3f(origin));
        } else {
            world.boss.beginDeath(new Vector3f(origin));
        }
        MpTestBot.log("finisher_release");
    }

    private void endFinisher() {
        // When the local player was in the finisher, puts them on their slot's feet, 0.05 above,
        // with no velocity, facing heroPos. It uses the same atan2(x, -z) yaw convention as
        // bossYaw.
        if (focusIndex >= 0) {
            FinisherScript.Slot slot = finisher.slots[focusIndex];
            world.localPlayer.position.set(slot.feet).add(0, 0.05f, 0);
            world.localPlayer.velocity.zero();
            world.localPlayer.yaw = (float) Math.atan2(finisher.heroPos.x - slot.feet.x,
                    -(finisher.heroPos.z - slot.feet.z));
            world.localPlayer.turnRate = 0.05f;
            // The view stays locked for at least 1.5 seconds after the finisher, and a longer lock
            // already in place is kept.
            world.localPlayer.lockTime = Math.max(world.localPlayer.lockTime, 1.5f);
        }
        MpTestBot.log("finisher_end");
        // These are the same steps as reset, except that the loop sound is not stopped here.
        finisher = null;
        boss = null;
        PostProcessor2.cineAmount = 0;
    }

    private void updateFocusCamera() {
        // Only runs when the local player has a slot. It writes the player's position, velocity,
        // look target and yaw straight from the script.
        if (focusIndex < 0 || finisher == null) {
            return;
        }
        focusPoint(focusIndex, elapsed, world.localPlayer.position);
        // Velocity is a backward difference over one 60th of a second, multiplied by 60. For
        // example, a change of 0.1 units between the two samples gives a speed of 6 units per
        // second.
        focusPoint(focusIndex, elapsed - 0.016666668f, tmpPosA);
        world.localPlayer.velocity.set(world.localPlayer.position).sub(tmpPosA).mul(60f);
        world.localPlayer.lookTarget.set(finisher.handPosition(focusIndex, elapsed));
        world.localPlayer.lockTime = Math.max(world.localPlayer.lockTime, 0.5f);
        finisher.lookAt(focusIndex, elapsed, tmpPosA);
        // Yaw is atan2(dx, -dz) toward the script's look point, the same convention the rest of
        // the file uses.
        world.localPlayer.yaw = (float) Math.atan2(tmpPosA.x - world.localPlayer.position.x,
                -(tmpPosA.z - world.localPlayer.position.z));
    }

    private Vector3f focusPoint(int slotIndex, float time, Vector3f out) {
        // Negative times are clamped to 0, so the sample taken one frame back during the first
        // frame still reads a valid position.
        return finisher.slotPosition(slotIndex, Math.max(0f, time), out);
    }

    private void addRage(float amount) {
        // The rage feeds the world shake, scaled by the shake setting and capped at 1, so a
        // setting of 0 turns it off.
        world.shake += amount * Math.min(1f, world.settings.shake);
    }

    float scaleSpeed(float speed) {
        // While a finisher is loaded, the argument is not used. The result is the game speed, or 3
        // percent of it once the script reports that the finisher is over.
        if (finisher == null) {
            return speed;
        }
        return finisher.isOverAt(elapsed) ? world.gameSpeed * 0.03f : world.gameSpeed;
    }

    /** Fills the pose of the hero with the given player id from the finisher script. */
    void fillPlayerState(int slotId, Pose.CameraPose pose) {
        // Does nothing when no finisher is loaded or the player id has no slot. If several slots
        // share the id, the last one found is used.
        if (finisher == null) {
            return;
        }
        int slotIndex = -1;
        for (int i = 0; i < finisher.slots.length; i++) {
            if (finisher.slots[i].playerId == slotId) {
                slotIndex = i;
            }
        }
        if (slotIndex < 0) {
            return;
        }
        focusPoint(slotIndex, elapsed, pose.position);
        focusPoint(slotIndex, elapsed - 0.016666668f, tmpPosA);
        // Velocity uses the same one-frame backward difference as updateFocusCamera.
        pose.velocity.set(pose.position).sub(tmpPosA).mul(60f);
        pose.aimPoint.set(finisher.handPosition(slotIndex, elapsed));
        pose.stride = finisher.speedAt(slotIndex, elapsed);
        pose.turn = finisher.turnAt(slotIndex, elapsed);
        // Every state flag is cleared, so the scripted pose never shows crouching, blocking or
        // similar states.
        pose.airborne = false;
        pose.crouched = false;
        pose.dead = false;
        pose.shielded = false;
        pose.blinking = false;
        pose.swinging = false;
        pose.grounded = false;
        pose.poseIndex = 0;
        pose.lean = finisher.leanAt(slotIndex, elapsed);
        pose.spin = finisher.spinAt(slotIndex, elapsed);
        finisher.lookAt(slotIndex, elapsed, tmpPosB);
        pose.yaw = (float) Math.atan2(tmpPosB.x - pose.position.x, -(tmpPosB.z - pose.position.z));
        // Pitch is measured from eye height, 1.6 above the feet. The length is floored at 0.01 to
        // avoid dividing by zero, and the ratio is clamped so that asin always gets a valid input.
        Vector3f eyeLevel = new Vector3f(pose.position).add(0, 1.6f, 0);
        Vector3f toLook = new Vector3f(tmpPosB).sub(eyeLevel);
        pose.pitch = (float) -Math.asin(Math.clamp(toLook.y / Math.max(0.01f, toLook.length()), -1f, 1f));
        pose.recoil = 0;
        // One-shot flags fire when a cue time was crossed since the previous call for this slot.
        float previous = screenMatrix[Math.min(slotIndex, screenMatrix.length - 1)];
        screenMatrix[Math.min(slotIndex, screenMatrix.length - 1)] = elapsed;
        // The first call for a slot only records its time. Flags need two samples to detect a
        // crossing.
        if (previous < 0) {
            return;
        }
        FinisherScript.Slot slot = finisher.slots[slotIndex];
        float overlayMin = finisher.approachTime + 0.6f;
        // The strike flag is raised when approachTime is crossed, when a follower crosses its own
        // approachStart, or when the lead crosses windupTime.
        if (isCrossing(previous, elapsed, finisher.approachTime)
                || (slotIndex > 0 && isCrossing(previous, elapsed, slot.approachStart))
                || (slotIndex == 0 && isCrossing(previous, elapsed, finisher.windupTime))) {
            pose.strikeFlag = true;
        }
        // Followers raise the impact flag 30 percent of the way through their approach; for
        // example, an approach from 2.0 to 3.0 raises it at 2.3. The lead raises it 0.04 seconds
        // before slamTime.
        if ((slotIndex > 0
                && isCrossing(previous, elapsed,
                slot.approachStart + (slot.approachEnd - slot.approachStart) * 0.29999998f))
                || (slotIndex == 0 && isCrossing(previous, elapsed, finisher.slamTime - 0.04f))) {
            pose.impactFlag = true;
        }
        // Works out to 0.9 seconds after the peak for the lead and 0.5 seconds after for the
        // followers.
        float cinRelease = finisher.peakTime + 1.25f
                * (slotIndex == 0 ? 0.72f : 0.4f);
        if (isCrossing(previous, elapsed, overlayMin) || isCrossing(previous, elapsed, cinRelease)
                || (slotIndex > 0 && isCrossing(previous, elapsed, slot.approachEnd
                - 0.02f))) {
            pose.alertFlag = true;
            // The alert flag is raised at approachTime + 0.6, at the release time, or, for a
            // follower, just before its approach ends.
            pose.alertTime = 16f;
        }
    }

    private static boolean isCrossing(float previous, float current, float threshold) {
        // Half-open test. For example, previous 1.9, current 2.0 and threshold 2.0 gives true; on
        // the next call previous is 2.0, so the same threshold is not reported twice.
        return previous < threshold && current >= threshold;
    }

    float isOverFactor() {
        // A speed factor that depends on the stage: 1 when idle, 0 once the script is over, 0.3
        // before the windup, 0.06 up to the peak, and then a smoothstep from 0.35 back to 1 over
        // the 1.25 seconds after the peak.
        if (finisher == null) {
            return 1f;
        }
        if (finisher.isOverAt(elapsed)) {
            return 0f;
        }
        if (elapsed < finisher.windupTime) {
            return 0.3f;
        }
        if (elapsed < finisher.peakTime) {
            return 0.06f;
        }
        if (elapsed < finisher.endTime) {
            return lerpFloat(0.35f, 1f, FinisherScript.smoothstep((elapsed - finisher.peakTime) / 1.25f));
        }
        return 1f;
    }

    private static float lerpFloat(float a, float b, float t) {
        return a + (b - a) * t;
    }

    float[] computeCamera() {
        // Returns null, which leaves the normal camera in use, when no finisher is loaded, or for
        // the first 0.14 seconds when the local player is a participant. Otherwise it returns eye
        // x, y and z, then yaw, pitch and field of view.
        if (finisher == null || elapsed < 0.14f && focusIndex >= 0) {
            return null;
        }
        Vector3f center = finisher.center;
        Vector3f eye = new Vector3f();
        Vector3f target = new Vector3f();
        float fov;
        // Forward comes from the lead slot. With no slot it is built from the facing yaw as (sin,
        // 0, -cos), which is the inverse of the atan2(x, -z) convention.
        FinisherScript.Slot slot = finisher.slots.length > 0 ? finisher.slots[0] : null;
        Vector3f forward = slot != null ? slot.forward
                : new Vector3f((float) Math.sin(finisher.facing), 0, -(float) Math.cos(finisher.facing));
        // Right is forward turned a quarter turn in the ground plane. For example, a forward of
        // (0, 0, -1) gives (1, 0, 0).
        Vector3f right = new Vector3f(-forward.z, 0, forward.x);
        int stage = finisher.stageAt(elapsed);
        float intensity = finisher.intensity;
        // Below stage 5, a finisher with no slots uses this fixed view, because the shots below
        // follow slot 0.
        if (slot == null && stage < 5) {
            // No heroes: hold a fixed three-quarter view of the boss.
            eye.set(finisher.heroPos).fma(finisher.radius + 12f + intensity, forward).fma(8, right)
                    .add(0, 3 + intensity * 0.3f, 0);
            target.set(finisher.heroPos).add(0, intensity * 0.35f, 0);
            fov = 60;
        } else switch (stage) {
            case 0, 1 -> {
                // Wide shot on the boss, drifting sideways.
                Vector3f focus = focusPoint(0, elapsed, tmpPosB);
                // Over the 0.75 seconds after approachTime, the eye drifts up to two units further
                // to the side and the field of view narrows by 4 degrees.
                float ease = FinisherScript.smoothstep((elapsed - finisher.approachTime) / 0.75f);
                eye.set(finisher.heroPos).fma(finisher.radius + 6f + intensity * 0.35f, forward)
                        .fma(5f + intensity * 0.3f + 2f * ease, right)
                        .add(0, 1.6f + intensity * 0.15f, 0);
                target.set(finisher.heroPos).add(0, intensity * 0.35f, 0).lerp(focus.add(0, 1f, 0), 0.3f);
                fov = 60 - 4 * ease;
            }
            case 2 -> {
                // Side angle on the hero currently striking.
                int cornerIndex = Math.max(1, finisher.slotIndexAt(elapsed));
                FinisherScript.Slot corner = finisher.slots[Math.min(cornerIndex, finisher.slots.length - 1)];
                // Progress through the slot's approach. The span is floored at 0.001 so a
                // zero-length approach does not divide by zero.
                float t = (elapsed - corner.approachStart) / Math.max(0.001f, corner.approachEnd - corner.approachStart);
                Vector3f focus = focusPoint(finisher.slots.length > 1 ? cornerIndex : 0, elapsed, tmpPosB);
                float side = cornerIndex % 2 == 0 ? -1f : 1f;
                eye.set(corner.shoulder).lerp(corner.hand, 0.5f)
                        .fma(side * (7f + intensity * 0.3f - t * 1.5f), corner.right).fma(3, corner.forward)
                        .add(0, 1.5f + intensity * 0.1f, 0);
                target.set(corner.hand).lerp(focus, 0.4f).add(0, 0.8f, 0);
                fov = 56 - 5 * t;
            }
            case 3 -> {
                // Low angle from the origin up at the lead hero.
                float progress = (elapsed - finisher.windupTime) / 0.62f;
                Vector3f focus = focusPoint(0, elapsed, tmpPosB);
                float ease = FinisherScript.smoothstep(progress);
                eye.set(finisher.origin).fma(4.6f - 0.8f * ease, forward).fma(2.4f, right)
                        .add(0, -2.4f + 0.6f * ease, 0);
                target.set(focus).add(0, 1.1f, 0);
                fov = 60 - 10 * ease;
            }
            case 4 -> {
                // Close on the lead hero's strike.
                Vector3f handPos = slot != null ? slot.hand : center;
                // t stays 0 until followTime, then grows by 1 every 0.7 seconds. Nothing clamps it
                // within stage 4.
                float t = elapsed < finisher.followTime ? 0f : (elapsed - finisher.followTime) / 0.7f;
                eye.set(handPos).fma(4.4f - 0.8f * t, forward).fma(1.5f, right)
                        .add(0, 2.3f + 0.4f * t, 0);
                target.set(handPos).lerp(center, 0.5f);
                fov = 56 - 5 * t;
            }
            default -> {
                // Pull up and out over the dead boss.
                float t = 1f - (float) Math.pow(2, -8f * Math.min(1f, (elapsed - finisher.peakTime) / 1.25f));
                Vector3f eyeA = new Vector3f(center).fma(9f, forward).fma(3f, right).add(0f, 2f, 0f);
                Vector3f eyeB = new Vector3f(center).fma(intensity * 3.2f + 30f, forward).fma(12f, right)
                        .add(0f, intensity * 1.8f + 16f, 0f);
                eye.set(eyeA).lerp(eyeB, t);
                target.set(center).add(0f, intensity * 0.3f, 0f);
                fov = 52 + 16 * t;
                // In stage 6, over 0.45 seconds after endTime, the eye, target and field of view
                // ease toward the local hero's standing eye height and the configured field of
                // view.
                if (stage == 6 && focusIndex >= 0) {
                    // Ease back into the local hero's first-person view.
                    float ease = FinisherScript.smoothstep((elapsed - finisher.endTime) / 0.45f);
                    FinisherScript.Slot focusSlot = finisher.slots[focusIndex];
                    Vector3f eyeC = new Vector3f(focusSlot.feet).add(0, 1.62f, 0);
                    Vector3f eyeD = new Vector3f(finisher.heroPos).add(0, 1.62f, 0);
                    eye.lerp(eyeC, ease);
                    target.lerp(eyeD, ease);
                    fov = lerpFloat(fov, world.settings.fov, ease);
                }
            }
        }
        // The key changes whenever the stage or the striking slot changes. For example, stage 2
        // with slot 3 gives 35, so snapCamera only searches for a clear angle again when the shot
        // changes.
        if (stage < 5) {
            snapCamera(stage * 16 + Math.max(0, finisher.slotIndexAt(elapsed)), target, eye);
        }
        // From strikeStart to followTime + 0.3, the field of view is narrowed by up to 7 degrees.
        // The full 7 applies at strikeStart and eases away toward the end of that span.
        if (elapsed >= finisher.strikeStart && elapsed < finisher.followTime + 0.3f) {
            fov -= 7 * (1f - FinisherScript.smoothstep((elapsed - finisher.strikeStart)
                    / (finisher.followTime + 0.3f - finisher.strikeStart)));
        }
        // The grade is set first. The eye is then pulled in front of terrain and finally pushed
        // out of the boss's body, so the body push is the last step.
        applyGrade(stage);
        clampToTerrain(world, target, eye);
        resolveBodies(eye);
        // sub changes target in place, which does not matter because target is not used after this
        // line.
        Vector3f dir = target.sub(eye).normalize();
        return new float[]{
                eye.x, eye.y, eye.z,
                (float) Math.atan2(dir.x, -dir.z),
                (float) -Math.asin(Math.clamp(dir.y, -1f, 1f)),
                fov
        };
    }

    /** Camera state — re-composed only when the focus changes (per stage + corner). */
    private int lastFocusIndex = -1;
    private float camYaw;
    private float camPitch;

    /** Candidate orbit yaw offsets, smallest first. */
    private static final float[] camOffsets = {0f, 0.45f, -0.45f, 0.9f, -0.9f, 1.4f, -1.4f, 2f, -2f, (float) Math.PI};

    private void snapCamera(int key, Vector3f target, Vector3f eye) {
        // The search only runs when the key changes. On every other frame the cached offset is
        // applied again to the freshly computed eye.
        if (key != lastFocusIndex) {
            lastFocusIndex = key;
            // First nearly clear candidate wins; otherwise keep the least blocked one.
            camPitch = 0f;
            camYaw = 0f;
            // Starting the best score at -1 means the first candidate is always accepted. A later
            // candidate replaces it only if it is at least 0.05 clearer, so a smaller offset wins
            // a near tie.
            float bestScore = -1f;
            search:
            for (float pitch : new float[]{0f, 3.5f}) {
                for (float yaw : camOffsets) {
                    float clearance = visibilityAlong(target, rotateAround(target, eye, yaw, tmpPosA).add(0, pitch, 0));
                    if (clearance > 0.97f) {
                        camYaw = yaw;
                        camPitch = pitch;
                        break search;
                    }
                    if (clearance > bestScore + 0.05f) {
                        bestScore = clearance;
                        camYaw = yaw;
                        camPitch = pitch;
                    }
                }
            }
        }
        // With both offsets at zero, the eye is left exactly as computed.
        if (camYaw != 0f || camPitch != 0f) {
            eye.set(rotateAround(target, eye, camYaw, tmpPosA)).add(0, camPitch, 0);
        }
    }

    private static Vector3f rotateAround(Vector3f center, Vector3f point, float angle, Vector3f out) {
        // Rotates the point about center in the ground plane and keeps its height. For example, an
        // angle of pi/2 turns an offset of (1, 0) into (0, 1).
        float dx = point.x - center.x;
        float dz = point.z - center.z;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        return out.set(center.x + dx * cos - dz * sin, point.y, center.z + dx * sin + dz * cos);
    }

    /** Fraction of the line from→to that is clear of terrain, the boss's body segments
     *  and props larger than ferns. */
    private float visibilityAlong(Vector3f from, Vector3f to) {
        // Segments shorter than 0.5 count as fully clear. Otherwise the result is the nearest
        // blocking distance divided by the length, from 0 to 1.
        Vector3f dir = new Vector3f(to).sub(from);
        float length = dir.length();
        if (length < 0.5f) {
            return 1f;
        }
        dir.div(length);
        World.RayHit hit = world.world.raycast(from.x, from.y, from.z, dir.x, dir.y, dir.z, length);
        // Starts from the terrain hit distance, or from the full length when nothing is hit. Each
        // body part or prop can then only shorten it.
        float limit = hit == null ? length : (float) hit.distance();
        BossBase bossRef = boss;
        if (bossRef != null && !bossRef.dead) {
            for (int i = 0; i < bossRef.pointCount; i++) {
                Vector3f segCenter = new Vector3f(bossRef.segX[i], bossRef.segY[i], bossRef.segZ[i]);
                // Body spheres that already contain the start point are skipped, so framing a
                // target near the boss does not always report itself as blocked.
                if (segCenter.distance(from) < bossRef.segRadius[i] + 0.5f) {
                    continue;
                }
                // The test sphere is 0.8 larger than the segment radius, so near misses also count
                // as blocked.
                float hitDist = WeaponController2.raySphere(from, dir, segCenter, bossRef.segRadius[i] + 0.8f);
                if (hitDist >= 0 && hitDist < limit) {
                    limit = hitDist;
                }
            }
        }
        Vector3f scratch = new Vector3f();
        for (Prop prop : world.world.props) {
            // Relies on the order of the enum constants. Every prop type declared up to FERN is
            // ignored.
            if (!prop.active || prop.type.ordinal() <= ObjectType.FERN.ordinal()) {
                continue;
            }
            // Skip props far from the segment's midpoint.
            float midX = (from.x + to.x) / 2 - prop.x;
            float midZ = (from.z + to.z) / 2 - prop.z;
            // Cheap cull: a prop is skipped when it is farther in the ground plane from the
            // segment's midpoint than half the length plus 12.
            if (midX * midX + midZ * midZ > (length / 2 + 12f) * (length / 2 + 12f)) {
                continue;
            }
            float[] sizes = MaterialMath.sizesOf(prop.type);
            // The prop is treated as a sphere whose radius is 0.85 of its largest size times its
            // scale. Props smaller than 0.6 are ignored.
            float radius = Math.max(sizes[0], Math.max(sizes[1], sizes[2])) * prop.scale * 0.85f;
            if (radius < 0.6f) {
                continue;
            }
            float hitDist = WeaponController2.raySphere(from, dir,
                    scratch.set(prop.x, prop.y + sizes[1] * prop.scale, prop.z), radius);
            if (hitDist >= 0 && hitDist < limit) {
                limit = hitDist;
            }
        }
        return limit / length;
    }

    /** Raycasts from target to eye and pulls the camera in front of the terrain it hits. */
    static void clampToTerrain(Game game, Vector3f target, Vector3f eye) {
        // Casts from the target toward the eye. On a hit, the eye is moved 0.8 in front of the
        // terrain, but never closer than 1.5 to the target.
        Vector3f dir = new Vector3f(eye).sub(target);
        float length = dir.length();
        if (length < 0.5f) {
            return;
        }
        dir.div(length);
        World.RayHit hit = game.world.raycast(target.x, target.y, target.z, dir.x, dir.y, dir.z, length);
        if (hit != null) {
            eye.set(target).fma(Math.max(1.5f, (float) hit.distance() - 0.8f), dir);
        }
    }

    /** Pushes the point out of the boss's body segments. */
    private void resolveBodies(Vector3f point) {
        // Does nothing when there is no boss or the boss is dead. Otherwise it makes three passes,
        // so that pushing the point out of one segment can be corrected by its neighbours.
        BossBase bossRef = boss;
        if (bossRef == null || bossRef.dead) {
            return;
        }
        for (int iter = 0; iter < 3; iter++) {
            for (int i = 0; i < bossRef.pointCount; i++) {
                // The point is kept at least 1.6 outside every segment's radius.
                float radius = bossRef.segRadius[i] + 1.6f;
                float dx = point.x - bossRef.segX[i];
                float dy = point.y - bossRef.segY[i];
                float dz = point.z - bossRef.segZ[i];
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dist >= radius) {
                    continue;
                }
                // A point at a segment's center has no direction to push along, so it is pushed
                // straight up instead.
                if (dist < 1e-3f) {
                    dy = 1f;
                    dist = 1f;
                }
                point.add(dx / dist * (radius - dist), dy / dist * (radius - dist), dz / dist * (radius - dist));
            }
        }
    }

    private void applyGrade(int stage) {
        // The grade rises through the stages, from 0.6 up to 1.3 in stage 4, then falls after the
        // peak. After endTime it decays from 0.2 to 0 over 0.45 seconds. Negative values are
        // clamped to 0.
        float grade;
        switch (stage) {
            case 0 ->
                    grade = 0.6f;
            case 1, 2 ->
                    grade = 0.6f + 0.2f * FinisherScript.smoothstep((elapsed - finisher.approachTime) / 0.75f);
            case 3 ->
                    grade = 0.8f + 0.4f * FinisherScript.smoothstep((elapsed - finisher.windupTime) / 0.62f);
            case 4 ->
                    grade = 1.3f;
            case 5 ->
                    grade = 1f - FinisherScript.smoothstep((elapsed - finisher.peakTime) / 1.25f) * 0.8f;
            default ->
                    grade = 0.2f * (1f - (elapsed - finisher.endTime) / 0.45f);
        }
        PostProcessor2.cineAmount = Math.clamp(grade, 0f, 1.3f);
        int colorIndex = finisher.colorIndex();
        // The tint is taken from the finisher's color index using the boss color helpers.
        PostProcessor2.cineTint[0] = BossBase.redOf(colorIndex);
        PostProcessor2.cineTint[1] = BossBase.greenOf(colorIndex);
        PostProcessor2.cineTint[2] = BossBase.blueOf(colorIndex);
    }

    void renderEffects() {
        if (finisher == null) {
            return;
        }
        BlockBatchRenderer blocks = world.blockRenderer;
        Vector3f center = finisher.center;
        int color = finisher.colorIndex();
        // Ring on the ground around the boss.
        if (elapsed < finisher.peakTime) {
            float ramp = FinisherScript.smoothstep(elapsed / 0.6f);
            float radius = finisher.radius * 0.8f * ramp;
            emitHaloRing(finisher.heroPos, radius, 40, 0.45f, color, 1.3f, elapsed * 0.4f);
        }
        // Orbiting sparks around the lead hero during the wind-up.
        if (finisher.slots.length > 0 && elapsed >= finisher.windupTime && elapsed < finisher.strikeStart) {
            Vector3f orbCenter = focusPoint(0, elapsed, new Vector3f()).add(0, 2.2f, 0);
            float ramp = FinisherScript.smoothstep((elapsed - finisher.windupTime) / 0.62f);
            for (int i = 0; i < 24; i++) {
                // Each spark's phase wraps from 0 to 1. As it grows, the orbit shrinks from 5 to 0
                // and the spark gets bigger, so the sparks spiral inward and then start again from
                // the edge.
                float phase = (elapsed * 1.3f + i / 24f) % 1f;
                float orbit = 5f * (1f - phase);
                double angle = i * 2.399 + elapsed * 6f;
                float lift = (float) Math.sin(i * 1.7) * 1.8f * (1f - phase);
                float size = (0.07f + 0.13f * phase) * ramp;
                blocks.addBox(
                        orbCenter.x + (float) Math.cos(angle) * orbit, orbCenter.y + lift,
                        orbCenter.z + (float) Math.sin(angle) * orbit,
                        size, size, size, (float) angle,
                        BossBase.redOf(color), BossBase.greenOf(color), BossBase.blueOf(color), 1.8f);
            }
            float core = 0.25f + 0.35f * ramp;
            // The core box grows from 0.25 to 0.6 as the windup ramps up, and is tinted 20 percent
            // brighter than the orbit sparks.
            blocks.addBoxTextured(
                    orbCenter.x, orbCenter.y, orbCenter.z, core, core, core,
                    elapsed * 5f, elapsed * 3f,
                    BossBase.redOf(color) * 1.2f, BossBase.greenOf(color) * 1.2f, BossBase.blueOf(color) * 1.2f, 2.4f);
        }
        // Slot 0 is skipped here, because renderStrikeFx draws the lead's strike.
        for (int i = 1; i < finisher.slots.length; i++) {
            renderHeroWave(i);
        }
        if (finisher.slots.length > 0) {
            renderStrikeFx();
        }
        // The charge rays are drawn between strikeStart and the peak, and the release effects from
        // the peak on.
        if (elapsed >= finisher.strikeStart && elapsed < finisher.peakTime) {
            renderChargeFx();
        }
        if (elapsed >= finisher.peakTime) {
            renderReleaseFx(center);
        }
    }

    private void renderHeroWave(int slotIndex) {
        FinisherScript.Slot slot = finisher.slots[slotIndex];
        // The arc appears 42 percent of the way through the slot's approach and lasts 0.3 seconds.
        // For example, an approach from 2.0 to 3.0 shows it from 2.42 to 2.72.
        float start = slot.approachStart + (slot.approachEnd - slot.approachStart) * 0.42f;
        float age = elapsed - start;
        if (age < 0 || age > 0.3f) {
            return;
        }
        float fade = 1f - age / 0.3f;
        int color = slot.hero.indexInDisplay();
        // A short arc of light sweeps through the hero's strike point.
        float side = (slotIndex % 2 == 0 ? 1 : -1) * 0.5f;
        float yaw = (float) Math.atan2(-slot.right.x, slot.right.z);
        for (int row = -1; row <= 1; row++) {
            for (int col = 0; col < 9; col++) {
                float t = col / 8f - 0.5f;
                Vector3f p = new Vector3f(slot.hand)
                        .fma(t * 4.5f, slot.right)
                        .add(0, t * 4.5f * side + row * 0.45f - t * t * 2.0f, 0)
                        .fma(0.8f, slot.forward);
                world.blockRenderer.addBox(p.x, p.y, p.z, 0.22f * fade, 0.12f, 0.6f, yaw,
                        BossBase.redOf(color), BossBase.greenOf(color), BossBase.blueOf(color), 2.4f * fade);
            }
        }
    }

    private void renderStrikeFx() {
        FinisherScript.Slot slot = finisher.slots[0];
        // The age is relative to strikeStart and can be negative, which lets some kinds start
        // drawing just before the strike.
        float age = elapsed - finisher.strikeStart;
        BlockBatchRenderer blocks = world.blockRenderer;
        int color = slot.hero.indexInDisplay();
        float red = BossBase.redOf(color), green = BossBase.greenOf(color), blue = BossBase.blueOf(color);
        Vector3f hand = slot.hand;
        Vector3f center = finisher.center;
        switch (slot.kind) {
            case 0 -> {
                // Kind 0 also draws while charging, from 0.341 seconds after windupTime until
                // slamTime. The bolt then starts above the lead hero instead of at the center.
                boolean charging = elapsed >= finisher.windupTime + 0.34100002f
                        && elapsed < finisher.slamTime;
                if (!charging && (age < -0.1f || age > 0.4f)) {
                    return;
                }
                // Jagged bolt from the sky; it flickers above the hero while charging.
                Vector3f start = charging
                        ? focusPoint(0, elapsed, new Vector3f()).add(0, 2.4f, 0)
                        : new Vector3f(center);
                float strength = charging
                        ? 0.5f + 0.5f * (float) Math.abs(Math.sin(elapsed * 40f))
                        : (age < 0 ? 1f : 1f - age / 0.4f);
                Vector3f top = new Vector3f(start).add(0, 60f, 0);
                Vector3f next = new Vector3f();
                for (int i = 0; i < 10; i++) {
                    float frac = (i + 1) / 10f;
                    // The hash includes elapsed * 20, so the bolt's shape changes 20 times a
                    // second. Charging and striking use different offsets so the two bolts do not
                    // match.
                    long hash = ChunkUtil.hash(finisher.seed + i + (charging ? 0 : 99) + (long) (elapsed * 20f));
                    next.set(start).add(
                            (ChunkUtil.unitFloat(hash, 1) - 0.5f) * 4f * (1 - frac),
                            60f * (1 - frac),
                            (ChunkUtil.unitFloat(hash, 2) - 0.5f) * 4f * (1 - frac));
                    // The last point is set exactly to start, so the bolt always ends where it
                    // should, whatever the random offset.
                    if (i == 9) {
                        next.set(start);
                    }
                    blocks.addSegmentDefault(top.x, top.y, top.z, next.x, next.y, next.z,
                            (charging ? 0.18f : 0.4f) * strength + 0.08f, 1.0f, 0.95f, 0.7f, 3f);
                    top.set(next);
                }
            }
            case 1 -> {
                if (age < -0.1f || age > 0.5f) {
                    return;
                }
                // Beam from the origin through the hero's hand, with lines spreading off it.
                float strength = age < 0 ? 1 : 1 - age / 0.5f;
                // A lerp factor of -0.6 extends the point past the hand: hand + 0.6 * (hand -
                // origin).
                Vector3f amp = new Vector3f(hand).lerp(finisher.origin, -0.6f);
                blocks.addSegmentDefault(finisher.origin.x, finisher.origin.y, finisher.origin.z,
                        amp.x, amp.y, amp.z, 0.45f * strength + 0.05f, 0.85f, 0.97f, 1f, 3f * strength);
                for (int i = 0; i < 9; i++) {
                    Vector3f p = new Vector3f(finisher.origin).lerp(hand, i / 8f);
                    float spread = Math.max(0f, age) * (4 + i);
                    blocks.addBox(p.x + slot.right.x * spread, p.y - age * 2f, p.z + slot.right.z * spread,
                            0.12f, 0.02f, 0.6f, i, red, green, blue, 2.0f * strength);
                    blocks.addBox(p.x - slot.right.x * spread, p.y - age * 2f, p.z - slot.right.z * spread,
                            0.12f, 0.02f, 0.6f, -i, red, green, blue, 2.0f * strength);
                }
            }
            case 2 -> {
                // Three slashes in quick succession.
                for (int i = 0; i < 3; i++) {
                    // Three slashes start 0.07 seconds apart, and each fades over 0.35 seconds.
                    float a = age - i * 0.07f;
                    if (a < 0 || a > 0.35f) {
                        continue;
                    }
                    float strength = 1f - a / 0.35f;
                    float side = (i - 1) * 0.6f;
                    for (int row = -1; row <= 1; row++) {
                        for (int col = 0; col < 11; col++) {
                            float t = col / 10f - 0.5f;
                            Vector3f p = new Vector3f(center)
                                    .fma(t * 6f, slot.right)
                                    .add(0, t * 6f * side + row * 0.5f - t * t * 3f, 0)
                                    .fma(1.4f, slot.forward);
                            blocks.addBox(p.x, p.y, p.z, 0.26f * strength, 0.14f, 0.7f,
                                    (float) Math.atan2(-slot.right.x, slot.right.z),
                                    red, green, blue, 2.6f * strength);
                        }
                    }
                }
            }
            case 4 -> {
                if (age < 0 || age > 0.4f) {
                    return;
                }
                // Crossed slashes and an expanding ring of boxes.
                float strength = 1f - age / 0.4f;
                for (int side = -1; side <= 1; side += 2) {
                    for (int col = 0; col < 11; col++) {
                        float t = col / 10f - 0.5f;
                        Vector3f p = new Vector3f(center)
                                .fma(t * 6f, slot.right)
                                .add(0, t * 6f * side * 0.8f, 0)
                                .fma(1.3f, slot.forward);
                        blocks.addBox(p.x, p.y, p.z, 0.24f * strength, 0.24f * strength, 0.8f,
                                (float) Math.atan2(-slot.right.x, slot.right.z) + side * 0.4f,
                                red, green, blue, 2.6f * strength);
                    }
                }
                // 14 boxes spread outward 14 units per second from 0.8, rising 3 per second.
                for (int i = 0; i < 14; i++) {
                    double angle = i * Math.PI / 7.0;
                    float radius = 0.8f + age * 14f;
                    blocks.addBox(center.x + (float) Math.cos(angle) * radius, center.y + age * 3f,
                            center.z + (float) Math.sin(angle) * radius, 0.4f, 0.4f, 0.4f,
                            (float) angle, 0.5f, 1.4f, 0.7f, 2.4f * strength);
                }
            }
            case 5 -> {
                if (age < -0.1f || age > 0.55f) {
                    return;
                }
                // Beam through the hero's hand, then streaks converging from the arena edge.
                float strength = age < 0 ? 1 : 1 - age / 0.55f;
                Vector3f tip = new Vector3f(hand).lerp(finisher.origin, -0.6f);
                blocks.addSegmentDefault(finisher.origin.x, finisher.origin.y, finisher.origin.z,
                        tip.x, tip.y, tip.z, 0.4f * strength + 0.08f, 0.8f, 0.97f, 1.1f, 2.4f * strength);
                if (age >= 0) {
                    float blend = Math.clamp(age / 0.15f, 0f, 1f);
                    for (int i = 0; i < 12; i++) {
                        // The ring angle is offset by the seed modulo 5, so the pattern rotates
                        // differently for each seed.
                        double angle = i * Math.PI / 6.0 + finisher.seed % 5;
                        Vector3f rim = new Vector3f(finisher.heroPos)
                                .add((float) Math.cos(angle) * finisher.radius * 0.6f, 0.1f,
                                        (float) Math.sin(angle) * finisher.radius * 0.6f);
                        Vector3f rimTarget = new Vector3f(rim).lerp(center, blend);
                        blocks.addSegmentDefault(rim.x, rim.y, rim.z, rimTarget.x, rimTarget.y, rimTarget.z,
                                0.45f * strength + 0.1f, 0.85f, 0.97f, 1.1f, 1.8f * strength);
                    }
                }
            }
            case 6 -> {
                if (age < -0.15f || age > 0.5f) {
                    return;
                }
                // Six streaks converging on the boss from below, each ending in a glowing block.
                float blend = Math.clamp((age + 0.15f) / 0.15f, 0f, 1f);
                float strength = age < 0 ? 1 : 1 - age / 0.5f;
                for (int i = 0; i < 6; i++) {
                    double angle = i * Math.PI / 3.0 + finisher.seed % 3;
                    Vector3f rim = new Vector3f(center).add((float) Math.cos(angle) * 14f, -2f,
                            (float) Math.sin(angle) * 14f);
                    Vector3f rimTarget = new Vector3f(rim).lerp(center, blend);
                    blocks.addSegmentDefault(rim.x, rim.y, rim.z, rimTarget.x, rimTarget.y, rimTarget.z,
                            0.35f * strength + 0.05f, red, green, blue, 2f * strength);
                    blocks.addBox(rimTarget.x, rimTarget.y, rimTarget.z, 0.55f, 1.3f, 0.55f, (float) -angle,
                            1.2f, 1.05f, 0.6f, 2.4f * strength);
                }
            }
            default -> {
                if (age < -0.25f || age > 0.5f) {
                    return;
                }
                // Streaks converging on the boss from the arena edge.
                float blend = Math.clamp((age + 0.25f) / 0.25f, 0f, 1f);
                float strength = age < 0 ? 1 : 1 - age / 0.5f;
                for (int i = 0; i < 10; i++) {
                    double angle = i * Math.PI / 5.0 + finisher.seed % 7;
                    Vector3f rim = new Vector3f(finisher.heroPos)
                            .add((float) Math.cos(angle) * finisher.radius * 0.7f, 0.2f,
                                    (float) Math.sin(angle) * finisher.radius * 0.7f);
                    Vector3f rimTarget = new Vector3f(rim).lerp(center, blend);
                    blocks.addSegmentDefault(rim.x, rim.y, rim.z, rimTarget.x, rimTarget.y, rimTarget.z,
                            0.3f * strength + 0.05f, red, green, blue, 2.2f * strength);
                }
            }
        }
        // Slam / kill shockwave as an expanding wall of light.
        if (age >= 0 && age < 0.5f) {
            // The ring grows from radius 1 at 22 units per second; at an age of 0.25 it is 6.5. It
            // fades out by 0.5 seconds.
            float radius = 1f + age * 22f;
            float strength = 1f - age / 0.5f;
            for (int i = 0; i < 20; i++) {
                double angle = i * Math.PI / 10.0;
                blocks.addBox(center.x + (float) Math.cos(angle) * radius, center.y,
                        center.z + (float) Math.sin(angle) * radius, 0.25f, 0.25f, 1.1f,
                        (float) -angle, red, green, blue, 2.2f * strength);
            }
        }
    }

    private void renderChargeFx() {
        // The ramp runs from strikeStart to the peak. Each of the nine rays appears once ramp *
        // 1.6 passes its own random share of 0.6, so the rays come in at different moments.
        float ramp = FinisherScript.smoothstep((elapsed - finisher.strikeStart)
                / (finisher.peakTime - finisher.strikeStart));
        int colorIndex = boss != null ? boss.getBodyColor() : finisher.colorIndex();
        Vector3f center = finisher.center;
        Vector3f dir = finisher.slots.length > 0 ? finisher.slots[0].forward : new Vector3f(0, 0, 1);
        for (int i = 0; i < 9; i++) {
            long hash = ChunkUtil.hash(finisher.seed * 3L + i);
            // The rays spread around the direction opposite the lead's forward. Their pitch is
            // biased upward, and their length grows with intensity.
            double yaw = Math.atan2(-dir.z, -dir.x)
                    + (ChunkUtil.unitFloat(hash, 1) - 0.5f) * Math.PI * 1.5;
            double pitch = (ChunkUtil.unitFloat(hash, 2) - 0.2f) * 1.2f;
            float clamp = Math.clamp(ramp * 1.6f - ChunkUtil.unitFloat(hash, 3) * 0.6f, 0f, 1f);
            if (clamp <= 0f) {
                continue;
            }
            float len = (1.5f + finisher.intensity * 0.4f) * clamp;
            float dx = (float) (Math.cos(yaw) * Math.cos(pitch));
            float dy = (float) Math.sin(pitch);
            float dz = (float) (Math.sin(yaw) * Math.cos(pitch));
            float flicker = 0.8f + 0.2f * (float) Math.sin(elapsed * 50f + i);
            // Each ray is drawn twice: a bright core, and a wider, longer segment tinted with the
            // boss color.
            effects().addSegmentDefault(center.x, center.y, center.z,
                    center.x + dx * len, center.y + dy * len, center.z + dz * len,
                    (0.08f + 0.16f * clamp) * flicker, 1f, 0.97f, 0.88f, 3f);
            effects().addSegmentDefault(center.x, center.y, center.z,
                    center.x + dx * len * 1.1f, center.y + dy * len * 1.1f, center.z + dz * len * 1.1f,
                    (0.18f + 0.26f * clamp) * flicker,
                    BossBase.redOf(colorIndex), BossBase.greenOf(colorIndex), BossBase.blueOf(colorIndex), 1.4f);
        }
        float pulse = 0.5f + 0.8f * ramp + 0.1f * (float) Math.sin(elapsed * 40f);
        effects().addBoxTextured(
                center.x, center.y, center.z, pulse, pulse, pulse,
                elapsed * 4f, elapsed * 3f, 1.2f, 1.15f, 1.05f, 3f);
    }

    /**
     * Returns the same batch renderer used everywhere else in this file.
     */
    private BlockBatchRenderer effects() {
        return world.blockRenderer;
    }

    private void renderReleaseFx(Vector3f center) {
        BlockBatchRenderer blocks = world.blockRenderer;
        float age = elapsed - finisher.peakTime;
        int colorIndex = finisher.colorIndex();
        // Expanding dome of light rings over the boss.
        float ramp = Math.min(1f, age / 0.95f);
        float radius = 2f + (finisher.intensity * 3.5f + 24f) * (1f - (float) Math.pow(2, -7f * ramp));
        float fade = 1f - ramp;
        if (fade > 0.01f) {
            for (int i = 0; i < 9; i++) {
                // Nine rings at angles 0 to 80 degrees in 10-degree steps. Each ring's radius is
                // the cosine and its height the sine times 0.85, and it uses at least 8 segments,
                // up to 48 at the base.
                double angle = i * Math.PI / 18.0;
                float ringX = (float) Math.cos(angle) * radius;
                float ringY = finisher.heroPos.y + (float) Math.sin(angle) * radius * 0.85f;
                int segs = Math.max(8, (int) (48 * Math.cos(angle)));
                float segLen = (float) (Math.PI * 2 * ringX / segs) * 0.92f;
                float thick = 0.18f + radius * 0.012f;
                int tint = i % 3 == 1 ? colorIndex : 0xffffff;
                for (int j = 0; j < segs; j++) {
                    double arc = j * Math.PI * 2 / segs + i * 0.2;
                    blocks.addBoxTextured(
                            center.x + (float) Math.cos(arc) * ringX, ringY,
                            center.z + (float) Math.sin(arc) * ringX,
                            thick, thick, segLen, (float) arc,
                            0, BossBase.redOf(tint), BossBase.greenOf(tint), BossBase.blueOf(tint), 3f * fade);
                }
            }
            // Rising light pillar.
            float beamW = 3.5f * fade + 0.3f;
            blocks.addBox(center.x, center.y + 70f, center.z, beamW, 140f, beamW,
                    age * 2f, 1f, 0.98f, 0.9f, 3.5f * fade);
            blocks.addBox(center.x, center.y + 70f, center.z, beamW * 1.8f, 140f, beamW * 1.8f,
                    -age * 1.5f, BossBase.redOf(colorIndex), BossBase.greenOf(colorIndex), BossBase.blueOf(colorIndex),
                    1.5f * fade);
        }
        // Staggered shockwave rings racing out across the surface.
        for (int i = 0; i < 3; i++) {
            float a = age - i * 0.12f;
            if (a < 0 || a > 1.1f) {
                continue;
            }
            float ringR = 3f + a * (48 + i * 10);
            emitHaloRing(finisher.heroPos, ringR, 56, 0.9f + ringR * 0.02f,
                    i == 1 ? colorIndex : 0xfff4dc, 2.4f * (1f - a / 1.1f), i);
        }
        // Ground blocks thrown up as the shockwave passes.
        if (age < 1.6f) {
            // 150 debris positions hashed from the seed. The square root spreads them evenly over
            // the area instead of bunching them near the center.
            for (int i = 0; i < 150; i++) {
                long hash = ChunkUtil.hash(finisher.seed * 7L + i);
                float angle = ChunkUtil.unitFloat(hash, 1) * 6.2832f;
                float dist = 4f + (float) Math.sqrt(ChunkUtil.unitFloat(hash, 2)) * (finisher.radius + 22f);
                float px = finisher.heroPos.x + (float) Math.cos(angle) * dist;
                float pz = finisher.heroPos.z + (float) Math.sin(angle) * dist;
                // The wave front moves at 60 units per second. For example, a block 30 units out
                // starts to rise at an age of 0.5 and stays visible for 1.1 seconds.
                float delay = age - dist / 60f;
                if (delay < 0 || delay > 1.1f) {
                    continue;
                }
                float groundY = world.world.surfaceHeight(px, pz);
                // Places with no surface, and block ids outside 1 to 81 or without colors, are
                // skipped.
                if (groundY < -100f) {
                    continue;
                }
                int blockId = world.world.blockAt(px, groundY - 0.2f, pz);
                if (blockId <= 0 || blockId >= 82 || TileTypes.tileColors[blockId] == null) {
                    continue;
                }
                int[] textureSide = TileTypes.tileColors[blockId];
                float spread = delay * (3f + 5f * ChunkUtil.unitFloat(hash, 3));
                float fade2 = 0.5f * (1f - delay / 1.1f);
                float glow = Math.min(1f, delay * 1.4f);
                blocks.putVoxel(px, groundY + spread, pz, fade2, fade2, fade2,
                        delay * 6f + i, delay * 4f, 0f,
                        1f + glow * 1.5f, 1f + glow * 1.3f, 1f + glow, glow * 2f,
                        textureSide[1], textureSide[0], textureSide[2], textureSide[1]);
            }
        }
    }

    private void emitHaloRing(Vector3f center, float radius, int count, float width, int color, float alpha, float phase) {
        // Each box sits on the ground found by searching from 4 above the center. If the ground is
        // more than 8 below the center, the box is placed at the center's height instead.
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2 / count + phase;
            float x = center.x + (float) Math.cos(angle) * radius;
            float z = center.z + (float) Math.sin(angle) * radius;
            float y = world.world.groundY(x, center.y + 4f, z) + 0.09f;
            if (y < center.y - 8f) {
                y = center.y + 0.09f;
            }
            world.blockRenderer.addBox(x, y, z, width, 0.08f, width * 2.2f, (float) angle,
                    BossBase.redOf(color), BossBase.greenOf(color), BossBase.blueOf(color), alpha);
        }
    }

    void handleOverlayCues() {
        // Until the peak, queues a colored point light at the center that brightens at
        // strikeStart, plus a second light above the lead hero during the windup.
        if (finisher == null) {
            return;
        }
        Vector3f center = finisher.center;
        if (elapsed < finisher.peakTime) {
            float strength = elapsed < finisher.strikeStart ? 0.4f : 1f;
            SparkField.queueTintedPoint(center.x, center.y, center.z,
                    10f + 10f * strength,
                    elapsed < finisher.strikeStart ? finisher.colorIndex() : 0xfff4dc,
                    2.5f + 3f * strength);
            if (finisher.slots.length > 0 && elapsed >= finisher.windupTime && elapsed < finisher.strikeStart) {
                focusPoint(0, elapsed, tmpPosA).add(0, 2f, 0);
                SparkField.queueTintedPoint(tmpPosA.x, tmpPosA.y, tmpPosA.z, 8f, finisher.colorIndex(), 3f);
            }
        }
    }

    void drawOverlay(Canvas canvas, float scale) {
        if (finisher == null) {
            return;
        }
        float width = world.width;
        float height = world.height;
        // Cinema bars slide in around the action.
        float barHeight = height * 0.105f * FinisherScript.smoothstep(elapsed / 0.2f)
                * (1f - (elapsed > finisher.endTime ? FinisherScript.smoothstep((elapsed - finisher.endTime) / 0.45f) : 0f));
        canvas.fillRect(0, 0, width, barHeight, 0x000000, 1f);
        canvas.fillRect(0, height - barHeight, width, barHeight, 0x000000, 1f);
        int color = finisher.colorIndex();
        // Speed lines radiating from the boss while the finisher builds and just after the kill.
        float flashStrength = elapsed < finisher.windupTime ? 0f
                : elapsed < finisher.strikeStart
                ? 0.25f * FinisherScript.smoothstep((elapsed - finisher.windupTime) / 0.62f)
                : elapsed < finisher.peakTime ? 0.6f
                : Math.max(0f, 0.8f - (elapsed - finisher.peakTime) * 1.6f);
        // The lines are only drawn when the center projects in front of the camera. Their
        // placement is hashed from the seed, so it stays the same from frame to frame.
        if (flashStrength > 0.01f && projectToScreen(finisher.center)) {
            float sx = tmpClipPos.x;
            float sy = tmpClipPos.y;
            for (int i = 0; i < 14; i++) {
                long hash = ChunkUtil.hash(finisher.seed + i * 91);
                double angle = ChunkUtil.unitFloat(hash, 1) * Math.PI * 2 + elapsed * 0.2;
                float len = width * (0.35f + 0.5f * ChunkUtil.unitFloat(hash, 2));
                float reach = 30f * scale + ChunkUtil.unitFloat(hash, 3) * 80f * scale;
                float x0 = sx + (float) Math.cos(angle) * reach, y0 = sy + (float) Math.sin(angle) * reach;
                canvas.drawLine(x0, y0, x0 + (float) Math.cos(angle) * len, y0 + (float) Math.sin(angle) * len,
                        (1f + 2f * ChunkUtil.unitFloat(hash, 4)) * scale, i % 3 == 0 ? 0xffffff : color,
                        flashStrength * (0.35f + 0.4f * ChunkUtil.unitFloat(hash, 5)));
            }
        }
        // Finisher title: scales in with an underline that grows from the middle.
        if (elapsed >= finisher.followTime && elapsed < finisher.peakTime + 0.05f) {
            float t = elapsed - finisher.followTime;
            String name = Localization.translate(finisher.nameKey());
            float glow = KillFeed.easeOut(KillFeed.progress(t, 0f, 0.08f));
            float fontSize = canvas.drawTextAt(name, 92f * scale, width * 0.8f, 1, 0.2f)
                    * KillFeed.lerp(1.25f, 1f, KillFeed.easeOutExpo(KillFeed.progress(t, 0f, 0.3f)));
            float shadowOffset = 0.34f - 0.12f * KillFeed.easeOutExpo(KillFeed.progress(t, 0f, 0.5f));
            float textWidth = canvas.measureText(name, fontSize, 1, shadowOffset);
            float textY = height * 0.3f - fontSize * 0.5f;
            canvas.drawTextShadowed(name, width / 2f - textWidth / 2f, textY, fontSize, glow * 0.85f, 1, shadowOffset);
            canvas.drawTextOutlined(name, width / 2f - textWidth / 2f, textY, fontSize, 0xffffff,
                    Canvas.lerpColor(color, 0xffffff, 0.35f), glow, shadowOffset);
            float barWidth = Math.max(textWidth * 0.45f, 80f * scale)
                    * KillFeed.easeOutExpo(KillFeed.progress(t, 0.05f, 0.3f));
            float barY = textY + fontSize * 1.08f;
            float barH = Math.max(1.5f, 2.2f * scale);
            // The underline is two bars that grow out from the middle. Each is brightest at the
            // center and fades to nothing at its outer end.
            canvas.drawBar(width / 2f - barWidth, barY, barWidth, barH, color, 0f, color, glow);
            canvas.drawBar(width / 2f, barY, barWidth, barH, color, glow, color, 0f);
        }
        float sinceStrike = elapsed - finisher.strikeStart;
        // A white flash at the strike holds at 0.75 for 0.04 seconds, then fades over 0.16
        // seconds.
        if (sinceStrike >= 0 && sinceStrike < 0.2f) {
            canvas.fillRect(0, 0, width, height, 0xffffff,
                    (sinceStrike < 0.04f ? 0.75f : 0.75f * (1f - (sinceStrike - 0.04f) / 0.16f)) * overlayAlpha());
        }
        float sincePeak = elapsed - finisher.peakTime;
        if (sincePeak >= 0 && sincePeak < 0.5f) {
            // A full white flash at the peak holds for 0.07 seconds, then fades from 0.9 over 0.43
            // seconds. Both flashes drop to a quarter when reduced flashing is on.
            canvas.fillRect(0, 0, width, height, 0xffffff,
                    (sincePeak < 0.07f ? 1f : Math.max(0f, 1f - (sincePeak - 0.07f) / 0.43f) * 0.9f) * overlayAlpha());
        }
        // The hint is shown during the same window in which handleSkipInput accepts a skip. It is
        // raised by 30 * scale when the bars are too thin to hold it.
        if (elapsed > 0.4f && elapsed < finisher.peakTime - 0.15f) {
            String hint = Localization.translate("ctl.skip");
            float hintSize = 13f * scale;
            KeyRenderer.drawKeyCaptionRight(canvas, GLFW.GLFW_KEY_SPACE, hint,
                    width - 28f * scale,
                    height - barHeight + (barHeight - hintSize) * 0.5f
                            - (barHeight < hintSize * 2f ? 30f * scale : 0f),
                    hintSize, 0xe8dcc0, 0.75f);
        }
    }

    void drawPrompt(Canvas canvas, float scale, float x, float y) {
        // The prompt is drawn only while playing and not paused, with no finisher running and a
        // living active boss whose state is 2.
        if (finisher != null || world.state != Game.GameState.PLAYING || world.paused
                || !world.boss.active || world.boss.activeBoss == null
                || world.boss.activeBoss.getState() != 2 || world.boss.activeBoss.dead) {
            return;
        }
        float pulse = 0.65f + 0.35f * (float) Math.abs(Math.sin(world.time * 6f));
        // In range, it shows the melee key binding with a pulsing label in the boss color.
        // Otherwise it shows a smaller hint at the layout's smoothed position and reserves 16 *
        // scale of space there.
        if (world.boss.inRange(world.localPlayer.eyePosition(tmpPosA))) {
            KeyRenderer.drawBindingLabel(canvas, world.input, KeyBinding.MELEE,
                    Localization.translate("fin.prompt"),
                    x, y - 104f * scale, 20f * scale,
                    world.boss.activeBoss.bossType.color, pulse);
        } else {
            float current = world.hud.layout.smoothedOffset(HudLayout.HudElement.BOSS_PROMPT);
            world.hud.layout.addOffset(HudLayout.HudElement.BOSS_PROMPT, 16f * scale);
            canvas.drawText(Localization.translate("fin.prompt_far"),
                    x, current, 14f * scale,
                    Canvas.lerpColor(world.boss.activeBoss.bossType.color, 0xffffff, 0.35f),
                    0.75f + 0.25f * pulse, 1, 0.3f);
        }
    }

    private float overlayAlpha() {
        // Scales both full-screen flashes to a quarter when reduced flashing is on.
        return world.settings.hud.reduceFlashing ? 0.25f : 1f;
    }

    private boolean projectToScreen(Vector3f point) {
        // Projects the point into clip space and converts it to pixels, with y flipped so that 0
        // is the top. For example, a normalized x of 0 maps to width / 2. A w of 0.1 or less means
        // the point is behind or too close to the camera, and the method returns false.
        tmpClipPos.set(point.x, point.y, point.z, 1f);
        world.viewProj.transform(tmpClipPos);
        if (tmpClipPos.w <= 0.1f) {
            return false;
        }
        tmpClipPos.x = (tmpClipPos.x / tmpClipPos.w + 1f) / 2f * world.width;
        tmpClipPos.y = (1f - tmpClipPos.y / tmpClipPos.w) / 2f * world.height;
        return true;
    }

    String describe() {
        // Short debug text with the elapsed time, or an empty string when no finisher is running.
        return finisher == null ? "" : String.format(Locale.ROOT, "fin %.2f", elapsed);
    }

    // The boss's facing as the yaw the finisher script and its packet carry
    /** Yaw of the boss's facing vector, atan2(x, -z) as everywhere else. */
    private static float bossYaw(BossBase boss) {
        return (float) Math.atan2(boss.facing.x, -boss.facing.z);
    }
}
