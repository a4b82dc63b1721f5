package org.example.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.example.Localization;

/** Team assignment plus the per-theme team colors, light factors and names.
 *
 *  Assignment is balanced (sorted, shuffled, dealt in alternation) and depends only
 *  on the given random source and the player ids. */
final class Teams {

    static final int NONE = -1;
    static final int FIRST = 0;
    static final int SECOND = 1;
    static final int THIRD = 2;

    /**
     * The four theme tables are indexed [themeIndex][team] and share row order, so themeIndex must
     * stay within 0..2 and a new theme needs a row in each.
     */
    private static final int[][] TEAM_COLORS = {
            {0x4aa8ff, 0xff6a3a},  // blue/red
            {0xffcf5a, 0x7dff9a},  // gold/green
            {0x7ad8ff, 0xff8a4a},  // blue/red
    };
    private static final float[][][] TEAM_LIGHT_FACTORS = {
            {{0.62f, 0.86f, 1.35f}, {1.35f, 0.72f, 0.52f}},
            {{1.25f, 1.10f, 0.60f}, {0.62f, 1.18f, 0.78f}},
            {{0.66f, 0.95f, 1.30f}, {1.30f, 0.80f, 0.55f}},
    };
    private static final String[][] TEAM_KEYS = {
            {"team.asen", "team.jotnar"},
            {"team.einherjer", "team.draugr"},
            {"team.defenders", "team.attackers"},
    };
    private static final String[][] TEAM_COLOR_KEYS = {
            {"team.color.blue", "team.color.red"},
            {"team.color.gold", "team.color.green"},
            {"team.color.blue", "team.color.red"},
    };

    final Map<Integer, Integer> teamByPlayer = new TreeMap<>();
    /** The same map under the name the modes read it by. */
    final Map<Integer, Integer> assignments = teamByPlayer;
    /** Whether teams are in effect. */
    boolean active;
    /** Color/name theme for the current match. */
    int themeIndex = 0;

    /**
     * While teams are inactive, every player reads as NONE, even with assignments still stored.
     */
    int teamOf(int player) {
        return active ? teamByPlayer.getOrDefault(player, NONE) : NONE;
    }

    boolean areAllies(int a, int b) { return sameTeam(a, b); }
    boolean areAllied(int a, int b) { return sameTeam(a, b); }

    boolean sameTeam(int a, int b) {
        // A player is never its own teammate, and negative ids never share a team.
        if (!active || a < 0 || b < 0 || a == b) return false;
        int teamA = teamOf(a);
        return teamA != NONE && teamA == teamOf(b);
    }

    /**
     * Counts stored assignments whether or not teams are active.
     */
    int countOnTeam(int team) { return countTeam(team); }

    int countTeam(int team) {
        int count = 0;
        for (int assigned : teamByPlayer.values()) if (assigned == team) count++;
        return count;
    }

    /** A player's team colour while teams are in effect and it has a team, else the fallback. */
    int colorFor(int player, int fallback) {
        int team = teamOf(player);
        return team == NONE ? fallback : getColor(team);
    }

    int teamColor(int team) { return getColor(team); }
    int colorOf(int team) { return getColor(team); }

    int getColor(int team) {
        // NONE and any value outside FIRST..SECOND get the neutral fallback color.
        return team >= FIRST && team <= SECOND ? TEAM_COLORS[themeIndex][team] : 0xe6c68a;
    }

    float[] getLightFactors(int team) {
        // Clamping maps NONE to FIRST's values and values above SECOND to SECOND's.
        return TEAM_LIGHT_FACTORS[themeIndex][Math.clamp(team, FIRST, SECOND)];
    }

    String teamName(int team) { return getTeamName(team); }
    String teamLabel(int team) { return getTeamName(team); }

    String getTeamName(int team) {
        return Localization.translate(TEAM_KEYS[themeIndex][Math.clamp(team, FIRST, SECOND)]);
    }

    /** Locale key of a team's short name. */
    String getTeamKey(int team) {
        return TEAM_KEYS[themeIndex][Math.clamp(team, FIRST, SECOND)];
    }

    String getColorName(int team) {
        return Localization.translate(TEAM_COLOR_KEYS[themeIndex][Math.clamp(team, FIRST, SECOND)]);
    }

    void clear() { teamByPlayer.clear(); }

    /** Balanced assignment: sorted, shuffled with the given RNG, dealt in alternation;
     *  which team starts is randomized. */
    void assignTeams(List<Integer> players, Random rng) {
        teamByPlayer.clear();
        List<Integer> ids = new ArrayList<>(players);
        // Sorting before the shuffle makes the result depend on the set of ids and the RNG state,
        // not on the list's order.
        Collections.sort(ids);
        Collections.shuffle(ids, rng);
        // Drawn after the shuffle, so the sequence of RNG calls must stay fixed for a seed to
        // reproduce teams. Team sizes differ by at most one: with 5 players and first = 1, teams
        // go 1,0,1,0,1.
        int first = rng.nextInt(2);
        for (int i = 0; i < ids.size(); i++) {
            // A duplicate id keeps only its later slot, which can unbalance the counts.
            teamByPlayer.put(ids.get(i), (first + i) & 1);
        }
    }

    /** The team with fewer members; on a tie, the team with the smaller value in the array. */
    int winner(int[] unlockLevels) {
        int countA = countTeam(FIRST), countB = countTeam(SECOND);
        if (countA != countB) return countA < countB ? FIRST : SECOND;
        // Needs at least two entries; an equal value favors FIRST.
        return unlockLevels[FIRST] <= unlockLevels[SECOND] ? FIRST : SECOND;
    }

    /** The team leading by at least two members, else NONE. */
    int dominantTeam() {
        int countA = countTeam(FIRST), countB = countTeam(SECOND);
        // Example: 5 against 3 gives FIRST; 4 against 3 gives NONE.
        return countA - countB >= 2 ? FIRST : countB - countA >= 2 ? SECOND : NONE;
    }

    /** Drops assignments of players not in the given set. */
    void retainPlayers(Set<Integer> players) {
        // Removing through the keySet view removes the map entries.
        teamByPlayer.keySet().retainAll(players);
    }
}
