package org.example.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.example.game.Profile;
import org.example.game.Progression;

/**
 * The server side of the profile model: loads profiles from the {@link Store}, holds them in
 * memory for lookups by id, name and alias, and writes dirty records back.
 */
final class ProfileRegistry {
    private final Store store;
    private final Consumer<String> errorLog;
    // keyed by profile id
    private final Map<String, Profile> profilesById = new HashMap<>();
    private final Map<String, String> idByName = new HashMap<>(); // normalized name -> profile id
    /**
     * Identity-based, so a profile is tracked as the object itself, whatever Profile's equals and
     * hashCode do.
     */
    private final Set<Profile> dirty = Collections.newSetFromMap(new IdentityHashMap<>());
    private long lastErrorLog;

    ProfileRegistry(Store store, Consumer<String> errorLog) throws IOException {
        this.store = store;
        this.errorLog = errorLog;
        for (Profile profile : store.loadProfiles()) {
            profilesById.put(profile.profileId, profile);
            // When names collide, the profile loaded first keeps the name. The other stays
            // reachable by id only.
            String previous = idByName.putIfAbsent(normalizeName(profile.name), profile.profileId);
            if (previous != null) errorLog.accept("profile " + profile.profileId + ": name '" + profile.name
                    + "' is already taken by " + previous);
        }
        // old device-key aliases stay resolvable
        for (var entry : store.loadDeviceKeys().entrySet()) {
            Profile profile = profilesById.get(entry.getValue());
            // Keys that equal the profile's current key hash, or that point to unknown profiles,
            // get no alias.
            if (profile != null && !profile.keyHash.equals(entry.getKey())) aliases.put(entry.getKey(), profile.profileId);
        }
    }

    /**
     * Field initializers run before the constructor body, so this map exists when the constructor
     * fills it, although it is declared after it.
     */
    private final Map<String, String> aliases = new HashMap<>(); // old key -> profile id

    int size() { return profilesById.size(); }

    Collection<Profile> profiles() { return Collections.unmodifiableCollection(profilesById.values()); }

    String getAlias(String inKey) { return aliases.get(inKey); }

    void setAlias(String inKey, Profile profile) throws IOException {
        flush(); // persist pending profiles first, then the alias
        store.saveAlias(inKey, profile.profileId);
        aliases.put(inKey, profile.profileId);
    }

    // Moves `source` into `target`: adds the stats and merges the keys.
    void merge(Profile source, Profile target, int mode) throws IOException {
        // the source's total XP is added, capped at Integer.MAX_VALUE
        target.addXp((int) Math.min(Integer.MAX_VALUE, Progression.totalXpBefore(source.level) + source.xp));
        // Loops over the target's arrays, so the source's characterLevels and characterXp must be
        // at least as long.
        for (int i = 0; i < target.characterLevels.length; i++) {
            target.addCharacterXp(i, (int) Math.min(Integer.MAX_VALUE,
                    Progression.totalXpBefore(source.characterLevels[i]) + source.characterXp[i]));
        }
        // Counters are summed, bestWave and lastPlayedDay take the larger value, and created keeps
        // the earlier time.
        target.matches += source.matches;
        target.wins += source.wins;
        target.kills += source.kills;
        target.deaths += source.deaths;
        target.bestWave = Math.max(target.bestWave, source.bestWave);
        target.lastPlayedDay = Math.max(target.lastPlayedDay, source.lastPlayedDay);
        target.created = Math.min(target.created, source.created);
        markDirty(target);
        // Dropped from dirty so that flush does not write the source record the store is about to
        // merge away.
        boolean sourceWasDirty = dirty.remove(source);
        flush(); // first save the target, then the merge
        if (dirty.contains(target)) {
            if (sourceWasDirty) dirty.add(source);
            throw new IOException("saving profile " + target.profileId + " failed before merge");
        }
        store.mergeProfile(source.profileId, target.profileId, mode);
        profilesById.remove(source.profileId);
        // The two-argument remove only unmaps the name if it still points to the source, so
        // another profile holding that name keeps it.
        idByName.remove(normalizeName(source.name), source.profileId);
        // existing aliases keep resolving to the target
        aliases.put(source.keyHash, target.profileId);
        // The source's own key becomes an alias. Every alias that pointed to the source is
        // redirected, so no alias resolves to the removed id.
        aliases.replaceAll((key, value) -> value.equals(source.profileId) ? target.profileId : value);
    }

    /**
     * Looks up by profile id, the key of profilesById.
     */
    Profile getProfile(String keyHash) { return profilesById.get(keyHash); }

    String findIdByName(String name) { return idByName.get(normalizeName(name)); }

    Profile createProfile(String profileId, String keyHash, String name) {
        Profile profile = new Profile();
        profile.profileId = profileId;
        profile.keyHash = keyHash;
        profile.name = name;
        profile.created = System.currentTimeMillis();
        profilesById.put(profileId, profile);
        // Replaces any existing mapping for the same normalized name.
        idByName.put(normalizeName(name), profileId);
        markDirty(profile);
        return profile;
    }

    // Changes the name and updates the name index.
    void rename(Profile profile, String newName) {
        // Conditional remove: the old name is unmapped only if it belonged to this profile.
        idByName.remove(normalizeName(profile.name), profile.profileId);
        profile.name = newName;
        idByName.put(normalizeName(newName), profile.profileId);
        markDirty(profile);
    }

    // Marks a profile as changed for the next flush.
    void markDirty(Profile profile) {
        profile.updated = System.currentTimeMillis();
        dirty.add(profile);
    }

    // Writes all dirty profiles; returns how many records were written.
    int flush() {
        if (dirty.isEmpty()) return 0;
        // dirty is cleared only after a successful save. On failure every profile stays dirty and
        // is retried on the next flush.
        List<Profile> batch = new ArrayList<>(dirty);
        try {
            store.saveProfiles(batch);
            dirty.clear();
            return batch.size();
        } catch (IOException | RuntimeException e) {
            long now = System.currentTimeMillis();
            // Logs at most once per 10 s. lastErrorLog starts at 0, so the first failure always
            // logs.
            if (now - lastErrorLog > 10_000) {
                lastErrorLog = now;
                errorLog.accept("ERROR saving " + batch.size() + " profiles: " + e);
            }
            return 0; // stay dirty for the next flush
        }
    }

    // Case-insensitive key for name lookups.
    private static String normalizeName(String name) {
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is, for example
        // Turkish dotted and dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    static String sha256Hex(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 exists in every JVM
        }
    }
}
