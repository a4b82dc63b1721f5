/*
 * Keeps short-lived particles in parallel float arrays, one entry per particle, with only the
 * first count slots live. add fills free slots in order and, once all are used, overwrites them in
 * ring order through next. update ages and moves particles and removes expired ones by moving the
 * last live entry into the freed slot. applyForce pushes particles away from a point, and draw
 * turns each one's age into size and fade before handing it to the emitter.
 */
package org.example.hud;

import org.example.render.ParticleEmitter;

final class ParticlePool {
    private final int capacity;
    private final float[] posX;
    private final float[] posY;
    private final float[] posZ;
    private final float[] velX;
    private final float[] velY;
    private final float[] velZ;
    private final float[] age;
    private final float[] lifetime;
    private final float[] size;
    private final float[] spin;
    private final float[] alpha;
    private final float[] red;
    private final float[] green;
    private final float[] blue;
    private final float[] glow;
    private final float[] drag;
    /**
     * Number of live particles; entries 0 to count-1 are valid.
     */
    private int count;
    /**
     * Next slot to overwrite once the pool is full; it cycles through all slots.
     */
    private int next;

    ParticlePool() {
        // Default capacity of 700 particles.
        this(700);
    }

    ParticlePool(int n) {
        capacity = n;
        posX = new float[n];
        posY = new float[n];
        posZ = new float[n];
        velX = new float[n];
        velY = new float[n];
        velZ = new float[n];
        age = new float[n];
        lifetime = new float[n];
        size = new float[n];
        spin = new float[n];
        alpha = new float[n];
        red = new float[n];
        green = new float[n];
        blue = new float[n];
        glow = new float[n];
        drag = new float[n];
    }

    /** Adds a particle that starts part-way into its lifetime (at most 60% of it). */
    void addSpark(float x, float y, float z, float dx, float dy, float dz,
                          float ddrag, float dsize, float dlifetime, int dcolour, float dglow, float initialAge,
                          float startAge) {
        add(x, y, z, dx, dy, dz, ddrag, dsize, dlifetime, dcolour, dglow, initialAge);
        // Picks the slot add just wrote: count-1 while filling, next-1 after a ring overwrite, and
        // count-1 (the last slot) when next has wrapped to 0. Start age is capped at 60% of the
        // lifetime, e.g. lifetime 1.0 and startAge 0.9 give 0.6.
        age[count >= capacity && next != 0 ? next - 1 : count - 1] = Math.min(startAge, dlifetime * 0.6f);
    }

    void clear() {
        count = 0;
    }

    void add(float x, float y, float z, float dx, float dy, float dz,
                     float ddrag, float dsize, float dlifetime, int dcolour, float dglow, float initialAge) {
        int slot;
        if (count < capacity) {
            slot = count;
            count++;
        } else {
            // Pool full: overwrite slots in ring order.
            slot = next;
            next = (next + 1) % capacity;
        }
        posX[slot] = x;
        posY[slot] = y;
        posZ[slot] = z;
        velX[slot] = dx;
        velY[slot] = dy;
        velZ[slot] = dz;
        drag[slot] = ddrag;
        age[slot] = 0f;
        lifetime[slot] = dlifetime;
        size[slot] = dsize;
        // The initialAge argument seeds both spin and alpha; age itself always starts at 0.
        spin[slot] = initialAge;
        alpha[slot] = initialAge;
        red[slot] = Game.red(dcolour);
        green[slot] = Game.green(dcolour);
        blue[slot] = Game.blue(dcolour);
        glow[slot] = dglow;
    }

    void update(float dt) {
        // Frame-rate independent damping: at dt = 1/60 this is about 0.964 per frame.
        float decay = (float) Math.exp(-dt * 2.2f);
        for (int i = 0; i < count; i++) {
            age[i] += dt;
            if (age[i] >= lifetime[i]) {
                // The last particle is moved into slot i, so i is decremented to process it in
                // this same pass.
                removeAt(i--);
                continue;
            }
            velX[i] *= decay;
            // Vertical speed eases toward the drag value, which acts as a terminal vertical
            // velocity, instead of toward zero.
            velY[i] = velY[i] * decay + drag[i] * (1f - decay);
            velZ[i] *= decay;
            posX[i] += velX[i] * dt;
            posY[i] += velY[i] * dt;
            posZ[i] += velZ[i] * dt;
            spin[i] += dt * 0.4f;
        }
    }

    void applyForce(float px, float py, float pz, float influence, float force) {
        for (int i = 0; i < count; i++) {
            float dx = posX[i] - px;
            float dy = posY[i] - py;
            float dz = posZ[i] - pz;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skips particles outside the radius, and those almost at the centre, where dividing
            // by d would blow up.
            if (d >= influence || d < 0.001f) {
                continue;
            }
            // Dividing by d normalises the offset, giving a push that falls linearly from force at
            // the centre to 0 at the edge, e.g. force 2, influence 4, d 1 gives 1.5; vertical push
            // is scaled to 40%.
            float push = force * (1f - d / influence) / d;
            velX[i] += dx * push;
            velY[i] += dy * push * 0.4f;
            velZ[i] += dz * push;
        }
    }

    private void removeAt(int index) {
        final int last = --count;
        posX[index] = posX[last];
        posY[index] = posY[last];
        posZ[index] = posZ[last];
        velX[index] = velX[last];
        velY[index] = velY[last];
        velZ[index] = velZ[last];
        age[index] = age[last];
        lifetime[index] = lifetime[last];
        size[index] = size[last];
        spin[index] = spin[last];
        alpha[index] = alpha[last];
        red[index] = red[last];
        green[index] = green[last];
        blue[index] = blue[last];
        glow[index] = glow[last];
        drag[index] = drag[last];
        // Keeps next inside the shrunken live range.
        if (next >= count) {
            next = 0;
        }
    }

    void draw(ParticleEmitter emitter) {
        for (int i = 0; i < count; i++) {
            float t = age[i] / lifetime[i];
            // Ease-out curve reaching 1 at 40% of the lifetime.
            float pop = 1f - (1f - Math.min(1f, t * 2.5f)) * (1f - Math.min(1f, t * 2.5f));
            // Size grows from 0.288 of the base size at birth to 0.792 at t=0.4 and 0.9 at death.
            float s = size[i] * (0.4f + 0.6f * pop + 0.25f * t) * 0.72f;
            // Fade stays 0 until 45% of the lifetime, then rises linearly to 1 at the end; glow
            // particles use its square.
            float sparkFade = Math.clamp((t - 0.45f) / 0.55f, 0f, 1f);
            float fade = sparkFade * sparkFade;
            int colour = ((int) (red[i] * 255f) << 16) | ((int) (green[i] * 255f) << 8) | (int) (blue[i] * 255f);
            int a = (int) (alpha[i] * 1000f);
            // Glow of 0.5 or more selects the glow draw; softer particles also pass their glow
            // value and half the spin.
            if (glow[i] >= 0.5f) {
                emitter.drawGlow(posX[i], posY[i], posZ[i], s, colour, 1f, spin[i], fade, a);
            } else {
                emitter.drawSoft(posX[i], posY[i], posZ[i], s, colour, 1f, glow[i], spin[i] * 0.5f, sparkFade, a);
            }
        }
    }
}
