package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.Finalizer;
import org.joml.Vector3f;

/**
 * Mode "thing": a single place that wanders between pillars of the map every 60 seconds. A team
 * holding it alone earns a point per second; the first team to 120 points wins.
 *
 * <p>For the first 4 seconds after the place appears it can't be claimed (gathering). The move
 * countdown is shown during the last 10 seconds of a stint.
 *
 * <p>The host picks the itinerary and broadcasts moves and claims; places, index, holder and the
 * stint timer are synchronised through the mode state.
 */
final class ThingMode implements GameMode {
    static final int GOAL = 120;
    static final int MAX_PLACES = 5;
    static final float PLACE_RADIUS = 5f;
    static final float MOVE_INTERVAL = 60f;
    static final float GATHER_SECONDS = 4f;
    static final float WARN_TIME = 10f;
    static final int NEUTRAL_COLOR = 0xFFE08A;

    private final ModeController ctl;
    // The wandering itinerary. Index 0 is the pillar nearest the spawn; the rest are seeded, spread-out picks.
    final List<Vector3f> places = new ArrayList<>();
    int placeIndex;
    int holder = -1;             // -1 unclaimed, 0-1 holding team, 2 contested
    float elapsed;               // since this place appeared

    private float holdProgress;
    private float pulse;         // appearance / claim burst
    private float lastScale = -1f;
    private int lastHolder = -1;

    ThingMode(ModeController ctl) { this.ctl = ctl; }

    @Override public int getModeId() { return 10; }
    @Override public String getName() { return "thing"; }
    @Override public boolean hasTimer() { return true; }
    @Override public int getMinPlayers() { return 4; }
    @Override public String getScoreLabelKey() { return "mode.col.seconds"; }

    @Override public boolean allowsSave() { return false; }

    @Override public String getSubtitle() { return Localization.translate("mode.thing.goal", GOAL); }

    /**
     * With an empty itinerary the spawn is used. floorMod keeps any index in range.
     */
    Vector3f getCurrentPlace() {
        return places.isEmpty()
                ? new Vector3f(ctl.game.world.spawnX, ctl.game.world.groundY, ctl.game.world.spawnZ)
                : places.get(Math.floorMod(placeIndex, places.size()));
    }

    /** True during the settle window after the place appears — it can't be claimed yet. */
    boolean isGathering() { return elapsed < GATHER_SECONDS; }

    @Override
    public void onStart() {
        placeIndex = 0;
        elapsed = 0f;
        lastHolder = -1;
        holder = -1;
        pulse = 0f;
        holdProgress = 0f;
        places.clear();
        // Only the host builds the itinerary. Other peers keep the cleared list until onCancel
        // fills it.
        if (!ctl.isHost()) return;
        // Itinerary: place 0 is the pillar nearest the spawn (with a seeded jitter); the rest
        // greedily maximise the distance to the places already chosen, with pillars far from the
        // spawn weighted down.
        float csX = ctl.game.world.spawnX, csZ = ctl.game.world.spawnZ;
        List<Finalizer.Marker> pillars = new ArrayList<>(ctl.game.world.markers);
        if (pillars.isEmpty()) {
            // With no pillars there is a single place at the spawn. It never moves and has no
            // countdown.
            places.add(new Vector3f(csX, ctl.sampleHeight(csX, ctl.game.world.groundY + 10f, csZ),
                    ctl.game.world.spawnZ));
            return;
        }
        // The seed comes from the map seed, so the same map always yields the same itinerary.
        Random rng = new Random(ctl.game.world.seed * 31L + 7L);
        Finalizer.Marker start = null; float best = Float.MAX_VALUE;
        for (Finalizer.Marker m : pillars) {
            // Up to 6 units of jitter means a pillar within 6 units of the nearest one can still
            // be chosen as the start.
            float d = (float) Math.hypot(m.x() - csX, m.z() - csZ) + rng.nextFloat() * 6f;
            if (d < best) { best = d; start = m; }
        }
        places.add(new Vector3f(start.x(), start.y(), start.z()));
        // The itinerary holds at most MAX_PLACES entries and never more than the number of
        // pillars.
        while (places.size() < Math.min(MAX_PLACES, pillars.size())) {
            Finalizer.Marker next = null;
            float nextScore = -1f;
            for (Finalizer.Marker m : pillars) {
                float minDist = Float.MAX_VALUE;
                // Already chosen pillars have a minDist of 0 and score 0, so any unchosen pillar
                // at a positive distance beats them.
                for (Vector3f p : places) minDist = Math.min(minDist, p.distance(m.x(), m.y(), m.z()));
                float viewDist = (float) Math.hypot(m.x() - csX, m.z() - csZ);
                // Pillars beyond 85% of the draw distance score at 0.4. The draw distance is
                // floored at 10. For example, with a draw distance of 100, a pillar 90 away is
                // weighted down.
                float far = viewDist / Math.max(10f, ctl.game.world.viewDistance) > 0.85f ? 0.4f : 1f;
                // Small jitter varies the picks between seeds.
                float score = minDist * far * (0.85f + 0.3f * rng.nextFloat());
                if (score > nextScore) { nextScore = score; next = m; }
            }
            if (next == null) break;
            places.add(new Vector3f(next.x(), next.y(), next.z()));
        }
        MpTestBot.log("thing places " + places.size());
    }

    /**
     * Bitmask of the teams with live players within reach of the place (bit 0 and bit 1).
     * Fills {@code inside} with the in-range player indices so the caller can credit them too.
     */
    private int getTeamsOnPlace(List<Integer> inside) {
        Vector3f place = getCurrentPlace();
        // The single-element array lets the lambda accumulate the mask.
        final int[] mask = {0};
        ctl.visitPlayerMarkers((idx, pos, alive) -> {
            if (!alive) return;
            if ((float) Math.hypot(pos.x - place.x, pos.z - place.z) > PLACE_RADIUS) return;
            // Reach is a flat circle of PLACE_RADIUS plus a vertical band of 3.5.
            if (Math.abs(pos.y - place.y) > 3.5f) return;
            int t = ctl.teams.teamOf(idx);
            // Players without a team cannot claim.
            if (t < 0) return;
            mask[0] |= 1 << t;
            if (inside != null) inside.add(idx);
        });
        return mask[0];
    }

    @Override
    public void onTick(float dt, boolean isAuthority) {
        elapsed += dt;
        // The burst decays at 1 per second and never goes below zero.
        pulse = Math.max(0f, pulse - dt);
        if (!isAuthority) return;
        // The stint is over: the place moves on to the next one of the itinerary.
        if (elapsed >= MOVE_INTERVAL && places.size() > 1) {
            placeIndex = (placeIndex + 1) % places.size();
            elapsed = 0f;
            holdProgress = 0f;
            holder = -1;
            ctl.broadcastAction(17, placeIndex, 0, getCurrentPlace());
            MpTestBot.log("thing moved to " + placeIndex);
            // The tick that moves the place scores nothing.
            return;
        }
        if (isGathering()) {
            // While gathering the place is forced unclaimed. Dirty is marked only when this
            // actually changes something.
            if (holder != -1) { holder = -1; ctl.markDirty(); }
            return;
        }
        List<Integer> inside = new ArrayList<>();
        int mask = getTeamsOnPlace(inside);
        // Bit 0 is team 0 and bit 1 is team 1: mask 1 gives 0, mask 2 gives 1, and mask 3 gives
        // contested (2). Any other mask, including bits from teams above 1, leaves it unclaimed.
        int nextHolder = (mask == 1) ? 0 : (mask == 2) ? 1 : (mask == 3) ? 2 : -1;
        if (nextHolder != holder) {
            holder = nextHolder;
            ctl.markDirty();
            // A grab event fires only when a different team than the last holder takes the place.
            if (holder == 0 || holder == 1) {
                // lastHolder is reset only in onStart, not on a move. So a team retaking the place
                // after it moves gets no second grab event, and only a change of team announces.
                if (holder != lastHolder) ctl.broadcastAction(18, holder, 0, getCurrentPlace());
                lastHolder = holder;
            }
        }
        if (holder == 0 || holder == 1) {
            holdProgress += dt;
            // The loop lets a long frame credit several points and carries the fraction. For
            // example, 0.7 plus a dt of 0.5 gives 1.2, which is one point with 0.2 carried over.
            while (holdProgress >= 1f) {
                holdProgress -= 1f;
                ctl.addTeamScore(holder, 1);
                // Every player on the place is credited as well.
                for (final int m : inside) {
                    ctl.addScore(m, 1);
                    ctl.addPlayerStat(m, 19, 1);
                }
                // The goal is checked after every single point, so a multi-point tick stops
                // exactly at GOAL.
                if (ctl.teamScores[holder] >= GOAL) {
                    ctl.setWinner(3, holder, -1);
                    return;
                }
            }
        } else {
            // Contested or empty resets the partial second, so a team re-entering has to hold a
            // full second again.
            holdProgress = 0f;
        }
    }

    @Override
    public void onReset() {
        // Equal scores give no winning team (-1).
        ctl.winnerTeam = ctl.teamScores[0] == ctl.teamScores[1] ? -1 : (ctl.teamScores[0] > ctl.teamScores[1] ? 0 : 1);
    }

    @Override
    public void onInput(PacketCodec.PacketWriter writer) {
        writer.writeInt(places.size());
        for (final Vector3f p : places) writer.writeVector(p);
        // Holder is sent shifted by one so the range -1 to 2 goes out as 0 to 3; onCancel
        // subtracts it back.
        writer.writeInt(placeIndex).writeInt(holder + 1).writeFloat(elapsed);
    }

    @Override
    public void onCancel(PacketCodec.PacketReader reader) {
        int n = reader.readInt();
        // The count is checked before anything is allocated or replaced, so a negative or
        // oversized count throws and leaves the current itinerary untouched.
        if (n < 0 || n > MAX_PLACES) throw new IllegalStateException("thing place count " + n);
        List<Vector3f> received = new ArrayList<>(n);
        for (int i = 0; i < n; i++) received.add(reader.readVector());
        int index = reader.readInt();
        int nextHolder = reader.readInt() - 1;
        if (nextHolder < -1 || nextHolder > 2) throw new IllegalStateException("thing holder " + nextHolder);
        places.clear();
        places.addAll(received);
        // floorMod keeps any received index, negative or too large, inside the list. An empty list
        // falls back to 0.
        placeIndex = received.isEmpty() ? 0 : Math.floorMod(index, received.size());
        holder = nextHolder;
        float host = reader.readFloat();
        // Elapsed snaps to the host value only when it drifts by more than 0.5 s, so the local
        // tick stays smooth. For example, local 30.2 against host 30.5 is kept.
        if (Math.abs(host - elapsed) > 0.5f) elapsed = host;
    }

    @Override
    public void onSpawn(int type, int value, int extra, Vector3f pos) {
        Game g = ctl.game;
        switch (type) {
            case 17 -> {
                // The place moved.
                placeIndex = value; elapsed = 0f; holder = -1; pulse = 1f;
                g.playSound(Effects.SoundEvent.PORTAL_OPEN, pos, 1.0f, 0.8f);
                g.sound.play(Effects.SoundEvent.LEADER_HORN, 0.5f);
                SparkField.spawnBurst(pos.x, pos.y + 2f, pos.z, 18f, NEUTRAL_COLOR, 4f, 0.4f);
                g.hud.banner.show(Localization.translate("mode.thing.moved"),
                        Localization.translate("mode.thing.moved_sub"), 2.4f, 0);
                ctl.captureScreenshot("moved", 1.5f);
            }
            case 18 -> {
                // A team took the place.
                int mine = ctl.teams.teamOf(g.localPlayerId());
                pulse = 0.8f;
                g.playSound(Effects.SoundEvent.RUNE_POWER, pos, 0.9f, value == mine ? 1.1f : 0.8f);
                SparkField.spawnBurst(pos.x, pos.y + 1.5f, pos.z, 14f, ctl.teams.colorOf(value), 3f, 0.3f);
                if (value == mine) g.hud.banner.show(Localization.translate("mode.thing.ours"), false);
                else g.hud.banner.show(Localization.translate("mode.thing.theirs", ctl.teams.getTeamName(value)), true);
                MpTestBot.log("thing held by team " + value);
                ctl.captureScreenshot("held", 0.5f);
            }
            default -> {
            }
        }
    }

    /** Colour of the place: the holder's team, a flicker between both teams when contested, else neutral. */
    private int getHoldColor() {
        // The contested colour swaps every 0.25 s.
        return (holder == 0 || holder == 1) ? ctl.teams.colorOf(holder)
                : (holder == 2 ? ((int) (ctl.game.time * 4f) % 2 == 0 ? ctl.teams.colorOf(0) : ctl.teams.colorOf(1)) : NEUTRAL_COLOR);
    }

    @Override
    public void onWin() {
        Game g = ctl.game;
        if (places.isEmpty()) return;
        Vector3f place = getCurrentPlace();
        int color = getHoldColor();
        float r = Game.red(color), gg = Game.green(color), b = Game.blue(color);
        // Ground height under the place, used by the rings and motes.
        float floorY = ctl.sampleHeight(place.x, place.y + 1f, place.z);
        // Staffs grow in over the first 1.2 s after the place appears.
        float grow = Math.min(1f, elapsed / 1.2f);
        int ringCount = 9;                      // flags around the claim circle
        float ringRadius = PLACE_RADIUS + 0.4f, staffBase = 1.9f;
        for (int i = 0; i < ringCount; i++) {
            double ang = i * Math.PI * 2 / ringCount + 0.2;
            float fx = place.x + (float) Math.cos(ang) * ringRadius;
            float fz = place.z + (float) Math.sin(ang) * ringRadius;
            // Staff heights vary around the ring.
            float staff = (staffBase + ((i * 37) % 5) * 0.18f) * grow;
            // During gathering the glow pulses between 0.5 and 1. Afterwards it holds steady at
            // 1.6 plus the burst.
            drawFlag(g, fx, ctl.sampleHeight(fx, floorY + 2f, fz), fz, (float) -ang, staff, color, isGathering()
                    ? 0.5f + 0.5f * (float) Math.abs(Math.sin(g.time * 6f + i)) : 1.6f + pulse,
                    i % 3 == 0);
        }
        // Outer ring of tiles on the ground, slowly turning.
        for (int i = 0; i < 28; i++) {
            double ang = i * Math.PI * 2 / 28 + g.time * 0.25f;
            float ox = place.x + (float) Math.cos(ang) * 4.7f;
            float oz = place.z + (float) Math.sin(ang) * 4.7f;
            // The extra quarter turn lays each tile along the ring rather than across it.
            g.batch.addBox(ox, floorY + 0.04f, oz, 0.55f, 0.05f, 0.12f, (float) -ang + 1.5707964f, r, gg, b, 1.1f);
        }
        // Inner ring, turning the other way.
        for (int i = 0; i < 12; i++) {
            double ang = i * Math.PI * 2 / 12 - g.time * 0.4f;
            g.batch.addBox(place.x + (float) Math.cos(ang) * 1.6f, floorY + 0.04f,
                    place.z + (float) Math.sin(ang) * 1.6f, 0.3f, 0.05f, 0.1f, (float) -ang, r, gg, b, 1.4f);
        }
        if (holder == 0 || holder == 1) {
            // Rising motes: only a held place celebrates, a contested one stays tense.
            for (int i = 0; i < 14; i++) {
                double ang = i * 2.39 + g.time * 0.5f;
                // Motes rise over a 3.5-unit cycle, and their brightness fades to 0 at the top.
                float rise = ((g.time * 1.4f + i * 0.41f) % 3.5f);
                // The radii are 1, 2, 3 and 4 units.
                float rr = (i % 4 + 1) * PLACE_RADIUS / 5f;
                SparkField.queueTintedPoint(place.x + (float) Math.cos(ang) * rr, floorY + 0.2f + rise, place.z + (float) Math.sin(ang) * rr,
                        0.09f, color, 1.8f * (1f - rise / 3.5f));
            }
        }
    }

    /**
     * A pennant: staff, base block and a team-colour streamer, with an optional wide cap.
     */
    static void drawFlag(Game g, float fx, float floorY, float fz, float streamerAngle, float staff, int color, float glow, boolean wide) {
        // The position hash picks a shade of 0.80, 0.84 or 0.88.
        float shade = 0.8f + Math.abs((int) (fx * 7f + fz * 3f)) % 3 * 0.04f;   // warm greys
        float r = Game.red(color), gg = Game.green(color), b = Game.blue(color);
        // Staff from the ground up.
        g.batch.addBox(fx, floorY + staff * 0.5f, fz, 0.55f, staff, 0.85f, streamerAngle, shade, shade * 0.98f, shade * 0.93f, 0f);
        // Wider block at the foot of the staff.
        g.batch.addBox(fx, floorY + staff * 0.15f, fz, 0.66f, staff * 0.3f, 0.95f, streamerAngle, shade * 0.85f, shade * 0.84f, shade * 0.8f, 0f);
        // The streamer: team cloth, offset from the staff along the flag's angle.
        float streamerX = (float) Math.cos(-streamerAngle) * 0.29f;
        float streamerZ = (float) Math.sin(-streamerAngle) * 0.29f;
        g.batch.addBox(fx - streamerX, floorY + staff * 0.55f, fz - streamerZ, 0.04f, staff * 0.55f, 0.1f, streamerAngle, r, gg, b, glow);
        g.batch.addBox(fx - streamerX, floorY + staff * 0.62f, fz - streamerZ, 0.04f, 0.08f, 0.32f, streamerAngle, r, gg, b, glow);
        // Optional wide cap on top of the staff.
        if (wide) g.batch.addBox(fx, floorY + staff + 0.12f, fz, 0.7f, 0.24f, 1.05f, streamerAngle, shade * 0.9f, shade * 0.9f, shade * 0.86f, 0f);
    }

    @Override
    public void onPause() {
        if (places.isEmpty()) return;
        Vector3f place = getCurrentPlace();
        float scale = isGathering() ? 0.5f + 0.5f * (float) Math.abs(Math.sin(ctl.game.time * 5f)) : 1f;
        ctl.renderSpawnBeam(place.x, ctl.sampleHeight(place.x, place.y + 1f, place.z) + 0.2f, place.z, getHoldColor(), scale + pulse);
    }

    @Override
    public void onLose() {
        if (places.isEmpty()) return;
        Vector3f place = getCurrentPlace();
        SparkField.queueTintedPoint(place.x, place.y + 1.5f, place.z, 10f, getHoldColor(), 1.8f + pulse);
    }

    @Override
    public Vector3f getCameraPosition() { return places.isEmpty() ? null : new Vector3f(getCurrentPlace()); }

    @Override
    public void attachMarkers(ModeController.MarkerSink sink) {
        if (places.isEmpty()) return;
        Vector3f place = getCurrentPlace();
        sink.mark(place.x, place.y + 3.2f, place.z, getHoldColor(), true);
    }

    @Override
    public boolean canInteract(Canvas canvas, float s, float barY, float scaledGameWidth) {
        Game g = ctl.game;
        ctl.hudRenderer.drawBanner(canvas, s, GOAL, "mode.thing.unit");
        final int mine = ctl.teams.teamOf(g.localPlayerId());
        String info; int infoColor; float infoAlpha = 1f;
        if (isGathering()) {
            info = Localization.translate("mode.thing.gathering"); infoColor = NEUTRAL_COLOR;
            infoAlpha = 0.7f + 0.3f * (float) Math.abs(Math.sin(g.time * 5f));
        } else if (holder == 2) {
            info = Localization.translate("mode.thing.contested"); infoColor = 0xFFB070;
            infoAlpha = 0.7f + 0.3f * (float) Math.abs(Math.sin(g.time * 8f));
        } else if (holder == mine && mine >= 0) {
            info = Localization.translate("mode.thing.holding"); infoColor = ctl.teams.colorOf(mine);
        } else if (holder >= 0) {
            info = Localization.translate("mode.thing.they_hold", ctl.teams.getTeamName(holder)); infoColor = ctl.teams.colorOf(holder);
        } else {
            info = Localization.translate("mode.thing.take"); infoColor = NEUTRAL_COLOR;
        }
        ModeController.drawCenteredShadowedText(canvas, info, g.width / 2f, 88f * s, 15f * s, infoColor, infoAlpha, 0.14f);
        // Countdown: only inside the last stretch before a move.
        float toMove = MOVE_INTERVAL - elapsed;
        // ceil makes the countdown read 10 down to 1. For example, 9.3 s shows as 10.
        if (places.size() > 1 && toMove <= WARN_TIME) {
            ModeController.drawCenteredShadowedText(canvas, Localization.translate("mode.thing.moves_in", (int) Math.ceil(toMove)), g.width / 2f, 108f * s, 12f * s,
                    0xD8C8A8, 0.6f + 0.4f * (float) Math.abs(Math.sin(g.time * 4f)), 0.2f);
        }
        return false;
    }

    @Override
    public Vector3f getPositionFor(int playerId) {
        if (places.isEmpty()) return null;
        Vector3f place = getCurrentPlace();
        // A step of 2.399 rad spreads successive players around the place. Their distances are
        // 1.11, 2.22 and 3.33 units.
        double angle = (playerId * 2.399) % (Math.PI * 2);
        float dist = ((playerId % 3) + 1) * PLACE_RADIUS / 4.5f;
        return new Vector3f(place.x + (float) Math.cos(angle) * dist, place.y, place.z + (float) Math.sin(angle) * dist);
    }
}
