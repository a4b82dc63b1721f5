package org.example.hud;

import java.util.Locale;
import org.example.Localization;

/**
 * The achievement catalogue plus its evaluation: every gameplay event funnels through
 * {@link #recordEvent}, feeding a lifetime counter or a personal-best record, after which the
 * catalogue is checked. Nothing is counted while cheats are blocked from earning achievements.
 */
final class AchievementTracker {

    /** Event codes fed into the tracker; {@code a} is the event's argument. */
    static final int KILL = 0;             // a = Game.Weapon.ordinal() (or 64+ code) — feeds kills + kills-by-weapon
    static final int HEAD_KILL = 1;
    static final int AIR_KILL = 2;
    static final int LONG_KILL = 3;        // a = metres — LONGEST KILL record + GUNGNIR
    static final int MULTI = 4;            // a = multi count — BEST MULTI record + THUNDER3/CARNAGE5
    static final int STREAK = 5;           // a = streak length — BEST STREAK record + BERSERKER
    static final int ODIN_THROW = 6;
    static final int ULT_MULTI = 7;
    static final int GOBLIN_PUNCH = 8;
    static final int GLORY = 9;
    static final int PARRY = 10;
    static final int BOSS = 11;            // a = BossType.ordinal()
    static final int FASTEST_BOSS = 12;    // a = tenths of seconds - FASTEST BOSS record + SLEIPNIR
    static final int WEAPONS_IN_MATCH = 13;// a = distinct weapons this match — VOLUND
    static final int EMOTE = 14;
    static final int PHOTO = 15;
    static final int SPECTATE = 16;        // a = seconds — HEIMDALL
    static final int RAGNAROK = 17;
    static final int WAVE = 18;            // a = wave reached — BEST WAVE record + SHIELD WALL
    static final int RUN_WIN = 19;         // a = level — VALHALLA + WRATH (win at level 3 or above)
    static final int PVP_WIN = 20;
    static final int FLAWLESS = 21;        // BALDR
    static final int MATCH = 22;
    static final int WORLD = 23;           // a = world code — bit in the worlds bitmask
    static final int DEATH = 24;
    static final int DAMAGE = 25;          // a = damage dealt — YMIR running counter
    static final int MISSION_WIN = 26;     // a = realm ordinal in the low byte | REALM_FLAG
    static final int HERO_SET = 27;        // a = Hero.ordinal() — ALLFATHER bitmask merge
    static final int SIEGE_WIN = 28;

    /** Number of event codes. */
    static final int EVENT_LIMIT = 29;
    /** Set on a MISSION_WIN argument when the low byte names a realm to mark as cleared. */
    static final int REALM_FLAG = 0x100;

    /** The symbol drawn for an achievement. */
    enum Glyph { SKULL, AXE, EYE, FIST, WING, STONE, SPEAR, BOLT, FLAME, WOLF, SHIELD, CROWN,
                 RUNE, SWORDS, SUN, HAMMER, NOTE, CAMERA, HORN, TREE, MOUNTAIN, BOW, ANVIL,
                 BURST, CHEVRONS, DRAGON, HELM, GIANT }

    /** One achievement = an id (its {@code ach.<id>.name|.desc} localisation keys), a stats
     *  counter, a target (for the {@code *Mask} counters: the number of bits set), a glyph and a
     *  base colour. Target-parameterised ones (SOULS_100/1000) share the "kills" counter. */
    enum Achievement {
        // ── Combat / streaks ──
        FIRST_BLOOD    ("first_blood",    "kills",          1,     Glyph.AXE,      0xFF5A3A),
        SOULS_100      ("souls_100",      "kills",          100,   Glyph.SKULL,    0x9A7BFF),
        SOULS_1000     ("souls_1000",     "kills",          1000,  Glyph.SKULL,    0xFFC040), // gold
        HEIMDALL       ("heimdall",       "spectateSec",    60,    Glyph.EYE,      0x5AD0FF),
        GOBLINS        ("goblins",        "goblinPunch",    50,    Glyph.FIST,     0xFF8A2A),
        DEATH_ABOVE    ("death_above",    "airKills",       1,     Glyph.WING,     0x8FE0FF),
        ODINS_THROW    ("odins_throw",    "odinThrow",      1,     Glyph.STONE,    0x5DFFC8),
        MIMIR          ("mimir",          "headKills",      50,    Glyph.HELM,     0xFFD257),
        GUNGNIR        ("gungnir",        "longKill80",     1,     Glyph.SPEAR,    0xFF6AD5),
        THUNDER3       ("thunder3",       "bestMulti",      3,     Glyph.BOLT,     0xFFE040),
        CARNAGE5       ("carnage5",       "bestMulti",      5,     Glyph.BURST,    0xFF4A4A),
        JOTUNN         ("jotunn",         "boss.jotunn",    1,     Glyph.GIANT,    0x6AF4FF),
        FENRIR         ("fenrir",         "boss.fenrir",    1,     Glyph.WOLF,     0xFFD24A),
        SURTR          ("surtr",          "boss.surtr",     1,     Glyph.FLAME,    0xFF7A1E),
        NIDHOGG        ("nidhogg",        "boss.nidhogg",   1,     Glyph.DRAGON,   0x7DFF9A),
        SLEIPNIR       ("sleipnir",       "fastBoss",       1,     Glyph.CHEVRONS, 0xFFF08A),
        SHIELD_WALL    ("shield_wall",    "bestWave",       10,    Glyph.SHIELD,   0xE0A860),
        VALHALLA       ("valhalla",       "runWins",        1,     Glyph.CROWN,    0xFFD257),
        WRATH          ("wrath",          "wrathWins",      1,     Glyph.RUNE,     0xC47AFF),
        EINHERJER      ("einherjer",      "pvpWins",        1,     Glyph.SWORDS,   0xE8744A),
        BALDR          ("baldr",          "flawless",       1,     Glyph.SUN,      0xFFF0A0),
        THORS_HAND     ("thors_hand",     "kills.mjolnir",  50,    Glyph.HAMMER,   0x7AD8FF),
        TYR            ("tyr",            "parries",        25,    Glyph.SHIELD,   0x9AF0FF),
        VALKYRIE       ("valkyrie",       "glory",          25,    Glyph.WING,     0xFF9AD0),
        RAGNAROK       ("ragnarok",       "ragnarok",       1,     Glyph.BURST,    0xFF6A2A),
        SKALD          ("skald",          "emotes",         20,    Glyph.NOTE,     0x93E05C),
        BRAGI          ("bragi",          "photos",         1,     Glyph.CAMERA,   0x46E0FF),
        MEAD_HALL      ("mead_hall",      "matches",        25,    Glyph.HORN,     0xE3AE55),
        BERSERKER      ("berserker",      "bestStreak",      10,    Glyph.AXE,      0xD9573B),
        WANDERER       ("wanderer",       "worldsMask",      6,     Glyph.TREE,     0x7EE05A),
        YMIR           ("ymir",           "damage",          100000,Glyph.MOUNTAIN, 0xA8D0FF),
        BIFROST        ("bifrost",        "kills.bifrost",   25,    Glyph.BOW,      0xFF6AD5),
        VOLUND         ("volund",         "weaponsInMatch",  5,     Glyph.ANVIL,    0xFFAE3A),
        HEL            ("hel",            "deaths",          50,    Glyph.SKULL,    0x6AD0A0),
        GOTTERDAMMERUNG("gotterdammerung","ultMulti",        1,     Glyph.SUN,      0xFFB43A),
        ULLR           ("ullr",           "kills.sniper",    25,    Glyph.EYE,      0xFF3DF0),
        SAGA           ("saga",           "missionWins",     10,    Glyph.RUNE,     0x6AB8FF),
        /**
         * The target counts only non-secret realms, which matches MISSION_WIN never setting a mask
         * bit for a secret realm.
         */
        NINE_REALMS    ("nine_realms",    "realmsMask",      countVisible(),
                                                               Glyph.TREE,     0xFFD060),
        /**
         * One mask bit per Hero constant, so ALLFATHER needs every hero's bit set in heroesMask.
         */
        ALLFATHER      ("allfather",      "heroesMask",      Hero.values().length, Glyph.HELM, 0xE6C68A),
        SIEGEBREAKER   ("siegebreaker",   "siegeWins",       1,     Glyph.ANVIL,    0xE07A2A);

        final String id; final String counter; final long target; final Glyph glyph; final int color;
        Achievement(String id, String counter, long target, Glyph glyph, int color) {
            this.id = id; this.counter = counter; this.target = target; this.glyph = glyph; this.color = color;
        }
        String getTitle() { return Localization.translate("ach." + id + ".name"); }
        String getDescription() { return Localization.translate("ach." + id + ".desc", target); }
        /**
         * Any counter whose name ends in "Mask" is read as a bitmask, and its progress is the
         * number of bits set.
         */
        boolean isMask() { return counter.endsWith("Mask"); }
    }

    /** Hidden (secret) realms are excluded from the NINE_REALMS completion target. */
    static int countVisible() {
        int n = 0;
        for (Mission.Realm r : Mission.Realm.values()) if (!r.secret) n++;
        return n;
    }

    /** The live game. */
    private final Game game;
    /** The counters/records store. */
    final StatsStore stats;
    /** The unlock pop-up queue (filled by {@link #unlock}). */
    final AchievementNotifier notifier;

    AchievementTracker(Game game, StatsStore stats) {
        this.game = game;
        this.stats = stats;
        this.notifier = new AchievementNotifier(game);
    }

    /** Clamped progress of one achievement (mask counters read as bits set). */
    long getProgress(Achievement a) { return Math.min(a.isMask() ? Long.bitCount(stats.get(a.counter)) : stats.get(a.counter), a.target); }

    /** Number of unlocked achievements. */
    int countUnlocked() { int n = 0; for (Achievement a : Achievement.values()) if (stats.isUnlocked(a.id)) n++; return n; }

    /** Count one gameplay event and re-check the catalogue. Records get the row's
     *  {@link RecordType#lower} direction + a wall-clock timestamp. */
    void recordEvent(int type, int a) {
        // The blocked check comes before the switch, so while cheats are blocked no counter,
        // record or unlock moves at all.
        if (game.cheats.isBlocked()) return; // cheats never earn achievements
        switch (type) {
            case KILL: {
                stats.add("kills", 1);
                String wep = weaponKey(a);
                // An unmapped weapon code still counts toward total kills but toward no per-weapon
                // counter.
                if (wep != null) stats.add("kills." + wep, 1);
            } break;
            case HEAD_KILL:     stats.add("headKills", 1); break;
            case AIR_KILL:      stats.add("airKills", 1); break;
            case LONG_KILL:     recordBest(RecordType.LONGEST_KILL, a);
                // A single kill at 80 m or more is enough for GUNGNIR; the record gets every
                // positive distance.
                if (a >= 80) stats.add("longKill80", 1);
                break;
            // The keepMax counter drives THUNDER3/CARNAGE5, while the record is kept separately
            // and skips values of 0 or less.
            case MULTI:         stats.keepMax("bestMulti", a); recordBest(RecordType.BEST_MULTI, a); break;
            case STREAK:        stats.keepMax("bestStreak", a); recordBest(RecordType.BEST_STREAK, a); break;
            case ODIN_THROW:    stats.add("odinThrow", 1); break;
            case ULT_MULTI:     stats.add("ultMulti", 1); break;
            case GOBLIN_PUNCH:  stats.add("goblinPunch", 1); break;
            case GLORY:         stats.add("glory", 1); break;
            case PARRY:         stats.add("parries", 1); break;
            case BOSS:          {
                    BossController.BossType[] bts = BossController.BossType.values();
                    // An out-of-range ordinal counts nothing, but the catalogue is still
                    // re-checked.
                    if (a >= 0 && a < bts.length) stats.add("boss." + bts[a].key, 1);
                } break; // a = BossType.ordinal()
            // The argument is in tenths of a second, so a = 452 records 45.2 s, and 600 tenths is
            // the 60-second line.
            case FASTEST_BOSS:  recordBest(RecordType.FASTEST_BOSS, a / 10.0);
                if (a < 600) stats.add("fastBoss", 1);                // SLEIPNIR: a boss down in under a minute
                break;
            case WEAPONS_IN_MATCH: stats.keepMax("weaponsInMatch", a); break; // VOLUND: keeps the max
            case EMOTE:         stats.add("emotes", 1); break;
            case PHOTO:         stats.add("photos", 1); break;
            case SPECTATE:      stats.add("spectateSec", a); break;
            case RAGNAROK:      stats.add("ragnarok", 1); break;
            case WAVE:          stats.keepMax("bestWave", a); recordBest(RecordType.BEST_WAVE, a); break;
            case RUN_WIN:       stats.add("runWins", 1);
                if (a >= 3) stats.add("wrathWins", 1); // WRATH = a win at level 3 or above
                break;
            case PVP_WIN:       stats.add("pvpWins", 1); break;
            case FLAWLESS:      stats.add("flawless", 1); break;
            case MATCH:         stats.add("matches", 1); break;
            case WORLD:         // a = world code: bitmask merge
                // Only bits 0..62 are accepted so that 1L << a stays within a long; other codes
                // are dropped.
                if (a >= 0 && a < 63) setMaskBit("worldsMask", a);
                break;
            case DEATH:         stats.add("deaths", 1); break;
            case DAMAGE:        stats.add("damage", a); break;
            case MISSION_WIN:   // a = realm ordinal | REALM_FLAG for realm clears
                stats.add("missionWins", 1);
                Mission.Realm[] realms = Mission.Realm.values();
                // Only the low byte carries the realm. a = 0x103 counts a win and marks realm 3,
                // while a = 3 counts the win and marks nothing.
                int mid = a & 0xFF;
                if ((a & REALM_FLAG) != 0 && mid < realms.length && !realms[mid].secret) // hidden realms stay out of the mask
                    setMaskBit("realmsMask", mid);
                break;
            case HERO_SET:      if (a >= 0 && a < 63) setMaskBit("heroesMask", a); break; // ALLFATHER: a = Hero.ordinal()
            case SIEGE_WIN:     stats.add("siegeWins", 1); break;
            // Unknown event codes return here and skip the unlock check.
            default:            return;
        }
        checkUnlocks();
    }

    /** Bit-mask counter helper (world codes, realm ordinals, hero ordinals): adds the bit once. */
    private void setMaskBit(String counter, int bit) {
        // The bit must be tested before adding. Adding an already set bit again would carry into
        // the next one, e.g. 0b100 + 0b100 = 0b1000.
        if ((stats.get(counter) & (1L << bit)) == 0) stats.add(counter, 1L << bit);
    }

    /** Map a Game.Weapon ordinal to its {@code kills.<x>} counter key; codes from 64 up map to
     *  the "melee" and "ultimate" keys, anything else to null. */
    static String weaponKey(int weaponOrdinal) {
        Game.Weapon[] ws = Game.Weapon.values();
        // The counter key is the constant name lowercased with Locale.ROOT, so it does not change
        // with the default locale. Renaming a Weapon constant renames its kills.<x> counter.
        if (weaponOrdinal >= 0 && weaponOrdinal < ws.length) return ws[weaponOrdinal].name().toLowerCase(Locale.ROOT);
        // Code 64 maps to "melee" and 68 to "ultimate"; any other code from 64 up gives null.
        switch (weaponOrdinal - 64) {
            case 0: return "melee";
            case 4: return "ultimate";
        }
        return null;
    }

    /** Update a personal-best record — direction per {@link RecordType#lower}. */
    void recordBest(RecordType r, double v) {
        // Zero is rejected too, so an event with no distance or time never lands as a best.
        if (v <= 0) return; // nonpositive values never count as a record
        stats.submitRecord(r.id, v, r.lower, System.currentTimeMillis());
    }

    /** Evaluate the whole catalogue against the counters — cheap compares, so it can run
     *  after every event — and unlock whatever reached its target. */
    void checkUnlocks() {
        for (Achievement a : Achievement.values()) {
            // Unlocked entries are skipped, so each achievement fires at most once.
            if (stats.isUnlocked(a.id)) continue;
            if (getProgress(a) >= a.target) unlock(a);
        }
    }

    /** One unlock: store flag + popup + log line. */
    void unlock(Achievement a) {
        // This repeats the guard for direct callers, so the pop-up queue never gets the same
        // achievement twice.
        if (stats.isUnlocked(a.id)) return;
        stats.setUnlocked(a.id, System.currentTimeMillis());
        notifier.enqueue(a);
        MpTestBot.log("achievement " + a.id);
        if (DevTestHarness.quiet) System.out.println("PB achievement unlocked: " + a.id);
    }

    /** What a record VALUE means — display units + whether smaller is better (fastest boss). */
    enum RecordType {
        BEST_WAVE("best_wave", false, 0), FASTEST_BOSS("fastest_boss", true, 2),
        LONGEST_KILL("longest_kill", false, 1), MOST_KILLS("most_kills", false, 0),
        MOST_DAMAGE("most_damage", false, 0), BEST_MULTI("best_multi", false, 0),
        BEST_STREAK("best_streak", false, 0), BEST_SCORE("best_score", false, 0),
        MOST_FRAGS("most_frags", false, 0), MOST_ASSISTS("most_assists", false, 0);

        final String id; final boolean lower; final int unit;
        RecordType(String id, boolean lower, int unit) { this.id = id; this.lower = lower; this.unit = unit; }
        String getLabel() { return Localization.translate("rec." + id); }
        String formatValue(double v) {
            // Distances are shown rounded to whole metres.
            if (unit == 1) return Localization.translate("rec.unit.m", Math.round(v));
            // Only German gets a comma decimal separator (45.2 → "45,2"); every other language
            // uses a dot.
            if (unit == 2) return Localization.translate("rec.unit.s", String.format("de".equals(Localization.getLanguage()) ? Locale.GERMANY : Locale.ROOT, "%.1f", v));
            return String.valueOf(Math.round(v)); // plain count, no suffix
        }
    }

}
