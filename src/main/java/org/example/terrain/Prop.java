package org.example.terrain;

/**
 * One placed object of the world (tree, rock, barrel, furniture...): its type, position, yaw,
 * scale and look. The generators create them, ScenePlacer settles them on the ground and the
 * game and renderers read and change their state.
 */
public final class Prop {
    /** What the prop is; {@link #kind} holds the same. */
    public final ObjectType type, kind;
    public float x, y, z;
    /** Turn about the vertical axis in radians; {@link #angle} and {@link #rotation} read the same. */
    public float yaw, angle, rotation;
    public float pitch;
    /** Horizontal scale and height scale. */
    public float scale, scaleY;
    public int variant;
    /** Tint as 0xRRGGBB; {@link #color} holds the same value. */
    public int tint, color;
    public int colorA, colorB, colorC, colorD;
    /** Quaternion for the renderer, kept in step with yaw and pitch. */
    public float rotX, rotY, rotZ, rotW = 1f;
    public boolean active = true, alive = true, visible = true, intact = true, solid = true, blocking = true;
    public boolean relocatable = true, mirrored, burning;
    public float fade = 1f, progress, glow, charring;
    /** Animation the generator set (speed, phase). */
    public float animSpeed, animPhase;
    /** Lowest point, set by the placer. */
    public float bottomY;

    public Prop(ObjectType type, float x, float y, float z, float yaw, float scale, int variant) {
        this.type = type;
        this.kind = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.scale = scale;
        this.scaleY = scale;
        this.variant = variant;
        // The generators pass a colour as the last value (0xFFFFFF for none).
        this.tint = variant;
        this.color = variant;
        this.bottomY = y;
        setYaw(yaw);
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
        this.angle = yaw;
        this.rotation = yaw;
        updateRotation();
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        updateRotation();
    }

    private void updateRotation() {
        // Yaw about Y, then pitch about X.
        float cy = (float) Math.cos(yaw * 0.5), sy = (float) Math.sin(yaw * 0.5);
        float cp = (float) Math.cos(pitch * 0.5), sp = (float) Math.sin(pitch * 0.5);
        rotW = cy * cp;
        rotX = cy * sp;
        rotY = sy * cp;
        rotZ = -sy * sp;
    }
}
