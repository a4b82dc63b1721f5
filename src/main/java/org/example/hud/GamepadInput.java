/*
 * Reads the first connected GLFW gamepad into the shared InputHandler each frame and turns its
 * sticks into menu navigation and camera turning. update drives everything: it rescans for a pad
 * while none is present and copies button edges and axis values into the handler. It then runs
 * updateDpad for stepped menu movement and Escape, and updateSticks for looking while playing.
 * updateSticks calls computeAimAssist, which scores every live enemy and, in PvP, each targetable
 * remote player through scoreTarget. The result is added to the handler's mouse deltas, so stick
 * look reaches the camera through the mouse path.
 */
package org.example.hud;

import java.util.Arrays;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

final class GamepadInput {
    static final float TURN_SPEED = 230f;

    static final float FLICK_BOOST = 0.9f;

    static final float FLICK_START = 0.12f;

    static final float FLICK_RANGE = 0.45f;

    private final Game game;
    private final GLFWGamepadState gamepadState = GLFWGamepadState.create();
    private int joystickId = -1;
    private int reconnectCooldown;
    private String gamepadName = "";
    private float flickTimer;
    /**
     * Per-frame navigation flags: cleared at the start of every update and set for one frame at
     * most by updateDpad.
     */
    boolean dpadUp, dpadDown, dpadLeft, dpadRight, confirmHeld;
    /**
     * Direction held last frame (0 up, 1 down, 2 left, 3 right, -1 none), compared each frame to
     * detect a new press.
     */
    private int dpadDirection = -1;
    private float dpadRepeatTimer;
    float aimSlowdown = 1f;

    static final boolean padHints = Boolean.getBoolean("cragnarok.padHints");
    GamepadInput(Game game) { this.game = game; }
    String getGamepadName() { return gamepadName; }
    boolean isConnected() { return joystickId >= 0; }

    void update(float delta) {
        InputHandler input = game.input;
        // Cleared before any early return, so while chat is typing or input is ignored no stale
        // navigation leaks into the frame.
        dpadUp = dpadDown = dpadLeft = dpadRight = confirmHeld = false;
        if (padHints) input.clickable = true;
        if (game.input.ignoreInput || game.chat.isTyping()) return;
        input.deadzone = game.settings.hud.deadzone;
        if (joystickId < 0 || !GLFW.glfwJoystickIsGamepad(joystickId)) {
            // A pad that was connected but no longer reports as a gamepad has its buttons released
            // and axes reset.
            if (joystickId >= 0) resetState(input);
            joystickId = -1;
            gamepadName = "";
            // Scan for a new gamepad only every 60 updates
            if (--reconnectCooldown > 0) return;
            reconnectCooldown = 60;
            for (int id = GLFW.GLFW_JOYSTICK_1; id <= GLFW.GLFW_JOYSTICK_16; id++) {
                if (GLFW.glfwJoystickIsGamepad(id)) {
                    joystickId = id;
                    String name = GLFW.glfwGetGamepadName(id);
                    gamepadName = name != null ? name : "Gamepad";
                    System.out.println("Gamepad connected: " + gamepadName);
                    break;
                }
            }
            if (joystickId < 0) return;
        }
        if (!GLFW.glfwGetGamepadState(joystickId, gamepadState)) return;
        boolean inputUsed = false;
        // Only rising edges set virtualPressed and count as input; button codes are reported to
        // firstInputCode as 500 plus the button index.
        for (int i = 0; i < GLFW.GLFW_GAMEPAD_BUTTON_LAST + 1; i++) {
            boolean down = gamepadState.buttons(i) == GLFW.GLFW_PRESS;
            if (down && !input.virtualDown[i]) {
                input.virtualPressed[i] = true;
                inputUsed = true;
                if (input.firstInputCode == -1) input.firstInputCode = 500 + i;
            }
            input.virtualDown[i] = down;
        }
        for (int i = 0; i <= GLFW.GLFW_GAMEPAD_AXIS_LAST; i++) {
            float value = gamepadState.axes(i);
            // A non-finite reading is replaced by the axis rest value: -1 for the triggers, whose
            // range starts at -1, and 0 for the sticks.
            input.axisValues[i] = Float.isFinite(value) ? value : (i >= GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER ? -1f : 0f);
            for (boolean positive : new boolean[]{false, true}) {
                // Triggers only have one direction
                if (i >= GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER && !positive) continue;
                int code = KeyBindings2.axisCode(i, positive);
                // An axis counts as newly used only when it crosses 0.6 this frame compared with
                // prevAxisValues, so holding it does not keep marking input.
                if (InputHandler.axisValue(code, input.axisValues) > 0.6f
                        && InputHandler.axisValue(code, input.prevAxisValues) <= 0.6f) {
                    inputUsed = true;
                    if (input.firstInputCode == -1) input.firstInputCode = code;
                }
            }
        }
        if (inputUsed) input.clickable = true;
        updateDpad(input, delta);
        if (game.state == Game.GameState.PLAYING && !game.chat.open) {
            updateSticks(input, delta);
        } else {
            // Outside play the flick ramp is dropped, so returning to the game never starts with
            // boosted turning.
            flickTimer = 0f;
        }
    }

    /**
     * Triggers reset to -1 rather than 0 because -1 is their released position.
     */
    private static void resetState(InputHandler input) {
        Arrays.fill(input.virtualDown, false);
        Arrays.fill(input.axisValues, 0f);
        input.axisValues[GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER] =
                input.axisValues[GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER] = -1f;
        input.clickable = false;
    }

    private static final float REPEAT_DELAY = 0.34f;
    private static final float REPEAT_INTERVAL = 0.085f;

    private void updateDpad(InputHandler input, float delta) {
        // In play with no UI screen open the D-pad and left stick steer the game, not menus, so
        // repeat tracking is cleared.
        boolean leftUi = game.state == Game.GameState.PLAYING && !game.ui.hasOpenScreen();
        if (leftUi) {
            dpadDirection = -1;
            return;
        }
        float x = input.axisValues[GLFW.GLFW_GAMEPAD_AXIS_LEFT_X];
        float y = input.axisValues[GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y];
        // Buttons and the left stick past 0.55 are checked in the order up, down, left, right; a
        // diagonal resolves to the vertical direction.
        int direction = input.virtualDown[GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP] || y < -0.55f ? 0
                : input.virtualDown[GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN] || y > 0.55f ? 1
                : input.virtualDown[GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT] || x < -0.55f ? 2
                : input.virtualDown[GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT] || x > 0.55f ? 3
                : -1;
        // Step once on press, then repeat after a delay while held
        boolean step;
        if (direction != dpadDirection) {
            dpadRepeatTimer = 0f;
            step = direction >= 0;
        } else if (direction < 0) {
            step = false;
        } else {
            float before = dpadRepeatTimer;
            dpadRepeatTimer += delta;
            // Example with delta 0.1: timer goes 0.1, 0.2, 0.3, 0.4. At 0.4 it first passes
            // REPEAT_DELAY, and the next line forces a step. At 0.5, (0.16/0.085) truncates to 1
            // against 0 before, so it steps again.
            step = dpadRepeatTimer >= REPEAT_DELAY
                    && (int) ((dpadRepeatTimer - REPEAT_DELAY) / REPEAT_INTERVAL)
                       != (int) ((before - REPEAT_DELAY) / REPEAT_INTERVAL);
            // Needed because the interval count right after the delay truncates to 0 on both
            // sides, which would otherwise miss the first repeat.
            if (before < REPEAT_DELAY && dpadRepeatTimer >= REPEAT_DELAY) step = true;
        }
        dpadDirection = direction;
        if (step) {
            dpadUp = direction == 0;
            dpadDown = direction == 1;
            dpadLeft = direction == 2;
            dpadRight = direction == 3;
            input.clickable = true;
        }
        // Set from the press edge of A, so it is true for one frame per press.
        confirmHeld = input.virtualPressed[GLFW.GLFW_GAMEPAD_BUTTON_A];
        // B, or Start while paused, acts as Escape unless a key binding is being captured or, in the
        // menus, no screen is open to close.
        if ((input.virtualPressed[GLFW.GLFW_GAMEPAD_BUTTON_B]
                || game.state == Game.GameState.PAUSED && input.virtualPressed[GLFW.GLFW_GAMEPAD_BUTTON_START])
                && !game.menus.hasModal() && (game.state != Game.GameState.MENU || game.menus.hasOpenScreen())) {
            input.markPressed(GLFW.GLFW_KEY_ESCAPE);
        }
    }

    private void updateSticks(InputHandler input, float delta) {
        HudOptions pad = game.settings.hud;
        float rx = input.axisValues[GLFW.GLFW_GAMEPAD_AXIS_RIGHT_X];
        float ry = input.axisValues[GLFW.GLFW_GAMEPAD_AXIS_RIGHT_Y];
        float mag = (float) Math.hypot(rx, ry);
        float dead = pad.deadzone;
        // The dead zone is cut out and the rest is rescaled to 0..1. With deadzone 0.2 and
        // magnitude 0.6, rate = 0.4 / 0.8 = 0.5.
        float rate = mag <= dead ? 0f : Math.min(1f, (mag - dead) / (1f - dead));
        // Direction is normalised separately, so the response curve acts on tilt alone and does
        // not bend the angle.
        float dirX = mag > 1e-4f ? rx / mag : 0f;
        float dirY = mag > 1e-4f ? ry / mag : 0f;
        float shaped = applyCurve(pad.curve, rate);
        // Holding the stick near full tilt ramps up turn speed
        if (pad.accel && rate > 0.93f) flickTimer += delta;
        else flickTimer = 0f;
        // The multiplier is 1 plus FLICK_BOOST times a clamped ramp of the time held past
        // FLICK_START, measured over FLICK_RANGE; with accel off it stays 1.
        float flick = pad.accel ? 1f + GamepadInput.FLICK_BOOST * KillFeed.clamp(
                (flickTimer - GamepadInput.FLICK_START) / GamepadInput.FLICK_RANGE) : 1f;
        if (rate > 0f) input.clickable = true;
        aimSlowdown = 1f; float assistYaw = 0f, assistPitch = 0f;
        if (input.clickable && isAimAssistEnabled()) {
            // Pull is engaged while the stick moves past 0.05 or the player moves faster than 2;
            // otherwise only the slowdown applies.
            float[] assist = computeAimAssist(rate > 0.05f || game.player.getHorizontalSpeed() > 2f, delta);
            aimSlowdown = assist[0];
            assistYaw = assist[1];
            assistPitch = assist[2];
        }
        // The base rate is TURN_SPEED degrees per second scaled by sensitivity; flick and assist
        // slowdown multiply it per frame.
        float turn = (float) Math.toRadians(GamepadInput.TURN_SPEED * pad.sensitivity) * flick * aimSlowdown * delta;
        float deltaX = dirX * shaped * turn + assistYaw;
        // Stick Y flips only when the pad and mouse invert settings differ; assist pitch is
        // negated under invertY.
        float deltaY = dirY * shaped * turn * (pad.invert != game.settings.invertY ? -1f : 1f)
                + (game.settings.invertY ? -assistPitch : assistPitch);
        // No movement and no assist means the mouse deltas are left untouched.
        if (deltaX == 0f && deltaY == 0f) return;
        // Converted to mouse units so the regular mouse-look path applies it
        float scale = 0.0022f * game.settings.mouseSensitivity;
        input.mouseDeltaX += deltaX / scale;
        input.mouseDeltaY += deltaY / scale;
    }

    /**
     * Curve 0 is linear and curve 2 is cubic; any other value uses a blend. At 0.5 the blend gives
     * 0.25 × 0.675 ≈ 0.169, while cubic gives 0.125.
     */
    static float applyCurve(int curve, float value) {
        return switch (curve) {
            case 0 -> value;
            case 2 -> value * value * value;
            default -> value * value * (0.35f + 0.65f * value);
        };
    }

    boolean isAimAssistEnabled() {
        HudOptions pad = game.settings.hud;
        return game.pvpMode ? pad.assistPvp : pad.assistCoop;
    }

    /** Returns the turn slowdown factor and the yaw and pitch pull toward the closest target. */
    float[] computeAimAssist(boolean engaged, float delta) {
        // The closest target is the one with the smallest angular offset from the current aim, not
        // the one nearest in distance.
        float strength = game.settings.hud.assistStrength;
        Vector3f eye = game.player.getEyePosition(new Vector3f());
        float yaw = game.player.yaw;
        float pitch = game.player.pitch;
        float best = Float.MAX_VALUE;
        float bestTol = 0f, snapYaw = 0f, snapPitch = 0f;
        Vector3f center = new Vector3f();
        for (Enemy enemy : game.enemies) {
            if (enemy.dead) continue;
            // Bigger enemies get a wider radius, never below 0.6; this radius widens the angular
            // tolerance and shortens the occlusion ray in scoreTarget.
            float tolerance = Math.max(0.6f, enemy.bounds.radius * 1.2f + 0.3f);
            float[] hit = scoreTarget(eye, yaw, pitch, center.set(enemy.position), tolerance);
            if (hit != null && hit[0] < best) {
                best = hit[0]; bestTol = hit[1]; snapYaw = hit[2]; snapPitch = hit[3];
            }
        }
        if (game.pvpMode && game.session != null) for (RemotePlayer player : game.session.players.values()) {
            if (!player.alive || !player.isTargetable()) continue;
            // Remote players are aimed 0.6 below their reported position.
            float[] hit = scoreTarget(eye, yaw, pitch, player.getPosition(center).add(0f, -0.6f, 0f), 0.7f);
            if (hit != null && hit[0] < best) {
                best = hit[0]; bestTol = hit[1]; snapYaw = hit[2]; snapPitch = hit[3];
            }
        }
        // With no valid target, the slowdown is 1 and both pulls are 0.
        if (best == Float.MAX_VALUE) return new float[]{1f, 0f, 0f};
        // Turning slows most when aim is on the target: at offset 0 with strength 1 the factor is
        // 0.5.
        float slow = 1f - 0.5f * strength * (1f - KillFeed.clamp(best / bestTol));
        // The pull is frame-rate scaled through delta × 7 capped at 1, and it fades as the offset
        // approaches 1.5 tolerances, the cutoff used in scoreTarget.
        float pull = engaged ? Math.min(1f, delta * 7f) * 0.32f * strength
                * KillFeed.clamp(1.5f - best / bestTol) : 0f;
        return new float[]{slow, snapYaw * pull, snapPitch * pull};
    }

    /** Returns the angular offset, tolerance and yaw/pitch correction, or null if the target is out of range, off-aim or occluded. */
    private float[] scoreTarget(Vector3f eye, float yaw, float pitch, Vector3f target, float radius) {
        float dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Targets closer than 1.5 or farther than 70 are ignored.
        if (distance < 1.5f || distance > 70f) return null;
        // Yaw 0 faces negative z, and pitch is the negated asin of the vertical component, so a
        // target above gives negative pitch.
        float targetYaw = (float) Math.atan2(dx / distance, -dz / distance);
        float targetPitch = (float) -Math.asin(dy / distance);
        float needX = wrapAngle(targetYaw - yaw), needY = targetPitch - pitch;
        float off = (float) Math.hypot(needX, needY);
        // Example: radius 0.6 at distance 10 gives atan(0.06) ≈ 0.060 plus 2.2° ≈ 0.038, so the
        // tolerance is about 0.098 rad.
        float tolerance = (float) Math.atan(radius / distance) + (float) Math.toRadians(2.2f);
        if (off > tolerance * 1.5f) return null;
        // The ray stops radius short of the target, so the target's own volume is not treated as a
        // blocker.
        if (game.world.raycast(eye.x, eye.y, eye.z, dx / distance, dy / distance, dz / distance,
                distance - radius) != null) return null;
        return new float[]{off, tolerance, needX, needY};
    }

    /**
     * Brings the yaw difference into [-π, π] so the correction takes the shorter way round.
     */
    private static float wrapAngle(float angle) {
        while (angle > Math.PI) angle -= (float) (Math.PI * 2);
        while (angle < -Math.PI) angle += (float) (Math.PI * 2);
        return angle;
    }
}
