/*
 * Turns box and line requests into voxel draws on the game's main and outline batches. boxDrawer
 * adapts drawBox to the BoxConsumer callback, so code written against BoxConsumer can draw
 * straight to the game. drawLine reduces a segment to one long box centred between its ends.
 * BoxTransform places boxes given in a local frame by applying its pose before handing them to any
 * consumer.
 */
package org.example.hud;

import org.example.render.BlockBatchRenderer;
import org.joml.Vector3f;

final class BoxRenderer {
  static final int NO_INDEX = -1;
  private static final float OUTLINE_RED = 0.16470589F;
  private static final float OUTLINE_GREEN = 0.13333334F;
  private static final float OUTLINE_BLUE = 0.2F;

  private BoxRenderer() {}

  static BoxConsumer boxDrawer(Game game) {
    return (x, y, z, width, height, depth, yaw, pitch, roll, color, alpha, glow) ->
        drawBox(game, x, y, z, width, height, depth, yaw, pitch, roll, color, glow);
  }

  static void drawBox(
      Game game,
      float x,
      float y,
      float z,
      float width,
      float height,
      float depth,
      float yaw,
      float pitch,
      float roll,
      int color,
      float glow) {
    game.voxels.putVoxel(
        x,
        y,
        z,
        width,
        height,
        depth,
        yaw,
        pitch,
        roll,
        redOf(color),
        greenOf(color),
        blueOf(color),
        glow,
        -1,
        -1,
        -1,
        -1);
    // Only larger, non-glowing boxes get an ink outline.
    if (CraftRenderer.inkEnabled && glow < 0.5f && width > 0.12f && height > 0.12f && depth > 0.12f) {
      float dx = game.eyePos.x - x;
      float dy = game.eyePos.y - y;
      float dz = game.eyePos.z - z;
      float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
      // Skip the outline when the eye is inside or very near the box.
      if (distance < Math.max(width, Math.max(height, depth)) * 0.9f + 0.5f) {
        return;
      }
      // Padding added to every dimension so the outline shell sits just outside the box and stays
      // visible at range; at distance 10 it is (0.008 + 0.008) * 2 = 0.032, at distance 100 it is
      // 0.176.
      float outlineScale = (0.008f + distance * 0.0008f) * 2.0f;
      // The outline is a second, slightly larger box with the same centre and angles, drawn into
      // the separate outline batch in the fixed ink colour.
      game.outlines.putVoxel(
          x,
          y,
          z,
          width + outlineScale,
          height + outlineScale,
          depth + outlineScale,
          yaw,
          pitch,
          roll,
          OUTLINE_RED,
          OUTLINE_GREEN,
          OUTLINE_BLUE,
          1.0f,
          -1,
          -1,
          -1,
          -1);
    }
  }

  static void drawLine(
      BoxConsumer consumer,
      Vector3f from,
      Vector3f to,
      float width,
      float height,
      float roll,
      int color,
      float alpha,
      float glow) {
    float dx = to.x - from.x;
    float dy = to.y - from.y;
    float dz = to.z - from.z;
    float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Segments shorter than 1e-4 are dropped, which also keeps dy / length from dividing by zero.
    if (length < 1.0e-4f) return;
    // The segment length becomes the box depth. Example: from (0,0,0) to (0,2,0) gives centre
    // (0,1,0), depth 2, yaw 0 and pitch -asin(1) = -π/2.
    consumer.box(
        (from.x + to.x) * 0.5f,
        (from.y + to.y) * 0.5f,
        (from.z + to.z) * 0.5f,
        width,
        height,
        length,
        yawOf(dx, dz),
        pitchOf(dy / length),
        roll,
        color,
        alpha,
        glow);
  }

  static float yawOf(float dx, float dz) {
    // Yaw is measured from the +z axis: direction (0,0,1) gives 0 and (1,0,0) gives atan2(-1, 0) =
    // -π/2.
    return (float) Math.atan2(-dx, dz);
  }

  static float pitchOf(float sinPitch) {
    // The clamp keeps asin from returning NaN when rounding pushes dy / length slightly past ±1.
    return (float) -Math.asin(Math.clamp(sinPitch, -1.0f, 1.0f));
  }

  @FunctionalInterface
  interface BoxConsumer {
    void box(
        float x,
        float y,
        float z,
        float width,
        float height,
        float depth,
        float yaw,
        float pitch,
        float roll,
        int color,
        float alpha,
        float glow);
  }

  /**
   * Mutable pose reused across boxes. setPose must run before transformPoint or emitBox, since
   * until then the rotation array is all zeros and every point collapses onto position.
   */
  static final class BoxTransform {
    final float[] rotation = new float[9];
    final Vector3f position = new Vector3f();
    float yaw;
    float pitch;
    float roll;
    float scale = 1.0f;

    BoxTransform setPose(
        Vector3f origin, float yaw, float pitch, float roll) {
      position.set(origin);
      this.yaw = yaw;
      this.pitch = pitch;
      this.roll = roll;
      BlockBatchRenderer.writeRotationMatrix(yaw, pitch, roll, rotation);
      return this;
    }

    Vector3f transformPoint(float x, float y, float z, Vector3f out) {
      // Scale applies to the local offset before rotation; position itself is never scaled.
      x *= scale;
      y *= scale;
      z *= scale;
      return out.set(
          position.x + rotation[0] * x + rotation[1] * y + rotation[2] * z,
          position.y + rotation[3] * x + rotation[4] * y + rotation[5] * z,
          position.z + rotation[6] * x + rotation[7] * y + rotation[8] * z);
    }

    void emitBox(
        BoxConsumer consumer,
        float x,
        float y,
        float z,
        float width,
        float height,
        float depth,
        float pitchOffset,
        float rollOffset,
        int color,
        float alpha,
        float glow) {
      Vector3f world = transformPoint(x, y, z, new Vector3f());
      // Sizes are scaled like offsets. The box keeps the transform's yaw, and the per-box offsets
      // are simply added to its pitch and roll angles.
      consumer.box(
          world.x,
          world.y,
          world.z,
          width * scale,
          height * scale,
          depth * scale,
          yaw,
          pitch + pitchOffset,
          roll + rollOffset,
          color,
          alpha,
          glow);
    }
  }

  static float redOf(int color) {
    // Bits 16..23 hold red, and anything above bit 23 is masked off. Example: 0xFF8000 gives red
    // 1.0, green 128/255 ≈ 0.502 and blue 0.
    return ((color >> 16) & 0xFF) / 255.0f;
  }

  static float greenOf(int color) {
    return ((color >> 8) & 0xFF) / 255.0f;
  }

  static float blueOf(int color) {
    return (color & 0xFF) / 255.0f;
  }
}
