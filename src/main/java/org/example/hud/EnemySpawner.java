package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Development enemy spawner driven by the {@code cragnarok.spawnType} system property, plus the
 * lineup helpers driven by the {@code cragnarok.lineup*} properties.
 */
final class EnemySpawner {
  private EnemySpawner() {}

  /**
   * Read once at class load, so every option below stays fixed for the run.
   */
  final static String SPAWN_TYPE = System.getProperty("cragnarok.spawnType");
  final static boolean spawnEnabled = SPAWN_TYPE != null;
  /** {@code waves=off} option. */
  final static boolean wavesOff;
  /** {@code idle} option. */
  final static boolean idleOnly;
  /** {@code ring}: spawn evenly around a circle (radius {@link #spawnDist}) centred on the player. */
  final static boolean ringLayout;
  /** {@code lt}: passed to the elite-affix setup as its low-tier flag. */
  final static boolean lowTierOnly;
  /** {@code risen}: marks every spawned enemy as risen. */
  final static boolean risen;
  /** {@code affix=A+B}: affixes applied to every spawned enemy. */
  final static int affixMask;
  /** {@code dist=}{@code 14}: spawn distance from the player, meters. */
  final static float spawnDist;
  /**
   * {@code perch=}{@code 4}: build a pillar this many meters high under the
   * player before the first spawn.
   */
  final static float perchHeight;
  /** {@code hp=}{@code 2.0}: multiplies the base health of every spawned non-healer. */
  final static float hpScale;
  /** {@code at=}{@code 40}: first spawn attempt at/after this frame. */
  final static int spawnAt;
  /** {@code every=}{@code 60}: re-spawn every this many frames; 0 spawns once. */
  final static int spawnEvery;
  /** Parallel type list and {@code *N} group counts from {@code cragnarok.spawnType}. */
  private final static List<Enemy.Type> spawnTypes = new ArrayList<>();
  private final static List<Integer> spawnCounts = new ArrayList<>();
  private final static Enemy.Type watchType; // null = no watch target
  private final static float[] watchParams = new float[3]; // dist, yaw offset (rad), height above ground
  private static int lastSpawnFrame = -1;

  /** {@code cragnarok.lineupAct}, split on colons. */
  private final static String[] lineupParts;
  /** {@code cragnarok.lineupYaw=DEG}: body-yaw offset for the lineup actor. */
  private final static float lineupYaw;

  static {
    // Locals collect the options so each final field is assigned exactly once below. An unparsable
    // number or an unknown type or affix name throws here and fails class initialization.
    boolean waves = false, idle = false, ring = false, lowTier = false, risenFlag = false;
    int mask = 0;
    float dist = 16f, perch = 0f, hp = 1f;
    int at = 40;
    int every = 0;
    Enemy.Type watch = null;
    if (SPAWN_TYPE != null) {
      String[] parts = SPAWN_TYPE.split(";");
      // The part before the first semicolon is the comma-separated group list. Empty entries, such
      // as one after a trailing comma, are skipped.
      for (String entry : parts[0].split(",")) {
        entry = entry.trim();
        if (entry.isEmpty()) continue;
        int count = 1;
        int star = entry.indexOf('*');
        // A count is taken only when the star follows a name. A leading star stays in the name,
        // and valueOf rejects it.
        if (star > 0) {
          count = Integer.parseInt(entry.substring(star + 1).trim());
          entry = entry.substring(0, star).trim();
        }
        spawnTypes.add(Enemy.Type.valueOf(entry.toUpperCase(Locale.ROOT)));
        spawnCounts.add(count);
      }
      for (int p = 1; p < parts.length; p++) {
        String opt = parts[p].trim();
        // Bare flags must match exactly. An option matching neither this switch nor the prefixes
        // below is ignored.
        switch (opt) {
          case "waves=off" -> waves = true;
          case "idle" -> idle = true;
          case "ring" -> ring = true;
          case "lt" -> lowTier = true;
          case "risen" -> risenFlag = true;
          default -> {}
        }
        if (opt.startsWith("affix=")) {
          for (String name : opt.substring(6).split("\\+")) {
            mask |= AffixManager.Affix.valueOf(name.trim().toUpperCase(Locale.ROOT)).bit();
          }
        } else if (opt.startsWith("dist=")) dist = Float.parseFloat(opt.substring(5));
        else if (opt.startsWith("at=")) at = Integer.parseInt(opt.substring(3));
        else if (opt.startsWith("every=")) every = Integer.parseInt(opt.substring(6));
        else if (opt.startsWith("hp=")) hp = Float.parseFloat(opt.substring(3));
        else if (opt.startsWith("perch=")) perch = Float.parseFloat(opt.substring(6));
        else if (opt.startsWith("watch=")) {
          // Format is watch=TYPE,dist,yawDeg,height; missing fields default to 8 m, 0 degrees and
          // 2.5 m.
          String[] w = opt.substring(6).split(",");
          watch = Enemy.Type.valueOf(w[0].trim().toUpperCase(Locale.ROOT));
          watchParams[0] = w.length > 1 ? Float.parseFloat(w[1]) : 8f;
          watchParams[1] = w.length > 2 ? (float) Math.toRadians(Float.parseFloat(w[2])) : 0f;
          watchParams[2] = w.length > 3 ? Float.parseFloat(w[3]) : 2.5f;
        }
      }
    }
    wavesOff = waves;
    idleOnly = idle;
    ringLayout = ring;
    lowTierOnly = lowTier;
    risen = risenFlag;
    affixMask = mask;
    spawnDist = dist;
    perchHeight = perch;
    hpScale = hp;
    spawnAt = at;
    spawnEvery = every;
    watchType = watch;
    String act = System.getProperty("cragnarok.lineupAct", "");
    // An unset property gives a one-element array holding an empty string, so lineupParts[0]
    // always exists.
    lineupParts = act.split(":"); // state:pulse:cycle, all optional
    lineupYaw = (float) Math.toRadians(Float.parseFloat(System.getProperty("cragnarok.lineupYaw", "0")));
  }

  /**
   * Enemy-system development spawner, enabled by a {@code cragnarok.spawnType} property. Once the
   * debug options are on and the frame reaches {@link #spawnAt}, spawns the named enemy types in
   * front of the player (or on a ring around them), facing the player. The multiplier form
   * {@code TYPE*N} spawns N copies; several such groups separated by commas build a mixed lineup.
   * Further options follow after semicolons, e.g. {@code ;dist=14;hp=2}.
   *
   * @param game game state whose enemy list receives the spawns
   */
  static void spawnTestEnemies(Game game) {
    if (!spawnEnabled) return;
    if (!game.isHost() || game.frameCount < spawnAt) return;
    // The first spawn happens once frameCount reaches spawnAt. Later spawns happen only when
    // spawnEvery is positive and that many frames have passed. With at=40 and every=60, spawns
    // come at frames 40, 100 and 160.
    if (lastSpawnFrame >= 0 && (spawnEvery <= 0 || game.frameCount - lastSpawnFrame < spawnEvery)) return;
    // The pillar is built only before the first spawn.
    if (lastSpawnFrame < 0 && perchHeight > 0f) buildPerch(game);
    lastSpawnFrame = game.frameCount;

    PlayerController player = game.player;
    float yaw = player.yaw;
    // Player forward is (sin yaw, -cos yaw), so yaw 0 looks along -Z. Right is that vector turned
    // a quarter turn, (1, 0) at yaw 0.
    float fx = (float) Math.sin(yaw), fz = -(float) Math.cos(yaw);
    float rx = -fz, rz = fx;
    int total = 0;
    for (int c : spawnCounts) total += c;
    int spawned = 0;
    for (int t = 0; t < spawnTypes.size(); t++) {
      Enemy.Type type = spawnTypes.get(t);
      for (int member = 0; member < spawnCounts.get(t); member++, spawned++) {
        float targetX, targetZ;
        if (ringLayout) {
          // Ring angles use the running index across all groups, so 4 enemies land at 0, 90, 180
          // and 270 degrees whatever the player's yaw. The loop runs only when total is positive,
          // so this never divides by zero.
          double ang = Math.PI * 2d * spawned / total;
          targetX = player.position.x + (float) Math.cos(ang) * spawnDist;
          targetZ = player.position.z + (float) Math.sin(ang) * spawnDist;
        } else {
          // Groups stand 3.2 m apart, centred on the forward line: three groups sit at -3.2, 0 and
          // 3.2 m. Each further member of a group stands 2.6 m deeper.
          float sideways = (t - (spawnTypes.size() - 1) / 2f) * 3.2f;
          float depth = member * 2.6f;
          targetX = player.position.x + fx * (spawnDist + depth) + rx * sideways;
          targetZ = player.position.z + fz * (spawnDist + depth) + rz * sideways;
        }
        // Keeps every spawn at least 3 m inside the world edge.
        targetX = Math.clamp(targetX, 3f, game.world.sizeX - 3f);
        targetZ = Math.clamp(targetZ, 3f, game.world.sizeZ - 3f);
        float spawnGroundY = game.world.surfaceAt(targetX, targetZ);
        // A skipped member still advances spawned, so the other ring slots keep their angles and
        // the printed count includes it.
        if (spawnGroundY < -100f) continue; // no ground at this spot
        // Ground types stand their half height plus 0.05 m above the surface; others start 4 m
        // above it.
        Enemy enemy =
            new Enemy(type, targetX, spawnGroundY + (type.ground ? type.halfHeight + 0.05f : 4f), targetZ, 0);
        if (game.enemyAi.overlapsSolid(enemy, enemy.position.x, enemy.position.y, enemy.position.z)) {
          game.enemyAi.findFreeSpot(enemy);
        }
        // Under the facing used by watchTarget, forward (-sin yaw, cos yaw), this yaw points at
        // the player.
        enemy.yaw = (float) Math.atan2(-(player.position.x - targetX), player.position.z - targetZ);
        enemy.walkSpeed = 0.6f;
        // Healers keep their constructed health; hp= scales only the others.
        if (type != Enemy.Type.HEALER) enemy.health = type.hp * hpScale;
        // The affix setup runs only when a mask or the lt flag is set.
        if (affixMask != 0 || lowTierOnly) game.enemyRegistry.frenzy.applyEliteAffixes(enemy, affixMask, lowTierOnly);
        enemy.risen = risen;
        game.enemies.add(enemy);
      }
    }
    System.out.printf(java.util.Locale.ROOT, "[enemyDev] frame %d: spawned %d enemies (%s)%n",
        game.frameCount, spawned, SPAWN_TYPE);
  }

  private static void buildPerch(Game game) {
    PlayerController player = game.player;
    World world = game.world;
    int bx = World.cellOf(player.position.x), bz = World.cellOf(player.position.z);
    int floorCell = World.cellOf(world.surfaceAt(player.position.x, player.position.z));
    // Cells are 0.5 m, so perch=4 gives 8 cells. They are filled in a 7 by 7 block of columns from
    // the floor cell upward, only where the block is empty.
    int cells = Math.round(perchHeight / 0.5f);
    for (int x = bx - 3; x <= bx + 3; x++)
      for (int z = bz - 3; z <= bz + 3; z++)
        for (int y = floorCell; y < floorCell + cells; y++)
          if (world.getBlock(x, y, z) == 0) world.setBlock(x, y, z, (byte) 17);
    // Place the player on top of the new pillar.
    player.resetTo(player.position.x, (floorCell + cells) * 0.5f, player.position.z);
    System.out.printf(Locale.ROOT, "[enemyDev] perch: %.1f m pillar at %.1f, %.1f%n",
        cells * 0.5f, player.position.x, player.position.z);
  }

  /** Roster for lineup mode; {@code cragnarok.lineupTypes} overrides ALL. */
  static Enemy.Type[] lineupTypes() {
    String override = System.getProperty("cragnarok.lineupTypes");
    if (override == null) return Enemy.Type.values();
    String[] names = override.split(",");
    Enemy.Type[] types = new Enemy.Type[names.length];
    for (int i = 0; i < types.length; i++)
      types[i] = Enemy.Type.valueOf(names[i].trim().toUpperCase(Locale.ROOT));
    return types;
  }

  /**
   * Applies the lineup yaw offset and the {@code cragnarok.lineupAct} state: a {@code b} or
   * {@code f} in the first part sets brutal or fortified, the remaining digits set the type id,
   * the second part sets the pulse (default 0.5), and a third part makes the pulse cycle with
   * {@code time}.
   */
  static void applyLineupState(Enemy enemy, float time) {
    // The yaw offset applies even when no act state is given.
    enemy.yaw += lineupYaw;
    String parts = lineupParts[0];
    if (parts.isEmpty()) return;
    String tail = parts;
    enemy.brutal = tail.contains("b");
    enemy.fortified = tail.contains("f");
    // Every b and f is stripped and the rest is parsed as a byte. "b12" gives brutal with typeId
    // 12; "bf" sets both flags and leaves typeId as it was.
    tail = tail.replace("b", "").replace("f", "");
    if (!tail.isEmpty()) enemy.typeId = Byte.parseByte(tail);
    float frozen = lineupParts.length > 1 ? Float.parseFloat(lineupParts[1]) : 0.5f;
    // With a third part, the pulse becomes time modulo the second value, floored at 0.1. For
    // "3:2:c" at time 5.5 this gives 1.5.
    enemy.pulse = lineupParts.length > 2 ? time % Math.max(0.1f, frozen) : frozen;
  }

  /**
   * Watch-camera pose framing the first live spawn of {@code watchType}:
   * {@code {px, py, pz, yaw, pitch}}, or null when there is no watch type or no such live enemy.
   */
  static float[] watchTarget(Game game) {
    if (watchType == null) return null;
    for (Enemy e : game.enemies) {
      if (e.dead || e.type != watchType) continue;
      // The camera sits watchParams[0] m along the enemy's facing, turned by the yaw offset, at
      // the given height above its feet. With zero offset it stands in front, looking back at the
      // enemy.
      float ahead = e.yaw + watchParams[1];
      float ox = -(float) Math.sin(ahead), oz = (float) Math.cos(ahead);
      float ground = e.position.y - e.type.halfHeight;
      Vector3f pos = new Vector3f(e.position.x + ox * watchParams[0], ground + watchParams[2],
          e.position.z + oz * watchParams[0]);
      Vector3f dir = new Vector3f(e.position).sub(pos);
      // Yaw and pitch aim at the enemy's centre; pitch is positive when the camera is above it.
      float yawTo = (float) Math.atan2(dir.x, -dir.z);
      float pitchTo = (float) -Math.atan2(dir.y, Math.hypot(dir.x, dir.z));
      return new float[] {pos.x, pos.y, pos.z, yawTo, pitchTo};
    }
    return null;
  }

}
