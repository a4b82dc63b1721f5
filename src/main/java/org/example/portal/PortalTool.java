/*
 * Reads the command line into options and plain words, then runs the mode named by the first word,
 * which is serve when there is none. Serve turns the options into Settings, builds the portal,
 * makes the admin account from the environment, starts listening, prints where it is bound and
 * blocks the main thread. A shutdown hook closes the portal. Parse errors are reported with the
 * usage text before any mode runs.
 */
package org.example.portal;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code --portal-tool [serve] [options]} runs the web portal until it is stopped;
 * {@code --portal-tool atlas-sum|atlas-check DIR} writes or checks the atlas.sum of a migrations
 * folder; {@code --portal-tool check-texts} checks the changelog's texts for hype. The return
 * value is the exit code: 0 done, 1 check failed, 2 bad usage or start failure.
 */
public final class PortalTool {
    private static final String USAGE = """
            usage: --portal-tool [serve] [--host H] [--port N] [--data DIR] [--db FILE] [--game-db FILE]
                                 [--mail-dir DIR] [--base-url URL] [--test-users]
                   --portal-tool atlas-sum|atlas-check DIR
                   --portal-tool check-texts [--data DIR]
              --data      folder of changelog.json, downloads/, img/, media/, static/, ticket.key (portal-data)
              --db        the accounts' SQLite file (DATA/portal.db)
              --game-db   the game server's SQLite file the boards come from (DATA/cragnarok.db)
              --mail-dir  folder the reset and verify mails are filed in (mail is off without it)""";

    private PortalTool() {}

    public static void main(String[] args) {
        System.exit(run(args));
    }

    public static int run(String[] args) {
        // The database paths stay null until the mode is known, so they can default to files
        // inside the data folder, whatever order --data comes in.
        String host = "localhost", baseUrl = null, data = "portal-data", db = null, gameDb = null, mailDir = null;
        int port = 8080;
        boolean testUsers = false;
        List<String> words = new ArrayList<>();
        // An option missing its value makes args[++i] run past the end, and a non-numeric --port
        // fails to parse; both are caught here and give exit code 2.
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    // The switch's own name is skipped, so the whole command line can be passed in
                    // unchanged.
                    case "--portal-tool" -> { }
                    case "--host" -> host = args[++i];
                    case "--port" -> port = Integer.parseInt(args[++i]);
                    case "--data" -> data = args[++i];
                    case "--db" -> db = args[++i];
                    case "--game-db" -> gameDb = args[++i];
                    case "--mail-dir" -> mailDir = args[++i];
                    case "--base-url" -> baseUrl = args[++i];
                    case "--test-users" -> testUsers = true;
                    default -> {
                        // Only words starting with "--" are options; anything else is kept in
                        // order as a mode or its argument.
                        if (args[i].startsWith("--")) throw new IllegalArgumentException("unknown option " + args[i]);
                        words.add(args[i]);
                    }
                }
            }
        } catch (RuntimeException e) {
            System.err.println(e.getMessage() + "\n" + USAGE);
            return 2;
        }
        // Words after the first are read only by the atlas modes; "serve extra" still serves.
        String mode = words.isEmpty() ? "serve" : words.get(0);
        Path dataDir = Path.of(data);
        try {
            switch (mode) {
                case "atlas-sum", "atlas-check" -> {
                    // A wrong count, such as "atlas-sum" with no folder, breaks out to the usage
                    // text and returns 2.
                    if (words.size() != 2) break;
                    return MigrationSums.checkOrWriteSum(mode, Path.of(words.get(1)));
                }
                case "check-texts" -> {
                    return checkTexts(dataDir.resolve("changelog.json"));
                }
                case "serve" -> {
                    PortalContext.Settings settings = new PortalContext.Settings(host, port, dataDir,
                            db != null ? Path.of(db) : dataDir.resolve("portal.db"),
                            gameDb != null ? Path.of(gameDb) : dataDir.resolve("cragnarok.db"),
                            mailDir != null ? Path.of(mailDir) : null, baseUrl, testUsers);
                    PortalContext portal = new PortalContext(settings, System.out::println);
                    // This runs before start, so the admin account exists before the first request
                    // can arrive.
                    portal.ensureAdmin(System.getenv());
                    // With --port 0 the system picks a free port, and bound gives the real one for
                    // the message.
                    int bound = portal.start();
                    System.out.println("portal: listening on http://" + host + ":" + bound + " (data " + dataDir.toAbsolutePath()
                            + ", mail " + (portal.mail.isEnabled() ? "filed in " + settings.mailDir() : "off") + ")");
                    // The hook stops the HTTP server and closes both databases when the JVM exits,
                    // for example on Ctrl-C.
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        try {
                            portal.close();
                        } catch (Exception ignored) {
                            // the process ends anyway
                        }
                    }));
                    // A thread waiting for itself never finishes, so this parks main while the
                    // server's virtual threads do the work.
                    Thread.currentThread().join();
                    return 0;
                }
                default -> { }
            }
        } catch (Exception e) {
            System.err.println("portal: " + e);
            return 2;
        }
        System.err.println(USAGE);
        return 2;
    }

    /** Prints the hype found in each changelog text; 1 when there is any. */
    private static int checkTexts(Path changelog) throws java.io.IOException {
        int found = 0;
        for (Changelog.ChangelogEntry entry : Changelog.load(changelog)) {
            // Each entry gives its two titles and then the German and English text of every item.
            List<String> texts = new ArrayList<>(List.of(entry.germanTitle(), entry.englishTitle()));
            for (Changelog.ChangelogItem item : entry.items()) texts.addAll(List.of(item.german(), item.english()));
            for (String text : texts) {
                List<String> issues = HypeTextDetector.findIssues(text);
                // Texts are counted, not issues: a text with three issues adds one to found.
                if (text.isEmpty() || issues.isEmpty()) continue;
                found++;
                System.out.println(entry.version() + ": " + text + "\n    " + String.join(", ", issues));
            }
        }
        System.out.println(found == 0 ? "changelog texts are plain" : found + " texts to rewrite");
        return found == 0 ? 0 : 1;
    }
}
