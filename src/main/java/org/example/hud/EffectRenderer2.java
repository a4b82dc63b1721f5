package org.example.hud;

import java.util.HashSet;
import java.util.Set;

import org.joml.Vector3f;

/** Draws telegraph markers for enemy attacks and short light trails behind projectiles. */
final class EffectRenderer2 {

    /** Marker colors. */
    static final int RED = 0xff4a2a;
    static final int GOLD = 0xff7a2a;
    static final int CYAN = 0x5ae8ff;
    static final int ORANGE = 0xff5a3a;

    private final Game g;
    /**
     * Scratch vectors reused every frame; findAimTarget returns tmpTarget, so its result must be
     * used before the next call.
     */
    private final Vector3f tmpAim = new Vector3f();
    private final Vector3f tmpTarget = new Vector3f();
    /** Enemy ids whose sound cue already played; negative ids stand for the slam cue. */
    private final Set<Integer> soundTriggered = new HashSet<>();

    EffectRenderer2(Game g) {
        this.g = g;
    }

    /** Forgets which enemies' cues already played, as the HUD is cleared for a new round. */
    void clear() {
        soundTriggered.clear();
    }

    void renderAll() {
        // The boost scales marker sizes and intensities by 25%.
        float boost = g.settings.cosmetics.boostEnabled ? 1.25f : 1f;
        for (Enemy e : g.enemies) {
            // Telegraphs are drawn only for live, unstunned enemies whose attackTimer is exactly
            // zero.
            if (e.removed || e.isStunned() || e.attackTimer != 0) continue;
            if (e.type == Enemy.Type.TROLL) renderSlam(e, boost);
            else if (e.type == Enemy.Type.CHARGER && e.chargeTimer > 0f) {
                renderChargerTrail(e, boost);
                // The lane cue plays once per charger.
                if (DevTestHarness.eventShots >= 0 && soundTriggered.add(e.serialId)) {
                    g.cues.markFor("chargelane", 8);
                }
            }
            else if (e.type == Enemy.Type.BRUTE || e.airborne) {
                // Never in the lobby, and only with health above zero and below 55%.
                if (!g.inLobby() && e.hpRatio < 0.55f && e.hpRatio > 0f) {
                    renderBruteBurst(e, boost);
                }
            }
        }
        renderProjectiles();
    }

    /** Telegraphs for a troll's two attacks: a slam ring around it (action 5), or a tell on
     *  the troll and a marker on the aimed-at player (action 3). */
    private void renderSlam(Enemy e, float boost) {
        if (e.action == 5) {
            if (DevTestHarness.eventShots >= 0 && soundTriggered.add(-e.serialId)) {
                g.cues.markFor("slamwind", 25);
            }
            // p ramps 0 to 1 as actionTime goes 0 to 0.8. Example: actionTime 0.4 gives p 0.5 and
            // ring alpha 0.75.
            float p = Easing.clamp01(e.actionTime / 0.8f);
            Vector3f c = CreatureBrain.offsetFromCreature(e, 0f,
                    -e.type.halfHeight + 0.12f, 1.5f, tmpAim);
            // A ring at the slam's reach, pulsing with the windup.
            renderShockRing(c, 6.5f, 36, RED, 0.5f + 0.5f * p, boost, p);
            renderGlow(c, 6.5f, p, boost);
        } else if (e.action == 3) {
            float p = Easing.clamp01(e.actionTime / 1.15f);
            // Tell on the troll, growing with the windup.
            Vector3f pos = g.creatureBrain.computePose(e, tmpAim);
            float size = (0.25f + 0.35f * p) * boost;
            g.shapes.box(pos.x, pos.y, pos.z, size, size, size,
                    g.gameTime * 4f, 1f, 0.45f + 0.3f * p, 0.2f, 1f);
            // Marker on the target, shrinking as the windup completes.
            Vector3f m = findAimTarget(e);
            if (m != null) {
                // Radius shrinks from 2.8 at p = 0 to 1.6 at p = 1.
                renderShockRing(m, 2.8f - 1.2f * p, 18, RED,
                        0.5f + 0.5f * p, boost, p);
                renderGlow(m, 2.8f - 1.2f * p, p, boost);
            }
        }
    }

    /** The player the troll faces most directly (4 to 90 m away, cosine above 0.93);
     *  failing that, the local player if inside the same cone. Null if none. */
    private Vector3f findAimTarget(Enemy troll) {
        // Forward direction on the ground plane; yaw 0 faces +z.
        float fx = -(float) Math.sin(troll.yaw), fz = (float) Math.cos(troll.yaw);
        Vector3f best = null;
        // A cosine of 0.93 is a cone of about 21.6 degrees either side of facing; only players
        // inside it qualify.
        float bestCos = 0.93f;
        for (Game.TrackedEntity p : g.players) {
            float dx = p.position().x - troll.position.x, dz = p.position().z - troll.position.z;
            float dist = (float) Math.hypot(dx, dz);
            // The 4 m minimum also keeps dist away from zero before the division.
            if (dist < 4f || dist > 90f) continue;
            float cos = (dx * fx + dz * fz) / dist;
            if (cos > bestCos) {
                bestCos = cos;
                best = p.position();
            }
        }
        // Fallback bounds are strict on both ends, and the marker sits 0.2 above the local player
        // rather than 1.5 below.
        if (best == null && g.hasLocalPlayer()) {
            float dx = g.localPlayer.position.x - troll.position.x;
            float dz = g.localPlayer.position.z - troll.position.z;
            float dist = (float) Math.hypot(dx, dz);
            if (dist > 4f && dist < 90f && (dx * fx + dz * fz) / dist > 0.93f) {
                return tmpTarget.set(g.localPlayer.position).add(0f, 0.2f, 0f);
            }
        }
        return best == null ? null : tmpTarget.set(best.x, best.y - 1.5f, best.z);
    }

    /** Pulsing dotted lane ahead of a charging enemy. */
    private void renderChargerTrail(Enemy e, float boost) {
        float fx = -(float) Math.sin(e.yaw), fz = (float) Math.cos(e.yaw);
        float eyeY = e.position.y + 1.2f;
        // atan2(sin yaw, cos yaw), so this equals yaw wrapped to (-pi, pi].
        float rightYaw = (float) Math.atan2(-fx, fz);
        for (int i = 1; i <= 9; i++) {
            // Nine steps from 2.0 to 13.2 ahead of the charger.
            float d = 0.6f + i * 1.4f;
            float x = e.position.x + fx * d, z = e.position.z + fz * d;
            float y = g.world.heightAt(x, eyeY, z) + 0.08f;
            // The lane stops at the first step whose ground is more than 3.5 off the charger's
            // feet.
            if (Math.abs(y - (e.position.y - e.type.halfHeight)) > 3.5f) break;   // lane leaves the charger's ground level
            float fade = 1f - i / 10f;
            // Two angled marks per step, plus a flash on the ground.
            float pulse = 0.65f + 0.35f * (float) Math.sin(g.gameTime * 16f - i * 0.9f);
            float stamp = 0.85f * boost;
            for (int s = -1; s <= 1; s += 2) {
                g.shapes.box(x + fz * s * 0.42f - fx * 0.25f, y,
                        z + -fx * s * 0.42f - fz * 0.25f, stamp, 0.1f, 0.26f,
                        rightYaw + s * 0.75f, Game.redOf(RED), Game.greenOf(RED),
                        Game.blueOf(RED), fade * pulse);
            }
            g.particleEmitter.addHalo(x, y + 0.03f, z, 0.95f * boost, RED,
                    0.55f * fade * pulse, 0.2f);
        }
    }

    /** Pulsing light in front of a low-health enemy, brighter as its health drops. */
    private void renderBruteBurst(Enemy e, float boost) {
        // Urgency is 0 at 55% health, 0.5 at 27.5%, and nears 1 as health nears zero.
        float urgency = 1f - e.hpRatio / 0.55f;
        float s = (0.18f + 0.30f * urgency) * e.type.scale * boost;
        float fx = -(float) Math.sin(e.yaw), fz = (float) Math.cos(e.yaw);
        float by = e.position.y + e.type.halfHeight * 0.4f * e.type.scale;
        float bx = e.position.x + fx * e.type.radius * 0.8f;
        float bz = e.position.z + fz * e.type.radius * 0.8f;
        g.shapes.box(bx, by, bz, s, s, s, g.gameTime * 5f, 1f, 0.35f, 0.9f, 0.6f + 0.4f * urgency);
        g.particleEmitter.addGlow(bx, by, bz, s * 3.2f, 0xff4ad8, 0.45f + 0.45f * urgency, 0.5f);
    }

    /** Ground glow under a marked area, with an inner flash growing with the windup. */
    private void renderGlow(Vector3f pos, float radius, float p, float boost) {
        float groundY = g.world.heightAt(pos.x, pos.y + 1.5f, pos.z) + 0.1f;
        float pulse = 0.85f + 0.15f * (float) Math.sin(g.gameTime * 18f);
        g.particleEmitter.addFlare(pos.x, groundY, pos.z, radius, 0.12f, RED, (1.2f + 1.2f * p) * boost * pulse, 0.4f);
        g.particleEmitter.addHalo(pos.x, groundY, pos.z, radius, RED, 0.35f * boost, 0f);
        // Skips the inner flash while it would be too small to see.
        if (p > 0.02f) {
            g.particleEmitter.addHalo(pos.x, groundY + 0.01f, pos.z, radius * p,
                    0xff6a3a, (0.5f + 0.6f * p) * boost * pulse, 0.3f);
        }
    }

    /** Slowly turning ring of marks on the ground, sized with the windup. */
    private void renderShockRing(Vector3f center, float radius, int segments, int color,
                                 float alpha, float boost, float p) {
        // Rings under 0.3 radius are skipped.
        if (radius < 0.3f) return;
        float groundY = g.world.heightAt(center.x, center.y + 1.5f, center.z) + 0.08f;
        // Mark size is the arc per segment times a windup factor, capped at 0.9. Example: radius
        // 6.5, 36 segments gives 1.13, times 0.45 at p = 0 is 0.51, and at p = 1 it reaches the
        // 0.9 cap.
        float s = Math.min(0.9f, radius * 6.28f / segments * (0.45f + 0.35f * p)) * boost;
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0 / segments + g.gameTime * 0.4f;
            g.shapes.box(center.x + (float) Math.cos(a) * radius, groundY,
                    center.z + (float) Math.sin(a) * radius, s, 0.08f, s * 0.5f, (float) -a,
                    Game.redOf(color), Game.greenOf(color), Game.blueOf(color), Math.min(1f, alpha));
        }
    }

    /** Four fading lights trailing each moving projectile, colored by kind and owner. */
    private void renderProjectiles() {
        int localTeam = g.localTeamId();
        for (Projectile p : g.projectiles) {
            if (p.hidden) continue;
            int color;
            // Kinds 1 and 2 turn green once stuck. Kind 0 is green for a negative owner or one
            // equal to the local team. Other kinds get no trail.
            if (p.kind == 1 || p.kind == 2) {
                color = p.stuck ? 0x8dff5a : p.kind == 2 ? 0xff6a20 : 0xff3acf;
            } else if (p.kind == 0) {
                color = p.owner != localTeam && p.owner >= 0 ? g.settings.hud.colorBlind != 0 ? ORANGE : CYAN : 0x8dff5a;
            } else {
                continue;
            }
            float speed = p.velocity.length();
            // Slow projectiles get no trail, which also keeps the normalization from dividing by a
            // near-zero speed.
            if (speed < 1f) continue;
            float dx = p.velocity.x / speed, dy = p.velocity.y / speed, dz = p.velocity.z / speed;
            for (int i = 1; i <= 4; i++) {
                float back = i * 0.42f;
                // Each step back is 18% smaller and 0.2 fainter, from alpha 0.8 down to 0.2.
                float s = (p.kind == 0 ? 0.16f : 0.22f) * (1f - i * 0.18f);
                g.shapes.box(p.position.x - dx * back, p.position.y - dy * back,
                        p.position.z - dz * back, s, s, s, g.gameTime * 3f + i,
                        Game.redOf(color), Game.greenOf(color), Game.blueOf(color), 1f - i * 0.2f);
            }
        }
    }
}
