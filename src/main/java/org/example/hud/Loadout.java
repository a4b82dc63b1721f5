/*
 * Static helpers for the weapon loadout, a five-entry array holding up to four weapons plus the
 * grapple. Edited arrays are kept free of duplicates and sorted by position in ALL_WEAPONS, with
 * nulls at the end. parseLoadout and parseWeapons turn comma-separated names from the settings or
 * a system property into such arrays, toCsv writes one back and toggleWeapon edits one in place.
 * slotOf, nextInSlot and cycleWeapon map weapons onto number-row keys and stepping. loadLoadout
 * copies the result into game.loadout and repairs the selected weapon; reloadLoadout also tells
 * the game about a switch made outside the menu.
 */
package org.example.hud;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.example.hud.Game.GameState;
import org.example.hud.Game.Weapon;

final class Loadout
{
    static final int MAX_WEAPON_SLOTS = 4;
    /**
     * One entry beyond the four weapon slots, reserved for the grapple.
     */
    static final int LOADOUT_SIZE = MAX_WEAPON_SLOTS + 1;

    /**
     * Canonical order used for sorting, slot listings and cycling; GRAPPLE is listed last so it
     * always sorts to the end of a loadout.
     */
    static final Weapon[] ALL_WEAPONS =
    {
        Weapon.RIFLE, Weapon.DRAUPNIR, Weapon.TWINAXES, Weapon.GREATAXE,
        Weapon.SHOTGUN, Weapon.SURTR, Weapon.FROST, Weapon.HORN,
        Weapon.ROCKET, Weapon.RUNEMINE, Weapon.SEED, Weapon.STONE,
        Weapon.SNIPER,
        Weapon.BIFROST, Weapon.MJOLNIR, Weapon.FORCE,
        Weapon.GRAPPLE
    };

    private Loadout()
    {
    }

    // Number-row slot of a weapon; the grapple always sits on 5.
    static int slotOf(final Weapon weapon)
    {
        // The default case covers SNIPER, BIFROST, MJOLNIR and FORCE, and also any enum constant
        // not listed here, such as CHAIN.
        switch (weapon)
        {
            case RIFLE:
            case DRAUPNIR:
            case TWINAXES:
            case GREATAXE:
            {
                return 1;
            }
            case SHOTGUN:
            case SURTR:
            case FROST:
            case HORN:
            {
                return 2;
            }
            case ROCKET:
            case RUNEMINE:
            case SEED:
            case STONE:
            {
                return 3;
            }
            case GRAPPLE:
            {
                return 5;
            }
            default:
            {
                return 4;
            }
        }
    }

    static int orderOf(final Weapon weapon)
    {
        /* Position in ALL_WEAPONS; weapons not listed there sort after it. */
        for (int i = 0; i < ALL_WEAPONS.length; i++)
        {
            if (ALL_WEAPONS[i] == weapon)
            {
                return i;
            }
        }
        // Adding the ordinal keeps unlisted weapons after every listed one and still distinct from
        // each other.
        return ALL_WEAPONS.length + weapon.ordinal();
    }

    /* Anything but the chain can sit in a loadout. */
    static boolean isEquippable(final Weapon weapon)
    {
        return weapon != null && weapon != Weapon.CHAIN;
    }

    /**
     * The first pass counts so the array can be exact; the second fills it in ALL_WEAPONS order.
     * Slot 4 gives SNIPER, BIFROST, MJOLNIR, FORCE; a slot no weapon maps to gives an empty array.
     */
    static Weapon[] weaponsInSlot(final int slot)
    {
        int count = 0;
        for (final Weapon w : ALL_WEAPONS)
        {
            if (slotOf(w) == slot)
            {
                count++;
            }
        }
        final Weapon[] result = new Weapon[count];
        int k = 0;
        for (final Weapon w : ALL_WEAPONS)
        {
            if (slotOf(w) == slot)
            {
                result[k++] = w;
            }
        }
        return result;
    }

    /* Drops nulls and duplicates, keeps at most LOADOUT_SIZE entries and sorts them by
       orderOf, so the grapple ends up last. Unused entries are null. */
    static Weapon[] sortedUnique(final Weapon[] fillOrder)
    {
        final Weapon[] out = new Weapon[LOADOUT_SIZE];
        int count = 0;
        for (final Weapon w : fillOrder)
        {
            // Once five distinct weapons are kept, later entries are skipped, so which weapons
            // survive depends on input order, not on orderOf.
            if (w != null && count < out.length)
            {
                boolean dup = false;
                for (int k = 0; k < count; k++)
                {
                    dup |= (out[k] == w);
                }
                if (!dup)
                {
                    out[count++] = w;
                }
            }
        }
        Arrays.sort(out, 0, count, Comparator.comparingInt(Loadout::orderOf));
        return out;
    }

    /**
     * Returns 0, the same as a match at the first position, when the weapon is absent.
     */
    static int indexOf(final Weapon[] loadout, final Weapon weapon)
    {
        for (int i = 0; i < loadout.length; i++)
        {
            if (loadout[i] == weapon)
            {
                return i;
            }
        }
        return 0;
    }

    static boolean contains(final Weapon[] loadout, final Weapon weapon)
    {
        for (final Weapon w : loadout)
        {
            if (w == weapon)
            {
                return true;
            }
        }
        return false;
    }

    /* Weapons in the loadout, not counting the grapple. */
    static int countEquipped(final Weapon[] loadout)
    {
        int count = 0;
        for (final Weapon w : loadout)
        {
            if (w != null && w != Weapon.GRAPPLE)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks ALL_WEAPONS restricted to this slot and to weapons in the loadout, remembering the
     * first such weapon and the one after current. Example: RIFLE and TWINAXES equipped, slot 1,
     * current TWINAXES gives no next, so RIFLE.
     */
    static Weapon nextInSlot(final Weapon[] loadout, final Weapon current, final int slot)
    {
        Weapon first = null;
        Weapon next = null;
        boolean passedCurrent = false;
        for (final Weapon w : ALL_WEAPONS)
        {
            if (slotOf(w) != slot || !contains(loadout, w))
            {
                continue;
            }
            if (first == null)
            {
                first = w;
            }
            if (passedCurrent && next == null)
            {
                next = w;
            }
            if (w == current)
            {
                passedCurrent = true;
            }
        }

        if (first == null)
        {
            // No equipped weapon in this slot, so the selection stays as it was.
            return current;
        }
        if (current != null && slotOf(current) == slot)
        {
            return next != null ? next : first;
        }
        return first;
    }

    /**
     * Steps through the equipped weapons in canonical order, wrapping around. A current
     * weapon that isn't equipped gives the first one.
     */
    static Weapon cycleWeapon(final Weapon[] loadout, final Weapon current, final int delta)
    {
        // sortedUnique puts nulls after all weapons, so the count of leading non-nulls is the
        // number of choices.
        final Weapon[] options = sortedUnique(loadout);
        int count = 0;
        while (count < options.length && options[count] != null)
        {
            count++;
        }
        if (count == 0)
        {
            return current;
        }

        int currentIndex = -1;
        for (int k = 0; k < count; k++)
        {
            if (options[k] == current)
            {
                currentIndex = k;
            }
        }
        if (currentIndex < 0)
        {
            return options[0];
        }
        // Only the sign of delta matters, and floorMod wraps backwards. Example: three options,
        // index 0, delta -5 gives option 2.
        return options[Math.floorMod(currentIndex + Integer.signum(delta), count)];
    }

    /* Reads the saved loadout: up to four weapons, then the grapple. Blank or unusable
       input gives the default loadout. */
    static Weapon[] parseLoadout(final String csv)
    {
        if (csv == null || csv.isBlank())
        {
            return DEFAULT_LOADOUT.clone();
        }
        // The grapple is never taken from the text; it is appended after the weapons instead.
        // Example: "sniper, rifle,bogus,GRAPPLE" becomes RIFLE, SNIPER, GRAPPLE, null, null.
        final Weapon[] chosen = new Weapon[LOADOUT_SIZE];
        int count = 0;
        for (final String token : csv.split(","))
        {
            final Weapon weapon = parseWeapon(token);
            if (isEquippable(weapon) && weapon != Weapon.GRAPPLE && !contains(chosen, weapon) && count < MAX_WEAPON_SLOTS)
            {
                chosen[count++] = weapon;
            }
        }
        if (count == 0)
        {
            return DEFAULT_LOADOUT.clone();
        }
        // count is at most MAX_WEAPON_SLOTS here, so index 4 is the furthest the grapple can land.
        chosen[count] = Weapon.GRAPPLE;
        return sortedUnique(chosen);
    }

    static final String DEFAULT_LOADOUT_CSV = "RIFLE,SHOTGUN,ROCKET,SNIPER,GRAPPLE";
    /**
     * Holds RIFLE, SHOTGUN, GRAPPLE and two nulls; callers receive clones so edits never reach it.
     * ALL_WEAPONS is declared earlier, so it is already set when this initializer sorts.
     */
    static final Weapon[] DEFAULT_LOADOUT = sortedUnique(new Weapon[] {
        Weapon.RIFLE, Weapon.SHOTGUN, Weapon.GRAPPLE
    });

    /**
     * Reads a loadout as written: up to five entries, the grapple only where it is listed,
     * and no sorting.
     */
    static Weapon[] parseWeapons(final String csv)
    {
        // Unlike parseLoadout, the grapple counts as one of the five entries and is kept only if
        // listed, and order is left as written.
        final Weapon[] result = new Weapon[LOADOUT_SIZE];
        int count = 0;
        for (final String token : csv.split(","))
        {
            final Weapon weapon = parseWeapon(token);
            if (isEquippable(weapon) && !contains(result, weapon) && count < result.length)
            {
                result[count++] = weapon;
            }
        }
        return count == 0 ? DEFAULT_LOADOUT.clone() : result;
    }

    private static Weapon parseWeapon(final String name)
    {
        try
        {
            // Trimming and upper-casing with Locale.ROOT lets names like " rifle" match regardless
            // of the default locale; unknown names throw and become null.
            return Weapon.valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
        catch (final Exception ignored)
        {
            return null;
        }
    }

    static String toCsv(final Weapon[] loadout)
    {
        final StringBuilder out = new StringBuilder();
        // The text is deduplicated, sorted and capped at five names, with empty entries skipped.
        for (final Weapon weapon : sortedUnique(loadout))
        {
            if (weapon != null)
            {
                out.append(out.isEmpty() ? "" : ",").append(weapon.name());
            }
        }
        return out.toString();
    }

    /**
     * Returns whether the loadout changed. Removing the last weapon is refused, a free entry takes
     * a new weapon, and a full loadout swaps out a weapon of the same slot. Example: RIFLE,
     * SHOTGUN, ROCKET, SNIPER, GRAPPLE plus FROST (slot 2) gives RIFLE, FROST, ROCKET, SNIPER,
     * GRAPPLE.
     */
    static boolean toggleWeapon(final Weapon[] loadout, final Weapon weapon)
    {
        if (!isEquippable(weapon) || weapon == Weapon.GRAPPLE)
        {
            return false;
        }
        int at = -1;
        for (int i = 0; i < loadout.length; i++)
        {
            if (loadout[i] == weapon)
            {
                at = i;
            }
        }
        if (at >= 0)
        {
            if (countEquipped(loadout) <= 1)
            {
                return false;
            }
            loadout[at] = null;
        }
        else if (countEquipped(loadout) < MAX_WEAPON_SLOTS)
        {
            for (int i = 0; i < loadout.length; i++)
            {
                if (loadout[i] == null)
                {
                    loadout[i] = weapon;
                    break;
                }
            }
        }
        else
        {
            /* The loadout is full: the new weapon replaces the equipped one that shares
               its slot. */
            int slotted = -1;
            for (int i = 0; i < loadout.length; i++)
            {
                if (loadout[i] != null && loadout[i] != Weapon.GRAPPLE
                    && slotOf(loadout[i]) == slotOf(weapon))
                {
                    // When several equipped weapons share the slot, the last one in the array is
                    // replaced.
                    slotted = i;
                }
            }
            if (slotted < 0)
            {
                return false;
            }
            loadout[slotted] = weapon;
        }
        // The sorted result is copied back into the caller's array rather than returned, so
        // holders of that array see the change.
        System.arraycopy(sortedUnique(loadout), 0, loadout, 0, loadout.length);
        return true;
    }

    /* The cragnarok.loadout system property, when set, overrides the loadout from the
       settings. If the selected weapon is no longer equipped, the first one is selected. */
    static void loadLoadout(final Game game)
    {
        final String csv = System.getProperty("cragnarok.loadout");
        // The property goes through parseWeapons, so the grapple is present only if it is listed
        // there.
        final Weapon[] parsed = csv != null ? parseWeapons(csv) : parseLoadout(game.settings.loadout);
        // Sorted again because parseWeapons keeps the written order.
        System.arraycopy(sortedUnique(parsed), 0, game.loadout, 0, LOADOUT_SIZE);
        if (!contains(game.loadout, game.selectedWeapon))
        {
            game.selectedWeapon = game.loadout[0];
        }
    }

    static void reloadLoadout(final Game game)
    {
        final Weapon previous = game.selectedWeapon;
        loadLoadout(game);
        // The game is notified only when the selection really changed and play is not in the menu.
        if (game.selectedWeapon != previous && game.state != GameState.MENU)
        {
            game.onWeaponSwitched(previous);
        }
    }
}
