package org.example.hud;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_1;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_A;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_D;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_S;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;

import java.util.Arrays;
import java.util.Random;

import org.example.pathing.NavHit;
import org.example.pathing.PathPlanner;
import org.example.pathing.Simulator;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Computer-controlled player. Picks a target and a weapon, moves toward the
 * target (along a nav path when one is available) and writes the resulting
 * view angles, keys and mouse buttons into the shared player input.
 */
final class BotBrain
{
    private final Game game;
    /**
     * A fixed seed makes strafe and wander choices repeat across runs.
     */
    private final Random random = new Random(77);

    // Output this frame
    private final Vector3f moveDir = new Vector3f(); // world-space XZ move direction
    private final Vector3f lookTarget = new Vector3f();
    private boolean wantShoot;

    // Internal state

    // Current engagement
    private int targetId = -1;
    private float aimTime;

    // Movement goal
    private final Vector3f aimPoint = new Vector3f();

    // Stuck detection
    private final Vector3f lastPos = new Vector3f();
    private float moveTimer;

    // Wander memory
    private final Vector3f wanderTarget = new Vector3f();
    private float wanderTime;

    // Weapon to select
    private Game.Weapon weapon;

    // Jump / crouch throttles
    private float jumpCooldown;
    private float crouchCooldown;
    private boolean wantJump;
    private boolean wantCrouch;

    // Strafe (circle-strafing while fighting)
    private float strafeTimer;
    private int strafeDir = 1;

    // Waypoint navigation (rebuilt lazily against the live graph)
    private PathPlanner path;
    private Simulator cachedGraph;

    // Re-route on target drift
    private final Vector3f lastPathTarget = new Vector3f(1e9f, 0f, 0f);

    /**
     * Desired engagement distance per weapon.
     */
    private static float engagementRange(Game.Weapon w)
    {
        return switch (w)
        {
            case SNIPER -> 70f;
            case FROST, SURTR, SHOTGUN -> 13f;
            case HORN -> 13f;
            case STONE -> 26f;
            case TWINAXES, GREATAXE -> 3.2f;
            case CHAIN -> 26f;
            default -> 70f;
        };
    }

    BotBrain(Game game)
    {
        this.game = game;
    }

    /**
     * Runs one bot frame: picks a target and weapon, then writes the view
     * angles and the input state.
     */
    void update()
    {
        ModeController modes = game.modes;
        BotTactics tactics = game.bots.tactics;
        PlayerController player = game.player;
        int selfId = game.localPlayerId();
        // Every timer assumes one call per 60 Hz tick, whatever the real frame time is.
        float dt = 1f / 60f;

        Vector3f eye = player.getEyePosition(new Vector3f());
        // Weapons the tactics allow this player; null = free choice
        Game.Weapon[] allowed = tactics.getRoute(selfId);
        boolean isHost = tactics.isTarget(selfId);

        updateTargeting(modes, tactics, selfId, player.position, eye, game.selectedWeapon, allowed, isHost, dt);

        // Turn look toward target with assist
        Vector3f dir = new Vector3f(lookTarget).sub(eye);
        if (dir.lengthSquared() > 0.0001f)
        {
            dir.normalize();
            player.yaw = (float) Math.atan2(dir.x, -dir.z);
            // Pitch is the negated asin, so a target below the eye gives a positive pitch.
            player.pitch = (float) -Math.asin(Math.clamp(dir.y, -1f, 1f));

            if (game.thirdPerson)
            {
                Vector3f solved = game.shoulderCamera.computeEye(eye, player.yaw, player.pitch, new Vector3f());
                // With aim assist, the angles are recomputed toward lookTarget from the point
                // solveAim returns instead of from the eye.
                dir.set(lookTarget).sub(solved).normalize();
                player.yaw = (float) Math.atan2(dir.x, -dir.z);
                player.pitch = (float) -Math.asin(Math.clamp(dir.y, -1f, 1f));
            }
        }

        InputHandler in = game.input;
        // Mouse deltas are zeroed, so only the yaw and pitch set above turn the view.
        in.mouseDeltaX = 0f;
        in.mouseDeltaY = 0f;

        // Project the world-space move direction onto the local strafe basis
        float moveAngle = player.yaw;
        float fx = (float) Math.sin(moveAngle);
        float fz = -(float) Math.cos(moveAngle);

        float rx = (float) Math.cos(moveAngle);
        float rz = (float) Math.sin(moveAngle);

        // Projects moveDir onto the view's forward and right axes. Each key needs more than 0.35
        // on its axis, so a 45° direction (about 0.71 on each) presses both W and D.
        float mfw = moveDir.x * fx + moveDir.z * fz;
        float mst = moveDir.x * rx + moveDir.z * rz;

        in.setKey(GLFW_KEY_W, mfw > 0.35f);
        in.setKey(GLFW_KEY_S, mfw < -0.35f);
        in.setKey(GLFW_KEY_D, mst > 0.35f);
        in.setKey(GLFW_KEY_A, mst < -0.35f);
        in.setKey(GLFW_KEY_SPACE, wantJump);
        in.setKey(GLFW_KEY_LEFT_SHIFT, wantCrouch);

        // Weapon selection through the number keys
        for (int i = 0; i < 5; i++)
        {
            // Only the slot holding the chosen weapon is pressed, and only if the route permits
            // it.
            boolean want = weapon != null && (allowed == null || Arrays.asList(allowed).contains(weapon)) && game.loadout[i] == weapon;
            in.setKey(GLFW_KEY_1 + i, want);
        }

        // Hosts fire every other frame, the rifle holds the trigger,
        // other weapons fire in short bursts
        boolean fireReq = wantShoot || (isHost && inCombat);
        animTime += dt;

        boolean firing;
        if (isHost)
        {
            // Hosts fire on even frames only.
            firing = fireReq && (game.frameCount % 2 == 0);
        }
        else if (game.selectedWeapon == Game.Weapon.RIFLE)
        {
            firing = fireReq;
        }
        else
        {
            // Other weapons fire for 0.25 s out of every 0.6 s.
            boolean fireWindow = (animTime % 0.6f) < 0.25f;
            firing = fireReq && fireWindow;
        }
        in.setMouseButton(GLFW_MOUSE_BUTTON_LEFT, firing);
        in.setMouseButton(GLFW_MOUSE_BUTTON_RIGHT, false);

        // Reload policy
        if (!isHost && inCombat)
        {
            if (game.weaponSwapTimer <= 0f)
            {
                game.weapons.requestReload();
            }
        }
    }

    // Targeting + aim

    private boolean inCombat;
    private float animTime;         // fire cadence timer

    private void updateTargeting(ModeController modes, BotTactics tactics, int selfId, Vector3f pos, Vector3f eye, Game.Weapon expectedWeapon, Game.Weapon[] allowed, boolean isHost, float dt)
    {
        inCombat = false;
        wantShoot = false;
        wantCrouch = false;
        wantJump = false;
        weapon = null;
        jumpCooldown -= dt;
        crouchCooldown -= dt;

        // Score every other active marker the tactics allow; the lowest score wins
        int[] bt = {-1};
        float[] bs = {Float.MAX_VALUE};
        boolean[] bvis = {false};
        modes.visitPlayerMarkers((idx, p, active) -> {
            if (idx == selfId || !active)
            {
                return;
            }
            if (!tactics.canPass(selfId, idx))
            {
                return;
            }
            boolean vis = game.world.hasClearLine(eye.x, eye.y, eye.z, p.x, p.y + 1.2f, p.z);
            float d = p.distance(pos);
            // Lower is better. Hidden targets cost 2.2× and the current target 0.7×, scaled by the
            // tactics cost. Example at cost 1: the current target, visible at 20, scores 14 and
            // beats a new visible target at 15.
            float score = d * (vis ? 1f : 2.2f) * (idx == targetId ? 0.7f : 1f) / tactics.getCost(idx);
            if (score < bs[0])
            {
                bs[0] = score;
                bt[0] = idx;
                bvis[0] = vis;
            }
        });
        if (bt[0] != targetId)
        {
            // A new target restarts aimTime, so ranged shots wait 0.25 s after a switch.
            aimTime = 0f;
        }
        targetId = bt[0];
        Vector3f tp = targetId >= 0 ? modes.getMarkerPosition(targetId) : null;
        if (tp == null)
        {
            targetId = -1;
        }
        // With no target, dist is 1e9, so the weapon choice takes its long-range branch.
        float dist = tp != null ? tp.distance(pos) : 1e9f;

        // Self-assigned weapon when the tactics allow free choice
        if (allowed == null)
        {
            {
                if (tactics.isSpecialMode())
                {
                    // FORCE goes in one of every four 5-second windows, offset by player id, and
                    // only within 25. Example: id 2 at matchTime 10 gives 4 % 4 == 0.
                    weapon = ((int) (game.matchTime / 5f + selfId) % 4 == 0 && dist < 25f) ? Game.Weapon.FORCE : Game.Weapon.ROCKET;
                }
                else
                {
                    if (dist < 8f)
                    {
                        weapon = Game.Weapon.SHOTGUN;
                    }
                    else
                    {
                        if (dist > 38f && bvis[0])
                        {
                            weapon = Game.Weapon.SNIPER;
                        }
                        else
                        {
                            weapon = Game.Weapon.RIFLE;
                        }
                    }
                }
            }
        }

        // Movement goal
        Vector3f tacChase = tactics.getTargetPos(selfId);
        // A tactics goal beats the enemy. Without either, the bot heads for spawn at its own
        // height.
        if (tacChase != null)
        {
            aimPoint.set(tacChase);
        }
        else if (tp != null)
        {
            aimPoint.set(tp);
        }
        else
        {
            aimPoint.set(game.world.spawnX, pos.y, game.world.spawnZ);
        }

        // Stop at weapon-class engagement range; hosts don't use the range
        float engageDist = isHost ? 0f : engagementRange(expectedWeapon);
        // Hosts and melee stop at 1.2, and a tactics goal at 1. A visible ranged target stops the
        // bot at half range capped at 14 (sniper 14, shotgun 6.5). A hidden one keeps it closing
        // to 1.
        float stopDist = isHost ? 1.2f : (engageDist < 5f ? 1.2f : (tacChase != null ? 1f : (bvis[0] ? Math.min(engageDist * 0.5f, 14f) : 1f)));
        // Stop checks use horizontal distance only.
        float aimDist = (float) Math.hypot(aimPoint.x - pos.x, aimPoint.z - pos.z);

        // Movement
        moveDir.zero();

        // Wander
        if (wanderTime > 0f)
        {
            wanderTime -= dt;
            moveDir.set(wanderTarget.x - pos.x, 0f, wanderTarget.z - pos.z);
        }
        else if (aimDist > stopDist)
        {
            // Chase: compute path direction. Fall back to direct line if no path.
            if (!tryPathTo(pos))
            {
                moveDir.set(aimPoint.x - pos.x, 0f, aimPoint.z - pos.z);
            }
            // Jump onto elevated targets
            if (aimPoint.y - pos.y > 1.3f && aimDist < 7f && jumpCooldown <= 0f)
            {
                wantJump = true;
                jumpCooldown = 0.6f;
            }
        }
        else if (bvis[0] && !isHost && engageDist > 5f)
        {
            // Close enough and visible: circle-strafe (perpendicular to target)
            strafeTimer -= dt;
            if (strafeTimer <= 0f)
            {
                strafeTimer = 0.8f + random.nextFloat() * 1.4f;
                strafeDir = random.nextBoolean() ? 1 : -1;
            }
            // Perpendicular to direction back to target
            moveDir.set(-(tp.z - pos.z) * strafeDir, 0f, (tp.x - pos.x) * strafeDir);
        }
        if (moveDir.lengthSquared() > 0.0001f)
        {
            moveDir.normalize();
        }

        // Stuck detection
        {
            float actualMove = (float) Math.hypot(pos.x - lastPos.x, pos.z - lastPos.z);
            lastPos.set(pos);
            // Counts as stuck when it wants to move but covered less than 1.5 units/s in this
            // tick. The counter decays twice as fast as it builds.
            if (moveDir.lengthSquared() > 0f && actualMove < 1.5f * dt)
            {
                moveTimer += dt;
            }
            else
            {
                moveTimer = Math.max(0f, moveTimer - dt * 2f);
            }
            // Escalation: a jump after 0.5 s stuck, a crouch after 1.2 s, then an 8-unit wander
            // leg for 1.4 s after 2.5 s.
            if (moveTimer > 0.5f && jumpCooldown <= 0f)
            {
                wantJump = true;
                jumpCooldown = 0.5f;
            }
            if (moveTimer > 1.2f && crouchCooldown <= 0f)
            {
                wantCrouch = true;
                crouchCooldown = 2.5f;
            }
            if (moveTimer > 2.5f)
            {
                // Pick a random wander target 8 units away
                moveTimer = 0f;
                double ang2 = random.nextDouble() * Math.PI * 2;
                wanderTarget.set(pos.x + (float) Math.cos(ang2) * 8f, pos.y, pos.z + (float) Math.sin(ang2) * 8f);
                wanderTime = 1.4f;
            }
        }

        // Look / shoot
        if (tp != null && bvis[0])
        {
            aimTime += dt;
            // Aim at the feet when the tactics ask for it (except with FORCE),
            // otherwise at the head
            if (tactics.canGroup() && expectedWeapon != Game.Weapon.FORCE)
            {
                // Feet aim is 0.35 below the marker; head aim is 1.15 above.
                lookTarget.set(tp.x, tp.y - 0.35f, tp.z);
            }
            else
            {
                lookTarget.set(tp.x, tp.y + 1.15f, tp.z);
            }
            // Hosts and short-range weapons act only up close
            if (isHost || engageDist < 5f)
            {
                // Hosts and melee act only within 3. Hosts set inCombat, which fires every other
                // frame; others request a shot.
                if (dist < 3f)
                {
                    inCombat = isHost;
                    wantShoot = !isHost;
                }
            }
            else
            {
                // Ranged weapons fire inside their range once this target has been aimed at for
                // 0.25 s.
                wantShoot = dist < engageDist && aimTime > 0.25f;
            }
            inCombat |= !isHost;
        }
        else if (moveDir.lengthSquared() > 0f)
        {
            // With no visible target, the bot looks 10 units ahead along its move direction at eye
            // height.
            lookTarget.set(eye).add(moveDir.x * 10f, 0f, moveDir.z * 10f);
        }
    }

    /**
     * Steers moveDir along a nav path toward aimPoint. Returns false when no
     * nav graph or path is available, so the caller falls back to the direct line.
     */
    private boolean tryPathTo(Vector3f pos)
    {
        // Outside simulation with nav data present, the bot uses its own lazily built graph;
        // otherwise it uses the shared simulator.
        Simulator graph = !game.isSimulating() && game.world != null ? getNavGraph() : game.enemyAi.navBuilder;
        if (graph == null)
        {
            return false;
        }
        // A new agent is made whenever the graph instance changes. The far sentinel forces
        // setTarget on the next check.
        if (path == null || cachedGraph != graph)
        {
            path = graph.addAgent(false);
            cachedGraph = graph;
            lastPathTarget.set(1e9f, 0f, 0f);
        }
        // The goal is re-sent only after it drifts more than 2.5, so small target movement doesn't
        // re-route every frame.
        if (lastPathTarget.distance(aimPoint) > 2.5f)
        {
            path.setTarget(aimPoint.x, aimPoint.y, aimPoint.z);
            lastPathTarget.set(aimPoint);
        }
        if (!path.findPathWithSlack(pos.x, pos.y, pos.z, 0.3f, pathResult))
        {
            return false;
        }
        moveDir.set(pathResult.dirX, 0f, pathResult.dirZ);
        // The path step asks for a jump
        if (pathResult.kind == 1 && jumpCooldown <= 0f)
        {
            wantJump = true;
            jumpCooldown = 0.45f;
        }
        return true;
    }

    private Simulator navGraph;
    private World cachedLevel;

    private final NavHit pathResult = new NavHit();

    private Simulator getNavGraph()
    {
        if (game.world == null)
        {
            return null;
        }
        // Rebuilt whenever the world instance changes, compared by identity.
        if (cachedLevel != game.world)
        {
            // New level: build a fresh graph for it
            cachedLevel = game.world;
            navGraph = new Simulator(game.world);
            navGraph.reset();
        }
        // The graph advances only when fetched, so only frames that call tryPathTo step it.
        navGraph.update(1f / 60f, 1_500_000L);        // advance the graph one frame
        return navGraph;
    }
}
