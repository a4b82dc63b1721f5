/*
 * Runs a round-based infection match. On the authority side, onTick counts down a short intro,
 * then alternates playing and break phases. Each round it picks one starting draugr, turns
 * Einherjar into draugr when onEvent reports them, and ends the round when none are left or the
 * clock runs out. Round, phase, timer, leader and the threat list are serialized by onInput and
 * read back by onCancel; clients without authority only tick the timer down between those updates.
 * onSpawn applies action codes 1, 2, 7 and 8 to the local team map, banners, sounds and particles,
 * and the other hooks scale values, pick spawns and draw markers from that same map.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.example.Localization;
import org.example.audio.Effects.SoundEvent;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.portmap.PacketCodec;
import org.example.terrain.Finalizer;
import org.joml.Vector3f;

final class InfectionMode implements GameMode {
    /**
     * Team ids stored as the values of controller.teams.assignments; every team test in this class
     * compares against one of these two.
     */
    static final int SIDE_EINHERJAR = 0;
    static final int SIDE_DRAUGR = 1;

    /** Length of a round in seconds, overridable through the cragnarok.roundTime property. */
    static final float ROUND_TIME_SECONDS = Integer.getInteger("cragnarok.roundTime", 210);
    /**
     * Seconds of phase 1 between rounds, set both by endRound on the authority and by onSpawn case
     * 2 on receivers.
     */
    static final float BREAK_DURATION = 6f;
    /**
     * A flagged player stays in threats while client.time minus their lastSeen stamp is below this
     * many seconds.
     */
    static final float RECENT_WINDOW = 2.5f;
    /** Number of rounds in a match. */
    static final int ROUNDS = Integer.getInteger("cragnarok.rounds", 2);

    /**
     * Used by adjustValue: a draugr viewer on a world 64 wide gets value times 2.4, and no other
     * scaling applies in that case.
     */
    static final float RUSH_MULTIPLIER = 2.4f;
    /**
     * Extra factor in adjustValue when the viewer is the current leader and the attacker is
     * someone else.
     */
    static final float LEADER_MULTIPLIER = 1.5f;
    /**
     * Factor in adjustValue when a draugr attacker hits a non-draugr viewer; against the leader
     * both apply, so 10 becomes 10 × 1.5 × 0.6 = 9.
     */
    static final float SLOW_FACTOR = 0.6f;

    /**
     * Source of the team map, scores, broadcasts and the Game instance; all mode state outside
     * this class is reached through it.
     */
    private final ModeController controller;

    /**
     * 0 during the intro, then 1 to ROUNDS; getTargetTime and the HUD treat 0 as not yet started.
     */
    int round;
    /** 0 = playing, 1 = round break. */
    int phase;
    /**
     * Seconds left in the current phase: round time while playing, break time while in phase 1.
     */
    float timer;

    /** Marker id of the last living Einherjar, or -1. */
    int leader = -1;
    /**
     * Kept across rounds so that startRound can leave the previous first draugr out of the next
     * draw.
     */
    int firstDraugr = -1;
    /** Einherjar flagged within the recent window; synced to clients. */
    final List<Integer> threats = new ArrayList<>();
    /** Time each player was last flagged. */
    private final Map<Integer, Float> lastSeen = new TreeMap<>();

    /**
     * Carries the fraction of a second between ticks so the leader stat rises once per whole
     * second; reset to 0 by startRound.
     */
    private float feedAccumulator;
    /**
     * Seconds before round 1 starts on the authority; set to 1.5 by onStart.
     */
    private float introTimer;

    private static final int PHASE_PLAYING = 0;
    private static final int PHASE_BREAK = 1;

    InfectionMode(ModeController controller) {
        this.controller = controller;
    }

    /**
     * Team test that most hooks below build on; it reads the live team map, so the answer changes
     * as soon as a player is infected.
     */
    boolean isDraugr(int playerId) {
        return controller.teams.teamOf(playerId) == SIDE_DRAUGR;
    }

    @Override public int getModeId() { return 5; }
    @Override public String getName() { return "infection"; }
    @Override public boolean hasTimer() { return true; }
    @Override public int getTimeLimit() { return 1; }
    @Override public int getMinPlayers() { return 3; }

    @Override
    public String getSubtitle() {
        // Round length is shown in minutes rounded to one decimal: 210 s gives 3.5.
        return Localization.translate("mode.infection.goal", ROUNDS,
                Math.round((ROUND_TIME_SECONDS / 60f) * 10f) / 10f);
    }

    @Override
    public void onStart() {
        round = 0;
        // Phase 1 together with round 0 sends onTick through the intro branch first; the break
        // branch is only reached after a round has ended.
        phase = 1;
        timer = 0f;
        firstDraugr = -1;
        leader = -1;
        threats.clear();
        lastSeen.clear();
        introTimer = 1.5f;
    }

    @Override
    public float getProgress() {
        // Full match length in seconds: with the defaults, 2 × (210 + 6) + 20 = 452.
        return ROUNDS * (ROUND_TIME_SECONDS + BREAK_DURATION) + 20f;
    }

    @Override public boolean allowsSave() { return false; }

    @Override
    public float getTargetTime() {
        // -1 during the intro and breaks; only while playing is the remaining round time reported.
        if (round == 0) return -1f;
        return phase == 0 ? timer : -1f;
    }

    @Override
    public void onTick(float dt, boolean authority) {
        Game client = controller.game;
        // Without authority only the playing timer is run down, clamped at zero; onCancel replaces
        // it when the received value drifts by more than a second.
        if (!authority) {
            if (phase == 0) timer = Math.max(0f, timer - dt);
            return;
        }

        // Intro: after 1.5 s of ticks, round 1 starts.
        if (round == 0) {
            introTimer -= dt;
            if (introTimer <= 0f) startRound(1);
            return;
        }

        // Break: once it runs out, the match ends if the last round was played, otherwise the next
        // round starts; with 2 rounds, the break after round 2 calls finishGame.
        if (phase == 1) {
            timer -= dt;
            if (timer <= 0f) {
                if (round >= ROUNDS) {
                    finishGame();
                } else {
                    startRound(round + 1);
                }
            }
            return;
        }

        timer -= dt;

        // Track when each player was last flagged.
        if ((client.localPlayer.animator.flags & 1) != 0) {
            // put overwrites, so lastSeen keeps only the newest stamp per id; the local player is
            // checked via bit 0 of the animator flags, and remote players via bit 0 of
            // secondaryLoadout flags.
            lastSeen.put(client.localPlayerId(), client.time);
        }
        for (RemotePlayer rp : client.session.remotePlayers.values()) {
            if ((rp.secondaryLoadout.flags & 1) != 0) {
                lastSeen.put(rp.playerId, client.time);
            }
        }

        // Refresh the recently-seen list sent to every viewer.
        List<Integer> recent = new ArrayList<>();
        // TreeMap iterates ids in ascending order, so recent is always sorted, and the
        // order-sensitive equals below only differs when the set itself changes; players already
        // turned draugr drop out by the team check.
        for (var e : lastSeen.entrySet()) {
            if (client.time - e.getValue() < RECENT_WINDOW
                    && controller.teams.teamOf(e.getKey()) == SIDE_EINHERJAR) {
                recent.add(e.getKey());
            }
        }
        // The controller is marked dirty only when the list actually changes, not on every tick.
        if (!recent.equals(threats)) {
            threats.clear();
            threats.addAll(recent);
            controller.markDirty();
        }

        // Win conditions.
        int remaining = 0;
        int last = -1;
        // Counts Einherjar and keeps the last one seen in map order; that id only matters when
        // exactly one remains.
        for (var e : controller.teams.assignments.entrySet()) {
            if (e.getValue() == SIDE_EINHERJAR) {
                remaining++;
                last = e.getKey();
            }
        }
        // This check runs before the timer check, so if the last Einherjar falls on the tick the
        // clock expires, the draugr win.
        if (remaining == 0) {
            endRound(SIDE_DRAUGR);
            return;
        }
        // Time ran out with survivors: each remaining Einherjar gets 5 points before the round
        // goes to their side.
        if (timer <= 0f) {
            for (var e : controller.teams.assignments.entrySet()) {
                if (e.getValue() == SIDE_EINHERJAR) controller.addScore(e.getKey(), 5);
            }
            endRound(SIDE_EINHERJAR);
            return;
        }

        // Last Einherjar standing gets a bonus and earns a stat every second.
        if (remaining == 1 && controller.teams.assignments.size() >= 2 && leader < 0) {
            // leader < 0 makes this fire once per round, because startRound clears it; the size
            // check needs at least one other player. The last survivor gets 3 points and action 8.
            leader = last;
            controller.addScore(last, 3);
            controller.broadcastAction(8, last, 0, controller.getMarkerPosition(last));
        }
        // The stat only accrues while the leader is still Einherjar. For example, three 0.4 s
        // ticks reach 1.2, giving one increment and carrying 0.2.
        if (leader >= 0 && controller.teams.teamOf(leader) == SIDE_EINHERJAR) {
            feedAccumulator += dt;
            while (feedAccumulator >= 1f) {
                feedAccumulator -= 1f;
                controller.addPlayerStat(leader, 9, 1);
            }
        }
    }

    /**
     * Starts a round: resets the per-round state, reassigns every known player, and broadcasts
     * action 1 with the round number and first draugr.
     */
    private void startRound(int newRound) {
        Game client = controller.game;
        round = newRound;
        phase = 0;
        timer = ROUND_TIME_SECONDS;
        leader = -1;
        feedAccumulator = 0f;
        threats.clear();
        lastSeen.clear();

        // The TreeSet merges ids from the team map, the local player and the remote session
        // without duplicates, in ascending order.
        Set<Integer> everyone = new TreeSet<>(controller.teams.assignments.keySet());
        everyone.add(client.localPlayerId());
        everyone.addAll(client.session.remotePlayers.keySet());

        List<Integer> candidates = new ArrayList<>(everyone);
        // Removes by value, not index. The previous first draugr can't be drawn twice in a row
        // unless they are the only player, and with -1 nothing is removed.
        if (candidates.size() > 1) candidates.remove(Integer.valueOf(firstDraugr));
        firstDraugr = candidates.get(client.random.nextInt(candidates.size()));

        // Every player is rewritten, so infections from the previous round are cleared and only
        // the chosen id starts as draugr.
        controller.teams.assignments.clear();
        for (int id : everyone) {
            controller.teams.assignments.put(id, id == firstDraugr ? SIDE_DRAUGR : SIDE_EINHERJAR);
        }
        controller.broadcastAction(1, newRound, firstDraugr, null);
        MpTestBot.log("infection round " + newRound + " first draugr " + client.playerName(firstDraugr));
    }

    /**
     * Enters the break phase and broadcasts action 2 with the winning side and the round number.
     */
    private void endRound(int winner) {
        phase = 1;
        timer = BREAK_DURATION;
        controller.broadcastAction(2, winner, round, null);
        MpTestBot.log("infection round " + round + " won by " + (winner == SIDE_EINHERJAR ? "einherjer" : "draugr"));
    }

    /**
     * A tie is flagged only against the current best, and a later higher score clears it: 5, 5, 7
     * gives 7 with no tie, while 7, 5, 7 gives a tie and winner -1. With no scores, best stays -1.
     */
    private void finishGame() {
        int best = -1;
        int bestScore = Integer.MIN_VALUE;
        boolean tie = false;
        for (var e : controller.scores.entrySet()) {
            if (e.getValue() > bestScore) {
                bestScore = e.getValue();
                best = e.getKey();
                tie = false;
            } else if (e.getValue() == bestScore) {
                tie = true;
            }
        }
        controller.setWinner(4, -1, tie ? -1 : best);
    }

    @Override
    public void onReset() {
        // The top scorer wins; a tie leaves no winner.
        int best = -1;
        int bestScore = Integer.MIN_VALUE;
        boolean tie = false;
        for (var e : controller.scores.entrySet()) {
            if (e.getValue() > bestScore) {
                bestScore = e.getValue();
                best = e.getKey();
                tie = false;
            } else if (e.getValue() == bestScore) {
                tie = true;
            }
        }
        // Same top-score rule as finishGame, but the result is written straight into
        // controller.winner.
        controller.winner = tie ? -1 : best;
    }

    @Override
    public void onEvent(int viewer, int killer, int victim, boolean headshot) {
        // Events are ignored during the intro and breaks, so nobody is infected or scored then.
        if (phase != 0) return;
        // An Einherjar being reported always turns them draugr. Their killer is credited 2 points
        // and stat 10 only when that killer is a different player who is already draugr.
        if (controller.teams.teamOf(viewer) == SIDE_EINHERJAR) {
            if (killer >= 0 && killer != viewer && isDraugr(killer)) {
                controller.addScore(killer, 2);
                controller.addPlayerStat(killer, 10, 1);
            }
            controller.teams.assignments.put(viewer, SIDE_DRAUGR);
            // When no killer is known (negative id), 0xFF is sent in its place.
            controller.broadcastAction(7, viewer,
                    killer >= 0 ? killer : 0xFF, controller.getMarkerPosition(viewer));
        } else if (killer >= 0 && killer != viewer && controller.teams.teamOf(killer) == SIDE_EINHERJAR) {
            // An Einherjar killing a draugr scores a point.
            controller.addScore(killer, 1);
        }
    }

    @Override
    public float adjustValue(int viewer, int attacker, float value, Vector3f ctx) {
        // Outside play every value is 0, and ctx is zeroed when one is given.
        if (phase != 0) {
            if (ctx != null) ctx.zero();
            return 0f;
        }
        // The return skips the leader and slow factors, so a value of 10 becomes 24 here.
        if (viewer >= 0 && viewer != attacker && isDraugr(viewer)
                && controller.game.world.sizeX == 64) {
            return value * RUSH_MULTIPLIER;
        }
        // With a draugr attacker and an Einherjar viewer, 10 becomes 6; in every other pairing the
        // scale stays 1.
        float scale = isDraugr(attacker) && !isDraugr(viewer) ? SLOW_FACTOR : 1f;
        if (viewer >= 0 && viewer == leader && viewer != attacker) {
            return value * LEADER_MULTIPLIER * scale;
        }
        return value * scale;
    }

    @Override
    public int findSlot(int viewer, int target) {
        // Uses the same condition as the rush case in adjustValue; every other case returns -1.
        if (viewer >= 0 && viewer != target && isDraugr(viewer)
                && controller.game.world.sizeX == 64) {
            return 113;
        }
        return -1;
    }

    @Override
    public Vector3f getSpawnPoint(int viewer) {
        // Einherjar spawn wherever the controller's safe-spawn choice puts them; only draugr use
        // the marker search below.
        if (!isDraugr(viewer)) return controller.pickSafeSpawn(viewer);

        // Draugr spawn at the marker farthest from the living Einherjar.
        Game client = controller.game;
        List<Vector3f> einherjarPositions = new ArrayList<>();
        // Only living Einherjar count toward the distance to each marker.
        controller.visitPlayerMarkers((id, pos, alive) -> {
            if (alive && !isDraugr(id)) einherjarPositions.add(pos);
        });
        Finalizer.Marker best = null;
        float bestScore = -1f;
        for (Finalizer.Marker marker : client.world.spawnMarkers) {
            // Starting at 90 caps each marker's score at 90. With no Einherjar alive every marker
            // ties, and the strict > below keeps the first one.
            float minEnemy = 90f;
            for (Vector3f pos : einherjarPositions) {
                minEnemy = Math.min(minEnemy, pos.distance(marker.x(), marker.y(), marker.z()));
            }
            if (minEnemy > bestScore) {
                bestScore = minEnemy;
                best = marker;
            }
        }
        // A world with no spawn markers gives null.
        return best != null ? new Vector3f(best.x(), best.y(), best.z()) : null;
    }

    @Override
    public float scaleValue(int viewer, float damage) {
        // The same 2.5 is returned for any viewer and damage.
        return 2.5f;
    }

    @Override
    public Game.Weapon[] getWeaponChoices(int viewer) {
        // Draugr are limited to twin axes; null is returned for Einherjar.
        return isDraugr(viewer) ? new Game.Weapon[]{Game.Weapon.TWINAXES} : null;
    }

    @Override
    public boolean isOver() {
        Game client = controller.game;
        // True as soon as the local player is on the draugr side.
        return isDraugr(client.localPlayerId());
    }

    @Override
    public void onResume() {
        Game client = controller.game;
        int id = client.localPlayerId();
        if (isDraugr(id)) {
            // Each call multiplies the current speed: 1.3 for draugr, and 1.1 for the Einherjar
            // leader.
            client.localHero.speedMultiplier *= 1.3f;
        } else {
            if (id == leader) client.localHero.speedMultiplier *= 1.1f;
        }
    }

    @Override
    public void onUpdate(float dt) {
        Game client = controller.game;
        // Draugr get a stronger upward push while it is still small.
        if (isDraugr(client.localPlayerId())) {
            PlayerController hero = client.localHero;
            // The boost applies only while moving upward below 14 and not stunned (knocked back). It
            // can repeat on later updates: 10 becomes 13.5, still under 14, so another pass can push it past.
            if (!hero.knockedBack && hero.velocity.y > 0f && hero.velocity.y < 14f) {
                hero.velocity.y *= 1.35f;
            }
        }
    }

    @Override
    public boolean isValidPick(int viewer, int target) {
        // A pick needs a draugr target and a non-draugr viewer who is either the leader or
        // currently listed in threats.
        return isDraugr(target) && !isDraugr(viewer)
                && (viewer == leader || threats.contains(viewer));
    }

    int threatLevel(int viewer, int target) {
        // Allies always get level 1; otherwise the level is 1 only when isValidPick allows the
        // pair.
        if (controller.teams.areAllied(viewer, target)) return 1;
        return isValidPick(viewer, target) ? 1 : 0;
    }

    @Override
    public void onInput(PacketCodec.PacketWriter w) {
        // The leader is written plus one so that -1 goes out as 0, and ids go as single bytes;
        // onCancel reads them back unsigned, in the same order.
        w.writeByte(round).writeByte(phase).writeFloat(timer)
                .writeByte(leader + 1).writeByte(threats.size());
        for (int id : threats) w.writeByte(id);
    }

    @Override
    public void onCancel(PacketCodec.PacketReader r) {
        round = r.readUnsignedByte();
        phase = r.readUnsignedByte();
        float serverTimer = r.readFloat();
        // The local timer is only replaced when it differs by more than a second, so small drift
        // doesn't make the display jump.
        if (Math.abs(serverTimer - timer) > 1f) timer = serverTimer;
        // Undoes the plus one from onInput, so 0 becomes -1 again.
        leader = r.readUnsignedByte() - 1;
        threats.clear();
        int count = r.readUnsignedByte();
        for (int i = 0; i < count; i++) threats.add(r.readUnsignedByte());
    }

    @Override
    public void onSpawn(int type, int a, int b, Vector3f position) {
        Game client = controller.game;
        int localId = client.localPlayerId();
        switch (type) {
            // Round start on the receiving side: round a, first draugr b, and every other marked
            // player set to Einherjar, as startRound does on the authority.
            case 1 -> {
                round = a;
                phase = 0;
                timer = ROUND_TIME_SECONDS;
                leader = -1;
                firstDraugr = b;
                controller.teams.assignments.clear();
                controller.teams.assignments.put(b, SIDE_DRAUGR);
                // Every other player starts as einherjar.
                controller.visitPlayerMarkers((id, pos, alive) -> {
                    if (id != b) controller.teams.assignments.put(id, SIDE_EINHERJAR);
                });
                controller.game.playerMarkers.reset();
                controller.updateSpectatorCamera();
                String first = b == localId
                        ? Localization.translate("mode.infection.you_first")
                        : Localization.translate("mode.infection.first", client.playerName(b));
                client.hud.banner.show(Localization.translate("mode.round", a, ROUNDS), first, 3f, 0);
                client.audio.play(SoundEvent.WAVE_START, 0.7f);
                // The first draugr hears an extra pulse on top of the round-start sound.
                if (b == localId) client.audio.play(SoundEvent.HEL_PULSE, 0.8f);
            }
            // Round end: a is the winning side and b is the round number. The banner style is 0
            // when the local player's side won: a local draugr after a draugr win gives false ==
            // false, so 0.
            case 2 -> {
                phase = 1;
                timer = BREAK_DURATION;
                boolean einherjarWon = a == SIDE_EINHERJAR;
                client.hud.banner.show(
                        Localization.translate(einherjarWon ? "mode.infection.held" : "mode.infection.overrun"),
                        Localization.translate("mode.round_over", b), 3.2f,
                        einherjarWon == !isDraugr(localId) ? 0 : 2);
                client.audio.play(einherjarWon ? SoundEvent.WAVE_CLEAR : SoundEvent.WOLF_HOWL, 0.7f);
                controller.captureScreenshot("roundend", 0.8f);
            }
            // Infection of player a at position: green particle bursts and sparks one unit above
            // the spot, then a personal banner for the victim or a feed message for everyone else.
            case 7 -> {
                controller.teams.assignments.put(a, SIDE_DRAUGR);
                client.particles.burst(position.x, position.y + 1f, position.z,
                        36, 8f, 0.9f, 0.25f, 0x7DFF9A, 1f, -2f);
                client.particles.burst(position.x, position.y + 0.5f, position.z,
                        20, 5f, 1.2f, 0.35f, 0x2A4A34, 0f, -1f);
                SparkField.spawnBurst(position.x, position.y + 1f, position.z, 9f, 0x7DFF9A, 2.5f, 0.4f);
                client.playSound(SoundEvent.HEL_PULSE, position, 0.9f, 1.1f);
                if (a == localId) {
                    client.hud.banner.show(Localization.translate("mode.infection.risen"),
                            Localization.translate("mode.infection.risen_sub"), 2.6f, 2);
                } else {
                    client.showMessage(Localization.encodeTemplate("mode.infection.feed", client.playerName(a)));
                }
                controller.captureScreenshot("infect", 0.4f);
            }
            // Player a becomes the last Einherjar; the leader field and player markers are updated
            // here so that adjustValue, isValidPick and the camera follow them.
            case 8 -> {
                leader = a;
                client.audio.play(SoundEvent.LEADER_HORN, 0.9f);
                client.audio.play(SoundEvent.RUNE_POWER, 0.6f);
                if (a == localId) {
                    client.hud.banner.show(Localization.translate("mode.infection.last_you"),
                            Localization.translate("mode.infection.last_you_sub"), 3f, 0);
                } else {
                    client.hud.banner.show(Localization.translate("mode.infection.last", client.playerName(a)),
                            Localization.translate(isDraugr(localId)
                                    ? "mode.infection.last_hunt" : "mode.infection.last_sub"), 2.6f, 0);
                }
                controller.game.playerMarkers.setLeader(a);
                controller.captureScreenshot("last", 0.6f);
            }
            default -> {}
        }
    }

    @Override
    public void onWin() {
        Game client = controller.game;
        // Per-frame effects for living remote players: two eye glints for each draugr, and a ring
        // of points around the leader.
        if (client.session == null) return;
        for (RemotePlayer rp : client.session.remotePlayers.values()) {
            if (!rp.alive || !rp.isAlive()) continue;
            if (isDraugr(rp.playerId)) {
                Vector3f eye = rp.getEyePosition(new Vector3f());
                // Both points sit 0.28 ahead along (sin yaw, -cos yaw), and side -1 and +1 offsets
                // them ±0.09 along (cos yaw, sin yaw).
                float cys = (float) Math.cos(rp.yaw);
                float sns = (float) Math.sin(rp.yaw);
                for (int side = -1; side <= 1; side += 2) {
                    SparkField.queueTintedPoint(eye.x + sns * 0.28f + cys * 0.09f * side, eye.y + 0.02f,
                            eye.z - cys * 0.28f + sns * 0.09f * side, 0.06f, 0x9AFFB0, 2.5f);
                }
            } else if (rp.playerId == leader) {
                // Six points spaced π/3 apart orbit at radius 0.8 and 2 rad/s, each bobbing ±0.4
                // with its own phase.
                for (int i = 0; i < 6; i++) {
                    double angle = client.time * 2f + i * Math.PI / 3.0;
                    SparkField.queueTintedPoint(rp.position.x + (float) Math.cos(angle) * 0.8f,
                            rp.position.y + 1f + 0.4f * (float) Math.sin(client.time * 3f + i),
                            rp.position.z + (float) Math.sin(angle) * 0.8f, 0.08f, 0xFFD060, 1.8f);
                }
            }
        }
    }

    @Override
    public void onPause() {
        Game client = controller.game;
        if (client.session == null) return;
        // Draws one wide tinted point 1.6 above each living remote draugr.
        for (RemotePlayer rp : client.session.remotePlayers.values()) {
            if (!rp.alive || !rp.isAlive()) continue;
            if (isDraugr(rp.playerId)) {
                SparkField.queueTintedPoint(rp.position.x, rp.position.y + 1.6f, rp.position.z,
                        3.5f, 0x7DFF9A, 1.1f);
            }
        }
    }

    @Override
    public boolean canInteract(Canvas canvas, float uiScale, float panelX, float panelY) {
        Game client = controller.game;
        int me = client.localPlayerId();
        boolean draugr = isDraugr(me);
        // Text is tinted with the local player's team colour; while playing, the line shows the
        // count of Einherjar left, and during breaks the break notice.
        int left = controller.teams.countOnTeam(SIDE_EINHERJAR);
        ModeController.drawShadowedText(canvas,
                phase == 0
                        ? Localization.translate(draugr ? "mode.infection.hunt" : "mode.infection.survive", left)
                        : Localization.translate("mode.round_break"),
                panelX, panelY + 4f * uiScale, 16f * uiScale,
                draugr ? controller.teams.teamColor(SIDE_DRAUGR) : controller.teams.teamColor(SIDE_EINHERJAR),
                1f, 0.08f);
        // Math.max shows round 1 during the intro, while round is still 0.
        ModeController.drawShadowedText(canvas,
                Localization.translate("mode.round", Math.max(1, round), ROUNDS) + "   "
                        + Localization.translate("mode.points", controller.scoreOf(me)),
                panelX, panelY + 28f * uiScale, 13f * uiScale, 0xD8C8A8, 0.9f, 0.2f);
        return true;
    }

    @Override
    public Vector3f getPositionFor(int viewer) {
        // Draugr get no position here. For others, each marker scores its height times 2 minus 0.3
        // per unit of horizontal distance from the arena centre: y 8 at the centre (16) beats y 10
        // at distance 20 (14).
        if (isDraugr(viewer)) return null;
        // Prefer high markers close to the arena centre.
        Game client = controller.game;
        Finalizer.Marker best = null;
        float bestScore = -1e9f;
        for (Finalizer.Marker m : client.world.spawnMarkers) {
            float score = m.y() * 2f - (float) Math.hypot(m.x() - client.world.arenaX,
                    m.z() - client.world.arenaZ) * 0.3f;
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best == null ? null : new Vector3f(best.x(), best.y(), best.z());
    }

    @Override
    public boolean isAllowed(int viewer, int otherId) {
        // Only pairs on opposite sides are allowed.
        return isDraugr(viewer) != isDraugr(otherId);
    }

    @Override
    public Vector3f getCameraPosition() {
        // Follow the leader if visible, else any visible draugr other than the local player.
        if (leader >= 0 && controller.isMarkerVisible(leader)) {
            return new Vector3f(controller.getMarkerPosition(leader));
        }
        // Fallback: the first visible draugr in map order other than the local player; null when
        // there is none. Copies are returned, so callers can't move the markers.
        for (var e : controller.teams.assignments.entrySet()) {
            if (e.getValue() == SIDE_DRAUGR && controller.isMarkerVisible(e.getKey())
                    && e.getKey() != controller.game.localPlayerId()) {
                return new Vector3f(controller.getMarkerPosition(e.getKey()));
            }
        }
        return null;
    }


    // The draugr test under the name the bots ask it by
    boolean isZombie(int playerId) {
        return isDraugr(playerId);
    }
}
