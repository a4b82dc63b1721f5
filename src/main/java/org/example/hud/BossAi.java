/*
 * Moves a boss over voxel terrain one frame at a time. tick turns a requested horizontal move into
 * walking, a ledge lunge, a leap target, terrain breaking or a sideways detour, choosing by
 * sampling the ground ahead with chooseMove. It then clamps the boss to the world, applies ground
 * following or falling, and carves around body parts wedged in solids. A lunge, once started,
 * replaces normal movement on later frames until updateLunge finishes it. Every terrain blast
 * increments stepCount; its low byte is sent to peers, and onStep plays step effects whenever it
 * changes.
 */
package org.example.hud;

import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.terrain.World;
import org.joml.Vector3f;

// 보스 지상 이동: 바닥 추종, 턱 오르기, 장애물 해체, 끼임 해제
final class BossAi {
    private static final float CELL_SIZE = 0.5f;
    private static final float MAX_RISE_SPEED = 4.5f;
    private static final float RISE_RATE = 9f;
    private static final float GRAVITY = 30f;
    private static final float FAR_PROBE_SCALE = 1.6f;
    static final float maxSightRange = 20f;

    final Game game;
    final BossBase owner; // 소유 보스

    // 보스에서 전달된 지오메트리
    final float radius;
    final float height;
    /**
     * Largest floor rise that chooseMove still classifies as a plain walk; anything higher counts
     * as a climb.
     */
    final float stepHeight;
    final boolean canBreak;
    final boolean canLeap;

    /**
     * When positive, probeGroundHeight adds four extra probes along the facing direction at plus
     * or minus wobble and plus or minus 0.55 times wobble.
     */
    float wobble;
    /**
     * Lookahead distance: chooseMove probes at reach plus the frame's speed, and a lunge carries
     * the boss reach plus 0.6 forward.
     */
    float reach;
    float verticalSpeed;
    boolean synced; // 이번 프레임에 lookTarget을 설정함
    final Vector3f lookTarget = new Vector3f();
    boolean hasMoveTarget;   // 이번 프레임에 설정된 moveTarget
    final Vector3f moveTarget  = new Vector3f();

    // 상태 / 타이머
    float stuckTime;
    float cooldown;      // 해체 쿨다운
    /**
     * Reset to 0 whenever terrain is blasted; starts at 9 so a fresh boss does not read as having
     * just moved.
     */
    float timeSinceMove = 9f;
    /**
     * Incremented once per blast; only its low byte is compared and transmitted, so wrap-around is
     * harmless.
     */
    int stepCount;
    private int lastStepCount;

    // 재경로 지정 상태 -- 주변이 막혔을 때 고른 방향
    private float dirX, dirZ, repathTimer;
    private static final float REPATH_SPEED = 4f;

    // 이번 프레임의 이동 배율
    float moveScale = 1f;

    // ---- chooseMove() 결과 ----
    private static final int STATE_IDLE  = 0;
    private static final int STATE_WALK  = 1;
    private static final int STATE_CLIMB = 2;
    private static final int STATE_FALL  = 3;
    private static final int STATE_LEAP  = 4;

    // chooseMove()가 찾은 가장 높은 바닥 높이
    private float bestGroundY;

    BossAi(BossBase owner, float radius, float height, float stepHeight,
           boolean canBreak, boolean canLeap) {
        this.game      = owner.game;
        this.owner    = owner;
        this.radius = radius;
        this.height = height;
        this.stepHeight = stepHeight;
        this.canBreak = canBreak;
        this.canLeap = canLeap;
        this.reach = radius * 0.9f;
    }

    /**
     * Clears motion and per-frame outputs; stepCount and lastStepCount are left as they are, so a
     * reset does not by itself trigger an onStep effect.
     */
    void reset() {
        verticalSpeed = 0;
        cooldown = 0;
        stuckTime = 0;
        timeSinceMove = 9f;
        lunging = false;
        hasMoveTarget = false;
        synced = false;
        moveScale = 1f;
        repathTimer = 0;
    }

    private World getWorld() { return game.world; }

    private boolean isSolid(float x, float y, float z) {
        return getWorld().isSolid(x, y, z);
    }

    // (x, y, z)의 셀에서 위로 올라가 처음 비어 있는 셀의 높이를 반환 (최대 80셀)
    private float findFloorY(float x, float y, float z) {
        int tx = World.toCell(x);
        int tz = World.toCell(z);
        int ty = World.toCell(y);
        for (int i = 0; i < 80; i++, ty++) {
            if (!getWorld().isSolidCell(tx, ty, tz)) return ty * 0.5f;
        }
        return ty * 0.5f;
    }

    // 발 주변 9개 지점(흔들림이 있으면 전후 4개 추가)의 바닥 높이 중 최대값
    float probeGroundHeight(float x, float z, float baseY) {
        // Probing from baseY + height lets ground up to height above the feet count as floor; a
        // probe point that is solid at that level is skipped entirely.
        final float baseHeight = baseY + height;
        float best = -1000f;
        // Holds the forward vector (sin yaw, -cos yaw), the same one onStep uses, despite the
        // variable names.
        float cos = (float) Math.sin(owner.yaw), sin = -(float) Math.cos(owner.yaw); // 전방
        int n = wobble > 0 ? 13 : 9;
        for (int d = 0; d < n; d++) {
            float px = x, pz = z;
            if (d >= 9) {
                // d=9 and 10 give -wobble and +wobble; d=11 and 12 give -0.55 and +0.55 times
                // wobble.
                float o = (d < 11 ? 1f : 0.55f) * (d % 2 == 0 ? 1 : -1) * wobble;
                px += cos * o; pz += sin * o;
            } else if (d > 0) {
                // Probes 1 to 8 form a ring at 0.7 radius, 45 degrees apart; probe 0 is the
                // centre.
                double a = (d - 1) * Math.PI / 4;
                px += (float) Math.cos(a) * radius * 0.7f;
                pz += (float) Math.sin(a) * radius * 0.7f;
            }
            if (!isSolid(px, baseHeight, pz))
                best = Math.max(best, getWorld().groundHeightBelow(px, baseHeight, pz));
        }
        // With no ground found, best stays -1000; worlds without a void return 0 instead, while
        // void worlds pass the sentinel on so applyFall treats it as falling.
        return best < -100f && !getWorld().settings.hasVoid() ? 0f : best;
    }

    // 8방향 중 6방향 이상이 가까이에서 막혀 있는지
    boolean isBlockedAround() {
        Vector3f p = owner.position;
        int blocked = 0;
        for (int d = 0; d < 8; d++) {
            double a = d * Math.PI / 4;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            // Samples at 1.2, 1.8, 2.4 and 3.0 radii, just above the feet; the 3.01 bound keeps
            // 3.0 despite float drift. Each direction counts once, at its first hit.
            for (float t = 1.2f; t <= 3.01f; t += 0.6f) {
                if (isSolid(p.x + ca * radius * t, p.y + height + 0.3f,
                        p.z + sa * radius * t)) { blocked++; break; }
            }
        }
        return blocked >= 6;
    }

    // 해당 방향 첫 장애물 위의 바닥 높이 (장애물이 없으면 현재 높이)
    private float groundHeightNear(float cx, float cz) {
        Vector3f p = owner.position;
        for (float t = 1.2f; t <= 3.01f; t += 0.6f) {
            final float px = p.x + cx * radius * t, pz = p.z + cz * radius * t;
            if (isSolid(px, p.y + height + 0.3f, pz))
                return findFloorY(px, p.y + height, pz);
        }
        return p.y;
    }

    // 몸통 높이 두 지점이 모두 지형 안에 있는지
    boolean hasHeadroom() {
        Vector3f p = owner.position;
        float h = owner.getHeight();
        return isSolid(p.x, p.y + h * 0.35f, p.z)
                && isSolid(p.x, p.y + Math.max(height + 0.5f, h * 0.2f), p.z);
    }

    // ── 스텝 계획 ──

    // chooseMove()가 고른 발 디딤 지점
    private final Vector3f bestPoint = new Vector3f();
    // 몸체 파트가 지형에 끼어 있는 누적 시간
    private float stuckTimer;

    // 진행 방향 앞 3개 지점을 검사해 이동 방식을 고른다
    private int chooseMove(float cx, float cz, float dist, boolean blocked) {
        Vector3f p = owner.position;
        final float feetY = p.y + height + 0.05f;
        // groundSum tracks the highest foothold floor; bestPoint is updated with it and read later
        // by tick, startLunge and breakBelowTarget.
        float groundSum = -1f; int clear = 0, bodyBlk = 0;
        for (int d = -1; d <= 1; d++) {
            float tx = p.x + cx * dist - cz * d * radius * 0.55f;
            float tz = p.z + cz * dist + cx * d * radius * 0.55f;
            // 월드 밖은 벽으로 취급
            if (!getWorld().isInside(World.toCell(tx), 1, World.toCell(tz))) return STATE_CLIMB;
            if (isSolid(tx, feetY, tz)) {
                clear++;
                float gy = findFloorY(tx, feetY, tz);
                // 최고의 발 위치 추적
                if (gy > groundSum) { groundSum = gy; bestPoint.set(tx, gy, tz); }
            } else if (isSolid(tx, p.y + Math.max(height + 1f, owner.getHeight() * 0.55f), tz)) bodyBlk++;
        }
        if (clear >= 1) {
            bestGroundY = groundSum;
            if (!blocked && isPathClear(cx, cz, dist, feetY)) return STATE_LEAP;
            if (groundSum - p.y <= stepHeight || blocked) return STATE_WALK;
            return STATE_CLIMB;
        }
        if (bodyBlk >= 2) return STATE_CLIMB;   // 몸통 높이의 벽
        float ny = getWorld().groundHeightBelow(p.x + cx * dist, feetY, p.z + cz * dist);
        return ny < -100f || ny < p.y - 30f ? STATE_FALL : STATE_IDLE;
    }

    // 앞쪽 두 줄의 막힘 수로 넘을 수 없는 벽이 아닌지 판정
    private boolean isPathClear(float cx, float cz, float dist, float feetY) {
        Vector3f p = owner.position;
        int near = 0, far = 0;
        for (int d = -3; d <= 3; d++) {
            float ox = -cz * d * radius * 0.5f, oz = cx * d * radius * 0.5f;
            if (isSolid(p.x + cx * dist + ox, feetY, p.z + cz * dist + oz)) near++;
            if (isSolid(p.x + cx * (dist + radius * 1.6f) + ox, feetY,
                    p.z + cz * (dist + radius * 1.6f) + oz)) far++;
        }
        return near <= 3 || far <= 1;
    }

    // 착지 지점 주변의 몸통 높이에 장애물이 없는지
    boolean canLeapTo(Vector3f target, float cx, float cz) {
        float h = owner.getHeight();
        for (float r = -radius; r <= reach + 0.01f; r += 1f)
            for (int d = -1; d <= 1; d++) {
                float ox = target.x + cx * r - cz * d * 1.8f, oz = target.z + cz * r + cx * d * 1.8f;
                if (isSolid(ox, target.y + h * 0.35f, oz) || isSolid(ox, target.y + h * 0.65f, oz)
                        || isSolid(ox, target.y + h * 0.9f, oz)) return false;
            }
        return true;
    }

    // -Dcragnarok.bossStuckDebug 로 끼임 해제 로그 출력
    private static final boolean stuckDebug = System.getProperty("cragnarok.bossStuckDebug") != null;

    /**
     * Takes the desired displacement for this frame and returns the applied moveScale. The order
     * matters: per-frame outputs are cleared first, a lunge short-circuits everything, then
     * repath, move choice, clamp, fall and stuck handling run in turn.
     */
    float tick(float moveX, float moveZ, float dt) {
        Vector3f p = owner.position;
        hasMoveTarget = false; synced = false;
        cooldown -= dt; timeSinceMove += dt; moveScale = 1f;
        // During a lunge no input is applied and 0 is returned, so the caller sees no voluntary
        // movement.
        if (lunging) { updateLunge(dt); moveScale = 0f; clampToWorld(); return moveScale; }
        float speed = (float) Math.sqrt(moveX * moveX + moveZ * moveZ);
        // 사방이 막힌 채 거의 멈춰 있으면 주기적으로 가장 낮은 방향을 골라 그쪽으로 이동
        repathTimer -= dt;
        // Below 0.8 units per second while boxed in, the cost of each direction is its nearby
        // floor height minus 0.8 times its alignment with facing. On flat ground all heights tie,
        // so the direction closest to facing wins.
        if (speed < dt * 0.8f && isBlockedAround()) {
            if (repathTimer <= 0) {
                repathTimer = 2f;
                float best = Float.MAX_VALUE, cf = (float) Math.sin(owner.yaw), sf = -(float) Math.cos(owner.yaw);
                for (int d = 0; d < 8; d++) {
                    double a = d * Math.PI / 4;
                    float cx = (float) Math.cos(a), cz = (float) Math.sin(a);
                    float cost = groundHeightNear(cx, cz) - (cx * cf + cz * sf) * 0.8f;
                    if (cost < best) { best = cost; dirX = cx; dirZ = cz; }
                }
            }
            // Replaces the input with 4 units per second along the chosen direction.
            moveX = dirX * 4f * dt; moveZ = dirZ * 4f * dt;
            speed = 4f * dt;
        } else if (speed >= dt * 0.8f) repathTimer = 0;
        if (speed > 1e-5f) {
            float cx = moveX / speed, cz = moveZ / speed;
            boolean blocked = isBlockedAround();
            int mode = chooseMove(cx, cz, reach + speed, blocked);
            // Only IDLE moves freely; every other mode starts from zero movement and may raise it.
            moveScale = 0f; float over = 0f;
            switch (mode) {
                case STATE_IDLE:
                    moveScale = 1f;
                    break;
                // drop is the rise to the best foothold. A leap target is set when that rise is
                // over 2.2 times height, at most 8, and the landing is clear. Otherwise startLunge
                // is tried; it does nothing when the rise is 0.05 or less, so this frame then
                // applies no movement.
                case STATE_WALK:
                    final float drop = bestGroundY - p.y;
                    // The landing sits one radius beyond the foothold and is raised to any higher
                    // ground found below there.
                    Vector3f land = new Vector3f(bestPoint).add(cx * radius, 0, cz * radius);
                    land.y = Math.max(bestGroundY, getWorld().groundHeightBelow(land.x, bestGroundY + height, land.z));
                    if (canLeap && drop > height * 2.2f && drop <= 8f && canLeapTo(land, cx, cz)) {
                        hasMoveTarget = true; moveTarget.set(land);
                    } else startLunge(bestGroundY, cx, cz);
                    break;
                case STATE_CLIMB:
                case STATE_LEAP:
                    if (canBreak) {
                        // After breaking, chooseMove runs again; if the way is now open the boss
                        // creeps at 0.3 of the requested move.
                        if (mode == STATE_LEAP) breakBelowTarget(cx, cz); else breakAhead(cx, cz);
                        if (chooseMove(cx, cz, reach + speed, blocked) == STATE_IDLE) moveScale = 0.3f;
                    } else {
                        over = tryDetour(cx, cz, speed, blocked);
                    }
                    break;
                case STATE_FALL:
                    over = tryDetour(cx, cz, speed, blocked);
                    break;
            }
            // The input is applied only for a positive scale; over is added afterwards because
            // tryDetour has already moved the boss, so the detour is reported but not applied
            // twice.
            if (moveScale > 0) { p.x += moveX * moveScale; p.z += moveZ * moveScale; }
            moveScale += over;
            // Without progress, a lunge or a leap target, stuckTime grows and repath is pulled to
            // within 0.3 seconds. After 2.5 seconds a break is forced; the cooldown inside the
            // break methods still gates it.
            if (moveScale > 0 || lunging) stuckTime = Math.max(0, stuckTime - dt * 2);
            else if (!hasMoveTarget) {
                stuckTime += dt;
                repathTimer = Math.min(repathTimer, 0.3f);
                if (stuckTime > 2.5f && mode != STATE_FALL)
                    if (mode == STATE_LEAP) breakBelowTarget(cx, cz); else breakAhead(cx, cz);
            }
        }
        clampToWorld();
        // The fall step is skipped while lunging because updateLunge sets the height itself.
        if (!lunging) applyFall(dt);
        handleStuck(dt, true);
        return moveScale;
    }

    private void clampToWorld() {
        Vector3f p = owner.position;
        World w = getWorld();
        float margin = radius + 1.0f;
        // World sizes are scaled by 0.5, the cell size used in findFloorY; a margin of radius + 1
        // keeps the body inside the edges.
        p.x = Math.clamp(p.x, margin, w.sizeX * 0.5f - margin);
        p.z = Math.clamp(p.z, margin, w.sizeZ * 0.5f - margin);
    }

    // 이동 입력 없이 한 프레임 진행
    void tickPassive(float dt) {
        hasMoveTarget = false; synced = false;
        cooldown -= dt; timeSinceMove += dt; moveScale = 1f;
        if (lunging) { updateLunge(dt); return; }
        applyFall(dt);
        handleStuck(dt, true);
    }

    // 턱 오르기(돌진) 상태
    private boolean lunging;
    private float lungeElapsed, lungeDuration, lungeStartY, lungeTargetY;
    private float lungeStartX, lungeStartZ, lungeDirX, lungeDirZ, lungeSpeed;

    private static final float MAX_STEP_SIZE = 8f;

    // 몸체 파트가 지형에 끼면 주변을 해체하고 밀어내거나 위로 올린다
    private void handleStuck(float dt, boolean moving) {
        Vector3f p = owner.position;
        float minY = p.y + owner.getEyeHeight();
        float pushX = 0f, pushZ = 0f;
        int parts = 0, wedged = 0;
        for (int i = 0; i < owner.pointCount; i++) {
            if (!owner.partInactive[i] && !(owner.partY[i] < minY)) {
                parts++;
                if (isSolid(owner.partX[i], owner.partY[i], owner.partZ[i])) {
                    wedged++;
                    pushX += p.x - owner.partX[i];
                    pushZ += p.z - owner.partZ[i];
                }
            }
        }
        if (parts != 0 && wedged * 5 >= parts) {
            stuckTimer += dt;
            if (stuckTimer < 0.15f) return;
            boolean deep = wedged * 2 >= parts || owner.prefersDeepCarve();
            // A breaker carves at once; others carve only when stationary, after 0.35 seconds, or
            // when deep.
            if ((canBreak || !moving || stuckTimer > 0.35f || deep) && cooldown <= 0f) {
                cooldown = deep ? 0.18f : 0.3f;
                timeSinceMove = 0f;
                int carved = 0;
                for (int i = 0; i < owner.pointCount && carved < 14; i++) {
                    if (!owner.partInactive[i] && !(owner.partY[i] < minY)
                            && isSolid(owner.partX[i], owner.partY[i], owner.partZ[i])) {
                        Vector3f at = new Vector3f(owner.partX[i], owner.partY[i], owner.partZ[i]);
                        game.craters.blastBlocks(at, owner.partRadius[i] + 0.7f, 3);
                        if (deep) {
                            game.craters.blastBlocks(at, owner.partRadius[i] + 1.6f, 6);
                        }
                        carved++;
                    }
                }
                if (stuckDebug) {
                    System.out.println("BOSSGROUND unwedge carve " + carved + " (" + wedged + "/" + parts + ") wedge " + stuckTimer
                            + " move " + moving);
                }
                Vector3f center = new Vector3f(p).add(0f, owner.getHeight() * 0.5f, 0f);
                game.debris.spawn(center, center, 5f, 10f, null, 40);
                // Debris is spawned locally in every case and also sent to peers when hosting.
                if (game.isHosting()) {
                    game.session.sendDebris(center, center, 5f, 10f, 0f, 0f, 0f, 40);
                }
                stepCount++;
            }
            if (moving && !lunging) {
                if (stuckTimer > 0.6f) {
                    float top = findFloorY(p.x, p.y + owner.getHeight() * 0.3f, p.z);
                    if (top > p.y + 0.3f) {
                        // bestPoint is set first because startLunge aims lookTarget at it; zero
                        // direction makes the lunge a pure vertical lift.
                        bestPoint.set(p.x, top, p.z);
                        startLunge(top, 0f, 0f);
                        stuckTimer = 0f;
                        return;
                    }
                }
                float len = (float) Math.sqrt(pushX * pushX + pushZ * pushZ);
                if (len > 0.3f) {
                    p.x += pushX / len * 6f * dt;
                    p.z += pushZ / len * 6f * dt;
                }
                return;
            }
            return;
        }
        stuckTimer = 0f;
    }

    // 각 파트 위쪽 range 높이까지 지형을 해체
    void carveAbove(float range) {
        Vector3f p = owner.position;
        int carved = 0;
        for (int i = 0; i < owner.pointCount && carved < 40; i++) {
            if (!owner.partInactive[i]) {
                for (float up = 0f; up <= range; up += 2.5f) {
                    if (isSolid(owner.partX[i], owner.partY[i] + up, owner.partZ[i])) {
                        game.craters.blastBlocks(new Vector3f(owner.partX[i], owner.partY[i] + up, owner.partZ[i]),
                                owner.partRadius[i] + 0.8f, 5);
                        carved++;
                    }
                }
            }
        }
        if (carved == 0) return;
        Vector3f center = new Vector3f(p).add(0f, owner.getHeight() * 0.5f, 0f);
        game.debris.spawn(center, center, 6f, 12f, null, 60);
        if (game.isHosting()) {
            game.session.sendDebris(center, center, 6f, 12f, 0f, 0f, 0f, 60);
        }
        stepCount++;
    }

    // 제자리에 고정된 상태로 한 프레임 진행
    void tickStationary(float dt) {
        verticalSpeed = 0f;
        lunging = false;
        cooldown -= dt;
        timeSinceMove += dt;
        handleStuck(dt, false);
    }

    private void startLunge(float targetY, float cx, float cz) {
        Vector3f p = owner.position;
        float rise = targetY - p.y;
        if (rise <= 0.05f) return;
        lunging = true;
        lungeElapsed = 0f;
        // Duration is 1.6 times the rise over body height, clamped to 0.55 to 2.4 seconds.
        // Example: a rise of 3 with height 6 gives 0.8 seconds; a rise of 12 with height 4 gives
        // 4.8, clamped to 2.4.
        lungeDuration = Math.clamp(1.6f * rise / owner.getHeight(), 0.55f, 2.4f);
        lungeStartY = p.y;
        lungeTargetY = targetY;
        lungeStartX = p.x;
        lungeStartZ = p.z;
        lungeDirX = cx;
        lungeDirZ = cz;
        // This is a total forward distance, not a rate; updateLunge scales it by a 0 to 1 factor.
        lungeSpeed = reach + 0.6f;
        verticalSpeed = 0f;
        synced = true;
        lookTarget.set(bestPoint.x, targetY, bestPoint.z);
    }

    // 먼저 올라간 뒤 후반부에 앞으로 이동
    private void updateLunge(float dt) {
        Vector3f p = owner.position;
        lungeElapsed += dt;
        float t = lungeElapsed / lungeDuration;
        // The vertical curve's input reaches 1 at 80 percent of the duration; the forward curve's
        // input runs from 0 at 55 percent to 1 at the end, so the two overlap.
        float up = BossBase.smoothStep(t / 0.8f);
        float forward = BossBase.smoothStep((t - 0.55f) / 0.45f);
        p.y = lungeStartY + (lungeTargetY - lungeStartY) * up;
        p.x = lungeStartX + lungeDirX * lungeSpeed * forward;
        p.z = lungeStartZ + lungeDirZ * lungeSpeed * forward;
        synced = true;
        lookTarget.set(lungeStartX + lungeDirX * (reach + 0.3f), lungeTargetY, lungeStartZ + lungeDirZ * (reach + 0.3f));
        verticalSpeed = 0f;
        // The lunge ends with no ground check; applyFall resumes on the next frame.
        if (t >= 1f) lunging = false;
    }

    boolean isLunging() {
        return lunging;
    }

    // 좌우로 점점 크게 꺾은 방향 중 평지인 방향으로 이동
    private float tryDetour(float cx, float cz, float dist, boolean blocked) {
        Vector3f p = owner.position;
        for (int step = 1; step <= 3; step++) {
            for (int side = -1; side <= 1; side += 2) {
                double a = side * step * 0.5;
                float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                float dx = cx * ca - cz * sa, dz = cx * sa + cz * ca;
                if (chooseMove(dx, dz, reach + dist, blocked) == STATE_IDLE) {
                    float scale = ca * 0.8f;
                    p.x += dx * dist * scale;
                    p.z += dz * dist * scale;
                    return scale;
                }
            }
        }
        return 0f;
    }

    // bestPoint 아래에서 위로 기둥 모양으로 해체
    private void breakBelowTarget(float cx, float cz) {
        if (cooldown > 0f) return;
        cooldown = 0.45f;
        timeSinceMove = 0f;
        Vector3f p = owner.position;
        float x = bestPoint.x;
        float z = bestPoint.z;
        // The column is capped at 40 above the feet; blasts of radius 2.1 run every 2.2 units from
        // half height to 1.5 above the foothold.
        float top = Math.min(bestPoint.y, p.y + 40f);
        for (float y = p.y + height * 0.5f; y < top + 1.5f; y += 2.2f) {
            game.craters.blastBlocks(new Vector3f(x, y, z), 2.1f, 3);
        }
        Vector3f at = new Vector3f(x, p.y + owner.getHeight() * 0.4f, z);
        game.debris.spawn(at, new Vector3f(p).add(0f, owner.getHeight() * 0.4f, 0f), 5f, 11f, null, 50);
        if (game.isHosting()) {
            game.session.sendDebris(at, new Vector3f(p).add(0f, owner.getHeight() * 0.4f, 0f), 5f, 11f, 0f, 0f, 0f, 50);
        }
        stepCount++;
    }

    // 진행 방향 바로 앞을 몸통 높이까지 해체
    private void breakAhead(float cx, float cz) {
        if (cooldown > 0f) return;
        cooldown = 0.45f;
        timeSinceMove = 0f;
        Vector3f p = owner.position;
        float h = owner.getHeight();
        // Blasts radius + 0.8 ahead every 2.4 units, from 0.6 times height up to 95 percent of
        // body height.
        float ahead = radius + 0.8f;
        for (float y = height * 0.6f; y < h * 0.95f; y += 2.4f) {
            Vector3f at = new Vector3f(p.x + cx * ahead, p.y + y, p.z + cz * ahead);
            game.craters.blastBlocks(at, 2.3f, 3);
        }
        Vector3f at = new Vector3f(p.x + cx * ahead, p.y + h * 0.4f, p.z + cz * ahead);
        game.debris.spawn(at, new Vector3f(p).add(0f, h * 0.4f, 0f), 5f, 11f, null, 50);
        if (game.isHosting()) {
            game.session.sendDebris(at, new Vector3f(p).add(0f, h * 0.4f, 0f), 5f, 11f, 0f, 0f, 0f, 50);
        }
        stepCount++;
    }

    // 바닥 추종 및 낙하
    private void applyFall(float dt) {
        Vector3f p = owner.position;
        float gy = probeGroundHeight(p.x, p.z, p.y);
        // With no ground, nearby footing is tried first; free fall happens only when snapToLedge
        // finds none.
        if (gy < -100f && snapToLedge(dt)) return;
        if (gy < -100f) {
            verticalSpeed = Math.max(verticalSpeed - 30f * dt, -20f);
            p.y += verticalSpeed * dt;
            // 월드 아래로 떨어지면 중심 근처의 안전한 지점으로 복귀
            if (p.y < -30f) { p.set(findSafeSpot(game, owner, new Vector3f(getWorld().centerX, getWorld().centerY, getWorld().centerZ))); verticalSpeed = 0; }
            return;
        }
        if (gy > p.y) {
            // 부드럽게 상승, 최대 4.5/s
            float rise = gy - p.y;
            // Exponential approach at rate 9 plus 0.01, capped at 4.5 units per second and never
            // past gy. Example: a rise of 2 at dt 1/60 gives about 0.29, so the 0.075 cap applies.
            p.y += Math.min(rise * (1f - (float) Math.exp(-dt * 9f)) + 0.01f, 4.5f * dt);
            p.y = Math.min(p.y, gy); verticalSpeed = 0;
        } else if (gy < p.y) {
            verticalSpeed = Math.max(verticalSpeed - 30f * dt, -20f);
            // Gravity of 30 with terminal speed 20; the boss lands exactly on gy and its speed is
            // zeroed.
            p.y = Math.max(gy, p.y + verticalSpeed * dt);
            if (p.y <= gy) verticalSpeed = 0;
        } else verticalSpeed = 0;
    }

    // 발 아래에 바닥이 없을 때 16방향에서 가장 가까운 디딜 곳 쪽으로 이동
    private boolean snapToLedge(float dt) {
        Vector3f p = owner.position;
        float bestCx = 0, bestCz = 0, bestY = 0, dist = Float.MAX_VALUE;
        for (int d = 0; d < 16; d++) {
            double a = d * Math.PI / 8;
            float cx = (float) Math.cos(a), cz = (float) Math.sin(a);
            // Distances 2 to 16 in steps of 2; valid ground lies from 12 below to height above.
            // The nearest hit wins, and ties keep the earlier direction. The boss moves 5 units
            // per second horizontally, and its vertical change is clamped to 3 units per second.
            for (float t = 2f; t <= 16f; t += 2f) {
                float gy = getWorld().groundHeightBelow(p.x + cx * t, p.y + height, p.z + cz * t);
                if (gy >= p.y - 12f && gy <= p.y + height) {
                    if (t < dist) { dist = t; bestCx = cx; bestCz = cz; bestY = gy; }
                    break;
                }
            }
        }
        if (dist == Float.MAX_VALUE) return false;
        synced = true; verticalSpeed = 0;
        p.x += bestCx * 5f * dt; p.z += bestCz * 5f * dt;
        p.y += Math.clamp(bestY - p.y, -3f * dt, 3f * dt);
        lookTarget.set(p.x + bestCx * (radius + 0.5f), bestY, p.z + bestCz * (radius + 0.5f));
        return true;
    }

    // stepCount가 바뀌었으면 발 앞에 소리와 먼지 효과
    void onStep(float dt) {
        // On remote peers timeSinceMove is advanced here and reset when a received step change
        // fires.
        if (game.isRemote()) timeSinceMove += dt;
        // Both sides are masked to the low byte to match what writeState transmits.
        if ((stepCount & 0xFF) != (lastStepCount & 0xFF)) {
            float h = owner.getHeight();
            Vector3f forward = new Vector3f((float) Math.sin(owner.yaw), 0, -(float) Math.cos(owner.yaw));
            Vector3f foot = new Vector3f(owner.position).fma(radius + 0.8f, forward).add(0, h * 0.4f, 0);
            game.playSound(Effects.SoundEvent.BOSS_STEP, foot, 1.0f, 0.7f);
            game.playSound(Effects.SoundEvent.LIMB_BREAK, foot, 0.8f, 0.6f);
            owner.stomp(foot, 1.1f, 60f);
            game.particles.burst(foot.x, foot.y, foot.z, 30, 8f, 1.6f, 0.6f, 0xB8AD98, 0f, -1.5f);
            if (game.isRemote()) timeSinceMove = 0f;
        }
        // Updated on every call, so each change fires exactly one effect.
        lastStepCount = stepCount;
    }

    // 네트워크 동기화
    void writeState(PacketCodec.PacketWriter w) {
        // lookTarget is not sent; readState rebuilds an approximation of it.
        w.writeByte(stepCount & 0xFF).writeBoolean(synced);
    }
    void readState(PacketCodec.PacketReader r, boolean initial) {
        stepCount = r.readByte();
        // On the initial snapshot lastStepCount is aligned, so joining does not play a stale step
        // effect.
        if (initial) lastStepCount = stepCount;
        synced = r.readBoolean();
        if (synced) {
            Vector3f p = owner.position;
            float fx = (float) Math.sin(owner.yaw), fz = -(float) Math.cos(owner.yaw);
            float lx = p.x + fx * (radius + 0.5f), lz = p.z + fz * (radius + 0.5f);
            // The reconstructed target sits radius + 0.5 ahead of the facing, at the higher of 0.6
            // height above the feet and the floor found there.
            lookTarget.set(lx, Math.max(p.y + height * 0.6f, findFloorY(lx, p.y + height * 0.5f, lz)), lz);
        }
    }

    // near 주변을 고리 모양으로 넓혀 가며 보스가 설 수 있는 지점을 찾는다
    static Vector3f findSafeSpot(Game game, BossBase boss, Vector3f near) {
        // For a NidhoggBoss the given point is returned unchanged.
        if (boss instanceof NidhoggBoss) return near;
        World w = game.world;
        float radius = boss.getRadius(), h = boss.getHeight();
        for (int ring = 0; ring <= 14; ring++) {
            // Ring 0 is a single sample; ring r has 6 + 2r samples at radius 3r, rotated 0.7
            // radians per ring. Ring 5, for example, has 16 samples at 15 units.
            int samples = ring == 0 ? 1 : 6 + ring * 2;
            for (int k = 0; k < samples; k++) {
                double a = k * Math.PI * 2 / samples + ring * 0.7;
                float x = near.x + (float) Math.cos(a) * ring * 3f;
                float z = near.z + (float) Math.sin(a) * ring * 3f;
                Vector3f spot = findGroundPoint(w, x, z, near.y, radius, h);
                // A candidate is accepted only within 1.1 times the arena radius plus 6 of the
                // world centre; if none qualifies, near is returned.
                if (spot != null && Math.hypot(x - w.centerX, z - w.centerZ) < w.arenaRadius * 1.1f + 6) return spot;
            }
        }
        return near;
    }

    // 주변 바닥이 고르고 몸통 높이까지 비어 있으면 해당 지점을 반환
    private static Vector3f findGroundPoint(World w, float x, float z, float refY, float radius, float h) {
        float gy = w.surfaceHeight(x, z);
        // The surface must lie within 10 of the reference height. Two block types directly beneath
        // are rejected.
        if (gy < -100f || Math.abs(gy - refY) > 10f) return null;
        int gt = w.blockAt(x, gy - 0.1f, z);
        if (gt == 21 || gt == 8) return null;
        for (int d = 0; d < 9; d++) {
            float px = x, pz = z;
            if (d > 0) { double a = (d - 1) * Math.PI / 4; px += (float) Math.cos(a) * radius; pz += (float) Math.sin(a) * radius; }
            if (!w.isInside(World.toCell(px), 1, World.toCell(pz))) return null;
            float gy2 = w.surfaceHeight(px, pz);
            // Each of the nine footprint points must stay inside the world, have a surface from
            // 2.5 below to 1.5 above the centre's, and be free of solids from 0.3 above that
            // surface to full body height.
            if (gy2 < gy - 2.5f || gy2 > gy + 1.5f) return null;
            for (float yy = gy + 0.3f; yy < gy + h; yy += 1f)
                if (w.isSolid(px, yy, pz)) return null;
        }
        return new Vector3f(x, gy, z);
    }
}
