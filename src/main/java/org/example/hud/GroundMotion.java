package org.example.hud;

/** The walk of a ground foe: its gait speed and phase follow how fast it moves, and it leans into a run until it reaches its target. */
final class GroundMotion {
    void update(Enemy e, float dist, float dt) {
        float speed = (float) Math.sqrt(e.velocity.x * e.velocity.x + e.velocity.z * e.velocity.z);
        e.gaitSpeed += (speed - e.gaitSpeed) * Math.min(1f, 8f * dt);
        e.gaitPhase = (e.gaitPhase + e.gaitSpeed * dt * 0.5f) % 1f;
        float lean = dist < e.type.radius + 1.5f ? 0f : Math.min(0.25f, e.gaitSpeed * 0.03f);
        e.bodyPitch += (lean - e.bodyPitch) * Math.min(1f, 6f * dt);
    }
}
