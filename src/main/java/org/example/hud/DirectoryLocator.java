package org.example.hud;

import java.nio.file.Path;

/**
 * Locates the user's Pictures and Downloads folders, reading the Windows
 * "User Shell Folders" registry entries where available.
 */
final class DirectoryLocator {

    private static Path picturesDir;
    private static Path downloadsDir;

    private DirectoryLocator() {}

    static synchronized Path getPicturesDir() {
        if (picturesDir == null) {
            picturesDir = resolveDir("cragnarok.pictures", "Pictures",
                    "My Pictures");
        }
        return picturesDir;
    }

    /** The Downloads folder; on Windows looked up in the registry by its known-folder id. */
    static synchronized Path getDownloadsDir() {
        if (downloadsDir == null) {
            downloadsDir = resolveDir("cragnarok.downloads", "Downloads",
                    "{374DE290-123F-4565-9164-39C4925E467B}");
        }
        return downloadsDir;
    }

    /**
     * Property override, then a subfolder of cragnarok.home, then the registry shell folder,
     * then a home subfolder if it exists, else the home folder itself.
     */
    private static Path resolveDir(String prop, String homeFolder, String valueName) {
        String override = System.getProperty(prop);
        if (override != null) return Path.of(override);
        String home = System.getProperty("cragnarok.home");
        if (home != null) return Path.of(home, homeFolder);
        Path fromRegistry = findWindowsShellFolder(valueName);
        if (fromRegistry != null) return fromRegistry;
        Path standard = Path.of(System.getProperty("user.home"), homeFolder);
        return java.nio.file.Files.isDirectory(standard) ? standard : Path.of(System.getProperty("user.home"));
    }

    /** Reads a Windows "User Shell Folders" entry, expanding %VARS%. Null elsewhere. */
    private static Path findWindowsShellFolder(String valueName) {
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return null;
        try {
            Process p = new ProcessBuilder("reg", "query", "HKCU\\Software\\Microsoft\\Windows"
                    + "\\CurrentVersion\\Explorer\\User Shell Folders", "/v", valueName)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            for (String line : out.split("\\R")) {
                int t = line.indexOf("REG_");
                if (!line.contains(valueName) || t < 0) continue;
                int m = line.indexOf(' ', t);
                if (m < 0) continue;
                String val = line.substring(m).trim();
                java.util.regex.Matcher vars = java.util.regex.Pattern.compile("%([^%]+)%").matcher(val);
                StringBuilder expanded = new StringBuilder();
                while (vars.find()) {
                    String env = System.getenv(vars.group(1));
                    vars.appendReplacement(expanded, java.util.regex.Matcher.quoteReplacement(env != null ? env : vars.group()));
                }
                vars.appendTail(expanded);
                Path path = Path.of(expanded.toString());
                if (java.nio.file.Files.isDirectory(path)) return path;
            }
        } catch (Exception ignored) {
            // reg tool missing or failed - caller falls back
        }
        return null;
    }
}
