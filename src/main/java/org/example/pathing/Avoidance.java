package org.example.pathing;

import java.util.List;

import org.example.hud.Enemy;
import org.example.hud.Projectile;

/**
 * Hazard and projectile avoidance applied as a steer-away direction.
 */
public final class Avoidance {
    public static final float BASE_WEIGHT = 1f;
    /** Clearance added to an enemy's radius when testing a projectile's path. */
    public static final float WALL_MARGIN = 2.6f;
    /** Strength of a steer-away from a projectile. */
    public static final float SLIDE_STRENGTH = 0.45f;
    public static final float MAX_RANGE = 10f;

    private Avoidance() {
    }

    /** Probability a role dodges a projectile; zero means it never steers away. */
    public static float roleWeight(Enemy.Type type) {
        return switch (type) {
            case HEALER, LEADER -> 0.75f;
            case CHARGER -> 0.3f;
            case GRUNT, BUILDER -> 0.55f;
            default -> 0f;
        };
    }

    /** True for live, shown projectiles of the kinds enemies dodge. */
    static boolean isBlocking(Projectile projectile) {
        return projectile.alive
            && !projectile.hidden
            && !projectile.visible
            && (projectile.kind == 0
            || projectile.kind == 3
            || projectile.kind == 5
            || projectile.kind == 8);
    }

    /** Deterministic per-source 24-bit value mapped to [0, 1). */
    static float hashUnit(int enemyId, int projectileId) {
        // Mixes both ids so the same enemy/projectile pair always gives the same roll, and the
        // dodge decision does not change from tick to tick.
        long x = enemyId * 0x9E3779B97F4A7C15L + projectileId * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ (x >>> 29)) * 0xBF58476D1CE4E5B9L;
        x ^= x >>> 32;
        // Keeps the top 24 bits and divides by 2^24: a value of 0x800000 maps to 0.5.
        return (x >>> 40) / 16777216f;
    }

    /**
     * Starts a steer away from the first hazard zone containing the enemy, or
     * off the path of a projectile about to pass through it. Zones are stored
     * as (x, z, radius) triples.
     */
    public static boolean steerAway(Enemy self, List<Projectile> projectiles,
                                    float[] hazards, int hazardCount) {
        AgentState a = self.agent;
        // A steer already running is not re-picked.
        if (a.steerStrength > 0f) {
            return false;
        }
        if (!self.type.ground || self.knockTimer != 0) {
            return false;
        }
        float chance = roleWeight(self.type);
        if (chance <= 0f) {
            return false;
        }
        // The first zone containing the enemy wins, so zone order sets the priority. A distance
        // exactly equal to the radius counts as inside.
        for (int i = 0; i < hazardCount; i++) {
            float offx = self.position.x - hazards[i * 3];
            float offz = self.position.z - hazards[i * 3 + 1];
            float reach = hazards[i * 3 + 2];
            float distSq = offx * offx + offz * offz;
            if (distSq > reach * reach) {
                continue;
            }
            float dist = (float) Math.sqrt(distSq);
            if (dist < 0.1f) {
                offx = 1f;
                offz = 0f;
                dist = 1f;
            }
            // A hazard pushes at 0.9, twice the 0.45 projectile slide.
            setSteering(a, offx / dist, offz / dist, 0.9f);
            return true;
        }
        for (Projectile p : projectiles) {
            if (!isBlocking(p) || p.id == a.lastProjectileId) {
                continue;
            }
            float vx = p.velocity.x;
            float vy = p.velocity.y;
            float vz = p.velocity.z;
            float speedSq = vx * vx + vy * vy + vz * vz;
            // Skips projectiles slower than 1 unit per time step. This also keeps speedSq away
            // from zero in the division below.
            if (speedSq < 1f) {
                continue;
            }
            float ox = self.position.x - p.position.x;
            float oy = self.position.y - p.position.y;
            float oz = self.position.z - p.position.z;
            // t is the closest approach as a fraction of one velocity step. Points behind the
            // projectile, or past one step ahead, are ignored.
            float t = (ox * vx + oy * vy + oz * vz) / speedSq;
            if (t < 0f || t > 1f) {
                continue;
            }
            float px = ox - vx * t;
            float py = oy - vy * t;
            float pz = oz - vz * t;
            float reach = self.type.radius + WALL_MARGIN;
            if (px * px + py * py + pz * pz > reach * reach) {
                continue;
            }
            // Recorded before the roll, so a failed roll is not retried for this projectile.
            a.lastProjectileId = p.id;
            // The agent dodges only when the roll is below its role chance, for example under 0.3
            // for a CHARGER.
            if (hashUnit(self.serialId, p.id) >= chance) {
                continue;
            }
            // The horizontal part of the miss vector points from the flight line toward the enemy,
            // so steering along it moves away.
            float sx = px;
            float sz = pz;
            float len = (float) Math.sqrt(sx * sx + sz * sz);
            if (len < 0.4f) {
                // Nearly centered on the line: slip sideways across the flight path.
                len = (float) Math.sqrt(vx * vx + vz * vz) + 1e-4f;
                float sign = (self.serialId & 1) == 0 ? 1f : -1f;
                sx = -vz / len * sign;
                sz = vx / len * sign;
                len = 1f;
            }
            setSteering(a, sx / len, sz / len, SLIDE_STRENGTH);
            return true;
        }
        return false;
    }

    private static void setSteering(AgentState a, float dx, float dz, float strength) {
        a.steerX = dx;
        a.steerZ = dz;
        a.steerStrength = strength;
    }
}
