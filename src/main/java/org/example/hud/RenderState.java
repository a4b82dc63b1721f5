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

    public RenderState(Enemy.Type type) {
        this.type = type;
    }
}
