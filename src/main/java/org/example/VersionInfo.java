/*
 * Reads major, minor and build from /version.properties on the classpath once, when the class
 * initializes. A missing resource or any read or parse failure keeps the defaults 0, 0 and -1.
 */
package org.example;

import java.io.InputStream;
import java.util.Properties;

/**
 * Liest {@code /version.properties} aus dem Klassenpfad zur Laufzeit ein.
 */
public final class VersionInfo {

    public static final String APP_NAME = "Cragnarok";
    public static final int MAJOR;
    public static final int MINOR;
    public static final int BUILD;
    /** "dev", wenn keine Build-Nummer vorliegt. */
    public static final String VERSION_STRING;

    static {
        int ma = 0, mi = 0, bu = -1;
        try (InputStream in = VersionInfo.class.getResourceAsStream("/version.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                ma = Integer.parseInt(p.getProperty("major", "0").trim());
                mi = Integer.parseInt(p.getProperty("minor", "0").trim());
                bu = Integer.parseInt(p.getProperty("build", "-1").trim());
            }
        } catch (Exception ignored) {
            // defekte Datei -> dev-Version statt Absturz beim Start
        }
        MAJOR = ma;
        MINOR = mi;
        BUILD = bu;
        // A negative build yields "dev" even when major and minor were read; major 1, minor 2,
        // build 34 gives "1.2.34".
        VERSION_STRING = bu < 0 ? "dev" : ma + "." + mi + "." + bu;
    }

    private VersionInfo() {}
}
