/*
 * Tracks per-player match statistics keyed by player id and keeps them in sync over the network.
 * Damage against enemies and against players is logged per victim with the game time of each
 * contributor's latest hit; when that victim dies the log is removed, contributors other than the
 * killer who hit within 8 seconds get an assist, and the killer's kill stats are updated and
 * reported as stat events through the MatchController. While a round is active, tick broadcasts
 * the whole table at intervals; receivers replace their table in load, and a global packet sets
 * finished, which later non-global packets and snapshot clocks cannot undo. reset clears
 * everything and turns tracking on.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.portmap.PacketCodec;
import org.joml.Vector3f;

final class MatchStats {
  private final Game game;
  private final MatchController eventLog;
  /**
   * Insertion-ordered, so the 64-entry cap in toPacket keeps the earliest-added players.
   */
  final Map<Integer, PlayerStats> players = new LinkedHashMap<>();
  /**
   * Enemy serial id to a map from player id to the game time of that player's latest damage;
   * drained when the enemy dies.
   */
  private final Map<Integer, Map<Integer, Float>> pendingAssists = new LinkedHashMap<>();
  /**
   * Same shape, keyed by target player id; filled by recordAssist and drained by recordDeath.
   */
  private final Map<Integer, Map<Integer, Float>> pendingKills = new LinkedHashMap<>();
  /**
   * Countdown to the next scoreboard broadcast; it starts at 0, so the first active tick
   * broadcasts at once.
   */
  private float timer;
  float elapsed;
  boolean tracking;
  boolean finished;
  MatchStats(Game game, MatchController eventLog) { this.game = game; this.eventLog = eventLog; }

  /** Size of the per-weapon kill table; weapon ids must be below this. */
  static final int WEAPON_COUNT = 72;
  /** Seconds between kills that still continue a multi-kill. */
  static final float MULTI_KILL_WINDOW = 3.0F;
  /** Seconds after dealing damage in which a kill still counts as an assist. */
  static final float ASSIST_WINDOW = 8.0F;

  /** Statistics for one player, shared over the network. */
  static final class PlayerStats {
    final int id;
    String name;
    int team, kills, deaths, assists, headshots;
    int bestStreak, streakCount, bestMultiKill, score;
    float damage, longestShot;
    boolean bot;
    /** Kills per weapon id. */
    final int[] weaponKills = new int[WEAPON_COUNT];
    /**
     * currentMultiKill grows with every kill and resets only on death, while currentStreak counts
     * kills each within 3 seconds of the previous one.
     */
    int currentMultiKill, currentStreak;
    int headshotStreak;
    /**
     * forceCount counts FORCE kills within the round stored in lastForceRound; -1 means none yet.
     */
    int forceCount, lastForceRound = -1;
    /**
     * -99 lies far enough back that the first kill at any non-negative game time starts a fresh
     * streak and a fresh weapon-68 window.
     */
    float lastKillTime = -99, lastHeadTime = -99;
    /** Favorite weapon received over the network; used instead of the local counts when >= 0. */
    int forcedWeapon = -1;
    PlayerStats(int id, String name) { this.id = id; this.name = name; }

    /**
     * Returns the lowest weapon id with the most kills, or -1 with no weapon kills; a tie keeps
     * the earlier id because only a strictly greater count replaces it.
     */
    int favoriteWeapon() {
      if (forcedWeapon >= 0) return forcedWeapon;
      int best = -1, count = 0;
      for (int i = 0; i < WEAPON_COUNT; i++) if (weaponKills[i] > count) { count = weaponKills[i]; best = i; }
      return best;
    }

    /**
     * Rounded percentage; 3 headshots in 7 kills gives round(42.86) = 43.
     */
    int headshotPercent() { return kills <= 0 ? 0 : Math.round(headshots * 100f / kills); }

    /**
     * Counts distinct weapons with at least one kill, scanning as many ids as Game.Weapon has
     * constants.
     */
    int weaponsUsed() {
      int count = 0;
      for (int i = 0; i < Game.Weapon.values().length; i++) if (weaponKills[i] > 0) count++;
      return count;
    }
  }

  /**
   * Also recreates the local player's entry, so it exists before any event arrives.
   */
  void reset() { players.clear(); pendingAssists.clear(); pendingKills.clear(); elapsed = 0; tracking = true; finished = false; playerStats(game.localId()); }

  /**
   * Creates an entry on first access, taking the name from the game and the team from the ordinal
   * of the hero at that id.
   */
  PlayerStats playerStats(int id) {
    PlayerStats stats = players.get(id);
    if (stats == null) {
      stats = new PlayerStats(id, game.nameOf(id));
      stats.team = game.heroes.heroAt(id).ordinal();
      players.put(id, stats);
    }
    return stats;
  }
  PlayerStats localStats() { return playerStats(game.localId()); }
  boolean isRunning() { return !game.isPaused(); }

  /** Advances the match time and, while a round is active, periodically broadcasts the scoreboard. */
  void tick(float seconds) {
    if (!tracking) return;
    elapsed += seconds;
    if (game.isRoundActive() && game.roster != null) {
      // Names of living roster players are refreshed on every active tick, before the broadcast
      // countdown is checked.
      for (RemotePlayer remote : game.roster.players.values()) if (remote.alive) playerStats(remote.playerId).name = remote.name;
      // The timer counts down by game.frameDelta per call, not by the seconds argument. The
      // scoreboard goes out when it reaches zero.
      timer -= game.frameDelta; if (timer > 0) return;
      timer = 1f;
      game.roster.broadcast(toPacket(false));
    }
  }

  /**
   * The enemy's damage log is removed before the tracking and killer checks, so it is dropped even
   * when the kill is not counted. Boss kills add 250 score.
   */
  void recordKill(Enemy enemy, int killerId, boolean headshot, int weaponId) {
    Map<Integer, Float> assisters = pendingAssists.remove(enemy.serialId);
    if (!tracking || killerId < 0) return;
    countAssists(assisters, killerId);
    if (enemy.boss) recordScore(killerId, 250);
    recordKillStats(killerId, weaponId, headshot, enemy.position);
  }

  /**
   * Only each player's latest hit time is kept; a later hit overwrites the value but keeps the
   * player's place in insertion order.
   */
  void recordDamage(Enemy enemy, int playerId, float damage) {
    if (!tracking || playerId < 0 || damage <= 0) return;
    playerStats(playerId).damage += damage;
    pendingAssists.computeIfAbsent(enemy.serialId, k -> new LinkedHashMap<>()).put(playerId, game.gameTime);
  }

  /**
   * Logs damage from one player to another; self-damage and non-positive amounts are ignored.
   */
  void recordAssist(int targetId, int playerId, float damage) {
    if (!tracking || playerId < 0 || playerId == targetId || damage <= 0) return;
    playerStats(playerId).damage += damage;
    pendingKills.computeIfAbsent(targetId, k -> new LinkedHashMap<>()).put(playerId, game.gameTime);
  }

  /**
   * Points are rounded, so 2.5 adds 3 and 0.4 passes the check but adds 0.
   */
  void recordScore(int playerId, float points) { if (!tracking || playerId < 0 || points <= 0) return; playerStats(playerId).score += Math.round(points); }

  /**
   * The victim's log is always removed. The death counts and resets the victim's streaks even with
   * no killer or a self-kill; only the kill credit is skipped then. A weapon id outside the table
   * is passed on as -1.
   */
  void recordDeath(int victimId, int killerId, int weaponId, boolean headshot, Vector3f position) {
    Map<Integer, Float> assisters = pendingKills.remove(victimId);
    if (!tracking) return;
    PlayerStats victim = playerStats(victimId);
    victim.deaths++;
    victim.currentMultiKill = 0;
    victim.currentStreak = 0;
    eventLog.sendPlayerStat(victimId, 24, 0);
    if (killerId < 0 || killerId == victimId) return;
    countAssists(assisters, killerId);
    recordKillStats(killerId, weaponId >= 0 && weaponId < WEAPON_COUNT ? weaponId : -1, headshot, position);
  }

  private void countAssists(Map<Integer, Float> assisters, int killerId) {
    if (assisters == null) return;
    for (Map.Entry<Integer, Float> entry : assisters.entrySet()) {
      // With game time 20, a hit at 12.5 is 7.5 seconds old and counts, while one at 11 is 9
      // seconds old and is skipped.
      if (entry.getKey() == killerId || game.gameTime - entry.getValue() > 8f) continue;
      playerStats(entry.getKey()).assists++;
    }
  }

  /** Applies the kill-side statistics and reports the resulting stat events for the killer. */
  private void recordKillStats(int killerId, int weaponId, boolean headshot, Vector3f position) {
    PlayerStats stats = playerStats(killerId);
    stats.kills++;
    if (headshot) stats.headshots++;
    if (weaponId >= 0 && weaponId < WEAPON_COUNT) stats.weaponKills[weaponId]++;
    float now = game.gameTime;
    // After a kill at 10.0, a kill at 12.5 extends the streak, and one at 13.5 starts again at 1.
    stats.currentStreak = now - stats.lastKillTime <= 3f ? stats.currentStreak + 1 : 1;
    stats.lastKillTime = now;
    // Counts each streak once, when it reaches 2.
    if (stats.currentStreak == 2) stats.streakCount++;
    stats.bestStreak = Math.max(stats.bestStreak, stats.currentStreak);
    stats.currentMultiKill++;
    stats.bestMultiKill = Math.max(stats.bestMultiKill, stats.currentMultiKill);

    // Airborne / longest-shot bookkeeping needs the killer position and the kill position.
    Vector3f shooterPosition = null;
    boolean shooterAirborne = false;
    // The shooter position comes from the local player or a roster player's eye; an unknown killer
    // leaves it null, giving distance 0 and no air kill.
    if (killerId == game.localId()) { shooterPosition = game.localPlayer.getEyePosition(new Vector3f()); shooterAirborne = !game.localPlayer.onGround; }
    else if (game.roster != null && game.roster.find(killerId) != null) {
      RemotePlayer remote = game.roster.find(killerId);
      shooterPosition = remote.getEyePosition(new Vector3f());
      shooterAirborne = !remote.hasFlag(1);
    }
    float distance = shooterPosition != null && position != null ? shooterPosition.distance(position) : 0f;
    stats.longestShot = Math.max(stats.longestShot, distance);
    // An air kill needs the shooter off the ground and at least 5.5 units above the kill position.
    boolean airKill = shooterAirborne && shooterPosition != null && position != null && shooterPosition.y - position.y >= 5.5f;

    MatchController events = eventLog;
    events.sendPlayerStat(killerId, 0, weaponId);
    if (headshot) events.sendPlayerStat(killerId, 1, 0);
    if (airKill) events.sendPlayerStat(killerId, 2, 0);
    // Long shots of 10 units or more are reported with the distance rounded.
    if (distance >= 10f) events.sendPlayerStat(killerId, 3, Math.round(distance));
    if (stats.currentStreak >= 2) events.sendPlayerStat(killerId, 4, stats.currentStreak);
    if (stats.currentMultiKill >= 3) events.sendPlayerStat(killerId, 5, stats.currentMultiKill);

    if (weaponId == Game.Weapon.FORCE.ordinal()) {
      // The count restarts each round, so the event fires once per round, on the third FORCE kill.
      if (stats.lastForceRound != game.roundIndex) { stats.lastForceRound = game.roundIndex; stats.forceCount = 0; }
      if (++stats.forceCount == 3) events.sendPlayerStat(killerId, 6, 0);
    }
    if (weaponId == 68) {
      // Weapon 68 kills group into windows: a kill more than 12 seconds after the window start
      // opens a new one, and the event fires on the fifth kill inside one window.
      if (now - stats.lastHeadTime > 12f) { stats.lastHeadTime = now; stats.headshotStreak = 0; }
      if (++stats.headshotStreak == 5) events.sendPlayerStat(killerId, 7, 0);
    }

    int weaponsUsed = stats.weaponsUsed();
    // Sent on every kill once kills are spread over two or more weapons.
    if (weaponsUsed >= 2) events.sendPlayerStat(killerId, 13, weaponsUsed);
  }

  /**
   * Writes packet type 0, the global flag, the clock, a count byte, then each player's fields in
   * the order load reads them. Counters clamp to 0..32767, best streak and multi-kill cap at 255,
   * the longest shot goes in tenths (12.34 becomes 123), and the favourite weapon is offset by one
   * so -1 is sent as 0.
   */
  PacketCodec.PacketWriter toPacket(boolean global) {
    PacketCodec.PacketWriter writer = MatchController.newPacket(0)
        .writeBoolean(global)
        .writeFloat(elapsed);
    List<PlayerStats> list = new ArrayList<>(players.values());
    if (list.size() > 64) list = list.subList(0, 64);
    writer.writeByte(list.size());
    for (PlayerStats stats : list) writer.writeByte(stats.id).writeUtf(stats.name == null ? "?" : stats.name)
        .writeByte(stats.team).writeShort(clampStat(stats.kills)).writeShort(clampStat(stats.deaths)).writeShort(clampStat(stats.assists))
        .writeInt(Math.round(stats.damage)).writeShort(clampStat(stats.headshots))
        .writeByte(Math.min(255, stats.bestStreak)).writeShort(clampStat(stats.streakCount))
        .writeByte(Math.min(255, stats.bestMultiKill)).writeInt(stats.score).writeShort(clampStat(Math.round(stats.longestShot * 10)))
        .writeByte(stats.favoriteWeapon() + 1).writeBoolean(stats.bot);
    return writer;
  }

  /** Clamps a counter for the compact wire format, which stores stats as signed shorts. */
  private static int clampStat(int value) { return Math.clamp(value, 0, 32767); }
  /**
   * Reads the whole packet before deciding, so the reader always moves past it even when the
   * content is dropped. A favourite weapon of 0 decodes to -1, and favoriteWeapon then falls back
   * to the empty local counts and returns -1 as well.
   */
  void load(PacketCodec.PacketReader reader) {
    boolean global = reader.readBoolean(); float matchElapsed = reader.readFloat(); int count = reader.readUnsignedByte();
    Map<Integer, PlayerStats> loaded = new LinkedHashMap<>();
    for (int i = 0; i < count; i++) { PlayerStats stats = new PlayerStats(reader.readUnsignedByte(), reader.readUtf());
      stats.team = reader.readUnsignedByte(); stats.kills = reader.readShort(); stats.deaths = reader.readShort(); stats.assists = reader.readShort();
      stats.damage = reader.readInt(); stats.headshots = reader.readShort(); stats.bestStreak = reader.readUnsignedByte();
      stats.streakCount = reader.readShort(); stats.bestMultiKill = reader.readUnsignedByte();
      stats.score = reader.readInt(); stats.longestShot = reader.readShort() / 10f; stats.forcedWeapon = reader.readUnsignedByte() - 1; stats.bot = reader.readBoolean();
      loaded.put(stats.id, stats); }
    // A late round snapshot must never downgrade an already-received final scoreboard.
    if (finished && !global) return;
    players.clear(); players.putAll(loaded); elapsed = matchElapsed; finished = global;
  }

  List<PlayerStats> sortedPlayers() {
    List<PlayerStats> list = new ArrayList<>(players.values());
    // Removes nameless entries and "?" entries that have no kills, deaths or damage.
    list.removeIf(p -> p.name == null || p.name.equals("?") && p.kills == 0 && p.deaths == 0 && p.damage == 0);
    // Humans rank above bots, then most kills first.
    Comparator<PlayerStats> order = Comparator.comparingInt((PlayerStats p) -> p.bot ? 1 : 0)
        .thenComparingInt(p -> -p.kills);
    // With the deaths tiebreak, fewer deaths rank first and then more damage; otherwise only
    // damage breaks kill ties, and player id settles what is left.
    if (game.tiebreakByDeaths) {
      order = order.thenComparingInt(p -> p.deaths).thenComparingDouble(p -> -p.damage);
    } else {
      order = order.thenComparingDouble(p -> -p.damage);
    }
    list.sort(order.thenComparingInt(p -> p.id));
    return list;
  }

  // The match clock as a block of the host's world snapshot (the full stats travel in toPacket every second)
  void write(PacketCodec.PacketWriter writer) { writer.writeFloat(elapsed).writeBoolean(finished); }

  /**
   * Both fields are read even when finished, so the snapshot reader stays aligned with write.
   */
  void read(PacketCodec.PacketReader reader) {
    float matchElapsed = reader.readFloat(); boolean over = reader.readBoolean();
    // A final scoreboard already received keeps its clock.
    if (!finished) { elapsed = matchElapsed; finished = over; }
  }
}
