package org.example.hud;

import java.util.HashSet;
import java.util.Set;

/**
 * The run's bounties: an enemy with a price on its head takes a quarter more damage from the
 * heroes. The run saves the claimed count before its reward updates and puts it back after them.
 */
final class Bounties {
    /** Enemies with a bounty on them. */
    final Set<Enemy> marked = new HashSet<>();
    /** Bounties claimed in this run. */
    int claimed;

    float damageMultiplier(Building hero, Enemy enemy) {
        return hero != null && enemy != null && marked.contains(enemy) ? 1.25f : 1f;
    }

    int save() {
        return claimed;
    }

    void restore(int saved) {
        claimed = saved;
    }
}
