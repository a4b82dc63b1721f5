/*
 * Builds a posed creature out of oriented boxes and thick lines and sends every piece to one
 * BoxRenderer.BoxConsumer in a single pass. A DuckPose supplies world-space anchor points,
 * direction vectors and animation scalars. drawCreature derives local frames
 * (BoxRenderer.BoxTransform) for the body, the neck, the head and a part hung off the head, then
 * places boxes by local offsets in each frame. The ring, the small side legs, the four main legs
 * and the tail are placed straight in world space from pose points instead. headDirection and
 * interpolateBody are shared by several of those pieces, so changing either one moves all of them
 * together.
 */
package org.example.hud;

import org.joml.Vector3f;

final class DuckModel {
    /**
     * 24-bit hex color values passed as the color argument of emitBox, box and drawLine; the ring
     * uses pose.tint instead.
     */
    static final int COLOR_BODY = 0x6e635c;
    static final int COLOR_SHADE = 0x8c7e70;
    static final int COLOR_WING = 0x483830;
    static final int COLOR_BELLY = 0xdccfb4;
    static final int COLOR_FEATHER = 0xc2b194;
    static final int COLOR_BEAK = 0x2a2427;
    static final int COLOR_EYE_GLINT = 0xffc23a;
    static final int COLOR_WATER = 0x9a3530;
    static final int COLOR_FOOT_PAD = 0xf6efdd;
    static final int COLOR_DETAIL = 0x3b3431;
    static final int COLOR_LEG = 0x626670;
    static final int COLOR_LEG_DARK = 0x474a52;

    /**
     * Per-frame input to drawCreature, which only reads it. Only tint has a default, so every
     * vector and array must be filled before drawing. The leg arrays are read at indices 0..3,
     * where 0 and 1 are hind legs and even indices lie on the -1 side; tailJoints is read at 0..4.
     * up is used as a position, the head frame's origin, not as a direction.
     */
    static final class DuckPose {
        Vector3f bodyStart;
        Vector3f bodyEnd;
        Vector3f bodyRear;
        Vector3f up;
        Vector3f forward;
        Vector3f side;
        Vector3f[] legHips;
        Vector3f[] legKnees;
        Vector3f[] legFeet;
        Vector3f[] tailJoints;
        /**
         * flapAmount pitches the head-attached part and gates an extra box, lean tilts
         * headDirection, wingSpread opens the crest pieces, brightness is passed to most boxes,
         * and animTime drives the leg sway and the shin wobble.
         */
        float flapAmount;
        float lean;
        float wingSpread;
        float brightness;
        int tint = 0xffd24a;
        float animTime;
    }

    private DuckModel() {}

    /**
     * Writes into out the point 35% of the way from bodyRear to bodyEnd and returns out, so
     * callers choose the storage; for example bodyRear (0,0,0) and bodyEnd (10,0,0) give
     * (3.5,0,0). bodyStart plays no part in it.
     */
    static Vector3f interpolateBody(DuckPose pose, Vector3f out) {
        return out.set(pose.bodyRear).lerp(pose.bodyEnd, 0.35f);
    }

    /**
     * Draws in a fixed order: body, neck, ring, small legs, head, head-attached part, main legs,
     * then tail. Only new vectors are modified, so the pose is left unchanged.
     */
    static void drawCreature(BoxRenderer.BoxConsumer consumer, DuckPose pose) {
        float brightness = pose.brightness;
        Vector3f forward = pose.forward;
        Vector3f sideVec = pose.side;
        // One heading taken from forward's horizontal part is reused by the ring, head,
        // head-attached part and every world-space leg and foot box, so they all face the same way
        // however the body tilts.
        float yaw = BoxRenderer.yawOf(forward.x, forward.z);
        Vector3f bodyVec = new Vector3f(pose.bodyEnd).sub(pose.bodyStart);
        float bodyLength = bodyVec.length();
        // The body frame sits at the midpoint of bodyStart and bodyEnd and is aimed along that
        // segment, so local z offsets of about ±bodyLength/2 reach its two ends and pieces follow
        // the ends as the length changes.
        BoxRenderer.BoxTransform body = new BoxRenderer.BoxTransform().setPose(
                new Vector3f(pose.bodyStart).lerp(pose.bodyEnd, 0.5f),
                BoxRenderer.yawOf(bodyVec.x, bodyVec.z),
                BoxRenderer.pitchOf(bodyVec.y / bodyLength), 0.0f);
        // The hull is 0.6 longer than the segment, so it overhangs each end by 0.3.
        body.emitBox(consumer, 0.0f, 0.0f, 0.0f, 3.0f, 2.7f, bodyLength + 0.6f, 0.0f, 0.0f, COLOR_BODY, brightness, 0.0f);
        body.emitBox(consumer, 0.0f, -0.15f, bodyLength / 2 - 0.3f, 3.4f, 3.3f, 2.6f, 0.0f, 0.0f, COLOR_BODY, brightness, 0.0f);
        body.emitBox(consumer, 0.0f, 0.1f, -bodyLength / 2 + 0.4f, 3.0f, 2.8f, 2.5f, 0.0f, 0.0f, COLOR_BODY, brightness, 0.0f);
        body.emitBox(consumer, 0.0f, -1.2f, 0.4f, 2.2f, 0.7f, bodyLength * 0.78f, 0.06f, 0.0f, COLOR_FEATHER, brightness, 0.0f);
        body.emitBox(consumer, 0.0f, 1.38f, 0.0f, 2.1f, 0.5f, bodyLength * 0.92f, 0.0f, 0.0f, COLOR_WING, brightness, 0.0f);
        body.emitBox(consumer, 0.0f, -0.5f, bodyLength / 2 + 0.75f, 2.3f, 1.7f, 1.2f, 0.1f, 0.0f, COLOR_BELLY, brightness, 0.0f);
        body.emitBox(consumer, 0.0f, -1.5f, bodyLength / 2 + 0.55f, 1.7f, 1.2f, 1.0f, 0.15f, 0.0f, COLOR_BELLY, brightness, 0.0f);
        body.emitBox(consumer, 0.0f, -2.3f, bodyLength / 2 + 0.35f, 1.0f, 0.8f, 0.8f, 0.2f, 0.0f, COLOR_BELLY, brightness, 0.0f);
        // Ten ridge boxes are spaced evenly from -L/2+0.5 to L/2-0.2, and their size grows as
        // 0.4+0.55·t^1.4. With L=8, i=0 sits at z=-3.5 with size 0.4 and i=9 at z=3.8 with size
        // 0.95. Odd indices are 0.3 narrower and get a smaller second box just behind them.
        for (int i = 0; i < 10; i++) {
            float t = i / 9.0f;
            float ribZ = KillFeed.lerp(-bodyLength / 2 + 0.5f, bodyLength / 2 - 0.2f, t);
            float ribSize = 0.4f + 0.55f * (float) Math.pow(t, 1.4);
            body.emitBox(consumer, 0.0f, 1.5f + ribSize * 0.3f, ribZ, 1.5f - 0.3f * (i % 2), ribSize, 1.0f, -0.75f, 0.0f, COLOR_WING, brightness, 0.0f);
            if (i % 2 == 1) {
                body.emitBox(consumer, 0.0f, 1.5f + ribSize * 0.8f, ribZ - 0.35f, 0.7f, ribSize * 0.5f, 0.6f, -0.85f, 0.0f, COLOR_WING, brightness, 0.0f);
            }
        }
        // s takes the values -1 and +1 to mirror the left and right sides, a pattern reused below.
        // Each side gets four rows from -L/2+1.0 to L/2-0.6, tilted inward by -s·0.18.
        for (int s = -1; s <= 1; s += 2) {
            for (int step = 0; step < 4; step++) {
                float z = KillFeed.lerp(-bodyLength / 2 + 1.0f, bodyLength / 2 - 0.6f, step / 3.0f);
                body.emitBox(consumer, s * 1.52f, -0.95f, z, 0.45f, 0.95f, 1.05f, -0.35f, -s * 0.18f, COLOR_SHADE, brightness, 0.0f);
                body.emitBox(consumer, s * 1.45f, -1.5f, z - 0.3f, 0.35f, 0.6f, 0.7f, -0.45f, -s * 0.18f, COLOR_SHADE, brightness, 0.0f);
            }
        }
        Vector3f headDir = headDirection(pose);
        // The neck starts 0.9 above the body's +z end and ends 0.9 back along headDir from
        // pose.up, just behind the head frame's origin.
        Vector3f neckBase = body.transformPoint(0.0f, 0.9f, bodyLength / 2, new Vector3f());
        Vector3f headTop = new Vector3f(pose.up).fma(-0.9f, headDir);
        BoxRenderer.drawLine(consumer, neckBase, headTop, 2.3f, 2.4f, 0.0f, COLOR_BODY, brightness, 0.0f);
        BoxRenderer.drawLine(consumer, new Vector3f(neckBase).add(0.0f, -0.8f, 0.0f),
                new Vector3f(headTop).add(0.0f, -0.75f, 0.0f), 1.6f, 1.2f, 0.0f, COLOR_BELLY, brightness, 0.0f);
        Vector3f neckVec = new Vector3f(headTop).sub(neckBase);
        float neckLength = neckVec.length();
        // This frame's origin is neckBase and it points at headTop. segZ = neckLength·(0.9-0.28i)
        // places segment 0 at 90% of the length and segment 3 at 6%, so the rings run from near
        // the head back to the base, each 16% larger (scale 1.0 to 1.48).
        BoxRenderer.BoxTransform neck = new BoxRenderer.BoxTransform().setPose(neckBase,
                BoxRenderer.yawOf(neckVec.x, neckVec.z),
                BoxRenderer.pitchOf(neckVec.y / neckLength), 0.0f);
        for (int i = 0; i < 4; i++) {
            float segZ = neckLength * (0.9f - i * 0.28f);
            float segScale = 1.0f + i * 0.16f;
            neck.emitBox(consumer, 0.0f, 1.2f * segScale, segZ, 1.7f * segScale, 0.55f, 1.05f, -0.35f, 0.0f,
                    (i % 2 == 0) ? COLOR_WING : COLOR_BODY, brightness, 0.0f);
            for (int s = -1; s <= 1; s += 2) {
                neck.emitBox(consumer, s * 1.15f * segScale, 0.45f * segScale, segZ - 0.1f, 0.5f, 1.15f * segScale, 1.0f, -0.35f, 0.0f,
                        COLOR_SHADE, brightness, 0.0f);
                neck.emitBox(consumer, s * 0.95f * segScale, -0.6f * segScale, segZ - 0.2f, 0.45f, 0.8f * segScale, 0.9f, -0.3f, 0.0f,
                        COLOR_BELLY, brightness, 0.0f);
            }
            neck.emitBox(consumer, 0.0f, -1.2f * segScale, segZ - 0.2f, 1.3f * segScale, 0.55f, 1.0f, -0.25f, 0.0f, COLOR_BELLY, brightness, 0.0f);
        }
        Vector3f bodyCenter = interpolateBody(pose, new Vector3f());
        // ring of twelve boxes around the body center
        for (int i = 0; i < 12; i++) {
            // The angle advances π/6 per box, making a full turn in twelve. Each box sits on an
            // ellipse spanned by sideVec (radius 1.4) and world up (radius 1.3), and its angle is
            // also used as its roll.
            double a = i * Math.PI / 6.0;
            Vector3f rib = new Vector3f(bodyCenter).fma((float) Math.cos(a) * 1.4f, sideVec)
                    .add(0.0f, (float) Math.sin(a) * 1.3f, 0.0f);
            consumer.box(rib.x, rib.y, rib.z, 0.44f, 0.44f, 0.6f, yaw, 0.0f, (float) a, pose.tint, 0.0f, 0.5f);
        }
        // Each side chains four line pieces: every piece starts where the last one ended, moving
        // 0.35 back, 0.62 down and sideways by s·0.12+sway·0.4. The whole chain drops 2.48 and
        // moves 1.4 back. The sway has amplitude 0.35, with the phase shifted by s so the two
        // sides differ, and the first two widths swap on alternate pieces.
        for (int s = -1; s <= 1; s += 2) {
            Vector3f legTop = new Vector3f(bodyCenter).fma(s * 1.25f, sideVec).add(0.0f, -0.9f, 0.0f);
            float sway = (float) Math.sin(pose.animTime * 1.7f + s) * 0.35f;
            for (int part = 0; part < 4; part++) {
                Vector3f legBottom = new Vector3f(legTop).fma(-0.35f, forward)
                        .fma(s * 0.12f + sway * 0.4f, sideVec).add(0.0f, -0.62f, 0.0f);
                BoxRenderer.drawLine(consumer, legTop, legBottom, (part % 2 == 0) ? 0.16f : 0.5f,
                        (part % 2 == 0) ? 0.5f : 0.16f, 0.0f,
                        (part % 2 == 0) ? COLOR_LEG : COLOR_LEG_DARK, 0.0f, 0.0f);
                legTop = legBottom;
            }
        }
        float headPitch = BoxRenderer.pitchOf(headDir.y);
        // The head frame sits at pose.up with the shared yaw and a pitch taken from headDir, so
        // every head offset below is relative to that point.
        BoxRenderer.BoxTransform head = new BoxRenderer.BoxTransform().setPose(pose.up, yaw, headPitch, 0.0f);
        head.emitBox(consumer, 0.0f, 0.0f, 0.0f, 2.3f, 2.0f, 2.3f, 0.0f, 0.0f, COLOR_BODY, brightness, 0.0f);
        head.emitBox(consumer, 0.0f, 0.95f, -0.2f, 1.7f, 0.4f, 1.8f, 0.0f, 0.0f, COLOR_WING, brightness, 0.0f);
        head.emitBox(consumer, 0.0f, -0.25f, 1.45f, 1.45f, 1.05f, 1.4f, 0.0f, 0.0f, COLOR_SHADE, brightness, 0.0f);
        head.emitBox(consumer, 0.0f, -0.32f, 2.4f, 1.12f, 0.85f, 1.3f, 0.0f, 0.0f, COLOR_SHADE, brightness, 0.0f);
        head.emitBox(consumer, 0.0f, 0.2f, 1.9f, 0.7f, 0.16f, 2.2f, 0.0f, 0.0f, COLOR_WING, brightness, 0.0f);
        head.emitBox(consumer, 0.0f, -0.72f, 1.9f, 1.05f, 0.2f, 2.1f, 0.0f, 0.0f, COLOR_BELLY, brightness, 0.0f);
        head.emitBox(consumer, 0.0f, 0.08f, 3.05f, 0.7f, 0.5f, 0.42f, 0.0f, 0.0f, COLOR_BEAK, 0.0f, 0.0f);
        for (int s = -1; s <= 1; s += 2) {
            head.emitBox(consumer, s * 0.62f, 0.74f, 1.05f, 1.05f, 0.42f, 0.75f, 0.0f, s * 0.24f, COLOR_WING, brightness, 0.0f);
            head.emitBox(consumer, s * 0.62f, 0.35f, 1.16f, 0.62f, 0.36f, 0.1f, 0.0f, 0.0f, COLOR_BEAK, 0.0f, 0.0f);
            head.emitBox(consumer, s * 0.62f, 0.35f, 1.2f, 0.44f, 0.22f, 0.12f, 0.0f, 0.0f, COLOR_EYE_GLINT, 0.0f, 1.8f);
            head.emitBox(consumer, s * 0.42f, -0.98f, 2.72f, 0.2f, 0.62f, 0.2f, 0.0f, 0.0f, COLOR_FOOT_PAD, 0.0f, 0.05f);
            head.emitBox(consumer, s * 0.15f, -0.86f, 2.92f, 0.12f, 0.3f, 0.12f, 0.0f, 0.0f, COLOR_FOOT_PAD, 0.0f, 0.05f);
            head.emitBox(consumer, s * 0.55f, -0.88f, 1.75f, 0.14f, 0.34f, 0.14f, 0.0f, 0.0f, COLOR_FOOT_PAD, 0.0f, 0.05f);
            head.emitBox(consumer, s * 0.57f, -0.86f, 1.3f, 0.13f, 0.28f, 0.13f, 0.0f, 0.0f, COLOR_FOOT_PAD, 0.0f, 0.05f);
            for (int f = 0; f < 3; f++) {
                head.emitBox(consumer, s * (1.15f + f * 0.12f), -0.35f - f * 0.25f, 0.3f - f * 0.45f,
                        0.5f, 1.1f - f * 0.2f, 0.55f, -0.3f, s * (0.35f + f * 0.1f), COLOR_BELLY, brightness, 0.0f);
            }
            // crestAngle runs from -0.25 at wingSpread 0 to -0.85 at wingSpread 1, and the upper
            // crest piece also moves back by 0.30·wingSpread.
            float crestAngle = -0.25f - 0.60f * pose.wingSpread;
            head.emitBox(consumer, s * 0.72f, 1.30f, -0.35f, 0.62f, 0.85f, 0.36f, crestAngle, s * 0.2f, COLOR_WING, brightness, 0.0f);
            head.emitBox(consumer, s * 0.78f, 1.85f, -0.50f - 0.30f * pose.wingSpread, 0.36f, 0.55f, 0.26f, crestAngle, s * 0.2f, COLOR_WING, brightness, 0.0f);
            head.emitBox(consumer, s * 0.72f, 1.32f, -0.18f, 0.32f, 0.6f, 0.1f, crestAngle, s * 0.2f, COLOR_BELLY, brightness, 0.0f);
        }
        Vector3f neckConnect = head.transformPoint(0.0f, -0.55f, 0.2f, new Vector3f());
        // This frame hangs off a point in head space, so it follows the head's yaw and pitch and
        // adds flapAmount·0.9 of pitch; flapAmount 0.5 adds 0.45.
        BoxRenderer.BoxTransform wing = new BoxRenderer.BoxTransform().setPose(neckConnect, yaw, headPitch + pose.flapAmount * 0.9f, 0.0f);
        wing.emitBox(consumer, 0.0f, -0.25f, 1.2f, 1.05f, 0.45f, 2.3f, 0.0f, 0.0f, COLOR_WING, brightness, 0.0f);
        wing.emitBox(consumer, 0.0f, -0.45f, 1.1f, 0.85f, 0.14f, 2.1f, 0.0f, 0.0f, COLOR_BELLY, brightness, 0.0f);
        for (int s = -1; s <= 1; s += 2) {
            wing.emitBox(consumer, s * 0.36f, 0.14f, 2.1f, 0.18f, 0.45f, 0.18f, 0.0f, 0.0f, COLOR_FOOT_PAD, 0.0f, 0.05f);
            wing.emitBox(consumer, s * 0.42f, 0.08f, 1.15f, 0.13f, 0.26f, 0.13f, 0.0f, 0.0f, COLOR_FOOT_PAD, 0.0f, 0.05f);
        }
        // Only above 0.12 flap is this box drawn. Its height (0.2+0.6·flap) and tilt (0.45·flap)
        // grow with the flap: 0.5 gives a height of 0.5 and a tilt of 0.225.
        if (pose.flapAmount > 0.12f) {
            head.emitBox(consumer, 0.0f, -0.7f, 1.3f, 1.0f, 0.2f + pose.flapAmount * 0.6f, 1.5f, pose.flapAmount * 0.45f, 0.0f,
                    COLOR_WATER, 0.0f, 0.3f);
        }
        // Hind legs (i 0 and 1) get a thinner hip-to-knee line (1.3 against 1.45) and have their
        // thigh boxes pushed 0.55 back along forward. Front legs push theirs 0.50 ahead. The
        // second thigh box steps a further 0.35 in the same direction, on x and z only.
        for (int i = 0; i < 4; i++) {
            boolean hind = i < 2;
            float legSide = (i % 2 == 0) ? -1.0f : 1.0f;
            BoxRenderer.drawLine(consumer, pose.legHips[i], pose.legKnees[i],
                    hind ? 1.3f : 1.45f, hind ? 1.3f : 1.45f, 0.0f, COLOR_BODY, brightness, 0.0f);
            BoxRenderer.drawLine(consumer, pose.legKnees[i], pose.legFeet[i], 0.95f, 0.95f, 0.0f, COLOR_WING, brightness, 0.0f);
            Vector3f thigh = new Vector3f(pose.legKnees[i]).fma(hind ? -0.55f : 0.50f, forward).add(0.0f, 0.2f, 0.0f);
            consumer.box(thigh.x, thigh.y, thigh.z, 0.8f, 1.0f, 0.7f, yaw, hind ? -0.5f : 0.5f, 0.0f, COLOR_SHADE, brightness, 0.0f);
            consumer.box(thigh.x - forward.x * (hind ? 0.35f : -0.35f), thigh.y - 0.45f,
                    thigh.z - forward.z * (hind ? 0.35f : -0.35f),
                    0.55f, 0.6f, 0.5f, yaw, hind ? -0.6f : 0.6f, 0.0f, COLOR_SHADE, brightness, 0.0f);
            // Only front legs get a calf box, placed 45% of the way from hip to knee, 0.6 back and
            // 0.15 outward on the leg's side.
            if (!hind) {
                Vector3f calf = new Vector3f(pose.legHips[i]).lerp(pose.legKnees[i], 0.45f)
                        .fma(-0.6f, forward).fma(legSide * 0.15f, sideVec);
                consumer.box(calf.x, calf.y, calf.z, 1.1f, 1.3f, 0.8f, yaw, 0.4f, 0.0f, COLOR_SHADE, brightness, 0.0f);
            }
            Vector3f foot = pose.legFeet[i];
            consumer.box(foot.x + forward.x * 0.15f, foot.y + 0.3f, foot.z + forward.z * 0.15f,
                    1.25f, 0.6f, 1.55f, yaw, 0.0f, 0.0f, COLOR_WING, brightness, 0.0f);
            // The four toes sit 0.95 ahead of the foot at side offsets of -0.45, -0.15, 0.15 and
            // 0.45.
            for (int t = 0; t < 4; t++) {
                Vector3f toe = new Vector3f(foot).fma(0.95f, forward)
                        .fma((t - 1.5f) * 0.3f, sideVec).add(0.0f, 0.14f, 0.0f);
                consumer.box(toe.x, toe.y, toe.z, 0.15f, 0.2f, 0.34f, yaw, 0.35f, 0.0f, COLOR_DETAIL, 0.0f, 0.0f);
            }
            // The hind-leg hock sits 62% of the way from knee to foot and is aimed along that
            // segment. The 0.001 floor keeps the pitch ratio finite when knee and foot coincide.
            // The shin pitch wobbles with amplitude 0.2, with the phase offset by i.
            if (hind) {
                Vector3f hock = new Vector3f(pose.legKnees[i]).lerp(foot, 0.62f);
                Vector3f hockVec = new Vector3f(foot).sub(pose.legKnees[i]);
                float hockYaw = BoxRenderer.yawOf(hockVec.x, hockVec.z);
                float hockPitch = BoxRenderer.pitchOf(hockVec.y / Math.max(0.001f, hockVec.length()));
                consumer.box(hock.x, hock.y, hock.z, 1.2f, 1.2f, 0.45f, hockYaw, hockPitch, 0.0f, COLOR_LEG, 0.0f, 0.0f);
                Vector3f shin = new Vector3f(hock).fma(legSide * 0.65f, sideVec).add(0.0f, -0.45f, 0.0f);
                consumer.box(shin.x, shin.y, shin.z, 0.14f, 0.6f, 0.42f, yaw, 0.2f * (float) Math.sin(pose.animTime * 3.0f + i),
                        0.0f, COLOR_LEG_DARK, 0.0f, 0.0f);
            }
        }
        // A root line joins a point 0.5 ahead of bodyStart and 0.55 up to the first tail joint.
        BoxRenderer.drawLine(consumer, new Vector3f(pose.bodyStart).fma(0.5f, forward).add(0.0f, 0.55f, 0.0f),
                pose.tailJoints[0], 1.25f, 1.2f, 0.0f, COLOR_BODY, brightness, 0.0f);
        for (int i = 0; i < 4; i++) {
            // The radius shrinks 0.12 per segment: 1.05, 0.93, 0.81, 0.69.
            float tailR = 1.05f - i * 0.12f;
            Vector3f seg = new Vector3f(pose.tailJoints[i + 1]).sub(pose.tailJoints[i]);
            float segLength = Math.max(0.001f, seg.length());
            float grip = 0.32f;
            // fma by grip/segLength times seg moves each end 0.32 along the segment's unit
            // direction beyond its joint, so neighbouring segments overlap at the joints.
            BoxRenderer.drawLine(consumer,
                    new Vector3f(pose.tailJoints[i]).fma(-grip / segLength, seg),
                    new Vector3f(pose.tailJoints[i + 1]).fma(grip / segLength, seg),
                    tailR, tailR, 0.0f, (i == 3) ? COLOR_BELLY : COLOR_BODY, brightness, 0.0f);
            Vector3f tailMid = new Vector3f(pose.tailJoints[i]).lerp(pose.tailJoints[i + 1], 0.5f).add(0.0f, tailR * 0.55f, 0.0f);
            Vector3f tailVec = new Vector3f(pose.tailJoints[i + 1]).sub(pose.tailJoints[i]);
            consumer.box(tailMid.x, tailMid.y, tailMid.z, tailR * 0.75f, tailR * 0.5f, tailVec.length() * 0.8f,
                    BoxRenderer.yawOf(tailVec.x, tailVec.z),
                    BoxRenderer.pitchOf(tailVec.y / Math.max(0.001f, tailVec.length())),
                    0.0f, (i == 3) ? COLOR_BELLY : COLOR_WING, brightness, 0.0f);
        }
        Vector3f tip = pose.tailJoints[4];
        Vector3f tipVec = new Vector3f(pose.tailJoints[4]).sub(pose.tailJoints[3]);
        float tipYaw = BoxRenderer.yawOf(tipVec.x, tipVec.z);
        float tipPitch = BoxRenderer.pitchOf(tipVec.y / Math.max(0.001f, tipVec.length()));
        consumer.box(tip.x, tip.y, tip.z, 0.85f, 0.85f, 1.0f, tipYaw, tipPitch, 0.0f, COLOR_BELLY, brightness, 0.0f);
        // The cap sits 0.6 further along the last segment's direction past the tip.
        Vector3f tipCap = new Vector3f(tip).fma(0.6f / Math.max(0.001f, tipVec.length()), tipVec);
        consumer.box(tipCap.x, tipCap.y, tipCap.z, 0.5f, 0.5f, 0.6f, tipYaw, tipPitch, 0.0f, COLOR_BELLY, brightness, 0.0f);
    }

    /**
     * Builds the direction from angle = 0.08 + 0.9·lean: the horizontal part is forward's x and z
     * scaled by cos(angle), the vertical part is sin(angle)·0.9-0.1, and the result is normalized
     * into a new vector. forward.y is ignored. With lean 0, y ≈ 0.072-0.1, so the direction points
     * slightly down.
     */
    static Vector3f headDirection(DuckPose pose) {
        float angle = 0.08f + pose.lean * 0.9f;
        return new Vector3f(pose.forward.x * (float) Math.cos(angle),
                (float) Math.sin(angle) * 0.9f - 0.1f,
                pose.forward.z * (float) Math.cos(angle)).normalize();
    }
}
