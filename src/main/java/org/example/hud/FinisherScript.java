package org.example.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * The script of a boss finisher, built the same on every machine from the same inputs: where each
 * hero stands round the boss, the paths they run and strike along, the timeline (approach,
 * supporting strikes, the lead's wind-up and slam, the killing blow, the release) and the events
 * FinisherController plays on it. Slot 0 is the lead hero; the others strike one after another.
 */
final class FinisherScript {
    /** One hero of the finisher: who, where it ends up standing, where it strikes, and its strike window. */
    static final class Slot {
        final int playerId;
        final Hero hero;
        /** Strike style (0..5) by hero: the sound pitch and the spin of the strike follow it. */
        final int kind;
        final Vector3f start = new Vector3f(), feet = new Vector3f(), hand = new Vector3f(), shoulder = new Vector3f();
        /** Unit vectors on the ground: towards the boss, and a quarter turn to its right. */
        final Vector3f forward = new Vector3f(), right = new Vector3f();
        float approachStart, approachEnd;

        Slot(int playerId, Hero hero) {
            this.playerId = playerId;
            this.hero = hero;
            this.kind = hero.ordinal() % 6;
        }
    }

    /** A timed cue: kind (0..12, see FinisherController.playEvent), its slot and a variant. */
    record Event(float time, int kind, int slotIndex, int variant) {
    }

    final BossController.BossType bossType;
    final Vector3f center, origin, heroPos;
    final float facing;
    final long seed;
    /** How big the moment is (grows with the boss's health scale, 1..8), and the ring the heroes stand on. */
    final float intensity, radius;
    final Slot[] slots;
    final List<Event> events = new ArrayList<>();
    final float approachTime, windupTime, slamTime, strikeStart, followTime, peakTime, endTime;

    FinisherScript(World world, BossController.BossType bossType, Vector3f center, float facing, float hpScale,
                   Vector3f origin, int[] heroIds, int[] heroSlots, Vector3f[] heroPositions, long seed) {
        this.bossType = bossType;
        this.center = new Vector3f(center);
        this.origin = new Vector3f(origin);
        this.facing = facing;
        this.seed = seed;
        intensity = Math.clamp(hpScale / 2f, 1f, 8f);
        radius = 5f + intensity * 0.5f;
        float ground = world != null ? world.groundAt(origin.x, origin.y + 2f, origin.z) : -1000f;
        heroPos = new Vector3f(origin.x, ground > -100f ? ground : origin.y, origin.z);

        slots = new Slot[heroIds.length];
        approachTime = 0.6f;
        float cursor = approachTime + 0.75f;
        for (int i = 0; i < slots.length; i++) {
            Slot s = slots[i] = new Slot(heroIds[i], Hero.fromIndex(heroSlots[i]));
            // The lead stands in front of the boss; the others spread round it, the seed turning the ring.
            double angle = facing + (i == 0 ? 0.0 : (i % 2 == 1 ? 1 : -1) * ((i + 1) / 2) * 0.9
                    + ChunkUtil.unitFloat(seed + i, 1) * 0.3 - 0.15);
            float dx = (float) Math.sin(angle), dz = -(float) Math.cos(angle);
            s.feet.set(heroPos.x + dx * radius, heroPos.y, heroPos.z + dz * radius);
            float feetGround = world != null ? world.groundAt(s.feet.x, heroPos.y + 3f, s.feet.z) : -1000f;
            if (feetGround > -100f) s.feet.y = feetGround;
            s.start.set(i < heroPositions.length && heroPositions[i] != null ? heroPositions[i] : s.feet);
            s.forward.set(-dx, 0f, -dz);
            s.right.set(-s.forward.z, 0f, s.forward.x);
            s.shoulder.set(s.feet).add(0f, 1.45f, 0f);
            s.hand.set(heroPos).fma(1.2f, new Vector3f(dx, 0f, dz)).add(0f, 1.2f + intensity * 0.3f, 0f);
            if (i > 0) {
                s.approachStart = cursor;
                s.approachEnd = cursor + 0.5f;
                cursor += 0.55f;
            }
        }
        windupTime = cursor + 0.2f;
        slamTime = windupTime + 0.62f;
        strikeStart = slamTime;
        followTime = strikeStart + 0.35f;
        peakTime = followTime + 0.5f;
        endTime = peakTime + 1.25f;
        if (slots.length > 0) {
            slots[0].approachStart = windupTime;
            slots[0].approachEnd = followTime;
        }

        events.add(new Event(0f, 0, 0, 0));
        events.add(new Event(approachTime, 1, 0, 0));
        for (int i = 1; i < slots.length; i++) {
            events.add(new Event(slots[i].approachStart, 3, i, 0));
            events.add(new Event(slots[i].approachStart + 0.25f, 4, i, 0));
            events.add(new Event(slots[i].approachStart + 0.25f, 2, i, 1));
        }
        events.add(new Event(windupTime, 5, 0, 0));
        events.add(new Event(slamTime - 0.2f, 7, 0, 0));
        events.add(new Event(slamTime, 8, 0, 0));
        events.add(new Event(strikeStart, 6, 0, 0));
        if (slots.length > 0) {
            events.add(new Event(strikeStart, 4, 0, 0));
            events.add(new Event(strikeStart, 2, 0, 2));
        }
        events.add(new Event(followTime, 9, 0, 0));
        events.add(new Event(peakTime, 10, 0, 0));
        events.add(new Event(endTime, 11, 0, 0));
        events.add(new Event(endTime + 0.45f, 12, 0, 0));
        // A stable sort keeps same-time events in the order they were added.
        events.sort(Comparator.comparingDouble(Event::time));
    }

    static float smoothstep(float x) {
        float t = Math.clamp(x, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** The finisher's colour: the lead hero's, or the boss's without heroes. */
    int colorIndex() {
        return slots.length > 0 ? slots[0].hero.color : bossType.color;
    }

    /** The title shown at the killing blow: the boss's name. */
    String nameKey() {
        return bossType.getNameKey();
    }

    /** 0 before the approach, 1 approach, 2 supporting strikes, 3 wind-up, 4 strike, 5 release, 6 the hand back. */
    int stageAt(float t) {
        if (t < approachTime) return 0;
        if (t < (slots.length > 1 ? slots[1].approachStart : windupTime)) return 1;
        if (t < windupTime) return 2;
        if (t < strikeStart) return 3;
        if (t < peakTime) return 4;
        return t < endTime ? 5 : 6;
    }

    /** The supporting hero whose strike started last by t; 0 (the lead) before any or after the wind-up. */
    int slotIndexAt(float t) {
        int index = 0;
        if (t >= windupTime) return 0;
        for (int i = 1; i < slots.length; i++) if (t >= slots[i].approachStart) index = i;
        return index;
    }

    /** The killing blow's freeze: the moment right at the peak when time all but stops. */
    boolean isOverAt(float t) {
        return t >= peakTime && t < peakTime + 0.15f;
    }

    /** 0..1 through a slot's strike window, or -1 outside it. */
    private float strikePhase(int i, float t) {
        Slot s = slots[i];
        return t < s.approachStart || t >= s.approachEnd ? -1f : (t - s.approachStart) / Math.max(0.001f, s.approachEnd - s.approachStart);
    }

    /** Where a slot's hero stands at time t: from its start to its place on the ring, then out to strike and back. */
    Vector3f slotPosition(int i, float t, Vector3f out) {
        Slot s = slots[i];
        out.set(s.start).lerp(s.feet, smoothstep((t - approachTime) / 0.75f));
        float u = strikePhase(i, t);
        if (u >= 0f) {
            float reach = (float) Math.sin(Math.PI * u);
            out.lerp(s.hand, reach * 0.8f).add(0f, reach * (i == 0 ? 3f + intensity * 0.4f : 1.5f), 0f);
        }
        return out;
    }

    /** Where a slot's hero aims its weapon at time t: the strike point on the boss. */
    Vector3f handPosition(int i, float t) {
        Vector3f out = new Vector3f(slots[i].hand);
        float u = strikePhase(i, t);
        return u >= 0f ? out : out.lerp(heroPos, 0.3f);
    }

    /** The point a slot's hero looks at: the strike point while striking, else the boss. */
    Vector3f lookAt(int i, float t, Vector3f out) {
        return strikePhase(i, t) >= 0f ? out.set(slots[i].hand) : out.set(heroPos).add(0f, 1.5f + intensity * 0.35f, 0f);
    }

    /** Horizontal speed of a slot's hero at t, from one 60 Hz frame of its path. */
    float speedAt(int i, float t) {
        Vector3f a = slotPosition(i, t, new Vector3f()), b = slotPosition(i, t - 1f / 60f, new Vector3f());
        return (float) Math.hypot(a.x - b.x, a.z - b.z) * 60f;
    }

    /** How fast the hero's facing turns at t (radians a second), from one 60 Hz frame. */
    float turnAt(int i, float t) {
        float now = yawTowards(i, t), before = yawTowards(i, t - 1f / 60f);
        float d = now - before;
        d = (float) Math.atan2(Math.sin(d), Math.cos(d));
        return d * 60f;
    }

    private float yawTowards(int i, float t) {
        Vector3f p = slotPosition(i, t, new Vector3f()), l = lookAt(i, t, new Vector3f());
        return (float) Math.atan2(l.x - p.x, -(l.z - p.z));
    }

    /** Forward lean into the strike. */
    float leanAt(int i, float t) {
        float u = strikePhase(i, t);
        return u < 0f ? 0f : 0.4f * (float) Math.sin(Math.PI * u);
    }

    /** A full turn through the strike for the spinning strike style (2), else none. */
    float spinAt(int i, float t) {
        float u = strikePhase(i, t);
        return u < 0f || slots[i].kind != 2 ? 0f : (float) (Math.PI * 2.0 * smoothstep(u));
    }
}
