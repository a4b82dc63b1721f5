/*
 * Checks BotSkill's two lookups: parse, with a fallback for anything unrecognised, and fromIndex,
 * which clamps.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The bot skill level that a lobby setting or the cragnarok.botSkill switch picks. */
class BotSkillTest {

    @Test
    void parsesNameOrOrdinalAndFallsBackOtherwise() {
        // Spaces around the name are trimmed and its case is ignored.
        assertSame(BotSkill.HARD, BotSkill.parse(" hard ", BotSkill.EASY));
        assertSame(BotSkill.HARD, BotSkill.parse("2", BotSkill.EASY));
        // A name not in the list and a null both give back the fallback passed in.
        assertSame(BotSkill.NORMAL, BotSkill.parse("brutal", BotSkill.NORMAL));
        assertSame(BotSkill.NORMAL, BotSkill.parse(null, BotSkill.NORMAL));
    }

    @Test
    void storedIndexOutsideTheListClamps() {
        assertSame(BotSkill.EASY, BotSkill.fromIndex(-1));
        // Index 7 gives the last skill, EINHERJER, and -1 gives the first.
        assertSame(BotSkill.EINHERJER, BotSkill.fromIndex(7));
    }
}
