/*
 * A team mode that drops a soul at a teamed player's marker on each reported event, ages the souls
 * every tick and, on the host, hands each soul to the closest eligible player in reach. A soul
 * taken by another team scores a point toward a goal that can end the match, while one taken by
 * its own team is only removed and counted as a stat. onInput writes the shared soul list to a
 * packet and onCancel replaces it from one, so one side's list can be mirrored on another. Spawn
 * callbacks of kinds 15 and 16 remove the nearest local soul and play effects, and the render
 * hooks all draw from the same list.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.joml.Vector3f;

final class SoulsMode implements GameMode {
    /**
     * Starting life of each soul; onTick subtracts delta from it every tick.
     */
    static final float MAX_LIFETIME = 25f;
    /**
     * Horizontal pickup radius; a player must be strictly closer than this.
     */
    static final float PICKUP_RANGE = 1.5f;
    /**
     * Cap on live souls; it also keeps the count within the single byte that onInput writes.
     */
    static final int MAX_SOULS = 48;

    /**
     * The id is masked to 15 bits so it fits the short written by onInput.
     */
    static final class Soul {
        final int id;
        final int team;
        final Vector3f position;
        float life;

        Soul(int id, int team, Vector3f position, float life) {
            this.id = id;
            this.team = team;
            this.position = position;
            this.life = life;
        }
    }

    private final ModeController game;
    final List<Soul> souls = new ArrayList<>();
    /**
     * Grows with each drop and is masked with 0x7fff when used, so ids wrap from 32767 back to 0.
     */
    private int nextId;

    SoulsMode(ModeController game) {
        this.game = game;
    }

    @Override
    public int getModeId() {
        return 9;
    }

    @Override
    public String getName() {
        return "souls";
    }

    @Override
    public boolean hasTimer() {
        return true;
    }

    @Override
    public int getMinPlayers() {
        return 4;
    }

    @Override
    public String getScoreLabelKey() {
        return "mode.col.souls";
    }

    /**
     * Falls back to 20 when there is no session or the limit is not positive, doubles with four or
     * more players and never drops below 15: a limit of 10 with 4 players gives 20, and a limit of
     * 5 with 2 players gives max(15, 5) = 15.
     */
    int getGoal() {
        int goal = game.game.session == null ? 20 : game.game.session.scoreboard.killLimit;
        if (goal <= 0) goal = 20;
        return Math.max(15, game.getPlayerCount() >= 4 ? goal * 2 : goal);
    }

    @Override
    public String getSubtitle() {
        return Localization.translate("mode.souls.goal", getGoal());
    }

    @Override
    public void onStart() {
        souls.clear();
        nextId = 0;
    }

    @Override
    public void onEvent(int from, int type, int reason, boolean isLocal) {
        int victimTeam = game.teams.teamOf(from);
        Vector3f pos = game.getMarkerPosition(from);
        // No soul is dropped for a player without a team or without a marker.
        if (victimTeam < 0 || pos == null) return;
        // The height is sampled one unit above the marker, and the soul is raised 1.1 above the
        // higher of floor and marker, so it floats clear of the ground even when the marker sits
        // below it.
        float ground = game.sampleHeight(pos.x, pos.y + 1f, pos.z);
        if (pos.y < -8f || ground < -8f) return;
        // At the cap the oldest soul, at the front of the list, is evicted first.
        if (souls.size() >= MAX_SOULS) souls.removeFirst();
        souls.add(new Soul(nextId++ & 0x7fff, victimTeam,
                new Vector3f(pos.x, Math.max(ground, pos.y) + 1.1f, pos.z), MAX_LIFETIME));

        game.markDirty();
    }

    @Override
    public void onTick(float delta, boolean host) {
        // Every side ages souls so fading stays in step, but only the host deletes expired ones;
        // elsewhere a soul at or below zero life stays until the list is replaced or the soul is
        // removed by a spawn callback.
        for (Iterator<Soul> it = souls.iterator(); it.hasNext(); ) {
            Soul soul = it.next();
            soul.life -= delta;
            if (soul.life <= 0f && host) {
                it.remove();

                game.markDirty();
            }
        }
        if (!host) return;
        for (Iterator<Soul> it = souls.iterator(); it.hasNext(); ) {
            Soul soul = it.next();
            // Single-element arrays let the lambda below update the best match, which it could not
            // do with plain locals.
            int[] best = {-1};
            float[] bestDist = {PICKUP_RANGE};
            game.visitPlayerMarkers((pid, p, alive) -> {
                if (!alive || game.teams.teamOf(pid) < 0) return;
                float dist = (float) Math.hypot(p.x - soul.position.x, p.z - soul.position.z);
                // Besides the horizontal range, the marker height plus one must be within 2.2 of
                // the soul's height.
                if (dist < bestDist[0] && Math.abs(p.y + 1f - soul.position.y) < 2.2f) {
                    bestDist[0] = dist;
                    best[0] = pid;
                }
            });
            int holder = best[0];
            // With no one in reach the soul stays for a later tick.
            if (holder < 0) continue;
            it.remove();
            int holderTeam = game.teams.teamOf(holder);
            // The picker's team is checked against the soul's team to tell a scoring pickup from a
            // denial.
            if (holderTeam != soul.team) {
                game.addTeamScore(holderTeam, 1);
                game.addScore(holder, 1);
                game.addPlayerStat(holder, 17, 1);
                game.broadcastAction(15, holder, soul.team, soul.position);
                if (game.teamScores[holderTeam] >= getGoal()) {
                    game.setWinner(3, holderTeam, -1);
                    // Once a winner is set, no further souls are processed this tick.
                    break;
                }
            } else {
                game.addPlayerStat(holder, 18, 1);
                game.broadcastAction(16, holder, soul.team, soul.position);
            }
        }
    }

    @Override
    public void onReset() {
        // Compares only teams 0 and 1; a tie leaves no winner (-1).
        game.winnerTeam = game.teamScores[0] == game.teamScores[1] ? -1 : (game.teamScores[0] > game.teamScores[1] ? 0 : 1);
    }

    @Override
    public void onInput(PacketCodec.PacketWriter w) {
        w.writeByte(souls.size());
        for (Soul soul : souls)
            w.writeShort(soul.id).writeByte(soul.team).writeVector3f(soul.position).writeFloat(soul.life);
    }

    @Override
    public void onCancel(PacketCodec.PacketReader r) {
        // The new list is built in full before the swap, so a read that fails partway leaves the
        // current souls untouched; the team is clamped to 0 or 1.
        int count = r.readUnsignedByte();
        List<Soul> next = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = r.readShort() & 0x7fff;
            int team = r.readUnsignedByte();
            Vector3f position = r.readVector3f();
            float life = r.readFloat();
            next.add(new Soul(id, Math.clamp(team, 0, 1), position, life));
        }
        souls.clear();
        souls.addAll(next);
    }

    /**
     * Matches by 3D distance under 2 units, since the callbacks get a position rather than an id;
     * nothing is removed if no soul is that close.
     */
    private void removeNearestSoul(Vector3f pos) {
        Soul nearest = null;
        float best = 2f;
        for (Soul soul : souls) {
            if (soul.position.distance(pos) < best) {
                best = soul.position.distance(pos);
                nearest = soul;
            }
        }
        if (nearest != null) souls.remove(nearest);
    }

    @Override
    public void onSpawn(int spawnKind, int actor, int spawnType, Vector3f pos) {
        Game g = game.game;
        int sigil = game.teams.colorOf(spawnType);
        switch (spawnKind) {
            case 15 -> {
                removeNearestSoul(pos);
                boolean mine = actor == g.localId();
                boolean allied = game.teams.teamOf(actor) == game.teams.teamOf(g.localId());
                g.playSound(Effects.SoundEvent.RUNE_POWER, pos, 0.9f, 1.25f);
                g.playSound(Effects.SoundEvent.HEALER_CHANT, pos, 0.35f, 1.4f);
                SparkField.spawnBurst(pos.x, pos.y, pos.z, 9f, sigil, 3f, 0.25f);
                g.particles.emit(pos.x, pos.y, pos.z, 22, 7f, 0.35f, 0.14f, sigil, 1f, -6f);
                g.particles.emit(pos.x, pos.y, pos.z, 10, 4f, 0.3f, 0.12f, 0xFFF4D0, 1f, -8f);
                if (mine) {
                    g.hud.banner.show(Localization.translate("mode.souls.reaped"), false);
                } else if (!allied && game.teams.teamOf(g.localId()) == spawnType) {
                    g.postFeed(Localization.encodeTemplate("mode.souls.feed_reaped", g.nameOf(actor)));
                }
                MpTestBot.log("souls reaped by " + g.nameOf(actor));
                game.playCue("reap", 0.3f);
            }
            case 16 -> {
                removeNearestSoul(pos);
                g.playSound(Effects.SoundEvent.PICKUP_HEALTH, pos, 0.8f, 0.8f);
                g.particles.emit(pos.x, pos.y, pos.z, 16, 5f, 0.3f, 0.12f, sigil, 1f, 4f);
                if (actor == g.localId())
                    g.hud.banner.show(Localization.translate("mode.souls.denied"), false);
                MpTestBot.log("souls denied by " + g.nameOf(actor));
            }
            default -> {
            }
        }
    }

    @Override
    public void onWin() {
        Game g = game.game;
        for (Soul soul : souls) {
            int team = game.teams.colorOf(soul.team);
            // Freshness fades over the last 3 units of life, so life 1.5 gives 0.5; below 5 a sine
            // flicker scales brightness between 0.55 and 1.
            float freshness = Math.min(1f, soul.life / 3f);
            // Offsetting the phase by id keeps neighbouring souls from bobbing in sync.
            float phase = g.gameTime + soul.id * 0.7f;
            float bob = (float) Math.sin(phase * 2.2f) * 0.12f;
            float cx = soul.position.x;
            float cy = soul.position.y + bob;
            float cz = soul.position.z;
            float flicker = soul.life < 5f ? (0.55f + 0.45f * (float) Math.abs(Math.sin(phase * 7f))) : 1f;
            renderSoul(g, cx, cy, cz, team, freshness * flicker, phase);
            float floorY = game.sampleHeight(cx, cy, cz);
            // Eight thin boxes at 45-degree steps on a 0.7 radius around the floor, slowly turning
            // with the phase.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4 + phase * 0.5f;
                g.blockRenderer.addBox(cx + (float) Math.cos(a) * 0.7f, floorY + 0.04f,
                        cz + (float) Math.sin(a) * 0.7f, 0.22f, 0.04f, 0.07f, (float) -a,
                        Game.red(team), Game.green(team), Game.blue(team), 0.9f * freshness);
            }
        }
    }

    /**
     * Draws a bright white core, a larger team-coloured box spinning the other way, two orbiting
     * points on opposite sides (i times PI), and a thin 6-unit beam centred 3.2 above the soul.
     */
    static void renderSoul(Game g, float cx, float cy, float cz, int team, float intensity, float phase) {
        float spin = phase * 1.6f;
        g.blockRenderer.addBox(cx, cy, cz, 0.18f, 0.18f, 0.18f, spin, 1f, 1f, 1f, 2.6f * intensity);
        g.blockRenderer.addBox(cx, cy, cz, 0.34f, 0.34f, 0.34f, -spin * 0.7f,
                Game.red(team), Game.green(team), Game.blue(team), 1.3f * intensity);
        for (int i = 0; i < 2; i++) {
            double a = phase * 2.8f + i * Math.PI;
            SparkField.queueTintedPoint(cx + (float) Math.cos(a) * 0.5f,
                    cy + 0.12f * (float) Math.sin(phase * 3f + i), cz + (float) Math.sin(a) * 0.5f,
                    0.08f, org.example.render.Canvas.lerpColor(team, 0xFFFFFF, 0.4f), 1.8f * intensity);
        }
        g.blockRenderer.addBox(cx, cy + 3.2f, cz, 0.05f, 6f, 0.05f, 0f,
                Game.red(team), Game.green(team), Game.blue(team), 1.2f * intensity);
    }

    @Override
    public void onPause() {
        // Only the first eight souls in the list, which are the oldest, get a tinted point.
        int n = 0;
        for (Soul soul : souls) {
            if (n++ >= 8) break;
            SparkField.queueTintedPoint(soul.position.x, soul.position.y, soul.position.z, 4f, game.teams.colorOf(soul.team), 1.4f);
        }
    }

    @Override
    public Vector3f getCameraPosition() {
        // Returns a copy of the newest soul's position, or null when there are none.
        return souls.isEmpty() ? null : new Vector3f(souls.getLast().position);
    }

    @Override
    public void attachMarkers(ModeController.MarkerSink sink) {
        Vector3f me = game.game.localPlayer.position;
        // Sorting a copy by squared distance leaves the shared list order, which eviction relies
        // on, unchanged; at most the three nearest souls within 40 units are marked.
        List<Soul> near = new ArrayList<>(souls);
        near.sort((a, b) -> Float.compare(a.position.distanceSquared(me), b.position.distanceSquared(me)));
        for (int i = 0; i < Math.min(3, near.size()); i++) {
            Soul soul = near.get(i);
            if (soul.position.distance(me) < 40f)
                sink.mark(soul.position.x, soul.position.y + 0.6f, soul.position.z, game.teams.colorOf(soul.team), false);
        }
    }

    @Override
    public boolean canInteract(Canvas canvas, float s, float cx, float cy) {
        Game g = game.game;
        // Draws the goal banner and a centred line of text, and never claims the interaction.
        game.hudRenderer.drawBanner(canvas, s, getGoal(), "mode.souls.unit");
        ModeController.drawCenteredShadowedText(canvas, Localization.translate("mode.souls.line"), g.width / 2f, 88f * s, 13f * s, 0xD8C8A8, 0.85f, 0.2f);
        return false;
    }

    @Override
    public Vector3f getPositionFor(int playerId) {
        // Finds the nearest soul within 30 units of the player's marker and returns a point one
        // unit below it, close to the marker height the soul was raised from.
        Vector3f me = game.getMarkerPosition(playerId);
        if (me == null) return null;
        Soul nearest = null;
        float best = 30f;
        for (Soul soul : souls) {
            float dist = soul.position.distance(me);
            if (dist < best) {
                best = dist;
                nearest = soul;
            }
        }
        return nearest == null ? null : new Vector3f(nearest.position.x, nearest.position.y - 1f, nearest.position.z);
    }
}
