package org.example.hud;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.prefs.Preferences;

/** The game's side of the lobby server: the device key it logs in with. */
public final class Lobby {
    private static String token;

    private Lobby() {
    }

    /**
     * The device key sent in HELLO ([utf device key]): made once at random and kept in the user's
     * preferences, so the server finds this machine's profile again.
     */
    public static synchronized String sessionToken() {
        if (token != null) return token;
        Preferences preferences = Preferences.userRoot().node("cragnarok");
        token = preferences.get("deviceKey", "");
        if (token.isEmpty()) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            token = HexFormat.of().formatHex(key);
            preferences.put("deviceKey", token);
        }
        return token;
    }
}
