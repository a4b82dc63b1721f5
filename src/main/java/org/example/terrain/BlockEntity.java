package org.example.terrain;

/**
 * A working spot that the generators build into the world: a pickup pedestal, a jump stone
 * (start and landing point), an updraft (base and exit height) or a hook ring (ring and anchor).
 * The second point and the radius mean what the type says.
 */
public final class BlockEntity {
    public enum ObjectType { PICKUP, JUMP_STONE, UPDRAFT, HOOK_RING }

    private final ObjectType type;
    private final float x, y, z;
    private final float x2, y2, z2;
    private final float radius;

    public BlockEntity(ObjectType type, float x, float y, float z, float x2, float y2, float z2, float radius) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.x2 = x2;
        this.y2 = y2;
        this.z2 = z2;
        this.radius = radius;
    }

    public ObjectType type() { return type; }
    public ObjectType getType() { return type; }
    public ObjectType getKind() { return type; }
    public ObjectType kind() { return type; }

    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }

    /** The second point: a jump stone's landing spot, a hook ring's anchor; an updraft's exit height in y. */
    public float getX2() { return x2; }
    public float getZ2() { return z2; }
    public float getEndX() { return x2; }
    public float getEndY() { return y2; }
    public float getEndZ() { return z2; }
    /** The top of an updraft's column. */
    public float top() { return y2; }

    /** A pickup's value: 1 for a special one, else 0. */
    public float getValue() { return x2; }

    public float radius() { return radius; }
    public float getRadius() { return radius; }
    public float getRange() { return radius; }

    /**
     * The launch velocity that carries a body from this stone to its landing spot under the given
     * gravity, on an arc that rises 3 units above the higher of the two points.
     */
    public float[] launchVector(float gravity) {
        float apex = Math.max(y, y2) + 3f;
        float up = (float) Math.sqrt(2f * gravity * (apex - y));
        // Time up to the apex plus the fall from it to the landing height.
        float time = up / gravity + (float) Math.sqrt(2f * (apex - y2) / gravity);
        return new float[] {(x2 - x) / time, up, (z2 - z) / time};
    }

    public float[] launchVelocity(float gravity) { return launchVector(gravity); }
    public float[] launchTarget(float gravity) { return launchVector(gravity); }
}
