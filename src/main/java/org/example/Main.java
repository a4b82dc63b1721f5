/*
 * Dispatches the program's command-line modes and otherwise starts the game. A first pass over all
 * arguments lets the server, health-check and portal-tool switches win wherever they appear. A
 * second pass walks the arguments in order: each tool switch returns or exits as soon as it is
 * reached, and the other switches fill local options that are handed to Game once the loop ends.
 * Any Throwable from the game ends the process with exit code 1.
 */
package org.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.example.assets.AssetExporter;
import org.example.assets.PropMeshChecker;
import org.example.hud.CrashReporter;
import org.example.hud.Game;
import org.example.hud.LaunchTicket;
import org.example.hud.MapPreviews;
import org.example.hud.PropCheck;
import org.example.portal.PortalTool;
import org.example.render.Names;
import org.example.server.HealthCheck;
import org.example.server.ServerLauncher;

public class Main {
    public static void main(String[] args) throws Exception {
        // Sondermodi zuerst: Server, Health-Check, Portal-Werkzeug
        for (String arg : args) {
            if (arg.equals("--server")) {
                ServerLauncher.launch(args);
                return;
            }
            if (arg.equals("--health")) { HealthCheck.main(args); return; }
            if (arg.equals("--portal-tool")) System.exit(PortalTool.run(args));
        }

        Long   seed        = null;
        boolean demo       = false;
        int    frames      = 0;
        String screenshot  = null;
        boolean thirdPerson = false;
        String host       = null;
        String connect    = null;
        String name       = null;

        // Value-taking switches advance i with ++i, and the i++ at the end of each pass then steps
        // over the value; a switch given without its value throws ArrayIndexOutOfBoundsException
        // before any game is created.
        int i = 0;
        while (i < args.length) {
            switch (args[i]) {
                // Tool switches only peek at args[i + 1] without advancing, which is enough
                // because they end the program; options parsed earlier in the loop are dropped.
                case "--export-assets" -> {
                    AssetExporter.export(Path.of(i + 1 < args.length ? args[i + 1] : "assets"));
                    return;
                }
                case "--check-assets" -> {
                    // With no following argument, null is passed on as the root.
                    Path root = i + 1 < args.length
                            ? Path.of(args[i + 1]) : null;
                    if (AssetExporter.check(root) > 0) System.exit(1);
                    return;
                }
                case "--check-i18n" -> System.exit(
                        LocaleChecker.checkBundles(
                                Path.of(i + 1 < args.length ? args[i + 1] : "assets")) == 0 ? 0 : 1);
                case "--check-prop-meshes" -> System.exit(
                        PropMeshChecker.check(
                                i + 1 < args.length ? args[i + 1] : "assets",
                                i + 2 < args.length ? Path.of(args[i + 2]) : null) == 0 ? 0 : 1);
                // The next argument is the target only if it does not start with "--", else "all";
                // "detail" is searched in the whole argument list, so it may stand anywhere.
                case "--check-props" -> System.exit(PropCheck.check(
                                i + 1 < args.length && !args[i + 1].startsWith("--") ? args[i + 1] : "all",
                                Arrays.asList(args).contains("detail")) == 0 ? 0 : 1);
                case "--bake-previews" -> System.exit(MapPreviews.bakeAll(
                        Path.of(i + 1 < args.length && !args[i + 1].startsWith("--")
                                ? args[i + 1] : "assets/previews")) == 0 ? 0 : 1);
                case "--export-textures" -> {
                    File dir = new File(i + 1 < args.length ? args[i + 1] : "textures");
                    Names.exportTextures(dir);
                    System.out.println("Exported " + Names.exportedCount + " textures to " + dir.getAbsolutePath());
                    return;
                }
                case "--make-gifs" -> {
                    // Rendert Vorschau-GIFs: deterministische Demofahrt mit festem Seed.
                    String out = i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "dist/media";
                    String only = i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : null;
                    System.setProperty("cragnarok.makeGifs", out);
                    if (only != null) System.setProperty("cragnarok.makeGifsFilter", only);
                    System.setProperty("cragnarok.quiet", "true");
                    System.setProperty("cragnarok.deterministic", "true");
                    System.setProperty("cragnarok.meteorDrop", "false");
                    // Standardaufloesung 16:9, falls keine gesetzt ist.
                    if (System.getProperty("cragnarok.size") == null)
                        System.setProperty("cragnarok.size", "1280x720");
                    // GIFs weg vom eigenen Spielstand: temporaeres Home-Verzeichnis.
                    if (System.getProperty("cragnarok.home") == null)
                        System.setProperty("cragnarok.home",
                                Files.createTempDirectory("cragnarok-gifs").toString());
                    // Unlike the other tool switches this one does not return, so the game starts
                    // in demo mode, and a later --seed still replaces this fixed seed.
                    seed = 6205607796200L;
                    demo = true;
                }
                case "--seed"         -> seed        = Long.parseLong(args[++i]);
                case "--demo"         -> demo        = true;
                case "--frames"       -> frames      = Integer.parseInt(args[++i]);
                case "--screenshot"   -> screenshot  = args[++i];
                case "--third-person" -> thirdPerson = true;
                // --host [lobby]: ohne Angabe "coop".
                case "--host"         -> host = i + 1 < args.length && !args[i + 1].startsWith("--")
                        ? args[++i] : "coop";
                case "--connect"      -> connect     = args[++i];
                case "--name"         -> name        = args[++i];
                case "--ticket"       -> LaunchTicket.setTicketAndName(args[++i], null);
                case "--lobby"        -> LaunchTicket.setTicketAndName(null, args[++i]);
                // Unknown switches are reported and skipped; startup continues.
                default               -> System.err.println("Unknown argument: " + args[i]);
            }
            i++;
        }
        // Installed before Game is constructed; failures from the constructor or run are caught
        // below and written as a crash report.
        CrashReporter.install();
        try {
            new Game(new Game.GameOptions(seed, demo, frames, screenshot, thirdPerson, host, connect, name)).run();
        } catch (Throwable e) {
            e.printStackTrace();
            CrashReporter.writeCrashReport(e);
            System.exit(1);
        }
    }
}
