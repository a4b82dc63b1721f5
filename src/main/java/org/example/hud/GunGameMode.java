/*
 * Runs a gun-game mode in which each player's score held by the controller is their level, an
 * index into LEVEL_WEAPONS, and the only weapon offered is the one at that level. onEvent raises
 * the target's level or lowers the shooter's, and declares a winner once a level would pass the
 * last weapon. Level changes go out as broadcast actions 9 (up) and 10 (down), which onSpawn turns
 * into banners, sounds, feed lines and screenshots. canInteract draws the level rail and the
 * leader line on the HUD.
 */
package org.example.hud;

import java.util.Locale;
import java.util.Map;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.joml.Vector3f;

final class GunGameMode implements GameMode {
    /**
     * The ladder in order, where the index is the level: 16 weapons, so levels run 0 to 15. Its
     * length also sets the subtitle count, the clamps and the win threshold.
     */
    static final Game.Weapon[] LEVEL_WEAPONS = {
            Game.Weapon.RIFLE, Game.Weapon.SHOTGUN, Game.Weapon.DRAUPNIR, Game.Weapon.SURTR,
            Game.Weapon.FROST, Game.Weapon.BIFROST, Game.Weapon.RUNEMINE, Game.Weapon.SNIPER,
            Game.Weapon.HORN, Game.Weapon.STONE, Game.Weapon.CHAIN, Game.Weapon.ROCKET,
            Game.Weapon.MJOLNIR, Game.Weapon.TWINAXES, Game.Weapon.FORCE, Game.Weapon.GREATAXE};

    private final ModeController controller;
    /**
     * Last level drawn by canInteract, reset to 0 by onStart.
     */
    private int currentLevel;

    GunGameMode(ModeController controller) {
        this.controller = controller;
    }

    @Override
    public int getModeId() {
        return 2;
    }

    @Override
    public String getName() {
        return "gungame";
    }

    @Override
    public String getScoreLabelKey() {
        return "mode.col.level";
    }

    @Override
    public String getSubtitle() {
        return Localization.translate("mode.gungame.goal", LEVEL_WEAPONS.length);
    }

    @Override
    public boolean hasBonusRound() {
        return true;
    }

    /**
     * Keeps any stored score inside the ladder, so a score of 20 reads as 15 and -3 reads as 0.
     */
    int getClampedLevel(int playerId) {
        return Math.clamp(controller.scoreOf(playerId), 0, LEVEL_WEAPONS.length - 1);
    }

    /**
     * Clamps again so that raw values, such as the value in onSpawn, cannot index outside the
     * array; -1 gives RIFLE.
     */
    static Game.Weapon weaponForLevel(int level) {
        return LEVEL_WEAPONS[Math.clamp(level, 0, LEVEL_WEAPONS.length - 1)];
    }

    @Override
    public Game.Weapon[] getWeaponChoices(int playerId) {
        // A one-element array, so the player gets no choice beyond the weapon for their level.
        return new Game.Weapon[]{weaponForLevel(getClampedLevel(playerId))};
    }

    @Override
    public void onStart() {
        currentLevel = 0;
    }

    @Override
    public void onEvent(int shooter, int target, int type, boolean friendly) {
        // Without a valid other player, the first player drops one level
        if (!(target >= 0 && target != shooter)) {
            // The positive check keeps a level from going below 0, and no demotion is broadcast at
            // 0.
            if (controller.scoreOf(shooter) > 0) {
                controller.setScore(shooter, controller.scoreOf(shooter) - 1);
                controller.broadcastAction(10, shooter, controller.scoreOf(shooter), null);
            }
            return;
        }
        // Type 64 counts stat 16 for the target and demotes the shooter the same way as above; the
        // target gains no level.
        if (type == 64) {
            controller.addPlayerStat(target, 16, 1);
            if (controller.scoreOf(shooter) > 0) {
                controller.setScore(shooter, controller.scoreOf(shooter) - 1);
                controller.broadcastAction(10, shooter, controller.scoreOf(shooter), null);
            }
            return;
        }

        // Example: a target at 14 moves to 15 and action 9 is broadcast. A target at 15 reaches
        // 16, which is at least 16, so the score is held at 15, stat 15 is raised to 16, the
        // target is set as winner and no action 9 is sent.
        int newLevel = controller.scoreOf(target) + 1;
        if (newLevel >= LEVEL_WEAPONS.length) {
            controller.setScore(target, LEVEL_WEAPONS.length - 1);
            controller.maxPlayerStat(target, 15, LEVEL_WEAPONS.length);
            controller.setWinner(3, -1, target);
            return;
        }
        controller.setScore(target, newLevel);
        controller.maxPlayerStat(target, 15, newLevel);
        controller.broadcastAction(9, target, newLevel, null);
    }

    @Override
    public void onReset() {
        // A strictly higher score clears any earlier tie, so scores 5, 5, 7 give player 7's id,
        // while 7, 7, 5 give -1. An empty map also gives -1.
        int bestId = -1;
        int bestScore = -1;
        boolean tie = false;
        for (Map.Entry<Integer, Integer> entry : controller.scores.entrySet()) {
            if (entry.getValue() > bestScore) {
                bestScore = entry.getValue();
                bestId = entry.getKey();
                tie = false;
            } else if (entry.getValue() == bestScore) {
                tie = true;
            }
        }
        controller.winner = tie ? -1 : bestId;
    }

    @Override
    public void onSpawn(int action, int playerId, int value, Vector3f spawnPos) {
        Game game = controller.game;
        // value is the new level; banners show it one-based, as value + 1.
        if (playerId == game.localPlayerId()) {
            if (action == 9) {
                game.hud.banner.show(Localization.encodeTemplate("mode.gungame.level", value + 1,
                        Localization.rawText("weapon." + weaponForLevel(value).name().toLowerCase(Locale.ROOT))), false);
                // Levels 14 and 15 play UNLOCK, and lower levels play LEVEL_UP.
                game.sounds.play(value >= LEVEL_WEAPONS.length - 2 ? Effects.SoundEvent.UNLOCK : Effects.SoundEvent.LEVEL_UP, 0.7f);
                if (value == LEVEL_WEAPONS.length - 1) {
                    game.hud.banner.show(Localization.translate("mode.gungame.final"),
                            Localization.translate("mode.gungame.final_sub"), 2.6f, 0);
                }
            } else if (action == 10) {
                game.hud.banner.show(Localization.encodeTemplate("mode.gungame.demoted", value + 1), true);
                game.sounds.play(Effects.SoundEvent.DEFEAT, 0.35f);
            }
        } else if (action == 9 && value == LEVEL_WEAPONS.length - 1) {
            game.postFeed(Localization.encodeTemplate("mode.gungame.feed_final", game.playerName(playerId)));
            game.sounds.play(Effects.SoundEvent.LEADER_HORN, 0.55f);
            controller.captureScreenshot("final", 0.6f);
        }
        // Runs for every level-up of any player, including the final one that already took a
        // "final" screenshot.
        if (action == 9) {
            controller.captureScreenshot("level", 0.4f);
        }
    }

    @Override
    public Vector3f getCameraPosition() {
        int followedId = -1;
        int bestLevel = -1;
        // Strict > means that among equal levels the first one met in map order is followed.
        // Returns a copy of the marker position, or null if no other player is visible.
        for (Map.Entry<Integer, Integer> entry : controller.scores.entrySet()) {
            if (entry.getValue() > bestLevel && entry.getKey() != controller.game.localPlayerId() && controller.isMarkerVisible(entry.getKey())) {
                bestLevel = entry.getValue();
                followedId = entry.getKey();
            }
        }
        Vector3f followedPos = followedId >= 0 ? controller.getMarkerPosition(followedId) : null;
        return followedPos == null ? null : new Vector3f(followedPos);
    }

    @Override
    public boolean canInteract(Canvas ui, float scale, float x, float y) {
        Game game = controller.game;
        int level = getClampedLevel(game.localPlayerId());
        if (level != currentLevel) {
            currentLevel = level;
        }
        String label = Localization.translate("mode.gungame.step", level + 1, LEVEL_WEAPONS.length);
        // The weapon name is placed after the measured width of this label plus 12 scaled units.
        ModeController.drawShadowedText(ui, label, x, y + 8.0f * scale, 13.0f * scale, 0xb8a888, 1.0f, 0.3f);
        float weaponLabelWidth = ui.measureText(label, 13.0f * scale, 1, 0.3f);
        ModeController.drawShadowedText(ui, weaponForLevel(level).displayName(), x + weaponLabelWidth + 12.0f * scale, y + 2.0f * scale,
                20.0f * scale, weaponForLevel(level).color, 1.0f, 0.04f);

        // One dot per level weapon, the current one drawn larger
        float railY = y + 34.0f * scale;
        for (int i = 0; i < LEVEL_WEAPONS.length; ++i) {
            // Dots are 14 units apart. Passed levels are gold, the current level is larger and
            // uses its weapon's colour, and later levels are dim at 0.7 alpha. Each dot sits on a
            // black circle 1.5 units wider, which forms its outline.
            float dotX = x + 6.0f * scale + i * 14.0f * scale;
            int color = i < level ? 0xe6c68a : (i == level ? LEVEL_WEAPONS[i].color : 0x5a5246);
            float radius = (i == level ? 5.5f : 4.0f) * scale;
            ui.fillCircle(dotX, railY, radius + 1.5f * scale, 0x000000, 0.4f);
            ui.fillCircle(dotX, railY, radius, color, i <= level ? 1.0f : 0.7f);
        }
        // Strict > keeps the first player met among equal levels. The line is drawn only when
        // someone else is strictly ahead of the local player.
        int leaderId = -1;
        int leaderLevel = -1;
        for (Map.Entry<Integer, Integer> entry : controller.scores.entrySet()) {
            if (entry.getValue() > leaderLevel) {
                leaderLevel = entry.getValue();
                leaderId = entry.getKey();
            }
        }
        if (leaderId >= 0 && leaderId != game.localPlayerId() && leaderLevel > level) {
            ModeController.drawShadowedText(ui, Localization.translate("mode.gungame.leader", game.playerName(leaderId), leaderLevel + 1),
                    x, railY + 12.0f * scale, 13.0f * scale, 0xd8c8a8, 0.9f, 0.1f);
        }
        return true;
    }
}
