/*
 * Tests three server rules in isolation: the message flood limit as a token bucket fed explicit
 * millisecond times, the bad-word filter and its sanitizer, and a profile saved and reloaded
 * through the SQLite store.
 */
package org.example.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import org.example.game.Profile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @Test
    void floodLimitSpendsTheBurstThenRefillsAtItsRate() {
        TokenBucket bucket = new TokenBucket(Client.MESSAGE_RATE, Client.MESSAGE_BURST, 1000);
        for (int i = 0; i < Client.MESSAGE_BURST; i++) assertTrue(bucket.tryConsume(1, 1000));
        assertFalse(bucket.tryConsume(1, 1000));
        assertFalse(bucket.tryConsume(1, 1050));      // half a token after 50 ms
        // By 1100 ms, 100 ms after the bucket emptied, a whole token has refilled.
        assertTrue(bucket.tryConsume(1, 1100));
        assertFalse(bucket.tryConsume(1, 900));       // a clock going back adds nothing
        // After a long gap the refill stops at the burst size, so the bucket reports full.
        assertTrue(bucket.isFull(100_000));
    }

    @Test
    void wordFilterCatchesWordStartsOnly() {
        WordFilter filter = new WordFilter(WordFilter.DEFAULT_WORDS);
        assertTrue(filter.containsBadWord("ShitStorm"));
        assertTrue(filter.containsBadWord("x FUCKER"));
        assertFalse(filter.containsBadWord("Scunthorpe"));
        assertFalse(filter.containsBadWord("Astrid"));
        // The tab becomes a space and the zero-width character does not split the word, so the
        // whole word turns into three stars.
        assertEquals("hi *** you", filter.sanitize("hi\tfuck\u200Bing you", 40));
        // Leading spaces are dropped before the text is cut to the three-character limit.
        assertEquals("abc", filter.sanitize("  abcdef", 3));
        // Lines starting with # and blank lines add no words, so this filter matches nothing.
        assertFalse(new WordFilter(List.of("# only a comment", " ")).containsBadWord("fuck"));
    }

    @Test
    void profileRoundTripThroughSqlite(@TempDir Path dir) throws IOException {
        Profile profile = new Profile();
        profile.profileId = "p1";
        profile.keyHash = "k1";
        profile.name = "Sigrun";
        profile.created = 5;
        profile.recordMatch(true, 12, 3, 900, 7, true, 2, 20_000);
        profile.addCharacterXp(3, 5000);
        Path file = dir.resolve("nested/test.db");
        // The nested parent folder does not exist yet, so open has to create it.
        SqliteStore store = SqliteStore.open(file, line -> {});
        store.saveProfiles(List.of(profile));
        store.close();

        // A new store on the same file proves the profile was written to disk.
        store = SqliteStore.open(file, line -> {});
        try {
            List<Profile> loaded = store.loadProfiles();
            assertEquals(1, loaded.size());
            assertEquals(profile.toProperties(), loaded.get(0).toProperties());
            assertEquals(20260925120000L, store.getSchemaVersion());
        } finally {
            store.close();
        }
    }
}
