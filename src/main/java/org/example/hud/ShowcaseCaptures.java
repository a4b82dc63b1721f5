/*
 * Builds and hands out a fixed, ordered list of scripted showcase captures. Each capture is a
 * SceneEntry: its start callback places the camera and spawns creatures, and its end callback
 * drives key flags, aim and camera framing as time advances. buildCaptures fills one list in a
 * fixed group order through newCapture and chained with* calls. getCaptures keeps that list in a
 * static cache, which filterCaptures and describeCaptures read. Weapon captures come from a string
 * table parsed into ActionTrack objects; the other groups use hand-written time windows or small
 * state machines kept in the director's count and finished fields.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.terrain.LayoutConfig;
import org.joml.Vector3f;

/**
 * ShowcaseCaptures holds the per-scene recipes for the showcase: movement, weapon, melee, force, ultimate,
 * enemy, boss and world captures. Each capture configures its SceneDirector with camera placement, spawns
 * and timed key input, plus the caption keys it shows.
 */
final class ShowcaseCaptures {

    /**
     * Holds the list built on the first getCaptures call; every later call returns it unchanged,
     * and it stays null until that first call.
     */
    private static List<SceneEntry> cachedCaptures;

    private ShowcaseCaptures() {
    }

    /**
     * Builds the list only once and then returns that same instance, so every caller shares one
     * list.
     */
    static List<SceneEntry> getCaptures(Game game) {
        if (cachedCaptures == null) {
            cachedCaptures = buildCaptures();
        }
        return cachedCaptures;
    }

    /**
     * Selects captures with a comma-separated filter. Each trimmed, lower-cased token matches when
     * it is a substring of the capture key or equals the lower-cased group name. A null, blank or
     * "all" filter returns the cached list itself, not a copy. Results keep build order, and each
     * capture appears at most once because the token loop breaks on its first match. Example:
     * "Move, boss-jot" yields every MOVE-group capture plus any key containing "boss-jot". Empty
     * tokens, such as those in "move,,", are skipped, and a filter that matches nothing yields an
     * empty list.
     */
    static List<SceneEntry> filterCaptures(Game game, String filter) {
        List<SceneEntry> all = getCaptures(game);
        if (filter == null || filter.isBlank() || filter.equalsIgnoreCase("all")) {
            return all;
        }
        List<SceneEntry> selected = new ArrayList<>();
        for (SceneEntry capture : all) {
            // The filter is lower-cased and split again for each capture. Keys are compared as
            // they are, and every key built in this class is already lower case.
            for (String token : filter.toLowerCase(Locale.ROOT).split(",")) {
                String part = token.trim();
                if (!part.isEmpty() && (capture.key.contains(part) || capture.group.name().toLowerCase(Locale.ROOT).equals(part))) {
                    selected.add(capture);
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * This call order sets the list order, which filterCaptures and describeCaptures both keep:
     * movement, weapons, melee, force, ultimates, enemies, bosses, then world events.
     */
    private static List<SceneEntry> buildCaptures() {
        List<SceneEntry> captures = new ArrayList<>();
        addMoveCaptures(captures);
        addWeaponCaptures(captures);
        addMeleeCaptures(captures);
        addForceCaptures(captures);
        addUltimateCaptures(captures);
        addEnemyCaptures(captures);
        addBossCaptures(captures);
        addWorldCaptures(captures);
        return captures;
    }

    /**
     * Creates the entry, appends it to the list at once and returns it, so the caller chains the
     * with* configuration onto the stored object. The trailing arguments go to SceneEntry together
     * with the caption key.
     */
    private static SceneEntry newCapture(List<SceneEntry> captures, String key, SceneEntry.SceneGroup group, String caption, Object... args) {
        SceneEntry scene = new SceneEntry(key, group, caption, args);
        captures.add(scene);
        return scene;
    }

    /**
     * Shared side-on framing for several movement captures, applied right after placeCamera: look
     * offset (0, 1.3, 8), field of view 50 and distance 6.
     */
    private static void setupCamera(SceneEntry.SceneDirector director) {
        director.planLook(0.0f, 1.3f, 8.0f);
        director.fieldOfView = 50.0f;
        director.distance = 6.0f;
    }

    /**
     * Each movement capture places the player, then holds or taps keys inside fixed time windows.
     * A tap is a window only a few hundredths wide, such as 0.9 to 0.94.
     */
    private static void addMoveCaptures(List<SceneEntry> captures) {
        // Movement: a camera-relative control tape drives the live player for each move.
        newCapture(captures, "move-dash", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.MOVE).withTiming(0.30f, 3.2f)
                .withOnStart(d -> {
                    d.placeCamera(-20f, -6f, 90f);
                    setupCamera(d);
                })
                .withOnEnd(d -> {
                    // FORWARD is held from 0.2 to 2.9. DASH is tapped twice, in 0.04-wide windows
                    // at 0.9 and 1.9, so both dashes fall inside one continuous run.
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 2.9f));
                    d.markFlagIf(KeyBinding.DASH, d.isInTimeRange(0.9f, 0.94f) || d.isInTimeRange(1.9f, 1.94f));
                });
        newCapture(captures, "move-jump", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.MOVE).withTiming(0.30f, 3.0f)
                .withOnStart(d -> {
                    d.placeCamera(-18f, -6f, 90f);
                    setupCamera(d);
                })
                .withOnEnd(d -> {
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 3.0f));
                    // The first JUMP window (0.8 to 1.05) is longer than the second (1.3 to 1.4).
                    // Both lie inside the FORWARD window, which gives two separate presses during
                    // the run.
                    d.markFlagIf(KeyBinding.JUMP, d.isInTimeRange(0.8f, 1.05f) || d.isInTimeRange(1.3f, 1.4f));
                });
        newCapture(captures, "move-superjump", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.MOVE).withTiming(0.30f, 4.2f).withBlend(0.45f)
                .withOnStart(d -> {
                    // Superjump holds no FORWARD. It uses its own planFocus at (12, 7, 30) and
                    // field of view 44 instead of setupCamera, and the end callback holds CROUCH
                    // from 0.30 to 1.25.
                    d.placeCamera(0f, -4f, 0f);
                    d.planFocus(12f, 7f, 30f);
                    d.fieldOfView = 44.0f;
                })
                .withOnEnd(d -> d.markFlagIf(KeyBinding.CROUCH, d.isInTimeRange(0.30f, 1.25f)));
        newCapture(captures, "move-slide", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.MOVE).withTiming(0.30f, 2.8f)
                .withOnStart(d -> {
                    d.placeCamera(-20f, -6f, 90f);
                    setupCamera(d);
                })
                .withOnEnd(d -> {
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 2.8f));
                    // CROUCH is held from 1.1 to 2.3 inside the FORWARD window, so the slide
                    // starts from a run and ends 0.5 before FORWARD stops at 2.8.
                    d.markFlagIf(KeyBinding.CROUCH, d.isInTimeRange(1.1f, 2.3f));
                });
        newCapture(captures, "move-roll", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.MOVE).withTiming(0.30f, 3.0f)
                .withOnStart(d -> {
                    d.placeCamera(-18f, -6f, 90f);
                    setupCamera(d);
                })
                .withOnEnd(d -> {
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 3.0f));
                    // ROLL is tapped at 0.9 and at 2.0, each for 0.04, both inside the FORWARD
                    // window from 0.2 to 3.0.
                    d.markFlagIf(KeyBinding.ROLL, d.isInTimeRange(0.9f, 0.94f) || d.isInTimeRange(2.0f, 2.04f));
                });
        newCapture(captures, "move-slam", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.MOVE).withTiming(0.30f, 3.2f).withBlend(0.62f)
                .withOnStart(d -> {
                    d.placeCamera(0f, -2f, 0f);
                    // Three grunts are spawned at channel-relative (-3, -5), (3, -5.5) and (0.5,
                    // -7.5), so the slam has targets in the shot.
                    d.spawnTrackedCreature(Enemy.Type.GRUNT, -3f, -5f);
                    d.spawnTrackedCreature(Enemy.Type.GRUNT, 3f, -5.5f);
                    d.spawnTrackedCreature(Enemy.Type.GRUNT, 0.5f, -7.5f);
                    d.planFocus(9f, 3f, 12f);
                    d.fieldOfView = 52.0f;
                })
                .withOnEnd(d -> {
                    // CROUCH is held from 0.4 to 0.95, then tapped once more at 1.75 to 1.8.
                    // tiltCamera is applied on every end call, after the flags.
                    d.markFlagIf(KeyBinding.CROUCH, d.isInTimeRange(0.4f, 0.95f) || d.isInTimeRange(1.75f, 1.8f));
                    d.tiltCamera(0f, 30f);
                });
        newCapture(captures, "move-wallrun", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.WALLS).withTiming(0.30f, 3.0f)
                .withOnStart(d -> {
                    // This wall capture sets its own look offset (0.5, 1.2, 6.5) instead of
                    // setupCamera, with field of view 52 and distance 6. JUMP is tapped once at
                    // 0.75 to 0.85 while FORWARD is held.
                    d.placeCamera(-21f, -10.7f, 90f);
                    d.planLook(0.5f, 1.2f, 6.5f);
                    d.fieldOfView = 52.0f;
                    d.distance = 6.0f;
                })
                .withOnEnd(d -> {
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 3.0f));
                    d.markFlagIf(KeyBinding.JUMP, d.isInTimeRange(0.75f, 0.85f));
                });
        newCapture(captures, "move-walljump", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.WALLS).withTiming(0.30f, 3.2f)
                .withOnStart(d -> {
                    d.placeCamera(-21f, 2.25f, 90f);
                    d.planFocus(22f, 7f, 2.25f);
                    d.fieldOfView = 50.0f;
                    // count is reset here because the end callback uses it to allow at most four
                    // extra wall-kick jumps per run.
                    d.count = 0;
                })
                .withOnEnd(d -> {
                    PlayerController player = d.getCamera();
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 3.4f));
                    // A kick is requested when the player is lunging, the lunge has lasted more
                    // than 0.3 and fewer than four kicks have been made. It is combined by OR with
                    // the scripted first jump at 0.62 to 0.68.
                    boolean kick = player.lunging && player.lungeTime > 0.3f && d.count < 4;
                    d.markFlagIf(KeyBinding.JUMP, d.isInTimeRange(0.62f, 0.68f) || kick);
                    if (kick) {
                        d.count++;
                        // After each kick the yaw is forced to π/2 plus or minus 0.35, chosen by
                        // whether lungeDir is 3. That is about 1.92 or 1.22 radians, so the
                        // heading after any kick is one of two fixed values.
                        player.yaw = (float) (Math.PI / 2) + (player.lungeDir == 3 ? 0.35f : -0.35f);
                    }
                });
        newCapture(captures, "move-mantle", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.WALLS).withTiming(0.30f, 2.8f)
                .withOnStart(d -> {
                    // The camera x is the midpoint of two hook offsets, and the focus sits 8 units
                    // further along x. For example, offsets 10 and 14 give 12, with the focus at
                    // 20.
                    float x = (LayoutConfig.HOOK_OFFSETS[2] + LayoutConfig.HOOK_OFFSETS[3]) / 2;
                    d.placeCamera(x, 20.6f, 0f);
                    d.planFocus(x + 8f, 2.6f, 19.5f);
                    d.fieldOfView = 52.0f;
                })
                .withOnEnd(d -> {
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.30f, 2.6f));
                    d.markFlagIf(KeyBinding.JUMP, d.isInTimeRange(0.53f, 0.63f) || d.isInTimeRange(0.8f, 0.84f));
                });
        // count is a phase counter here. Phase 0 aims at the anchor, phase 1 holds FIRE, and phase
        // 2 tilts the camera once the conditions checked below are met.
        newCapture(captures, "move-grapple-swing", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.HOOK).withMove(Game.Weapon.GRAPPLE).withTiming(0.30f, 3.2f)
                .withOnStart(d -> {
                    d.placeCamera(2f, 13f, 0f);
                    d.planFocus(17f, 4f, 2f);
                    d.fieldOfView = 55.0f;
                })
                .withOnEnd(d -> {
                    PlayerController player = d.getCamera();
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 3.4f));
                    d.markFlagIf(KeyBinding.JUMP, d.isInTimeRange(0.66f, 0.74f));
                    // The anchor point is rebuilt on every call from the channel-relative offset
                    // (0, 8.4, 0).
                    org.joml.Vector3f anchor = d.worldPoint(0f, 8.4f, 0f);
                    // While count is 0 the camera aims at the anchor from 0.5 on. At 0.8 the phase
                    // moves to 1, and because the aim check runs first, the tick that switches
                    // phases still aims.
                    if (d.time >= 0.5f && d.count == 0) {
                        d.aimCameraAt(anchor, 8f);
                    }
                    if (d.count == 0 && d.time >= 0.8f) {
                        d.count = 1;
                    }
                    // Phase 2 starts only when, on the same tick, knockedBack is set, the player's
                    // z is below the channel z offset -5.5, and vertical velocity points upward.
                    if (d.count == 1 && player.knockedBack && player.position.z < d.worldZ(-5.5f) && player.velocity.y > 0f) {
                        d.count = 2;
                    }
                    // FIRE is held only during phase 1, so it is never pressed before 0.8 and is
                    // released on the tick phase 2 begins.
                    d.markFlagIf(KeyBinding.FIRE, d.count == 1);
                    if (d.count == 2) {
                        d.tiltCamera(0f, 8f);
                    }
                    // With mediaLog on, time is counted in thirtieths, and a line is logged when
                    // that step number is divisible by 3. For example, time 0.10 is step 3 and
                    // logs, while 0.05 is step 1 and does not. Every tick inside a matching step
                    // logs. Positions are printed relative to the channel x and z offsets and to
                    // height 20.
                    if (mediaLog && ((int) (d.time * 30f)) % 3 == 0) {
                        d.log(String.format(Locale.ROOT, "n=%d hooked=%b pos=%.1f,%.1f,%.1f vel=%.1f,%.1f,%.1f",
                                d.count, player.knockedBack, player.position.x - d.worldX(0f),
                                player.position.y - 20f, player.position.z - d.worldZ(0f),
                                player.velocity.x, player.velocity.y, player.velocity.z));
                    }
                });
        // Grapple pull keeps its own phases in count. Phase 0 aims at a fixed channel point until
        // 0.5. Phase 1 holds ALT_FIRE until the player's y passes 29.8. Phase 2 jumps once and
        // holds FORWARD. Phase 3 begins on landing above y 32.4.
        newCapture(captures, "move-grapple-pull", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.HOOK).withMove(Game.Weapon.GRAPPLE).withTiming(0.30f, 3.2f)
                .withOnStart(d -> {
                    d.placeCamera(14f, 27f, 0f);
                    d.planFocus(24f, 3.5f, 26f);
                    d.fieldOfView = 55.0f;
                })
                .withOnEnd(d -> {
                    PlayerController player = d.getCamera();
                    if (d.count == 0) {
                        d.aimCameraAt(d.worldPoint(14f, 12.5f, 16.5f), 6f);
                    }
                    if (d.count == 0 && d.time >= 0.5f) {
                        d.count = 1;
                    }
                    if (d.count == 1 && player.position.y > 29.8f) {
                        d.count = 2;
                    }
                    d.markFlagIf(KeyBinding.ALT_FIRE, d.count == 1);
                    // JUMP is evaluated before finished is set. It is therefore pressed on exactly
                    // the first tick of phase 2 and never again while finished stays true.
                    d.markFlagIf(KeyBinding.JUMP, d.count == 2 && !d.finished);
                    if (d.count == 2) {
                        d.finished = true;
                    }
                    // Phase 3 needs both onGround and y above 32.4. It ends FORWARD, which is held
                    // only in phase 2, while the tilt below still applies from phase 2 onward.
                    if (d.count == 2 && player.onGround && player.position.y > 32.4f) {
                        d.count = 3;
                    }
                    d.markFlagIf(KeyBinding.FORWARD, d.count == 2);
                    if (d.count >= 2) {
                        d.tiltCamera(0f, 12f);
                    }
                    if (mediaLog && ((int) (d.time * 30f)) % 3 == 0) {
                        d.log(String.format(Locale.ROOT, "n=%d hooked=%b pos=%.1f,%.1f,%.1f vel=%.1f,%.1f,%.1f",
                                d.count, player.knockedBack, player.position.x - d.worldX(0f),
                                player.position.y - 20f, player.position.z - d.worldZ(0f),
                                player.velocity.x, player.velocity.y, player.velocity.z));
                    }
                });
        // Glide uses the HILDA preset and setViewAngles instead of placeCamera. JUMP is tapped at
        // 0.50 to 0.60 and then held without a break after 1.0, while FORWARD runs until 4.8.
        newCapture(captures, "move-glide", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.GLIDE).withPreset(Hero.HILDA).withTiming(0.30f, 4.5f)
                .withOnStart(d -> {
                    d.setViewAngles(11f, 16f, -12f, 90f);
                    d.planLook(-2f, 1.2f, 9f);
                    d.fieldOfView = 52.0f;
                })
                .withOnEnd(d -> {
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.30f, 4.8f));
                    d.markFlagIf(KeyBinding.JUMP, d.isInTimeRange(0.50f, 0.60f) || d.time > 1.0f);
                });
        // Updraft and jumpstone give FORWARD only briefly (0.2 to 0.75 and 0.2 to 0.8), then leave
        // the player without input until the end.
        newCapture(captures, "move-updraft", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.GLIDE).withTiming(0.30f, 4.0f)
                .withOnStart(d -> {
                    d.placeCamera(-12f, 15f, 0f);
                    d.planFocus(-1f, 3f, 20f);
                    d.fieldOfView = 55.0f;
                })
                .withOnEnd(d -> d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 0.75f)));
        newCapture(captures, "move-jumpstone", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.GLIDE).withTiming(0.30f, 3.4f)
                .withOnStart(d -> {
                    d.placeCamera(10f, 19f, 0f);
                    d.planFocus(19f, 3f, 21f);
                    d.fieldOfView = 58.0f;
                })
                .withOnEnd(d -> d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 0.8f)));
        newCapture(captures, "move-swim", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.POOL).withTiming(0.30f, 5.0f)
                .withOnStart(d -> {
                    // Swim starts the player 4 units before CORNER_OFFSETS[0], and FORWARD is held
                    // for the whole run.
                    d.placeCamera(LayoutConfig.CORNER_OFFSETS[0] - 4f, 2f, 90f);
                    d.planFocus(2f, 7f, LayoutConfig.CORNER_OFFSETS[3] + 9f);
                    d.fieldOfView = 52.0f;
                })
                .withOnEnd(d -> {
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 5.3f));
                    // JUMP is tapped at 0.4 to 0.5 and held again from 3.2 on. CROUCH is held
                    // between 1.0 and 1.7, in the gap between them.
                    d.markFlagIf(KeyBinding.JUMP, d.isInTimeRange(0.4f, 0.5f) || d.time > 3.2f);
                    d.markFlagIf(KeyBinding.CROUCH, d.isInTimeRange(1.0f, 1.7f));
                });
        // Ski gives FORWARD only until 0.9 and holds CROUCH from 0.6 to the end. It then steers
        // LEFT from 1.8 to 2.5 and RIGHT from 2.6 to 3.4, so the steering windows never overlap.
        newCapture(captures, "move-ski", SceneEntry.SceneGroup.MOVE, "showcase.cap.move")
                .withChannel(LayoutConfig.Area.SLOPE).withTiming(0.30f, 5.0f)
                .withOnStart(d -> {
                    d.setViewAngles(-50f, 13f, 0f, 90f);
                    d.planLook(-4f, 2.5f, 9f);
                    d.fieldOfView = 52.0f;
                    d.distance = 6.0f;
                })
                .withOnEnd(d -> {
                    d.markFlagIf(KeyBinding.FORWARD, d.isInTimeRange(0.2f, 0.9f));
                    d.markFlagIf(KeyBinding.CROUCH, d.time > 0.6f);
                    d.markFlagIf(KeyBinding.LEFT, d.isInTimeRange(1.8f, 2.5f));
                    d.markFlagIf(KeyBinding.RIGHT, d.isInTimeRange(2.6f, 3.4f));
                });
    }

    /**
     * Media-debug toggle ({@code -Dcragnarok.mediaLog=true}): while the grapple captures run, logs the
     * capture step, the hook state and the player's position and velocity every third frame step.
     */
    static final boolean mediaLog = Boolean.getBoolean("cragnarok.mediaLog");

    /**
     * Column four is the target-depth letter for the primary capture and column five the letter
     * for the secondary, read by applyShotPattern. Names must equal Game.Weapon names exactly, and
     * a weapon without a row uses the default row in addWeaponCaptures. Example: SHOTGUN taps FIRE
     * at 0, 0.8, 1.6 and 2.4 and ALT_FIRE at 0 and 1.4, both against middle-depth targets.
     */
    private static final String[][] weaponTable = new String[][]{
            // key        primary-track               secondary-track
            {"RIFLE",     "e:L0-2.2",                 "e:R0-1.2 R1.9-3.0", "f", "f"},
            {"SHOTGUN",   "e:L0 L0.8 L1.6 L2.4",      "e:R0 R1.4",         "m", "m"},
            {"ROCKET",    "e:L0 L0.9 L1.8",           "e:L0-1.6 R2.0",     "f", "f"},
            {"SNIPER",    "e:L0 L1.6",                "e:L0-1.7",          "f", "f"},
            {"STONE",     "g:L0-2.6",                 "g:L0-1.4|e:R1.9",   "f", "f"},
            {"HORN",      "e:L0 L1.3",                "e:R0-1.4",          "m", "f"},
            {"CHAIN",     "e0:L0|e1:L0.9",            "e0:L0|w:L1.0",      "m", "m"},
            {"SEED",      "g:L0 L1.2",                "g:R0 R1.3",         "f", "f"},
            {"MJOLNIR",   "e:L0-0.7 L2.6-3.2",        "e:R0",              "f", "n"},
            {"DRAUPNIR",  "e:L0-2.0",                 "e:R0 R1.2",         "f", "f"},
            {"FROST",     "e:L0-2.2",                 "e:L0-1.4 R1.6 R2.4", "m", "n"},
            {"SURTR",     "e:L0-2.6",                 "e:R0 R1.4",         "m", "f"},
            {"RUNEMINE",  "g:L0 L0.4 L0.8",           "g:L0 L0.4 L0.8 R2.2", "f", "f"},
            {"BIFROST",   "e:L0-0.35 L0.9-1.25 L1.8-2.15", "e:L0-1.3",     "f", "f"},
            {"GREATAXE",  "e:L0 L1.0",                "e:L0-1.4",          "n", "n"},
            {"TWINAXES",  "e:L0 L0.35 L0.7 L1.05 L1.4", "e:R0 R0.8",       "n", "m"},
    };

    private static boolean usesHookOrForce(Game.Weapon weapon) {
        // Grapple and Force have their own captures instead of the generic primary/secondary pair.
        return weapon == Game.Weapon.GRAPPLE || weapon == Game.Weapon.FORCE;
    }

    /**
     * Produces two captures per weapon, in Game.Weapon order, for every weapon except Grapple and
     * Force, then appends one extra greataxe capture.
     */
    private static void addWeaponCaptures(List<SceneEntry> captures) {
        for (Game.Weapon weapon : Game.Weapon.values()) {
            if (usesHookOrForce(weapon)) {
                continue;
            }
            // Default row for weapons the table lacks: FIRE held 0 to 2 and ALT_FIRE held 0 to 1.4
            // at the nearest enemy, both against far targets.
            String[] row = new String[]{weapon.name(), "e:L0-2", "e:R0-1.4", "f", "f"};
            // The loop does not stop at a match, so if two rows shared a name the later row would
            // win.
            for (String[] candidate : weaponTable) {
                if (candidate[0].equals(weapon.name())) {
                    row = candidate;
                }
            }
            String nameKey = "weapon." + weapon.name().toLowerCase(Locale.ROOT);
            String idSuffix = weapon.name().toLowerCase(Locale.ROOT);
            // Keys take the forms weapon-<name>-primary and weapon-<name>-secondary, e.g.
            // weapon-rifle-primary. Both captions get the weapon's name key as their argument.
            addWeaponCapture(captures, "weapon-" + idSuffix + "-primary", "showcase.cap.weapon.primary", nameKey, weapon, row[1], row[3]);
            addWeaponCapture(captures, "weapon-" + idSuffix + "-secondary", "showcase.cap.weapon.secondary", nameKey, weapon, row[2], row[4]);
        }
        // Extra greataxe capture: one secondary strike against targets at middle range.
        addWeaponCapture(captures, "weapon-greataxe-slam", "showcase.cap.weapon.secondary", "weapon.greataxe", Game.Weapon.GREATAXE, "e:R0", "m");
    }

    private static void addWeaponCapture(List<SceneEntry> captures, String id, String caption, String nameKey,
                                         Game.Weapon weapon, String track, String pattern) {
        // The track is parsed once, when the list is built. The resulting ActionTrack is captured
        // by the end lambda and reused on every run of this capture.
        ActionTrack action = ActionTrack.parse(track);
        // A radius of 3 replaces the default 7. It matters only for tracks that aim with the g
        // key.
        if (weapon == Game.Weapon.STONE) {
            action.radius = 3.0f; // aim at the ground closer in front of the player
        }
        // The track clock trails startTime by 0.40. While startTime is negative, perform gets -1,
        // which lies before every span. A span starting at 0 fires once startTime reaches 0.40.
        float lead = 0.40f; // delay before the track starts
        // The second timing value is reach plus 1.4, clamped to 3.0 to 5.5. For example, the
        // ROCKET secondary reaches 2.05 and gives 3.45, the TWINAXES primary reaches 1.45 and is
        // raised to 3.0, and any reach above 4.1 is cut to 5.5.
        newCapture(captures, id, SceneEntry.SceneGroup.WEAPON, caption, nameKey)
                .withChannel(LayoutConfig.Area.RANGE).withMove(weapon)
                .withTiming(0.60f, Math.clamp(action.reach + 1.4f, 3.0f, 5.5f))
                .withOnStart(d -> {
                    d.placeCamera(0f, 14f, 0f);
                    applyShotPattern(d, pattern);
                    d.clearTrack();
                })
                // play the track each tick, shifted by the lead delay
                .withOnEnd(d -> action.perform(d, d.startTime < 0f ? -1f : d.startTime - lead));
    }

    /** Spawns four tracked targets at a depth chosen by the pattern letter and triples two of their stats. */
    private static void applyShotPattern(SceneEntry.SceneDirector d, String pattern) {
        // n gives depth 8.5, m gives 4.0, and every other letter, including f, gives -1.0. The
        // four targets are offset from that depth; with n they sit at (-3.5, 8.5), (2.5, 7.0),
        // (-0.5, 4.5) and (5.5, 9.0).
        float z = switch (pattern) {
            case "n" -> 8.5f;   // near
            case "m" -> 4.0f;   // middle
            default -> -1.0f;   // far
        };
        d.spawnTrackedCreature(Enemy.Type.GRUNT, -3.5f, z);
        d.spawnTrackedCreature(Enemy.Type.GRUNT, 2.5f, z - 1.5f);
        d.spawnTrackedCreature(Enemy.Type.CHARGER, -0.5f, z - 4f);
        d.spawnTrackedCreature(Enemy.Type.GRUNT, 5.5f, z + 0.5f);
        // Every enemy listed in d.spawned has its speed and lift multiplied by 3, so a speed of 2
        // becomes 6.
        for (Enemy spawned : d.spawned) {
            spawned.speed *= 3f;
            spawned.lift *= 3f;
        }
        d.tiltCamera(0f, 4f);
    }

    /**
     * ActionTrack is a small input track for weapon captures: "KEYS:SPANS|KEYS:SPANS". Each key picks the aim
     * target (e = nearest enemy, e0/e1 = by spawn index, g = ground ahead of the player, w = a fixed wall point);
     * each span like L0.3-0.9 or R1.6 holds FIRE (R: ALT_FIRE) over [t0, t1) seconds, a single time lasting
     * 0.05 s. perform() aims and presses the held flags each tick; reach is the latest span end.
     */
    static final class ActionTrack {
        /**
         * One aim key per clause, in clause order; a span's key index points into this list and
         * into starts.
         */
        final List<String> keys = new ArrayList<>();
        final List<float[]> starts = new ArrayList<>(); // earliest span start per key
        final List<float[]> ranges = new ArrayList<>(); // {isAlt, t0, t1, keyIndex}
        /**
         * reach starts at 0 and only grows, so after parsing it is the largest span end across all
         * clauses.
         */
        float reach;
        /**
         * Distance ahead of the player for the g aim point. addWeaponCapture lowers it to 3 for
         * STONE.
         */
        float radius = 7f;

        /**
         * Parses the spec left to right. Example: "e0:L0|w:L1.0" gives keys [e0, w], spans {0, 0,
         * 0.05, 0} and {0, 1.0, 1.05, 1}, starts 0 and 1.0, and reach 1.05. "e:L0-1.6 R2.0" gives
         * spans {0, 0, 1.6, 0} and {1, 2.0, 2.05, 0} with reach 2.05. A clause without a colon
         * throws ArrayIndexOutOfBoundsException, and a malformed number throws
         * NumberFormatException.
         */
        static ActionTrack parse(String spec) {
            ActionTrack track = new ActionTrack();
            // The bar is escaped because split takes a regular expression, and a bare | would
            // match the empty string.
            String[] keyClauses = spec.split("\\|");
            for (int k = 0; k < keyClauses.length; k++) {
                // A limit of 2 splits only at the first colon; everything after it is the span
                // list.
                String[] parts = keyClauses[k].split(":", 2);
                track.keys.add(parts[0].trim());
                float first = Float.MAX_VALUE;
                for (String term : parts[1].trim().split("\\s+")) {
                    // Only a leading R selects ALT_FIRE; L and any other leading letter give FIRE.
                    boolean alt = term.charAt(0) == 'R';
                    String[] span = term.substring(1).split("-");
                    float t0 = Float.parseFloat(span[0]);
                    // Times are separated by a dash, so they cannot be negative. A span with no
                    // end gets a 0.05 window, e.g. R1.6 becomes 1.6 to 1.65.
                    float t1 = span.length > 1 ? Float.parseFloat(span[1]) : t0 + 0.05f;
                    track.ranges.add(new float[] {alt ? 1f : 0f, t0, t1, k});
                    first = Math.min(first, t0);
                    track.reach = Math.max(track.reach, t1);
                }
                track.starts.add(new float[] {first});
            }
            return track;
        }

        /**
         * Works from the track time t: it picks and aims at a target, then marks FIRE or ALT_FIRE
         * for each span whose half-open window [t0, t1) contains t. At t = -1 no span that starts
         * at 0 or later is active, so nothing fires before the lead delay ends.
         */
        void perform(SceneEntry.SceneDirector d, float t) {
            // Aim at the last key whose first span starts no more than 0.35 s after t; before that, the first key.
            int aimKey = 0;
            // Example for "e0:L0|e1:L0.9": the starts are 0 and 0.9. At t = 0.5 the aim stays on
            // e0; from t = 0.55 it switches to e1, 0.35 before e1's first shot.
            for (int k = 0; k < starts.size(); k++) {
                if (t >= starts.get(k)[0] - 0.35f) {
                    aimKey = k;
                }
            }
            String aimedKey = keys.get(aimKey);
            // For g and w the target is null. It is also null for e0, e1 or e when no such enemy
            // exists, and then no aim call is made at all, because only g and w have fallback
            // branches.
            Enemy target = switch (aimedKey) {
                case "e0" -> d.getCreatureByIndex(0);
                case "e1" -> d.getCreatureByIndex(1);
                case "e" -> d.findNearestCreature();
                default -> null;
            };
            if (target != null) {
                d.aimAtCreature(target, 3.5f);
            } else if (aimedKey.equals("g")) {
                // The ground point lies radius units ahead along the player's yaw, at the player's
                // height: x gains sin(yaw)·radius and z loses cos(yaw)·radius. At yaw 0 with
                // radius 7 it is 7 units toward -z. The position is copied first, so the player
                // vector is not changed.
                d.aimCameraAt(new org.joml.Vector3f(d.getCamera().position)
                        .add((float) Math.sin(d.getCamera().yaw) * radius, 0f,
                                -(float) Math.cos(d.getCamera().yaw) * radius), 3.0f);
            } else if (aimedKey.equals("w")) {
                d.aimCameraAt(d.worldPoint(-10f, 6f, -23f), 3.5f);
            }
            // Overlapping spans mark the same flag more than once, and FIRE and ALT_FIRE can both
            // be marked on one tick when an L span and an R span overlap.
            for (float[] rangeSpan : ranges) {
                if (t >= rangeSpan[1] && t < rangeSpan[2]) {
                    d.markFlag(rangeSpan[0] == 0f ? KeyBinding.FIRE : KeyBinding.ALT_FIRE);
                }
            }
        }
    }

    private static void addMeleeCaptures(List<SceneEntry> captures) {
        // Melee: a single target in front of the player for the punch, charged punch, glory kill and parry.
        newCapture(captures, "melee-punch", SceneEntry.SceneGroup.MELEE, "showcase.cap.melee")
                .withChannel(LayoutConfig.Area.MELEE).withTiming(0.40f, 2.8f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 12f, 0f);
                    d.spawnTrackedCreature(Enemy.Type.GRUNT, 0f, 8.6f);
                    d.clearTrack();
                })
                .withOnEnd(d -> {
                    // The target is re-aimed on every end call, and MELEE is tapped once at 0.7 to
                    // 0.74.
                    d.aimAtCreature(d.getCreatureByIndex(0), 4.0f);
                    d.markFlagIf(KeyBinding.MELEE, d.isInTimeRange(0.7f, 0.74f));
                });
        newCapture(captures, "melee-punch-charged", SceneEntry.SceneGroup.MELEE, "showcase.cap.melee")
                .withChannel(LayoutConfig.Area.MELEE).withTiming(0.40f, 4.4f).withBlend(0.45f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 12f, 0f);
                    d.spawnTrackedCreature(Enemy.Type.CHARGER, 0f, 8.4f);
                    d.planFocus(5f, 2.4f, 19f);
                    d.fieldOfView = 55.0f;
                })
                .withOnEnd(d -> {
                    Enemy target = d.getCreatureByIndex(0);
                    d.aimAtCreature(target, 4.0f);
                    // MELEE is held for 1.15, from 0.6 to 1.75, for the charged punch.
                    d.markFlagIf(KeyBinding.MELEE, d.isInTimeRange(0.6f, 1.75f));
                    // The focus is 30% of the way from the target toward the player, raised by 1.
                    // For example, a target at (0, 0, 0) and a player at (10, 0, 0) give (3, 1,
                    // 0). The focus becomes null when no target exists, and lerp changes the
                    // copied vector, not target.position.
                    d.focus = target == null ? null : new org.joml.Vector3f(target.position)
                            .lerp(d.getCamera().position, 0.3f).add(0f, 1f, 0f);
                });
        newCapture(captures, "melee-glory", SceneEntry.SceneGroup.MELEE, "showcase.cap.melee")
                .withChannel(LayoutConfig.Area.MELEE).withTiming(0.40f, 2.8f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 12f, 0f);
                    // The charger is struck right after spawning, with 0.78 times its speed passed
                    // as the strike amount.
                    Enemy staggered = d.spawnTrackedCreature(Enemy.Type.CHARGER, 0f, 6.5f);
                    d.strikeCreature(staggered, staggered.speed * 0.78f);
                    d.clearTrack();
                })
                .withOnEnd(d -> {
                    Enemy staggered = d.getCreatureByIndex(0);
                    if (staggered != null) {
                        // keep the target stunned for at least another second
                        staggered.stunTimer = Math.max(staggered.stunTimer, 1.0f);
                    }
                    // aimAtCreature is called even when staggered is null. MELEE is tapped once at
                    // 0.8 to 0.84.
                    d.aimAtCreature(staggered, 4.0f);
                    d.markFlagIf(KeyBinding.MELEE, d.isInTimeRange(0.8f, 0.84f));
                });
        newCapture(captures, "melee-parry", SceneEntry.SceneGroup.MELEE, "showcase.cap.melee")
                .withChannel(LayoutConfig.Area.MELEE).withTiming(0.40f, 4.0f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 12f, 0f);
                    // This grunt is created with spawnCreature rather than spawnTrackedCreature at
                    // (-2, -2), yet the callbacks below still read it through
                    // getCreatureByIndex(0).
                    d.spawnCreature(Enemy.Type.GRUNT, -2f, -2f);
                    d.clearTrack();
                })
                .withOnEnd(d -> {
                    d.aimAtCreature(d.getCreatureByIndex(0), 4.0f);
                    boolean deflecting = false;
                    for (Projectile projectileProbe : d.game.projectiles) {
                        // A projectile counts when its kind is 2, it is no longer alive, and it
                        // lies within 4.5 of the player's eye. getEyePosition fills a new vector
                        // on each check.
                        if (projectileProbe.kind == 2 && !projectileProbe.alive && projectileProbe.position.distance(d.getCamera().getEyePosition(new org.joml.Vector3f())) < 4.5f) {
                            deflecting = true;
                        }
                    }
                    // finished limits PARRY to one press per deflection. The key is marked on the
                    // first deflecting tick, and finished then blocks further presses until it is
                    // cleared.
                    d.markFlagIf(KeyBinding.PARRY, deflecting && !d.finished);
                    if (deflecting) {
                        d.finished = true;
                    }
                    // The latch clears only on non-deflecting ticks. count is post-incremented, so
                    // the reset happens when the old value exceeds 30: starting from 0, it clears
                    // on the 32nd such tick and count returns to 0. Deflecting ticks neither
                    // advance nor reset count.
                    if (!deflecting && d.finished && d.count++ > 30) {
                        d.finished = false;
                        d.count = 0;
                    }

                    Enemy close = d.getCreatureByIndex(0);
                    // Within 9 of the player, the grunt's horizontal velocity is cut to 20% on
                    // each call, which slows its approach; vertical velocity is untouched.
                    if (close != null && close.position.distance(d.getCamera().position) < 9f) {
                        close.velocity.x *= 0.2f;
                        close.velocity.z *= 0.2f;
                    }
                });
    }

    /**
     * All three Force captures shift time by 0.30 into ft, so ft is 0 when startTime reaches 0.30
     * and negative before that.
     */
    private static void addForceCaptures(List<SceneEntry> captures) {
        // Force: three short captures, each pressing FIRE / ALT_FIRE on its own schedule.
        // lift & throw: hold FIRE while looking ahead, then tap ALT_FIRE aimed at the third target.
        newCapture(captures, "force-lift-throw", SceneEntry.SceneGroup.FORCE, "showcase.cap.force")
                .withChannel(LayoutConfig.Area.RANGE).withMove(Game.Weapon.FORCE).withTiming(0.60f, 4.4f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 14f, 0f);
                    applyShotPattern(d, "f");
                    d.clearTrack();
                })
                .withOnEnd(d -> {
                    float ft = d.startTime - 0.30f;
                    // Look straight ahead first, then aim at the third target for the throw.
                    if (ft < 1.6f) {
                        // The look target is 7 units toward -z from a copy of the player's
                        // position, at the same height.
                        d.aimCameraAt(new org.joml.Vector3f(d.getCamera().position).add(0f, 0f, -7f), 3.0f);
                    } else {
                        d.aimAtCreature(d.getCreatureByIndex(2), 3.0f);
                    }
                    // FIRE is held for ft 0 to 1.2. The aim moves to the third target at ft 1.6,
                    // and ALT_FIRE taps at 2.4 to 2.46, 0.8 after that move.
                    d.markFlagIf(KeyBinding.FIRE, ft >= 0.0f && ft < 1.2f);    // hold to lift
                    d.markFlagIf(KeyBinding.ALT_FIRE, ft >= 2.4f && ft < 2.46f); // tap to throw
                });
        // push: hold ALT_FIRE for a second while aimed at the nearest target.
        newCapture(captures, "force-push", SceneEntry.SceneGroup.FORCE, "showcase.cap.force")
                .withChannel(LayoutConfig.Area.RANGE).withMove(Game.Weapon.FORCE).withTiming(0.60f, 3.2f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 14f, 0f);
                    applyShotPattern(d, "n");
                    d.clearTrack();
                })
                .withOnEnd(d -> {
                    float ft = d.startTime - 0.30f;
                    // The nearest creature is looked up on every call, so the aim follows
                    // whichever target is closest. ALT_FIRE is held for ft 0 to 1.0.
                    d.aimAtCreature(d.findNearestCreature(), 3.0f);
                    d.markFlagIf(KeyBinding.ALT_FIRE, ft >= 0.0f && ft < 1.0f);
                });
        // grab: tap FIRE aimed at the third target, then tap ALT_FIRE to let go.
        newCapture(captures, "force-grab", SceneEntry.SceneGroup.FORCE, "showcase.cap.force")
                .withChannel(LayoutConfig.Area.RANGE).withMove(Game.Weapon.FORCE).withTiming(0.60f, 3.6f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 14f, 0f);
                    applyShotPattern(d, "m");
                    d.clearTrack();
                })
                .withOnEnd(d -> {
                    float ft = d.startTime - 0.30f;
                    // Aim at the grabbed target first, then at the first target if it is a different one.
                    if (ft < 0.9f) {
                        d.aimAtCreature(d.getCreatureByIndex(2), 3.0f);
                    } else {
                        // After ft 0.9 the aim goes to the first target only when it exists and
                        // differs from the third; otherwise aimAtCreature receives null.
                        d.aimAtCreature(d.getCreatureByIndex(0) != null && d.getCreatureByIndex(0) != d.getCreatureByIndex(2) ? d.getCreatureByIndex(0) : null, 3.0f);
                    }
                    d.markFlagIf(KeyBinding.FIRE, ft >= 0.0f && ft < 0.06f);      // tap: grab
                    d.markFlagIf(KeyBinding.ALT_FIRE, ft >= 1.3f && ft < 1.36f); // tap: let go
                });
    }

    private static void addUltimateCaptures(List<SceneEntry> captures) {
        // One capture per hero: the hero fires its ultimate at a row of grunts and a troll,
        // titled by the hero and the ultimate.
        for (Hero ultHero : Hero.ALL) {
            // Keys take the form hero-<name>-ultimate, and the caption gets the hero's name key
            // and the ultimate's title key as arguments.
            String idSuffix = ultHero.name().toLowerCase(Locale.ROOT);
            UltimateController.UltimateType kit = ultHero.ult;
            // OVERDRIVE aims at the nearest creature on every call and holds FIRE after 0.9. TITAN
            // sets its own focus. ORBITAL gets 5.5 as its second timing value instead of 4.8.
            boolean sustained = kit == UltimateController.UltimateType.OVERDRIVE;
            boolean heldAim = kit == UltimateController.UltimateType.TITAN;
            newCapture(captures, "hero-" + idSuffix + "-ultimate", SceneEntry.SceneGroup.HERO, "showcase.cap.ultimate",
                    ultHero.getKey() + ".name", kit.key() + ".title")
                    .withChannel(LayoutConfig.Area.ULT).withPreset(ultHero)
                    .withTiming(0.60f, kit == UltimateController.UltimateType.ORBITAL ? 5.5f : 4.8f)
                    .withOnStart(d -> {
                        d.placeCamera(0f, 16f, 0f);
                        for (int idx = 0; idx < 6; idx++) {
                            // The integer expression -2 - idx % 2 * 3 alternates between -2 and
                            // -5. The six grunts therefore sit at x -7, -4.2, -1.4, 1.4, 4.2 and 7
                            // in two staggered rows, with a troll behind them at (0, -10).
                            d.spawnTrackedCreature(Enemy.Type.GRUNT, -7f + idx * 2.8f, -2 - idx % 2 * 3);
                        }
                        d.spawnTrackedCreature(Enemy.Type.TROLL, 0f, -10f);
                        // The ultimate charge is set to MAX_CHARGE during setup, so it is full
                        // before the ULTIMATE press.
                        d.game.ultimate.charge = UltimateController.MAX_CHARGE;
                        if (heldAim) {
                            d.planFocus(22f, 6f, 22f);
                            d.fieldOfView = 50.0f;
                        } else {
                            d.clearTrack();
                        }
                    })
                    .withOnEnd(d -> {
                        // Ultimates other than OVERDRIVE aim only before startTime 0.25, just
                        // before the ULTIMATE tap at 0.30 to 0.36, and leave the camera where it
                        // is after that.
                        if (d.startTime < 0.25f || sustained) {
                            // The fixed target index is min(3, max(0, size - 1)): 3 with seven
                            // enemies, 1 with two, and 0 with none.
                            d.aimAtCreature(sustained ? d.findNearestCreature()
                                    : d.getCreatureByIndex(Math.min(3, Math.max(0, d.game.enemies.size() - 1))), 3.0f);
                        }
                        d.markFlagIf(KeyBinding.ULTIMATE, d.startTime >= 0.30f && d.startTime < 0.36f);
                        d.markFlagIf(KeyBinding.FIRE, sustained && d.startTime > 0.9f);
                        if (heldAim) {
                            // TITAN recomputes the focus on every call, 35% of the way from the
                            // player toward channel point (0, 0, -4) and raised by 1.5.
                            d.focus = new org.joml.Vector3f(d.getCamera().position)
                                    .lerp(d.worldPoint(0f, 0f, -4f), 0.35f).add(0f, 1.5f, 0f);
                        }
                    });
        }
    }

    private static void addEnemyCaptures(List<SceneEntry> captures) {
        // One capture per enemy type; leaders, healers and shields get companions.
        for (Enemy.Type enemyKind : Enemy.Type.values()) {
            String idSuffix = enemyKind.name().toLowerCase(Locale.ROOT);
            // TROLL and BUILDER use the open setup: a second timing value of 7 instead of 5.2, a
            // player in the middle of the button area facing 225, and wider, higher framing in
            // frameEnemy.
            boolean open = enemyKind == Enemy.Type.TROLL || enemyKind == Enemy.Type.BUILDER;
            // Types whose ground flag is false are framed higher.
            boolean airborne = !enemyKind.ground;
            newCapture(captures, "enemy-" + idSuffix, SceneEntry.SceneGroup.ENEMY, "showcase.cap.enemy", "enemy." + idSuffix)
                    .withChannel(LayoutConfig.Area.ENEMY).withTiming(0.40f, open ? 7f : 5.2f)
                    .withOnStart(d -> {
                        if (open) {
                            // Large enemies: stand in the middle of the button area.
                            d.setViewAngles((LayoutConfig.BUTTON_OFFSETS[0] + LayoutConfig.BUTTON_OFFSETS[2]) / 2f,
                                    4.5f, (LayoutConfig.BUTTON_OFFSETS[1] + LayoutConfig.BUTTON_OFFSETS[3]) / 2f, 225f);
                            d.spawnCreature(enemyKind, -2f, 4f);
                        } else {
                            // Other types put the player at (6, 2) facing 270 and the subject 12
                            // units away at (-6, 0), which leaves room for companions farther out,
                            // at x -9 to -11.
                            d.placeCamera(6f, 2f, 270f);
                            d.spawnCreature(enemyKind, -6f, 0f);
                            switch (enemyKind) {
                                case LEADER -> {
                                    d.spawnCreature(Enemy.Type.GRUNT, -9f, -2.5f);
                                    d.spawnCreature(Enemy.Type.GRUNT, -9f, 2.5f);
                                    d.spawnCreature(Enemy.Type.GRUNT, -11f, 0f);
                                }
                                case HEALER -> {
                                    Enemy injured = d.spawnCreature(Enemy.Type.GRUNT, -2f, -3f);
                                    Enemy ally = d.spawnCreature(Enemy.Type.CHARGER, -3f, 3f);
                                    // Both companions are struck with about half their speed (0.5
                                    // and 0.55) as the strike amount before the run starts.
                                    d.strikeCreature(injured, injured.speed * 0.5f);
                                    d.strikeCreature(ally, ally.speed * 0.55f);
                                }
                                case SHIELD -> {
                                    d.spawnCreature(Enemy.Type.GRUNT, -10f, -1.5f);
                                    d.spawnCreature(Enemy.Type.GRUNT, -10f, 1.5f);
                                }
                                default -> {
                                }
                            }
                        }
                        // These values are set before frameEnemy, so the first framing already
                        // uses distance 3 and field of view 50.
                        d.fieldOfView = 50.0f;
                        d.distance = 3.0f;
                        // Framing is done once here, so the opening frame is composed, and again
                        // on every end call.
                        frameEnemy(d, enemyKind, open, airborne);
                    })
                    .withOnEnd(d -> {
                        // Keep framing on the first live enemy of this type and aim at it.
                        Enemy anchor = frameEnemy(d, enemyKind, open, airborne);
                        // Aiming happens only while a live enemy of this type exists. Once none is
                        // left, frameEnemy centres on the player alone.
                        if (anchor != null) {
                            d.aimAtCreature(anchor, 2.0f);
                        }
                    });
        }
    }

    /**
     * Frames the first live enemy of the given type together with the player, pulling the camera back and up
     * with their distance, and returns that enemy (null when there is none).
     */
    private static Enemy frameEnemy(SceneEntry.SceneDirector d, Enemy.Type kind, boolean open, boolean airborne) {
        // The first enemy in game.enemies that has the given type and is not dead is chosen, so
        // companions of other types are never the anchor.
        Enemy anchor = null;
        for (Enemy spawned : d.game.enemies) {
            if (spawned.type == kind && !spawned.dead) {
                anchor = spawned;
                break;
            }
        }
        org.joml.Vector3f player = d.getCamera().position;
        // With no anchor, the subject is the player, so the midpoint is the player and d0 is 0.
        org.joml.Vector3f subject = anchor != null ? anchor.position : player;
        // midpoint between the player and the enemy
        org.joml.Vector3f coupling = new org.joml.Vector3f(player).lerp(subject, 0.5f);
        // Distance is capped at 24, which limits the extra height to 1.92 and the extra depth to
        // 13.2.
        float d0 = Math.min(24f, player.distance(subject));
        float pull = open ? 6f : 1.5f;
        // Example for a ground, non-open enemy 10 away: pull 1.5, lift 2.5 + 0.8 = 3.3, closer 7 +
        // 5.5 = 12.5. An open, airborne enemy starts the lift at 4 and adds 3.
        float lift = (airborne ? 4f : 2.5f) + (open ? 3 : 0) + d0 * 0.08f;
        float closer = 7.0f + d0 * 0.55f;
        // planFocus takes channel-relative values, so worldX(0) and worldZ(0) are subtracted from
        // the midpoint's world x and z.
        d.planFocus(coupling.x - d.worldX(0f) + pull, lift, coupling.z - d.worldZ(0f) + closer);
        // add changes coupling in place and returns it. coupling is a new copy, so the player
        // vector stays untouched.
        d.focus = coupling.add(0f, airborne ? 2f : 1.2f, 0f);
        return anchor;
    }

    /**
     * Places the camera 11 units behind the player, on the side away from the boss, and 6 units to
     * the side. Its height and the focus height scale with the boss height.
     */
    private static void aimBossCamera(SceneEntry.SceneDirector d) {
        // Frame the boss from behind and beside the player, higher and farther for taller bosses.
        org.joml.Vector3f bossPosition = new org.joml.Vector3f(d.game.boss.bossPos);
        org.joml.Vector3f playerPosition = d.getCamera().position;
        // Zeroing y makes the direction horizontal. When the boss is almost on or above the player
        // (length squared under 0.001), the direction falls back to -z, so a zero vector is never
        // normalized.
        org.joml.Vector3f playerToBossVec = new org.joml.Vector3f(bossPosition).sub(playerPosition).setComponent(1, 0f);
        if (playerToBossVec.lengthSquared() < 0.001f) {
            playerToBossVec.set(0f, 0f, -1f);
        }
        playerToBossVec.normalize();
        // The height defaults to 8 when there is no active boss and is capped at 18.
        float bossHeight = d.game.boss.activeBoss == null ? 8f : Math.min(18f, d.game.boss.activeBoss.getHeight());
        // The side offset uses the perpendicular (-z, x) of the direction. Example: a boss
        // straight toward -z gives (0, 0, -1). The camera then sits 6 toward +x and 11 toward +z
        // from the player, at height 4 + 8 × 0.25 = 6 with the default boss height.
        d.planFocus(playerPosition.x - d.worldX(0f) - playerToBossVec.x * 11f + -playerToBossVec.z * 6f,
                4f + bossHeight * 0.25f,
                playerPosition.z - d.worldZ(0f) - playerToBossVec.z * 11f + playerToBossVec.x * 6f);
        // The focus is 30% of the way from the boss toward the player, raised by 0.45 of the boss
        // height, e.g. 3.6 for the default 8.
        d.focus = new org.joml.Vector3f(bossPosition).lerp(playerPosition, 0.3f).add(0f, bossHeight * 0.45f, 0f);
    }

    private static void addBossCaptures(List<SceneEntry> captures) {
        // Per boss an attack capture and a death capture, plus one finisher capture.
        for (BossController.BossType bossKind : BossController.BossType.values()) {
            String idSuffix = bossKind.name().toLowerCase(Locale.ROOT);
            // Each boss type gets two captures, boss-<name>-attack and boss-<name>-death. Both
            // start the boss 6 units toward -z from the channel origin.
            newCapture(captures, "boss-" + idSuffix + "-attack", SceneEntry.SceneGroup.BOSS, "showcase.cap.boss.attack", bossKind.getNameKey())
                    .withChannel(LayoutConfig.Area.BOSS).withTiming(0.50f, 6.0f).withBlend(0.5f)
                    .withOnStart(d -> {
                        d.placeCamera(0f, 20f, 0f);
                        d.game.boss.startAt(d.worldPoint(0f, 0f, -6f), bossKind, 1.0f);
                        d.fieldOfView = 55.0f;
                        d.distance = 2.5f;
                        // aimBossCamera runs here once and again on every end call, so the framing
                        // follows both the player and the boss.
                        aimBossCamera(d);
                    })
                    .withOnEnd(d -> {
                        // active is recomputed on every call. It is true whenever the boss state
                        // is not 1 or the boss is busy.
                        d.active = d.game.boss.getState() != 1 || d.game.boss.isBusy();
                        d.aimCameraAt(new org.joml.Vector3f(d.game.boss.bossPos).add(0f, 3f, 0f), 2.0f);
                        aimBossCamera(d);
                        // FIRE is pressed in half-second slots after 0.5. The slot number is
                        // floor(startTime × 2), and only every third slot fires: 1.5 to 2.0 (slot
                        // 3) and 3.0 to 3.5 (slot 6) fire, while 0.5 to 1.5 stays quiet.
                        d.markFlagIf(KeyBinding.FIRE, d.startTime > 0.5f && (int) (d.startTime * 2f) % 3 == 0);
                    });
            newCapture(captures, "boss-" + idSuffix + "-death", SceneEntry.SceneGroup.BOSS, "showcase.cap.boss.death", bossKind.getNameKey())
                    .withChannel(LayoutConfig.Area.BOSS).withTiming(0.50f, 7.0f).withBlend(0.35f)
                    .withOnStart(d -> {
                        d.placeCamera(0f, 26f, 0f);
                        d.game.boss.startAt(d.worldPoint(0f, 0f, -6f), bossKind, 1.0f);
                        d.clearTrack();
                    })
                    .withOnEnd(d -> {
                        d.active = d.game.boss.getState() != 1 || d.game.boss.isBusy();
                        // The camera aims at the boss only while boss.active is true and stops
                        // tracking once it turns false.
                        if (d.game.boss.active) {
                            d.aimCameraAt(new org.joml.Vector3f(d.game.boss.bossPos).add(0f, 4f, 0f), 3.0f);
                        }
                        // start the death sequence once
                        if (d.startTime >= 0.2f && !d.finished) {
                            // finished is set before kill, so kill runs on one tick only: the
                            // first tick at or after 0.2.
                            d.finished = true;
                            d.game.boss.kill(d.game.boss.bossPos);
                        }
                    });
        }
        newCapture(captures, "boss-finisher", SceneEntry.SceneGroup.BOSS, "showcase.cap.boss.finisher")
                .withChannel(LayoutConfig.Area.BOSS).withTiming(0.50f, 8.0f).withBlend(0.4f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 18f, 0f);
                    // The finisher always uses JOTUNN. It is started once at 0.1 with the local
                    // player id and the active boss.
                    d.game.boss.startAt(d.worldPoint(0f, 0f, -6f), BossController.BossType.JOTUNN, 1.0f);
                    d.clearTrack();
                })
                .withOnEnd(d -> {
                    d.active = d.game.boss.getState() != 1 || d.game.boss.isBusy();
                    if (d.game.boss.active) {
                        d.aimCameraAt(new org.joml.Vector3f(d.game.boss.bossPos).add(0f, 4f, 0f), 3.0f);
                    }
                    // start the finisher once
                    if (d.startTime >= 0.1f && !d.finished) {
                        d.finished = true;
                        d.game.boss.finisher.tryStart(d.game.localPlayerId(), d.game.boss.activeBoss);
                    }
                });
    }

    private static void addWorldCaptures(List<SceneEntry> captures) {
        // The ragnarok phases and the omens, each triggered once during its capture.
        for (Hitches.RagnarokPhase ragnarokStage : Hitches.RagnarokPhase.values()) {
            // Keys take the form ragnarok-<phase>, and the caption argument is the phase key plus
            // ".title". The first timing value here is 1.2, longer than for the omens.
            newCapture(captures, "ragnarok-" + ragnarokStage.name().toLowerCase(Locale.ROOT), SceneEntry.SceneGroup.WORLD,
                    "showcase.cap.ragnarok", ragnarokStage.getKey() + ".title")
                    .withChannel(LayoutConfig.Area.EVENTS).withTiming(1.2f, 6.0f)
                    .withOnStart(d -> {
                        d.placeCamera(0f, 12f, 0f);
                        d.planOrbit(10f, 11f, 46f, -15f, 12f);
                        d.fieldOfView = 58.0f;
                    })
                    .withOnEnd(d -> {
                        // withOnEnd runs every tick: trigger the phase only at 0.2 s.
                        if (d.isAtTime(0.2f)) {
                            d.game.sandbox.castRagnarok(ragnarokStage);
                        }
                    });
        }
        for (OmenController.OmenType omen : OmenController.OmenType.values()) {
            // Keys take the form omen-<name>. The player starts at y offset 16 with a tilted
            // camera instead of the orbit the phases use.
            newCapture(captures, "omen-" + omen.name().toLowerCase(Locale.ROOT), SceneEntry.SceneGroup.WORLD,
                    "showcase.cap.omen", omen.key() + ".title")
                    .withChannel(LayoutConfig.Area.EVENTS).withTiming(0.40f, 5.0f)
                    .withOnStart(d -> {
                        d.placeCamera(0f, 16f, 0f);
                        d.tiltCamera(0f, 8f);
                        d.clearTrack();
                    })
                    .withOnEnd(d -> {
                        // withOnEnd runs every tick: trigger the omen only at 0.3 s.
                        if (d.isAtTime(0.3f)) {
                            d.game.sandbox.castOmen(omen);
                        }
                        // then follow the nearest enemy
                        Enemy risen = d.findNearestCreature();
                        // Following starts only after startTime 1.2, and no aim call is made on a
                        // call where no creature exists.
                        if (risen != null && d.startTime > 1.2f) {
                            d.aimAtCreature(risen, 1.5f);
                        }
                    });
        }
        // The tower and the house each take two rocket bursts at one fixed channel point: 0.30 to
        // 1.9 and 2.4 to 3.6 at the tower, 0.30 to 1.9 and 2.3 to 3.9 at the house.
        newCapture(captures, "world-destruction-tower", SceneEntry.SceneGroup.WORLD, "showcase.cap.world")
                .withChannel(LayoutConfig.Area.DESTRUCTION).withMove(Game.Weapon.ROCKET).withTiming(0.50f, 5.5f).withBlend(0.6f)
                .withOnStart(d -> {
                    d.placeCamera(6f, 4f, 300f);
                    d.planShot(16f, 5f, 12f, -14f, 7f, -12f);
                    d.fieldOfView = 55.0f;
                })
                .withOnEnd(d -> {
                    d.aimCameraAt(d.worldPoint(-12f, 1.5f, -10f), 3.0f);
                    d.markFlagIf(KeyBinding.FIRE, d.isInTimeRange(0.30f, 1.9f) || d.isInTimeRange(2.4f, 3.6f));
                });
        newCapture(captures, "world-destruction-house", SceneEntry.SceneGroup.WORLD, "showcase.cap.world")
                .withChannel(LayoutConfig.Area.DESTRUCTION).withMove(Game.Weapon.ROCKET).withTiming(0.50f, 5.5f).withBlend(0.6f)
                .withOnStart(d -> {
                    d.placeCamera(12f, 22f, 270f);
                    d.planShot(16f, 7f, 30f, -6f, 2f, 16f);
                    d.fieldOfView = 55.0f;
                })
                .withOnEnd(d -> {
                    d.aimCameraAt(d.worldPoint(-4f, 1.5f, 16f), 3.0f);
                    d.markFlagIf(KeyBinding.FIRE, d.isInTimeRange(0.30f, 1.9f) || d.isInTimeRange(2.3f, 3.9f));
                });
        // The aim x moves between 4.5 and 11.5 as 8 + 3.5·sin(1.7·time), one full sweep about
        // every 3.7, while FIRE is held from 0.30 to 3.6.
        newCapture(captures, "world-fire", SceneEntry.SceneGroup.WORLD, "showcase.cap.world")
                .withChannel(LayoutConfig.Area.FIRE).withMove(Game.Weapon.SURTR).withTiming(0.50f, 6.0f).withBlend(0.7f)
                .withOnStart(d -> {
                    d.placeCamera(8f, 6f, 0f);
                    d.planShot(22f, 5f, 12f, 7f, 2.5f, -6f);
                    d.fieldOfView = 55.0f;
                })
                .withOnEnd(d -> {
                    // sweep the aim from side to side while firing
                    d.aimCameraAt(d.worldPoint(8f + (float) Math.sin(d.time * 1.7f) * 3.5f, 1.5f, -2.5f), 4.0f);
                    d.markFlagIf(KeyBinding.FIRE, d.isInTimeRange(0.30f, 3.6f));
                });
        newCapture(captures, "world-lava", SceneEntry.SceneGroup.WORLD, "showcase.cap.world")
                .withChannel(LayoutConfig.Area.FIRE).withMove(Game.Weapon.HORN).withTiming(0.50f, 4.5f)
                .withOnStart(d -> {
                    d.placeCamera(-11f, -4f, 180f);
                    // Three grunts stand in a row at x -13.5, -11 and -8.5. FIRE is tapped twice
                    // below, at 1.0 and at 2.2, each for 0.05.
                    d.spawnTrackedCreature(Enemy.Type.GRUNT, -13.5f, 2.2f);
                    d.spawnTrackedCreature(Enemy.Type.GRUNT, -11f, 2.4f);
                    d.spawnTrackedCreature(Enemy.Type.GRUNT, -8.5f, 2.2f);
                    d.planShot(6f, 5f, 8f, -11f, 0f, 8f);
                    d.fieldOfView = 58.0f;
                })
                .withOnEnd(d -> {
                    // tiltCamera(180, 12) is applied on every end call.
                    d.tiltCamera(180f, 12f);
                    d.markFlagIf(KeyBinding.FIRE, d.isInTimeRange(1.0f, 1.05f) || d.isInTimeRange(2.2f, 2.25f));
                });
        // The forge capture gives no input; it only logs at start and once at 0.2.
        newCapture(captures, "world-forge", SceneEntry.SceneGroup.WORLD, "showcase.cap.world")
                .withChannel(LayoutConfig.Area.MELEE).withTiming(0.40f, 4.5f)
                .withOnStart(d -> {
                    d.placeCamera(0f, 8f, 0f);
                    GifShowcaseRecorder.log("world-forge: the smithy's forge is a prop without a heat state; filmed as it stands");
                    d.clearTrack();
                })
                .withOnEnd(d -> {
                    if (d.isAtTime(0.2f)) {
                        GifShowcaseRecorder.log("world-forge: no quench to run");
                    }
                });
        // This capture gets no timing and no callbacks. Its condition supplier always returns
        // false and comes with the text that explains why.
        newCapture(captures, "world-coop-revive", SceneEntry.SceneGroup.WORLD, "showcase.cap.world")
                .withChannel(LayoutConfig.Area.MELEE)
                .withCondition(() -> false, "the revive needs a second player (a co-op match); not filmed here");
    }

    /** The keys of the given captures, separated by spaces. */
    static String describeCaptures(List<SceneEntry> captures) {
        // Keys are joined with single spaces and no leading separator, e.g. move-dash and
        // move-jump give "move-dash move-jump". An empty list gives an empty string.
        StringBuilder captureIds = new StringBuilder();
        for (SceneEntry capture : captures) {
            captureIds.append(captureIds.isEmpty() ? "" : " ").append(capture.key);
        }
        return captureIds.toString();
    }

}
