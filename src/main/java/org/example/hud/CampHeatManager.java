/*
 * Tracks how long each player stays within a small area, turns that dwell time into heat stages,
 * and at the top stage repeatedly launches the player away while drawing ground effects around the
 * spot. On the host or offline side, update feeds one HeatState per player from positions and
 * terrain probes, raises stages and calls triggerEruption. sendCampState then copies every
 * positive stage into the CampVisual map and broadcasts it. Remote clients fill the same map
 * through readCampState. tickVisuals, renderAll, spawnGlow and drawNotice read only CampVisual
 * entries, so host and client draw from the same data. reset clears the per-round maps.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.World;
import org.joml.Vector3f;

final class CampHeatManager {
    /**
     * Horizontal and vertical leash around the anchor: the LOW pair applies below stage 3, the
     * HIGH pair once a player has reached stage 3.
     */
    static final float NEAR_DIST_LOW = 5;
    static final float NEAR_DY_LOW = 3f;
    static final float NEAR_DIST_HIGH = 8;
    static final float NEAR_DY_HIGH = 5;
    /**
     * Heat thresholds for stages 1, 2 and 3, in seconds of standing still, where dug-in time
     * counts double. The CC set is used in pvpMode, and both sets are multiplied by SCALE below.
     */
    static final float[] HEAT_STAGES_NORMAL = {15f, 25f, 35f};
    static final float[] HEAT_STAGES_CC = {20f, 30f, 40f};
    static final float HEAT_STAGE_RESET = 2.0f;
    /**
     * Fraction of heat kept when a player below stage 3 leaves the leash, so 20 heat drops to 7.
     */
    static final float HEAT_DECAY = 0.35f;
    /**
     * Seconds added to the cool timer after each damage pulse at stage 3.
     */
    static final float HEAT_STEP = 0.5f;
    /**
     * Base for two derived timers: the 0.5 s cool timer set on a stage change and the 0.25 s gap
     * between camp-state packets.
     */
    static final float HEAT_MIN_STEP = 2.0f;
    static final float STAGE_RADIUS = 3.5f;
    /**
     * Seconds at stage 3 after which the pulse radius stops growing.
     */
    static final float HEAT_FULL = 12f;
    /**
     * Seconds between launches while a player stays at stage 3.
     */
    static final float ERUPT_INTERVAL = 2.6f;
    static final int PACKET_CAMP_STAGE = 75;
    static final int PACKET_PAUSE = 78;
    /**
     * Log output is on when the system property is true or the test bot is enabled; logCamp sends
     * to the bot log first.
     */
    private static final boolean CAMP_LOG = Boolean.getBoolean("cragnarok.campLog") || MpTestBot.mpTestEnabled;
    private static final boolean CAMP_DEBUG = Boolean.getBoolean("cragnarok.campDebug");
    private final Game world;
    /**
     * Fixed seed, so the same sequence of calls gives the same particle scatter on every run.
     */
    private final Random random = new Random(1249L);

    /**
     * Per-player record kept only where heat is computed. anchor marks where the current stay
     * began, elapsed counts time at stage 3 since the last leash break, and lookDir holds the most
     * open direction from the last terrain probe.
     */
    private static final class HeatState {
        final Vector3f anchor = new Vector3f();
        float heat, coolTimer, eruptTimer, elapsed, dugCheckTimer, depth;
        int stage, eruptCount;
        boolean dugIn, anchored;
        final Vector3f lookDir = new Vector3f(1, 0, 0);
    }

    /**
     * Render-side state of one camp. The three blends ease between 0 and 1 toward targets set in
     * tickVisuals. sinceErupt starts at 9, so a new entry shows no eruption flash.
     */
    static final class CampVisual {
        final int id;
        int stage, eruptCount, lastEruptCount;
        final Vector3f position = new Vector3f();
        float intensity;
        boolean dugIn;
        float flameBlend, emberBlend, ravenBlend, age;
        float sinceErupt = 9f;

        CampVisual(int id) {
            this.id = id;
        }
    }

    /**
     * Insertion order is kept, so packets and shelterTarget visit players in the order their heat
     * began.
     */
    private final Map<Integer, HeatState> heatStates = new LinkedHashMap<>();
    private final Map<Integer, CampVisual> visuals = new LinkedHashMap<>();
    /**
     * Remote player ids listed here are never treated as near in updateHeat; the local player is
     * not checked against this set.
     */
    private final Set<Integer> shelteredIds = new HashSet<>();
    private float packetTimer, ravenTimer;
    private boolean pausedSent, wasActive = true;
    private int lastStage;
    private String noticeText = "";
    private int noticeColor;
    /**
     * Starts past the 2.8 s notice duration, so nothing shows until setNotice sets it to zero.
     */
    private float noticeTimer = 99f;

    CampHeatManager(Game world) {
        this.world = world;
    }

    /**
     * If any condition fails while update is active, update clears all heat, so opening chat
     * resets every player's stage.
     */
    boolean canCamp() {
        return world.settings.antiCamp && !world.chat.isOpen() && !world.camera.isCutscene() && world.state == Game.GameState.PLAYING;
    }

    /**
     * Read once at class load, with a default of 1; a value of 0.5 would give normal thresholds of
     * 7.5, 12.5 and 17.5.
     */
    private static final float SCALE = Float.parseFloat(System.getProperty("cragnarok.campScale", "1"));
    private static final float[] HEAT_STAGES_ACTIVE = scaleStages(HEAT_STAGES_NORMAL);
    private static final float[] HEAT_STAGES_CC_SCALED = scaleStages(HEAT_STAGES_CC);
    private int pvpCounter;
    private boolean pvpActive;

    /**
     * Works on a clone, so the base arrays keep their unscaled values.
     */
    private static float[] scaleStages(float[] stages) {
        float[] scaled = stages.clone();
        for (int i = 0; i < scaled.length; i++) {
            scaled[i] *= SCALE;
        }
        return scaled;
    }

    private float[] activeStages() {
        return world.pvpMode ? HEAT_STAGES_CC_SCALED : HEAT_STAGES_ACTIVE;
    }

    /**
     * Heat is computed only on the side that owns the game: offline while PLAYING, or in a session
     * that is not remote, is joined and is outside the lobby. Remote clients only report their
     * pause flag. Every caller ticks visuals.
     */
    void update(float dt) {
        MultiplayerSession session = world.session;
        boolean active = session == null ? world.state == Game.GameState.PLAYING : !session.remote && session.joined && !session.inLobby;
        if (active && canCamp() && hasCampers()) {
            updateHeat(dt);
        } else if (active) {
            heatStates.clear();
        }
        if (active) {
            sendCampState(dt);
        }
        if (session != null && session.remote) {
            syncPause();
        }
        tickVisuals(dt);
    }

    /**
     * Returns false during the lobby, during the tally screen, or when the session has no players.
     * Otherwise heat runs in pvpMode, when hosting, or while any player still has a heat record.
     */
    private boolean hasCampers() {
        if (world.session != null && (world.session.inLobby || world.session.worldState.showingTally)) {
            return false;
        }
        if (world.session != null && world.session.players.isEmpty()) {
            return false;
        }
        return world.pvpMode || world.isHosting() || !heatStates.isEmpty();
    }

    private void updateHeat(float dt) {
        MultiplayerSession session = world.session;
        int localId = world.localId();
        // The local player counts as near only while alive, in PLAYING state and with input not
        // captured.
        updatePlayer(localId, world.state == Game.GameState.PLAYING
                        && world.localPlayer.health > 0f
                        && !world.localPlayer.isDead()
                        && !world.input.isCaptured(),
                world.localPlayer.position, dt);
        if (session != null) {
            for (RemotePlayer rp : session.players.values()) {
                // A remote player counts as near when alive, not currently able to act, and not
                // sheltered.
                boolean near = rp.alive && rp.isAlive()
                        && !rp.canAct()
                        && !shelteredIds.contains(rp.playerId);
                updatePlayer(rp.playerId, near, rp.position, dt);
            }
        }
        if (session != null) {
            // Drops records of players who left the session, while keeping the local id, which is
            // never in the players map.
            heatStates.keySet().removeIf(id -> id != localId && !session.players.containsKey(id));
        }
    }

    /**
     * Runs once per frame for each player. Heat grows while the player stays within the leash of
     * the anchor and falls or resets when they leave it. The resulting stage drives logging, voice
     * cues and eruptions.
     */
    private void updatePlayer(int id, boolean near, Vector3f feet, float dt) {
        HeatState heat = heatStates.get(id);
        if (!near) {
            if (heat != null) {
                // A player who is not near keeps frozen heat unless dead. For the local player
                // that means no health or DEAD state; for a remote player it means isPlayerDugIn
                // returns false.
                boolean dead = id == world.localId()
                        ? world.localPlayer.health <= 0f || world.state == Game.GameState.DEAD
                        : !isPlayerDugIn(id);
                if (dead) {
                    heatStates.remove(id);
                }
            }
            return;
        }
        if (heat == null) {
            heatStates.put(id, heat = new HeatState());
        }
        // The first near frame fixes the anchor at the feet; later frames measure movement from
        // this point.
        if (!heat.anchored) {
            heat.anchored = true;
            heat.anchor.set(feet);
        }
        // Distance on the ground plane only, so jumping is judged separately through dy.
        float dh = (float) Math.hypot(feet.x - heat.anchor.x, feet.z - heat.anchor.z);
        float dy = Math.abs(feet.y - heat.anchor.y);
        boolean looter = heat.stage >= 3;
        // Prints when gameTime*2 crosses a whole number, which is about twice per second.
        if (CAMP_DEBUG && (int) (world.gameTime * 2f) != (int) ((world.gameTime - dt) * 2f)) {
            System.out.printf(Locale.ROOT, "campdbg id=%d heat=%.1f stage=%d dh=%.1f dy=%.1f dug=%b feet=%.1f,%.1f,%.1f%n",
                    id, heat.heat, heat.stage, dh, dy, heat.dugIn, feet.x, feet.y, feet.z);
        }
        if (dh > (looter ? NEAR_DIST_HIGH : NEAR_DIST_LOW) || dy > (looter ? NEAR_DY_HIGH : NEAR_DY_LOW)) {
            // Leaving the leash at stage 3 wipes heat to 0. Below stage 3 it keeps 35%. Either way
            // the anchor moves to the new position.
            heat.heat = looter ? 0f : heat.heat * HEAT_DECAY;
            heat.anchor.set(feet);
            heat.dugCheckTimer = 0f;
            heat.elapsed = 0f;
        } else {
            heat.dugCheckTimer -= dt;
            // Terrain probes run at most every 0.5 s, and dugIn keeps its last result in between.
            if (heat.dugCheckTimer <= 0f) {
                heat.dugCheckTimer = 0.5f;
                heat.dugIn = computeDugIn(heat, feet);
            }
            // Dug-in players heat twice as fast, so with normal stages and SCALE 1 they reach
            // stage 1 after 7.5 s instead of 15 s.
            heat.heat += dt * (heat.dugIn ? 2f : 1f);
        }
        float[] stages = activeStages();
        // Picks the highest threshold reached; with normal stages, 27 heat gives stage 2.
        int stage = heat.heat >= stages[2] ? 3 : heat.heat >= stages[1] ? 2 : heat.heat >= stages[0] ? 1 : 0;
        if (stage != heat.stage) {
            logCamp(String.format(Locale.ROOT, "camp stage=%d player=%s heat=%.1f dug=%b depth=%.1f",
                    stage, world.playerName(id), heat.heat, heat.dugIn, heat.depth));
            // Voice cues play only when rising to stage 1 or higher, keyed by stage and by player
            // (self versus p plus id).
            if (stage >= 1 && stage > heat.stage) {
                world.voice.play("camp" + stage + "-" + (id == world.localId() ? "self" : "p" + id), 40);
            }
            heat.stage = stage;
            // A new stage gives the first damage pulse 0.5 s of delay and the first launch 1.2 s.
            heat.coolTimer = HEAT_MIN_STEP * 0.25f;
            heat.eruptTimer = 1.2f;
        }
        if (stage >= 3) {
            triggerEruption(id, heat, feet, dt);
        }
    }

    private static void logCamp(String s) {
        if (MpTestBot.mpTestEnabled) MpTestBot.log(s);
        else if (CAMP_LOG) System.out.println(s);
    }

    /**
     * True only for a remote player present in the session who reports alive; with no session it
     * is false.
     */
    private boolean isPlayerDugIn(int id) {
        RemotePlayer rp = world.session == null ? null : world.session.getPlayer(id);
        return rp != null && rp.isAlive();
    }

    // Probes eight horizontal directions for walls and raised ground; also records the best escape direction.
    private boolean computeDugIn(HeatState heat, Vector3f feet) {
        World terrain = world.terrain;
        float eye = feet.y + 1.0f;
        int solid = 0, open = 0;
        float best = -1f, depth = 0f;
        for (int i = 0; i < 8; i++) {
            // Directions run every 45 degrees starting along +x.
            double a = i * Math.PI / 4.0;
            float dx = (float) Math.cos(a), dz = (float) Math.sin(a);
            // Horizontal ray at eye height; a hit within 3.2 units counts as a wall in that
            // direction.
            World.RayHit hit = terrain.raycast(feet.x, eye, feet.z, dx, 0.0, dz, 3.2f);
            float d = hit == null ? 3.2f : (float) hit.distance();
            if (hit != null) solid++;
            // Ground height 3.5 units out, searched from 4 units above the feet; 1.4 or more above
            // the feet counts toward a hole.
            float groundDy = terrain.surfaceY(feet.x + dx * STAGE_RADIUS, feet.y + 4f, feet.z + dz * STAGE_RADIUS) - feet.y;
            if (groundDy >= 1.4f) open++;
            depth = Math.max(depth, Math.min(groundDy, 5f));
            // Favours long free rays and penalises raised ground, 0.3 per unit, so lookDir points
            // toward the easiest way out.
            float score = d - Math.max(0f, groundDy) * 0.3f;
            if (score > best) {
                best = score;
                heat.lookDir.set(dx, 0f, dz);
            }
        }
        // Any solid block within 8 units above head height counts as a roof.
        boolean ceiling = terrain.raycast(feet.x, feet.y + 1.9f, feet.z, 0.0, 1.0, 0.0, 8.0) != null;
        boolean hole = open >= 6;
        heat.depth = hole ? depth : 0f;
        // Dug in with five or more walls, a roof, or raised ground on at least six of the eight
        // sides; depth is kept only in the hole case and raises launch lift.
        return solid >= 5 || ceiling || hole;
    }

    /**
     * Called every frame at stage 3. Two timers run here: the cool timer gives a damage pulse
     * whose radius grows with elapsed time, and the erupt timer gives a launch every
     * ERUPT_INTERVAL. Both can fire in the same call.
     */
    private void triggerEruption(int id, HeatState heat, Vector3f feet, float dt) {
        heat.elapsed += dt;
        heat.coolTimer -= dt;
        heat.eruptTimer -= dt;
        boolean eruption = heat.eruptTimer <= 0f;
        // Nothing to do until one of the two timers expires.
        if (!eruption && heat.coolTimer > 0f) return;
        float eruptionRadius = 0f;
        if (heat.coolTimer <= 0f) {
            heat.coolTimer += HEAT_STEP;
            // Radius grows from 2.0 to 3.5 over HEAT_FULL seconds; at 6 s elapsed it is 2.75.
            eruptionRadius = 2.0f + 1.5f * Math.min(1.0f, heat.elapsed / HEAT_FULL);
        }
        Vector3f velocity = new Vector3f();
        // On a launch without an expired cool timer the radius stays 0, so the call carries only
        // the velocity.
        if (eruption) {
            heat.eruptTimer = ERUPT_INTERVAL;
            heat.eruptCount++;
            Vector3f away = new Vector3f(feet).sub(heat.anchor).setComponent(1, 0f);
            // When the player stands within 0.5 units of the anchor, the direction comes from
            // lookDir.
            if (away.lengthSquared() < 0.25f) away.set(heat.lookDir);
            away.normalize();
            // Lift grows with gravity and hole depth, capped at 17; with gravity 2 and depth 0 it
            // is sqrt(144) = 12.
            float lift = (float) Math.min(17.0, Math.sqrt(60f * world.terrain.physics.gravity * (1.2f + heat.depth)));
            velocity.set(away.x * 7f, lift, away.z * 7f);
            world.playSound(Effects.SoundEvent.HEL_ERUPT, feet, 0.8f, 1.0f);
            // Zeroing packetTimer lets the new erupt count go out on the next sendCampState
            // without waiting.
            resetWarmth();
        }
        // Temporarily swap the game's override fields for the launch, then restore them.
        int sa = world.hitCause, sb = world.attackType, sc = world.attackerId;
        RemotePlayer so = world.caster;
        try {
            world.hitCause = 105;
            world.attackType = 66;
            world.attackerId = -1;
            world.caster = null;
            world.combat.applyDamageTo(id, eruptionRadius, velocity, -1, new Vector3f(heat.anchor));
        } finally {
            world.hitCause = sa;
            world.attackType = sb;
            world.attackerId = sc;
            world.caster = so;
        }
    }

    /**
     * Adding an id twice or removing an absent id has no further effect.
     */
    void setSheltered(int id, boolean sheltered) {
        if (sheltered) shelteredIds.add(id);
        else shelteredIds.remove(id);
    }

    /**
     * Remote clients broadcast their paused or menu state only when it changes, and only while
     * joined.
     */
    private void syncPause() {
        boolean off = world.state == Game.GameState.PAUSED || world.state == Game.GameState.MENU;
        if (off == pausedSent || !world.session.joined) return;
        pausedSent = off;
        world.session.broadcast(new PacketCodec.PacketWriter(PACKET_PAUSE).writeBoolean(off));
    }

    private void resetWarmth() {
        packetTimer = 0f;
    }

    /**
     * First mirrors heat into CampVisual entries locally, so the owning side can draw without
     * packets. Then, during an active round in a session, sends the positive stages at most every
     * 0.25 s.
     */
    private void sendCampState(float dt) {
        for (Map.Entry<Integer, HeatState> e : heatStates.entrySet()) {
            HeatState hs = e.getValue();
            if (hs.stage <= 0) continue;
            CampVisual v = getOrCreateVisual(e.getKey());
            v.stage = hs.stage;
            v.position.set(hs.anchor);
            v.dugIn = hs.dugIn;
            v.eruptCount = hs.eruptCount;
            float[] cs = activeStages();
            // Intensity is heat relative to the stage-3 threshold, so at 35 of 35 it is 1, and
            // extra heat is clamped.
            v.intensity = Math.clamp(hs.heat / cs[2], 0f, 1f);
        }
        // Visuals with no positive heat record drop to stage 0 and fade out in tickVisuals.
        for (CampVisual v : visuals.values()) {
            HeatState hs = heatStates.get(v.id);
            if (hs == null || hs.stage <= 0) v.stage = 0;
        }
        if (world.session == null || !world.isRoundActive()) return;
        packetTimer -= dt;
        int active = 0;
        for (HeatState hs : heatStates.values()) if (hs.stage > 0) active++;
        // wasActive holds whether the last packet sent was empty. When camping ends, one packet
        // with count 0 goes out to clear clients, and later empty packets are skipped. reset sets
        // it false, so one empty packet follows a reset.
        if (active == 0 && wasActive) return;
        if (packetTimer > 0f) return;
        packetTimer = HEAT_MIN_STEP * 0.125f;
        // Layout per entry: id, stage, anchor, intensity scaled to 0-255, dugIn flag, and erupt
        // count masked to 7 bits. readCampState reads the same order.
        PacketCodec.PacketWriter w = new PacketCodec.PacketWriter(PACKET_CAMP_STAGE).writeByte(active);
        for (Map.Entry<Integer, HeatState> e : heatStates.entrySet()) {
            HeatState hs = e.getValue();
            if (hs.stage <= 0) continue;
            w.writeByte(e.getKey())
                    .writeByte(hs.stage)
                    .writeVector3f(hs.anchor)
                    .writeByte(Math.round(Math.clamp(hs.heat / activeStages()[2], 0f, 1f) * 255f))
                    .writeBoolean(hs.dugIn)
                    .writeByte(hs.eruptCount & 0x7F);
        }
        world.session.sendPacket(w);
        wasActive = active == 0;
    }

    /**
     * Reads the packet written by sendCampState. Ids, counts and stages travel as single bytes and
     * are read back unsigned. Any visual not listed in the packet is set to stage 0, so an empty
     * packet fades every camp.
     */
    void readCampState(PacketCodec.PacketReader r) {
        int count = r.readUnsignedByte();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int id = r.readUnsignedByte(), stage = r.readUnsignedByte();
            Vector3f pos = r.readVector3f();
            float intensity = r.readUnsignedByte() / 255f;
            boolean dug = r.readBoolean();
            int erupts = r.readUnsignedByte();
            CampVisual v = getOrCreateVisual(id);
            v.stage = stage;
            v.position.set(pos);
            v.intensity = intensity;
            v.dugIn = dug;
            v.eruptCount = erupts;
            seen.add(id);
        }
        for (CampVisual v : visuals.values()) {
            if (!seen.contains(v.id)) v.stage = 0;
        }
    }

    /**
     * Creates entries on demand; tickVisuals is where they are removed.
     */
    private CampVisual getOrCreateVisual(int id) {
        return visuals.computeIfAbsent(id, CampVisual::new);
    }

    /**
     * Clears heat, visuals and shelter marks between rounds. lastStage 0 keeps a stale notice from
     * firing, and noticeTimer 99 hides any notice still showing.
     */
    void reset() {
        heatStates.clear();
        visuals.clear();
        shelteredIds.clear();
        wasActive = false;
        packetTimer = 0f;
        lastStage = 0;
        noticeTimer = 99f;
    }

    private int getVisualStage(int id) {
        CampVisual v = visuals.get(id);
        return v == null ? 0 : v.stage;
    }

    /**
     * Reads the visual map, so it works on clients that only receive packets; it is never true in
     * pvpMode or for negative ids.
     */
    boolean isCampActive(int id) {
        return !world.pvpMode && id >= 0 && getVisualStage(id) >= 2;
    }

    float getCampScale(int id) {
        return isCampActive(id) ? 0.45f : 1.0f;
    }

    /**
     * Outside pvpMode, hands back a copy of a stage 2+ anchor on alternating checks, because
     * pvpCounter advances once for each such entry it tests. In pvpMode it clears pvpActive and
     * returns pos unchanged.
     */
    Vector3f shelterTarget(Vector3f pos) {
        pvpActive = false;
        if (world.pvpMode) {
            return pos;
        }
        for (Map.Entry<Integer, HeatState> e : heatStates.entrySet()) {
            // With one stage 2+ camp, calls alternate between its anchor and pos.
            if (e.getValue().stage >= 2 && (pvpCounter++ & 1) == 0) {
                pvpActive = true;
                Vector3f a = e.getValue().anchor;
                return new Vector3f(a);
            }
        }
        return pos;
    }

    /**
     * Uses the flag left by the last shelterTarget call.
     */
    float getNoticeScale() {
        return pvpActive ? 0.72f : 1.0f;
    }

    boolean isRavenCamp(int id) {
        return world.pvpMode && getVisualStage(id) >= 2;
    }

    float getRavenScale(int id) {
        if (!isRavenCamp(id)) return 1.0f;
        // Every 0.625 s (1/1.6) the scale jumps to about 1.45 and decays exponentially, with a
        // sine wobble of up to 0.10 on top.
        return 1.0f + 0.45f * (float) Math.exp((-6f * (world.gameTime * 1.6f % 1f))) + 0.10f * (float) Math.sin(world.gameTime * 3.0f);
    }

    /**
     * Stage 0 and stage 1 share a colour, which is why callers pass max(1, stage).
     */
    private static int stageColor(int stage) {
        return stage >= 3 ? 0xFF7A30 : stage == 2 ? 0xB49AFF : 0x7FF5E0;
    }

    /**
     * Eases each blend toward its target, detects new eruptions, removes faded entries, and drives
     * the local notice, pulse sound and raven chat lines.
     */
    private void tickVisuals(float dt) {
        int localId = world.localId();
        List<Integer> remove = new ArrayList<>();
        for (CampVisual v : visuals.values()) {
            boolean active = v.stage > 0;
            v.age += dt;
            // min(1, dt*rate) stops a long frame from overshooting the target. Flames fade in at
            // rate 1.5 and out at rate 3.
            v.flameBlend += ((active ? 1f : 0f) - v.flameBlend) * Math.min(1f, dt * (active ? 1.5f : 3.0f));
            v.emberBlend += ((v.stage >= 3 ? 1f : 0f) - v.emberBlend) * Math.min(1f, dt * 2.5f);
            v.ravenBlend += ((world.pvpMode && v.stage >= 2 ? 1f : 0f) - v.ravenBlend) * Math.min(1f, dt * 1.2f);
            v.sinceErupt += dt;
            // A changed erupt count marks a new launch on either side; smoke appears only at stage
            // 3.
            if (v.eruptCount != v.lastEruptCount) {
                v.lastEruptCount = v.eruptCount;
                if (v.stage >= 3) {
                    v.sinceErupt = 0f;
                    spawnSmoke(v);
                }
            }
            // Entries with faded flames and raven go; ember blend is not checked here.
            if (!active && v.flameBlend < 0.02f && v.ravenBlend < 0.02f) {
                remove.add(v.id);
            }
        }
        // Removal is deferred so the map is not changed while iterating its values.
        for (int id : remove) {
            visuals.remove(id);
        }
        CampVisual local = visuals.get(localId);
        int stage = local == null ? 0 : local.stage;
        boolean playing = world.state == Game.GameState.PLAYING;
        // Rising while playing shows the stage notice. Dropping straight to 0 from stage 2 or
        // higher shows the release notice. Any change resets ravenTimer, so a pulse plays on the
        // next playing frame.
        if (stage != lastStage) {
            if (stage > lastStage && playing) {
                setNotice(Localization.translate(stage == 1 ? "camp.stage1" : stage == 2
                                ? (world.pvpMode ? "camp.stage2_pvp" : "camp.stage2_arena")
                                : "camp.stage3"),
                        stageColor(stage));
            } else if (stage == 0 && lastStage >= 2 && playing) {
                setNotice(Localization.translate("camp.released"), 0xE8DCC0);
            }
            lastStage = stage;
            ravenTimer = 0f;
        }
        if (stage > 0 && playing) {
            ravenTimer -= dt;
            if (ravenTimer <= 0f) {
                // Intervals match the pulse periods used in drawFlames and drawNotice, so sound
                // and glow beat together.
                ravenTimer = stage >= 3 ? 1.05f : stage == 2 ? 1.35f : 1.7f;
                world.audio.play(Effects.SoundEvent.HEL_PULSE, stage >= 3 ? 0.55f : stage == 2 ? 0.42f : 0.30f, 1.0f);
                if (stage >= 3) world.shake += 0.08f;
            }
        }
        // In pvpMode, each other player gets one chat line on reaching stage 2. Falling below
        // stage 2 clears the mark, so it can repeat.
        for (CampVisual v : visuals.values()) {
            if (v.id != localId && world.pvpMode && v.stage >= 2 && !fedRavens.contains(v.id)) {
                fedRavens.add(v.id);
                world.chat.addLine(Localization.encodeTemplate("camp.feed_raven", world.playerName(v.id)));
            } else if (v.stage < 2) fedRavens.remove(v.id);
        }
        // Advances with frameDelta rather than dt.
        noticeTimer += world.frameDelta;
    }

    private final Set<Integer> fedRavens = new HashSet<>();

    private void setNotice(String text, int color) {
        noticeText = text;
        noticeColor = color;
        noticeTimer = 0;
    }

    /**
     * One burst per eruption: a ground puff, 40 rising sparks within 1.6 units, and 10 slow smoke
     * particles; the local camera shakes if it is within 14 units.
     */
    private void spawnSmoke(CampVisual v) {
        Vector3f p = v.position;
        float gy = groundHeight(p.x, p.z, p.y);
        world.particles.puff(new Vector3f(p.x, gy, p.z), 3.5f, 26);
        for (int i = 0; i < 40; i++) {
            float a = random.nextFloat() * 6.283f, rr = random.nextFloat() * 1.6f;
            float speed = 6 + random.nextFloat() * 9;
            world.particles.spawnParticle(p.x + (float) Math.cos(a) * rr, gy + 0.2f, p.z + (float) Math.sin(a) * rr,
                    (float) Math.cos(a) * (1 + random.nextFloat() * 3), speed, (float) Math.sin(a) * (1 + random.nextFloat() * 3),
                    0.7f + random.nextFloat() * 0.6f, 0.1f + random.nextFloat() * 0.12f,
                    random.nextBoolean() ? 0xFF7A20 : 0xFFC040, 1.0f, 14, 0.4f);
        }
        for (int i = 0; i < 10; i++) {
            float a = random.nextFloat() * 6.283f;
            world.particles.spawnParticle(p.x + (float) Math.cos(a) * 0.8f, gy + 0.4f, p.z + (float) Math.sin(a) * 0.8f,
                    (float) Math.cos(a) * 1.5f, 3 + random.nextFloat() * 2, (float) Math.sin(a) * 1.5f,
                    1.6f, 0.5f + random.nextFloat() * 0.3f, 0x6A5A58, 0.0f, -0.5f, 1.2f);
        }
        if (world.playerPos.distance(p) < 14f) world.shake += 0.25f;
    }

    /**
     * Searches from 1.2 above near. A surface more than 3 below near is treated as a drop, and
     * near is used instead.
     */
    private float groundHeight(float x, float z, float near) {
        float y = world.terrain.surfaceY(x, near + 1.2f, z);
        return y < near - 3 ? near : y;
    }

    /**
     * Returns NaN when the surface is more than span away from near or the spot just above it is
     * solid. Callers skip NaN points so glyphs do not float or sink into walls.
     */
    private float safeGroundHeight(float x, float z, float near, float span) {
        float y = world.terrain.surfaceY(x, near + span, z);
        return (y < near - span || y > near + span || world.terrain.isSolid(x, y + 0.3f, z)) ? Float.NaN : y;
    }

    // Each shape is a list of line segments, four values (x0, y0, x1, y1) per segment.
    private static final float[][] SMOKE_SHAPES = {
            {-0.3f, -0.5f, -0.3f, 0.5f, 0.3f, -0.5f, 0.3f, 0.5f, -0.3f, 0.15f, 0.3f, -0.15f},
            {0, -0.5f, 0, 0.5f, 0, 0.05f, -0.35f, 0.45f, 0, 0.05f, 0.35f, 0.45f},
            {0, -0.5f, 0, 0.5f},
            {0, -0.5f, 0, 0.5f, 0, 0.5f, -0.3f, 0.15f, 0, 0.5f, 0.3f, 0.15f},
            {-0.2f, -0.5f, -0.2f, 0.5f, -0.2f, 0.3f, 0.2f, 0, 0.2f, 0, -0.2f, -0.3f},
            {0, -0.5f, 0, 0.5f, 0, 0.5f, 0.25f, 0.3f, 0, -0.5f, -0.25f, -0.3f},
    };

    /**
     * Double beat within each period: a spike of 1 at t=0 and a second one of 0.6 at t=0.2, each
     * decaying at rate 22. At t=0.2 the value is about 0.012 + 0.6.
     */
    private float pulse(float period) {
        float t = (world.gameTime % period) / period;
        return (float) (Math.exp(-t * 22f) + 0.6 * Math.exp(-Math.max(0f, t - 0.2f) * 22f) * (t > 0.2f ? 1 : 0));
    }

    /**
     * Draws each layer only once its blend passes 0.01.
     */
    void renderAll() {
        if (visuals.isEmpty() || world.terrain == null) return;
        for (CampVisual v : visuals.values()) {
            if (v.flameBlend > 0.01f) drawFlames(v);
            if (v.emberBlend > 0.01f) drawEmbers(v);
            if (v.ravenBlend > 0.01f) drawRaven(v);
        }
    }

    private void drawFlames(CampVisual v) {
        int color = stageColor(Math.max(1, v.stage));
        float p = pulse(v.stage >= 3 ? 1.05f : v.stage == 2 ? 1.35f : 1.7f);
        float s = v.flameBlend;
        // Stage 2 and above adds rays, and the ring widens from 2.4 to 2.9 with intensity.
        int rays = v.stage >= 2 ? 12 : 8;
        float ringR = 2.4f + 0.5f * v.intensity;
        float spin = world.gameTime * (v.stage >= 3 ? 0.35f : 0.12f);
        float cr = Game.redOf(color), cg = Game.greenOf(color), cb = Game.blueOf(color);
        for (int i = 0; i < rays; i++) {
            float a = spin + i * 6.2832f / rays, endX = 0f, endZ = 0f, endY = Float.NaN, r = ringR;
            // Pull the glyph inward until it lands on usable ground.
            for (; r >= 0.9f && Float.isNaN(endY); r -= 0.35f) {
                endX = v.position.x + (float) Math.cos(a) * r;
                endZ = v.position.z + (float) Math.sin(a) * r;
                endY = safeGroundHeight(endX, endZ, v.position.y, 1.2f);
            }
            // Rays with no usable ground down to radius 0.9 are skipped; starting at 2.4, tries
            // run 2.4, 2.05, 1.7, 1.35 and 1.0.
            if (Float.isNaN(endY)) continue;
            float rise = 0.04f + 0.05f * p * s;
            float width = 0.55f * s * (1 + 0.12f * p);
            float rx = (float) Math.cos(a), rz = (float) Math.sin(a);
            float tx = -rz, tz = rx;
            // Shape x runs along the ring tangent and y along the ray, scaled by width; offsetting
            // by id makes neighbouring camps show different glyphs.
            float[] shape = SMOKE_SHAPES[(i + v.id) % SMOKE_SHAPES.length];
            float hot = 0.80f + 0.35f * p;
            float fr = Math.min(1f, cr * hot), fg = Math.min(1f, cg * hot), fb = Math.min(1f, cb * hot);
            // The thin second beam is lifted 0.04 and pushed toward white, giving each stroke a
            // bright core.
            float lr = 0.55f + 0.45f * fr, lg = 0.55f + 0.45f * fg, lb = 0.55f + 0.45f * fb;
            for (int k = 0; k + 3 < shape.length; k += 4) {
                float sxa = endX + (tx * shape[k] + rx * shape[k + 1]) * width, sza = endZ + (tz * shape[k] + rz * shape[k + 1]) * width;
                float sxb = endX + (tx * shape[k + 2] + rx * shape[k + 3]) * width, szb = endZ + (tz * shape[k + 2] + rz * shape[k + 3]) * width;
                world.shapes.beam(sxa, endY + rise, sza, sxb, endY + rise, szb, 0.11f * s, fr, fg, fb, 1.0f);
                world.shapes.beam(sxa, endY + rise + 0.04f, sza, sxb, endY + rise + 0.04f, szb, 0.045f * s, lr, lg, lb, 1.0f);
            }
            // Chance per ray per frame scales with particle density and doubles from stage 2.
            if (random.nextFloat() < world.settings.density * 0.5f * (v.stage >= 2 ? 1.6f : 0.8f)) {
                world.particles.spawnParticle(endX, endY + 0.2f, endZ, 0, 0.8f + random.nextFloat(), 0, 1.4f, 0.07f, color, 1.0f, -0.4f, 0.4f);
            }
        }
        // An outer ring of 24 small boxes at ringR+0.7 turns against the rays at 0.7 of their
        // speed.
        int mR = 24;
        for (int i = 0; i < mR; i++) {
            float a = -spin * 0.7f + i * 6.2832f / mR;
            float tx = v.position.x + (float) Math.cos(a) * (ringR + .7f), tz = v.position.z + (float) Math.sin(a) * (ringR + .7f);
            float ty = safeGroundHeight(tx, tz, v.position.y, 1.2f);
            if (Float.isNaN(ty)) continue;
            float sz = 0.07f * s * (1f + 0.5f * p);
            world.shapes.box(tx, ty + 0.12f + 0.06f * (float) Math.sin(world.gameTime * 2f + i), tz,
                    sz, sz, sz, a, Math.min(1f, cr * 1.1f), Math.min(1f, cg * 1.1f), Math.min(1f, cb * 1.1f), 1f);
        }
    }

    private void drawEmbers(CampVisual v) {
        float s = v.emberBlend, p = pulse(1.05f);
        float radius = 2.7f;
        // Seeding from the half-unit cell of the position keeps the crack pattern fixed from frame
        // to frame while the camp stays put.
        long seed = (long) Math.floor(v.position.x * 2f) * 73856093L ^ (long) Math.floor(v.position.z * 2f) * 19349663L;
        Random local = new Random(seed);
        int rayCount = 7;
        float brightness = (0.75f + 0.45f * p) * s;
        for (int i = 0; i < rayCount; i++) {
            // Seven cracks of four segments each, each turning randomly by up to 0.45 rad per
            // segment and reaching up to radius 2.7 at full blend.
            float ang = (float) (i * Math.PI * 2.0 / rayCount + local.nextFloat() * 0.6f);
            float sx = v.position.x + (float) Math.cos(ang) * 0.25f, sz = v.position.z + (float) Math.sin(ang) * 0.25f;
            float reach = (0.65f + 0.35f * local.nextFloat()) * radius * (0.4f + 0.6f * s);
            int segs = 4;
            for (int k = 0; k < segs; k++) {
                ang += (local.nextFloat() - 0.5f) * 0.9f;
                float seg = reach / segs;
                float nx = sx + (float) Math.cos(ang) * seg, nz = sz + (float) Math.sin(ang) * seg;
                float y0 = safeGroundHeight(sx, sz, v.position.y, 1.0f), y1 = safeGroundHeight(nx, nz, v.position.y, 1.0f);
                float fade = 1f - (float) k / segs, width = (0.10f + 0.10f * fade) * (0.6f + 0.4f * s);
                // A segment is drawn only when both ends have usable ground within 0.6 of each
                // other, so cracks break at ledges.
                if (!Float.isNaN(y0) && !Float.isNaN(y1) && Math.abs(y0 - y1) < 0.6f) {
                    world.shapes.beam(sx, y0 + 0.03f, sz, nx, y1 + 0.03f, nz, width, 1.0f, (0.30f + 0.20f * fade) * brightness + 0.10f, 0.05f, 1.0f);
                    world.shapes.beam(sx, y0 + 0.07f, sz, nx, y1 + 0.07f, nz, width * 0.45f, 1.0f, Math.min(1f, (0.7f + 0.3f * fade) * brightness), (0.3f + 0.3f * fade) * brightness, 1.0f);
                }
                // After the second segment a side branch splits off 0.8 rad to either side.
                if (k == 1) {
                    float ang2 = ang + (local.nextBoolean() ? 0.8f : -0.8f);
                    float nx2 = nx + (float) Math.cos(ang2) * (seg * 0.8f), nz2 = nz + (float) Math.sin(ang2) * (seg * 0.8f);
                    float y1b = safeGroundHeight(nx, nz, v.position.y, 1.0f), y2b = safeGroundHeight(nx2, nz2, v.position.y, 1.0f);
                    if (!Float.isNaN(y1b) && !Float.isNaN(y2b) && Math.abs(y1b - y2b) < 0.6f) {
                        world.shapes.beam(nx, y1b + 0.03f, nz, nx2, y2b + 0.03f, nz2, width * 0.6f, 1.0f, 0.35f * brightness + 0.10f, 0.05f, 1.0f);
                    }
                }
                sx = nx;
                sz = nz;
            }
        }
        float y = safeGroundHeight(v.position.x, v.position.z, v.position.y, 1.0f);
        if (!Float.isNaN(y)) {
            float sz = 0.5f * s * (1f + 0.15f * p);
            world.shapes.box(v.position.x, y + 0.03f, v.position.z, sz, 0.06f, sz, world.gameTime * 0.3f, 1.0f, 0.75f * brightness + 0.20f, 0.30f * brightness, 1.0f);
        }
        // The chance is density*8*s per frame and can exceed 1, which gives one spark every frame.
        if (random.nextFloat() < world.settings.density * 0.5f * 16f * s) {
            float a = random.nextFloat() * 6.283f, rr = random.nextFloat() * radius;
            float px = v.position.x + (float) Math.cos(a) * rr, pz = v.position.z + (float) Math.sin(a) * rr;
            world.particles.spawnParticle(px, groundHeight(px, pz, v.position.y) + 0.10f, pz,
                    random.nextFloat() - 0.5f, 2.0f + random.nextFloat() * 2.5f, random.nextFloat() - 0.5f,
                    0.8f + random.nextFloat() * 0.6f, 0.06f + random.nextFloat() * 0.05f,
                    random.nextBoolean() ? 0xFF7A20 : 0xFFC040, 1.0f, -0.5f, 0.5f);
        }
    }

    /**
     * Circles a raven of boxes and beams around the camping player, or around the camp anchor if
     * the player is not found; it descends from 12.6 to 4.6 above as ravenBlend reaches 1.
     */
    private void drawRaven(CampVisual v) {
        Vector3f o = findPlayerPos(v.id);
        if (o == null) o = v.position;
        float s = v.ravenBlend;
        float a = world.gameTime * 0.85f + v.id * 1.3f, ringR = 3.6f;
        float h = 4.6f + (1f - s) * 8f + 0.4f * (float) Math.sin(world.gameTime * 1.3f);
        float x = o.x + (float) Math.cos(a) * ringR, z = o.z + (float) Math.sin(a) * ringR, y = o.y + h;
        // Forward is the tangent of the circle, and px/pz is its sideways axis, used for eyes and
        // wings.
        float fx = -(float) Math.sin(a), fz = (float) Math.cos(a);
        float yaw = (float) Math.atan2(-fx, fz), span = 0.35f;
        // During the first 1.2 s of every 3 s the flap shrinks to a quarter, giving a glide.
        float flap = (float) Math.sin(world.gameTime * 7.5f + v.id) * (world.gameTime * 0.5f % 3f < 1.2f ? 0.25f : 1f);
        float cr = 0.12f, cb = 0.16f;
        float px = fz, pz = -fx, zs = 0.9f * s;
        world.blockBatch.addBoxTextured(x, y, z, 0.26f * zs, 0.24f * zs, 0.62f * zs, yaw, 0, span, cr, cr, cb, 0, -1, -1, -1, -1);
        float hx = x + fx * 0.42f * zs, hz = z + fz * 0.42f * zs, hy = y + 0.08f * zs;
        world.blockBatch.addBoxTextured(hx, hy, hz, 0.20f * zs, 0.20f * zs, 0.22f * zs, yaw, 0, span, cr, cr, cb, 0, -1, -1, -1, -1);
        world.shapes.beam(hx + fx * 0.10f * zs, hy - 0.02f * zs, hz + fz * 0.10f * zs,
                hx + fx * 0.30f * zs, hy - 0.06f * zs, hz + fz * 0.30f * zs, 0.07f * zs, 0.20f, 0.19f, 0.18f, 0);
        // Two eyes, one on each side of the head.
        for (int sd = -1; sd <= 1; sd += 2) {
            world.shapes.box(hx + px * 0.10f * zs * sd + fx * 0.05f * zs, hy + 0.04f * zs,
                    hz + pz * 0.10f * zs * sd + fz * 0.05f * zs, 0.04f * zs, 0.04f * zs, 0.04f * zs, 0f,
                    Game.red(0xFFD060), Game.green(0xFFD060), Game.blue(0xFFD060), 1.0f);
        }
        // Three tail feathers fanned across the sideways axis.
        for (int k = -1; k <= 1; k++) {
            world.shapes.beam(x - fx * 0.28f * zs, y, z - fz * 0.28f * zs,
                    x - fx * 0.62f * zs + px * k * 0.10f * zs, y - 0.03f * zs, z - fz * 0.62f * zs + pz * k * 0.10f * zs,
                    0.06f * zs, cr, cr, cb, 0);
        }
        // Each wing is four feather beams, longer toward the back, raised by the flap angle.
        for (int sd = -1; sd <= 1; sd += 2) {
            float rx = x + px * (sd * .14f * zs), rz = z + pz * (sd * .14f * zs), ry = y + .05f * zs;
            float wa = flap * 0.5f + (sd > 0 ? -span : span) * 0.4f;
            for (int k = 0; k < 4; k++) {
                float reach = (0.55f + 0.18f * k) * zs, sway = (k - 1) * .12f * zs;
                float ex = rx + px * sd * reach * (float) Math.cos(wa) - fx * sway;
                float ez = rz + pz * sd * reach * (float) Math.cos(wa) - fz * sway;
                float ey = ry + reach * (float) Math.sin(wa) * (0.8f + 0.1f * k);
                float shade = 0.9f + 0.05f * k;
                world.shapes.beam(rx - fx * k * .04f * zs, ry, rz - fz * k * .04f * zs, ex, ey, ez,
                        0.07f * zs, cr * shade, cr * shade, cb * shade, 0);
            }
        }
        if (random.nextFloat() < world.settings.density * 0.5f * 3f * s) {
            world.particles.spawnParticle(x, y - 0.10f, z, 0, -0.4f, 0, 1.2f, 0.06f, 0xD8E4FF, 1.0f, -0.1f, 0.5f);
        }
    }

    /**
     * Null when the id is neither local nor in the session.
     */
    private Vector3f findPlayerPos(int id) {
        if (id == world.localId()) return world.localPlayer.position;
        RemotePlayer rp = world.session == null ? null : world.session.getPlayer(id);
        return rp == null ? null : rp.position;
    }

    /**
     * Queues light points: a warm ember glow at stage 3, or otherwise a stage-coloured flame glow,
     * plus a bright flash fading over 0.4 s after each eruption, which is 3.0 at 0.1 s.
     */
    void spawnGlow() {
        for (CampVisual v : visuals.values()) {
            if (v.emberBlend > 0.05f) {
                float p = pulse(1.05f);
                SparkField.queueTintedPoint(v.position.x, v.position.y + 0.6f, v.position.z, 6f,
                        0xFF7A30, (1.1f + 0.9f * p) * v.emberBlend);
            } else if (v.flameBlend > 0.2f) {
                SparkField.queueTintedPoint(v.position.x, v.position.y + 0.4f, v.position.z, 4.5f,
                        stageColor(Math.max(1, v.stage)), 0.6f * v.flameBlend);
            }
            if (v.sinceErupt < 0.4f) {
                SparkField.queueTintedPoint(v.position.x, v.position.y + 1.0f, v.position.z, 12f,
                        0xFFA040, 4.0f * (1f - v.sinceErupt / 0.4f));
            }
        }
    }

    void drawNotice(Canvas ctx, float scale, float centerX, float topY) {
        CampVisual local = visuals.get(world.localId());
        // Tints the bottom and side screen edges while the local player's flames show; at stage 3
        // with full blend and p=0 the strength is (0.08+0.18)*1.4 = 0.364.
        if (local != null && local.flameBlend > 0.02f && world.state == Game.GameState.PLAYING) {
            int color = stageColor(Math.max(1, local.stage));
            float p = pulse(local.stage >= 3 ? 1.05f : local.stage == 2 ? 1.35f : 1.7f);
            float inten = local.flameBlend * (0.08f + 0.06f * local.stage + 0.08f * p) * (local.stage >= 3 ? 1.4f : 1.0f);
            float band = world.height * 0.22f;
            ctx.fillGradient(0, world.height - band, world.width, band, color, 0f, color, inten);
            ctx.fillGradientSide(0, 0, band * 0.7f, world.height, color, inten * 0.7f, color, 0f);
            ctx.fillGradientSide(world.width - band * 0.7f, 0, band * 0.7f, world.height, color, 0f, color, inten * 0.7f);
        }
        // The notice lasts 2.8 s, fading in over its start and out over its last 0.35 s, with the
        // text sliding up slightly as it goes.
        float duration = 2.8f;
        if (noticeTimer >= duration || noticeText.isEmpty()) return;
        float time = noticeTimer;
        float fadeIn = KillFeed.easeOut(KillFeed.progress(time, 0f, 0.18f));
        float fadeOut = KillFeed.easeIn(KillFeed.progress(time, duration - 0.35f, 0.35f));
        float alpha = fadeIn * (1f - fadeOut);
        if (alpha <= 0.01f) return;
        float size = ctx.fitTextSize(noticeText, 22f * scale, world.width * 0.8f, 1, 0.2f);
        float wave = 0.20f + 0.25f * (1f - KillFeed.easeOutExpo(KillFeed.progress(time, 0f, 0.45f)));
        HudLayout hudLayout = world.hud.layout;
        float currentPush = hudLayout.smoothedOffset(HudLayout.HudElement.NOTICE);
        // Places the notice no higher than 250 scaled units above topY and below the current
        // notice offset, then reserves that space in the HUD layout so other elements move.
        float reserve = Math.max(topY - 250f * scale, currentPush + size * 0.4f);
        float needPush = reserve + size * 1.5f - currentPush;
        hudLayout.addOffset(HudLayout.HudElement.NOTICE, needPush);
        float y = reserve - 10f * scale * fadeOut + 6f * scale * (1f - fadeIn);
        float w = ctx.measureText(noticeText, size, 1, wave);
        // The text colour starts near white and shifts toward a mix of white and noticeColor early
        // in the notice.
        int txtColor = Canvas.blend(
                Canvas.blend(0xFFFFFF, noticeColor, 0.8f), 0xFFFFFF,
                1f - KillFeed.progress(time, 0.03f, 0.20f));
        float localHalfW = w * 0.5f + 70f * scale;
        float localHalfH = size * 1.9f;
        float localCy = y - size * 0.4f;
        ctx.fillGradientSide(centerX - localHalfW, localCy, localHalfW, localHalfH,
                0x0C0704, 0f, 0x0C0704, 0.38f * alpha);
        ctx.fillGradientSide(centerX, localCy, localHalfW, localHalfH,
                0x0C0704, 0.38f * alpha, 0x0C0704, 0f);
        float shadow = Math.max(1.0f, size * 0.07f);
        ctx.drawText(noticeText, centerX - w / 2f + shadow * 0.6f, y + shadow, size, 0x0C0704, alpha * 0.5f, 1, wave);
        ctx.drawLabel(noticeText, centerX - w / 2f, y, size, alpha * 0.85f, 1, wave);
        ctx.drawText(noticeText, centerX - w / 2f, y, size, txtColor, alpha, 1, wave);
        // Side dots start 30 scaled units further out and settle inward with an overshoot.
        float chevronGap = w / 2f + 22f * scale
                + 30f * scale * (1f - KillFeed.easeOutBack(KillFeed.progress(time, 0.05f, 0.30f), 1.4f));
        float chevronY = y + size * 0.5f;
        for (int c = -1; c <= 1; c += 2) {
            ctx.drawDot(centerX + c * chevronGap, chevronY, 7f * scale, 0x0C0704, 0.5f * alpha);
            ctx.drawDot(centerX + c * chevronGap, chevronY, 5f * scale, noticeColor, alpha);
        }
        float underH = Math.max(1.5f, 2f * scale);
        // The underline grows from nothing to at least 80 scaled units or 45% of the text width.
        float underW = Math.max(w * 0.45f, 80f * scale) * KillFeed.easeOutExpo(KillFeed.progress(time, 0.08f, 0.35f));
        float underCy = y + size * 1.15f;
        if (underW > 1f) {
            ctx.fillGradientSide(centerX - underW, underCy, underW, underH, noticeColor, 0f, noticeColor, alpha);
            ctx.fillGradientSide(centerX, underCy, underW, underH, noticeColor, alpha, noticeColor, 0f);
        }
    }
}
