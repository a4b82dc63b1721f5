/*
 * Holds the rules of the between-wave forge shop: prices, seeded card offers, blessing rolls and
 * the player actions that spend or refund silver. fillOffers fills a player's four offer slots
 * with weapon or item cards from a Random seeded by run, player, wave, attempt and forge count, so
 * the same inputs give the same cards. applyAction checks one numbered action against the
 * Building's state (silver, offers, locks, weapon slots, stash mask, item counts) and then changes
 * it. Each accepted action is reported through run.applyAction with its own numeric code. Every
 * action except claiming a blessing is refused outside the FORGE phase.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

final class ForgeRules {
    /**
     * Action codes passed as the action argument of applyAction; performAction returns false for
     * any code it has no case for.
     */
    static final int ACTION_TAKE_OFFER = 1;
    static final int ACTION_TOGGLE_LOCK = 2;
    static final int ACTION_REROLL = 3;
    static final int ACTION_SCRAP_SILVER = 4;
    static final int ACTION_STASH_WEAPON = 5;
    static final int ACTION_UPGRADE_WEAPON = 6;
    static final int ACTION_TAKE_OFFER_SLOT = 7;
    static final int ACTION_CLAIM_BLESSING = 8;
    static final int ACTION_HELP_PLAYER = 9;
    static final int ACTION_READY = 10;
    static final int ACTION_SLOT_11 = 11;
    static final int ACTION_SLOT_12 = 12;
    static final int ACTION_TAKE_STASH = 13;
    static final int ACTION_MELT_WEAPON = 14;
    /**
     * Share of value given back when scrapping an item copy or melting a stashed weapon; for
     * example, 100 silver invested returns 40.
     */
    static final float MELT_REFUND_RATIO = 0.40f;

    private ForgeRules() {}

    /**
     * Indexed by the tier being upgraded to, so index 2 is the cost to reach tier 2; a tier cap
     * above 4 would index past the end of this table.
     */
    static final int[] UPGRADE_COST_BY_TIER = {0, 0, 40, 80, 140};

    /**
     * One row per wave band (waves below 5, 10, 15, 20, then 20 and up) and one column per rarity
     * 0 to 3; every row sums to 100, so the weights read as percentages.
     */
    private static final float[][] TIER_WEIGHTS = {
        {80, 20, 0, 0},
        {60, 32, 8, 0},
        {45, 35, 16, 4},
        {35, 37, 20, 8},
        {30, 35, 23, 12},
    };

    /**
     * Picks the wave's row and moves luck points from rarity 0 to rarities 1 to 3, split by their
     * current weights; the row is cloned so the shared table never changes. For example, wave 12
     * with a shift of 10 turns {45,35,16,4} into about {35,41.4,18.9,4.7}, still summing to 100.
     */
    static float[] rollTierWeights(int wave, float shiftP) {
        int band = wave < 5 ? 0 : wave < 10 ? 1 : wave < 15 ? 2 : wave < 20 ? 3 : 4;
        float[] w = TIER_WEIGHTS[band].clone();
        // move weight from the lowest rarity to the higher ones, proportionally
        float pool = Math.min(Math.max(0, shiftP), w[0] - 10);
        float midSum = w[1] + w[2] + w[3];
        w[0] -= pool;
        // The whole pool is handed on, so the total stays 100; the branch that gives everything to
        // rarity 1 only runs if rarities 1 to 3 all weigh 0.
        for (int t = 1; t < 4; t++) w[t] += midSum > 0 ? pool * w[t] / midSum : (t == 1 ? pool : 0);
        return w;
    }

    /**
     * Adds 8% per wave after the first and 15% more at difficulty 3 or higher, then rounds. For
     * example, base 40 at wave 6 gives 40 × 1.4 = 56, or 64.4, rounded to 64, at difficulty 3.
     */
    static int forgeCost(RunManager run, int base, int wave) {
        float scaled = base * (1 + 0.08f * Math.max(0, wave - 1));
        if (run.difficulty >= 3) scaled *= 1.15f;
        return Math.round(scaled);
    }

    /**
     * Three price groups of 25, 40 and 55; any weapon not listed costs 40.
     */
    static int baseCost(Game.Weapon w) {
        switch (w) {
            case RIFLE, SHOTGUN, STONE:
                return 25;
            case ROCKET, SNIPER, HORN:
                return 40;
            case CHAIN, FORCE, SEED:
                return 55;
            default:
                return 40;
        }
    }

    static int tierOf(Game.Weapon w) {
        int c = baseCost(w);
        // The tier follows from the base price (25 gives 0, 40 gives 1, 55 gives 2), so unlisted
        // weapons land in tier 1.
        return c <= 25 ? 0 : c <= 40 ? 1 : 2;
    }

    static boolean isForgeable(Game.Weapon w) {
        return w != null && w != Game.Weapon.GRAPPLE;
    }

    /**
     * Free while free reforges remain; otherwise 3 plus half the wave (rounded down) plus 2 per
     * paid forge. For example, wave 7 with forgeCount 2 costs 3 + 3 + 4 = 10.
     */
    static int reforgeCost(RunManager run, Building local) {
        if (local.freeReforges > 0) return 0;
        return 3 + run.currentWave() / 2 + 2 * local.forgeCount;
    }

    /**
     * Returns -1 once the next tier would pass the weapon's cap. The talent takes 20% off after
     * the table lookup, so 140 becomes 112.
     */
    static int upgradeCost(Building local, Game.Weapon w) {
        int next = local.weaponTier(w) + 1;
        if (next > WeaponEffects.tierCap(w)) return -1;
        int cost = UPGRADE_COST_BY_TIER[next];
        if (local.hasTalent(Talent.BROKK_CHEAP_TIERS)) cost = Math.round(cost * 0.8f);
        return cost;
    }

    /** Silver that buys a fallen ally back at the forge: a base of 50, scaled like the forge's prices. */
    static int reviveCost(RunManager run) {
        // For example, at wave 5 below difficulty 3 this is 50 × 1.32 = 66.
        return forgeCost(run, REVIVE_BASE, run.currentWave());
    }

    static final int REVIVE_BASE = 50;

    static int rerollCost(RunManager run) {
        // Grows by 5 per wave; for example, wave 4 costs 40.
        return 20 + 5 * run.currentWave();
    }

    static void fillOffers(RunManager run, Building local, int attempt) {
        // Every input that should change the cards is folded into the seed, so a second call with
        // the same run, player, wave, attempt and forge count reproduces the same offers.
        Random rng = new Random(
                run.seed * 1000003L + local.playerId * 7919L + run.currentWave() * 131L + attempt * 17L + local.forgeCount * 104729L);
        // Wave 0 is treated as wave 1 for the pity count and the rarity weights.
        int wave = Math.max(1, run.currentWave());
        // early waves guarantee a number of weapon offers; locked weapon offers count towards it
        int weaponPityTicket = wave <= 2 ? 2 : wave <= 5 ? 1 : 0;
        // Each locked weapon card uses up a pity ticket; the count may go below zero, which only
        // turns off the guarantee.
        for (int i = 0; i < 4; i++)
            if (local.locked[i] && local.offers[i] != null && local.offers[i].isWeapon()) weaponPityTicket--;
        // Keys are kind × 1000 + index (weapons use kind 1, items kind 0), so weapon 3 is 1003 and
        // item 3 is 3; this stops the same card appearing twice among the four slots.
        List<Integer> taken = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            if (local.locked[i] && local.offers[i] != null) taken.add(local.offers[i].kind() * 1000 + local.offers[i].index());
        for (int i = 0; i < 4; i++) {
            // Locked cards are kept as they are; a locked slot with no card is unlocked and
            // refilled.
            if (local.locked[i] && local.offers[i] != null) continue;
            local.locked[i] = false;
            // A weapon is tried first while a ticket is left, or with 22% chance. An item is tried
            // next, then a weapon again, so a slot stays empty only when both pools are empty.
            boolean preferWeapon = weaponPityTicket > 0 || rng.nextFloat() < 0.22f;
            Building.CardOffer card = preferWeapon ? pickWeapon(run, local, rng, taken) : null;
            if (card == null) card = pickItem(run, local, rng, taken, wave);
            if (card == null) card = pickWeapon(run, local, rng, taken);
            local.offers[i] = card;
            if (card != null) {
                taken.add(card.kind() * 1000 + card.index());
                if (card.isWeapon()) weaponPityTicket--;
            }
        }
    }

    /**
     * Offers a weapon the player neither holds nor has stashed, that passes
     * MissionManager.isUpgraded and is not already offered. Each candidate weighs 1 plus its rune
     * rank.
     */
    private static Building.CardOffer pickWeapon(RunManager run, Building local, Random rng, List<Integer> taken) {
        List<Game.Weapon> pool = new ArrayList<>();
        int totalWeight = 0;
        for (Game.Weapon w : Game.Weapon.values()) {
            if (w == Game.Weapon.GRAPPLE) continue;
            if (local.isEquipped(w) || local.isStashed(w)) continue;
            if (!MissionManager.isUpgraded(local, w)) continue;
            if (taken.contains(1000 + w.ordinal())) continue;
            pool.add(w);
            totalWeight += 1 + MissionManager.getRuneRank(local, w);
        }
        if (pool.isEmpty()) return null;
        // Weighted roulette: with A weighing 1 and B weighing 3, the total is 4, r = 0 picks A and
        // r = 1 to 3 picks B.
        int r = rng.nextInt(totalWeight);
        // The last candidate is the default in case the loop ends without r dropping below zero.
        Game.Weapon chosen = pool.get(pool.size() - 1);
        for (Game.Weapon w : pool) {
            r -= 1 + MissionManager.getRuneRank(local, w);
            if (r < 0) {
                chosen = w;
                break;
            }
        }
        // Kind 1 marks a weapon card; the price is the weapon's base cost scaled by forgeCost at
        // the current wave.
        return new Building.CardOffer(1, chosen.ordinal(), forgeCost(run, baseCost(chosen), run.currentWave()));
    }

    private static Building.CardOffer pickItem(RunManager run, Building local, Random rng, List<Integer> taken, int wave) {
        // Luck from stats and the run's economy bonus shifts the rarity odds through
        // rollTierWeights.
        float[] weights = rollTierWeights(wave, local.stats.luck + run.economy.luckBonus());
        // Roll in [0,100) is walked through the running sums. With weights {74,26,0,0} a roll of
        // 80 passes 74 and stops at rarity 1; the rarity < 3 guard keeps the index inside the
        // array.
        float roll = rng.nextFloat() * 100;
        int rarity = 0;
        float acc = weights[0];
        while (rarity < 3 && roll >= acc) acc += weights[++rarity];
        // fall back to lower rarities when nothing of the rolled rarity is available
        for (int r = rarity; r >= 0; r--) {
            List<Item> pool = new ArrayList<>();
            for (Item item : Item.ALL) {
                if (item.rarity != r || !run.meetsRequirements(local, item)) continue;
                if (taken.contains(item.ordinal())) continue;
                // A maxStack of 0 means no limit on copies.
                if (item.maxStack != 0 && local.itemCount(item) >= item.maxStack) continue;
                pool.add(item);
            }
            if (pool.isEmpty()) continue;
            // Within the chosen rarity every eligible item is equally likely.
            Item pick = pool.get(rng.nextInt(pool.size()));
            return new Building.CardOffer(0, pick.ordinal(), forgeCost(run, pick.price, wave));
        }
        // Null only when no item at the rolled rarity or below is eligible, which makes fillOffers
        // try a weapon instead.
        return null;
    }

    /**
     * The seed uses run seed, player and run.stacks, so the same values give the same choices.
     * Gifts already owned are skipped, and gifts from SAGA_FROM on are only offered on a lucky
     * roll.
     */
    static void rollBlessings(RunManager run, Building local) {
        Random rng = new Random(run.seed * 31L + local.playerId * 131L + run.stacks * 7L);
        List<GiftType> pool = new ArrayList<>();
        for (GiftType gift : GiftType.ALL)
            if (!local.hasGift(gift) && (gift.ordinal() < GiftType.SAGA_FROM || run.luckyRoll)) pool.add(gift);
        // Four choices with the GIFTS perk, otherwise three; blessingOffers must hold at least
        // four entries.
        int options = local.hasPerk(Trait.GIFTS) ? 4 : 3;
        java.util.Arrays.fill(local.blessingOffers, -1);
        for (int i = 0; i < options && !pool.isEmpty(); i++) {
            // remove draws without replacement, so choices never repeat, and slots left over when
            // the pool runs out stay -1.
            local.blessingOffers[i] = pool.remove(rng.nextInt(pool.size())).ordinal();
        }
        // Nothing is pending when the pool was empty from the start.
        local.blessingPending = local.blessingOffers[0] >= 0;
    }

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when that system property
     * equals "true", ignoring case.
     */
    static final boolean RUN_LOG_ENABLED = Boolean.getBoolean("cragnarok.runLog");

    /**
     * Runs the action and, when logging is on, prints its arguments, result, silver before and
     * after, and the wave; it returns performAction's result unchanged.
     */
    static boolean applyAction(RunManager run, Building local, int action, int index, int aux) {
        int silverBefore = local.silver;
        boolean ok = performAction(run, local, action, index, aux);
        if (RUN_LOG_ENABLED || MpTestBot.mpTestEnabled)
            System.out.println("RUN forge player=" + local.playerId + " action=" + action + " arg=" + index + "/" + aux
                + " ok=" + ok + " silver " + silverBefore + " -> " + local.silver + " wave=" + run.currentWave());
        return ok;
    }

    /**
     * Every case checks its inputs and returns false before changing any state, then applies the
     * change and reports it with a code to run.applyAction.
     */
    private static boolean performAction(RunManager run, Building local, int action, int index, int aux) {
        boolean forging = run.phase == RunManager.RunPhase.FORGE;
        switch (action) {
            case ACTION_TAKE_OFFER, ACTION_TAKE_OFFER_SLOT -> {
                if (!forging || index < 0 || index >= 4 || local.offers[index] == null) return false;
                Building.CardOffer card = local.offers[index];
                // A locked card is free while free locks remain, and taking it uses one up further
                // down.
                boolean freeReroll = local.locked[index] && local.freeLocks > 0;
                int cost = freeReroll ? 0 : card.cost();
                if (local.silver < cost) return false;
                if (card.isWeapon()) {
                    Game.Weapon w = Game.Weapon.values()[card.index()];
                    // The slotted variant puts the weapon in the slot given by aux, the plain one
                    // in the first free slot. A negative result, anything outside 0 to 4 and slot
                    // 2 are all refused.
                    int slot = action == ACTION_TAKE_OFFER_SLOT ? aux : local.firstFreeSlot();
                    if (slot < 0 || slot >= 5 || slot == 2) return false;
                    Game.Weapon evicted = local.weaponSlots[slot];
                    // The weapon that was in the slot goes to the stash rather than being lost.
                    if (evicted != null) {
                        local.stashMask |= 1L << evicted.ordinal();
                        logForgeEvent(local, "stash", evicted);
                    }
                    local.weaponSlots[slot] = w;
                    // The new weapon starts at MissionManager's capacity tier, and its invested
                    // silver is the price paid (0 when free), which later sets the melt refund.
                    local.weaponTiers[w.ordinal()] = MissionManager.getCapacity(local, w);
                    local.weaponInvested[w.ordinal()] = cost;
                    run.applyAction(local, 2, w.ordinal());
                } else {
                    Item item = Item.ALL[card.index()];
                    // Stack limits are checked again because copies may have been gained since the
                    // card was rolled.
                    if (item.maxStack > 0 && local.itemCount(item) >= item.maxStack) return false;
                    grantItem(run, local, item, cost);
                }
                local.silver -= cost;
                if (freeReroll) local.freeLocks--;
                local.offers[index] = null;
                local.locked[index] = false;
                // Stats are rebuilt so bought items apply at once.
                local.stats.recalculate(local);
                return true;
            }
            case ACTION_TOGGLE_LOCK -> {
                // Only slots that hold a card can be locked.
                if (!forging || index < 0 || index >= 4 || local.offers[index] == null) return false;
                local.locked[index] = !local.locked[index];
                return true;
            }
            case ACTION_REROLL -> {
                if (!forging) return false;
                int cost = reforgeCost(run, local);
                if (local.silver < cost) return false;
                local.silver -= cost;
                // Free reforges are used before paid ones; only paid ones raise forgeCount, which
                // raises later reforge costs.
                if (local.freeReforges > 0) local.freeReforges--;
                else local.forgeCount++;
                // The attempt number changes with each reroll, so the new seed differs. For
                // example, forgeCount 1 with no free reforges gives attempt 4. Locked cards
                // survive because fillOffers skips them.
                fillOffers(run, local, 1 + local.forgeCount * 3 + local.freeReforges);
                run.applyAction(local, 6, 0);
                return true;
            }
            case ACTION_SCRAP_SILVER -> {
                Item item = Item.byIndex(index);
                if (!forging || item == null || local.itemCount(item) <= 0 || item.isHealingDraught()) return false;
                // Refunds 40% of one copy's average value and removes that average from the stored
                // total. For example, 3 copies valued 150 refund 20, leaving 100 over 2 copies.
                int refund = Math.round(local.itemValues[item.ordinal()] / (float) local.itemCount(item) * MELT_REFUND_RATIO);
                local.itemValues[item.ordinal()] -= Math.round(local.itemValues[item.ordinal()] / (float) local.itemCount(item));
                local.itemCounts[item.ordinal()]--;
                local.silver += refund;
                local.stats.recalculate(local);
                run.applyAction(local, 5, refund);
                return true;
            }
            case ACTION_STASH_WEAPON -> {
                // Only forgeable weapons can be stashed, and at least one weapon must stay
                // equipped.
                if (!forging || index < 0 || index >= 5 || !isForgeable(local.weaponSlots[index]) || local.equippedCount() <= 1)
                    return false;
                Game.Weapon w = local.weaponSlots[index];
                local.weaponSlots[index] = null;
                local.stashMask |= 1L << w.ordinal();
                logForgeEvent(local, "stash", w);
                run.applyAction(local, 17, w.ordinal());
                return true;
            }
            case ACTION_UPGRADE_WEAPON -> {
                if (!forging || index < 0 || index >= 5 || local.weaponSlots[index] == null) return false;
                Game.Weapon w = local.weaponSlots[index];
                int cost = upgradeCost(local, w);
                if (cost < 0 || local.silver < cost) return false;
                local.silver -= cost;
                local.weaponTiers[w.ordinal()] = local.weaponTier(w) + 1;
                local.weaponInvested[w.ordinal()] += cost;
                // Packs the weapon ordinal into the low 8 bits and the new tier above it; ordinal
                // 3 at tier 2 gives 3 | 512 = 515.
                run.applyAction(local, 3, w.ordinal() | (local.weaponTiers[w.ordinal()] << 8));
                run.passives.onSagaTier(local, local.weaponTiers[w.ordinal()]);
                return true;
            }
            case ACTION_CLAIM_BLESSING -> {
                // Not tied to the forge phase, but it needs a pending roll and an offered gift at
                // index 0 to 3.
                if (!local.blessingPending || index < 0 || index >= 4 || local.blessingOffers[index] < 0) return false;
                GiftType gift = GiftType.byIndex(local.blessingOffers[index]);
                if (gift == null) return false;
                local.giftMask |= 1 << gift.ordinal();
                local.blessingPending = false;
                // Clearing the offers together with the pending flag allows one claim per roll.
                java.util.Arrays.fill(local.blessingOffers, -1);
                local.stats.recalculate(local);
                run.applyAction(local, 4, gift.ordinal());
                return true;
            }
            case ACTION_HELP_PLAYER -> {
                Building ally = run.heroesById.get(index);
                // The cost is worked out before the checks, but no silver moves unless every check
                // passes.
                int cost = reviveCost(run);
                if (!forging || ally == null || !ally.down || ally.helpGiven) return false;
                if (local.silver < cost) return false;
                local.silver -= cost;
                ally.helpGiven = true;
                run.applyAction(local, 7, ally.playerId);
                // A player may pay for themselves; the second report goes only to another ally.
                if (ally != local) run.applyAction(ally, 8, local.playerId);
                return true;
            }
            case ACTION_READY -> {
                if (!forging) return false;
                // Any non-zero index marks the player ready, and 0 clears it.
                local.ready = index != 0;
                return true;
            }
            case ACTION_TAKE_STASH -> {
                Game.Weapon w = index >= 0 && index < Game.Weapon.values().length ? Game.Weapon.values()[index] : null;
                if (!forging || !local.isStashed(w)) return false;
                int slot = aux >= 0 ? aux : local.firstFreeSlot();
                // Slot 2 is refused here just as when taking an offer.
                if (slot < 0 || slot >= 5 || slot == 2) return false;
                Game.Weapon evicted = local.weaponSlots[slot];
                // A weapon that can't be forged, such as the grapple, can't be swapped out of its
                // slot.
                if (evicted != null && !isForgeable(evicted)) return false;
                local.stashMask &= ~(1L << w.ordinal());
                if (evicted != null) {
                    local.stashMask |= 1L << evicted.ordinal();
                    logForgeEvent(local, "stash", evicted);
                }
                local.weaponSlots[slot] = w;
                logForgeEvent(local, "take", w);
                run.applyAction(local, 18, w.ordinal());
                return true;
            }
            case ACTION_MELT_WEAPON -> {
                Game.Weapon w = index >= 0 && index < Game.Weapon.values().length ? Game.Weapon.values()[index] : null;
                if (!forging || !local.isStashed(w)) return false;
                // The refund never drops below 40% of 10, so a weapon taken for free still gives
                // 4. 120 invested gives 48.
                int refund = Math.round(Math.max(10, local.weaponInvested[w.ordinal()]) * MELT_REFUND_RATIO);
                local.stashMask &= ~(1L << w.ordinal());
                local.silver += refund;
                local.weaponInvested[w.ordinal()] = 0;
                // Investment and tier are reset, so getting the weapon again starts from scratch.
                local.weaponTiers[w.ordinal()] = 0;
                logForgeEvent(local, "melt", w);
                run.applyAction(local, 5, refund);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Prints only when logging is on, but always passes a short line to MpTestBot.log.
     */
    private static void logForgeEvent(Building local, String event, Game.Weapon w) {
        if (RUN_LOG_ENABLED || MpTestBot.mpTestEnabled)
            System.out.println("RUN " + event + " player=" + local.playerId + " weapon=" + w.name()
                + " tier=" + local.weaponTier(w) + " runes=" + MissionManager.getLevelOf(local, w)
                + " stash=" + Arrays.toString(local.stashSlots()));
        MpTestBot.log("forge_" + event + " p=" + local.playerId + " " + w.name() + " tier=" + local.weaponTier(w));
    }

    static void grantItem(RunManager run, Building local, Item item, int price) {
        // Healing draughts are never counted or valued, so they can't stack or be scrapped for
        // silver.
        if (!item.isHealingDraught()) {
            local.itemCounts[item.ordinal()]++;
            local.itemValues[item.ordinal()] += price;
        }
        if (item == Item.YGGDRASIL_DROP) local.yggdrasilDrops++;
        run.applyAction(local, 1, item.ordinal());
    }
}
