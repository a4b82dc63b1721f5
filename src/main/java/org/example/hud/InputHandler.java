/*
 * Collects GLFW window events into per-frame arrays and answers queries about raw keys, mouse
 * buttons and bound actions. Callbacks registered by setCallbacks set held flags and one-frame
 * press flags, and accumulate mouse and scroll deltas and typed printable ASCII. endFrame clears
 * the per-frame state after each frame's queries. Actions map through keybinds to integer codes
 * for keyboard, mouse, scroll, virtual buttons and axes, which isBindingActive and
 * isBindingTriggered decode. Two gates silence input: ignoreInput until it is cleared, and
 * frameInputSuspended until the next endFrame.
 */
package org.example.hud;

import static org.lwjgl.glfw.GLFW.*;

import java.util.Arrays;

public final class InputHandler {
  /**
   * One slot per GLFW key code 0..348; the key callback ignores codes outside that range.
   */
  private final boolean[] keyDown = new boolean[349];
  private final boolean[] keyPressed = new boolean[349];
  /**
   * Marks a key that releaseKey consumed while it was still held, so isDown reads false until the
   * real release clears the mark.
   */
  private final boolean[] keyReleased = new boolean[349];
  private final boolean[] mouseDown = new boolean[8];
  private final boolean[] mousePressed = new boolean[8];
  private double lastMouseX, lastMouseY;
  private boolean firstMouse = true;
  public float mouseDeltaX, mouseDeltaY, scrollDelta;
  public double mouseX, mouseY;
  private final StringBuilder typedChars = new StringBuilder();
  KeyBindings2 keybinds = KeyBindings2.create();
  /**
   * Virtual buttons answer binding codes 500..514; this class only reads and resets them.
   */
  final boolean[] virtualDown = new boolean[15];
  final boolean[] virtualPressed = new boolean[15];
  /**
   * The last two axes span -1..1 and rest at -1, which axisValue reads as 0.
   */
  final float[] axisValues = {0f, 0f, 0f, 0f, -1f, -1f};
  final float[] prevAxisValues = {0f, 0f, 0f, 0f, -1f, -1f};
  float deadzone = 0.12f;

  /**
   * Cleared when the cursor moves more than 2 pixels in one event, or when a press has a code that
   * KeyBindings2.isValid rejects.
   */
  public boolean clickable;
  int firstInputCode = -1;
  private final boolean[] toggleState = new boolean[KeyBinding.ALL.length];
  private final long[] toggleFrame = new long[KeyBinding.ALL.length];
  private long frameCounter;
  /**
   * Blocks binding queries until endFrame, while ignoreInput blocks both raw and binding queries
   * until it is cleared.
   */
  private boolean frameInputSuspended;
  public boolean ignoreInput;

  public void setCallbacks(long window) {
    this.window = window;
    glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
      if (key < 0 || key > 348) return;
      if (action == GLFW_PRESS) {
        keyDown[key] = true;
        keyPressed[key] = true;
        recordPress(key);
      } else if (action == GLFW_REPEAT && key == GLFW_KEY_BACKSPACE) {
        // Auto-repeat re-fires only Backspace, so holding it keeps deleting text.
        keyPressed[key] = true;
      } else if (action == GLFW_RELEASE) {
        keyDown[key] = false;
        keyReleased[key] = false;
      }
      // Ctrl+V appends the trimmed clipboard to the typed text, keeping only printable ASCII
      // 32..126, the same range the char callback keeps.
      if (action == GLFW_PRESS && key == GLFW_KEY_V && (mods & GLFW_MOD_CONTROL) != 0) {
        var clipboard = glfwGetClipboardString(w);
        if (clipboard != null) {
          for (char ch : clipboard.trim().toCharArray()) {
            if (ch >= 32 && ch < 127) typedChars.append(ch);
          }
        }
      }
    });
    glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
      if (button < 0 || button >= 8) return;
      if (action == GLFW_PRESS) {
        mouseDown[button] = true;
        mousePressed[button] = true;
        recordPress(400 + button);
      } else if (action == GLFW_RELEASE) {
        mouseDown[button] = false;
      }
    });
    glfwSetCharCallback(window, (w, codepoint) -> {
      if (codepoint >= 32 && codepoint < 127) typedChars.append((char) codepoint);
    });
    glfwSetCursorPosCallback(window, (w, xpos, ypos) -> {
      mouseX = xpos;
      mouseY = ypos;
      // The first event after start or resetMouse only sets the baseline, so the jump from the
      // previous cursor position gives a delta of 0.
      if (firstMouse) {
        lastMouseX = xpos;
        lastMouseY = ypos;
        firstMouse = false;
      }
      var dx = (float) (xpos - lastMouseX);
      var dy = (float) (ypos - lastMouseY);
      mouseDeltaX += dx;
      mouseDeltaY += dy;
      if (dx * dx + dy * dy > 4f) clickable = false;
      lastMouseX = xpos;
      lastMouseY = ypos;
    });
    glfwSetScrollCallback(window, (w, xoffset, yoffset) -> {
      scrollDelta += (float) yoffset;
      // Each wheel event with a nonzero offset counts as a press of 410 (up) or 411 (down).
      if (yoffset != 0) recordPress(yoffset > 0 ? 410 : 411);
    });
  }

  private void recordPress(int code) {
    // Only the first press between endFrames is kept.
    if (firstInputCode == -1) firstInputCode = code;
    if (!KeyBindings2.isValid(code)) clickable = false;
  }

  public boolean isDown(int key) { return !ignoreInput && keyDown[key] && !keyReleased[key]; }
  public boolean isPressed(int key) { return !ignoreInput && keyPressed[key]; }
  public boolean isMouseDown(int button) { return !ignoreInput && mouseDown[button]; }
  public boolean isMousePressed(int button) { return !ignoreInput && mousePressed[button]; }

  void markPressed(int key) { keyPressed[key] = true; }

  // Codes: keyboard keys, mouse buttons from 400, scroll up/down 410/411, virtual keys from 500, axes from 520.
  boolean isBindingActive(int code) {
    if (code == -1 || frameInputSuspended || ignoreInput) return false;
    // Scroll codes read the sign of this frame's net scroll, so an up step and a down step that
    // cancel out activate neither.
    return KeyBindings2.isKeyboardKey(code)
        ? keyDown[code] && !keyReleased[code]
        : KeyBindings2.isMouseButton(code)
        ? mouseDown[code - 400]
        : code == 410
        ? scrollDelta > 0
        : code == 411
        ? scrollDelta < 0
        : KeyBindings2.isVirtual(code)
        ? virtualDown[code - 500]
        : KeyBindings2.isAxis(code) && axisValue(code, axisValues) > 0.5f;
  }

  boolean isBindingTriggered(int code) {
    if (code == -1 || frameInputSuspended || ignoreInput) return false;
    // Triggered means new this frame: the press flags for keys and buttons, and for axes a rise
    // past 0.5 compared with the values endFrame saved last frame.
    return KeyBindings2.isKeyboardKey(code)
        ? keyPressed[code]
        : KeyBindings2.isMouseButton(code)
        ? mousePressed[code - 400]
        : KeyBindings2.isScroll(code)
        ? isBindingActive(code)
        : KeyBindings2.isVirtual(code)
        ? virtualPressed[code - 500]
        : KeyBindings2.isAxis(code)
        && axisValue(code, axisValues) > 0.5f
        && axisValue(code, prevAxisValues) <= 0.5f;
  }

  // Each axis has two codes: even for the negative direction, odd for the positive one.
  // Axes 4 and above range from -1 to 1 and only report on their positive code.
  static float axisValue(int code, float[] values) {
    // Example: code 523 is axis 1 positive, so a value of 0.6 reads 0.6 and its partner 522 reads
    // 0. Code 529 is axis 4, where -1 reads 0 and 1 reads 1, while 528 always reads 0.
    var axis = (code - 520) / 2;
    var positive = ((code - 520) & 1) == 1;
    var value = values[axis];
    return axis >= 4
        ? positive ? (value + 1f) / 2f : 0f
        : Math.max(0f, positive ? value : -value);
  }

  public boolean isActionDown(KeyBinding action) {
    for (var code : keybinds.codesFor(action)) if (isBindingActive(code)) return true;
    return false;
  }

  public boolean isActionPressed(KeyBinding action) {
    for (var code : keybinds.codesFor(action)) if (isBindingTriggered(code)) return true;
    return false;
  }

  boolean isActionPressedUnblocked(KeyBinding action) {
    if (frameInputSuspended) return false;
    // ignoreInput is lifted for this one query and restored in finally even if the query throws;
    // frameInputSuspended still blocks.
    var previous = ignoreInput;
    ignoreInput = false;
    try {
      return isActionPressed(action);
    } finally {
      ignoreInput = previous;
    }
  }

  float actionAxis(KeyBinding posAction, KeyBinding negAction) {
    // Non-axis bindings give -1, 0 or 1, and when either action is held this way the analog path
    // is skipped.
    var digital = (isActionHeld(posAction) ? 1f : 0f) - (isActionHeld(negAction) ? 1f : 0f);
    if (digital != 0f || frameInputSuspended || ignoreInput) return digital;
    // The analog value comes from each action's binding in slot 2: an axis, or a virtual button
    // read as 0 or 1.
    var analog = virtualAxisValue(keybinds.slotOf(posAction, 2))
        - virtualAxisValue(keybinds.slotOf(negAction, 2));
    // Values below the deadzone read 0, and values above it are rescaled to start at 0 at its
    // edge: with deadzone 0.12, 0.56 gives (0.56 - 0.12) / 0.88 = 0.5, and 1 gives 1.
    return Math.abs(analog) < deadzone
        ? 0f
        : Math.signum(analog) * Math.min(1f, (Math.abs(analog) - deadzone) / (1f - deadzone));
  }

  private boolean isActionHeld(KeyBinding action) {
    for (var code : keybinds.codesFor(action))
      if (!KeyBindings2.isAxis(code) && isBindingActive(code)) return true;
    return false;
  }

  private float virtualAxisValue(int code) {
    return KeyBindings2.isAxis(code)
        ? axisValue(code, axisValues)
        : KeyBindings2.isVirtual(code) && virtualDown[code - 500]
        ? 1f : 0f;
  }

  boolean isToggled(KeyBinding action, boolean toggle) {
    if (!toggle) return isActionDown(action);
    var slot = action.ordinal();
    // toggleFrame lets the state flip at most once per frame, however often it is queried within
    // that frame.
    if (toggleFrame[slot] != frameCounter) {
      toggleFrame[slot] = frameCounter;
      if (isActionPressed(action)) toggleState[slot] = !toggleState[slot];
      // Pressing jump cancels a crouch toggle.
      if (action == KeyBinding.CROUCH && isActionPressed(KeyBinding.JUMP))
        toggleState[slot] = false;
    }
    return toggleState[slot];
  }

  void resetToggle(KeyBinding action) { toggleState[action.ordinal()] = false; }

  boolean isCrouching() { return isToggled(KeyBinding.CROUCH, keybinds.crouchToggle); }

  boolean isAltFireActive(boolean allowed) {
    if (!allowed) {
      // Clearing the toggle here means alt fire does not resume when it is allowed again.
      resetToggle(KeyBinding.ALT_FIRE);
      return false;
    }
    return isToggled(KeyBinding.ALT_FIRE, keybinds.altFireToggle);
  }

  int weaponScrollDirection() {
    // Gives 1 for next, -1 for previous, and 0 when neither or both were pressed.
    return (isActionPressed(KeyBinding.NEXT_WEAPON) ? 1 : 0) - (isActionPressed(KeyBinding.PREV_WEAPON) ? 1 : 0);
  }

  public String consumeTypedText() {
    var typed = typedChars.toString();
    typedChars.setLength(0);
    return typed;
  }

  public boolean hasAnyInput() {
    // Only press flags count; held keys, scroll and axis movement do not.
    for (var key : keyPressed) if (key) return true;
    for (var mouse : mousePressed) if (mouse) return true;
    for (var key : virtualPressed) if (key) return true;
    return false;
  }

  public void setKey(int key, boolean down) {
    // A press is synthesized only on a change from up to down, so repeated calls with down true
    // count once. Letting go clears any consumed mark.
    if (down && !keyDown[key]) keyPressed[key] = true;
    keyDown[key] = down;
    if (!down) keyReleased[key] = false;
  }

  public void releaseKey(int key) {
    keyPressed[key] = false;
    // A held key stays marked released until setKey or the window's release event clears the mark.
    if (keyDown[key]) keyReleased[key] = true;
  }

  public void resetKey(int key) {
    keyDown[key] = keyPressed[key] = keyReleased[key] = false;
  }

  public void setMouseButton(int button, boolean down) {
    if (down && !mouseDown[button]) mousePressed[button] = true;
    mouseDown[button] = down;
  }

  public void resetAll() {
    Arrays.fill(keyPressed, false);
    Arrays.fill(keyDown, false);
    Arrays.fill(mousePressed, false);
    Arrays.fill(mouseDown, false);
    Arrays.fill(virtualPressed, false);
    Arrays.fill(virtualDown, false);
    // keyReleased, the axes and the typed text are left as they are, and every binding stays
    // blocked until endFrame.
    frameInputSuspended = true;
  }

  /** Keeps every binding from firing until the next endFrame, as while chat has focus. */
  public void blockInput() { frameInputSuspended = true; }

  public void resetMouse() {
    firstMouse = true;
    mouseDeltaX = mouseDeltaY = 0;
  }

  /**
   * Run once per frame after all queries. It drops one-frame presses, saves the axes for the next
   * crossing test, zeroes the deltas, clears the first code and the suspension, and advances the
   * counter that isToggled keys on.
   */
  public void endFrame() {
    Arrays.fill(keyPressed, false);
    Arrays.fill(mousePressed, false);
    Arrays.fill(virtualPressed, false);
    System.arraycopy(axisValues, 0, prevAxisValues, 0, axisValues.length);
    mouseDeltaX = mouseDeltaY = scrollDelta = 0;
    firstInputCode = -1;
    frameInputSuspended = false;
    frameCounter++;
  }

  // The names the other parts call the same inputs by.

  private long window;
  /** This frame's menu navigation presses (arrow keys, Enter). */
  boolean up, down, left, right, confirm;
  /** The right trigger of the pad, 0 released to 1 fully pulled. */
  float trigger;
  /** Set while the sandbox runs single frame steps. */
  boolean stepping;

  /** Reads this frame's navigation presses and the trigger; the loop calls it after polling the events. */
  void pollNavigation() {
    // These are raw key reads, so ignoreInput blanks them but frameInputSuspended does not.
    up = isPressed(GLFW_KEY_UP);
    down = isPressed(GLFW_KEY_DOWN);
    left = isPressed(GLFW_KEY_LEFT);
    right = isPressed(GLFW_KEY_RIGHT);
    confirm = isPressed(GLFW_KEY_ENTER) || isPressed(GLFW_KEY_KP_ENTER);
    // Maps axis 5 from -1..1 to 0..1: its rest value -1 gives 0, and a reading of 0 gives 0.5.
    trigger = (axisValues[5] + 1f) * 0.5f;
  }

  /**
   * These aliases forward to the methods above with no further logic.
   */
  public boolean wasPressed(KeyBinding action) { return isActionPressed(action); }
  public boolean isHeld(KeyBinding action) { return isActionDown(action); }
  public boolean isDown(KeyBinding action) { return isActionDown(action); }
  public boolean wasPressed(int key) { return isPressed(key); }
  public boolean isKeyDown(int key) { return isDown(key); }
  public boolean isKeyPressed(int key) { return isPressed(key); }
  public boolean isButtonDown(int button) { return isMouseDown(button); }
  /** The developer key (the dev panel binding) is held. */
  public boolean debugPressed() { return isActionDown(KeyBinding.DEV_PANEL); }
  public void setKeyDown(int key, boolean down) { setKey(key, down); }
  public void setButton(int button, boolean down) { setMouseButton(button, down); }
  /** Holds or lets go a mouse button for a scripted shot (0 fire, 1 alternate fire). */
  public void setHeld(int button, boolean held) { setMouseButton(button, held); }
  /** Uses up this frame's press of a key; a held key reads as released until pressed again. */
  public void consumeKey(int key) { releaseKey(key); }

  /** The mouse is captured by the game (the cursor hidden and locked to the window). */
  public boolean isCaptured() {
    // A window of 0 means setCallbacks has not run, so the cursor counts as not captured.
    return window != 0L && glfwGetInputMode(window, GLFW_CURSOR) == GLFW_CURSOR_DISABLED;
  }
}
