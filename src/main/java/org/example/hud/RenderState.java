package org.example.hud;

/**
 * Per-enemy draw state kept between frames: the body offsets and bob that the creature renderer
 * adds to the enemy's position. Made on first draw for the enemy's type.
 */
public final class RenderState {

    public final Enemy.Type type;
    public float bob;
    public float offX, offY, offZ;
    public float offsetX, offsetY;
    /** The legs of a walking enemy (null for one without legs) and its body's motion: height, pitch and roll (radians), speed (m/s). */
    public org.example.cloth.GaitController gait;
    public float bodyY, pitch, roll, speed;
    /** Standing still, or slowing hard. */
    public boolean stopped, braking;

    public RenderState(Enemy.Type type) {
        this.type = type;
    }
}
