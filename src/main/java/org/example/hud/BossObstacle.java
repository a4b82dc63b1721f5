package org.example.hud;

import java.util.Locale;

import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * cragnarok.bossObstacle=wall|ledge|pillar[,reach] — once the boss starts moving, build a
 * structure in its path and hold the player in place ahead of it.
 */
final class BossObstacle
{
    /**
     * Read once at class load. Construct this class only when ENABLED, because the constructor
     * splits SPEC without a null check.
     */
    static final String SPEC = System.getProperty("cragnarok.bossObstacle");
    static final boolean ENABLED = SPEC != null;
    private static final boolean LOG_ENABLED = Boolean.getBoolean("cragnarok.bossObstacleLog");

    private final Game game;
    private final boolean isWall, isLedge;
    private final float reach;

    private boolean placed, held;
    /** non-null once built: spectator pose {x,y,z,yaw,pitch}. */
    float[] pose;
    private final Vector3f bossStart = new Vector3f(), heldPos = new Vector3f();

    BossObstacle(Game game)
    {
        this.game = game;
        String[] parts = SPEC.split(",");
        // Any first token other than wall or ledge builds a pillar. A reach that is not a number
        // throws NumberFormatException; with no reach given it defaults to 9.
        this.isWall = parts[0].trim().equalsIgnoreCase("wall");
        this.isLedge = parts[0].trim().equalsIgnoreCase("ledge");
        this.reach = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 9f;
    }

    void update()
    {
        if (this.game.isClient() || this.game.state != Game.GameState.PLAYING) return;
        BossBase b = this.game.boss.activeBoss;
        if (b == null || !this.game.boss.active) return;
        if (!placed)
        {
            if (b.getState() != 1) return;
            b.holdAttacks = true;
            if (!held)
            {
                held = true;
                bossStart.set(b.pos);
                // Held 42 units ahead along the heading (yaw), 0.02 above the ground.
                heldPos.set(b.pos).add((float) Math.sin(b.yaw) * 42f, 0, -(float) Math.cos(b.yaw) * 42f);
                heldPos.y = this.game.world.heightAt(heldPos.x, b.pos.y + 4f, heldPos.z) + 0.02f;
            }
            // Build only once the boss has moved 1.5 units from where it started; until then
            // the player is held in place.
            Vector3f trav = new Vector3f(b.pos).sub(bossStart).setComponent(1, 0);
            if (trav.length() < 1.5f)
            {
                this.game.player.position.set(heldPos);
                this.game.player.velocity.zero();
                return;
            }
            // Set before building so the structure is placed exactly once.
            placed = true;
            trav.normalize();
            // Where the boss will meet the obstacle.
            Vector3f hit = new Vector3f(b.pos).fma(reach, trav);
            float gy = this.game.world.heightAt(hit.x, b.pos.y + 3f, hit.z);
            int bot = World.toCell(gy) - 1;
            // Half-width across the path, depth front to back, and height.
            float halfW = (isWall || isLedge) ? 8f : 1f;
            float near = 1f, far = isLedge ? 14f : 1f;
            float height = isWall ? 11f : (isLedge ? 5f : 10f);
            float nx = -trav.z, nz = trav.x; // lateral axis across the path
            // Steps of 0.25 overlap, so the same block is often written several times.
            for (float w = -halfW; w < halfW; w += 0.25f)
                for (float d = -near; d < far; d += 0.25f)
                {
                    int x = World.toCell(hit.x + nx * w + trav.x * d);
                    int z = World.toCell(hit.z + nz * w + trav.z * d);
                    // Fills height*2+1 layers from one below the ground: 23 for a wall.
                    for (int y = bot; y < bot + (int) (height * 2) + 1; y++)
                        this.game.world.setBlock(x, y, z, (byte) 3);
                }
            // Re-anchored 42 units along the actual travel direction, not the original heading.
            heldPos.set(b.pos).fma(42f, trav);
            heldPos.y = this.game.world.heightAt(heldPos.x, b.pos.y + 4f, heldPos.z) + 0.02f;
            // Spectator pose: off to the side of the structure, back toward the boss and a
            // little above the ground.
            Vector3f cam = new Vector3f(hit).add(nx * 20f, 0, nz * 20f).fma(-16f, trav);
            cam.y = gy + 7f;
            Vector3f aim = new Vector3f(hit).add(0, 5f, 0).sub(cam).normalize();
            this.pose = new float[]{ cam.x, cam.y, cam.z, (float) Math.atan2(aim.x, -aim.z), (float) -Math.asin(aim.y) };
            System.out.println("BOSSOBSTACLE " + (isWall ? "wall" : isLedge ? "ledge" : "pillar")
                + " at " + hit + " boss at " + b.pos + " player held at " + heldPos);
        }
        // Set on every update, including after placement.
        b.holdAttacks = true;
        if (LOG_ENABLED && this.game.frameCount % 6 == 0)
            System.out.println(String.format(Locale.ROOT, "BOSSOBSTACLE f%d %.2f,%.2f,%.2f haul %b climb %b speed %.1f took %.2f blocked %.1f %s",
                this.game.frameCount, b.pos.x, b.pos.y, b.pos.z, b.bossAi != null && b.bossAi.isLunging(), b.bossAi != null && b.bossAi.isBlockedAround(),
                b.speed, b.bossAi == null ? 0 : b.bossAi.timeSinceMove, b.bossAi == null ? 0 : b.bossAi.stuckTime, b.describe()));
        this.game.player.position.set(heldPos);
        this.game.player.velocity.zero();
    }
}
