/*
 * Holds one player's persistent state: account level and XP, per-character levels and XP, the
 * chosen loadout, match totals and the results of the latest match. Match results come in through
 * recordMatch, which turns computed XP into level-ups for both the account and the selected
 * character, using Progression's cost table. The state goes out in two shapes. One is a
 * fixed-order binary form through PacketCodec writers and readers. The other is a Properties file
 * that save writes with an atomic replace and load reads back through fromProperties, which clamps
 * and validates what it finds. Unlock masks are written out but never read back; each use
 * recomputes them from the levels.
 */
package org.example.game;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.example.portmap.PacketCodec;

public final class Profile {
    public static final int MIN_NAME_LENGTH = 2;
    public static final int MAX_NAME_LENGTH = 16;

    /**
     * Letters beyond ASCII that sanitizeName accepts and counts as real name content.
     */
    private static final String extraNameLetters = "\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df";
    /**
     * Separators allowed inside a name; they do not count towards the letter-or-digit requirement.
     */
    private static final String allowedNameSymbols = " _-.";

    /**
     * Per-character arrays are sized from the name table, so each added name adds a slot to every
     * per-character field and to both serialized forms.
     */
    private static final int CHARACTER_COUNT = Progression.characterNames.length;

    /**
     * profileId and keyHash exist only in the properties form; the packet form neither writes nor
     * reads them, so readFrom leaves them empty.
     */
    public String profileId = "";
    public String keyHash = "";
    public String name = "Player";
    public int level = 1;
    public int xp;
    public int character;
    public int color;
    public int emote1;
    public int emote2;
    /**
     * Indexed by character slot; the constructor starts every level at 1, the lowest level
     * fromProperties accepts.
     */
    public final int[] characterLevels = new int[CHARACTER_COUNT];
    public final int[] characterXp = new int[CHARACTER_COUNT];
    public int matches;
    public int wins;
    public int kills;
    public int deaths;
    public int bestWave;
    /**
     * -1 marks a profile that has never recorded a match, so the first recordMatch with any real
     * day value gets the day bonus.
     */
    public long lastPlayedDay = -1L;
    public long created;
    public long updated;
    /**
     * Results of the most recent recordMatch, written in both serialized forms.
     */
    public int lastGained;
    public int lastBonus;
    public int lastLevelUps;
    /** The layout the player's own maps are built from, and whether the game starts straight into play. */
    public String layoutHash = "";
    public boolean autostart;

    public Profile() {
        Arrays.fill(characterLevels, 1);
    }

    /**
     * Recomputed on each call from the account level and character levels, so it reflects
     * level-ups at once.
     */
    public int getUnlockMask() {
        return Progression.computeUnlockMask(level, characterLevels);
    }

    /**
     * Returns the XP cost of the current level from Progression.xpForLevel, which is 0 at the
     * maximum level; writeTo sends it right after xp.
     */
    public int getLevelUnlockMask() {
        return Progression.xpForLevel(level);
    }

    /**
     * Negative amounts add nothing, and the return value is the number of levels gained. Example:
     * level 1 with xp 0 plus 250 pays 100 to reach level 2 (150 left), then 140 to reach level 3
     * (10 left); level 3 costs 180, so the loop stops and 2 is returned.
     */
    public int addXp(int amount) {
        int startLevel = level;
        xp += Math.max(0, amount);
        while (level < Progression.maxLevel && xp >= Progression.xpForLevel(level)) {
            // The post-increment charges the cost of the level being left and then moves up.
            xp -= Progression.xpForLevel(level++);
        }
        // At the cap xpForLevel returns 0, so leftover XP is dropped rather than piling up.
        if (level >= Progression.maxLevel) {
            xp = 0;
        }
        return level - startLevel;
    }

    /**
     * Follows the same rules as addXp for one character slot; an out-of-range index changes
     * nothing.
     */
    public void addCharacterXp(int character, int amount) {
        if (character < 0 || character >= CHARACTER_COUNT) return;
        characterXp[character] += Math.max(0, amount);
        while (characterLevels[character] < Progression.maxLevel
                && characterXp[character] >= Progression.xpForLevel(characterLevels[character])) {
            characterXp[character] -= Progression.xpForLevel(characterLevels[character]++);
        }
        if (characterLevels[character] >= Progression.maxLevel) {
            characterXp[character] = 0;
        }
    }

    /**
     * Uses a per-match cap of 1000, the same as the overall ceiling inside recordMatchWithCap.
     */
    public int recordMatch(boolean waveCounted, int kills, int deaths, int damage,
                           int wave, boolean won, int streak, long playedDay) {
        return recordMatchWithCap(waveCounted, kills, deaths, damage, wave, won, streak, playedDay, 1000);
    }

    public int recordMatchWithCap(boolean waveCounted, int kills, int deaths, int damage,
                                  int wave, boolean won, int streak, long playedDay, int cap) {
        // The first match on a new day earns a bonus on top of the capped gain.
        int dayBonus = playedDay != lastPlayedDay ? 100 : 0;
        // A negative cap counts as 0, and the day bonus is added after the cap but before the 1000
        // ceiling. Example: a cap of 1000 and a computed gain of 400 on a new day give 500, while
        // a gain of 950 plus 100 would be cut to 1000.
        int gained = (int) Math.min(1000L,
                (long) Math.min(Math.max(0, cap), Progression.computeXpGain(waveCounted, kills, damage, wave, won, streak)) + dayBonus);
        // The account and the selected character receive the same amount; the character is
        // whichever loadout slot is active at this call.
        lastLevelUps = addXp(gained);
        addCharacterXp(character, gained);
        lastGained = gained;
        lastBonus = dayBonus;
        lastPlayedDay = playedDay;
        matches++;
        if (won) wins++;
        // Negative counts add nothing to the totals.
        this.kills += Math.max(0, kills);
        this.deaths += Math.max(0, deaths);
        // Only counted waves can raise the best-wave record.
        if (waveCounted) {
            bestWave = Math.max(bestWave, wave);
        }
        return gained;
    }

    /**
     * All four indices are checked against one mask before any field changes, so a rejected
     * loadout leaves the old one intact. Index 0 of color and emotes passes for any valid
     * character, but the character itself needs its level bit; for example, character 2 needs
     * account level 5.
     */
    public boolean setLoadout(int character, int color, int emote1, int emote2) {
        int mask = getUnlockMask();
        if (!Progression.isCharacterUnlocked(mask, character)
                || !Progression.isUpgradeUnlocked(mask, character, color)
                || !Progression.isEmoteUnlocked(mask, character, emote1)
                || !Progression.isEmoteUnlocked(mask, character, emote2)) {
            return false;
        }
        this.character = character;
        this.color = color;
        this.emote1 = emote1;
        this.emote2 = emote2;
        return true;
    }

    /**
     * Returns the cleaned name, or null if it is null, too short or too long, contains any
     * character outside ASCII letters and digits, the extra letters and the allowed symbols, or
     * has no letter or digit at all.
     */
    public static String sanitizeName(String name) {
        if (name == null) return null;
        // Only plain spaces are collapsed, so "  a   b " becomes "a b"; tabs inside the name
        // survive the trim and are rejected by the loop.
        String trimmed = name.trim().replaceAll(" {2,}", " ");
        // Length is checked after collapsing and counts UTF-16 units.
        if (trimmed.length() < MIN_NAME_LENGTH || trimmed.length() > MAX_NAME_LENGTH) return null;
        boolean hasValid = false;
        for (int index = 0; index < trimmed.length(); index++) {
            char c = trimmed.charAt(index);
            boolean alnum = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (alnum || extraNameLetters.indexOf(c) >= 0) {
                hasValid = true;
            } else if (allowedNameSymbols.indexOf(c) < 0) {
                return null;
            }
        }
        // A name made only of separators, such as "_-", is refused.
        return hasValid ? trimmed : null;
    }

    /**
     * The field order here is the wire format, and readFrom must read the same sequence, including
     * the two derived ints it throws away. profileId, keyHash, the timestamps, lastPlayedDay,
     * layoutHash and autostart are not sent.
     */
    public void writeTo(PacketCodec.PacketWriter writer) {
        writer.writeString(name).writeInt(level).writeInt(xp).writeInt(getLevelUnlockMask()).writeByte(character);
        for (int slot = 0; slot < CHARACTER_COUNT; slot++) {
            writer.writeInt(characterLevels[slot]).writeInt(characterXp[slot]);
        }
        writer.writeInt(getUnlockMask()).writeInt(matches).writeInt(wins).writeInt(kills).writeInt(deaths).writeInt(bestWave);
        writer.writeInt(lastGained).writeInt(lastBonus).writeByte(lastLevelUps);
        writer.writeByte(color).writeByte(emote1).writeByte(emote2);
    }

    /**
     * Values are taken as received: unlike fromProperties, nothing is clamped and the loadout is
     * not checked against the unlocks.
     */
    public static Profile readFrom(PacketCodec.PacketReader reader) {
        Profile profile = new Profile();
        profile.name = reader.readString();
        profile.level = reader.readInt();
        profile.xp = reader.readInt();
        // Skips the level-cost int that writeTo sends.
        reader.readInt();
        profile.character = reader.readByte();
        for (int slot = 0; slot < CHARACTER_COUNT; slot++) {
            profile.characterLevels[slot] = reader.readInt();
            profile.characterXp[slot] = reader.readInt();
        }
        // Skips the unlock mask; getUnlockMask recomputes it from the levels just read.
        reader.readInt();
        profile.matches = reader.readInt();
        profile.wins = reader.readInt();
        profile.kills = reader.readInt();
        profile.deaths = reader.readInt();
        profile.bestWave = reader.readInt();
        profile.lastGained = reader.readInt();
        profile.lastBonus = reader.readInt();
        profile.lastLevelUps = reader.readByte();
        profile.color = reader.readByte();
        profile.emote1 = reader.readByte();
        profile.emote2 = reader.readByte();
        return profile;
    }

    /**
     * Per-character keys look like "char.brokk.level"; Locale.ROOT keeps them the same whatever
     * the default locale is.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty("id", profileId);
        properties.setProperty("keyHash", keyHash);
        properties.setProperty("name", name);
        properties.setProperty("level", String.valueOf(level));
        properties.setProperty("xp", String.valueOf(xp));
        properties.setProperty("character", String.valueOf(character));
        properties.setProperty("color", String.valueOf(color));
        properties.setProperty("emote1", String.valueOf(emote1));
        properties.setProperty("emote2", String.valueOf(emote2));
        for (int i = 0; i < CHARACTER_COUNT; i++) {
            String prefix = "char." + Progression.characterNames[i].toLowerCase(Locale.ROOT) + ".";
            properties.setProperty(prefix + "level", String.valueOf(characterLevels[i]));
            properties.setProperty(prefix + "xp", String.valueOf(characterXp[i]));
        }
        // Written in hex; fromProperties ignores this key.
        properties.setProperty("unlocks", Integer.toHexString(getUnlockMask()));
        properties.setProperty("matches", String.valueOf(matches));
        properties.setProperty("wins", String.valueOf(wins));
        properties.setProperty("kills", String.valueOf(kills));
        properties.setProperty("deaths", String.valueOf(deaths));
        properties.setProperty("bestWave", String.valueOf(bestWave));
        properties.setProperty("lastPlayedDay", String.valueOf(lastPlayedDay));
        properties.setProperty("lastGained", String.valueOf(lastGained));
        properties.setProperty("lastBonus", String.valueOf(lastBonus));
        properties.setProperty("lastLevelUps", String.valueOf(lastLevelUps));
        properties.setProperty("created", String.valueOf(created));
        properties.setProperty("updated", String.valueOf(updated));
        properties.setProperty("layoutHash", layoutHash);
        properties.setProperty("autostart", String.valueOf(autostart));
        return properties;
    }

    /**
     * Missing or unparseable keys fall back to defaults, levels and XP are clamped into range,
     * counters are kept at zero or above, and the stored loadout is applied only if the restored
     * levels unlock it.
     */
    public static Profile fromProperties(Properties properties) {
        Profile profile = new Profile();
        profile.profileId = properties.getProperty("id", "");
        profile.keyHash = properties.getProperty("keyHash", "");
        // The name is taken as stored, without passing through sanitizeName.
        profile.name = properties.getProperty("name", "Player");
        profile.level = clamp(readInt(properties, "level", 1), 1, Progression.maxLevel);
        // XP must stay below the cost of its level. At level 3 the cost is 180, so a stored 500
        // becomes 179; at the maximum level the cost is 0 and xp is forced to 0.
        profile.xp = clamp(readInt(properties, "xp", 0), 0, Math.max(0, Progression.xpForLevel(profile.level) - 1));
        for (int i = 0; i < CHARACTER_COUNT; i++) {
            String prefix = "char." + Progression.characterNames[i].toLowerCase(Locale.ROOT) + ".";
            profile.characterLevels[i] = clamp(readInt(properties, prefix + "level", 1), 1, Progression.maxLevel);
            profile.characterXp[i] = clamp(readInt(properties, prefix + "xp", 0), 0,
                    Math.max(0, Progression.xpForLevel(profile.characterLevels[i]) - 1));
        }
        // Levels must be restored before this call because setLoadout checks against the mask they
        // produce. An invalid stored loadout is replaced by 0, 0, 0, 0, which passes because the
        // level is at least 1.
        if (!profile.setLoadout(
                readInt(properties, "character", 0),
                readInt(properties, "color", 0),
                readInt(properties, "emote1", 0),
                readInt(properties, "emote2", 0))) {
            profile.setLoadout(0, 0, 0, 0);
        }
        profile.matches = Math.max(0, readInt(properties, "matches", 0));
        profile.wins = Math.max(0, readInt(properties, "wins", 0));
        profile.kills = Math.max(0, readInt(properties, "kills", 0));
        profile.deaths = Math.max(0, readInt(properties, "deaths", 0));
        profile.bestWave = Math.max(0, readInt(properties, "bestWave", 0));
        profile.lastPlayedDay = readLong(properties, "lastPlayedDay", -1L);
        profile.lastGained = Math.max(0, readInt(properties, "lastGained", 0));
        profile.lastBonus = Math.max(0, readInt(properties, "lastBonus", 0));
        profile.lastLevelUps = Math.max(0, readInt(properties, "lastLevelUps", 0));
        profile.created = readLong(properties, "created", 0L);
        profile.updated = readLong(properties, "updated", 0L);
        profile.layoutHash = properties.getProperty("layoutHash", "");
        // Only "true", in any letter case, counts; anything else, including a missing key, gives
        // false.
        profile.autostart = Boolean.parseBoolean(properties.getProperty("autostart", "false").trim());
        return profile;
    }

    /**
     * Writes the properties to a sibling temporary file, syncs it to storage, then moves it over
     * the target, so an interrupted save leaves the earlier file in place.
     */
    public void save(Path path) throws IOException {
        Path absolutePath = path.toAbsolutePath();
        Files.createDirectories(absolutePath.getParent());
        // For example, profile.properties is first written as profile.properties.tmp in the same
        // directory, so the move stays within one directory.
        Path tmpPath = absolutePath.resolveSibling(absolutePath.getFileName() + ".tmp");
        try (FileChannel channel = FileChannel.open(tmpPath,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            Writer writer = Channels.newWriter(channel, StandardCharsets.UTF_8);
            toProperties().store(writer, "Cragnarok profile");
            // The writer buffers, so flushing before force puts all the bytes in the channel
            // before they are synced.
            writer.flush();
            // Passing true also syncs file metadata, not just content.
            channel.force(true);
        }
        try {
            // An atomic replace means a reader sees either the old file or the complete new one;
            // the fallback still replaces the file but without that guarantee.
            Files.move(tmpPath, absolutePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException noAtomic) {
            Files.move(tmpPath, absolutePath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads UTF-8 to match save and leaves all checking to fromProperties.
     */
    public static Profile load(Path path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return fromProperties(properties);
    }

    /**
     * A missing key becomes an empty string, which fails to parse, so missing, blank, non-numeric
     * and out-of-range values all yield the fallback.
     */
    private static int readInt(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, "").trim());
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    private static long readLong(Properties properties, String key, long fallback) {
        try {
            return Long.parseLong(properties.getProperty(key, "").trim());
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /**
     * If low exceeds high, the result is low.
     */
    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }
}
