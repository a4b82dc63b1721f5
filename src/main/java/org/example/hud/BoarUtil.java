/*
 * Spawns, drives and draws boars, which are Horse objects flagged with boar. spawnBoars places a
 * few of them near world markers and adds them to the wild list. Each frame, updateCharge starts a
 * timed charge and emitChargeDust counts it down. crashThroughBlocks breaks soft blocks ahead of a
 * boar, and renderBoar rebuilds its whole body from beams, boxes and glows. The Horse fields
 * chargeT and chargeCd carry charge state between these calls, and getBoarCameraPose and
 * showBoarHint are optional extras for the mounted boar.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.game.Horses.Horse;
import org.example.render.EffectRenderer;
import org.example.terrain.Finalizer;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.joml.Vector3f;

final class BoarUtil {

    private BoarUtil() {
    }

    static final float ENGAGE_RANGE = 36f;
    /**
     * Value that chargeT is set to when a charge starts. emitChargeDust lowers it by dt, so it
     * lasts this long in dt units.
     */
    static final float CHARGE_TIME = 2.2f;
    /**
     * Value that chargeCd is reset to on a charge. Because it exceeds CHARGE_TIME, the next charge
     * can start 2.8 units after the previous one ends.
     */
    static final float CHARGE_COOLDOWN = 5f;
    /**
     * True only when the system property is set to "true", ignoring case. It switches on
     * pulse-driven charging and console logging.
     */
    static final boolean BOAR_TEST = Boolean.getBoolean("cragnarok.boarTest");

    /**
     * The boar count is 3 on HELL and 2 elsewhere. An open-sky preset with fewer than 4 markers
     * drops it to 1, even on HELL. With no markers the loop never runs and no boars spawn.
     */
    static void spawnBoars(World world, List<Horse> wild) {
        int count = world.preset == WorldPreset.HELL ? 3 : 2;
        if (world.preset.hasOpenSky() && world.markers.size() < 4) {
            count = 1;
        }
        List<Vector3f> spots = new ArrayList<>();
        int n = world.markers.size();
        for (int i = 0; i < count && n > 0; i++) {
            // Walks back from the last marker in steps of n/(count+1), at least 1, wrapping with
            // floorMod. For n=10 and count=2 the step is 3, picking markers 9 and 6. With fewer
            // markers than boars, indices can repeat.
            Finalizer.Marker ruin = world.markers.get(Math.floorMod(n - 1 - i * Math.max(1, n / (count + 1)), n));
            // Each index gets its own angle (2.1 rad, 4.5 rad, 6.9 rad) at 5 units from the
            // marker, so boars sharing a marker stand apart.
            float a = i * 2.4f + 2.1f;
            float dist = 5f;
            float bx = ruin.getX() + (float) Math.cos(a) * dist;
            float bz = ruin.getZ() + (float) Math.sin(a) * dist;
            spots.add(new Vector3f(bx, 0, bz));
        }
        for (int i = 0; i < spots.size(); i++) {
            Vector3f sp = spots.get(i);
            float sy = world.heightAt(sp.x, sp.z);
            // Spots whose ground height is below -100 are skipped, so fewer boars than count may
            // appear.
            if (sy < -100) continue;
            // Both the fourth argument and the long argument depend only on i, so the same world
            // gives the same boars on every spawn.
            Horse boar = new Horse(sp.x, sy, sp.z, i * 2.3f + 1f, 0, 104729L * (i + 3));
            boar.boar = true;
            boar.hp = 260f;
            wild.add(boar);
        }
    }

    static void updateCharge(Game game, Horse b, float dt) {
        // The cooldown drops on every call, even while a charge is running.
        b.chargeCd -= dt;
        // 340 = left shift, 69 = E
        boolean want = game.keys.isDown(340) || game.keys.isDown(69);
        if (BOAR_TEST && game.input.hasAnyInput()) {
            // test mode: charge on a fixed pulse instead of key input
            boolean pulse = (int)(game.time / 4.5f) != (int)((game.time - dt) / 4.5f);
            want = pulse;
            if (pulse) {
                System.out.printf(Locale.ROOT, "boarTest try charge cd=%.1f t=%.1f ground=%b%n",
                        b.chargeCd, b.chargeT, b.onGround);
            }
        }
        // A charge starts only when it is off cooldown and not already charging. chargeT is not
        // lowered here, so emitChargeDust must also run for the charge to end.
        if (want && b.chargeCd <= 0 && b.chargeT <= 0) {
            b.chargeT = CHARGE_TIME;
            b.chargeCd = CHARGE_COOLDOWN;
            game.effects.play(Effects.SoundEvent.BOSS_ROAR, b.pos.x, b.pos.y + 1.5f, b.pos.z, 0.6f, 1.9f);
            game.effects.playSimple(Effects.SoundEvent.SUPER_JUMP, 0.45f, 0.7f);
            // Shake and camera kick are added to, so overlapping events stack.
            game.shake += 12f;
            game.cameraKick += 0.4f;
            MpTestBot.log("boar charge");
            if (BOAR_TEST) {
                System.out.printf(Locale.ROOT, "boarTest charge at (%.1f,%.1f,%.1f)%n",
                        b.pos.x, b.pos.y, b.pos.z);
            }
        }
    }

    static boolean crashThroughBlocks(Game game, Horse b) {
        World world = game.world;
        float fx = b.fx(), fz = b.fz();
        // (rx, rz) is the forward direction turned a quarter turn, used for the sideways offset.
        float rx = -fz, rz = fx;
        List<int[]> shattered = new ArrayList<>();
        // Samples a box in front of the boar: 1.2 to 2.6 ahead, ±1.15 to the side and 0.45 to
        // about 2.7 up, in 0.45 steps.
        for (float f = 1.2f; f <= 2.6f; f += 0.45f)
            for (float sd = -1.15f; sd <= 1.15f; sd += 0.45f)
                for (float up = 0.45f; up <= 2.7f; up += 0.45f) {
                    float sx = b.pos.x + fx * f + rx * sd;
                    float sy = b.pos.y + up;
                    float sz = b.pos.z + fz * f + rz * sd;
                    int bx = World.blockCoord(sx), by = World.blockCoord(sy), bz = World.blockCoord(sz);
                    int blk = world.blockAt(bx, by, bz);
                    // Air and transparent blocks are ignored. A block cleared by an earlier sample
                    // reads 0 here, so each block is recorded once.
                    if (blk == 0 || TileTypes.transparent[blk]) continue;
                    // Blocks with hardness 1.0 or more survive the charge.
                    if (TileTypes.hardness[blk] >= 1.0f) continue;
                    world.setBlock(bx, by, bz, (byte) 0);
                    // Keeps the coordinates plus the old block id, which the dust colour lookup
                    // needs after the block is gone.
                    shattered.add(new int[]{bx, by, bz, blk});
                }
        if (!shattered.isEmpty()) {
            // Only the host schedules the breaks. Other peers still clear the blocks locally and
            // show effects.
            if (game.isHost()) game.breaker.scheduleBreaks(shattered);
            Vector3f impact = new Vector3f(b.pos).add(fx * 2.0f, 1.4f, fz * 2.0f);
            game.spray.spawnSpray(impact, 1.6f, 9.0f,
                    new Vector3f(fx * b.speed * 0.5f, 3.0f, fz * b.speed * 0.5f),
                    Math.min(30, shattered.size()));
            if (game.crashCooldown <= 0f) {
                game.effects.play(Effects.SoundEvent.CRASH, impact.x, impact.y, impact.z,
                        Math.min(1.0f, 0.5f + shattered.size() * 0.02f), 0.8f);
                // Throttles the crash sound while crashCooldown is above zero.
                game.crashCooldown = 0.12f;
            }
            if (b == game.horses.mount) game.cameraKick += 0.25f;
            // One dust burst for every sixth block, tinted by its map colour. For example, 13
            // blocks give bursts at indices 0, 6 and 12.
            for (int i = 0; i < shattered.size(); i += 6) {
                int[] s = shattered.get(i);
                game.dust.emitBurst(World.toWorldCoord(s[0]), World.toWorldCoord(s[1]), World.toWorldCoord(s[2]),
                        3, 4.0f, 1.2f, 0.4f, ChunkUtil.toArgb(TileTypes.mapColor[s[3]]), 0f, -0.5f);
            }
        }

        // Returns true when the point 1.6 ahead and 1.3 up is not solid, so hard blocks left
        // standing report a blocked path.
        return !world.isSolidAt(b.pos.x + fx * 1.6f, b.pos.y + 1.3f, b.pos.z + fz * 1.6f);
    }

    static void emitChargeDust(Game game, Horse b, float dt) {
        // Clamped at zero before the dead check, so the charge timer runs out even for dead boars.
        b.chargeT = Math.max(0f, b.chargeT - dt);
        if (b.dead) return;
        boolean charging = b.chargeT > 0 || Math.abs(b.speed) > 30f;
        // Particles are emitted only while charging or moving faster than 30, and only within 80
        // units of the player (squared distance 6400).
        if (!charging || b.pos.distanceSquared(game.playerPos) >= 80 * 80) return;
        float fx = b.fx(), fz = b.fz();
        // A spark particle rises above and behind the body in one of two randomly picked colours.
        // The next emit adds ground dust behind the hooves.
        game.dust.emit(b.pos.x - fx * (0.2f + game.random.nextFloat()), b.pos.y + 2.2f,
                b.pos.z - fz * (0.2f + game.random.nextFloat()),
                -fx * b.speed * 0.2f, 1.5f + game.random.nextFloat() * 2f, -fz * b.speed * 0.2f,
                0.5f, 0.12f, game.random.nextBoolean() ? 0xFF8A30 : 0xFFD060,
                1.0f, -1.5f, 1.0f);
        if (charging) {
            game.dust.emit(b.pos.x - fx * 1.2f, b.pos.y + 0.2f, b.pos.z - fz * 1.2f,
                    (game.random.nextFloat() - 0.5f) * 3, 1.5f,
                    (game.random.nextFloat() - 0.5f) * 3, 0.8f, 0.4f, 0xC8B49A,
                    0f, 4.0f, 2.0f);
        }
    }

    static void renderBoar(Game game, EffectRenderer er, Horse b) {
        // While flash is positive, body colours are scaled by 1.8 and glow is 0.4.
        float flash = b.flash > 0 ? 1.8f : 1f;
        float[] BOAR_BODY = {0.36f * flash, 0.15f * flash, 0.1f * flash};
        float[] BOAR_DARK = {0.2f * flash, 0.08f * flash, 0.06f * flash};
        float[] BOAR_TUSK = {1.0f, 0.93f, 0.72f};
        int layer = -1;
        float glow = b.flash > 0 ? 0.4f : 0f;
        float fx = b.fx(), fz = b.fz();
        float rx = -fz, rz = fx;
        float cx = b.pos.x, cy = b.pos.y, cz = b.pos.z;
        // A dead boar sinks by 0.9 × rear and stops rearing. A live boar uses rear for the rearing
        // pose.
        float sinkB = b.dead ? b.rear * 0.9f : 0;
        float rearB = b.dead ? 0 : b.rear;
        float asp = Math.abs(b.speed);
        boolean charging = b.chargeT > 0 || asp > 30f;

        // The bob scales with speed up to full strength at 8.
        float bodyBob = (float) Math.abs(Math.sin(b.phase * 2f)) * 0.1f * Math.min(1, asp / 8f);
        // The lift peaks at rear 0.5 (0.7) and falls back to 0 at rear 1.
        float legArc = (float) Math.sin(Math.min(1f, rearB) * Math.PI) * 0.7f;
        float noseY = cy + 1.35f - sinkB + bodyBob;
        float hipX = cx + fx * 0.75f, hipY = noseY + 0.15f + legArc, hipZ = cz + fz * 0.75f;
        float tailX = cx - fx * 0.8f, tailY = noseY - 0.05f, tailZ = cz - fz * 0.8f;

        // The torso beam runs from the rear point to the front point (hipX/Y/Z), capped by a box
        // at each end.
        er.addBeam(tailX, tailY, tailZ, hipX, hipY, hipZ, 1.15f, BOAR_BODY[0], BOAR_BODY[1], BOAR_BODY[2], glow, layer);
        er.addLine(hipX, hipY + 0.1f, hipZ, 1.20f, 1.25f, 0.9f, b.yaw, BOAR_BODY[0], BOAR_BODY[1], BOAR_BODY[2], glow, layer);
        er.addLine(tailX, tailY, tailZ, 1.05f, 1.05f, 0.8f, b.yaw, BOAR_DARK[0], BOAR_DARK[1], BOAR_DARK[2], glow, layer);

        // Six bristle boxes are spaced evenly along the spine at t = 0, 0.2 … 1, with heights
        // alternating 0.28 and 0.38.
        for (int i = 0; i < 6; i++) {
            float t = i / 5f;
            float bx = MathUtil.lerp(tailX, hipX, t), bz = MathUtil.lerp(tailZ, hipZ, t);
            float by = MathUtil.lerp(tailY, hipY, t) + 0.62f;
            er.addLine(bx, by, bz, 0.12f, 0.28f + 0.1f * (i % 2), 0.20f, b.yaw,
                    BOAR_DARK[0], BOAR_DARK[1], BOAR_DARK[2], glow, layer);
        }

        for (int i = 0; i < 5; i++) {
            float t = i / 4f;
            // The flicker factor swings between 0.5 and 1.0 over time.
            float dev = 0.75f + 0.25f * (float) Math.sin(game.time * 14f + i * 1.7f + b.phase);
            float bx = MathUtil.lerp(cx, hipX + fx * 0.2f, t);
            float bz = MathUtil.lerp(cz, hipZ + fz * 0.2f, t);
            float by = hipY + 0.7f + 0.1f * t;
            // Blob size peaks at t = 0.6 and grows 1.4× while charging.
            float r = (0.35f + 0.25f * (1f - Math.abs(t - 0.6f))) * dev * (charging ? 1.4f : 1f);
            // Blobs trail backwards by up to 0.5, a cap reached at speed 33.3.
            float streak = Math.min(0.5f, asp * 0.015f);
            game.particles.addGlow(bx - fx * streak, by + r * 0.5f, bz - fz * streak, 0.22f, r, 0.30f,
                    b.yaw, 1.0f, 0.45f + 0.2f * dev, 0.12f, 1.6f);

            game.particles.addGlow(bx - fx * streak * 1.3f, by + r * 0.8f, bz - fz * streak * 1.3f,
                    0.12f, r * 0.6f, 0.16f, b.yaw, 1.0f, 0.85f, 0.40f, 2.0f);
        }

        // Stride amplitude caps at 0.6 (speed 20) and hoof lift caps at 0.35 (speed 10).
        float gait = Math.min(0.6f, 0.10f + asp * 0.025f);
        float tuck = Math.min(0.35f, asp * 0.035f);
        // Legs 0–1 are front and 2–3 are back. Below speed 12, diagonal pairs 0/3 and 1/2 move
        // together; above it, the pairs split by 0.5 rad.
        float[] offs = asp > 12f ? new float[]{0f, 0.5f, (float) Math.PI, (float) Math.PI + 0.5f}
                : new float[]{0f, (float) Math.PI, (float) Math.PI, 0f};
        for (int i = 0; i < 4; i++) {
            boolean front = i < 2;
            float side = (i % 2 == 0 ? 1f : -1f) * 0.38f;
            float ax = (front ? hipX : tailX) + rx * side, ay = (front ? hipY : tailY) - 0.35f,
                    az = (front ? hipZ : tailZ) + rz * side;
            float a = b.phase * 1.3f + offs[i];
            // The stride flips sign when the boar moves backwards.
            float stride = (float) Math.sin(a) * gait * (b.speed < 0 ? -1 : 1);
            float lift = Math.max(0, (float) Math.cos(a)) * tuck;
            float fxp = ax + fx * stride, fzp = az + fz * stride, fyp = cy + lift - sinkB * 0.5f;
            // While rearing, front hooves hold a fixed raised pose instead of the gait.
            if (front && rearB > 0) {
                fxp = ax + fx * 0.3f;
                fzp = az + fz * 0.3f;
                fyp = ay - 0.4f;
            }
            // The knee is the midpoint of hip and hoof, pushed forward for front legs and backward
            // for hind legs.
            float kx = (ax + fxp) / 2f + fx * (front ? 0.05f : -0.08f);
            float ky = (ay + fyp) / 2f, kz = (az + fzp) / 2f + fz * (front ? 0.05f : -0.08f);
            er.addBeam(ax, ay, az, kx, ky, kz, 0.30f, BOAR_BODY[0], BOAR_BODY[1], BOAR_BODY[2], glow, layer);
            er.addBeam(kx, ky, kz, fxp, fyp + 0.1f, fzp, 0.24f, BOAR_DARK[0], BOAR_DARK[1], BOAR_DARK[2], glow, layer);

            er.addLine(fxp, fyp + 0.06f, fzp, 0.26f, 0.12f, 0.30f, b.yaw, 0.10f, 0.07f, 0.06f, 0f, layer);
        }

        // The head drops 0.25 while charging and rises with the rearing lift.
        float headY = hipY - 0.05f + b.headBob * 0.06f - (charging ? 0.25f : 0f) + legArc * 0.3f;
        float hx = hipX + fx * 0.85f, hyTop = headY, hzT = hipZ + fz * 0.85f;
        er.addBeam(hipX + fx * 0.3f, hipY + 0.15f, hipZ + fz * 0.3f, hx, hyTop, hzT, 0.80f, BOAR_BODY[0], BOAR_BODY[1], BOAR_BODY[2], glow, layer);
        er.addLine(hx, hyTop, hzT, 0.82f, 0.75f, 0.70f, b.yaw, BOAR_DARK[0], BOAR_DARK[1], BOAR_DARK[2], glow, layer);

        float snx = hx + fx * 0.55f, snyTop = hyTop - 0.15f, snzT = hzT + fz * 0.55f;
        er.addLine(snx, snyTop, snzT, 0.52f, 0.42f, 0.40f, b.yaw, BOAR_BODY[0] * 1.2f, BOAR_BODY[1] * 1.2f, BOAR_BODY[2] * 1.2f, glow, layer);
        er.addLine(snx + fx * 0.22f, snyTop, snzT + fz * 0.22f, 0.46f, 0.38f, 0.06f, b.yaw, 0.85f, 0.45f, 0.40f, glow, layer);

        // s = -1 and s = 1 mirror the tusks, glows and upper boxes onto each side of the head.
        for (int s = -1; s <= 1; s += 2) {
            float bxs = snx + rx * s * 0.26f + fx * 0.05f;
            float bys = snyTop - 0.12f;
            float bzs = snzT + rz * s * 0.26f + fz * 0.05f;
            float tx = bxs + rx * s * 0.18f + fx * 0.28f;
            float ty = bys + 0.35f, tz = bzs + rz * s * 0.18f + fz * 0.28f;
            float tx2 = tx - fx * 0.12f + rx * s * 0.06f;
            float ty2 = ty + 0.28f, tz2 = tz - fz * 0.12f + rz * s * 0.06f;
            // Tusk tips glow at 1.2 while charging and 0.25 otherwise.
            float tuskPulse = charging ? (1.2f) : 0.25f;
            game.blockRenderer.addSegmentDefault(bxs, bys, bzs, tx, ty, tz, 0.13f, BOAR_TUSK[0], BOAR_TUSK[1], BOAR_TUSK[2], tuskPulse * 0.5f);
            game.blockRenderer.addSegmentDefault(tx, ty, tz, tx2, ty2, tz2, 0.09f, 1.0f, charging ? 0.7f : 0.9f, charging ? 0.3f : 0.65f, tuskPulse);

            game.particles.addGlow(hx + fx * 0.3f + rx * s * 0.3f, hyTop + 0.18f, hzT + fz * 0.3f + rz * s * 0.3f,
                    0.12f, 0.08f, 0.08f, b.yaw, 1.0f, 0.55f, 0.15f, 2.2f);

            float ex = hx - fx * 0.20f + rx * s * 0.30f, eyTop = hyTop + 0.45f, ezT = hzT - fz * 0.20f + rz * s * 0.30f;
            er.addLine(ex, eyTop, ezT, 0.14f, 0.30f, 0.12f, b.yaw + s * 0.4f, BOAR_DARK[0], BOAR_DARK[1], BOAR_DARK[2], glow, layer);
        }

        // The crest sits at the average of the rear and front spine heights.
        float crestX = cx - fx * 0.05f, crestYTop = (tailY + hipY) / 2f + 0.58f, crestZT = cz - fz * 0.05f;
        er.addLine(crestX, crestYTop - 0.05f, crestZT, 0.90f, 0.08f, 0.80f, b.yaw, 0.7f, 0.12f, 0.08f, 0f, layer);
        er.addLine(crestX, crestYTop + 0.06f, crestZT, 0.55f, 0.12f, 0.55f, b.yaw, 0.22f, 0.13f, 0.08f, 0f, layer);
        er.addBeam(snx, snyTop + 0.1f, snzT, crestX + fx * 0.30f, crestYTop + 0.25f, crestZT + fz * 0.30f, 0.035f, 0.30f, 0.12f, 0.05f, 0f, layer);

        // The tail tip swings sideways by half of tailSwing.
        float tw = b.tailSwing * 0.5f;
        float tbx = tailX - fx * 0.45f, tbyTop = tailY + 0.35f, tbzT = tailZ - fz * 0.45f;
        er.addBeam(tbx, tbyTop, tbzT, tbx - fx * 0.25f + rx * tw, tbyTop + 0.2f, tbzT - fz * 0.25f + rz * tw, 0.08f, BOAR_DARK[0], BOAR_DARK[1], BOAR_DARK[2], glow, layer);
    }

    /**
     * The default "0" disables the boar camera. A value that does not parse as a float makes class
     * initialisation throw.
     */
    private static final float BOAR_CAM_DISTANCE = Float.parseFloat(System.getProperty("cragnarok.boarCam", "0"));

    /**
     * Returns null when disabled or unmounted. Otherwise it returns {x, y, z, yaw, pitch}, aimed
     * at a point just ahead of the mount.
     */
    static float[] getBoarCameraPose(Game game) {
        Horse mount = game.horses.mount;
        if (BOAR_CAM_DISTANCE == 0 || mount == null) return null;
        float fx = mount.fx(), fz = mount.fz();
        Vector3f poin = new Vector3f(mount.pos).add(fx * 0.8f, 1.3f, fz * 0.8f);

        // The first try is to the (rx, rz) side, half the distance forward and 1.2 up.
        Vector3f camp = new Vector3f(poin).add(-fz * BOAR_CAM_DISTANCE + fx * BOAR_CAM_DISTANCE * 0.5f,
                1.2f, fx * BOAR_CAM_DISTANCE + fz * BOAR_CAM_DISTANCE * 0.5f);
        if (!game.world.isClear(camp.x, camp.y, camp.z, poin.x, poin.y, poin.z)) {
            // If that view is blocked, the opposite side is tried.
            camp.set(poin).add(fz * BOAR_CAM_DISTANCE + fx * BOAR_CAM_DISTANCE * 0.5f,
                    1.2f, -fx * BOAR_CAM_DISTANCE + fz * BOAR_CAM_DISTANCE * 0.5f);
        }
        if (!game.world.isClear(camp.x, camp.y, camp.z, poin.x, poin.y, poin.z)) {
            // The last resort is behind and above, and it is used without checking for a clear
            // line.
            camp.set(poin).add(-fx * BOAR_CAM_DISTANCE * 0.6f, BOAR_CAM_DISTANCE, -fz * BOAR_CAM_DISTANCE * 0.6f);
        }
        Vector3f dirr = new Vector3f(poin).sub(camp).normalize();
        // Yaw is atan2(dx, -dz), so looking along -z gives 0; pitch is -asin(dy).
        return new float[]{camp.x, camp.y, camp.z, (float) Math.atan2(dirr.x, -dirr.z), (float) -Math.asin(dirr.y)};
    }

    static void showBoarHint(Game game, Horse b) {
        // Does nothing for horses that are not boars. Otherwise it plays the charge roar with
        // smaller trailing arguments.
        if (!b.boar) return;
        game.showMessage(Localization.rawText("boar.hint"));
        game.effects.play(Effects.SoundEvent.BOSS_ROAR, b.pos.x, b.pos.y + 1.5f, b.pos.z, 0.35f, 2.1f);
    }
}
