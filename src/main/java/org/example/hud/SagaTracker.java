/*
 * Tracks saga goals in the local profile. Hooks called on hits, boss ticks, kills, low health and
 * turn changes add progress to one of ten sagas. When progress reaches its goal, the saga's unlock
 * bit is set, the profile is saved and a banner is shown. Progress for another hero is forwarded
 * through the screen when a network exists. The unlock bits also decide ownership of the matching
 * items, and idleTurns carries state from turn advances to turn ends.
 */
package org.example.hud;

import org.example.Localization;
import org.example.audio.Effects;

final class SagaTracker {
    static final int SAGA_HITS = 0;
    static final int SAGA_DAMAGE = 1;
    static final int SAGA_CHAIN = 2;
    static final int SAGA_MULTI = 3;
    static final int SAGA_OVERKILL = 4;
    static final int SAGA_SURVIVE = 5;
    static final int SAGA_COMBO = 6;
    static final int SAGA_TURNS = 7;
    static final int SAGA_ALLY = 8;
    static final int SAGA_BOSS = 9;
    static final int SAGA_KILLS = 10;
    /**
     * Goal for each saga index; saga 4 compares a best value rather than a running total.
     */
    static final int[] SAGA_GOALS = new int[]{1, 1, 1, 50, 4, 1, 100, 1, 1, 1};
    /**
     * Item unlocked by each saga index; index 9 has none.
     */
    static final Item[] SAGA_ITEMS = new Item[]{Item.MEGINGJORD, Item.SVALINN, Item.GUNGNIR_TIP, Item.DEAD_HAND, Item.YGGDRASIL_DROP, Item.BRISINGAMEN, Item.EMBER_CORE, Item.SLEIPNIR_SHOE, Item.BERSERKER_PELT, null};
    final RunManager owner;
    private int idleTurns;

    SagaTracker(RunManager owner) {
        this.owner = owner;
    }

    static String sagaName(int index) {
        return Localization.translate("saga." + index + ".name");
    }

    static String sagaTask(int index) {
        return Localization.translate("saga." + index + ".task");
    }

    static int indexOfSagaItem(Item item) {
        for (int i = 0; i < 10; ++i) {
            if (SAGA_ITEMS[i] != item) continue;
            return i;
        }
        return -1;
    }

    /**
     * Items without a saga are always owned. For the rest, the local hero is checked against the
     * profile's bits and other heroes against their own bits; the item at index 3 needs bit 1 << 3
     * = 8.
     */
    boolean ownsSagaItem(Building hero, Item item) {
        int slot = SagaTracker.indexOfSagaItem(item);
        if (slot < 0) {
            return true;
        }
        int unlocked = hero.heroId == this.owner.localHeroId() ? this.owner.progression.unlockedBits : hero.abilityBits;
        return (unlocked & 1 << slot) != 0 || DevTestHarness.allSagas;
    }

    void addSagaProgressFor(Building hero, int index, int amount) {
        // Nothing counts while cheats block progress; other heroes' progress is only forwarded,
        // never stored here.
        if (hero == null || this.owner.game.cheats.isBlocked()) {
            return;
        }
        if (hero.heroId != this.owner.localHeroId()) {
            if (this.owner.game.net != null) {
                this.owner.screen.applyProgressRemote(hero, index, amount);
            }
            return;
        }
        this.addSagaProgress(index, amount);
    }

    void addSagaProgress(int index, int amount) {
        Profile profile = this.owner.progression;
        // Refreshed before the check so it sees the current unlock bits; out-of-range or already
        // unlocked indexes are ignored.
        profile.refresh();
        if (index < 0 || index >= 10 || (profile.unlockedBits & 1 << index) != 0) {
            return;
        }
        // Saga 4 tracks a best value rather than a running total
        profile.progress[index] = Math.max(profile.progress[index], index == 4 ? amount : profile.progress[index] + amount);
        // Sagas with goal 1 unlock on their first progress. Saga 4 unlocks once a single best
        // value reaches 4, so 3 filled levels followed by 5 records 5 and unlocks.
        if (profile.progress[index] >= SAGA_GOALS[index]) {
            profile.unlockedBits |= 1 << index;
            profile.save();
            this.owner.game.hud.banner.show(Localization.encodeTemplate("saga.done", Localization.rawText("saga." + index + ".name")), false);
            this.owner.game.audio.play(Effects.SoundEvent.UNLOCK, 0.8f);
            MpTestBot.log("saga_done " + index);
        }
    }

    void onSagaTier(Building hero, int tier) {
        if (tier >= 4) {
            this.addSagaProgressFor(hero, 2, 1);
        }
    }

    void onHitSaga(Building hero, Enemy enemy) {
        int weaponIndex = this.owner.game.damageSource != null ? this.owner.game.damageSource : -1;
        Game.Weapon weapon = weaponIndex >= 0 && weaponIndex < Game.Weapon.values().length ? Game.Weapon.values()[weaponIndex] : null;
        // Damage source 65 is the one playEffect sets for the quake effect, so quake hits also
        // count.
        if (weapon == Game.Weapon.FORCE || weapon == Game.Weapon.STONE || weapon == Game.Weapon.HORN || weapon == Game.Weapon.CHAIN || weaponIndex == 65 || weaponIndex == 66) {
            this.addSagaProgressFor(hero, 3, 1);
        }
        if (enemy.burnTime > 0.0f) {
            this.addSagaProgressFor(hero, 6, 1);
        }
    }

    void onBattleTick() {
        // Every tick with both limbs 2 and 3 down adds progress for each hero, so the first such
        // tick unlocks this goal-1 saga.
        if (this.owner.game.boss.activeBoss instanceof JotunnBoss boss) {
            if (!boss.isLimbAlive(2) && !boss.isLimbAlive(3)) {
                for (Building hero : this.owner.heroesById.values()) {
                    this.addSagaProgressFor(hero, 0, 1);
                }
            }
        }
    }

    void onKillCount(Building hero) {
        if (hero.damage >= 300) {
            this.addSagaProgressFor(hero, 5, 1);
        }
    }

    void onLowHealth() {
        if (this.owner.game.player.health > 0.0f && this.owner.game.player.health < this.owner.game.player.maxHealth * 0.2f) {
            this.addSagaProgress(8, 1);
        }
    }

    void onTurnAdvance() {
        if (this.owner.game.wave == this.owner.waveGoal) {
            ++this.idleTurns;
        }
    }

    void onTurnEnd(Building hero, boolean ended) {
        Profile profile = this.owner.progression;
        if (!ended) {
            this.idleTurns = 0;
            return;
        }
        // Outside hard mode, a turn counts if it ended after fewer than 3 advances at the wave
        // goal.
        if (!this.owner.hardMode && this.idleTurns < 3) {
            this.addSagaProgress(1, 1);
        }
        int filled = 0;
        // Counts positive entries in levels and passes the count to saga 4 as a best value.
        for (int value : profile.levels) {
            if (value <= 0) continue;
            ++filled;
        }
        this.addSagaProgress(4, filled);
        // Offline counts as one player.
        if ((this.owner.game.net == null ? 1 : this.owner.game.net.playerCount()) >= 4) {
            this.addSagaProgress(7, 1);
        }
        // The + 1 counts the turn ending now, so a stored streak of 2 is enough.
        if (profile.streak + 1 >= 3) {
            this.addSagaProgress(9, 1);
        }
        this.idleTurns = 0;
    }
}
