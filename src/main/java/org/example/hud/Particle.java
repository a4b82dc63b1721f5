package org.example.hud;

import org.joml.Vector3f;

public final class Particle {

    private static int nextSerial;

    /**
     * Each new particle takes the next number from a shared counter, starting at 1.
     */
    public int serial = ++nextSerial;
    public final Vector3f position = new Vector3f();
    public final Vector3f velocity = new Vector3f();
    public final Vector3f drift = new Vector3f();
    public final float radius;
    public float lifetime = 14f;
    public float spinPhase = (float)(Config.nextRandom() * 6.0);
    public boolean landed;
    public boolean visible;
    public int kind;
    public int tier;
    public int group;
    public boolean hidden;
    public final Vector3f scratch = new Vector3f();
    /** Where the host last put it; a client's copy glides there. */
    public final Vector3f target = new Vector3f();
    /** Turn of the drawn item, in radians, and the phase of its pulse. */
    public float spin, phase = spinPhase;
    /** Picked up (shown faded until it goes) and gone for good. */
    public boolean consumed, dead;

    public Particle(Vector3f position, float radius) {
        this.position.set(position);
        this.radius = radius;
        // Random sideways spread with an upward kick.
        velocity.set((float)Config.nextRandom() * 6f - 3f, 6f + (float)Config.nextRandom() * 4f, (float)Config.nextRandom() * 6f - 3f);
    }
}
