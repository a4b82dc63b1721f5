package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3f;
import org.example.terrain.Layout;
import org.example.terrain.Layout.Section;
import org.example.hud.Enemy.Type;
import org.example.hud.BossController.BossType;
import org.example.hud.Hitches.RagnarokPhase;
import org.example.hud.OmenController.OmenType;
import org.example.hud.ModifierManager.Modifier;

/** Scripted scenarios run inside the game in test mode, picked by the sandbox test name.
 *
 *  Each scenario is a tick-driven step list: every step runs its action, the runner waits
 *  the step's tick delay, then moves on. Screenshots are requested by setting the capture
 *  target file.
 *    tour        - the world gallery viewpoints through the camera override.
 *    footprints  - a long wait over the hub, then one screenshot.
 *    hostcoop    - hosting a lobby and starting the match.
 *    anything else runs the playthrough: enemies, bosses, ragnarok, items, death and
 *    respawn, zones, modifiers, waves and a restart. */
final class ScenarioRunner {
  private final Sandbox sandbox;
  private final Game game;

  private final List<Object[]> steps = new ArrayList<>();
  private int stepIndex;
  private int resumeTick = -1;
  private boolean started;
  private boolean finished;

  ScenarioRunner(Sandbox sandbox) {
    this.sandbox = sandbox;
    this.game = sandbox.game;
  }

  /** Called once per simulation tick, from the game loop. */
  void tick() {
    // The runner stays idle unless a sandbox test name is set and the launch is in test mode, and
    // it never restarts once finished.
    if (Sandbox.sandboxTestName == null || !game.launchOptions.devMode() || finished) return;
    if (!started) {
      // Starting is retried every tick until the sandbox is active and has a zone map, since the
      // steps read sandbox.zoneMap.
      if (!sandbox.active || sandbox.zoneMap == null) return;
      started = true;
      if (Sandbox.sandboxTestName.equals("tour")) buildTourSteps();
      else if (Sandbox.sandboxTestName.equals("footprints")) buildFootprintsSteps();
      else if (Sandbox.sandboxTestName.equals("hostcoop")) buildHostCoopSteps();
      else buildPlaythrough();
      // The first step runs 40 ticks after the step list is built.
      resumeTick = game.tickCount + 40;   // settle the world first
      Sandbox.log("test " + Sandbox.sandboxTestName + ": " + steps.size() + " steps");
    }
    if (game.tickCount < resumeTick) return;
    if (stepIndex >= steps.size()) {
      finished = true;
      // Clears any camera pose left by the tour or footprints steps, so the normal camera resumes.
      game.camera.override.pose = null;
      Sandbox.log("test done");
      return;
    }
    // The index advances before the action runs, so each step runs once.
    Object[] step = steps.get(stepIndex++);
    ((Runnable) step[0]).run();
    // A step's delay counts from the tick its action ran. step[1] is a boxed Integer, and the cast
    // unboxes it.
    resumeTick = game.tickCount + (int) step[1];
  }

  private void addStep(int delayTicks, Runnable action) {
    // tick() reads the action from slot 0 and the delay from slot 1, so this order must stay.
    steps.add(new Object[] { action, delayTicks });
  }

  // ---- the playthrough ------------------------------------------------------------------
  private void buildPlaythrough() {
    addStep(10, () -> sandbox.loadZone(Section.FIGHT));

    // every enemy type, one at a time
    for (Type type : Type.values()) {
      // spawnCount is reset to 1 each time because other steps leave it at 3 or 5.
      addStep(25, () -> { sandbox.spawnCount = 1; sandbox.spawnEnemies(type); });
    }
    // a pack of grunts
    addStep(60, () -> { sandbox.spawnCount = 3; sandbox.spawnEnemies(Type.GRUNT); });

    // the cheat flags on; forced only for one step
    addStep(20, () -> {
      sandbox.forced = true;
      sandbox.infiniteAmmo = sandbox.godMode = sandbox.noClip = sandbox.noCooldowns = true;
    });
    // The forced flag stays on only between these two steps.
    addStep(20, () -> { sandbox.forced = false; sandbox.clearArea(); });

    // every boss summoned, skipped ahead and ended
    for (BossType boss : BossType.values()) {
      addStep(240, () -> sandbox.spawnBoss(boss));
      addStep(90, sandbox::skipBossIntro);
      addStep(30, () -> Sandbox.log("boss " + boss + " phase " + game.bossController.getState()));
      addStep(20, sandbox::finishBoss);
      addStep(200, () -> Sandbox.log("boss " + boss + " down: active=" + game.bossController.active));
      addStep(10, sandbox::clearArea);
    }
    // the finisher
    addStep(200, () -> sandbox.spawnBoss(BossType.JOTUNN));
    addStep(40, sandbox::endBossSection);
    addStep(400, () -> Sandbox.log("finisher running=" + game.bossController.finisher.isActive()
        + " phase=" + game.bossController.getState()));
    addStep(10, sandbox::clearArea);

    // every ragnarok phase, then the arrival skipped if it is still playing
    for (RagnarokPhase phase : RagnarokPhase.values()) {
      addStep(150, () -> sandbox.castRagnarok(phase));
    }
    // Skip is called only while the arrival is still playing.
    addStep(10, () -> { if (game.cinematic.isPlaying()) game.cinematic.skip(); });

    // each omen, logging the one running
    for (OmenType omen : OmenType.values()) {
      addStep(120, () -> { sandbox.castOmen(omen); Sandbox.log("omen running " + game.gameSession.omens.current); });
    }
    addStep(10, sandbox::clearArea);

    // every rune, both chests and silver
    for (RuneManager.RuneType rune : RuneManager.RuneType.values()) addStep(10, () -> sandbox.grantRune(rune));
    addStep(20, () -> {
      sandbox.spawnChest(true); sandbox.spawnChest(false);
      sandbox.giveItemSlot(1000);
      Sandbox.log("silver " + game.match.currentHero().silver);
    });

    // character death and recovery
    addStep(90, sandbox::devDeath);
    addStep(150, () -> {
      Sandbox.log("state after death " + game.matchState + " card " + (game.deathInfo != null));
      String shotMap = game.launchOptions.screenshotPath() == null ? "sandbox.png" : game.launchOptions.screenshotPath();
      // replace strips every ".png" in the name, so "arena.png" gives "arena-death.png".
      game.screenshot.path = shotMap.replace(".png", "") + "-death.png";
    });
    addStep(30, () -> {
      game.respawn.respawnPlayer();
      Sandbox.log("respawned: " + game.matchState + " health " + game.player.health);
    });

    // every weapon at tier 4
    sandbox.weaponLevel = 4;
    for (Game.Weapon weapon : Game.Weapon.values()) {
      // weaponLevel is set again inside each step because the steps run later, after other steps
      // may have changed it.
      addStep(15, () -> { sandbox.weaponLevel = 4; sandbox.giveWeapon(weapon); Sandbox.log("weapon " + weapon + " tier " + game.match.currentHero().weaponTier(weapon)); });
    }

    // all items and gifts
    addStep(10, () -> { for (Item item : Item.values()) sandbox.giveItem(item); Sandbox.log("items given " + Item.values().length); });
    addStep(10, () -> { for (GiftType deity : GiftType.values()) sandbox.addPerk(deity); Sandbox.log("gifts given " + GiftType.values().length); });

    // every hero slot, selected and healed
    for (int hero = 0; hero < Hero.ALL.length; hero++) {
      // A final copy is needed because the lambda cannot capture the changing loop variable.
      final int index = hero;
      addStep(20, () -> { sandbox.setCharacter(index); sandbox.setVariant(index); sandbox.fillSpecial(); Sandbox.log("hero " + game.heroName()); });
    }

    // every zone stop, then back to the first
    for (int zone = 0; zone < Sandbox.zoneStops.size(); zone++) {
      final int zoneIndex = zone;
      addStep(4, () -> sandbox.jumpToZone(zoneIndex));
    }
    addStep(10, () -> sandbox.jumpToZone(0));

    // every modifier but SWAP on through chat, then all off again
    addStep(10, () -> { for (Modifier mod : Modifier.values()) if (mod != Modifier.SWAP) game.modifiers.sendChat("/" + mod.name); });
    addStep(200, () -> game.modifiers.deactivateAll());
    addStep(10, sandbox::clearArea);

    // the wave loop
    addStep(300, sandbox::enableWaves);
    addStep(10, () -> Sandbox.log("wave " + game.wave + " enemies " + game.enemies.size() + " inWave " + game.waves.active));
    addStep(10, () -> { sandbox.wavesOn = false; sandbox.clearArea(); });

    // restart, then check the rebuilt map
    addStep(10, sandbox::restart);
    addStep(60, () -> Sandbox.log("map rebuilt: sandbox=" + org.example.terrain.LevelRegistry.levelName(game.world.site) + " dummies=" + sandbox.playerEffects.dummyCount()));
  }

  /** Hosts a lobby, starts the match and opens the zone panel, with a screenshot of each. */
  private void buildHostCoopSteps() {
    String shotMap = game.launchOptions.screenshotPath() == null ? "sandbox.png" : game.launchOptions.screenshotPath();
    // Only a trailing ".png" is cut: "arena.png" gives "arena", and a name without it is kept
    // whole.
    String stem = shotMap.endsWith(".png") ? shotMap.substring(0, shotMap.length() - 4) : shotMap;
    addStep(30, sandbox::hostCoop);
    addStep(60, () -> {
      Sandbox.log("lobby: hosting=" + game.isHosting() + " map='" + game.gameSession.getMapName() + "' sandbox open=" + sandbox.active);
      game.screenshot.path = stem + "-lobby.png";
    });
    addStep(10, game.respawn::reset);
    addStep(120, () -> {
      Sandbox.log("match: world sandbox=" + org.example.terrain.LevelRegistry.levelName(game.world.site) + " active=" + sandbox.active + " state=" + game.matchState);
      game.screenshot.path = stem + "-match.png";
    });
    addStep(10, () -> sandbox.zoneSpawner.updatePause());
    addStep(10, () -> game.screenshot.path = stem + "-panel.png");
  }

  // ---- the tour -------------------------------------------------------------------------
  /** Viewpoints: name, x offset, height above 20, z offset, then yaw and pitch in degrees.
   *  The harbour view is computed from the boat instead. */
  private static final Object[][] VIEWPOINTS = {
    { "hub",              0f,     7f,  18f,    0f,   14f },
    { "gallery-enemies",  0f,     3.2f, -13f,  0f,   6f  },
    { "gallery-enemies-left", -24f, 3.2f, -16f, 0f,  8f  },
    { "gallery-heroes",   -10f,   2.4f, -34.5f, 0f,  4f  },
    { "gallery-weapons",  -8f,    2.4f, -51f,  0f,   9f  },
    { "gallery-pickups",  -14f,   3.2f, -61f,  0f,   6f  },
    { "gallery-items",    -14f,   3.3f, -73f,  0f,   1f  },
    { "gallery-bosses",    0f,   17f,   -58f,  0f,   19f  },
    { "gallery-bosses-left", -26f, 8f, -88f,  0f,   6f   },
    { "gallery-bosses-right", 26f, 8f, -88f,  0f,   6f   },
    { "gallery-top",       0f,   38f,  -20f,  0f,   40f  },
    { "palette",           50f,   9f,  -26f,  90f,  22f  },
    { "props",             26f,   8f,   28f,  90f,  16f  },
    { "houses",            120f,  9f,  -2f,   0f,   14f },
    { "range",             0f,    4.5f, 17f,  180f, 7f   },
    { "movement-walls",    -34f, 16f,   8f,   -60f, 18f  },
    { "movement-course",   -44f, 18f,  -2f,  -100f,22f  },
    { "movement-pools",    -40f, 14f,  10f,  -120f, 20f  },
    { "destruction",        40f, 16f,  50f,   135f, 18f  },
    { "fight",             -50f, 20f,  60f,  -135f, 22f  },
    { "harbour",            0f,   0f,   0f,    0f,   0f  },
    { "overview",           0f, 110f, 175f,    0f,   36f },
  };

  private void buildTourSteps() {
    Layout zone = sandbox.zoneMap;
    String shotMap = game.launchOptions.screenshotPath() == null ? "sandbox.png" : game.launchOptions.screenshotPath();
    String stem = shotMap.endsWith(".png") ? shotMap.substring(0, shotMap.length() - 4) : shotMap;

    addStep(30, () -> { sandbox.refillStamina = true; sandbox.loadZone(Section.HUB); });
    for (Object[] view : VIEWPOINTS) {
      final String name = (String) view[0];
      addStep(80, () -> {
        float[] pose;
        if (name.equals("harbour")) {
          // Returning here leaves the previous viewpoint's pose and player position in place. The
          // capture step after it still runs.
          if (!game.gameSession.longship.moored) return;   // skipped while the boat has no mooring in this world
          float boatYaw = game.gameSession.longship.yaw;
          // The camera sits 26 units back and 12 to the side, relative to the boat's yaw. For boat
          // yaw 0 at (0, 0) this gives camX 12 and camZ 26.
          float camX = game.gameSession.longship.shipX - (float) Math.sin(boatYaw) * 26f + (float) Math.cos(boatYaw) * 12f;
          float camZ = game.gameSession.longship.shipZ + (float) Math.cos(boatYaw) * 26f + (float) Math.sin(boatYaw) * 12f;
          float dx = game.gameSession.longship.shipX - camX, dz = game.gameSession.longship.shipZ - camZ;
          // The yaw faces the boat, using the same atan2(x, -z) convention as aimAt. In the
          // example, dx = -12 and dz = -26, so atan2(-12, 26) is about -0.43 rad. The height is
          // fixed at 28 and the pitch at 0.3 rad.
          pose = new float[] { camX, 28f, camZ, (float) Math.atan2(dx, -dz), 0.3f };
        } else {
          // The pose is {x, y, z, yaw, pitch}, with angles in radians. The table values are boxed
          // Floats, so every entry needs the f suffix or this cast fails. For the hub, y = 20 + 7
          // = 27 and the pitch of 14 degrees is about 0.244 rad.
          pose = new float[] { zone.offsetX((float) view[1]), 20f + (float) view[2], zone.offsetY((float) view[3]),
              (float) Math.toRadians((float) view[4]), (float) Math.toRadians((float) view[5]) };
        }
        game.camera.override.pose = pose;
        // place the player five units ahead of the camera along its yaw
        float standX = pose[0] + (float) Math.sin(pose[3]) * 5f;
        float standZ = pose[2] - (float) Math.cos(pose[3]) * 5f;
        // The player is placed 0.05 above the ground, and never below height 20.
        game.player.resetTo(standX, Math.max(20f, game.world.groundHeight(standX, standZ)) + 0.05f, standZ);
        sandbox.networked = true;
      });
      // The screenshot is requested 80 ticks after the pose is set.
      addStep(2, () -> game.screenshot.path = stem + "-" + name + ".png");
    }

    // every panel tab in the gallery
    addStep(20, () -> { game.camera.override.pose = null; sandbox.networked = false; sandbox.loadZone(Section.GALLERY); game.player.yaw = 0f; });
    for (int tab = 0; tab < SandboxPanel.TAB_NAMES.length; tab++) {
      final int tabIndex = tab;
      // The spawner is started only if it is not already running. Setting the index switches the
      // visible tab.
      addStep(30, () -> { if (!sandbox.zoneSpawner.paused) sandbox.zoneSpawner.updatePause(); sandbox.zoneSpawner.tab = tabIndex; });
      addStep(2, () -> game.screenshot.path = stem + "-panel-" + SandboxPanel.TAB_NAMES[tabIndex].toLowerCase(Locale.ROOT) + ".png");
    }

    // a fight with the cheats on, captured as the debug shot
    addStep(10, () -> {
      sandbox.zoneSpawner.resume();
      sandbox.infiniteAmmo = sandbox.godMode = sandbox.noClip = sandbox.noCooldowns = true;
      sandbox.forced = true;
      sandbox.loadZone(Section.FIGHT);
      game.player.pitch = 0.12f;
      sandbox.spawnCount = 5; sandbox.spawnEnemies(Type.GRUNT);
      sandbox.spawnCount = 1; sandbox.spawnEnemies(Type.BRUTE);
      sandbox.spawnEnemies(Type.DRONE);
    });
    addStep(60, () -> game.screenshot.path = stem + "-debug.png");
    addStep(10, () -> {
      sandbox.forced = false; sandbox.noClip = sandbox.godMode = sandbox.infiniteAmmo = false;
      sandbox.clearArea();
      sandbox.loadZone(Section.RANGE);
    });

    // rifle hits on the range dummies for the damage numbers
    for (int fire = 0; fire < 4; fire++) {
      final int shot = fire;
      addStep(25, () -> {
        sandbox.giveWeapon(Game.Weapon.RIFLE);
        // Shots 0 to 3 use dummies 0, 1, 2, 0, which needs at least three dummy slots. A null
        // dummy is skipped by aimAt and shootAt.
        aimAt(sandbox.playerEffects.dummies[shot % 3]);
        for (int round = 0; round < 6; round++) shootAt(sandbox.playerEffects.dummies[shot % 3]);
      });
    }
    addStep(3, () -> game.screenshot.path = stem + "-numbers.png");
    addStep(2, () -> game.enemyRegistry.flush());
  }

  private void buildFootprintsSteps() {
    addStep(30, () -> { sandbox.refillStamina = true; sandbox.loadZone(Section.HUB); Layout zone = sandbox.zoneMap;
      game.camera.override.pose = new float[] { zone.centerX, 50f, zone.offsetY(-10f), 0f, 0.85f }; sandbox.networked = true; });
    // A wait of 1800 ticks with no action before the footprints screenshot.
    addStep(1800, () -> { });
    // The regex removes only a trailing ".png", the same result as the stem used by the other
    // scenarios.
    addStep(2, () -> game.screenshot.path = (game.launchOptions.screenshotPath() == null ? "sandbox" : game.launchOptions.screenshotPath().replaceFirst("\\.png$", "")) + "-footprints.png");
    addStep(2, () -> game.enemyRegistry.flush());
  }

  // ---- driver actions -------------------------------------------------------------------
  private void aimAt(Enemy enemy) {
    if (enemy == null) return;
    Vector3f toEnemy = new Vector3f(enemy.position).sub(game.player.eyePosition(new Vector3f())).normalize();
    // Yaw 0 faces -z, and positive x turns the yaw positive.
    game.player.yaw = (float) Math.atan2(toEnemy.x, -toEnemy.z);
    // The pitch is negated, so a target above eye level gives a negative pitch.
    game.player.pitch = (float) -Math.asin(toEnemy.y);
  }

  /** One rifle hit on an enemy through the combat strike. */
  private void shootAt(Enemy enemy) {
    if (enemy == null) return;
    // These overrides hold only for the one strike and are reset right after it: overrideSlot to
    // -1 and gruntOverride to false.
    game.overrideSlot = game.currentSlot();
    game.weaponIndex = Game.Weapon.RIFLE.ordinal();
    game.gruntOverride = enemy.type == Type.GRUNT;
    // For a non-negative serialId the damage is 18 to 22; serialId 7 gives 20. The strike
    // direction is always -z.
    game.combat.damageMob(enemy, 18 + enemy.serialId % 5, new Vector3f(0, 0, -1));
    game.gruntOverride = false;
    game.overrideSlot = -1;
  }
}
