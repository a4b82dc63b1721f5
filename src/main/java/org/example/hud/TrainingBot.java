/*
 * Drives the player through the training ground as a scripted input source, switched on by the
 * cragnarok.training system property. Each frame, feedInput clears every key and button it owns.
 * It then lets runStage, or one of the stage helpers it dispatches to, set boolean flags, and
 * finally writes all of them into the InputHandler. Separately, update launches the stations
 * listed in the property one by one, waiting between them. runStage keeps a per-step clock,
 * stateTime, that advances by a fixed 1/60 per call and is reset whenever the station or sub-step
 * changes. Aiming, placement, ammo and health are written straight into game state rather than
 * sent as input.
 */
package org.example.hud;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_1;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_A;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_D;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_F;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_G;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_S;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_TAB;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_X;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.SlotLayout;
import org.joml.Vector3f;

/** Scripted rig that drives the player through TrainingGround, one ability at a time. */
final class TrainingBot {
    /**
     * A null property disables every method here. The text before the first ';' is the station
     * list; the flag suffixes are found anywhere in the string.
     */
    static final String trainingSpec = System.getProperty("cragnarok.training");
    static final boolean trainingEnabled = trainingSpec != null;
    /**
     * Each flag is checked with contains, so "MOVE;pad;tab" sets both pad and tab. The
     * trainingEnabled guard short-circuits before contains can run on a null spec.
     */
    private static final boolean padEnabled = trainingEnabled && trainingSpec.contains(";pad");
    private static final boolean idleEnabled = trainingEnabled && trainingSpec.contains(";idle");
    private static final boolean tabEnabled = trainingEnabled && trainingSpec.contains(";tab");
    private final Game game;
    private final TrainingGround moveset;
    /**
     * Station indices in run order, matching positions in the names array. Duplicate tokens are
     * kept and run twice.
     */
    private final List<Integer> sequence = new ArrayList<>();
    /**
     * Position of the next station to launch. Only update advances it, and only when it starts a
     * station.
     */
    private int sequenceIndex;
    /**
     * Starts at -1 so the first runStage call always sees a change and resets the per-step state.
     */
    private int lastSub = -1; // last sub-step
    private int lastStage = -1; // last station
    /**
     * Counts calls to update, up to 120, before a station starts in pad mode. feedInput pulses the
     * G key while it is 101 to 103.
     */
    private int chargeTicks; // pad: countdown ticks
    private int hitCount; // jump impulses used in the current step
    private float stateTime; // time in the sub-step
    private float waitTime; // time between sequence entries
    private float chargeTimer; // Force charge time
    private boolean started; // true once the training ground has been started
    /**
     * Example: the property "dash, roll;pad" gives the spec "DASH, ROLL". Its trimmed tokens
     * "DASH" and "ROLL" add 1 and 2 to the sequence. Unknown tokens add nothing. A property of
     * ";pad" leaves an empty spec, so the sequence stays empty.
     */
    TrainingBot(Game game, TrainingGround moveset) {
        this.game = game;
        this.moveset = moveset;
        if (!trainingEnabled) return;
        String spec = trainingSpec.split(";")[0].trim().toUpperCase(Locale.ROOT); // spec before any flag suffix
        String[] names = { "MOVE", "DASH", "ROLL", "WALL", "HOOK", "ARMS1", "ARMS2", "ARMS3",
                "MELEE", "GRIP", "ULT", "RUNES", "FORGE", "WAVE", "REVIVE" };
        for (String token : spec.split(",")) { // comma-separated list
            // ALL appends 0 to 14, one per entry in names.
            if (token.trim().equals("ALL")) for (int i = 0; i < 15; i++) sequence.add(i);
            else for (int i = 0; i < names.length; i++)
                if (names[i].equals(token.trim())) sequence.add(i);
        }
    }
    /**
     * Launches the next station only when none is running, entries remain and the player is not
     * rolling. While a station runs, the method returns before waitTime grows. So the 3.2 s gap is
     * counted from the moment the previous station ends, while the first entry waits only 0.8 s.
     */
    void update(float delta) {
        if (!trainingEnabled || idleEnabled || !game.training.isActive()) return;
        if (moveset.stationIndex >= 0 || sequenceIndex >= sequence.size() || game.player.isRolling()) return;
        waitTime += delta;
        if (waitTime < (sequenceIndex == 0 ? 0.8f : 3.2f)) return;
        int action = sequence.get(sequenceIndex);
        // In pad mode, the first tick places the player at plot offset (20, 0, 4) facing 180. The
        // station then starts only after 120 further calls.
        if (padEnabled && chargeTicks < 120) {
            if (chargeTicks == 0) moveset.placePlayer(action, 20f, 0f, 4f, 180f);
            chargeTicks++;
            return;
        }
        // Resetting chargeTicks and waitTime here gives the next entry a full wait and a full pad
        // countdown.
        chargeTicks = 0;
        sequenceIndex++;
        waitTime = 0f;
        moveset.startStation(action);
    }
    /**
     * The order must match keyCodes, because feedInput pairs the two arrays by index.
     */
    private final boolean[] keyStates = new boolean[8]; // WASD space ctrl shift alt
    private static final int[] keyCodes = {
            GLFW_KEY_W, GLFW_KEY_A, GLFW_KEY_S, GLFW_KEY_D,
            GLFW_KEY_SPACE, GLFW_KEY_LEFT_CONTROL, GLFW_KEY_LEFT_SHIFT, GLFW_KEY_LEFT_ALT
    };
    private static final int
            forwardIndex = 0, leftIndex = 1, backIndex = 2, rightIndex = 3,
            jumpIndex = 4, ctrlIndex = 5, shiftIndex = 6, altIndex = 7;
    private boolean primaryButton, secondaryButton, thirdButton;
    private boolean fKey, xKey;
    /**
     * The weapon a stage wants selected. Cleared every frame, so a stage must request it again on
     * each tick.
     */
    private Game.Weapon pendingWeapon; // autochange target

    /**
     * Returns true while it owns the input for this frame. Once started, it returns false as soon
     * as training is inactive, so ordinary input takes over again.
     */
    boolean feedInput(InputHandler input, int frame) {
        // Before the start it takes the input so that it can begin the training ground itself.
        if (!trainingEnabled || started && !game.training.isActive()) return false;
        if (!started) {
            // Runs only once, because started is set here. moveset.begin is deferred through
            // runLater rather than called inside input handling.
            if (frame > 3) { started = true; game.runLater(moveset::begin); }
            return true; // wait a few frames before starting
        }
        // Every flag starts false each frame, so a stage sets only the controls it wants held.
        // Anything it does not set is released.
        Arrays.fill(keyStates, false);
        primaryButton = secondaryButton = thirdButton = fKey = xKey = false;
        pendingWeapon = null;
        // Mouse movement is zeroed because aim is written directly into the player's yaw and
        // pitch.
        input.mouseDeltaX = input.mouseDeltaY = 0; // clear mouse movement
        // Stage scripts run only once a station has actually started. With no station running in
        // pad mode, only the timed G pulse is produced.
        if (moveset.isActive() && moveset.stationIndex >= 0 && moveset.stationStarted) runStage(input);
        else if (moveset.isActive() && padEnabled && moveset.stationIndex < 0) fKey = chargeTicks > 100 && chargeTicks < 104; // pad auto clear
        for (int i = 0; i < keyCodes.length; i++) input.setKey(keyCodes[i], keyStates[i]);
        input.setMouseButton(0, primaryButton);
        input.setMouseButton(1, secondaryButton);
        input.setKey(GLFW_KEY_F, thirdButton);
        input.setKey(GLFW_KEY_G, fKey);
        input.setKey(GLFW_KEY_X, xKey);
        input.setKey(GLFW_KEY_TAB, tabEnabled && frame % 400 > 200); // hold Tab for half of every 400 frames
        // Number keys hold one tap on the target slot so that autochange switches to it.
        int selectedSlot = pendingWeapon == null || game.selectedWeapon == pendingWeapon || frame % 2 != 0 ? -1 : Loadout.slotOf(pendingWeapon) - 1;
        for (int slot = 0; slot < 5; slot++) input.setKey(GLFW_KEY_1 + slot, slot == selectedSlot);
        return true;
    }
    /**
     * Yaw is atan2(x, -z), so a target straight along -z gives yaw 0 and one along +x gives π/2. A
     * positive direction.y gives a negative pitch. The clamp keeps asin in its domain when
     * normalisation rounds y slightly past ±1.
     */
    private void faceTowards(Vector3f target) { // aim the player's view at the target
        Vector3f direction = new Vector3f(target).sub(game.player.getEyePosition(new Vector3f())).normalize();
        game.player.yaw = (float) Math.atan2(direction.x, -direction.z);
        game.player.pitch = (float) -Math.asin(Math.clamp(direction.y, -1f, 1f));
    }
    /**
     * The window is half-open. At one call per 1/60 s, a 0.05 s window such as 0.2 to 0.25 is true
     * on about three calls.
     */
    private boolean inWindow(float from, float to) { return stateTime >= from && stateTime < to; }
    /**
     * Placement happens only when the clock is exactly 0. That is the first call after a reset, or
     * the call after a stage sets stateTime to -dt, because -dt + dt is exactly 0 in float. This
     * is how each looping step re-places the player.
     */
    private void startAttack(float x, float y, float z, float yaw) {
        if (stateTime == 0f) moveset.placePlayer(moveset.stationIndex, x, y, z, yaw);
    } // place once when the step starts
    private void runStage(InputHandler input) {
        int stage = moveset.stationIndex, step = moveset.stepIndex; // reset transient station state on a new station or substep
        // Clearing hitCount and chargeTimer here keeps counts from one step from leaking into the
        // next.
        if (stage != lastStage || step != lastSub) { lastStage = stage; lastSub = step; stateTime = 0f; hitCount = 0; chargeTimer = 0f; }
        PlayerController player = game.player;
        // The clock counts calls, not real time, so 1.0 means 60 calls whatever the frame rate.
        float dt = 1f / 60f;
        switch (stage) {
            // ---- 0: MOVE ----
            case 0 -> {
                if (step == 0) startAttack(20, 0, 6.5f, 180);
                if (step == 1) startAttack(20, 0, 13, 180);
                if (step == 2) startAttack(20, 0, 25, 180);
                // Steps 0 to 2 hold forward for the whole loop. Later steps are not placed and
                // hold forward only for the first 1.2 s.
                keyStates[forwardIndex] = step < 3 || stateTime < 1.2f;
                if (step == 0) keyStates[jumpIndex] = inWindow(0.22f, 0.42f);
                if (step == 1) keyStates[ctrlIndex] = inWindow(0.2f, 1.2f);
                // Gives two separate jump presses, at 0.2 to 0.42 s and at 0.5 to 0.75 s.
                if (step >= 2) keyStates[jumpIndex] = inWindow(0.2f, 0.42f) || inWindow(0.5f, 0.75f);
                // Setting -dt makes the clock read 0 on the next call, which restarts the step
                // every 2.5 s.
                if (stateTime > 2.5f) stateTime = -dt;
            }
            // ---- 1: DASH ----
            case 1 -> {
                // Step 0 only taps shift once, with no placement and no loop.
                if (step == 0) keyStates[shiftIndex] = inWindow(0.2f, 0.25f);
                if (step == 1) { startAttack(20, 0, 4.5f, 180); keyStates[forwardIndex] = true;
                    keyStates[jumpIndex] = inWindow(0.5f, 0.7f) || inWindow(0.95f, 1.15f);
                    keyStates[shiftIndex] = inWindow(0.75f, 0.8f);
                    if (stateTime > 3f) stateTime = -dt;
                }
                if (step == 2) { startAttack(20, 0, 27, 180); keyStates[forwardIndex] = true; keyStates[shiftIndex] = inWindow(0.3f, 0.35f);
                    if (stateTime > 2.5f) stateTime = -dt; }
            }
            // ---- 2: ROLL ----
            case 2 -> {
                keyStates[forwardIndex] = inWindow(0.1f, 0.5f);
                // The five alt taps, 0.8 s apart, each fall inside one movement window: forward,
                // left, right, then back twice. This stage has no reset, so the sequence plays
                // once per step.
                keyStates[altIndex] = inWindow(0.2f, 0.25f) || inWindow(1.0f, 1.05f) || inWindow(1.8f, 1.85f)
                        || inWindow(2.6f, 2.65f) || inWindow(3.4f, 3.45f);
                keyStates[leftIndex] = inWindow(0.9f, 1.3f);
                keyStates[rightIndex] = inWindow(1.7f, 2.1f);
                keyStates[backIndex] = inWindow(2.5f, 3.6f);
            }
            // ---- 3: WALL ----
            case 3 -> {
                if (step == 0) { startAttack(8.8f, 0, 2.0f, 180); keyStates[forwardIndex] = true; keyStates[jumpIndex] = inWindow(0.15f, 0.2f);
                    if (stateTime > 2.2f) stateTime = -dt;
                } else if (step == 1) { startAttack(20.8f, 0, 1.2f, 180); keyStates[forwardIndex] = true;
                    // While the player is lunging for more than 0.3 s, jump is held on up to four
                    // ticks per loop. The yaw is set to π ∓ 0.35 by lungeDir at the same time.
                    boolean impulse = player.lunging && player.lungeTime > 0.3f && hitCount < 4; // up to four extra jumps
                    keyStates[jumpIndex] = inWindow(0.35f, 0.4f) || impulse;
                    if (impulse) { hitCount++; player.yaw = (float) Math.PI + (player.lungeDir == 1 ? -0.35f : 0.35f); } // turn away from the side given by lungeDir
                    // hitCount is reset here as well, because the loop restarts without a step
                    // change.
                    if (stateTime > 3.2f) { stateTime = -dt; hitCount = 0; }
                } else { startAttack(34.0f, 0, 22.2f, 180); keyStates[forwardIndex] = true; keyStates[jumpIndex] = inWindow(0.13f, 0.35f);
                    if (stateTime > 2.0f) stateTime = -dt; }
            }
            // ---- 4: HOOK ----
            case 4 -> grappleStage(step);
            // ---- 5, 6, 7: ARMS1, ARMS2, ARMS3 ----
            case 5, 6, 7 -> weaponStage(step);
            // ---- 8: MELEE ----
            case 8 -> castStage(step);
            // ---- 9: GRIP ----
            case 9 -> forceStage(step);
            // ---- 10: ULT ----
            case 10 -> {
                faceTowards(moveset.getPlotPoint(10, 20, 1.2f, 26));
                // X is tapped only in step 0. Step 1 alternates primary, 1/3 s down and 1/3 s up.
                xKey = step == 0 && inWindow(0.3f, 0.35f);
                if (step == 1) primaryButton = (int) (stateTime * 3) % 2 == 0;
            }
            // ---- 11: RUNES ----
            case 11 -> {
                // The first two values of the row are used as x and z. Row 0 serves step 0 and row
                // 1 serves every other step.
                float[] slot = SlotLayout.LABEL_POSITIONS[step == 0 ? 0 : 1];
                if (step != 1) startAttack(slot[0], 1, slot[1] - 0.2f, 180);
                else { faceTowards(moveset.getPlotPoint(11, 20, 1.2f, 39));
                    // Step 1 is neither placed nor looped. It only aims and fires in 0.25 s pulses
                    // once the rifle is requested.
                    pendingWeapon = Game.Weapon.RIFLE; primaryButton = (int) (stateTime * 4) % 2 == 0; }
                if (stateTime > 2.5f && step != 1) stateTime = -dt;
            }
            // ---- 12: FORGE ----
            case 12 -> {
                // Later steps of this station send no input.
                if (step == 0) { startAttack(20, 0, 19.0f, 180); fKey = inWindow(0.3f, 0.35f); } // one press
            }
            // ---- 13: WAVE ----
            case 13 -> flightStage(step);
            // ---- 14: REVIVE ----
            case 14 -> {
                // Step 0 is placed from the first two ANIMATION_TIMES values, with z reduced by 9,
                // and walks forward in a 3 s loop.
                if (step == 0) { startAttack(SlotLayout.ANIMATION_TIMES[0], 0, SlotLayout.ANIMATION_TIMES[1] - 9f, 180);
                    keyStates[forwardIndex] = true;
                    if (stateTime > 3f) stateTime = -dt;
                } else if (step == 1) { startAttack(SlotLayout.TOOLTIP_OFFSET[0], 0, SlotLayout.TOOLTIP_OFFSET[1] - 1.6f, 180);
                    fKey = inWindow(0.3f, 0.35f); // one press
                    if (stateTime > 2f) stateTime = -dt; }
            }
        }
        // Every fourth tick, logs each projectile relative to the station's plot origin, with y
        // measured from 20.
        if (traceEnabled && game.tickCount % 4 == 0)
            for (Projectile mm : game.projectiles)
                System.out.printf(Locale.ROOT, "TRBOT mega %d flying=%b pos=(%.1f,%.1f,%.1f) vel=(%.1f,%.1f,%.1f) r=%.1f%n",
                        mm.id, mm.active, mm.position.x - moveset.getPlotX(stage), mm.position.y - 20, mm.position.z - moveset.getPlotZ(stage), mm.velocity.x, mm.velocity.y, mm.velocity.z, mm.radius);
        if (traceEnabled && game.tickCount % 4 == 0)
            System.out.printf(Locale.ROOT, "TRBOT st=%.2f step=%d pos=(%.2f,%.2f,%.2f) vel=(%.1f,%.1f,%.1f) ground=%b wall=%b mantle=%b dj=%b hooked=%b keys=%s charge=%.2f/%s w=%s lmb=%b%n",
                    stateTime, step, player.position.x - moveset.getPlotX(stage), player.position.y - 20, player.position.z - moveset.getPlotZ(stage), player.velocity.x, player.velocity.y, player.velocity.z,
                    player.onGround, player.lunging, player.mantling, player.wallJumping, player.knockedBack, Arrays.toString(keyStates),
                    game.chargeAmount, game.chargingWeapon, game.selectedWeapon, primaryButton);
        // The clock advances after the stage logic, so every step's first call sees exactly 0.
        stateTime += dt;
    }
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case.
     */
    private static final boolean traceEnabled = Boolean.getBoolean("cragnarok.trainingLog");
    private void grappleStage(int variant) { // grapple stage
        PlayerController player = game.player;
        pendingWeapon = Game.Weapon.GRAPPLE;
        if (variant == 0) {
            startAttack(20, 0, 3.5f, 180);
            keyStates[forwardIndex] = stateTime < 0.6f;
            if (stateTime > 3f) stateTime = -1f / 60f;
        } else if (variant == 1) {
            startAttack(20, 6, 18.2f, 180); keyStates[forwardIndex] = stateTime < .22f;
            // The check uses absolute height. Once above 36.4, the yaw is fixed at -π/2 and
            // forward is held, overriding the short initial walk.
            if (player.position.y > 36.4f) { player.yaw = -(float) Math.PI / 2; keyStates[forwardIndex] = true; } // above the ledge: turn and keep walking
            if (stateTime > 4f) stateTime = -1f / 60f;
        } else {
            startAttack(13, 16, 24.5f, 137);
            Vector3f hinge = moveset.getPlotPoint(4, 20.5f, 16.9f, 32); // first aim point
            Vector3f shelf = moveset.getPlotPoint(4, 31.5f, 13.4f, 36); // second aim point
            keyStates[forwardIndex] = stateTime < 0.3f;
            keyStates[jumpIndex] = inWindow(0.1f, 0.15f);
            // Primary is held while aiming at the first point, and secondary only until 0.8 s.
            // There is a 0.05 s gap before the aim swings to the second point.
            if (stateTime > 0.2f && stateTime < 1.3f) {
                faceTowards(hinge); primaryButton = true; secondaryButton = stateTime < 0.8f;
            } else if (stateTime > 1.35f && stateTime < 2.2f) {
                faceTowards(shelf); primaryButton = stateTime > 1.4f; secondaryButton = stateTime > 1.4f && stateTime < 1.9f;
            }
            // Applies only to variant 3. In one window per loop, the player is placed at the spot
            // if more than 3 units from it.
            if (stateTime > 2.2f && stateTime < 2.3f && variant == 3
                    && player.position.distance(moveset.getPlotPoint(4, 32f, 8f, 37)) > 3f)
                moveset.placePlayer(4, 32, 8.05f, 37f, 180); // missed the target spot: place the player there
            if (stateTime > 3.2f) stateTime = -1f / 60f;
        }
    }
    private void weaponStage(int index) { // weapon stage
        Attack.AttackStep attack = TrainingGround.STATIONS[moveset.stationIndex].steps[index];
        boolean headshot = attack.flag() == Attack.AttackFlag.HEADSHOT;
        boolean charged = attack.flag() == Attack.AttackFlag.CHARGED;
        Game.Weapon weapon;
        if (attack.weapons() != null && attack.category() == Attack.AttackCategory.WEAPONS) {
            weapon = null;
            // Picks the first listed weapon whose ordinal bit is clear in collectedWeapons. For
            // example, ordinal 3 tests bit value 8. If every bit is set, the stage does nothing.
            for (Game.Weapon w : attack.weapons()) if ((moveset.collectedWeapons & 1L << w.ordinal()) == 0) { weapon = w; break; }
            if (weapon == null) return; // all collected
        } else weapon = headshot ? Game.Weapon.SNIPER : attack.weapons()[0];
        pendingWeapon = weapon;
        // Holding the clock at -dt keeps it at 0 until the switch lands. Placement and timing then
        // begin on the first tick with the right weapon.
        if (game.selectedWeapon != weapon) { stateTime = -1f / 60f; return; } // wait for autochange
        Vector3f target = nearestAimPoint();
        if (target == null) return;
        if (headshot) {
            Enemy enemy = nearestEnemy(); if (enemy == null) return;
            // target is passed to enemy.weaponOffset before aiming. Primary is then tapped for
            // 0.08 s of every 0.9 s, after the first 0.3 s.
            enemy.weaponOffset(target); faceTowards(target);
            primaryButton = stateTime % 0.9f < 0.08f && stateTime > 0.3f;
            return;
        }
        float range = switch (weapon) {
            case GREATAXE, TWINAXES -> 2.6f;
            case FROST, SURTR, SHOTGUN, HORN -> 5f;
            case CHAIN, SEED, RUNEMINE -> 8f;
            default -> 0f; };
        // Example: a target at plot offset (20, y, 30) with GREATAXE places the player at (20, 0,
        // 27.4), facing 180. Weapons without a range are never moved.
        if (range > 0 && stateTime == 0f) { // place the player at range in front of the target once
            Vector3f delta = new Vector3f(target).sub(moveset.getPlotPoint(moveset.stationIndex, 0, 0, 0));
            moveset.placePlayer(moveset.stationIndex, delta.x, 0, delta.z - range, 180); }
        faceTowards(target);
        // Charged attacks use a 5 s cycle. For example, GREATAXE holds for 3.8 s of it, and SNIPER
        // or BIFROST hold for 3.4 s.
        float period = charged ? 5f : 2.4f;
        float phase = stateTime % period;
        switch (weapon) {
            case GREATAXE -> primaryButton = charged ? phase < 3.8f : phase < 0.1f;
            case CHAIN, SEED -> { primaryButton = phase < 0.1f || (phase > 1.2f && phase < 1.3f); if (weapon == Game.Weapon.SEED) game.player.pitch = 0.25f; }
            case RUNEMINE -> { primaryButton = phase < 0.1f; secondaryButton = phase > 1.2f && phase < 1.3f; }
            // The pitch is set after faceTowards, so it overrides the aim. Primary is held for 1.2
            // s, then secondary is tapped at 1.5 to 1.6 s.
            case STONE -> { if (phase < 1.2f) { game.player.pitch = 0.9f; primaryButton = true; } else secondaryButton = phase > 1.5f && phase < 1.6f; }
            case SNIPER, BIFROST -> primaryButton = charged ? phase < 3.4f : phase < 0.15f;
            // (int)(t * 5) % 2 gives 0.2 s down and 0.2 s up.
            default -> primaryButton = (int) (stateTime * 5) % 2 == 0; // bursts
        }
    }
    /**
     * Returns the nearest living, targetable enemy, or null if none exists. On equal distances,
     * the earlier enemy in the list wins.
     */
    private Enemy nearestEnemy() {
        Enemy nearest = null;
        for (Enemy enemy : game.enemies)
            if (!enemy.dead && enemy.targetable && (nearest == null || enemy.position.distance(game.player.position) < nearest.position.distance(game.player.position))) nearest = enemy;
        return nearest;
    }
    private Vector3f nearestAimPoint() { // point just above the nearest living targetable enemy
        Vector3f nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (Enemy enemy : game.enemies) if (!enemy.dead && enemy.targetable) {
            float d = enemy.position.distance(game.player.position);
            // A new vector is built, so later changes to the returned point do not move the enemy.
            if (d < nearestDistance) { nearestDistance = d; nearest = new Vector3f(enemy.position).add(0, 0.2f, 0); }
        }
        return nearest;
    }
    private void castStage(int variant) { // casting stage
        Vector3f target = nearestAimPoint(); if (target == null) return;
        // The player is placed at a fixed spot on this station's first tick, whatever the variant.
        if (stateTime == 0) moveset.placePlayer(8, 20, 0, 15.6f, 180);
        faceTowards(target);
        // F is alternated every 0.625 s, starting after 0.3 s. Variant 2 taps F twice per 3 s loop
        // instead.
        if (variant == 0) thirdButton = (int) (stateTime * 1.6f) % 2 == 0 && stateTime > 0.3f;
        else if (variant == 1) { pendingWeapon = Game.Weapon.RIFLE; primaryButton = (int) (stateTime * 3) % 2 == 0; }
        else if (variant == 2) thirdButton = inWindow(0.2f, 0.3f) || inWindow(1.2f, 1.3f);
        else { pendingWeapon = Game.Weapon.GREATAXE; if (game.selectedWeapon != Game.Weapon.GREATAXE) { stateTime = -1f / 60f; return; }
            primaryButton = stateTime % 5f < 3.8f; }
        if (stateTime > 3f && variant == 2) stateTime = -1f / 60f;
    }
    private void forceStage(int variant) { // force stage
        pendingWeapon = Game.Weapon.FORCE;
        // Force ammo is refilled every tick, so this stage never runs dry.
        game.ammo[Game.Weapon.FORCE.ordinal()] = Game.Weapon.FORCE.maxAmmo;
        Vector3f plate = moveset.getPlotPoint(9, SlotLayout.PANEL_RECTS[0][0], SlotLayout.PANEL_RECTS[0][1], SlotLayout.PANEL_RECTS[0][2]);
        Vector3f forge = moveset.getPlotPoint(9, 20, 1.2f, 35);
        switch (variant) {
            case 0 -> faceTowards(plate);
            case 1 -> { faceTowards(plate); primaryButton = stateTime > .2f; }
            // While nothing is lifted, the clock is capped at 0.35. It then reads about 0.367
            // after the increment, so (int)(t * 2) stays 0 and primary stays down. Once lifting,
            // the clock resumes, and secondary is pressed from 0.4 to 1.3 s.
            case 2 -> { if (!game.forceWeapon.lifting) { Vector3f rock = moveset.findRockSpawn();
                if (rock != null) { faceTowards(rock); primaryButton = (int) (stateTime * 2) % 4 != 3; }
                stateTime = Math.min(stateTime, 0.35f); break; }
                faceTowards(forge); secondaryButton = inWindow(0.4f, 1.3f);
                if (stateTime > 2.5f) stateTime = -1f / 60f; }
            // Only variant 3 places the player. Variant 4 continues from wherever the player
            // stands.
            case 3, 4 -> { if (stateTime == 0f && variant == 3) moveset.placePlayer(9, 20, 0, 20f, 180);
                if (game.forceWeapon.lifting) chargeForce(forge);
                else { chargeTimer = 0f;
                    Vector3f target = findBarrel();
                    if (target != null) { faceTowards(target); primaryButton = (int) (stateTime * 4) % 2 == 0; } }
            }
            case 5 -> { if (game.forceWeapon.lifting) chargeForce(forge);
                else { chargeTimer = 0f;
                    // Unlike nearestEnemy, this picks enemies that are not targetable.
                    Enemy shrine = null; // nearest living enemy that is not targetable
                    for (Enemy enemy : game.enemies) if (!enemy.dead && !enemy.targetable && (shrine == null || enemy.position.distance(game.player.position) < shrine.position.distance(game.player.position))) shrine = enemy;
                    if (shrine != null) { faceTowards(new Vector3f(shrine.position).add(0, .3f, 0)); primaryButton = (int) (stateTime * 4) % 2 == 0; } } }
            default -> { faceTowards(forge); secondaryButton = inWindow(0.2f, 1.6f);
                if (stateTime > 2.5f) stateTime = -1f / 60f; }
        }
    }
    private void chargeForce(Vector3f reticule) { // hold primary, press secondary briefly while charging
        // Counts ticks while lifting. Secondary is down from 0.15 to 0.75 s, which is about ticks
        // 10 to 44.
        chargeTimer += 1f / 60f;
        faceTowards(new Vector3f(reticule).add(0, 1.2f, 0)); // aim 1.2 above the point
        primaryButton = true; secondaryButton = chargeTimer > 0.15f && chargeTimer < 0.75f;
    }
    private Vector3f findBarrel() {
        Vector3f nearest = null;
        for (Prop prop : game.world.props)
            if (prop.active && prop.type == ObjectType.BARREL && prop.x > moveset.getPlotX(9) && prop.x < moveset.getPlotX(9) + 40
                    && prop.z > moveset.getPlotZ(9) && prop.z < moveset.getPlotZ(9) + 44) {
                Vector3f candidate = new Vector3f(prop.x, prop.y + .5f, prop.z);
                if (nearest == null || candidate.distance(game.player.position) < nearest.distance(game.player.position)) nearest = candidate; }
        return nearest;
    }
    private void flightStage(int step) { // flight stage
        PlayerController player = game.player;
        Vector3f target = null; float targetDistance = Float.MAX_VALUE;
        for (Enemy enemy : game.enemies) if (!enemy.dead && !enemy.targetable) {
            float d = enemy.position.distance(player.position);
            // This keeps a reference to the enemy's position. faceTowards copies it before use.
            if (d < targetDistance) { targetDistance = d; target = enemy.position; } }
        // Once the boss fights, its hit volume nearest the eye replaces the nearest enemy as the aim target.
        if (game.boss.isFighting()) target = game.boss.activeBoss.getAimPoint(player.getEyePosition(new Vector3f()));
        // The staggered branch returns here, so it skips the strafing, the goal movement and the
        // health floor below.
        if (game.boss.getState() == BossController.STATE_STAGGERED) {
            Vector3f anchor = game.boss.bossPos;
            // When out of the finisher's reach, move the player onto a circle of radius 8 around the boss.
            if (!game.boss.inRange(player.getEyePosition(new Vector3f()))) { float dx = player.position.x - anchor.x, dz = player.position.z - anchor.z;
                // Example: a player 4 units east of the anchor gives l = 4 and is moved to 8 east,
                // at height 20.05, with no velocity. The 0.1 floor avoids dividing by zero when
                // standing on the anchor.
                float l = Math.max(.1f, (float) Math.hypot(dx, dz)); player.position.set(anchor.x + dx / l * 8, 20.05f, anchor.z + dz / l * 8); player.velocity.zero(); }
            // F is down for 0.25 s of every 1 s.
            faceTowards(new Vector3f(anchor).add(0, 3f, 0)); thirdButton = (int) (stateTime * 4) % 4 == 0;
            return; }
        // Primary is up for 0.2 s of every 0.6 s.
        if (target != null) { faceTowards(target); primaryButton = (int) (stateTime * 5) % 3 != 0; }
        keyStates[leftIndex] = (int) (stateTime / 1.5f) % 2 == 0; keyStates[rightIndex] = !keyStates[leftIndex]; // alternate strafing every 1.5 s
        Vector3f goal = moveset.getPlotPoint(13, 20, 0, 22);
        float gx = goal.x - player.position.x, gz = goal.z - player.position.z;
        // Projects the goal offset onto the view axes that faceTowards uses. At yaw 0, forward =
        // -gz and strafe = gx. Within 8 units, only the alternating strafe applies. Outside it,
        // this replaces both strafe keys, with a dead zone of ±1 unit.
        if (Math.hypot(gx, gz) > 8) { float forward = gx * (float) Math.sin(player.yaw) - gz * (float) Math.cos(player.yaw); // goal in local axes
            float strafe = gx * (float) Math.cos(player.yaw) + gz * (float) Math.sin(player.yaw);
            keyStates[forwardIndex] = forward > 1; keyStates[backIndex] = forward < -1;
            keyStates[rightIndex] = strafe > 1; keyStates[leftIndex] = strafe < -1; }
        // Keeps the health at 60 or more on every tick of this stage.
        game.player.health = Math.max(game.player.health, 60f);
    }
}
