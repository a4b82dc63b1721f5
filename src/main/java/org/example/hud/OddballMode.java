/*
 * Runs oddball, solo or team. A single ball starts at a spawn point and is picked up by the
 * nearest living player in range. The carrier earns one point per full second held, plus a team
 * point in the team variant, until the goal score ends the round. The host simulates carrying,
 * dropping, falling, resetting and pickup in onTick and announces them with broadcastAction kinds
 * 3, 4 and 11, which each peer handles in onSpawn; onInput and onCancel also sync carrier,
 * position and air time. Clients only pin the ball above the carrier. Other overrides read carrier
 * and position to limit the carrier to Mjolnir, alter the carrier's hits, and draw the ball, halo,
 * beam, marker and HUD.
 */
package org.example.hud;

import java.util.Map;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.Finalizer;
import org.joml.Vector3f;

/**
 * Режим «Oddball»: носитель мяча (Мьёльнира) каждую секунду получает очко.
 * Есть командный вариант.
 */
final class OddballMode implements GameMode {

    /**
     * Радиус подбора свободного мяча
     */
    static final float PICKUP_RANGE = 1.6F;
    /**
     * Сколько секунд мяч может быть свободным, прежде чем вернётся на точку спавна
     */
    static final float MAX_AIRTIME = 20F;
    /**
     * Damage that adjustValue returns for a carrier's hit on another player when the world sizeX
     * is 64.
     */
    static final float KNOCKBACK = 250F;
    /**
     * Цвет режима
     */
    static final int COLOR = 0x7AD8FF;
    private final ModeController host;
    /**
     * Chooses mode id 4 or 3, the name, goal 150 or 100, minimum players 4 or 2, whether there is
     * a timer, and whether team scores are updated.
     */
    private final boolean teamMode;
    /**
     * Индекс игрока-носителя или -1, если мяч свободен
     */
    int carrier = -1;
    /**
     * Ball position; while carried it is kept 1.1 above the carrier's marker.
     */
    final Vector3f position = new Vector3f();
    /**
     * Точка, куда возвращается мяч
     */
    final Vector3f spawnPoint = new Vector3f();
    /**
     * Used only while the ball is free, where gravity lowers its y part by 25 per second.
     */
    private final Vector3f velocity = new Vector3f();
    /**
     * Сколько секунд мяч свободен
     */
    float airTime;
    /**
     * Seconds held that have not yet become points; reset on pickup so a new carrier starts from
     * zero.
     */
    private float pickupAccum;
    /**
     * Extra brightness after a pickup: set to 0.6, it decays by 1 per second and is added to the
     * beam and hammer brightness.
     */
    private float glow;
    private int lastCarrier = -1;

    OddballMode(ModeController host, boolean teamMode) {
        this.host = host;
        this.teamMode = teamMode;
    }

    @Override
    public int getModeId() {
        return teamMode ? 4 : 3;
    }

    @Override
    public String getName() {
        return teamMode ? "oddballteam" : "oddball";
    }

    @Override
    public boolean hasTimer() {
        return teamMode;
    }

    @Override
    public int getMinPlayers() {
        return teamMode ? 4 : 2;
    }

    @Override
    public String getScoreLabelKey() {
        return "mode.col.seconds";
    }

    int getGoalScore() {
        return teamMode ? 150 : 100;
    }

    @Override
    public String getSubtitle() {
        return Localization.translate("mode.oddball.goal", getGoalScore());
    }

    @Override
    public void onStart() {
        Game game = host.game;
        carrier = lastCarrier = -1;
        pickupAccum = airTime = 0F;
        // мяч ставится в точку спавна карты
        float sx = game.world.spawnX, sz = game.world.spawnZ;
        float sy = game.world.groundHeight(sx, sz);
        // Falls back when the ground sample is below -100, more than 8 units from arenaFloor, or
        // blocked half a unit above the ground.
        if (sy < -100F || Math.abs(sy - game.world.arenaFloor) > 8F
                || game.world.isBlocked(sx, sy + 0.5F, sz)) {
            // точка спавна вне земли или в препятствии: берём ближайший маркер спавна
            Finalizer.Marker best = null;
            float bestDistance = Float.MAX_VALUE;
            for (Finalizer.Marker marker : game.world.spawnMarkers) {
                // Uses horizontal distance only; marker height is ignored when choosing.
                float distance = (float) Math.hypot(marker.x() - sx, marker.z() - sz);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = marker;
                }
            }
            if (best != null) {
                sx = best.x();
                sz = best.z();
                sy = best.y();
            } else {
                // With no markers the ball keeps the spawn x and z but sits at arena floor height.
                sy = game.world.arenaFloor;
            }
        }
        spawnPoint.set(sx, sy, sz);
        position.set(spawnPoint);
        velocity.zero();
    }

    boolean isCarrier(int playerId) {
        // The carrier >= 0 test stops an id of -1 from matching a free ball.
        return carrier >= 0 && carrier == playerId;
    }

    /**
     * Носитель мяча получает только Мьёльнир
     */
    @Override
    public Game.Weapon[] getWeaponChoices(int playerId) {
        // Players who are not the carrier get null from this method.
        return isCarrier(playerId) ? new Game.Weapon[]{Game.Weapon.MJOLNIR} : null;
    }

    @Override
    public boolean isOver() {
        // True exactly while the local player holds the ball.
        return isCarrier(host.game.localPlayerId());
    }

    @Override
    public void onResume() {
        // Multiplies the local carrier's moveScale by 0.92 on each call.
        if (isCarrier(host.game.localPlayerId())) host.game.player.moveScale *= 0.92F;
    }

    @Override
    public boolean isValidPick(int other, int id) {
        // True only when other holds the ball and is not on id's team.
        return isCarrier(other) && !host.teams.sameTeam(other, id);
    }

    /**
     * Удар носителя по другому игроку при arenaSize == 64 даёт KNOCKBACK и усиливает импульс
     */
    @Override
    public float adjustValue(int shooter, int playerId, float damage, Vector3f impulse) {
        // !(damage > 0F) also rejects NaN damage; self-hits, other world sizes and non-carrier
        // shooters keep the original damage.
        if (!isCarrier(shooter) || shooter == playerId || host.game.world.sizeX != 64 || !(damage > 0F)) {
            return damage;
        }
        // The impulse is scaled and lifted: (2, 1, 0) becomes (2.8, 7.4, 0).
        if (impulse != null) impulse.mul(1.4F).add(0F, 6F, 0F);
        return KNOCKBACK;
    }

    @Override
    public int findSlot(int shooter, int playerId) {
        // Same conditions as adjustValue without the damage check: 112 for a carrier hitting
        // someone else on a 64-wide world, otherwise -1.
        return isCarrier(shooter) && shooter != playerId && host.game.world.sizeX == 64
                ? 112 : -1;
    }

    @Override
    public void onEvent(int victim, int killer, int hits, boolean permanent) {
        // Stat 12 goes to whoever kills the carrier, unless the carrier killed themselves or the
        // killer id is negative.
        if (isCarrier(victim) && killer >= 0 && killer != victim) {
            host.addPlayerStat(killer, 12, 1);
        }
    }

    @Override
    public void onTick(float dt, boolean hosting) {
        Game game = host.game;
        glow = Math.max(0F, glow - dt);
        // Clients do no physics, pickup or scoring; they only copy the carrier's marker.
        if (!hosting) {
            // на клиенте мяч просто следует за носителем
            if (carrier >= 0) {
                Vector3f anchor = host.getMarkerPosition(carrier);
                if (anchor != null) position.set(anchor).add(0F, 1.1F, 0F);
            }
            return;
        }
        if (carrier >= 0) {
            Vector3f anchor = host.getMarkerPosition(carrier);
            // A missing or hidden carrier drops the ball at the last anchor, or at the ball's own
            // position when there is no anchor.
            if (anchor == null || !host.isMarkerVisible(carrier)) {
                // носитель пропал или недоступен: мяч выпадает
                dropAt(anchor != null ? anchor : position);
                return;
            }
            position.set(anchor).add(0F, 1.1F, 0F);
            // каждая секунда владения даёт очко
            pickupAccum += dt;
            // A loop rather than an if, so one long tick can award several points: accum 0.9 plus
            // dt 0.3 gives 1.2, one point, and 0.2 carried over.
            while (pickupAccum >= 1F) {
                pickupAccum -= 1F;
                host.addScore(carrier, 1);
                host.addPlayerStat(carrier, 11, 1);
                if (teamMode) host.addTeamScore(host.teams.teamOf(carrier), 1);
                // Math.max(0, ...) keeps a team id of -1 from indexing teamScores out of range.
                int score = teamMode ? host.teamScores[Math.max(0, host.teams.teamOf(carrier))]
                        : host.scoreOf(carrier);
                if (score >= getGoalScore()) {
                    // In the team variant the winning team is set, otherwise the carrier;
                    // returning stops any more points this tick.
                    host.setWinner(3,
                            teamMode ? host.teams.teamOf(carrier) : -1,
                            teamMode ? -1 : carrier);
                    return;
                }
            }
            return;
        }
        // свободный мяч падает до земли и подбирается ближайшим живым игроком
        airTime += dt;
        // Ground is sampled from a point half a unit above the ball.
        float ground = host.sampleHeight(position.x, position.y + 0.5F, position.z);
        // The ball falls only while more than 0.05 above ground; fma adds velocity times dt to the
        // position.
        if (position.y > ground + 0.05F) {
            velocity.y -= 25F * dt;
            position.fma(dt, velocity);
            // Landing clamps the ball to the ground and stops it, so it does not sink.
            if (position.y < ground) {
                position.y = ground;
                velocity.zero();
            }
        }
        // The ball resets to spawnPoint after MAX_AIRTIME, below -20, or below -8 while the world
        // void is enabled (as CaptureTheFlagMode's flags).
        if (airTime > MAX_AIRTIME || position.y < -20F
                || (game.world.voidSettings.isEnabled() && position.y < -8F)) {
            // мяч слишком долго свободен или упал вниз: возврат на точку спавна
            position.set(spawnPoint);
            velocity.zero();
            airTime = 0F;
            // Kind 11 tells peers about the reset; returning skips pickup on this tick.
            host.broadcastAction(11, 0, 0, spawnPoint);
            return;
        }
        // One-element arrays let the lambda below update the best id and distance.
        int[] best = {-1};
        // Starting at PICKUP_RANGE means only players closer than 1.6 horizontally can qualify.
        float[] distance = {PICKUP_RANGE};
        host.visitPlayerMarkers((id, pos, alive) -> {
            if (!alive) return;
            float d = (float) Math.hypot(pos.x - position.x, pos.z - position.z);
            // Vertical check: the player's y plus 0.9 must be within 2.2 of the ball's y.
            if (d < distance[0] && Math.abs(pos.y + 0.9F - position.y) < 2.2F) {
                distance[0] = d;
                best[0] = id;
            }
        });
        if (best[0] >= 0) {
            carrier = best[0];
            // The new carrier starts earning from zero; peers learn of the pickup through kind 3.
            pickupAccum = 0F;
            host.broadcastAction(3, carrier, 0, position);
        }
    }

    private void dropAt(Vector3f at) {
        // The old carrier is kept so the drop broadcast can name them after carrier is cleared.
        int lost = carrier;
        carrier = -1;
        position.set(at).add(0F, 0.6F, 0F);
        // The ball pops 0.6 up with an upward speed of 4, then falls back under the free-ball
        // physics.
        velocity.set(0F, 4F, 0F);
        airTime = 0F;
        // Math.max keeps the id in the broadcast non-negative.
        host.broadcastAction(4, Math.max(0, lost), 0, position);
    }

    @Override
    public void onReset() {
        if (teamMode) {
            // Equal team scores give -1; otherwise the team with more points wins.
            host.winnerTeam = host.teamScores[0] == host.teamScores[1]
                    ? -1 : host.teamScores[0] > host.teamScores[1] ? 0 : 1;
        } else {
            // победитель — единственный лидер по очкам, при ничьей -1
            int leader = -1, leaderScore = -1;
            boolean tie = false;
            // Same single-leader rule as elsewhere: any equal top score means no winner.
            for (Map.Entry<Integer, Integer> entry : host.scores.entrySet()) {
                if (entry.getValue() > leaderScore) {
                    leaderScore = entry.getValue();
                    leader = entry.getKey();
                    tie = false;
                } else if (entry.getValue() == leaderScore) {
                    tie = true;
                }
            }
            host.winner = tie ? -1 : leader;
        }
    }

    /**
     * Состояние мяча для клиентов
     */
    @Override
    public void onInput(PacketWriter authority) {
        // carrier + 1 maps a free ball (-1) to byte 0.
        authority.writeByte(carrier + 1).writeVector3f(position).writeFloat(airTime);
    }

    @Override
    public void onCancel(PacketReader reader) {
        carrier = reader.readUnsignedByte() - 1;
        Vector3f hostPos = reader.readVector3f();
        airTime = reader.readFloat();
        // Position is corrected only for a free ball; a carried ball follows the carrier's marker
        // in onTick.
        if (carrier < 0) {
            // большое расхождение — перенос, малое — сглаживание
            if (hostPos.distance(position) > 3F) position.set(hostPos);
            else position.lerp(hostPos, 0.5F);
        }
    }

    @Override
    public void onSpawn(int kind, int index, int whims, Vector3f pos) {
        Game game = host.game;
        switch (kind) {
            // Pickup: every peer sets the carrier, glow and effects; the carrier sees a banner and
            // everyone else gets a feed line.
            case 3 -> {
                carrier = index;
                lastCarrier = index;
                glow = 0.6F;
                game.playSound(Effects.SoundEvent.THUNDER, pos, 1F, 1.1F);
                game.playSound(Effects.SoundEvent.HAMMER_STRIKE, pos, 0.9F, 0.8F);
                SparkField.spawnBurst(pos.x, pos.y + 1F, pos.z, 14F, COLOR, 4F, 0.25F);
                game.particles.burst(pos.x, pos.y + 0.5F, pos.z, 30, 10F, 0.5F, 0.2F, COLOR, 1F, 0F);
                if (index == game.localPlayerId()) {
                    game.hud.banner.show(Localization.translate("mode.oddball.yours"),
                            Localization.translate("mode.oddball.yours_sub"), 2.2F, 0);
                } else {
                    game.postFeed(Localization.encodeTemplate("mode.oddball.feed_pickup", game.playerName(index)));
                }
                host.captureScreenshot("pickup", 0.5F);
                MpTestBot.log("oddball pickup " + game.playerName(index));
            }
            case 4 -> {
                // Drop: pos already includes the 0.6 lift from dropAt; clients do not set
                // velocity.
                carrier = -1;
                position.set(pos);
                game.playSound(Effects.SoundEvent.DEBRIS_HEAVY, pos, 0.9F, 0.7F);
                game.particles.burst(pos.x, pos.y, pos.z, 16, 6F, 0.4F, 0.15F, COLOR, 1F, 0F);
                MpTestBot.log("oddball drop");
            }
            case 11 -> { // возврат мяча на точку спавна
                carrier = -1;
                position.set(pos);
                game.playSound(Effects.SoundEvent.THUNDER, pos, 0.8F, 1.3F);
                SparkField.spawnBurst(pos.x, pos.y + 2F, pos.z, 16F, COLOR, 3F, 0.3F);
            }
        }
    }

    /**
     * Ореол вокруг носителя либо молот и кольцо свободного мяча
     */
    @Override
    public void onWin() {
        Game game = host.game;
        // No halo is drawn for the local carrier while game.isRunning() is false.
        if (carrier >= 0 && carrier == game.localPlayerId() && !game.isRunning()) return;
        if (carrier >= 0) {
            Vector3f anchor = host.getMarkerPosition(carrier);
            if (anchor == null) return;
            // Five sparks 72 degrees apart circle the carrier at about 0.75 units and turn at 3.2
            // radians per second.
            for (int i = 0; i < 5; i++) {
                double angle = game.time * 3.2F + i * Math.PI * 2.0 / 5.0;
                float halo = 0.75F + 0.1F * (float) Math.sin(game.time * 7F + i);
                SparkField.queueTintedPoint(anchor.x + (float) Math.cos(angle) * halo,
                        anchor.y + 0.6F + 0.5F * (float) Math.sin(game.time * 4F + i * 1.3F),
                        anchor.z + (float) Math.sin(angle) * halo,
                        0.07F, 0x9AE8FF, 1.6F);
            }
            return;
        }
        // A free ball bobs between 0.73 and 0.97 above its position.
        float bob = 0.85F + 0.12F * (float) Math.sin(game.time * 2.1F);
        float spin = game.time * 0.9F;
        renderGlow(game, position.x, position.y + bob, position.z, spin, 1F + glow);
        // кольцо вокруг мяча у земли
        for (int i = 0; i < 12; i++) {
            // Twelve boxes 30 degrees apart, 1.3 units out, with the ring slowly turning.
            double angle = i * Math.PI / 6 + game.time * 0.4F;
            game.blockRenderer.addBox(position.x + (float) Math.cos(angle) * 1.3F,
                    position.y + 0.05F, position.z + (float) Math.sin(angle) * 1.3F,
                    0.22F, 0.04F, 0.08F, (float) -angle, 0.5F, 0.88F, 1F, 1.2F);
        }
    }

    /**
     * Рисует свободный мяч в виде молота с искрами
     */
    static void renderGlow(Game game, float cx, float cy, float cz, float angle, float boost) {
        // c and s place the two end caps 0.33 to each side along the hammer's heading.
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // головка
        game.blockRenderer.addBox(cx, cy, cz, 0.62F, 0.36F, 0.36F, angle, 0.62F, 0.66F, 0.74F, 0.05F);
        // светящаяся полоса
        game.blockRenderer.addBox(cx, cy, cz, 0.66F, 0.08F, 0.4F, angle, 0.45F * boost, 0.85F * boost, 1F * boost, 1.3F);
        // светящиеся торцы
        game.blockRenderer.addBox(cx + c * 0.33F, cy, cz + s * 0.33F, 0.04F, 0.3F, 0.3F, angle, 0.55F, 0.9F, 1F, 1.4F * boost);
        game.blockRenderer.addBox(cx - c * 0.33F, cy, cz - s * 0.33F, 0.04F, 0.3F, 0.3F, angle, 0.55F, 0.9F, 1F, 1.4F * boost);
        // рукоять и навершие
        game.blockRenderer.addBox(cx, cy - 0.42F, cz, 0.1F, 0.5F, 0.1F, angle, 0.42F, 0.26F, 0.14F, 0.0F);
        game.blockRenderer.addBox(cx, cy - 0.7F, cz, 0.14F, 0.07F, 0.14F, angle, 0.85F, 0.7F, 0.35F, 0.3F);
        // Three flickering segments run from the head's centre to tips that move with time.
        for (int i = 0; i < 3; i++) {
            float phase = game.time * 9F + i * 2.1F;
            float tipX = cx + (float) Math.sin(phase) * 0.45F;
            float tipY = cy + (float) Math.cos(phase * 1.3F) * 0.3F;
            float tipZ = cz + (float) Math.sin(phase * 0.7F) * 0.45F;
            game.blockRenderer.addSegmentDefault(cx, cy, cz, tipX, tipY, tipZ, 0.025F, 0.75F, 0.95F, 1F, 2F);
        }
    }

    /**
     * Световой столб над мячом
     */
    @Override
    public void onPause() {
        Game game = host.game;
        Vector3f anchor = carrier >= 0 ? host.getMarkerPosition(carrier) : position;
        if (anchor == null) return;
        // The beam starts 2.2 above a carrier's marker or 0.4 above a free ball; glow brightens it
        // after a pickup.
        host.renderSpawnBeam(anchor.x, anchor.y + (carrier >= 0 ? 2.2F : 0.4F), anchor.z,
                COLOR, 0.85F + 0.15F * (float) Math.sin(game.time * 5F) + glow);
    }

    /**
     * Копия позиции мяча или его носителя
     */
    @Override
    public Vector3f getCameraPosition() {
        Vector3f anchor = carrier >= 0 ? host.getMarkerPosition(carrier) : position;
        // Returns a new vector, so changes to it do not move the ball; null when the carrier has
        // no marker.
        return anchor == null ? null : new Vector3f(anchor);
    }

    /**
     * Маркер мяча; локальному носителю не показывается
     */
    @Override
    public void attachMarkers(ModeController.MarkerSink sink) {
        if (isCarrier(host.game.localPlayerId())) return;
        Vector3f anchor = carrier >= 0 ? host.getMarkerPosition(carrier) : position;
        if (anchor == null) return;
        // A carried ball uses the carrier's team colour, falling back to COLOR.
        sink.mark(anchor.x, anchor.y + (carrier >= 0 ? 2.6F : 1.6F), anchor.z,
                carrier >= 0 ? host.teamOrDefault(carrier, COLOR) : COLOR, true);
    }

    /**
     * Пульсирующая подсветка у мяча
     */
    @Override
    public void onLose() {
        Game game = host.game;
        Vector3f anchor = carrier >= 0 ? host.getMarkerPosition(carrier) : position;
        if (anchor == null) return;
        // The light radius is 7 around a carrier and 9 around a free ball.
        SparkField.queueTintedPoint(anchor.x, anchor.y + 1.2F, anchor.z,
                carrier >= 0 ? 7F : 9F, COLOR, 2.2F + 0.6F * (float) Math.sin(game.time * 9F));
    }

    /**
     * HUD: состояние мяча и счёт (в командном режиме — счётчик команд)
     */
    @Override
    public boolean canInteract(Canvas g, float s, float hint, float top) {
        Game game = host.game;
        String status = carrier < 0 ? Localization.translate("mode.oddball.free")
                : isCarrier(game.localPlayerId()) ? Localization.translate("mode.oddball.you")
                : Localization.translate("mode.oddball.carried", game.playerName(carrier));
        // Gold when the local player carries, the carrier's team colour when someone else does,
        // and COLOR when the ball is free.
        int color = carrier < 0 ? COLOR
                : isCarrier(game.localPlayerId()) ? 0xFFE08A : host.teamOrDefault(carrier, 0xFFB89A);
        ModeController.drawCenteredShadowedText(g, status, game.width / 2F, 12 * s, 16 * s, color, 1F, 0.12F);
        if (teamMode) {
            host.hudRenderer.drawBanner(g, s, getGoalScore(), "mode.oddball.unit");
            return false;
        } else {
            int counter = host.scoreOf(game.localPlayerId());
            String label = Localization.translate("mode.oddball.points");
            ModeController.drawShadowedText(g, label, hint, top + 8 * s, 13 * s, 0xB8A888, 1F, 0.3F);
            // The label width places the score counter just to the right of the label.
            float width = g.measureText(label, 13 * s, 1, 0.3F);
            ModeController.drawShadowedText(g, counter + " / " + getGoalScore(),
                    hint + width + 10 * s, top - 2 * s, 26 * s, COLOR, 1F, 0.02F);
            // лидер по очкам, если это не локальный игрок и он впереди
            int leader = -1, leaderScore = -1;
            // No tie check here; the first highest score in the map's order is taken.
            for (Map.Entry<Integer, Integer> entry : host.scores.entrySet()) {
                if (entry.getValue() > leaderScore) {
                    leaderScore = entry.getValue();
                    leader = entry.getKey();
                }
            }
            // The leader line appears only for someone else who is strictly ahead of the local
            // player.
            if (leader >= 0 && leader != game.localPlayerId() && leaderScore > counter) {
                ModeController.drawShadowedText(g, Localization.translate("mode.leader", game.playerName(leader), leaderScore),
                        hint, top + 32 * s, 13 * s, 0xD8C8A8, 0.9F, 0.1F);
            }
        }
        return true;
    }

    @Override
    public Vector3f getPositionFor(int playerId) {
        // A free ball gives a point 0.8 below the ball.
        if (carrier < 0) return new Vector3f(position).sub(0F, 0.8F, 0F);
        // The carrier gets a safe spawn; every other player gets the carrier's marker, which can
        // be null.
        if (carrier == playerId) return host.pickSafeSpawn(playerId);
        if (host.teams.sameTeam(playerId, carrier)) return host.getMarkerPosition(carrier);
        return host.getMarkerPosition(carrier);
    }

    @Override
    public boolean isAllowed(int id, int target) {
        // While the ball is free everything is allowed; otherwise only pairs that include the
        // carrier.
        return carrier < 0 || target == carrier || id == carrier;
    }
}
