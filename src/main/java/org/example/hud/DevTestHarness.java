/*
 * Reads cragnarok.* system properties once, in static initializers, and turns them into developer
 * and test hooks that the game loop calls: camera overrides, scripted input for ski, emote, camp
 * and death tests, menu screens filled with sample data, debris blasts and an enemy lineup, a
 * forge bot, run timers, scheduled screenshots, and trace, camera and frame-time logs. Instance
 * hooks read and change the shared Game, while the run hooks are static and take a RunManager.
 * Most hooks compare game.frameCount with a configured frame, so each fires on that exact frame
 * and must run once per frame. onFrame advances the camFly path and stores the timings that
 * logCamera and printFrameStats print. In deterministic mode, randomness comes from Random streams
 * derived from one seed.
 */
package org.example.hud;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.example.Localization;
import org.example.VersionInfo;
import org.example.game.Profile;
import org.example.portmap.RelayHub;
import org.example.render.MatrixMath;
import org.example.render.MaterialMath;
import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Developer and test hooks, each switched on by a cragnarok.* system property.
 */
final class DevTestHarness {
    private final Game game;

    /** The harness of a developer run (a -Dcragnarok.* switch is set), null otherwise; the weapons top ammo up under it. */
    static DevTestHarness instance;

    /**
     * Builds the weapon-sheet capture and the HUD storm tester on the same Game. The harness
     * publishes itself as the static instance only when the launch options are in dev mode.
     */
    DevTestHarness(Game game) {
        this.game = game;
        this.weaponSheet = new WeaponSheetCapture(game);
        this.hudStorm = new HudStormTester(game);
        if (game.launchOptions.devMode()) instance = this;
    }

    static final boolean quiet = Boolean.getBoolean("cragnarok.quiet");
    /**
     * A value that is not a number throws during class initialisation, as do the other parsed
     * properties below.
     */
    static final float previewHold = Float.parseFloat(
            System.getProperty("cragnarok.previewHold", "-1"));
    /**
     * Zero when the property is unset.
     */
    static final int fixedStep = Integer.getInteger("cragnarok.fixedStep", 0);
    static final boolean mapOpen = Boolean.getBoolean("cragnarok.mapOpen");
    static final boolean noWaves = Boolean.getBoolean("cragnarok.noWaves");
    static final boolean demoCharge = Boolean.getBoolean("cragnarok.demoCharge");
    static final String demoWeapon = System.getProperty("cragnarok.demoWeapon");
    static final int demoAmmo = Integer.getInteger("cragnarok.demoAmmo", -1);
    static final boolean forceIsland = Boolean.getBoolean("cragnarok.forceIsland");
    /**
     * Shared static seed: seedRandom sets it, and seededRandom derives every per-caller stream
     * from it.
     */
    private static long seed;
    /**
     * Stays null until seedRandom or seedRandomValue runs in deterministic mode; while it is null,
     * nextRandom falls back to Math.random.
     */
    private static Random random;
    static final boolean deterministic = Boolean.getBoolean("cragnarok.deterministic");

    /**
     * Does nothing unless deterministic. A null seed becomes 0, and both the stream seed and the
     * main generator are reset, so each later call restarts the same sequence.
     */
    static void seedRandom(Long fromMoon) {
        if (!deterministic) {
            return;
        }
        seed = fromMoon != null ? fromMoon : 0;
        random = new Random(seed);
    }

    /**
     * Replaces only the main generator; seed is left alone, so the streams handed out by
     * seededRandom do not change.
     */
    static void seedRandomValue(long value) {
        if (deterministic) {
            random = new Random(value);
        }
    }

    // Each caller gets its own stream, derived from the seed when deterministic.
    static Random seededRandom(int stream) {
        // For example, seed 5 and stream 2 give new Random(5 * 1000003 + 2) = Random(5000017).
        // Because a new generator is built on each call, asking twice for the same stream replays
        // the same numbers. Outside deterministic mode each call gets an unseeded Random.
        return deterministic ? new Random(seed * 1_000_003L + stream) : new Random();
    }

    static double nextRandom() {
        // Draws from the seeded generator when one exists, otherwise from Math.random.
        return random != null ? random.nextDouble() : Math.random();
    }
    /**
     * True unless the property is exactly "false"; unset, "FALSE" or any other text all leave it
     * on.
     */
    static final boolean meteorDrop = !"false".equals(System.getProperty("cragnarok.meteorDrop"));
    static final int windowWidth;
    static final int windowHeight;

    static {
        // The value is lower-cased first, so "1280X720" works like "1280x720" and gives 1280 by
        // 720. A value without an x leaves size[1] missing and fails class initialisation.
        var size = System.getProperty("cragnarok.size", "1600x900").toLowerCase(java.util.Locale.ROOT).split("x");
        windowWidth = Integer.parseInt(size[0].trim());
        windowHeight = Integer.parseInt(size[1].trim());
    }
    // Fixed camera override "x,y,z,yaw,pitch" with angles in degrees; y "s" leaves the height open.
    static float[] camOverride;

    // cragnarok.camFly=x1,y1,z1,x2,y2,z2,frames[,pitch[,startFrame]] - animate the override
    // position linearly over `frames` frames, facing along the path.
    private static final float[] camFlyPath = parseFloats(System.getProperty("cragnarok.camFly"));

    static {
        // camFlyPath is declared above this block, so its initializer has already run here and it
        // is non-null whenever the camFly property is set.
        var cam = System.getProperty("cragnarok.cam");
        if (cam != null) {
            var p = cam.split(",");
            // Five fields: x, y, z and then yaw and pitch in degrees, which are stored as radians.
            // A y of "s" is stored as NaN, and applyCamera resolves it against the terrain.
            camOverride = new float[]{Float.parseFloat(p[0]), p[1].trim().equals("s") ? Float.NaN : Float.parseFloat(p[1]),
                    Float.parseFloat(p[2]), (float) Math.toRadians(Float.parseFloat(p[3])), (float) Math.toRadians(Float.parseFloat(p[4]))};
        } else {
            // With only camFly set, a zeroed five-entry pose is allocated for applyCamFly to fill;
            // with neither property set the override stays null.
            camOverride = camFlyPath != null ? new float[5] : null;
        }
        if (camFlyPath != null) {
            // applyCamFly writes all five entries, so when both cam and camFly are given the fly
            // path replaces the fixed pose from frame 0.
            applyCamFly(0);
        }
    }

    /**
     * Needs at least seven values (x1..z2 and frames). Index 7 (pitch) and index 8 (start frame)
     * are read only when present.
     */
    private static void applyCamFly(int f) {
        var path = camFlyPath;
        // Progress t is (frame - startFrame) / frames, clamped to 0..1. For example, frames 120
        // and start 30 at frame 90 give t = 0.5, the midpoint. The max with 1 keeps a frame count
        // of 0 from dividing by zero: the camera then jumps straight to the end point.
        float t = Math.clamp((f - (path.length > 8 ? path[8] : 0)) / Math.max(1f, path[6]), 0f, 1f);
        float dx = path[3] - path[0], dy = path[4] - path[1], dz = path[5] - path[2];
        camOverride[0] = path[0] + dx * t;
        camOverride[1] = path[1] + dy * t;
        camOverride[2] = path[2] + dz * t;
        // Yaw uses the same convention as the rest of this class, where forward is (sin yaw, -cos
        // yaw), so atan2(dx, -dz) faces along the path.
        camOverride[3] = (float) Math.atan2(dx, -dz);
        // path[7] (degrees, usually 0) tips the camera.
        camOverride[4] = (float) Math.toRadians(path.length > 7 ? path[7] : 0);
    }

    // cragnarok.watch=dist[,degrees[,wall]]: place the camera dist behind the player (or
    // the first active remote player), turned by that angle, looking back at them.
    // Unless "wall" is given, a wall in between pulls the camera in.
    static float[] watchSpec;

    static {
        var watch = System.getProperty("cragnarok.watch");
        if (watch != null) {
            var p = watch.split(",");
            // Stores {distance, yaw offset in radians, wall flag}. The flag is 1 only when the
            // third field is exactly "wall", with no surrounding spaces.
            watchSpec = new float[]{Float.parseFloat(p[0]),
                    p.length > 1 ? (float) Math.toRadians(Float.parseFloat(p[1])) : 0f,
                    p.length > 2 && p[2].equals("wall") ? 1f : 0f};
        }
    }

    // cragnarok.selfCam=dist,yaw,height,lookH[,terrain[,align]] (angles in degrees):
    // park the camera relative to the player - align follows the player's yaw,
    // terrain pins it to the surface.
    static final float[] selfCam = parseFloats(System.getProperty("cragnarok.selfCam"));

    // cragnarok.lineup=spacing,... - line up one of every enemy type in front of the
    // camera so the creatures can be inspected side by side.
    private static final float lineupSpacing;
    private static final boolean lineupArmor;
    private static final boolean lineupOutline;
    private static final boolean lineupWalk;
    private static final boolean lineupSide;
    private static final boolean lineupWindup;
    private static final boolean lineupCharge;
    private static final boolean lineupCrowd;

    static {
        var lineup = System.getProperty("cragnarok.lineup");
        // Only the first field is numeric; the flags below are substring matches anywhere in the
        // spec. For example, "8,walk,side" gives spacing 8 with walking and side-on enemies. A
        // spacing of 0, or an unset property, turns the lineup off in renderTests.
        lineupSpacing = lineup != null ? Float.parseFloat(lineup.split(",")[0]) : 0f;
        lineupArmor = lineup != null && lineup.contains("armor");
        // On unless the spec contains "nooutline", so an unset property also leaves it on.
        lineupOutline = lineup == null || !lineup.contains("nooutline"); // default on
        lineupWalk = lineup != null && lineup.contains("walk");
        lineupSide = lineup != null && lineup.contains("side"); // turned sideways, wider spacing
        lineupWindup = lineup != null && lineup.contains("windup"); // hold the pre-strike pose
        lineupCharge = lineup != null && lineup.contains("charge"); // charger winding, not plodding
        lineupCrowd = lineup != null && lineup.contains("crowd"); // 12 of each
    }

    // cragnarok.ultTest=TYPE - fill the ultimate meter on frame 150 and fire it.
    static UltimateController.UltimateType ultTest;

    static {
        var ultProp = System.getProperty("cragnarok.ultTest");
        // The value must be an exact UltimateType constant name; any other name throws during
        // class initialisation.
        ultTest = ultProp != null ? UltimateController.UltimateType.valueOf(ultProp) : null;
    }

    // cragnarok.debrisTest=EVERY[,KIND][,DIST]: every EVERY frames set off a blast DIST
    // (default 16) ahead of the camera. KIND picks blast (default), burst, stomp, prop,
    // tall (a prop at least 1.2 high) or enemy (beside the closest living enemy).
    private static final int debrisEvery;
    private static final String debrisKind;
    private static final float debrisDistance;

    static {
        // With the default "0", debrisEvery is 0 and applyDebrisTest never runs. Any field after
        // the first that is not a kind name is parsed as the distance, and later fields override
        // earlier ones. For example, "90,tall,24" blasts every 90 frames beside a tall prop,
        // searching from 24 ahead.
        var parts = System.getProperty("cragnarok.debrisTest", "0").split(",");
        debrisEvery = Integer.parseInt(parts[0].trim());
        String kind = "blast";
        float distance = 16;
        for (int p = 1; p < parts.length; p++) {
            String token = parts[p].trim();
            if (token.equals("burst") || token.equals("stomp") || token.equals("prop")
                    || token.equals("tall") || token.equals("enemy")) {
                kind = token;
            } else {
                distance = Float.parseFloat(token);
            }
        }
        debrisKind = kind;
        debrisDistance = distance;
    }
    static final int variant = Integer.getInteger("cragnarok.variant", 0);
    /**
     * Here and for matchTime and fragLimit, -1 marks the property as unset.
     */
    static final int cartTest = Integer.getInteger("cragnarok.cartTest", -1);
    static final String packName = System.getProperty("cragnarok.pack");
    static final int matchTime = Integer.getInteger("cragnarok.matchTime", -1);
    static final int fragLimit = Integer.getInteger("cragnarok.fragLimit", -1);
    static final int port = Integer.getInteger("cragnarok.port", RelayHub.DEFAULT_PORT);

    /**
     * Opened lazily by writeTrace on its first due frame.
     */
    private PrintWriter traceWriter;
    /**
     * Built once on the first lineup render and reused, so lineup flags that change the count only
     * take effect on a new run.
     */
    private Enemy[] lineupEnemies;

    // --- Screenshot ---
    String shotPath;
    /**
     * GLFW time, in seconds, at which the next paced frame is due.
     */
    private double frameDeadline;
    final HudStormTester hudStorm;
    final WeaponSheetCapture weaponSheet;

    /**
     * Pacing applies only in dev mode and only when at least one network or test-driver path is
     * active (a join or host address, the MP bot's online mode, the social test or the coop
     * driver). Offline dev runs and non-dev runs return at once.
     */
    void throttleFrame() {
        if (!game.launchOptions.devMode()
                || (game.launchOptions.joinAddress() == null && game.launchOptions.hostAddress() == null
                    && !MpTestBot.onlineMode
                    && !SocialTestDriver.socialTestEnabled
                    && !CoopTestDriver.hasAddress)) {
            return; // offline game: no pacing here
        }
        // One frame per 1/60 s.
        double now = GLFW.glfwGetTime();
        // If the frame is more than 0.25 s late, the budget restarts from now. For example, with a
        // deadline of 10.0 and a current time of 10.4, the next deadline becomes 10.4 + 1/60,
        // instead of running several unpaced frames to catch up.
        if (frameDeadline < now - 0.25) {
            frameDeadline = now; // hitched: start a fresh budget, never burst to catch up
        }
        // The deadline advances by a fixed 1/60 s from the previous deadline, not from now, so a
        // 20 ms frame shortens the wait before the next one and the average stays at 60 per
        // second.
        frameDeadline += 1.0 / 60.0;
        double rem;
        while ((rem = GLFW.glfwGetTime()) < frameDeadline) {
            // Sleeps one millisecond less than the remaining time and spins for the rest, because
            // Thread.sleep can overshoot. For example, with 5.4 ms left it sleeps 4 ms, loops, and
            // then spins through the last part.
            long ms = (long) ((frameDeadline - rem) * 1000) - 1;
            if (ms <= 0) {
                Thread.onSpinWait();
                continue;
            }
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, so that frame is not fully paced.
                return;
            }
        }
    }

    /** Parses a comma or colon separated list of ints; null when unset or blank. */
    private static int[] parseIntList(String spec) {
        // Returns null for an unset or blank value. Entries are separated by commas or colons, so
        // "60:90" and "60,90" both give {60, 90}, and a non-numeric entry throws
        // NumberFormatException.
        if (spec == null || spec.isBlank()) {
            return null;
        }
        String[] parts = spec.split("[,:]");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    /** Iconify/restore timetable, e.g. "60:90" for iconify at 60 then restore at 90. */
    private static final int[] iconifyFrames = parseIntList(System.getProperty("cragnarok.iconify"));

    /** Pause/resume timetable (odd entries resume), e.g. "60:90". */
    private static final int[] pauseFrames = parseIntList(System.getProperty("cragnarok.pauseAt"));

    /** Minimises and restores the window on the listed frames; even entries minimise. */
    void applyIconify() {
        // Each entry is checked against the exact current frame, so this must run every frame. The
        // entry's position decides the action: "60:90:120" minimises at 60, restores at 90 and
        // minimises again at 120.
        if (iconifyFrames == null) {
            return;
        }
        for (int i = 0; i < iconifyFrames.length; i++) {
            if (iconifyFrames[i] == game.frameCount) {
                boolean minimise = (i % 2) == 0;
                if (minimise) {
                    GLFW.glfwIconifyWindow(game.window);
                } else {
                    GLFW.glfwRestoreWindow(game.window);
                }
                System.out.println("DEV iconify " + (minimise ? "minimised" : "restored")
                        + " at frame " + game.frameCount + " (framebuffer " + game.width + "x"
                        + game.height + ")");
            }
        }
    }

    /**
     * Entries at even positions pause and odd ones resume, but only from PLAYING and PAUSED
     * respectively. In any other state the game is left alone and the log line is still printed.
     */
    void applyPause() {
        if (pauseFrames == null) {
            return;
        }
        for (int i = 0; i < pauseFrames.length; i++) {
            if (pauseFrames[i] == game.frameCount) {
                boolean open = (i % 2) == 0;
                if (open && game.state == Game.GameState.PLAYING) {
                    game.pause();
                } else if (!open && game.state == Game.GameState.PAUSED) {
                    game.resume();
                }
                System.out.println("DEV pause " + (open ? "opened" : "closed")
                        + " at frame " + game.frameCount + " (state " + game.state + ")");
            }
        }
    }

    /** Renders intro-scene frames at the given times, e.g.
     *  cragnarok.introShot=6,18:dev_intro.png writes dev_intro-6.png and dev_intro-18.png
     *  (a single time writes dev_intro.png), then closes the window. */
    boolean runIntroShot() {
        String spec = System.getProperty("cragnarok.introShot");
        if (spec == null) {
            return false;
        }
        String[] colon = spec.split(":", 2);
        String[] times = colon[0].split(",");
        // A new IntroScene is built from the game's window, canvas, audio and input on each call.
        IntroScene scene = new IntroScene(game.window, game.canvas, game.audio, game.input);
        for (String t : times) {
            scene.render(Float.parseFloat(t.trim()));
            // One time uses the file name as given. With several times, a trailing ".png" is
            // stripped and the trimmed time text is appended, so "6.5,18:a.png" writes a-6.5.png
            // and a-18.png.
            game.saveScreenshot(times.length == 1 ? colon[1]
                    : colon[1].replaceFirst("\\.png$", "") + "-" + t.trim() + ".png");
        }
        GLFW.glfwSetWindowShouldClose(game.window, true);
        return true;
    }

    void applyScreen() {
        // The arena code is applied before the screen switch, so it holds for every screen,
        // including when no screen is chosen.
        Integer arena = Integer.getInteger("cragnarok.arenaCode");
        if (arena != null) {
            game.menu.arenaIndex = arena;
            game.settings.arena = arena;
        }
        String screen = System.getProperty("cragnarok.screen", "");
        // The default empty string matches no case, so an unset screen property falls through to
        // the empty default.
        switch (screen) {
            case "settings" -> game.menu.page = MenuScreen2.Page.SETTINGS;
            case "keys", "keysclash", "keyslisten", "pad", "access", "pausekeys" -> {
                // The key pages are tabs of the settings screen.
                game.menu.modalPanel.selectedTab = screen.equals("pad") ? SettingsMenu.TAB_PAD
                        : screen.equals("access") ? SettingsMenu.TAB_ACCESS : SettingsMenu.TAB_KEYS;
                game.menu.page = MenuScreen2.Page.SETTINGS;
            }
            case "heroes" -> game.menu.openHeroes();
            case "campaign" -> {
                game.menu.openCampaign(false);
                // cragnarok.mapRealm=REALM and cragnarok.mapMission=REALM.N pick what the map opens on.
                String realm = System.getProperty("cragnarok.mapRealm");
                String mission = System.getProperty("cragnarok.mapMission");
                Missions.Mission target = null;
                if (mission != null) {
                    // "[.]" splits on a literal dot, so "MIDGARD.3" gives realm MIDGARD and
                    // mission 3.
                    String[] parts = mission.split("[.]");
                    target = Mission.mission(Mission.Realm.parse(parts[0]),
                            Integer.parseInt(parts[1].trim()));
                    // The requested wrath is capped at the economy's maximum wrath, and defaults
                    // to 0.
                    game.menu.campaign.difficulty = Math.min(Integer.getInteger(
                            "cragnarok.missionWrath", 0), game.run.economy.getMaxWrath());
                }
                if (realm != null || target != null) {
                    // A realm alone opens on its first mission.
                    game.menu.campaign.select(target != null ? target : Mission.mission(Mission.Realm.parse(realm), 1));
                } else if (Boolean.getBoolean("cragnarok.mapSettle")) {
                    System.out.println("DEV mapSettle: the campaign map settles by itself 0.5 s after it opens");
                }
            }
            case "armory" -> {
                String focus = System.getProperty("cragnarok.armoryWeapon");
                if (focus != null) {
                    // The name is upper-cased, so "axe" finds AXE if that constant exists; an
                    // unknown name throws IllegalArgumentException. The weapon is set before
                    // openArmory runs.
                    game.menu.armory.selectedWeapon = Game.Weapon.valueOf(focus.trim().toUpperCase(java.util.Locale.ROOT));
                }
                game.menu.openArmory();
            }
            case "loadout" -> game.menu.inLoadout = true;
            case "join" -> {
                game.menu.page = MenuScreen2.Page.JOIN;
                game.menu.selectedField = 1;
            }
            case "lobby" -> game.actions.hostGame();
            // PvP is switched on before hostGame so the hosted lobby is created with it.
            case "lobbypvp" -> { game.settings.pvp = true; game.actions.hostGame(); }
            case "browser" -> openBrowserScreen();
            case "ranks" -> RankSamples.populateSeasonRanks(game);
            case "victoryrank" -> { openVictoryRank(); SeasonRanks.populateVictory(game); }
            // Opens the browser with its sample profile, then adds three sample shared maps before
            // the share dialog opens over it.
            case "maps" -> { openBrowserScreen();
                game.matchState.sharedMaps.add(new MatchState.ShareEntry(7, "Walhalla Arena", "Brynhild", 48000, 0L, 31));
                game.matchState.sharedMaps.add(new MatchState.ShareEntry(5, "Bifroest Parkour", "Eirik", 12500, 0L, 12));
                game.matchState.sharedMaps.add(new MatchState.ShareEntry(3, "Siege of Asgard", "Sigrun", 96000, 0L, 57));
                game.shareDialog.open(); }
            // Clears the join password and focuses field 5 of the join form.
            case "password" -> { openBrowserScreen(); game.menu.joinPassword = ""; game.menu.selectedField = 5; }
            case "playgroup", "multigroup", "herogroup", "extras", "extrasdev" -> {
                // Re-reads the property; within this case it equals screen.
                var which = System.getProperty("cragnarok.screen");
                game.settings.devOptions = which.equals("extrasdev");
                // The main menu is one page without groups: it opens on the main page; "extrasdev"
                // also switches the developer options on.
                game.menu.page = MenuScreen2.Page.MAIN;
                System.out.println("DEV " + which + ": the main menu has no groups to open");
            }
            case "heropage" -> game.menu.openHeroPage();
            case "heropagetalents", "heropageoaths", "heropagesagas" -> {
                System.out.println("DEV " + screen + ": the hero page's tabs open with the hero's level (no unlock switch)");
                game.menu.openHeroPage();
                // Tab 0 is talents, 1 oaths and 2 sagas, chosen by the suffix of the screen name;
                // the tab is set after openHeroPage runs.
                game.menu.heroPage.selectedTab = System.getProperty("cragnarok.screen").endsWith("talents") ? 0
                        : System.getProperty("cragnarok.screen").endsWith("oaths") ? 1 : 2;
            }
            case "heroeslocked" -> {
                // A level-5 profile with 60 xp is installed before the heroes screen opens.
                openProfileMatch(5, 60, 0, 0);
                game.menu.openHeroes();
            }
            case "victoryxp" -> {
                // The results come up first; openProfileMatch then replaces game.matchState with a
                // new match holding a level-5 profile.
                openVictoryRank();
                openProfileMatch(5, 60, 260, 1);
            }
            case "mploadout" -> {
                openOnlineMatch(false);
                game.menu.inLoadout = true;
            }
            case "dead" -> {
                // Loads the last world, then overwrites its counters with sample values and sets
                // DEAD directly, without going through damage.
                game.actions.rejoinLastWorld();
                game.wave = 7;
                game.score = 48210;
                game.kills = 93;
                game.player.health = 0;
                game.state = Game.GameState.DEAD;
            }
            case "mpesp" -> applyMultiplayerEmote();
            case "victory" -> openVictoryRank();
            case "forge", "victoryrun", "deadrun" -> {
                // Open the forge, victory or death screen of a run.
                game.actions.rejoinLastWorld();
                // The run is put into PLAYING before forcing a forge or victory.
                game.state = Game.GameState.PLAYING;
                var run = game.run;
                if (screen.equals("forge")) {
                    run.forceForge();
                } else if (screen.equals("victoryrun")) {
                    run.forceVictory();
                } else {
                    // The death variant also sets bestWave to the sample wave before finishDefeat,
                    // so the defeat screen has a best wave to show.
                    game.wave = 7;
                    game.score = 48210;
                    game.kills = 93;
                    run.bestWave = 7;
                    game.player.health = 0;
                    game.state = Game.GameState.DEAD;
                    run.finishDefeat();
                }
            }
            case "mppause", "mpdead" -> openOnlineMatch(screen.equals("mpdead"));
            case "pause" -> {
                game.actions.rejoinLastWorld();
                game.state = Game.GameState.PAUSED;
            }
            case "pauseloadout" -> {
                game.actions.rejoinLastWorld();
                game.state = Game.GameState.PAUSED;
                game.menu.inLoadout = true;
            }
            default -> {
            }
        }
    }

    /** Opens a match state with a sample profile at the given level and pending rewards. */
    private void openProfileMatch(int level, int xp, int pendingXp, int pendingLevels) {
        MatchState match = new MatchState();
        game.matchState = match;
        match.profile = new Profile();
        match.profile.name = game.settings.playerName;
        match.profile.level = level;
        match.profile.xp = xp;
        // The lobby server sends no pending match rewards: the profile shows as it stands.
        if (pendingXp > 0 || pendingLevels > 0)
            System.out.println("DEV pending rewards not available (+" + pendingXp + " xp, +" + pendingLevels + " levels)");
    }

    /** Fills the server browser with sample servers. */
    private void openBrowserScreen() {
        // Installs a sample level-12 profile with 340 xp before asking the game to open the
        // browser.
        MatchState match = new MatchState();
        game.matchState = match;
        match.profile = new Profile();
        match.profile.name = game.settings.playerName;
        match.profile.level = 12;
        match.profile.xp = 340;
        // The lobby server keeps no server list: the browser opens with its join fields only.
        System.out.println("DEV browser: the server list is not available (version " + VersionInfo.VERSION_STRING + ")");
        game.actions.openBrowser();
    }

    /** Fakes an online match with one remote player, paused or with the local player dead. */
    private void openOnlineMatch(boolean dead) {
        // Every later step needs the session that hostGame creates.
        game.actions.hostGame();
        var s = game.session;
        // Depends on hostGame having created the session. Without one, nothing past this point
        // changes.
        if (s == null) return;
        s.inLobby = false;
        System.out.println("DEV online match: the pause page shows the match's buttons from the session");
        // Players are keyed by id, so id 2 replaces any entry already stored under 2.
        var rival = new RemotePlayer(2, "Brynhild", null);
        rival.active = true;
        rival.kills = 7;
        rival.deaths = 3;
        s.players.put(rival.id, rival);
        game.teamScoreA = 4;
        game.teamScoreB = 6;
        // The dead variant names the rival as killer and starts a 30 respawn timer; otherwise the
        // match is left paused.
        if (dead) {
            game.player.health = 0;
            game.killerId = rival.id;
            game.respawnTimer = 30f;
            game.state = Game.GameState.DEAD;
        } else {
            game.state = Game.GameState.PAUSED;
        }
    }

    /** Places five remote players in view of the local player inside a fake online match. */
    private void applyMultiplayerEmote() {
        openOnlineMatch(false);
        var s = game.session;
        if (s == null) return;
        // Drops the sample rival from openOnlineMatch so only the five players below stand in
        // view, and resume leaves the pause that openOnlineMatch set.
        s.players.clear();
        game.resume();
        var p = game.player.position;
        float sx = (float) Math.sin(game.player.yaw), sz = -(float) Math.cos(game.player.yaw);
        // (sx, sz) is the player's forward direction and (rx, rz) = (-sz, sx) is the direction to
        // its right, matching the right vector (cos yaw, sin yaw) used elsewhere in this class.
        float rx = -sz, rz = sx;
        // Each pair is {ahead, right}. For example, {55, 0} stands 55 ahead and {-4, -30} stands 4
        // behind and 30 to the left.
        float[][] offsets = {{55, 0}, {8, 1.5f}, {-18, 0}, {-4, -30}, {6, 26}};
        String[] names = {"Brynhild", "Eirik", "Loki", "Sigrun", "Astrid"};
        for (int i = 0; i < offsets.length; i++) {
            var callout = new RemotePlayer(2 + i, names[i], null);
            float posX = p.x + sx * offsets[i][0] + rx * offsets[i][1];
            float posZ = p.z + sz * offsets[i][0] + rz * offsets[i][1];
            // Each player is put on the ground at its spot, and prevPosition is copied so no
            // motion is interpolated from the origin.
            callout.position.set(posX, game.world.groundHeight(posX, posZ), posZ);
            callout.prevPosition.set(callout.position);
            // Turned half a circle from the local player's yaw, so players standing ahead face
            // back toward them.
            callout.yaw = game.player.yaw + (float) Math.PI;
            callout.active = true;
            // Pings run 40, 55, 70, 85 and 100, and hero slots wrap around Hero.ALL.
            callout.ping = 40 + i * 15;
            callout.heroSlot = i % Hero.ALL.length;
            s.players.put(callout.id, callout);
        }
    }

    void applySpawn() {
        // The ski test takes precedence over spawnAt. skiSpawn holds {x, z, yaw}, and the very
        // large invulnerable time keeps the run from ending in death.
        if (skiTest && game.world.skiSpawn != null) {
            // Ski test: start at the run's spawn point.
            var spawn = game.world.skiSpawn;
            game.player.resetTo(spawn[0], game.world.groundHeight(spawn[0], spawn[1]), spawn[1]);
            game.player.yaw = spawn[2];
            game.player.invulnerableTime = 1_000_000f;
            return;
        }
        if (spawnAt == null) {
            return;
        }
        String[] parts = spawnAt.split(",");
        // A field starting with "c" is relative to the world centre: "c" alone means the centre,
        // "c-5" means 5 less. Any other field is an absolute coordinate.
        float x = parts[0].startsWith("c") ? game.world.centerX + (parts[0].length() > 1 ? Float.parseFloat(parts[0].substring(1)) : 0) : Float.parseFloat(parts[0]);
        float z = parts[1].startsWith("c") ? game.world.centerZ + (parts[1].length() > 1 ? Float.parseFloat(parts[1].substring(1)) : 0) : Float.parseFloat(parts[1]);
        game.player.resetTo(x, game.world.groundHeight(x, z), z);
        // A third field of "idle" keeps the current yaw; any other third field is a yaw in
        // degrees.
        if (parts.length > 2 && !parts[2].equals("idle")) {
            game.player.yaw = (float) Math.toRadians(Float.parseFloat(parts[2]));
        }
        var tilt = System.getProperty("cragnarok.spawnPitch");
        if (tilt != null) {
            game.player.pitch = (float) Math.toRadians(Float.parseFloat(tilt));
        }
    }

    boolean isIdleSpawn() {
        // && binds tighter than ||, so this is true for an ",idle" spawn spec, or while the enemy
        // poser or the weapon sheet is active, whatever spawnAt holds.
        return spawnAt != null && spawnAt.endsWith(",idle")
                || EnemyPoser.posing || WeaponSheetCapture.ENABLED;
    }

    /**
     * Zero disables the periodic screenshots in updateScreenshot.
     */
    static final int shotEvery = Integer.getInteger("cragnarok.shotEvery", 0);

    private static final String spawnAt = System.getProperty("cragnarok.spawnAt");

    // Drives a ski run without keyboard, so the movement can be judged from a trace:
    // steer down the waypoint line, crouched, and push forward whenever the player
    // has nearly stopped.
    static final boolean skiTest = Boolean.getBoolean("cragnarok.skiTest");
    /**
     * Index of the ski route waypoint being steered to; it only ever moves forward.
     */
    private int wallSeconds;
    private boolean skiPlaced;
    /**
     * Highest horizontal speed seen during the ski run, printed as top.
     */
    private float spawnAccum;

    /**
     * Returns false without touching input when the ski test is off or the world has no route.
     * Otherwise it rewrites the keys every frame, so real keyboard input is overridden for the
     * whole run.
     */
    boolean driveSkiTest(InputHandler input, int frame) {
        if (!skiTest || game.world.skiRoute.isEmpty()) {
            return false;
        }
        for (int key : new int[]{GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_S,
                GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_SHIFT}) {
            input.setKey(key, false);
        }
        // C is held on every frame so the player stays crouched, as the ski test needs.
        input.setKey(GLFW.GLFW_KEY_C, true);
        input.mouseDeltaX = 0; // mouse look must not fight the waypoint steering
        var player = game.player;
        // Online: place the player at the ski spawn once.
        if (game.session != null && !skiPlaced && !(game.gameSession != null && game.gameSession.longship.seatIndex >= 0)
                && player.onGround && game.world.skiSpawn != null) {
            var spawn = game.world.skiSpawn;
            player.position.set(spawn[0], game.world.groundHeight(spawn[0], spawn[1]), spawn[1]);
            player.velocity.set(0, 0, 0);
            player.invulnerableTime = 1_000_000f;
            skiPlaced = true;
        }
        var route = game.world.skiRoute;
        // Skips every waypoint within 22 units horizontally but stops at the last one, so
        // route.get stays in range. For example, standing 10 from waypoint 3 and 30 from waypoint
        // 4 moves the target to 4.
        while (wallSeconds < route.size() - 1
                && Math.hypot(route.get(wallSeconds)[0] - player.position.x,
                route.get(wallSeconds)[1] - player.position.z) < 22) {
            wallSeconds++;
        }
        float[] waypoint = route.get(wallSeconds);
        // Faces the waypoint with the forward convention (sin yaw, -cos yaw) used throughout this
        // class.
        player.yaw = (float) Math.atan2(waypoint[0] - player.position.x, -(waypoint[1] - player.position.z));
        player.pitch = 0.25f; // look slightly down
        float speed = player.getHorizontalSpeed();
        spawnAccum = Math.max(spawnAccum, speed);
        // After the first 60 frames, forward is pushed only while the player is slower than 3 m/s,
        // to restart a stalled run.
        if (speed < 3 && frame > 60) {
            input.setKey(GLFW.GLFW_KEY_W, true);
        }
        if (player.landingSpeed > 0) {
            System.out.printf(java.util.Locale.ROOT, "ski f=%d landed: fall %.1f m at %.1f m/s, impact %.1f%n",
                    frame, player.fallDistance, speed, player.landingSpeed);
        }
        // Prints every 30 frames; km/h is m/s times 3.6, so 10 m/s prints as 36.
        if (frame % 30 == 0) {
            System.out.printf(java.util.Locale.ROOT, "ski f=%d pos=%.1f,%.1f,%.1f speed=%.1f m/s (%.0f km/h) top=%.1f skiing=%b ground=%b wp=%d/%d%n",
                    frame, player.position.x, player.position.y, player.position.z, speed, speed * 3.6f, spawnAccum,
                    player.sliding, player.onGround, wallSeconds, route.size());
        }
        return true;
    }

    /** Shows the match results of a fake online match with sample rows and awards. */
    private void openVictoryRank() {
        // Every later step needs the session that hostGame creates; without one the method leaves
        // the screen as it is.
        game.actions.hostGame();
        MultiplayerSession session = game.session;
        if (session == null) {
            return;
        }
        game.fragKill = true;
        session.inLobby = false;
        // Marks the world state finished and showing its tally, so the sample rows below are shown
        // as final results.
        session.worldState.finished = session.worldState.showingTally = true;
        Scoreboard results = session.worldState;
        results.rows.add(new Scoreboard.ScoreRow(2, "Brynhild", 25, 9));
        results.rows.add(new Scoreboard.ScoreRow(0, game.settings.playerName, 21, 14));
        results.rows.add(new Scoreboard.ScoreRow(1, "Eirik the Red", 17, 18));
        results.rows.add(new Scoreboard.ScoreRow(3, "Loki", 6, 23));
        results.awards.add(new Scoreboard.Award(0, 2, 3));
        results.awards.add(new Scoreboard.Award(3, 1, 142));
        results.awards.add(new Scoreboard.Award(5, 3, 23));
        results.winnerId = 1;
        results.visible = true;
        // Results are shown as a menu page, so the state moves to MENU.
        game.state = Game.GameState.MENU;
        game.menu.page = MenuScreen2.Page.RESULTS;
    }

    void applyDrop() {
        String drop = System.getProperty("cragnarok.drop");
        if (drop != null) {
            // "health..." drops health sparks, anything else weapon and ammo drops, three units ahead.
            Vector3f spot = new Vector3f(game.player.position).add((float) Math.sin(game.player.yaw) * 3f, 0.5f, -(float) Math.cos(game.player.yaw) * 3f);
            // Any value starting with "health" drops five sparks; every other value drops three
            // weapon drops.
            if (drop.startsWith("health")) game.loot.spawnSparks(spot, 5);
            else game.loot.spawnWeaponDrops(spot, 3, true);
        }
    }

    // cragnarok.emoteTest=FRAME: open the emote wheel on FRAME and pick cragnarok.emoteSlot.
    static final int emoteAt;

    void applyEmoteTest() {
        int at = emoteAt;
        // The test runs for 161 frames: with emoteAt 300 it acts on frames 300 to 460. A negative
        // value, the default, turns it off.
        if (at < 0 || game.frameCount < at || game.frameCount > at + 160) {
            return;
        }
        // fr counts frames since the start: under 20 the wheel key and a direction are held, and
        // from 20 on the key is released.
        int fr = game.frameCount - at;
        // Hold the wheel and a direction for 20 frames, then release.
        game.wheelHeld = true;
        game.input.setKey(GLFW.GLFW_KEY_B, fr < 20);
        int dir = Integer.getInteger("cragnarok.emoteSlot", 1);
        if (fr < 20) {
            // Slot 0 pushes left, 1 right, 2 up and 3 down, 6 units per frame. Any other slot
            // pushes in no direction, and the deltas are left as they are once fr reaches 20.
            game.input.mouseDeltaX = dir == 0 ? -6 : dir == 1 ? 6 : 0;
            game.input.mouseDeltaY = dir == 2 ? -6 : dir == 3 ? 6 : 0;
        }
        // The fire button and shift are forced off on every test frame so they cannot interfere
        // with the wheel.
        game.input.setMouseButton(0, false);
        game.input.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        if (fr == 10) {
            MpTestBot.log("emote_wheel open=" + game.emoteWheel.emoteOpen);
        }
        if (fr == 40) {
            System.out.println("emote playing=" + game.emoteWheel.getActiveEmote() + " hero=" + game.heroName());
        }
    }

    static final boolean heroOverride;
    static final boolean heroUnlock;
    static final int[] skillTestFrames;
    static final int[] heroUltFrames;
    static final boolean heroThirdPerson;

    void applyUltTest() {
        // Fires only on frame 150. The ultimate type is set and the meter filled before activate,
        // and the optional pitch in degrees is applied first so the ultimate fires at that angle.
        if (ultTest != null && game.frameCount == 150) {
            game.settings.ultimate = ultTest;
            game.ultimate.charge = 100f;
            String pitch = System.getProperty("cragnarok.ultPitch");
            if (pitch != null) {
                game.player.pitch = (float) Math.toRadians(Float.parseFloat(pitch));
            }
            game.ultimate.activate();
        }
    }

    void applyDebrisTest() {
        // Nothing runs before frame 60, and a debrisEvery of 0 or less disables the test.
        if (debrisEvery <= 0 || game.frameCount < 60) {
            return;
        }
        if (game.frameCount % 60 == 0) {
            System.out.println("debris " + game.debris.count() + " props " + game.propBodies.count());
        }
        // Enemies are spawned 25 frames before each blast: with every 90, they appear on frames
        // where frameCount % 90 is 65, and the blast follows on the multiple of 90. With every of
        // 25 or less, the spawn falls on the blast frame itself.
        if (debrisKind.equals("enemy") && game.frameCount % debrisEvery == Math.max(0, debrisEvery - 25)) {
            spawnDebrisEnemies();
        }
        if (game.frameCount % debrisEvery != 0) {
            return;
        }
        // round % 3 - 1 cycles through -1, 0 and 1, moving successive blasts 5 left, centre and 5
        // right. For example, frame 180 with every 90 is round 2, which lands 5 to the right.
        int round = game.frameCount / debrisEvery;
        Vector3f forward = new Vector3f((float) Math.sin(game.cameraYaw), 0f, -(float) Math.cos(game.cameraYaw));
        Vector3f right = new Vector3f((float) Math.cos(game.cameraYaw), 0f, (float) Math.sin(game.cameraYaw));
        Vector3f at = new Vector3f(game.cameraPos).fma(debrisDistance, forward).fma((round % 3 - 1) * 5f, right);
        // prop and tall search for a prop, enemy searches for an enemy, and every other kind uses
        // the fixed point ahead.
        Vector3f target = !debrisKind.equals("prop") && !debrisKind.equals("tall")
                ? debrisKind.equals("enemy") ? findEnemy(forward) : null
                : findProp(forward, debrisKind.equals("tall"));
        if (target != null) {
            // With a target, the blast goes 1.5 short of it along forward. For tall props it goes
            // 1.5 to its left instead (minus the right vector).
            at.set(target).fma(-1.5f, debrisKind.equals("tall") ? right : forward);
        }
        // Ground is searched from one unit above the target, or above the camera height when there
        // is no target. A result below -100 means no ground was found, and the round is skipped.
        at.y = game.world.groundBelow(at.x, (target != null ? target.y : game.cameraPos.y) + 1f, at.z);
        if (at.y < -100f) {
            return;
        }
        // Clears the attacker and tags the damage source before any of the blasts below.
        game.attackerId = -1;
        game.damageSource = 66;
        switch (debrisKind) {
            case "enemy" -> {
                if (target != null) {
                    System.out.printf(Locale.ROOT, "debrisTest frame %d: blast beside an enemy at %.1f,%.1f,%.1f%n",
                            game.frameCount, target.x, target.y, target.z);
                }
                game.damageSource = 66; // the damage of a developer test
                // The enemy variant passes 30 as the third explode argument, where the default
                // kind passes 0.
                game.combat.explode(at, 3.6f, 30f, true);
            }
            case "burst" -> {
                if (round % 2 == 0) {
                    // Even rounds burst using the block just under the blast point (at least 1);
                    // odd rounds spawn the plume.
                    game.debris.burst(at, 1.2f, 14f,
                            Math.max(1, game.world.blockAt(at.x, at.y - 0.25f, at.z)), 60);
                } else {
                    // A plume: 18 chunks rising from a metre above the blast, 19 frames long.
                    game.debris.spawn(new Vector3f(at.x, at.y + 1f, at.z), 1.4f, 4f, 19, 18);
                }
            }
            case "stomp" -> {
                game.damageSource = 66; // the damage of a developer test
                // add shifts at in place, so the shockwave starts 0.6 below the ground point.
                game.shockwaves.spawn(at.add(0f, -0.6f, 0f), 1f);
            }
            default -> game.combat.explode(at, 3.6f, 0f, true);
        }
    }

    /** Spawns a grunt, a charger and a drone ahead of the camera for the enemy debris test. */
    private void spawnDebrisEnemies() {
        // The three enemies stand debrisDistance ahead at -3, 0 and +3 to the right, in GRUNT,
        // CHARGER, DRONE order.
        Vector3f forward = new Vector3f((float) Math.sin(game.cameraYaw), 0f, -(float) Math.cos(game.cameraYaw));
        Vector3f right = new Vector3f((float) Math.cos(game.cameraYaw), 0f, (float) Math.sin(game.cameraYaw));
        Enemy.Type[] types = {Enemy.Type.GRUNT, Enemy.Type.CHARGER, Enemy.Type.DRONE};
        for (int i = 0; i < types.length; i++) {
            Vector3f at = new Vector3f(game.cameraPos).fma(debrisDistance, forward).fma((i - 1) * 3f, right);
            float ground = game.world.groundBelow(at.x, game.cameraPos.y + 2f, at.z);
            if (!(ground < -100f)) {
                Enemy.Type type = types[i];
                // Ground types stand half their height plus 0.05 above the ground; other types
                // float 4 above it. A spot with no ground (below -100) gets no enemy.
                game.enemies.add(new Enemy(type, at.x, ground + (type.ground ? type.halfHeight + 0.05f : 4f), at.z, 0f));
            }
        }
    }

    /** Nearest live prop 6 to 40 ahead of the camera; tallOnly skips props under 1.2 high. */
    private Vector3f findProp(Vector3f forward, boolean tallOnly) {
        Vector3f best = null;
        float bestDistance = 40f;
        for (Prop prop : game.world.props) {
            // Only living props whose type comes after FERN count. With tallOnly, the prop's
            // height (sizesOf index 1 times its scale) must be at least 1.2.
            if (prop.alive && prop.type.ordinal() > ObjectType.FERN.ordinal()
                    && (!tallOnly || !(MaterialMath.sizesOf(prop.type)[1] * prop.scale < 1.2f))) {
                float dx = prop.x - game.cameraPos.x;
                float dz = prop.z - game.cameraPos.z;
                float distance = (float) Math.sqrt(dx * dx + dz * dz);
                // Keeps props between 6 and the best distance so far (starting at 40) whose
                // direction has a cosine of at least 0.7 with forward, about 46 degrees either
                // side. Because ties are not excluded, a later prop at the same distance replaces
                // an earlier one.
                if (!(distance < 6f) && !(distance > bestDistance)
                        && !(dx * forward.x + dz * forward.z < distance * 0.7f)) {
                    bestDistance = distance;
                    best = new Vector3f(prop.x, prop.y, prop.z);
                }
            }
        }
        return best;
    }

    /** Nearest living enemy 5 to 40 ahead of the camera; flyers count 20 further away. */
    private Vector3f findEnemy(Vector3f forward) {
        Vector3f best = null;
        float bestDistance = 40f;
        for (Enemy enemy : game.enemies) {
            float dx = enemy.position.x - game.cameraPos.x;
            float dz = enemy.position.z - game.cameraPos.z;
            float distance = (float) Math.sqrt(dx * dx + dz * dz);
            // The 20-unit penalty for non-ground enemies applies to both the range limit and the
            // ranking: a flyer 15 away counts as 35 and loses to a ground enemy 30 away. The
            // position returned is still the enemy's real one.
            if (!enemy.type.ground) {
                distance += 20f;
            }
            if (!enemy.dead && !(distance < 5f) && !(distance > bestDistance)
                    && !(dx * forward.x + dz * forward.z < distance * 0.6f)) {
                bestDistance = distance;
                best = new Vector3f(enemy.position);
            }
        }
        return best;
    }

    // cragnarok.voxelTest=x,z,tiltDeg: copy a 12x4x12 block chunk from (x,z) and draw it
    // spinning above the ground there.
    static final float[] voxelTest;

    private void renderVoxelTest() {
        if (voxelTest == null) {
            return;
        }
        World world = game.world;
        float x = voxelTest[0];
        float z = voxelTest[1];
        // The chunk is 12 by 12 columns (dx and dz from -6 to 5) and four layers deep (dy from -3
        // to 0), ending at the block just below the ground surface.
        int baseX = World.blockCoord(x);
        int baseZ = World.blockCoord(z);
        int baseY = World.blockCoord(world.groundHeight(x, z) - 0.1f);
        // Spins at 0.25 radians per second of game time; the roll is half the tilt.
        float spin = game.time * 0.25f;
        float tilt = (float) Math.toRadians(voxelTest[2]);
        boolean oldPath = Boolean.getBoolean("cragnarok.voxelTestOld");
        float[] rotation = new float[9];
        MatrixMath.rotation(spin, tilt, tilt * 0.5f, rotation);
        float size = 0.5f;
        // With 0.5-sized cubes, the chunk is drawn 5.5 above height baseY * 0.5.
        float lift = 3.5f + size * 4f;
        for (int dx = -6; dx < 6; dx++) {
            for (int dz = -6; dz < 6; dz++) {
                for (int dy = -3; dy <= 0; dy++) {
                    int bx = baseX + dx;
                    int by = baseY + dy;
                    int bz = baseZ + dz;
                    if (world.inBounds(bx, by, bz)) {
                        // Only the low seven bits select the block type. Air (0), invisible types
                        // and types without tile colours are skipped.
                        int block = world.getBlock(bx, by, bz) & 0x7f;
                        if (block != 0 && TileTypes.visible[block] && TileTypes.tileColors[block] != null) {
                            int[] tiles = TileTypes.tileColors[block];
                            float ox = (dx + 0.5f) * size;
                            float oy = (dy + 0.5f) * size;
                            float oz = (dz + 0.5f) * size;
                            // The 3x3 rotation is read row by row and applied to each cube's
                            // offset from the chunk centre, so the whole chunk turns as one piece
                            // about x, z.
                            float px = x + rotation[0] * ox + rotation[1] * oy + rotation[2] * oz;
                            float py = baseY * size + lift + rotation[3] * ox + rotation[4] * oy + rotation[5] * oz;
                            float pz = z + rotation[6] * ox + rotation[7] * oy + rotation[8] * oz;
                            float glow = org.example.terrain.VoxelLighter.emitsLight(block) ? 1f : 0f;
                            // cragnarok.voxelTestOld picks putVoxel instead of addVoxelRaw; both
                            // get the same position, angles, tile colours (in index order 1, 0, 2)
                            // and glow.
                            if (oldPath) {
                                game.voxels.putVoxel(px, py, pz, size, size, size, spin, tilt, tilt * 0.5f, 1f, 1f, 1f,
                                        glow, tiles[1], tiles[0], tiles[2], tiles[1]);
                            } else {
                                game.voxels.addVoxelRaw(px, py, pz, size, spin, tilt, tilt * 0.5f, tiles[1], tiles[0],
                                        tiles[2], block, bx, by, bz, glow);
                            }
                        }
                    }
                }
            }
        }
    }

    void renderTests() {
        weaponSheet.renderHeld();
        renderVoxelTest();
        // The weapon sheet and voxel test render on every call; the lineup only when a spacing was
        // given.
        if (lineupSpacing == 0f) {
            return;
        }
        Enemy.Type[] types = EnemyPoser.lineupTypes();
        if (lineupEnemies == null) {
            // One enemy of each lineup type, or twelve of each with crowd. Entry i has type i %
            // types.length. Armour is 100 only with the armor flag.
            lineupEnemies = new Enemy[types.length * (lineupCrowd ? 12 : 1)];
            for (int i = 0; i < lineupEnemies.length; i++) {
                lineupEnemies[i] = new Enemy(types[i % types.length], 0f, 0f, 0f, lineupArmor ? 100f : 0f);
            }
        }
        Vector3f forward = new Vector3f((float) Math.sin(game.cameraYaw), 0f, -(float) Math.cos(game.cameraYaw));
        Vector3f right = new Vector3f((float) Math.cos(game.cameraYaw), 0f, (float) Math.sin(game.cameraYaw));
        for (int i = 0; i < lineupEnemies.length; i++) {
            Enemy enemy = lineupEnemies[i];
            int column = i % types.length;
            int row = i / types.length;
            // Column i % types.length is centred on the camera axis and row i / types.length sits
            // 7 further out. For example, with 5 types, column 0 stands (0 - 2) * 3.4 = -6.8 to
            // the right, or -9.2 when side-on.
            enemy.position.set(game.cameraPos).fma(lineupSpacing + row * 7f, forward)
                    .fma((column - (types.length - 1) / 2f) * (lineupSide ? 4.6f : 3.4f), right);
            // Side-on turns every enemy a quarter turn from the camera yaw.
            enemy.yaw = game.cameraYaw + (lineupSide ? 1.5707964f : 0f);
            if (lineupWalk) {
                float pace = enemy.type == Enemy.Type.CHARGER && lineupCharge ? 9f : enemy.type.speed * 0.4f;
                // step cycles from -3 to 3 along the enemy's facing, and each row is offset by 1.7
                // in phase so the rows do not march in step. A charger with the charge flag moves
                // at pace 9; other types at 0.4 of their speed.
                float step = (game.time * pace + row * 1.7f) % 6f - 3f;
                enemy.position.add(-(float) Math.sin(enemy.yaw) * step, 0f, (float) Math.cos(enemy.yaw) * step);
            }
            enemy.position.y = game.world.groundHeight(enemy.position.x, enemy.position.z)
                    + (enemy.type.ground ? enemy.type.halfHeight * enemy.type.scale : 2.6f);
            // An attack timer of 0.2 holds the pre-strike pose and 2 keeps the enemy relaxed. Only
            // chargers get a charge timer, and only with the charge flag.
            enemy.attackTimer = lineupWindup ? 0.2f : 2f;
            enemy.chargeTimer = lineupCharge && enemy.type == Enemy.Type.CHARGER ? 0.3f : 0f;
            EnemyPoser.pose(enemy, game.time);
            boolean thinOutline = !lineupOutline && CraftRenderer.INK_ENABLED;
            game.enemyRenderer.outlineColor = game.enemyRenderer.isHighlighted(enemy) ? -1
                    : lineupOutline ? 16722458 : thinOutline ? 2761267 : -1;
            // The thin outline grows with distance: at 20 units it is 0.006 + 0.016 = 0.022. Every
            // other case uses 0.08.
            game.enemyRenderer.outlineWidth = thinOutline
                    ? 0.006f + enemy.position.distance(game.cameraPos) * 0.0008f : 0.08f;
            game.enemyRenderer.renderEntity(enemy, 1f, 1f, 1f, 0f);
            // Reset after each render so later entities drawn by the same renderer do not inherit
            // the lineup outline.
            game.enemyRenderer.outlineColor = -1;
        }
    }

    /** Parses a comma separated float list padded to at least four entries (the fourth defaults to 1.2). */
    static float[] parseFloats(String spec) {
        // Returns null for an unset or blank spec.
        if (spec == null || spec.isBlank()) {
            return null;
        }
        String[] parts = spec.split(",");
        float[] out = new float[Math.max(4, parts.length)];
        // The default fourth value is written before parsing, so a supplied fourth value replaces
        // it. For example, "10,45" gives {10, 45, 0, 1.2}.
        out[3] = 1.2f;
        for (int i = 0; i < parts.length; i++) {
            out[i] = Float.parseFloat(parts[i].trim());
        }
        return out;
    }

    /** Camera position and yaw/pitch for cragnarok.selfCam; false when unset. */
    boolean selfCamera(Vector3f eye, float[] angles) {
        if (selfCam == null) {
            return false;
        }
        Vector3f pos = game.player.position;
        // Yaw is the spec angle in degrees, plus the player's yaw when align is greater than 0, so
        // the camera turns with the player.
        double yaw = Math.toRadians(selfCam[1]) + (selfCam.length > 5 && selfCam[5] > 0f ? game.player.yaw : 0f);
        // The eye sits dist along that yaw from the player and height above the player's position.
        eye.set(pos.x + (float) Math.sin(yaw) * selfCam[0], pos.y + selfCam[2], pos.z - (float) Math.cos(yaw) * selfCam[0]);
        if (selfCam.length > 4 && selfCam[4] > 0f) {
            // With terrain on, the height is measured from the ground under the eye, searched from
            // 2 above the higher of eye and player. Where no ground is found (-100 or lower), the
            // player's height is used.
            float ground = game.world.groundBelow(eye.x, Math.max(eye.y, pos.y) + 2f, eye.z);
            eye.y = (ground > -100f ? ground : pos.y) + selfCam[2];
        }
        Vector3f look = new Vector3f(pos).add(0f, selfCam[3], 0f).sub(eye);
        angles[0] = (float) Math.atan2(look.x, -look.z);
        // Pitch is the negative elevation of the look vector, so a camera above its target gets a
        // positive pitch, meaning it looks down.
        angles[1] = (float) -Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z));
        return true;
    }

    /** Camera position and yaw/pitch for cragnarok.watch; false when unset. */
    boolean watchCamera(Vector3f eye, float[] angles) {
        if (watchSpec == null) {
            return false;
        }
        // Offline, the local player is watched; online, the first active remote player in the
        // map's iteration order.
        if (game.session == null) {
            return watchFrom(game.player.position, game.player.yaw, eye, angles);
        }
        for (RemotePlayer remote : game.session.players.values()) {
            if (!remote.active) {
                continue;
            }
            return watchFrom(remote.position, remote.yaw, eye, angles);
        }
        // With no active remote player, it returns false and applyCamera leaves the override pose
        // as it was.
        return false;
    }

    /**
     * The developer views as the camera's fixed pose {x, y, z, yaw, pitch}, set each frame:
     * cragnarok.cam (or its camFly path), else cragnarok.selfCam, else cragnarok.watch.
     * cragnarok.clean hides the HUD.
     */
    void applyCamera() {
        // The HUD is hidden on every call, even before a world exists.
        if (cleanScreen) {
            game.hudVisible = false;
        }
        if (game.world == null) {
            return;
        }
        Vector3f eye = new Vector3f();
        float[] angles = new float[2];
        if (camOverride != null) {
            // A y of "s" (NaN) puts the eye at standing height over the ground there.
            float y = Float.isNaN(camOverride[1])
                    ? game.world.heightAt(camOverride[0], camOverride[2]) + PlayerController.EYE_HEIGHT : camOverride[1];
            game.camera.override.pose = new float[]{camOverride[0], y, camOverride[2], camOverride[3], camOverride[4]};
        } else if (selfCamera(eye, angles) || watchCamera(eye, angles)) {
            game.camera.override.pose = new float[]{eye.x, eye.y, eye.z, angles[0], angles[1]};
        }
    }

    private boolean watchFrom(Vector3f target, float yaw, Vector3f eye, float[] angles) {
        // Adding pi puts the camera behind the target's facing; the spec angle then turns it
        // around the target.
        float angle = yaw + 3.1415927f + watchSpec[1];
        Vector3f head = new Vector3f(target).add(0f, 1.1f, 0f);
        // The direction rises slightly (0.13 before normalising), so the camera sits a little
        // above head height and looks down at the head.
        Vector3f dir = new Vector3f((float) Math.sin(angle), 0.13f, -(float) Math.cos(angle)).normalize();
        World.RayHit hit = game.world.raycast(head.x, head.y, head.z, dir.x, dir.y, dir.z, watchSpec[0]);
        // When the ray hits within the distance and the wall flag is off, the eye stops 0.3 short
        // of the hit, and never closer than 0.5. For example, distance 8 with a hit at 3 places
        // the eye 2.7 out.
        eye.set(head).fma(hit != null && watchSpec[2] == 0f
                ? Math.max(0.5f, (float) hit.distance() - 0.3f) : watchSpec[0], dir);
        Vector3f look = new Vector3f(head).sub(eye);
        angles[0] = (float) Math.atan2(look.x, -look.z);
        angles[1] = (float) -Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z));
        return true;
    }

    /**
     * Each sample is {update ns, update plus render ns, frame number, terrain meshing ns, interval
     * since the previous frame ns}.
     */
    private final ArrayList<long[]> frameSamples = new ArrayList<>();

    // cragnarok.arenaCam=distance,height,yawDeg - view an offline arena from outside.
    static final float[] arenaCam;

    // cragnarok.eventShots=DELAY: screenshot each named event (the first three of each)
    // DELAY frames after it happens.
    static final int eventShots;
    /**
     * How often each event name has been queued; counts keep rising after the third.
     */
    private final Map<String, Integer> eventCounts = new HashMap<>();
    private final List<Object[]> pendingShots = new ArrayList<>(); // {fileSuffix, frame}

    void scheduleEvent(String name) {
        queueEvent(name, 0);
    }

    void queueEvent(String name, int delay) {
        // Disabled when eventShots is negative (the default) or when no screenshot path was given.
        if (eventShots < 0 || game.launchOptions.screenshotPath() == null) {
            return;
        }
        // Only the first three occurrences of each name are queued, with the count as suffix, such
        // as "kill1" to "kill3". Each is due eventShots plus delay frames from now.
        int n = eventCounts.merge(name, 1, Integer::sum);
        if (n <= 3) {
            pendingShots.add(new Object[]{name + n, game.frameCount + eventShots + delay});
        }
    }

    // cragnarok.hudTest=kill@F,headshot@F,frag@F,...: acts out match HUD events
    // (kills, style chains, banners, popups, the feed) on the given frames.
    private static final String[] hudEvents;

    // cragnarok.dieAt=FRAME[,CAUSE] - on that frame knock the player away from the
    // nearest enemy and kill them, with the given cause or the enemy's.
    static final String dieAt = System.getProperty("cragnarok.dieAt");
    /**
     * True only while applyDieTest's damage call runs.
     */
    static boolean introTime;

    void applyDieTest() {
        // Runs only in dev mode while PLAYING, and only on the exact frame given.
        if (dieAt == null || !game.launchOptions.devMode() || game.state != Game.GameState.PLAYING) {
            return;
        }
        String[] parts = dieAt.split(",");
        if (game.frameCount != Integer.parseInt(parts[0].trim())) {
            return;
        }
        Enemy nearest = null;
        for (Enemy enemy : game.enemies) {
            if (!enemy.dead && (nearest == null || enemy.position.distance(game.player.position)
                    < nearest.position.distance(game.player.position))) {
                nearest = enemy;
            }
        }
        // An explicit cause wins; otherwise the nearest living enemy's code, or BRUTE's code when
        // no enemy lives.
        int cause = parts.length > 1 ? Integer.parseInt(parts[1].trim())
                : nearest != null ? EntityIcons.enemyCode(nearest.type) : EntityIcons.enemyCode(Enemy.Type.BRUTE);
        // Without an enemy, the knock comes from a point 5 ahead of the player, so they are thrown
        // backwards.
        Vector3f source = nearest != null ? nearest.position
                : new Vector3f(game.player.position)
                .add((float) Math.sin(game.player.yaw) * 5f, 0f, (float) -Math.cos(game.player.yaw) * 5f);
        // The push is flattened to the ground plane. If the player stands exactly on the source,
        // +x is used so normalize gets a non-zero vector.
        Vector3f away = new Vector3f(game.player.position).sub(source).setComponent(1, 0f);
        if (away.lengthSquared() < 0.0001f) {
            away.set(1f, 0f, 0f);
        }
        away.normalize();
        // 14 units of horizontal push and 6 upward.
        game.player.addImpulse(away.x * 14f, 6f, away.z * 14f);
        // The cause is set and invulnerability zeroed before the 1000-point hit; afterwards the
        // cause goes back to -1.
        game.deathCause = cause;
        game.player.invulnerableTime = 0f;
        introTime = true;
        game.combat.takeDamage(1000f);
        introTime = false;
        game.deathCause = -1;
        MpTestBot.log("dev_death cause=" + cause + " name=" + EntityIcons.causeName(cause));
    }

    // cragnarok.camp=FRAME[,pit][,calm]: from FRAME on, press nothing. With "pit", the
    // player first digs a shaft and drops onto its floor.
    static final String campSpec = System.getProperty("cragnarok.camp");
    /**
     * Frame on which the camp test first ran; -1 until then.
     */
    private int campStartFrame = -1;

    void applyCampTest() {
        if (campSpec == null || game.state != Game.GameState.PLAYING) {
            return;
        }
        String[] parts = campSpec.split(",");
        int startAt = Integer.parseInt(parts[0].trim());
        // Any frame at or after the start frame runs the test, so it keeps going every frame once
        // begun.
        if (game.frameCount < startAt) {
            return;
        }
        if (campStartFrame < 0) {
            campStartFrame = game.frameCount;
            // Only a second field of exactly "pit" digs; "FRAME,calm,pit" does not.
            if (parts.length > 1 && parts[1].trim().equals("pit")) {
                var p = game.player.position;
                // A box spanning 1.5 either side of the player horizontally and 2.5 below to 2.5
                // above is cleared.
                int x0 = World.blockCoord(p.x - 1.5f),
                        x1 = World.blockCoord(p.x + 1.5f), z0 = World.blockCoord(p.z - 1.5f);
                int z1 = World.blockCoord(p.z + 1.5f);
                int yFrom = World.blockCoord(p.y - 2.5f), yTo = World.blockCoord(p.y + 2.5f);
                // Clear the blocks around the player, never the bottom layer.
                for (int x = x0; x <= x1; x++) {
                    // Starting at layer 1 keeps layer 0 intact, so the pit always has a floor.
                    for (int y = Math.max(1, yFrom); y <= yTo; y++) {
                        for (int z = z0; z <= z1; z++) {
                            if (game.world.inBounds(x, y, z)) {
                                game.world.setBlock(x, y, z, (byte) 0);
                            }
                        }
                    }
                }
                // Put the player on the pit floor, at rest.
                game.player.position.y = Math.max(1, yFrom) * 0.5f + 0.05f;
                game.player.velocity.zero();
                System.out.println("campTest: dug a pit at " + game.player.position);
            }
            MpTestBot.log("camp_test start frame=" + game.frameCount);
        }
        // Release every movement and action key.
        for (int key : new int[]{GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_SPACE,
                GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X}) {
            // Released again every frame, so real input cannot move the player during the test.
            game.input.releaseKey(key);
        }
        // "calm": no mouse buttons or mouse motion either, just a slow scripted turn.
        if (campSpec.contains("calm")) {
            game.input.setMouseButton(0, false);
            game.input.setMouseButton(1, false);
            game.player.pitch = 0.62f;
            // Turns 0.004 radians per frame from the start frame, so about one radian after 250
            // frames.
            game.player.yaw = (game.frameCount - campStartFrame) * 0.004f;
            game.input.mouseDeltaX = game.input.mouseDeltaY = 0;
        }
    }

    static final boolean frameStats;
    static final boolean cleanScreen;
    static final boolean crosshairSheet;
    static final int selfRespawnAt;

    private static final String camLogPath;
    private PrintWriter camLogWriter;
    /**
     * Copied from onFrame's arguments so logCamera can print the previous frame's timings.
     */
    long wallNanos, realNanos, frameNanos; // set by the frame loop for the camLog columns
    /**
     * Added to during the frame and cleared in onFrame after being copied.
     */
    long frameUpdateNanos; // terrain meshing time accumulated this frame

    void onFrame(long updateNanos, long totalNanos) {
        if (camFlyPath != null) {
            // Set the fly-through pose for the next frame.
            applyCamFly(game.frameCount + 1);
            game.player.landingBob = 0;
        }
        long rem = System.nanoTime();
        // The first 60 frames are left out of the stats. lastNanos is still updated on each of
        // them, so the first recorded interval is a real frame interval.
        if (frameStats && game.frameCount > 60) {
            frameSamples.add(new long[]{updateNanos, totalNanos, game.frameCount, frameUpdateNanos, rem - lastNanos});
        }
        lastNanos = rem;
        HitchLog.record(game.frameCount, totalNanos);
        wallNanos = updateNanos;
        realNanos = totalNanos;
        frameNanos = frameUpdateNanos;
        frameUpdateNanos = 0;
    }

    /** Appends one line per frame to cragnarok.camLog, after a header naming the columns. */
    void logCamera(Vector3f cam, float yaw, float pitch, float roll) {
        if (camLogPath == null) {
            return;
        }
        if (camLogWriter == null) {
            try {
                // If opening fails, the writer stays null, so the next call tries again.
                camLogWriter = new PrintWriter(Files.newBufferedWriter(Path.of(camLogPath)));
            } catch (IOException e) {
                System.err.println("camLog disabled: " + e);
                return;
            }
            // The header is written once, when the file is opened.
            camLogWriter.println("frame wall realDt frameDt introT shot x y z yaw pitch roll updMs totMs meshMs");
        }
        // Index 0 of the intro state is printed as introT and index 1, cast to an integer, as the
        // shot column.
        var pb = game.intro.state();
        camLogWriter.println(String.format(java.util.Locale.ROOT,
                "%d %.5f %.5f %.5f %.4f %d %.4f %.4f %.4f %.5f %.5f %.5f %.2f %.2f %.2f",
                game.frameCount, GLFW.glfwGetTime(), game.realDt, game.frameDelta, pb[0], (int) pb[1],
                cam.x, cam.y, cam.z, yaw, pitch, roll,
                wallNanos / 1e6, realNanos / 1e6, frameNanos / 1e6));
        // Flushed every 60 frames; closeCamLog flushes the rest.
        if (game.frameCount % 60 == 0) {
            camLogWriter.flush();
        }
    }

    void closeCamLog() {
        if (camLogWriter != null) {
            camLogWriter.close();
        }
    }

    void printFrameStats() {
        // The hitch report always prints, even without frame stats.
        HitchLog.report();
        if (!frameStats || frameSamples.isEmpty()) {
            return;
        }
        int n = frameSamples.size();
        var rt = Runtime.getRuntime();
        // A GC runs first so the heap figure shows live data rather than garbage.
        System.gc();
        System.out.printf(java.util.Locale.ROOT,
                "frameStats world %s variant %d: %d props, java heap in use %d MB (of %d MB max)%n",
                game.world.theme, game.world.variant, game.world.props.size(),
                (rt.totalMemory() - rt.freeMemory()) >> 20, rt.maxMemory() >> 20);
        // The three frames with the longest update-plus-render time, slowest first.
        frameSamples.stream().sorted(Comparator.comparingLong(s -> -s[1])).limit(3)
                .forEach(s -> System.out.printf(java.util.Locale.ROOT,
                "frameStats slow frame %d: update %.2f ms (terrain meshing %.2f ms), update+render %.2f ms%n",
                s[2], s[0] / 1e6, s[3] / 1e6, s[1] / 1e6));
        var thermal = game.thermal.summary();
        if (thermal != null) {
            System.out.println("frameStats " + thermal);
        }
        // Columns: 0 update, 1 update+render, 3 terrain meshing, 4 frame interval.
        for (int col : new int[]{3, 0, 1, 4}) {
            long[] sorted = frameSamples.stream().mapToLong(s -> s[col]).sorted().toArray();
            double mean = 0;
            int over17 = 0;
            for (long dt : sorted) {
                mean += dt;
                // 16 666 667 ns is one frame at 60 per second; frames longer than that are
                // counted.
                if (dt > 16_666_667) { over17++; }
            }
            System.out.printf(java.util.Locale.ROOT,
                    "frameStats %s: frames %d  mean %.2f ms  p99 %.2f ms  worst %.2f ms  2nd %.2f ms  3rd %.2f ms  >16.7ms %d%n",
                    col == 3 ? "terrain meshing" : col == 0 ? "update"
                            : col == 1 ? "update+render" : "frame interval (incl. swap)",
                    n, mean / n / 1e6, sorted[(int) (n * 0.99)] / 1e6, sorted[n - 1] / 1e6,
                    sorted[Math.max(0, n - 2)] / 1e6, sorted[Math.max(0, n - 3)] / 1e6, over17);
        }
    }

    static Missions.Mission missionFromProperty() {
        // Re-read from the property on every call.
        return parseMission(System.getProperty("cragnarok.mission"));
    }

    /** Accepts a plain number ("7") or "REALM.NUMBER" ("MIDGARD.7"). */
    static Missions.Mission parseMission(String spec) {
        if (spec == null) {
            return null;
        }
        // Any failure (bad number, unknown realm, missing mission) is printed and gives null.
        try {
            if (spec.contains(".")) {
                String[] parts = spec.split("[.]");
                return Mission.mission(Mission.Realm.parse(parts[0]),
                        Integer.parseInt(parts[1].trim()));
            }
            return Mission.mission(Integer.parseInt(spec.trim()));
        } catch (Exception e) {
            System.err.println("mission: " + spec);
            return null;
        }
    }

    /** Selects the cragnarok.mission campaign mission, at cragnarok.missionWrath. */
    void applyMission() {
        var m = missionFromProperty();
        if (m != null) {
            // The wrath defaults to 0.
            game.run.economy.setMission(m, Integer.getInteger("cragnarok.missionWrath", 0));
        }
    }

    void applyRunMode() {
        // cragnarok.mission=N opens straight into that campaign mission.
        if (missionFromProperty() != null && game.launchOptions.joinAddress() == null
                && game.launchOptions.hostAddress() == null) {
            game.menu.freePlay();
            game.state = Game.GameState.PLAYING;
            System.out.println("DEV mission run on " + game.run.economy.activeMission);
        }
    }

    /**
     * Three states: null when cragnarok.runMode is unset, TRUE for "quick" in any case, FALSE for
     * every other value.
     */
    static final Boolean quickRun;
    static final int wrath;
    static final boolean allSagas;

    /**
     * Needs arenaCam to be set. The camera sits distance from the world centre at the given angle
     * and height above the centre's ground, facing the centre. Pitch aims at 2 above that ground:
     * "30,10" gives atan2(8, 30), about 0.26 radians, looking down.
     */
    static float[] arenaCamFor(World w) {
        double a = Math.toRadians(arenaCam[2]);
        float cx = w.centerX + (float) Math.cos(a) * arenaCam[0];
        float cz = w.centerZ + (float) Math.sin(a) * arenaCam[0];
        float cy = w.heightAt(w.centerX, w.centerZ) + arenaCam[1];
        float camYaw = (float) Math.atan2(w.centerX - cx, -(w.centerZ - cz));
        float camPitch = (float) Math.atan2(arenaCam[1] - 2.0f, arenaCam[0]);
        return new float[]{cx, cy, cz, camYaw, camPitch};
    }

    static void applyRunStart(RunManager run) {
        Game g = run.game;
        Building b = run.currentHero();
        // Heroes without a player id get none of the setup below.
        if (b.playerId < 0) {
            return;
        }

        // Skip ahead: silver for every skipped wave is paid out as if it had been played.
        int wave = Integer.getInteger("cragnarok.startWave", 0);
        // The run resumes after wave - 1, in zone (wave - 1) / 5; starting past the wave goal
        // makes the run endless.
        if (wave > 1) {
            g.wave = wave - 1;
            run.bestWave = wave - 1;
            System.out.println("DEV startWave " + wave + " (zone " + (wave - 1) / 5 + ")");
            if (wave > run.waveGoal) {
                run.endless = true;
            }
            // Pays 10 + 2i + 25 silver for each skipped wave i. For example, startWave 4 pays 37 +
            // 39 + 41 = 117.
            for (int i = 1; i < wave; i++) {
                b.silver += 10 + 2 * i + 25;
            }
        }

        // cragnarok.silver adds that much on top.
        b.silver += Integer.getInteger("cragnarok.silver", 0);

        // cragnarok.give=ITEM,... grants the listed items.
        String give = System.getProperty("cragnarok.give");
        if (give != null) {
            for (String token : give.split(",")) {
                try {
                    // Unknown item names are printed and skipped, and the rest of the list is
                    // still granted.
                    ForgeRules.grantItem(run, b, Item.valueOf(token.trim().toUpperCase(java.util.Locale.ROOT)), 0);
                } catch (Exception e) {
                    System.err.println("give: " + token);
                }
            }
        }
        // cragnarok.tier=WEAPON:TIER,... equips the weapons (if a slot is free) at the
        // requested tier.
        String tier = System.getProperty("cragnarok.tier");
        if (tier != null) {
            for (String token : tier.split(",")) {
                String[] kv = token.split(":");
                try {
                    Game.Weapon w = Game.Weapon.valueOf(kv[0].trim().toUpperCase(java.util.Locale.ROOT));
                    // A weapon is equipped only when it is not owned and a slot is free. Its tier
                    // is set even when no slot was free.
                    if (!b.owns(w)) {
                        int slot = b.freeSlot();
                        if (slot >= 0) {
                            b.slots[slot] = w;
                        }
                    }
                    // Clamped to 1..tierCap, so "RIFLE:9" with a cap of 4 stores 4. A token
                    // without a tier has already been equipped above when the missing field raises
                    // the printed error.
                    b.tiers[w.ordinal()] = Math.clamp(Integer.parseInt(kv[1].trim()), 1, WeaponEffects.tierCap(w));
                } catch (Exception e) {
                    System.err.println("tier: " + token);
                }
            }
        }
        // cragnarok.stash=WEAPON[:TIER],... files weapons NOT equipped.
        String stash = System.getProperty("cragnarok.stash");
        if (stash != null) {
            for (String token : stash.split(",")) {
                String[] kv = token.split(":");
                try {
                    Game.Weapon w = Game.Weapon.valueOf(kv[0].trim().toUpperCase(java.util.Locale.ROOT));
                    // Owned weapons and the grapple are never stashed; the mask holds one bit per
                    // weapon ordinal.
                    if (!b.owns(w) && w != Game.Weapon.GRAPPLE) {
                        b.stashMask |= 1L << w.ordinal();
                    }
                    if (kv.length > 1) {
                        b.tiers[w.ordinal()] = Math.clamp(Integer.parseInt(kv[1].trim()), 1, WeaponEffects.tierCap(w));
                    }
                } catch (Exception e) {
                    System.err.println("stash: " + token);
                }
            }
        }

        // cragnarok.loadout names the equipped weapons in order; slot one opens in hand.
        String loadout = System.getProperty("cragnarok.loadout");
        if (loadout != null) {
            // Overwrites up to five slots from the parsed list, starting at slot 0.
            System.arraycopy(Loadout.parseWeapons(loadout), 0, b.slots, 0, Math.min(5, b.slots.length));
        }
        // cragnarok.gifts=NAME[,NAME...]: gifts present from the start.
        String gifts = System.getProperty("cragnarok.gifts");
        if (gifts != null) {
            for (String token : gifts.split(",")) {
                try {
                    // One bit per gift ordinal; unknown names are printed and skipped.
                    b.giftMask |= 1 << GiftType.valueOf(token.trim().toUpperCase(java.util.Locale.ROOT)).ordinal();
                } catch (Exception e) {
                    System.err.println("gift: " + token);
                }
            }
        }
        // Stats are recalculated after every grant above so the changes count, and health is
        // filled afterwards so it matches the new maximum.
        b.stats.recalculate(b);
        run.applyLoadout(true);
        if (loadout != null && b.slots[0] != null) {
            g.selectedWeapon = b.slots[0];
        }
        g.player.health = g.player.maxHealth;
        // Clears the forge bot's action count for the new run.
        botActions = 0;
    }

    // cragnarok.forgeHold=true: the forge bot neither buys nor advances.
    static final boolean forgeHold;
    private static final String forgeShotPath;
    // cragnarok.forgeAt=FRAME: open the forge on that frame (offline only).
    private static final int forgeAt;
    /**
     * Counts the one forge screenshot allowed per process.
     */
    private static int forgeShots;
    /**
     * Actions taken in the current forge visit; capped at three.
     */
    private static int botActions;
    /**
     * Forge time of the last bot action, used to allow at most one action per tenth of a second.
     */
    private static float lastForgeTime;

    /** Plays an open forge like a client would: revive, buy a card or upgrade the held weapon. */
    static void driveForgeBot(RunManager run) {
        Game g = run.game;
        if (!g.launchOptions.devMode() || !run.canShowPanel()) {
            return;
        }
        // Without forgeKeys, one screenshot is requested once the first forge has been open for
        // 1.4 s.
        if (forgeShotPath != null && forgeKeys == null && run.forge.open && run.forge.time() > 1.4f
                && forgeShots == 0) {
            forgeShots++;
            g.screenshot.path = forgeShotPath;
        }
        // On the host, 2.5 s after the victory results appear, input 12 is sent, with 0 when
        // cragnarok.endAfterVictory is set and 1 otherwise.
        if (run.phase == RunManager.RunPhase.VICTORY && run.results.active && !g.isRemote() && !forgeHold
                && !CoopTestDriver.enabled && run.results.elapsed() > 2.5f) {
            run.screen.handleInput(12, Boolean.getBoolean("cragnarok.endAfterVictory") ? 0 : 1, 0);
            return;
        }
        if (run.forge.open && !forgeHold && forgeKeys == null && !g.chat.isOpen()) {
            float t = run.forge.time();
            Building b = run.currentHero();
            // A pending blessing is answered first, with input 8, once the forge has been open for
            // half a second.
            if (b.blessingPending && t > 0.5f) {
                run.screen.handleInput(8, 0, 0);
                return;
            }
            // At most one action per tenth of a second, three per forge visit.
            if (t > 0.7f && t < 1.6f && botActions < 3 && (int) (t * 10f) != (int) (lastForgeTime * 10f)) {
                lastForgeTime = t;
                // The fallen heroes as the forge lists them (its revive cards). Revives come before purchases and count as actions.
                for (int[] row : ForgeScreen.fallenRows(run)) {
                    // Only the first fallen row is tried each time: it is revived if the hero can
                    // pay the revive cost, and the bot returns for this tick.
                    if (b.silver >= ForgeRules.reviveCost(run)) {
                        ForgeScreen.revive(run, row[0]);
                        botActions++;
                        MpTestBot.log("forge_bot_revive id=" + row[0]);
                        return;
                    }
                }
                // Prefer weapon cards, then the cheapest card.
                int pick = -1;
                for (int i = 0; i < 4; i++) {
                    Building.Card card = b.cards[i];
                    // Picks an affordable card, where weapon cards also need a free slot. Weapon
                    // cards beat other cards, the cheaper card wins within the same kind, and on a
                    // tie the earlier index stays. For example, [item 30, weapon 50, weapon 40]
                    // with 60 silver picks index 2.
                    if (card != null && card.price() <= b.silver && (!card.isWeapon() || b.freeSlot() >= 0)
                            && (pick < 0 || card.isWeapon() && !b.cards[pick].isWeapon()
                            || card.price() < b.cards[pick].price() && card.isWeapon() == b.cards[pick].isWeapon())) {
                        pick = i;
                    }
                }
                if (pick >= 0) {
                    run.screen.handleInput(1, pick, 0);
                    botActions++;
                    MpTestBot.log("forge_bot_buy card=" + pick);
                } else {
                    // With no affordable card, the held weapon is upgraded; if it is not in a
                    // slot, slot 0 is used.
                    int slot = Math.max(0, b.slotOf(g.selectedWeapon));
                    int cost = b.slots[slot] == null ? -1 : ForgeRules.upgradeCost(b, b.slots[slot]);
                    if (cost >= 0 && cost <= b.silver) {
                        run.screen.handleInput(6, slot, 0);
                        botActions++;
                        MpTestBot.log("forge_bot_tier slot=" + slot);
                    }
                }
            }
            // After 1.9 s the visit ends: the action count clears and the forge is reset.
            if (t > 1.9f) {
                botActions = 0;
                run.forge.reset();
            }
        }
    }

    // cragnarok.winAt=<frame> - end the run once the clock reaches it.
    private static final int winAt;
    // cragnarok.autoClear=N: once a wave has run N frames, kill everything in it.
    static final int autoClear;
    private static int clearCounter;
    private static int clearKey = -1;

    static void applyRunTimers(RunManager run) {
        Game g = run.game;
        // On that exact frame, the run completes if the wave goal is reached and the run is not
        // endless; otherwise victory is forced.
        if (winAt >= 0 && g.frameCount == winAt) {
            if (run.currentWave() >= run.waveGoal && !run.endless) {
                run.completeRun();
            } else {
                run.forceVictory();
            }
        }
        // The forge is forced open only offline.
        if (forgeAt >= 0 && g.frameCount == forgeAt && g.session == null) {
            run.forceForge();
        }
        if (autoClear >= 0 && !g.isRemote()) {
            // For example, wave 3 in a phase with ordinal 2 gives key 302. A new wave or phase
            // changes the key and restarts the frame count.
            int key = g.wave * 100 + g.run.phase.ordinal();
            if (key != clearKey) {
                clearKey = key;
                clearCounter = 0;
            }
            // Intermissions without an active spawner are not counted.
            if (!g.spawner.active && g.run.isIntermission()) {
                return;
            }
            // Once the count reaches autoClear it keeps rising, so enemies spawned later in the
            // same wave and phase die on their first frame.
            if (++clearCounter < autoClear) {
                return;
            }
            g.spawner.finish();
            // Kills are credited to the local player with the rifle as source.
            g.attackerId = g.localPlayerId();
            g.damageSource = Game.Weapon.RIFLE.ordinal();
            // Iterating a copy keeps the loop valid if damage removes enemies from the list.
            for (Enemy enemy : new ArrayList<>(g.enemies)) {
                if (!enemy.dead) {
                    g.combat.damageMobCore(enemy, 1E06F, new Vector3f(0f, 1f, 0f), 1f, true);
                }
            }
            if (g.boss.active) {
                g.boss.kill(g.boss.bossPos);
            }
            // Clears the attacker so later damage is not credited to the local player.
            g.attackerId = -1;
        }
    }

    // cragnarok.forgeKeys=K0,K1,...: key I is due once the forge has been open for
    // 0.8 + 0.3 * I seconds.
    static final String forgeKeys;
    private static int forgeKeyShots;

    static String forgeKeyFor(float time, int index) {
        // Nothing is due before 0.8 s or without forgeKeys.
        if (forgeKeys == null || time < 0.8f) {
            return null;
        }
        String[] keys = forgeKeys.split(",");
        // Key i is due once (time - 0.8) / 0.3 reaches i. For example, at 1.5 s, 0.7 / 0.3 is
        // 2.33, so keys 0, 1 and 2 are due. Indexes past the list give null.
        return index <= (int) ((time - 0.8f) / 0.3f) && index < keys.length
                ? keys[index].trim().toUpperCase(Locale.ROOT) : null;
    }

    /** Requests a numbered cragnarok.forgeShot screenshot. */
    static void captureForgeShot(Game g) {
        if (forgeShotPath == null) {
            return;
        }
        // A trailing ".png" is stripped and a running number added, so shot.png becomes
        // shot-1.png, shot-2.png and so on.
        g.screenshot.path = forgeShotPath.replaceFirst("\\.png$", "") + "-" + (++forgeKeyShots) + ".png";
        System.out.println("FORGEKEYS shot " + g.screenshot.path);
    }

    static void onForgeScreen(ForgeScreen screen) {
    }

    // nanoTime of the previous frame.
    long lastNanos;

    void updateScreenshot() {
        // The HUD storm ticks every call, before any screenshot choice.
        hudStorm.tick();
        var sheet = weaponSheet.sheetName(game.launchOptions.screenshotPath());
        // A weapon-sheet name takes precedence, and HUD events are not run on that frame.
        if (sheet != null) {
            shotPath = sheet;
            return;
        }
        if (hudEvents.length > 0) {
            runHudEvents();
        }
        // Only the first due pending shot is taken, and only while no shot is already requested.
        // It is removed from the queue, and the method returns before the periodic check.
        for (int i = 0; i < pendingShots.size() && shotPath == null; i++) {
            if (((Integer) pendingShots.get(i)[1]) <= game.frameCount) {
                shotPath = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "")
                        + "-" + pendingShots.remove(i)[0] + ".png";
                return;
            }
        }
        // Periodic shots skip frame 0 and need a screenshot path; the frame number becomes the
        // suffix.
        if (shotEvery > 0 && game.frameCount != 0 && game.frameCount % shotEvery == 0
                && game.launchOptions.screenshotPath() != null) {
            shotPath = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "") + "-" + game.frameCount + ".png";
        }
    }

    private void runHudEvents() {
        for (String spec : hudEvents) {
            String[] p = spec.trim().split("@");
            // Each entry is "name@frame". An entry without exactly one @ is skipped, and a
            // non-numeric frame throws NumberFormatException.
            if (p.length != 2 || Integer.parseInt(p[1].trim()) != game.frameCount) {
                continue;
            }
            var feed = game.hud.killFeed;
            switch (p[0].trim()) {
                case "kill" -> {
                    game.feedback.hitMarker = 0.25f;
                    game.hitMarker = true;
                    game.hitHeadshot = false;
                    feed.onKill(120, false, "");
                }
                case "headshot" -> {
                    game.feedback.hitMarker = 0.25f;
                    game.hitMarker = true;
                    game.hitHeadshot = true;
                    feed.onKill(180, true, "");
                }
                case "style" ->
                    feed.onKill(200, false, Localization.translate("style.air")
                            + " + " + Localization.translate("style.speed"));
                // fragKill is forced on only for this one call, then restored.
                case "frag" -> { var was = game.fragKill; game.fragKill = true; feed.onKill(0, false, ""); game.fragKill = was; }
                case "fraghead" -> { var was = game.fragKill; game.fragKill = true; feed.onKill(0, true, Localization.translate("style.slide")); game.fragKill = was; }
                case "accolade" -> game.showPopup(Localization.rawText("popup.noScope"), false);
                case "notice" -> game.showNotice(Localization.rawText("popup.guardBroken"));
                case "glory" -> game.showPopup(Localization.rawText("popup.glory"), false);
                case "match" -> feed.show(Localization.translate("fx.fight"),
                          Localization.translate("fx.fightSub", 20), 2.6f, 0);
                case "wave" -> {
                    // The wave banner is built from a template with wave 3.
                    game.bannerTitle = Localization.encodeTemplate("banner.wave", 3);
                    game.bannerSubtitle = Localization.rawText("banner.incoming");
                    game.bannerTime = 2.6f;
                }
                case "cleared" -> {
                    game.bannerTitle = Localization.rawText("banner.cleared");
                    game.bannerSubtitle = Localization.encodeTemplate("banner.bonus", 300);
                    game.bannerTime = 2.4f;
                }
                case "cmd" -> feed.show("/MOON",
                          Localization.translate("cmd.moon.blurb"), 2.6f, 0);
                case "dead" -> {
                    game.player.health = 0;
                    game.state = Game.GameState.DEAD;
                }
                case "feed" ->
                    game.addFeed(Localization.encodeTemplate("feed.frag", "Astrid", "Bjorn"));
                case "count" -> {
                    game.bannerTitle = "3";
                    game.bannerTime = 0.9f;
                }
                default -> System.err.println("hudTest: unknown event " + p[0]);
            }
        }
    }

    static {
        emoteAt = Integer.getInteger("cragnarok.emoteTest", -1);
        heroOverride = System.getProperty("cragnarok.hero") != null;
        heroUnlock = Boolean.getBoolean("cragnarok.heroUnlock");
        skillTestFrames = parseIntList(System.getProperty("cragnarok.skillTest"));
        heroUltFrames = parseIntList(System.getProperty("cragnarok.heroUltAt"));
        heroThirdPerson = Boolean.getBoolean("cragnarok.heroThird");
        voxelTest = parseFloats(System.getProperty("cragnarok.voxelTest"));
        eventShots = Integer.getInteger("cragnarok.eventShots", -1);
        // An empty array rather than null when unset, so updateScreenshot can test the length.
        hudEvents = System.getProperty("cragnarok.hudTest", "").isEmpty() ? new String[0]
                : System.getProperty("cragnarok.hudTest").split(",");
        frameStats = Boolean.getBoolean("cragnarok.frameStats");
        cleanScreen = Boolean.getBoolean("cragnarok.clean");
        crosshairSheet = Boolean.getBoolean("cragnarok.crosshairSheet");
        selfRespawnAt = Integer.getInteger("cragnarok.selfRespawnAt", -1);
        camLogPath = System.getProperty("cragnarok.camLog");
        arenaCam = parseFloats(System.getProperty("cragnarok.arenaCam"));
        quickRun = System.getProperty("cragnarok.runMode") == null ? null
                : Boolean.valueOf("quick".equalsIgnoreCase(System.getProperty("cragnarok.runMode")));
        wrath = Integer.getInteger("cragnarok.wrath", -1);
        allSagas = Boolean.getBoolean("cragnarok.allSagas");
        autoClear = Integer.getInteger("cragnarok.autoClear", -1);
        forgeHold = Boolean.getBoolean("cragnarok.forgeHold");
        forgeShotPath = System.getProperty("cragnarok.forgeShot");
        forgeAt = Integer.getInteger("cragnarok.forgeAt", -1);
        winAt = Integer.getInteger("cragnarok.winAt", -1);
        forgeKeys = System.getProperty("cragnarok.forgeKeys");
    }

    private static final String tracePath = System.getProperty("cragnarok.trace");

    void writeTrace() {
        // Writes every 30th frame outside the menu.
        if (tracePath == null || game.frameCount % 30 != 0 || game.state == Game.GameState.MENU) {
            return;
        }
        if (traceWriter == null) {
            try {
                // If opening fails, the writer stays null and the next due frame tries again.
                traceWriter = new PrintWriter(Files.newBufferedWriter(Path.of(tracePath)));
            } catch (IOException e) {
                System.err.println("Trace disabled: " + e);
                return;
            }
            // The header records what a replay needs to match: seed, theme, deterministic mode and
            // a non-zero variant.
            traceWriter.println("seed " + game.world.seed + " theme " + game.world.theme
                    + " deterministic " + deterministic
                    + (game.world.variant != 0 ? " variant " + game.world.variant : ""));
        }
        var p = game.player;
        long eh = 17;
        // Enemies, projectiles and particles are each folded into one hash, so two runs with the
        // same seed can be compared line by line. A different enemy order gives a different hash.
        for (Enemy e : game.enemies) {
            eh = hashLongs(eh, e.type.ordinal(), quantize(e.position.x), quantize(e.position.y), quantize(e.position.z),
                    quantize(e.health), quantize(e.stagger), quantize(e.stateTime),
                    quantize(e.attackTimer), e.dead ? 1 : 0, e.isStunned() ? 1 : 0, e.target != null ? 1 : 0);
        }
        long ph = 17;
        for (Projectile x : game.projectiles) {
            ph = hashLongs(ph, x.owner, quantize(x.position.x), quantize(x.position.y), quantize(x.position.z),
                    quantize(x.velocity.x), quantize(x.velocity.y), quantize(x.velocity.z),
                    quantize(x.age), x.hidden ? 1 : 0);
        }
        long fh = 17;
        for (Particle pt : game.particleList) {
            fh = hashLongs(fh, quantize(pt.position.x), quantize(pt.position.y), quantize(pt.position.z), pt.dead ? 1 : 0);
        }
        var bag = new StringBuilder();
        // Ammo for every weapon as one comma list, such as "30,8,0".
        for (int a : game.ammo) {
            bag.append(bag.isEmpty() ? "" : ",").append(a);
        }
        traceWriter.println(String.format(java.util.Locale.ROOT,
                "f %d %s pos %.3f,%.3f,%.3f vel %.3f,%.3f,%.3f hp %.3f yaw %.3f w %s ammo %s "
                        + "score %d kills %d wave %d en %d/%x pr %d/%x pu %d/%x fc %d ed %d/%x "
                        + "pa %d pb %d/%x ult %.3f db %d/%x boss %s run %s",
                game.frameCount, game.state, p.position.x, p.position.y, p.position.z, p.velocity.x, p.velocity.y, p.velocity.z,
                p.health, p.yaw, game.selectedWeapon, bag,
                game.score, game.kills, game.wave,
                game.enemies.size(), eh, game.projectiles.size(), ph, game.particleList.size(), fh,
                game.fires.getEmberCount(), game.world.editCount, game.world.editHash, soundCount(),
                game.propBodies.count(), game.propBodies.stateHash(), game.ultimate.charge,
                game.debris.count(), game.debris.hash(), game.boss.describe(), game.run.describeState()));
        // Flushed after each line so the trace is on disk even if the game stops abruptly.
        traceWriter.flush();
    }

    private static long quantize(float v) {
        // Thousandths, rounded: 0.5 gives 500 and -0.0012 gives -1. Drift below half a thousandth
        // does not change a hash.
        return Math.round(v * 1000.0);
    }

    private static long hashLongs(long h, long... values) {
        // Each step multiplies by 1000003 and adds the value, wrapping on long overflow. For
        // example, hashLongs(17, 2) is 17 * 1000003 + 2 = 17000053.
        for (long v : values) {
            h = h * 1000003 + v;
        }
        return h;
    }

    // The forge's hero rows, the playing sounds and the season sample the dev screens read

    /** The run's heroes as the forge bot reads them: {id, silver, ready, down, hp, level, help given}. */
    static List<int[]> forgeRows(RunManager run) {
        List<int[]> rows = new ArrayList<>();
        for (Building hero : run.heroesById.values())
            rows.add(new int[]{hero.id, hero.silver, hero.ready ? 1 : 0, hero.down ? 1 : 0,
                    Math.round(hero.stats.maxHealth), hero.level, hero.helpGiven ? 1 : 0});
        return rows;
    }

    /** How many positional sounds play now. */
    private int soundCount() {
        // A one-element array lets the lambda count, because a local int captured by a lambda
        // cannot be changed.
        int[] count = {0};
        game.effects.forEachSource(source -> count[0]++);
        return count[0];
    }

    /** Sample standings for the ranked results (-Dcragnarok.screen=victoryrank; the ranks page takes RankSamples). */
    static final class SeasonRanks {
        private SeasonRanks() {
        }

        /** A ranked result: every player's line and this player's rating curve. */
        static void populateVictory(Game game) {
            // The list is cleared first, so repeated calls do not pile up rows. The local player
            // is the id-0 row, under the settings name.
            game.matchState.rankRecords.clear();
            game.matchState.rankRecords.add(new MatchState.RankRecord(2, "Brynhild", 25, 9, 4, 2164, 5, 24));
            game.matchState.rankRecords.add(new MatchState.RankRecord(0, game.settings.playerName, 21, 14, 6, 1528, 3, 18));
            game.matchState.rankRecords.add(new MatchState.RankRecord(1, "Eirik the Red", 17, 18, 3, 1969, 4, -16));
            game.matchState.rankRecords.add(new MatchState.RankRecord(3, "Loki", 6, 23, 2, 1181, 2, -24));
            game.matchState.curve = new MatchState.RankCurve(3, 1510, 1528, 3, 3, 32, 17, 4, true);
        }
    }
}
