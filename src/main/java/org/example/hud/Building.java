package org.example.hud;

import java.util.Arrays;

import org.example.hud.Game.Weapon;

/**
 * One hero of a run (RunManager's heroes by player id): silver, items, gifts, oaths, talents,
 * weapon slots and tiers, the forge's offers and the downed and revive state. {@link #stats}
 * holds the modifiers recomputed from all of them.
 */
final class Building {
    static final int SLOTS = 5;

    /** A forge offer: kind 0 an item, 1 a weapon; index is the item's or weapon's ordinal. */
    record CardOffer(int kind, int index, int price) implements Card {
        public boolean isWeapon() { return kind == 1; }
        public int cost() { return price; }
    }

    /** What a shop card shows, whichever offer stands behind it. */
    interface Card {
        boolean isWeapon();
        int price();
    }

    /** The player id; the other names are the same id as their callers read it. */
    final int id, playerId, heroId, ownerId, owner;
    String name = "";
    int heroType, level = 1, rank;
    /** Oath bits by Trait ordinal, gift bits by GiftType ordinal, talent bits by Talent ordinal. */
    int perks, giftMask;
    long talents;
    final UnitStats stats = new UnitStats();

    int silver, silverEarned, pendingSilver;
    float silverRemainder, pendingHeal, damage;
    /** Count and silver paid per item (by Item ordinal). */
    final int[] itemCounts = new int[Item.values().length], items = itemCounts;
    final int[] itemValues = new int[Item.values().length];
    int yggdrasilDrops;

    /** Weapons in the five slots; slot 2 holds the grapple. */
    final Weapon[] weapons = new Weapon[SLOTS], weaponSlots = weapons, slots = weapons;
    /** Forge tier, silver invested and rune levels per weapon (by ordinal). */
    final int[] weaponTiers = new int[Weapon.values().length], tiers = weaponTiers;
    final int[] weaponInvested = new int[Weapon.values().length];
    final int[] realmCounts = new int[Weapon.values().length], weaponLevels = realmCounts;
    final int[] slotLevels = new int[SLOTS];
    /** Weapons taken out of the slots and kept, one bit per ordinal. */
    long stashMask;

    final CardOffer[] offers = new CardOffer[4];
    final Card[] cards = offers;
    final boolean[] locked = new boolean[4], lockedOffers = locked;
    final int[] blessingOffers = {-1, -1, -1, -1};
    boolean blessingPending, ready, helpGiven, boughtBack;
    int forgeCount, freeReforges, freeLocks, freeRerolls, rerollsUsed;

    boolean down, reviving, valkyrieUsed, svalinnUsed, usedWaveBonus;
    int downedWaves, extraLives, killCount, hitCount, hitCounter, shotCount, frenzyStacks, abilityBits;
    float frenzyUntil;

    Building(int id) {
        this.id = this.playerId = this.heroId = this.ownerId = this.owner = id;
    }

    boolean hasTrait(Trait trait) { return (perks & 1 << trait.ordinal()) != 0; }
    boolean hasPerk(Trait trait) { return hasTrait(trait); }
    boolean hasGift(GiftType gift) { return (giftMask & 1 << gift.ordinal()) != 0; }
    boolean hasDeity(GiftType gift) { return hasGift(gift); }
    boolean hasTalent(Talent talent) { return (talents & 1L << talent.ordinal()) != 0; }
    boolean hasEffect(Talent talent) { return hasTalent(talent); }

    int itemCount(Item item) { return itemCounts[item.ordinal()]; }
    boolean hasItem(Item item) { return itemCount(item) > 0; }

    /** The forge tier of a weapon; an owned weapon is at least tier 1. */
    int weaponTier(Weapon weapon) { return Math.max(hasWeapon(weapon) ? 1 : 0, weaponTiers[weapon.ordinal()]); }
    int learnedTiers(Weapon weapon) { return weaponTier(weapon); }

    boolean isEquipped(Weapon weapon) { return slotOf(weapon) >= 0; }
    boolean isStashed(Weapon weapon) { return (stashMask & 1L << weapon.ordinal()) != 0; }
    boolean hasWeapon(Weapon weapon) { return isEquipped(weapon); }
    boolean owns(Weapon weapon) { return isEquipped(weapon) || isStashed(weapon); }

    int slotOf(Weapon weapon) {
        for (int i = 0; i < SLOTS; i++) if (weapons[i] == weapon) return i;
        return -1;
    }

    int equippedCount() {
        int n = 0;
        for (Weapon w : weapons) if (w != null) n++;
        return n;
    }

    /** The first empty slot, or -1 when all five hold a weapon. */
    int firstFreeSlot() { return slotOf(null); }
    int freeSlot() { return firstFreeSlot(); }

    /** The stashed weapons in ordinal order. */
    Weapon[] stashSlots() {
        return Arrays.stream(Weapon.values()).filter(this::isStashed).toArray(Weapon[]::new);
    }

    /** The two weapons a hero (Hero ordinal) starts a run with; the elite pair opens at level 7. */
    static Weapon[] startingWeapons(int heroType, boolean elite) {
        return elite ? ELITE_WEAPONS[Math.floorMod(heroType, ELITE_WEAPONS.length)].clone()
                     : new Weapon[] {Weapon.RIFLE, Weapon.SHOTGUN};
    }

    static Weapon[] weaponsFor(int heroType, boolean elite) { return startingWeapons(heroType, elite); }

    /** By Hero ordinal: Brokk, Hilda, Ulf, Sigrun, Loki, Skadi, Freyja. */
    private static final Weapon[][] ELITE_WEAPONS = {
        {Weapon.GREATAXE, Weapon.ROCKET},
        {Weapon.SNIPER, Weapon.BIFROST},
        {Weapon.TWINAXES, Weapon.SHOTGUN},
        {Weapon.FORCE, Weapon.RUNEMINE},
        {Weapon.DRAUPNIR, Weapon.SEED},
        {Weapon.FROST, Weapon.SNIPER},
        {Weapon.SEED, Weapon.MJOLNIR},
    };

    // The whole hero as the host sends it to its player (BattleSync STATE_FULL), and its items by id
    /** The ordinals of the items held, for the run's snapshot. */
    int[] itemIds() {
        int[] ids = new int[itemCounts.length];
        int n = 0;
        for (int i = 0; i < itemCounts.length; i++) if (itemCounts[i] > 0) ids[n++] = i;
        return Arrays.copyOf(ids, n);
    }

    void writeTo(org.example.portmap.PacketCodec.PacketWriter w) {
        w.writeUtf(name).writeByte(heroType).writeByte(level).writeByte(rank).writeInt(perks).writeInt(giftMask).writeLong(talents);
        w.writeInt(silver).writeInt(silverEarned).writeLong(stashMask);
        for (Weapon weapon : weapons) w.writeByte(weapon == null ? -1 : weapon.ordinal());
        for (int i = 0; i < weaponTiers.length; i++) w.writeByte(weaponTiers[i]).writeInt(weaponInvested[i]).writeByte(realmCounts[i]);
        for (int level : slotLevels) w.writeInt(level);
        for (int i = 0; i < itemCounts.length; i++) w.writeShort(itemCounts[i]).writeInt(itemValues[i]);
        for (int i = 0; i < offers.length; i++) {
            CardOffer offer = offers[i];
            w.writeByte(offer == null ? -1 : offer.kind()).writeShort(offer == null ? 0 : offer.index())
                    .writeInt(offer == null ? 0 : offer.price()).writeBoolean(locked[i]);
        }
        w.writeBoolean(ready).writeBoolean(down).writeByte(extraLives).writeByte(forgeCount)
                .writeByte(freeReforges).writeByte(freeLocks).writeByte(freeRerolls).writeByte(rerollsUsed);
    }

    void readFrom(org.example.portmap.PacketCodec.PacketReader r) {
        name = r.readUtf();
        heroType = r.readByte();
        level = r.readUnsignedByte();
        rank = r.readUnsignedByte();
        perks = r.readInt();
        giftMask = r.readInt();
        talents = r.readLong();
        silver = r.readInt();
        silverEarned = r.readInt();
        stashMask = r.readLong();
        Weapon[] all = Weapon.values();
        for (int i = 0; i < SLOTS; i++) {
            int ordinal = r.readByte();
            weapons[i] = ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
        }
        for (int i = 0; i < weaponTiers.length; i++) {
            weaponTiers[i] = r.readUnsignedByte();
            weaponInvested[i] = r.readInt();
            realmCounts[i] = r.readUnsignedByte();
        }
        for (int i = 0; i < SLOTS; i++) slotLevels[i] = r.readInt();
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = r.readShort();
            itemValues[i] = r.readInt();
        }
        for (int i = 0; i < offers.length; i++) {
            int kind = r.readByte();
            int index = r.readShort();
            int price = r.readInt();
            offers[i] = kind < 0 ? null : new CardOffer(kind, index, price);
            locked[i] = r.readBoolean();
        }
        ready = r.readBoolean();
        down = r.readBoolean();
        extraLives = r.readUnsignedByte();
        forgeCount = r.readUnsignedByte();
        freeReforges = r.readUnsignedByte();
        freeLocks = r.readUnsignedByte();
        freeRerolls = r.readUnsignedByte();
        rerollsUsed = r.readUnsignedByte();
    }

    // The match controller's marks on a bot's hero
    /** The hero was handed to the run's silver orbs (alerted) and its kills were already counted. */
    boolean alerted, counted;
}
