package org.example.server;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.example.game.Profile;

/** Where the server keeps profiles, device keys and the ranked seasons ({@link SqliteStore}). */
interface Store {
    /** The ranked clock: the current season and when it started. */
    record RankedState(int season, long seasonStart) {}

    /** How many games each pair played on {@code pairDay} of a season. */
    record PairCaps(long pairDay, Map<String, Integer> caps) {}

    /** Everything read from the old .properties files, taken over in one go. */
    record LegacySnapshot(List<Profile> profiles, RankedState ranked,
                          Map<Integer, Map<String, ColorUtil.Artifact>> seasons,
                          Map<Integer, PairCaps> pairCapsBySeason, String source) {}

    String describe();

    List<Profile> loadProfiles() throws IOException;

    void saveProfiles(Collection<Profile> profiles) throws IOException;

    RankedState loadRankedState() throws IOException;

    Map<String, ColorUtil.Artifact> loadRatings(int season) throws IOException;

    PairCaps loadPairCaps(int season) throws IOException;

    void saveRanked(RankedState state, Map<Integer, ? extends Collection<ColorUtil.Artifact>> ratingsBySeason,
                    PairCaps currentPairCaps) throws IOException;

    boolean hasLegacyImport() throws IOException;

    void importLegacy(LegacySnapshot legacy) throws IOException;

    /** Device key hash to profile id. */
    Map<String, String> loadDeviceKeys() throws IOException;

    void saveDeviceKey(String keyHash, String profileId) throws IOException;

    /** An old key that goes on naming the profile: a device key of it. */
    default void saveAlias(String keyHash, String profileId) throws IOException {
        saveDeviceKey(keyHash, profileId);
    }

    void mergeProfile(String fromProfileId, String toProfileId, int season) throws IOException;

    void close();
}
