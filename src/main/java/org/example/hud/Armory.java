package org.example.hud;

import org.example.Localization;

/**
 * Weapon upgrades. The state of a weapon is packed into one int: bits 0-2 hold
 * the level, bits 3-5 the open slots, and 4 bits per slot from bit 8 the mod in
 * that slot (0 for none).
 */
final class Armory {

	private Armory() {
	}

	/** Weapons that can be upgraded. */
	static final Game.Weapon[] SHOP_WEAPONS = {
			Game.Weapon.RIFLE, Game.Weapon.SHOTGUN, Game.Weapon.ROCKET,
			Game.Weapon.SNIPER, Game.Weapon.GRAPPLE};

	/** Cost of the next level at index level + 1; level 0 depends on the weapon. */
	static final int[] UPGRADE_COSTS = {0, 0, 80, 150, 260, 420};
	static final int MAX_LEVEL = 5;
	/** Mod slots per weapon. */
	static final int SLOT_COUNT = 3;

	static final int TIER_COUNT = 4;

	static int level(int state) {
		return state & 7;
	}

	static boolean isSlotOpen(int state, int slot) {
		// Shift binds looser than + and & looser than >>, so this reads bit 3 + slot.
		return (state >> 3 + slot & 1) != 0;
	}

	/** Mod in an open slot, or null. */
	static Enchant modAt(int state, int slot) {
		if (!isSlotOpen(state, slot)) {
			return null;
		}
		// Reads the 4 bits at 8 + slot*4. For example, state 523 (= 3 | 1<<3 | 2<<8) has level 3,
		// slot 0 open and code 2 there.
		int code = state >> 8 + slot * 4 & 0xf;
		return code == 0 ? null : Enchant.byId(code - 1);
	}

	static boolean hasMod(int state, Enchant mod) {
		if (mod == null) {
			return false;
		}
		return modAt(state, mod.slot) == mod;
	}

	static int withLevel(int state, int level) {
		// The clamp keeps the level within 0..5, which fits the 3 level bits.
		return state & ~7 | Math.clamp(level, 0, 5);
	}

	static int withSlotOpen(int state, int slot) {
		return state | 1 << 3 + slot;
	}

	static int withMod(int state, int slot, Enchant mod) {
		int shift = 8 + slot * 4;
		// Clears the slot's 4 bits before writing, so a null mod empties the slot.
		return state & ~(15 << shift) | (mod == null ? 0 : mod.ordinal() + 1) << shift;
	}

	/** Number of slot thresholds that the given level reaches. */
	static int slotsForLevel(int level) {
		int count = 0;
		int[] thresholds = Enchant.SLOT_LEVEL;
		// Counts every threshold reached, whatever its order in the array.
		for (int threshold : thresholds) {
			if (level >= threshold) {
				count++;
			}
		}
		return count;
	}

	/** Cost of the first level, by the weapon's price. */
	static int baseCost(Game.Weapon weapon) {
		int price = ForgeRules.baseCost(weapon);
		// Price 25 or less costs 60, up to 40 costs 90, anything higher costs 120.
		return price <= 25 ? 60 : price <= 40 ? 90 : 120;
	}

	/** Cost of the next level, or -1 at the top. */
	static int upgradeCost(Game.Weapon weapon, int level) {
		if (level >= 5) {
			return -1;
		}
		// Level 1 reads index 2 (80) and level 4 reads index 5 (420). Negative levels cost the
		// base price.
		return level <= 0 ? baseCost(weapon) : UPGRADE_COSTS[level + 1];
	}

	static boolean isShopWeapon(Game.Weapon weapon) {
		Game.Weapon[] weapons = Armory.SHOP_WEAPONS;
		for (Game.Weapon candidate : weapons) {
			if (candidate == weapon) {
				return true;
			}
		}
		return false;
	}

	static float levelBonus(int level) {
		// Levels 0-1 give 1.0, levels 2-3 give 1.06, and level 4 and up give 1.12.
		return 1.0f + 0.06f * ((level >= 2 ? 1 : 0) + (level >= 4 ? 1 : 0));
	}

	static float powerScale(int state) {
		// At most 1.4: level 4 or higher plus the DEEP mod.
		return (level(state) >= 4 ? 1.1f : 1.0f) + (hasMod(state, Enchant.DEEP) ? 0.3f : 0.0f);
	}

	static int rank(int level) {
		// Levels 1-2 give rank 1, levels 3-4 rank 2, level 5 rank 3. Level 0 also gives rank 1.
		return level >= 5 ? 3 : level >= 3 ? 2 : 1;
	}

	static boolean isMaxLevel(int level) {
		return level >= 5;
	}

	/** A dash for no cost. */
	static String formatCost(int cost) {
		// The -1 that upgradeCost() returns at the top also shows as a dash.
		return cost <= 0 ? "\u2013" : TextFormat.number(cost);
	}

	static String levelDescription(Game.Weapon weapon, int level) {
		String text;
		switch (level) {
			case 1:
				text = Localization.translate("armory.lv1");
				break;
			case 2:
				text = Localization.translate("armory.lv2");
				break;
			case 3:
				text = Localization.translate("armory.lv3");
				break;
			case 4:
				text = Localization.translate("armory.lv4");
				break;
			// Covers level 5 and every level outside 1..4, including 0.
			default:
				text = WeaponEffects.tierCap(weapon) >= 4 ? Localization.translate("armory.lv5", WeaponEffects.tierLabel(weapon))
						: Localization.translate("armory.lv5b");
				break;
		}
		return text;
	}

	/** Rating of a weapon state: by level, plus 3 for each fitted mod. */
	static int rating(int state) {
		int level = level(state);
		if (level <= 0) {
			return 0;
		}
		// For example, level 3 with two mods rates 10 + 12 + 6 = 28.
		int rating = 10 + 6 * (level - 1);
		for (int slot = 0; slot < 3; slot++) {
			if (modAt(state, slot) != null) {
				rating += 3;
			}
		}
		return rating;
	}

	static int rankColor(int rank) {
		int color;
		switch (rank) {
			case 1:
				color = 0x6AB8FF;
				break;
			case 2:
				color = 0xFF5A3A;
				break;
			case 3:
				color = 0xFFF4C0;
				break;
			default:
				color = 0xFFB838;
				break;
		}
		return color;
	}

	static String finishName(int index) {
		return Localization.translate("finish." + index);
	}

	/** A level as the armory writes it ("Level {0}"). */
	static String levelText(int level) {
		return TextFormat.number(level);
	}

	/** A weapon state of the given level with the slots of the mask (bit 0 = slot 0) open and no mods. */
	static int pack(int level, int openSlots) {
		return withLevel((openSlots & 7) << 3, level);
	}

	/** The armory upgrades of the weapons the run hero holds, as the trigger and the hitscan read them. */
	static final class Held {
		private final Game game;

		Held(Game game) {
			this.game = game;
		}

		/** Packed state of a weapon on the run hero; 0 (no upgrades) outside a run. */
		private int state(Game.Weapon weapon) {
			return game.match != null && game.match.isActive() ? MissionManager.getLevelOf(game.match.currentHero(), weapon) : 0;
		}

		/** How fast a held charge builds: the level bonus of the weapon. */
		float chargeRate(Game.Weapon weapon) {
			return levelBonus(level(state(weapon)));
		}

		/** Enemies past the first that a hitscan shot of the weapon in hand pierces: one per rank above the first. */
		int chainLength() {
			int level = level(state(game.selectedWeapon));
			return level <= 0 ? 0 : rank(level) - 1;
		}
	}
}
