/*
 * Fills the match state with made-up leaderboard and rank-change data so the ranks screens can be
 * shown without a server. Both entry points first call createRankState, which puts a level-12
 * profile under the local player's name into game.online and opens the ranks menu.
 * populateSeasonRanks then sets a 30-entry season, and setupSampleRank sets rank records and a
 * rank curve chosen by a system property.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.game.Profile;
import org.example.game.Ranks;

final class RankSamples {

    private RankSamples() {}

    private static final String[] playerNames = {
            "Brynhild", "Eirik the Red", "Astrid", "Ragnar", "Freydis",
            "Leif", "Sigrid", "Ivar", "Gunnhild", "Thorfinn",
            "Solveig", "Harald", "Ingrid", "Bjorn", "Ylva",
            "Egil", "Torvi", "Halfdan", "Runa", "Ketil",
            "Hervor", "Orm", "Thyra", "Ulfar", "Aslaug",
            "Knut", "Gudrun", "Sven", "Hild", "Arne"
    };

    /**
     * Puts a sample profile into the lobby client and opens the GUI on it.
     */
    private static MatchState createRankState(Game game) {
        // Needs game.online to exist already; the profile is written into it in place.
        MatchState state = game.online;
        state.profile = new Profile();
        state.profile.name = game.settings.playerName;
        state.profile.level = 12;
        game.menu.openRanks();
        return state;
    }

    static void populateSeasonRanks(Game game) {
        MatchState state = createRankState(game);
        // Reset after opening so the panel follows the season set below and replays its entrance.
        game.menu.rankPanel.reset();
        List<MatchState.RankEntry> entries = new ArrayList<>();
        int rating = 2140;
        // Ratings fall by 18 + (i × 13 mod 23) per row and matches are 40 + (i × 37 mod 90). For i
        // = 1 that gives a 31-point drop after the row, 77 matches and 77 × 59 / 100 = 45 wins.
        for (int i = 0; i < playerNames.length; i++) {
            String name = i == 11 ? game.settings.playerName : playerNames[i];
            int matches = 40 + i * 37 % 90;
            int wins = matches * (60 - i) / 100;
            entries.add(new MatchState.RankEntry(name, rating,
                    Ranks.rankFor(rating, matches), (i * 7 + 3) % Hero.ALL.length, matches, wins));
            rating -= 18 + i * 13 % 23;
        }
        // The local player's row at index 11 supplies the season summary, so the card and the list
        // agree; 12 is that row's one-based place.
        MatchState.RankEntry self = entries.get(11);
        state.season = new MatchState.Season(3, 3, 42, entries, 12,
                self.rating(), self.rank(), self.matches(), self.wins());
    }

    static void setupSampleRank(Game game) {
        MatchState state = createRankState(game);
        state.rankRecords.add(new MatchState.RankRecord(1, "Brynhild", 20, 1, 0, 1912, 4, 60));
        state.rankRecords.add(new MatchState.RankRecord(2, game.settings.playerName, 12, 0, 0, 1530, 2, 22));
        state.rankRecords.add(new MatchState.RankRecord(3, "Eirik the Red", 9, 2, 0, 1405, 1, 14));
        state.rankRecords.add(new MatchState.RankRecord(4, "Loki", 3, 3, 0, 1500, -1, 2));
        state.rankEnabled = true;
        // The property chooses among named curves; "up" is used when it is unset, and the default
        // branch catches any other value.
        state.curve = switch (System.getProperty("cragnarok.rankSample", "up")) {
            case "placed" -> new MatchState.RankCurve(3, 1561, 1604, -1, 2, 5, 3, 31, true);
            case "down" -> new MatchState.RankCurve(3, 1508, 1491, 2, 1, 30, 11, 58, true);
            case "plain" -> new MatchState.RankCurve(3, 1512, 1530, 2, 2, 22, 9, 12, true);
            case "placement" -> new MatchState.RankCurve(3, 1500, 1662, -1, -1, 1, 1, -1, true);
            case "capped" -> new MatchState.RankCurve(3, 1530, 1530, 2, 2, 22, 9, 12, false);
            default -> new MatchState.RankCurve(3, 1638, 1656, 2, 3, 41, 20, 7, true);
        };
        state.panelY = game.cameraY + 0.8f;
    }
}
