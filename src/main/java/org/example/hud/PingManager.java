/*
 * Keeps the pings shown on the HUD and decides what a new ping marks. A key press, or the debug
 * frame schedule, makes update call pingAtCrosshair, which prefers an enemy near the aim line,
 * then a particle, then the struck block. addPing stores the result, plays sounds, may post a chat
 * line and broadcasts pings made by this client. Each frame update ages the pings, keeps entity
 * pings above their living enemy and drops any older than MAX_AGE. renderPings projects each ping
 * through the overlay and draws a coloured disc with an icon for its kind.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.example.Localization;
import org.example.audio.Effects.SoundEvent;
import org.example.render.Canvas;
import org.example.terrain.World;
import org.joml.Vector3f;

final class PingManager {
    static final int KIND_ENEMY = 0;
    static final int KIND_PLACE = 1;
    static final int KIND_HEALTH = 2;
    static final int KIND_AMMO = 3;
    /**
     * Indexed by the KIND_ constants; getColor clamps the kind, so an out-of-range kind takes the
     * first or last colour.
     */
    private static final int[] COLORS = {0xFF5A3A, 0xFFD257, 0x93E05C, 0xF0B04A};
    private static final float MAX_AGE = 7.0f;
    private static final float MAX_RANGE = 220.0f;
    private final Game game;
    private final List<Ping> pings = new ArrayList<>();
    /**
     * Seconds until another crosshair ping is allowed; update lowers it every frame and
     * pingAtCrosshair sets it to 0.4.
     */
    private float cooldown;
    /**
     * Holds game.time of each owner's last chat announcement, limiting announcements to one per
     * owner every 4 seconds.
     */
    private final Map<Integer, Float> lastSayTime = new HashMap<>();

    // Tick at which a ping is fired automatically, then every 90 ticks after it; -1 disables it.
    static final int DEBUG_PING_AT = Integer.getInteger("cragnarok.pingAt", -1);

    /**
     * A single marker; entityId 0 means it is not attached to an enemy, and age counts seconds
     * since it was created.
     */
    static final class Ping {
        final int owner;
        final int kind;
        final int entityId;
        final int type;
        final Vector3f position = new Vector3f();
        float age;

        Ping(int owner, int kind, Vector3f pos, int entityId, int type) {
            this.owner = owner;
            this.kind = kind;
            // Copies the components into the ping's own vector, so the caller may go on changing
            // the vector it passed.
            this.position.set(pos);
            this.entityId = entityId;
            this.type = type;
        }

        int getColor() {
            return COLORS[Math.clamp(kind, 0, COLORS.length - 1)];
        }
    }

    PingManager(Game game) {
        this.game = game;
    }

    /**
     * Returns the live list, so callers see later additions and removals.
     */
    List<Ping> getPings() {
        return pings;
    }

    void clear() {
        pings.clear();
    }

    /**
     * Ageing, following and pruning run before the state check, so pings still move and expire
     * while chat or the overlay is open.
     */
    void update(float dt) {
        cooldown -= dt;
        for (Ping ping : pings) {
            ping.age += dt;
            if (ping.entityId != 0) {
                Enemy enemy = findEntity(ping.entityId);
                if (enemy != null && !enemy.dead) {
                    // Keeps the marker 0.4 above the top of the hitbox; with halfHeight 0.9 and
                    // scale 1 it sits 1.3 above enemy.pos.
                    ping.position.set(enemy.pos.x, enemy.pos.y + enemy.hitbox.halfHeight * enemy.hitbox.scale + 0.4f, enemy.pos.z);
                } else {
                    // Target gone: let the ping fade out shortly.
                    ping.age = Math.max(ping.age, MAX_AGE - 0.3f);
                }
            }
        }
        // Pruning happens after the loop, not inside it, so the list is not changed while it is
        // being iterated.
        pings.removeIf(p -> p.age > MAX_AGE);
        if (game.state != Game.GameState.PLAYING || game.chat.chatOpen || game.overlay.isOpen()) {
            return;
        }
        // With DEBUG_PING_AT set to 100, pings fire at frames 100, 190, 280 and so on.
        if (game.input.isActionPressed(KeyBinding.PING) || DEBUG_PING_AT == game.frameCount
                || (DEBUG_PING_AT > 0 && game.frameCount > DEBUG_PING_AT && (game.frameCount - DEBUG_PING_AT) % 90 == 0)) {
            pingAtCrosshair();
        }
    }

    private Enemy findEntity(int entityId) {
        for (Enemy enemy : game.enemies) {
            if (enemy.serialId == entityId) {
                return enemy;
            }
        }
        return null;
    }

    /**
     * Search order is enemy, then particle, then block; the first kind that finds a target places
     * the ping and returns.
     */
    void pingAtCrosshair() {
        if (cooldown > 0.0f) {
            return;
        }
        // The cooldown is spent before the search, so a ping that finds nothing still blocks
        // another for 0.4 s.
        cooldown = 0.4f;
        Vector3f origin = new Vector3f(game.eyePos);
        float yaw = game.player.yaw;
        float pitch = game.camera.pitch;
        // The direction is unit length for any yaw and pitch; yaw 0 and pitch 0 give (0, 0, -1),
        // and a positive pitch aims down.
        float dirX = (float) (Math.sin(yaw) * Math.cos(pitch));
        float dirY = (float) (-Math.sin(pitch));
        float dirZ = (float) (-Math.cos(yaw) * Math.cos(pitch));
        World.RayHit hit = game.world.raycast(origin.x, origin.y, origin.z, dirX, dirY, dirZ, MAX_RANGE);
        // Enemies more than one unit past the first struck block are ignored; with no hit the
        // search runs to MAX_RANGE.
        float wallDist = hit == null ? MAX_RANGE : (float) hit.distance();
        Enemy bestEnemy = null;
        float bestScore = Float.MAX_VALUE;
        for (Enemy enemy : game.enemies) {
            if (enemy.dead) {
                continue;
            }
            float ax0 = enemy.pos.x - origin.x;
            float ay = enemy.pos.y - origin.y;
            float az = enemy.pos.z - origin.z;
            // Because the direction is unit length, along is the distance of the enemy's
            // projection along the aim line.
            float along = ax0 * dirX + ay * dirY + az * dirZ;
            if (along < 0.0f || along > wallDist + 1.0f) {
                continue;
            }
            float perpX = ax0 - dirX * along;
            float perpY = ay - dirY * along;
            float perpZ = az - dirZ * along;
            // perp is the distance from the enemy's position to the aim line.
            float perp = (float) Math.sqrt(perpX * perpX + perpY * perpY + perpZ * perpZ);
            // The tolerance widens with distance; hitbox radius 0.5 and scale 1 at along 20 give
            // 0.5 + 0.6 + 0.6 = 1.7.
            float radius = enemy.hitbox.radius * enemy.hitbox.scale + 0.6f + along * 0.03f;
            if (perp > radius) {
                continue;
            }
            // Prefer enemies close to the aim line, slightly favouring nearer ones.
            float score = perp / radius + along * 0.002f;
            // Continuing that example, perp 0.85 scores 0.85 / 1.7 + 20 * 0.002 = 0.54; the lowest
            // score wins.
            if (score < bestScore) {
                bestScore = score;
                bestEnemy = enemy;
            }
        }
        if (bestEnemy != null) {
            addPing(game.localId(), KIND_ENEMY,
                    new Vector3f(bestEnemy.pos).add(0.0f, bestEnemy.hitbox.halfHeight * bestEnemy.hitbox.scale + 0.4f, 0.0f),
                    bestEnemy.serialId, game.settings.hero, true);
            return;
        }
        Particle bestLoot = null;
        // lootBest shrinks to each accepted particle's along, so the nearest particle along the
        // ray wins, not the one closest to the line.
        float lootBest = wallDist + 1.0f;
        for (Particle particle : game.particleList) {
            float ax0 = particle.position.x - origin.x;
            float ay = particle.position.y - origin.y;
            float az = particle.position.z - origin.z;
            float along = ax0 * dirX + ay * dirY + az * dirZ;
            if (along < 0.0f || along > lootBest) {
                continue;
            }
            float perpX = ax0 - dirX * along;
            float perpY = ay - dirY * along;
            float perpZ = az - dirZ * along;
            // Squared lengths are compared to avoid a square root; the allowed offset is 1.2 plus
            // 0.02 per unit, so 1.4 at along 10.
            if (perpX * perpX + perpY * perpY + perpZ * perpZ > (1.2f + along * 0.02f) * (1.2f + along * 0.02f)) {
                continue;
            }
            lootBest = along;
            bestLoot = particle;
        }
        if (bestLoot != null) {
            // A visible particle becomes an ammo ping and any other a health ping, marked 0.6
            // above the particle.
            addPing(game.localId(), bestLoot.visible ? KIND_AMMO : KIND_HEALTH,
                    new Vector3f(bestLoot.position).add(0.0f, 0.6f, 0.0f), 0, game.settings.hero, true);
            return;
        }
        // Nothing struck within MAX_RANGE means no ping, but the cooldown has already been spent.
        if (hit == null) {
            return;
        }
        // Marks the struck cell through World.coord, raised by 0.5.
        addPing(game.localId(), KIND_PLACE,
                new Vector3f(World.coord(hit.x()), World.coord(hit.y()) + 0.5f, World.coord(hit.z())), 0, game.settings.hero, true);
    }

    /**
     * local is true for pings made on this client; only those are broadcast to the session.
     */
    void addPing(int owner, int kind, Vector3f position, int entityId, int type, boolean local) {
        int slotUsage = 0;
        Ping oldest = null;
        for (Ping ping : pings) {
            if (ping.owner == owner) {
                slotUsage++;
                // Pings are appended, so the first match in the list is this owner's earliest
                // remaining ping.
                if (oldest == null) {
                    oldest = ping;
                }
            }
        }
        // Each owner keeps at most three pings; the oldest one is replaced.
        if (slotUsage >= 3) {
            pings.remove(oldest);
        }
        pings.add(new Ping(owner, kind, position, entityId, type));
        Hero hero = Hero.fromIndex(type);
        // Call pitch depends on the hero ordinal; ordinals 0 to 2 have their own values and every
        // other hero uses 1.12.
        float pitch = switch (hero.ordinal()) {
            case 0 -> 0.82f;
            case 1 -> 1.28f;
            case 2 -> 0.95f;
            default -> 1.12f;
        };
        // Own pings play at a flat volume; a remote sender's call is positioned at that player, or
        // played quieter if the player is not found.
        if (local || owner == game.localId()) {
            game.audio.play(SoundEvent.PING_CALL, 0.55f, pitch);
        } else {
            RemotePlayer sender = game.session == null ? null : game.session.getPlayer(owner);
            if (sender != null) {
                game.playAt(SoundEvent.PING_CALL, sender.position, 0.7f, pitch);
            } else {
                game.audio.play(SoundEvent.PING_CALL, 0.45f, pitch);
            }
        }
        // Every ping also plays the mark sound, pitched 1.15 for enemies.
        game.audio.play(SoundEvent.PING_MARK, 0.5f, kind == KIND_ENEMY ? 1.15f : 1.0f);
        String key = switch (kind) {
            case KIND_ENEMY -> "ping.say.enemy";
            case KIND_HEALTH -> "ping.say.health";
            case KIND_AMMO -> "ping.say.ammo";
            default -> "ping.say.place";
        };
        String sender = owner == game.localId() ? game.settings.playerName : game.nameOf(owner);
        Float last = lastSayTime.get(owner);
        // With last at 10, a ping at time 13 posts nothing and one at 14.5 posts; a time below
        // last also posts, which covers a clock that was reset.
        if (game.session != null && !game.pvpMode && (last == null || game.time - last > 4.0f || game.time < last)) {
            lastSayTime.put(owner, game.time);
            game.chat.addMessage("", Localization.encodeTemplate(key, sender, Localization.rawText(hero.getKey() + ".name")), true);
        }
        // Pings received with local false are not sent on again.
        if (local && game.session != null && !game.pvpMode) {
            game.session.stats.broadcastEffect(owner, kind, position, entityId, type);
        }
        HudController.log("ping owner=" + owner + " kind=" + kind + " local=" + local);
    }

    void renderPings(Canvas canvas, float uiScale) {
        for (Ping ping : pings) {
            // intro depends on the first 0.25 s of age; fade depends on age / 0.1 and on the last
            // 0.5 s before MAX_AGE.
            float intro = KillFeed.easeOutBack(KillFeed.progress(ping.age, 0.0f, 0.25f), 1.8f);
            float fade = (1.0f - KillFeed.progress(ping.age, MAX_AGE - 0.5f, 0.5f)) * KillFeed.clamp(ping.age / 0.1f);
            float distance = ping.position.distance(game.eyePos);
            boolean visible = game.overlay.isOnScreen(ping.position.x, ping.position.y, ping.position.z);
            int color = ping.getColor();
            // The base size runs from 18 at distance 0 through 15 at 30 to 12 at 60 or more, and
            // is 1.25 times larger while the active mission has a bonus.
            float size = (12.0f + 6.0f * Math.max(0.0f, 1.0f - distance / 60.0f)) * uiScale * intro
                    * (game.match != null && game.match.economy.activeMission != null && game.match.economy.activeMission.hasBonus() ? 1.25f : 1.0f);
            if (!visible) {
                continue;
            }
            // screenX and screenY are read straight after isOnScreen for this ping, so that call
            // must stay before this line.
            float x = game.overlay.screenX;
            float y = game.overlay.screenY;
            // During the first 1.2 s a ring grows outward while its alpha falls to zero.
            if (ping.age < 1.2f) {
                canvas.strokeCircle(x, y, size * (1.2f + 2.2f * KillFeed.easeOut(ping.age / 1.2f)),
                        Math.max(1.0f, 1.6f * uiScale), color, 0.7f * (1.0f - ping.age / 1.2f));
            }
            // Three stacked discs draw a dark shadow, a white rim and the coloured face.
            canvas.fillCircle(x, y, size + 3.5f * uiScale, 0x0C0704, 0.5f * fade);
            canvas.fillCircle(x, y, size + 1.6f * uiScale, 0xFFFFFF, 0.9f * fade);
            canvas.fillCircle(x, y, size, color, fade);
            drawIcon(canvas, ping.kind, x, y, size, fade);
            // Place pings get a short stem below the disc.
            if (ping.kind == KIND_PLACE) {
                canvas.drawLine(x, y + size, x, y + size + 12.0f * uiScale, Math.max(1.0f, 1.6f * uiScale), color, 0.8f * fade);
            }
        }
    }

    /**
     * Enemy pings draw a cross, health a plus sign and ammo three bars; any other kind draws a
     * white dot.
     */
    private void drawIcon(Canvas canvas, int kind, float cx, float cy, float size, float alpha) {
        int ink = 0x1A1008;
        switch (kind) {
            case KIND_ENEMY -> {
                canvas.drawLine(cx - size * 0.4f, cy - size * 0.4f, cx + size * 0.4f, cy + size * 0.4f,
                        Math.max(1.0f, size * 0.2f), ink, alpha);
                canvas.drawLine(cx + size * 0.4f, cy - size * 0.4f, cx - size * 0.4f, cy + size * 0.4f,
                        Math.max(1.0f, size * 0.2f), ink, alpha);
            }
            case KIND_HEALTH -> {
                canvas.fillRect(cx - size * 0.12f, cy - size * 0.42f, size * 0.24f, size * 0.84f, ink, alpha);
                canvas.fillRect(cx - size * 0.42f, cy - size * 0.12f, size * 0.84f, size * 0.24f, ink, alpha);
            }
            case KIND_AMMO -> {
                // Bars sit at offsets of -0.26, 0 and +0.26 times size, each 0.16 times size wide.
                for (int i = -1; i <= 1; i++) {
                    canvas.fillRect(cx + i * size * 0.26f - size * 0.08f, cy - size * 0.35f,
                            size * 0.16f, size * 0.7f, ink, alpha);
                }
            }
            default -> canvas.fillCircle(cx, cy, size * 0.35f, 0xFFFFFF, alpha);
        }
    }
}
