package org.example.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import org.example.game.Profile;
import org.example.game.Progression;

/**
 * Le store SQLite, implementation {@link Store}. La base est ouverte en WAL
 * ({@code synchronous = FULL}, {@code foreign_keys = ON}, {@code busy_timeout} de 5 s).
 *
 * <p>Si {@code atlas_schema_revisions} existe, Atlas gere les migrations et {@link #open}
 * refuse le demarrage si une migration connue n'y est pas appliquee. Sinon le serveur applique
 * ses propres migrations ({@link Schema}, table {@code schema_version}), sauf si
 * {@code CRAGNAROK_SCHEMA=atlas} l'interdit. Un fichier dont la version de schema est plus
 * recente que celles connues est refuse.</p>
 */
final class SqliteStore implements Store {

	/** Nom du fichier de la base. */
	static final String DATABASE_FILE = "cragnarok.db";

	/** Version du format de persistance. */
	static final long FORMAT_VERSION = 1;

	/**
	 * Absolute, normalized path of the database file, used in error messages and in the Atlas
	 * command hint.
	 */
	private final Path path;

	/**
	 * The one connection every method shares; transact switches its auto-commit off and back on,
	 * so calls on one store must not overlap from several threads without outside locking.
	 */
	private final Connection connection;

	/**
	 * Sink for progress lines and non-fatal errors, such as migrations applied, profiles skipped
	 * for lack of a key, or checkpoint failures at close.
	 */
	private final Consumer<String> log;

	/** Version la plus recente du schema (diagnostic). */
	private long schemaVersion;

	/** {@code "atlas"} ou {@code "server"} : le proprietaire vu par l'introspection. */
	private String migrator = "server";

	/** {@code true} sur une connexion en lecture seul : pas de checkpoint a la fermeture. */
	private boolean readOnly;

	private SqliteStore(Path path, Connection connection, Consumer<String> log) {

		this.path = path;
		this.connection = connection;
		this.log = log;
	}

	/** Ouvre (ou cree) la base au chemin exact, pose les PRAGMA et applique les migrations. */
	static SqliteStore open(Path path, Consumer<String> log) throws IOException {

		// Resolving first gives a bare name like cragnarok.db a real parent directory, which the
		// directory creation and the JDBC URL then use.
		Path resolved = path.toAbsolutePath().normalize();

		try {

			// A path at the filesystem root has no parent, so there is nothing to create.
			if (resolved.getParent() != null) {

				Files.createDirectories(resolved.getParent());
			}

			// The driver creates the file if it is missing; a missing driver surfaces here as an
			// SQLException that the outer catch rewrites.
			Connection connection = DriverManager.getConnection("jdbc:sqlite:" + resolved);
			SqliteStore store = new SqliteStore(resolved, connection, log);

			// Any failure after the connection exists closes it before rethrowing, so a refused
			// schema does not leak the file handle; close still runs a checkpoint here because
			// readOnly is false.
			try {

				store.applyPragmas();
				store.migrate();

				return store;

			} catch (SQLException exception) {

				store.close();

				throw exception;

			} catch (IOException exception) {

				store.close();

				throw exception;

			} catch (RuntimeException exception) {

				store.close();

				throw exception;
			}

		} catch (SQLException exception) {

			// The driver manager reports a missing sqlite-jdbc jar only as "No suitable driver",
			// so the message gets a hint naming the classpath.
			String hint = exception.getMessage() != null && exception.getMessage().contains("No suitable driver")

					? " (sqlite-jdbc is not on the classpath)"

					: "";

			throw new IOException("cannot open " + resolved + ": " + exception.getMessage() + hint, exception);
		}
	}

	/** Pose les PRAGMA ; le {@code journal_mode} obtenu est relu et doit etre WAL. */
	private void applyPragmas() throws SQLException, IOException {

		try (Statement statement = this.connection.createStatement()) {

			// The busy timeout is set first, so that the journal-mode switch and every later
			// statement wait up to 5 seconds for a lock held by another connection instead of
			// failing at once.
			statement.execute("PRAGMA busy_timeout = 5000");

			try (ResultSet rows = statement.executeQuery("PRAGMA journal_mode = WAL")) {

				String mode = rows.next() ? rows.getString(1) : "?";

				if (!"wal".equalsIgnoreCase(mode)) {

					throw new IOException("SQLite refused WAL mode (journal_mode " + mode + ")");
				}
			}

			statement.execute("PRAGMA synchronous = FULL");
			statement.execute("PRAGMA foreign_keys = ON");
		}
	}

	/** Une table existe-t-elle ({@code sqlite_master}) ? */
	private boolean hasTable(String name) throws SQLException {

		// Only objects of type table count; a view or index with the same name does not.
		try (PreparedStatement statement = this.connection


				.prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {

			statement.setString(1, name);

			try (ResultSet rows = statement.executeQuery()) {

				return rows.next();
			}
		}
	}

	/** Les versions enregistrees dans une table d'historique ; les valeurs non numeriques sont ignorees. */
	private TreeSet<Long> queryVersions(String sql) throws SQLException {

		// The sorted set drops duplicate versions, so first() and last() give the oldest and
		// newest applied version.
		TreeSet<Long> versions = new TreeSet<Long>();

		try (Statement statement = this.connection.createStatement();

					ResultSet rows = statement.executeQuery(sql)) {

			while (rows.next()) {

				try {

					// Versions are read as text and trimmed so that the same code works for
					// Atlas's revision table and for the integer column of schema_version.
					versions.add(Long.parseLong(rows.getString(1).trim()));

				} catch (NumberFormatException ignored) {

					// jeton non numerique : pas notre migration, pas un blocage.
				}
			}
		}

		return versions;
	}

	/** Verifie ou applique les migrations selon le proprietaire du schema (Atlas ou le serveur). */
	private void migrate() throws SQLException, IOException {

		// Relies on Schema.migrations() being non-empty and ordered, with the highest version
		// last, since newest is taken from the final entry.
		List<Schema.Migration> migrations = Schema.migrations();
		long newest = migrations.get(migrations.size() - 1).currentEpochDay();

		// The presence of Atlas's table alone decides the owner; in that branch this method only
		// verifies and never writes.
		if (hasTable("atlas_schema_revisions")) {

			this.migrator = "atlas";

			TreeSet<Long> applied = queryVersions("SELECT version FROM atlas_schema_revisions");

			// A recorded version above anything this server knows means a newer server wrote the
			// file, so startup stops before any write.
			if (!applied.isEmpty() && applied.last() > newest) {

				throw new IOException(this.path.getFileName() + " has schema version " + applied.last()


						+ ", this server knows only up to " + newest

						+ ": it was written by a newer server. Update the server (the file stays untouched).");
			}

			List<String> pending = new ArrayList<String>();

			for (Schema.Migration migration : migrations) {

				// A migration counts as pending only if it is missing and newer than the oldest
				// applied Atlas version; with applied {A, C} and known A < B < C, B is reported,
				// while a known version below A is not. With nothing applied the threshold is 0,
				// so every migration is pending.
				if (!applied.contains(migration.currentEpochDay()) && migration.currentEpochDay()



						> (applied.isEmpty() ? 0 : firstVersion(applied))) {

					pending.add(migration.name());
				}
			}

			if (!pending.isEmpty()) {

				throw new IOException("Atlas manages " + this.path.getFileName()

						+ " but these migrations are not applied: " + pending

						+ ". Run: atlas migrate apply --dir file://<migrations> --url sqlite://" + this.path);
			}

			// The diagnostic version is the highest applied revision, or 0 for an empty table.
			this.schemaVersion = applied.isEmpty() ? 0 : applied.last();

			return;
		}

		// The environment variable only matters when Atlas's table is absent; it turns the
		// server's self-migration into a refusal.
		if ("atlas".equalsIgnoreCase(System.getenv("CRAGNAROK_SCHEMA"))) {

			throw new IOException(this.path.getFileName()

					+ " is not managed by Atlas yet (no atlas_schema_revisions)"

					+ ": the container's entrypoint must run atlas migrate apply first"

					+ " (CRAGNAROK_SCHEMA=atlas forbids the server's own migrations)");
		}

		try (Statement statement = this.connection.createStatement()) {

			// Version is the primary key, so recording the same version twice fails instead of
			// duplicating it.
			statement.execute("CREATE TABLE IF NOT EXISTS schema_version (version INTEGER PRIMARY KEY, applied INTEGER NOT NULL)");
		}

		TreeSet<Long> applied = queryVersions("SELECT version FROM schema_version");

		// Version 1 from the old server is treated as already matching this baseline version, so
		// the baseline migration is recorded as applied instead of being run against existing
		// tables.
		if (applied.contains(1L) && !applied.contains(20260925120000L)) {

			recordVersion(20260925120000L);
			applied.add(20260925120000L);
			this.log.accept("database " + this.path.getFileName() + ": schema version 1 of the old server taken as the baseline 20260925120000");
		}

		// The newer-file check runs after the baseline mapping, so a file carrying only version 1
		// is compared by its mapped baseline.
		long current = applied.isEmpty() ? 0 : applied.last();

		if (current > newest) {

			throw new IOException(this.path.getFileName() + " has schema version " + current
					+ ", this server knows only up to " + newest

					+ ": it was written by a newer server. Update the server (the file stays untouched).");
		}

		// Missing migrations run in list order, each in its own transaction together with its
		// version row; a failed script rolls back both, so the next start retries it and earlier
		// migrations stay recorded.
		for (Schema.Migration migration : migrations) {

			if (applied.contains(migration.currentEpochDay())) {

				continue;
			}

			transact(() -> {
				try (Statement statement = this.connection.createStatement()) {

					for (String statementSql : Schema.statementsOf(migration.script())) {

						statement.execute(statementSql);
					}
				}
				insertVersion(migration.currentEpochDay());
			});

			applied.add(migration.currentEpochDay());

			this.log.accept("database " + this.path.getFileName() + ": schema migrated to version " + migration.currentEpochDay() + " (" + migration.name() + ")");
		}

		// The set is non-empty here because each known migration is either already present or has
		// just been added.
		this.schemaVersion = applied.last();
	}

	/**
	 * Smallest applied version, used as the lower bound for Atlas pending migrations.
	 */
	private static long firstVersion(TreeSet<Long> versions) {

		return versions.first();
	}

	/**
	 * Wraps a single version insert in its own transaction, for the baseline record made outside
	 * any migration.
	 */
	private void recordVersion(long version) throws IOException {

		transact(() -> insertVersion(version));
	}

	/**
	 * Joins the caller's transaction; the applied column stores the wall-clock time in
	 * milliseconds.
	 */
	private void insertVersion(long version) throws SQLException {

		try (PreparedStatement statement = this.connection
				.prepareStatement("INSERT INTO schema_version (version, applied) VALUES (?, ?)")) {

			statement.setLong(1, version);
			statement.setLong(2, System.currentTimeMillis());
			statement.executeUpdate();
		}
	}

	/**
	 * Ouvre une base existante en lecture seule : pas de migration, pas d'ecriture,
	 * pas de checkpoint a la fermeture. {@code journal_mode} est donc lu tel quel.
	 */
	static SqliteStore openReadOnly(Path path, Consumer<String> log) throws IOException {

		Path resolved = path.toAbsolutePath().normalize();

		try {

			java.util.Properties properties = new java.util.Properties();

			// open_mode=1 : SQLITE_OPEN_READONLY — meme le WAL ne materialise rien.
			properties.setProperty("open_mode", "1");
			// Given as a connection property because no statement is run to set it on a read-only
			// connection.
			properties.setProperty("busy_timeout", "5000");

			Connection connection = DriverManager.getConnection("jdbc:sqlite:" + resolved, properties);

			SqliteStore store = new SqliteStore(resolved, connection, log);
			// Set before anything can fail, so that close on the error path skips the checkpoint,
			// which could not write anyway.
			store.readOnly = true;

			try {

			// Neither newer-version nor pending-migration checks run here; the store only reports
			// what it finds.
			boolean atlasManaged = store.hasTable("atlas_schema_revisions");

			store.migrator = atlasManaged ? "atlas" : "server";

			// A file with neither table makes the schema_version query fail, which closes the
			// store and becomes an IOException.
			TreeSet<Long> versions = store.queryVersions(atlasManaged



					? "SELECT version FROM atlas_schema_revisions"

					: "SELECT version FROM schema_version");

			store.schemaVersion = versions.isEmpty() ? 0 : versions.last();

			return store;

			} catch (SQLException | RuntimeException exception) {

				store.close();

				throw exception;
			}

		} catch (SQLException exception) {

			throw new IOException("cannot open " + resolved + " read-only: " + exception.getMessage(), exception);
		}
	}

	/** Version de schema la plus recente (0 si jamais migree). */
	long getSchemaVersion() {

		// Only meaningful after open or openReadOnly has filled it in.
		return this.schemaVersion;
	}

	/** {@code "atlas"} ou {@code "server"} : celui qui migre la base. */
	String getMigrator() {

		return this.migrator;
	}

	/** Le {@code journal_mode} effectif de la connexion (diagnostic). */
	String journalMode() throws IOException {

		try (Statement statement = this.connection.createStatement();

					ResultSet rows = statement.executeQuery("PRAGMA journal_mode")) {

			return rows.next() ? rows.getString(1) : "?";

		} catch (SQLException exception) {

			throw new IOException(exception.getMessage(), exception);
		}
	}

	/** Le premier entier d'une requete a parametres, 0 si aucune ligne (diagnostic). */
	long queryLong(String sql, Object... parameters) throws IOException {

		// Parameters bind in order to placeholders 1, 2, and so on, through setObject, so the
		// driver picks the SQL type from each Java value.
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {

			for (int i = 0; i < parameters.length; i++) {

				statement.setObject(i + 1, parameters[i]);
			}

			try (ResultSet rows = statement.executeQuery()) {

				// No row gives 0, and so does a NULL in the first column, since getLong maps SQL
				// NULL to 0.
				return rows.next() ? rows.getLong(1) : 0;
			}

		} catch (SQLException exception) {

			throw new IOException(exception.getMessage(), exception);
		}
	}

	@Override

	public String describe() {

		// Built from the fields alone, with no database access, so it cannot fail after close.
		return "SQLite " + this.path + " (schema " + this.schemaVersion + ", migrations by " + this.migrator + ")";
	}

	/** Le fichier de la base (diagnostic). */
	Path getPath() {

		return this.path;
	}

	/** Execute un bloc JDBC dans une transaction : commit, ou rollback + exception. */
	private void transact(SqlAction action) throws IOException {

		try {

			// Auto-commit is off for the span of the action, so every statement the action runs
			// belongs to one transaction.
			this.connection.setAutoCommit(false);

			try {

				// A RuntimeException from the action rolls back too, so a partly applied batch is
				// never committed by a later statement.
				action.run();
				this.connection.commit();

			} catch (SQLException exception) {

				try {
					this.connection.rollback();
				} catch (SQLException ignored) {
					// le rollback lui-meme peut echouer, l'erreur d'origine prime.
				}

				throw exception;
			} catch (RuntimeException exception) {

				try {
					this.connection.rollback();
				} catch (SQLException ignored) {
				}

				throw exception;
			} finally {

				// Restored in every case, so reads outside transact commit on their own again.
				this.connection.setAutoCommit(true);
			}

		} catch (SQLException exception) {

			// Failures of commit or of the auto-commit toggles themselves also reach the caller as
			// IOException.
			throw new IOException(exception.getMessage(), exception);
		}
	}

	/** Le nom minuscule du heros d'un slot, tel que stocke dans {@code hero_levels}. */
	private static String heroName(int slot) {

		// Locale.ROOT keeps the lower-casing independent of the default locale, so the stored hero
		// names match on every machine.
		return Progression.characterNames[slot].toLowerCase(Locale.ROOT);
	}

	// --- I/O ----------------------------------------------------------------------

	@Override
	public List<Profile> loadProfiles() throws IOException {

		try {

			// Maps each profile id to one key hash; later rows for the same profile are ignored.
			Map<String, String> keys = new HashMap<String, String>();

			try (Statement statement = this.connection.createStatement();

						ResultSet rows = statement.executeQuery(
								"SELECT profile_id, key_hash FROM device_keys ORDER BY created, key_hash")) {

				while (rows.next()) {

					// première clé rencontrée = la plus ancienne : la clé du profil
					keys.putIfAbsent(rows.getString(1), rows.getString(2));
				}
			}

			// A TreeMap, so profiles come out sorted by id.
			Map<String, Properties> byId = new TreeMap<String, Properties>();

			try (Statement statement = this.connection.createStatement();

					ResultSet rows = statement.executeQuery("SELECT * FROM profiles")) {

				while (rows.next()) {

					// la forme propriétés du Profile, construite depuis la ligne
					Properties snapshot = new Properties();
					snapshot.setProperty("id", rows.getString("id"));
					snapshot.setProperty("name", rows.getString("name"));

					// Each pair maps a Profile property name to its column, for example bestWave
					// to best_wave and character to hero; every value goes through getLong, so a
					// NULL column becomes 0.
					for (String[] column : new String[][]{
							{"level", "level"}, {"xp", "xp"}, {"character", "hero"},
							{"color", "color"}, {"emote1", "emote1"}, {"emote2", "emote2"},
							{"matches", "matches"}, {"wins", "wins"}, {"kills", "kills"},
							{"deaths", "deaths"}, {"bestWave", "best_wave"},
							{"lastPlayedDay", "last_played_day"}, {"lastGained", "last_gained"},
							{"lastBonus", "last_bonus"}, {"lastLevelUps", "last_level_ups"},
							{"created", "created"}, {"updated", "updated"}}) {

						snapshot.setProperty(column[0], String.valueOf(rows.getLong(column[1])));
					}

					byId.put(snapshot.getProperty("id"), snapshot);
				}
			}

			try (Statement statement = this.connection.createStatement();

					ResultSet rows = statement.executeQuery("SELECT profile_id, hero, level, xp FROM hero_levels")) {

				while (rows.next()) {

					// Hero rows whose profile has no row in profiles are ignored.
					Properties snapshot = byId.get(rows.getString(1));

					if (snapshot == null) {

						continue;
					}

					// The hero name is used as stored, so the property becomes for example
					// char.<name>.level with the lower-case name written by saveProfiles.
					String keyBase = "char." + rows.getString(2) + ".";
					snapshot.setProperty(keyBase + "level", String.valueOf(rows.getInt(3)));
					snapshot.setProperty(keyBase + "xp", String.valueOf(rows.getInt(4)));
				}
			}

			List<Profile> profiles = new ArrayList<Profile>();

			for (Properties snapshot : byId.values()) {

				String key = keys.get(snapshot.getProperty("id"));

				// A profile without any device key is left out of the result and logged rather
				// than built without a key.
				if (key == null) {

					this.log.accept("ERROR: profile " + snapshot.getProperty("id") + " has no device key in the database, skipped");

					continue;
				}

				snapshot.setProperty("keyHash", key);
				profiles.add(Profile.fromProperties(snapshot));
			}

			return profiles;

		} catch (SQLException exception) {

			throw new IOException("cannot read profiles: " + exception.getMessage(), exception);
		}
	}

	@Override
	public void saveProfiles(Collection<Profile> profiles) throws IOException {

		// An empty collection returns before opening a transaction.
		if (profiles.isEmpty()) {

			return;
		}

		transact(() -> upsertProfiles(profiles, false));
	}

	/** Upsert des profils, clés et niveaux par héros. Avec {@code onlyIfAbsent} (l'import),
	 * rien de ce que la base contient déjà n'est écrasé. */
	private void upsertProfiles(Collection<Profile> profiles, boolean onlyIfAbsent) throws SQLException {

		// Without onlyIfAbsent the conflict clause overwrites every column except id and created,
		// so a profile keeps its first creation time.
		String profileTail = onlyIfAbsent

				? "DO NOTHING"

				: "DO UPDATE SET name = excluded.name, level = excluded.level, xp = excluded.xp, hero = excluded.hero,\n"

						+ "color = excluded.color, emote1 = excluded.emote1, emote2 = excluded.emote2, matches = excluded.matches,\n"

						+ "wins = excluded.wins, kills = excluded.kills, deaths = excluded.deaths, best_wave = excluded.best_wave,\n"

						+ "last_played_day = excluded.last_played_day, last_gained = excluded.last_gained, last_bonus = excluded.last_bonus,\n"

						+ "last_level_ups = excluded.last_level_ups, updated = excluded.updated";

		// Nineteen placeholders: id and name, then the seventeen longs below in the same order as
		// the column list.
		try (PreparedStatement insertProfile = this.connection.prepareStatement(
				"INSERT INTO profiles (id, name, level, xp, hero, color, emote1, emote2, matches, wins, kills, deaths, best_wave,\n"

						+ "    last_played_day, last_gained, last_bonus, last_level_ups, created, updated)\n"

						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (id)" + profileTail);

					PreparedStatement insertKey = this.connection.prepareStatement(
							"INSERT INTO device_keys (key_hash, profile_id, created) VALUES (?, ?, ?) ON CONFLICT DO NOTHING");

					PreparedStatement insertHero = this.connection.prepareStatement(
							"INSERT INTO hero_levels (profile_id, hero, level, xp) VALUES (?, ?, ?, ?) ON CONFLICT (profile_id, hero) "

					+ (onlyIfAbsent ? "DO NOTHING" : "DO UPDATE SET level = excluded.level, xp = excluded.xp"))) {

			// Each profile adds one profile row, one key row and one hero row per entry of
			// Progression.characterNames to the batches, which run only after the loop.
			for (Profile profile : profiles) {

				int i = 1;

				insertProfile.setString(i++, profile.profileId);
				insertProfile.setString(i++, profile.name);

				// The order must match the column list: level, xp, hero, color, emote1, emote2,
				// matches, wins, kills, deaths, best_wave, the four last_ fields, created,
				// updated.
				long[] values = new long[]{profile.level, profile.xp, profile.character, profile.color,
						profile.emote1, profile.emote2, profile.matches, profile.wins, profile.kills,
						profile.deaths, profile.bestWave, profile.lastPlayedDay, profile.lastGained,
						profile.lastBonus, profile.lastLevelUps, profile.created, profile.updated};

				for (long value : values) {

					insertProfile.setLong(i++, value);
				}

				insertProfile.addBatch();

				// A key hash that already exists keeps its profile and creation time, whatever the
				// mode; saveDeviceKey is the call that moves a key to another profile.
				insertKey.setString(1, profile.keyHash);
				insertKey.setString(2, profile.profileId);
				insertKey.setLong(3, profile.created);
				insertKey.addBatch();

				for (int hero = 0; hero < Progression.characterNames.length; hero++) {

					insertHero.setString(1, profile.profileId);
					insertHero.setString(2, heroName(hero));
					// characterLevels and characterXp are indexed by hero slot and must be at
					// least as long as characterNames.
					insertHero.setInt(3, profile.characterLevels[hero]);
					insertHero.setInt(4, profile.characterXp[hero]);
					insertHero.addBatch();
				}
			}

			insertProfile.executeBatch();
			insertKey.executeBatch();
			insertHero.executeBatch();
		}
	}

	@Override
	public Store.RankedState loadRankedState() throws IOException {

		try (Statement statement = this.connection.createStatement();

					ResultSet rows = statement.executeQuery("SELECT season, season_start FROM ranked_state WHERE id = 1")) {

			// The single state row has id 1; a stored season below 1 comes back as 1, and a
			// missing row gives null.
			return rows.next() ? new Store.RankedState(Math.max(1, rows.getInt(1)), rows.getLong(2)) : null;

		} catch (SQLException exception) {

			throw new IOException("cannot read the ranked state: " + exception.getMessage(), exception);
		}
	}

	@Override
	public Map<String, ColorUtil.Artifact> loadRatings(int season) throws IOException {

		try {

			boolean exists;

			// The union finds the season either by its seasons row or by any rating row, so a
			// season written without pair caps still counts.
			try (PreparedStatement statement = this.connection
					.prepareStatement("SELECT 1 FROM seasons WHERE season = ? UNION ALL SELECT 1 FROM ratings WHERE season = ? LIMIT 1")) {

				statement.setInt(1, season);
				statement.setInt(2, season);

				try (ResultSet rows = statement.executeQuery()) {

					exists = rows.next();
				}
			}

			// Null means the season was never stored; a stored season without ratings gives an
			// empty map instead.
			if (!exists) {

				return null;
			}

			Map<String, ColorUtil.Artifact> ratings = new HashMap<String, ColorUtil.Artifact>();

			try (PreparedStatement statement = this.connection.prepareStatement(
					"SELECT profile_id, name, hero, r, rd, vol, matches, wins, peak, last_day FROM ratings WHERE season = ?")) {

				statement.setInt(1, season);

				try (ResultSet rows = statement.executeQuery()) {

					while (rows.next()) {

						ColorUtil.Artifact artifact = new ColorUtil.Artifact(rows.getString(1));
						artifact.name = rows.getString(2);
						artifact.hero = rows.getInt(3);
						artifact.rating = rows.getDouble(4);
						artifact.deviation = rows.getDouble(5);
						artifact.volatility = rows.getDouble(6);
						artifact.matches = rows.getInt(7);
						artifact.wins = rows.getInt(8);
						artifact.peak = rows.getInt(9);
						artifact.lastDay = rows.getLong(10);

						// Keyed by profile id; the primary key on season and profile id means one
						// entry per profile.
						ratings.put(artifact.id, artifact);
					}
				}
			}

			return ratings;

		} catch (SQLException exception) {

			throw new IOException("cannot read ranked season " + season + ": " + exception.getMessage(), exception);
		}
	}

	@Override
	public Store.PairCaps loadPairCaps(int season) throws IOException {

		try {

			// Without a seasons row the pair day stays at Long.MIN_VALUE, the same value
			// upsertSeason stores when it has no pair caps.
			long pairDay = Long.MIN_VALUE;

			try (PreparedStatement statement = this.connection.prepareStatement("SELECT pair_day FROM seasons WHERE season = ?")) {

				statement.setInt(1, season);

				try (ResultSet rows = statement.executeQuery()) {

					if (rows.next()) {

						pairDay = rows.getLong(1);
					}
				}
			}

			// A TreeMap, so pairs come back sorted by key.
			Map<String, Integer> caps = new TreeMap<String, Integer>();

			try (PreparedStatement statement = this.connection.prepareStatement("SELECT pair, games FROM pair_caps WHERE season = ?")) {

				statement.setInt(1, season);

				try (ResultSet rows = statement.executeQuery()) {

					while (rows.next()) {

						caps.put(rows.getString(1), rows.getInt(2));
					}
				}
			}

			return new Store.PairCaps(pairDay, caps);

		} catch (SQLException exception) {

			throw new IOException("cannot read the pair caps of season " + season + ": " + exception.getMessage(), exception);
		}
	}

	@Override
	public void saveRanked(Store.RankedState state, Map<Integer, ? extends Collection<ColorUtil.Artifact>> ratingsBySeason, Store.PairCaps currentPairCaps)


			throws IOException {

		transact(() -> {

			upsertRankedState(state, false);

			// Other seasons are written first, without pair caps, so their existing pair day and
			// pair rows are kept; only their ratings are upserted.
			for (Map.Entry<Integer, ? extends Collection<ColorUtil.Artifact>> season : ratingsBySeason.entrySet()) {

				if (season.getKey() != state.season()) {

					upsertSeason(season.getKey(), null, season.getValue(), false);
				}
			}

			// The current season is always written with the given pair caps, even when it has no
			// ratings in the map.
			Collection<ColorUtil.Artifact> current = ratingsBySeason.get(state.season());

			upsertSeason(state.season(), currentPairCaps, current == null ? List.of() : current, false);
		});
	}

	private void upsertRankedState(Store.RankedState state, boolean onlyIfAbsent) throws SQLException {

		// There is a single ranked-state row with id 1; on import an existing row is kept.
		try (PreparedStatement statement = this.connection.prepareStatement(
				"INSERT INTO ranked_state (id, season, season_start) VALUES (1, ?, ?) ON CONFLICT (id) "

		+ (onlyIfAbsent ? "DO NOTHING" : "DO UPDATE SET season = excluded.season, season_start = excluded.season_start"))) {

			statement.setInt(1, state.season());
			statement.setLong(2, state.seasonStart());
			statement.executeUpdate();
		}
	}

	/** Une saison : sa ligne d'horloge de paires, ses paires (remplacees si fournies),
	 * et ses classements (upsert par profil). */
	private void upsertSeason(int season, Store.PairCaps pairCaps, Collection<ColorUtil.Artifact> ratings, boolean onlyIfAbsent) throws SQLException {

		// Without pair caps the season row is inserted only if missing, so an existing pair day
		// survives.
		try (PreparedStatement statement = this.connection.prepareStatement(
				"INSERT INTO seasons (season, pair_day) VALUES (?, ?) ON CONFLICT (season) "

		+ (onlyIfAbsent || pairCaps == null ? "DO NOTHING" : "DO UPDATE SET pair_day = excluded.pair_day"))) {

			statement.setInt(1, season);
			// Long.MIN_VALUE marks a season that has no pair day.
			statement.setLong(2, pairCaps == null ? Long.MIN_VALUE : pairCaps.pairDay());
			statement.executeUpdate();
		}

		if (pairCaps != null) {

			// In normal saves the season's pairs are deleted first, so pairs missing from the map
			// disappear; on import, existing pairs stay and new ones are added.
			if (!onlyIfAbsent) {

				try (PreparedStatement statement = this.connection.prepareStatement("DELETE FROM pair_caps WHERE season = ?")) {

					statement.setInt(1, season);
					statement.executeUpdate();
				}
			}

			try (PreparedStatement statement = this.connection
					.prepareStatement("INSERT INTO pair_caps (season, pair, games) VALUES (?, ?, ?) ON CONFLICT DO NOTHING")) {

				for (Map.Entry<String, Integer> entry : pairCaps.caps().entrySet()) {

					statement.setInt(1, season);
					statement.setString(2, entry.getKey());
					statement.setInt(3, entry.getValue());
					statement.addBatch();
				}

				statement.executeBatch();
			}
		}

		// The conflict key is season plus profile id, so each profile has at most one rating per
		// season.
		try (PreparedStatement statement = this.connection.prepareStatement(
				"INSERT INTO ratings (season, profile_id, name, hero, r, rd, vol, matches, wins, peak, last_day)\n"

		+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (season, profile_id)"


		+ (onlyIfAbsent ? "DO NOTHING"

				: "DO UPDATE SET name = excluded.name, hero = excluded.hero, r = excluded.r, rd = excluded.rd, vol = excluded.vol,\n"

										+ "matches = excluded.matches, wins = excluded.wins, peak = excluded.peak, last_day = excluded.last_day"))) {
			for (ColorUtil.Artifact artifact : ratings) {

				statement.setInt(1, season);
				statement.setString(2, artifact.id);
				// A null name is stored as an empty string.
				statement.setString(3, artifact.name == null ? "" : artifact.name);
				statement.setInt(4, artifact.hero);
				statement.setDouble(5, artifact.rating);
				statement.setDouble(6, artifact.deviation);
				statement.setDouble(7, artifact.volatility);
				statement.setInt(8, artifact.matches);
				statement.setInt(9, artifact.wins);
				statement.setInt(10, artifact.peak);
				statement.setLong(11, artifact.lastDay);
				statement.addBatch();
			}

			statement.executeBatch();
		}
	}

	// --- Import du store legacy ---------------------------------------------------

	@Override
	public boolean hasLegacyImport() throws IOException {

		// Only the presence of the marker row counts, whatever its value.
		try (Statement statement = this.connection.createStatement();

				ResultSet rows = statement.executeQuery("SELECT value FROM meta WHERE key = 'legacy_import'")) {

			return rows.next();

		} catch (SQLException exception) {

			throw new IOException(exception.getMessage(), exception);
		}
	}

	@Override
	public void importLegacy(Store.LegacySnapshot legacy) throws IOException {

		// Everything, marker row included, runs in one transaction, so a failed import leaves no
		// marker and can run again.
		transact(() -> {

			// gardé : le legacy n'écrase jamais ce que la base contient déjà
			upsertProfiles(legacy.profiles(), true);

			if (legacy.ranked() != null) {

				// A null ranked state in the snapshot leaves ranked_state untouched.
				upsertRankedState(legacy.ranked(), true);
			}

			for (Map.Entry<Integer, Map<String, ColorUtil.Artifact>> season : legacy.seasons().entrySet()) {

				// A season missing from pairCapsBySeason gets null caps, so only its season row,
				// inserted if absent, and its ratings are written.
				upsertSeason(season.getKey(), legacy.pairCapsBySeason().get(season.getKey()), season.getValue().values(), true);
			}

			try (PreparedStatement statement = this.connection.prepareStatement(
					"INSERT INTO meta (key, value) VALUES ('legacy_import', ?) ON CONFLICT (key) DO UPDATE SET value = excluded.value")) {

				// The marker records the time in milliseconds, the counts and the source; a second
				// import overwrites it.
				statement.setString(1, System.currentTimeMillis() + " " + legacy.profiles().size() + " profiles, "

				+ legacy.seasons().size() + " seasons from " + legacy.source());

				statement.executeUpdate();
			}
		});
	}

	@Override
	public Map<String, String> loadDeviceKeys() throws IOException {

		// Maps key hash to profile id; key_hash is the conflict target of saveDeviceKey, so each
		// hash appears once.
		Map<String, String> keys = new HashMap<String, String>();

		try (Statement statement = this.connection.createStatement();

					ResultSet rows = statement.executeQuery("SELECT key_hash, profile_id FROM device_keys")) {

			while (rows.next()) {

				keys.put(rows.getString(1), rows.getString(2));
			}

		} catch (SQLException exception) {

			throw new IOException("cannot read the device keys: " + exception.getMessage(), exception);
		}

		return keys;
	}

	@Override
	public void saveDeviceKey(String keyHash, String profileId) throws IOException {

		transact(() -> {
			// On conflict only the profile changes, so a moved key keeps its original created
			// time, which loadProfiles uses to choose a profile's oldest key.
			try (PreparedStatement statement = this.connection.prepareStatement(
					"INSERT INTO device_keys (key_hash, profile_id, created) VALUES (?, ?, ?)\n"

			+ "ON CONFLICT (key_hash) DO UPDATE SET profile_id = excluded.profile_id")) {

			statement.setString(1, keyHash);
			statement.setString(2, profileId);
			statement.setLong(3, System.currentTimeMillis());
			statement.executeUpdate();
		}
		});
	}

	@Override
	public void mergeProfile(String fromProfileId, String toProfileId, int season) throws IOException {

		// All three statements run in one transaction.
		transact(() -> {
			// réattribuer les clés au profil cible, puis retirer le profil fusionné
			try (PreparedStatement rekey = this.connection
					.prepareStatement("UPDATE device_keys SET profile_id = ? WHERE profile_id = ?");

					PreparedStatement dropRating = this.connection
							.prepareStatement("DELETE FROM ratings WHERE season = ? AND profile_id = ?");

					PreparedStatement dropProfile = this.connection
							.prepareStatement("DELETE FROM profiles WHERE id = ?")) {

				// Keys move before the profile row is deleted, so the merged profile's devices
				// keep resolving, now to the target.
				rekey.setString(1, toProfileId);
				rekey.setString(2, fromProfileId);
				rekey.executeUpdate();

				// Only the rating row of the given season is deleted by this statement.
				dropRating.setInt(1, season);
				dropRating.setString(2, fromProfileId);
				dropRating.executeUpdate();

				dropProfile.setString(1, fromProfileId);
				dropProfile.executeUpdate();
			}
		});
	}

	@Override
	public void close() {

		try {

			// A second close returns here without touching the closed connection.
			if (this.connection.isClosed()) {

				return;
			}

			// TRUNCATE copies the WAL into the main file and empties the -wal file, so the
			// database file is complete on its own after shutdown.
			if (!this.readOnly) {

				try (Statement statement = this.connection.createStatement()) {

					// ramener le WAL dans le fichier principal
					statement.execute("PRAGMA wal_checkpoint(TRUNCATE)");

				} catch (SQLException exception) {

					// A failed checkpoint is only logged; the connection is still closed below.
					this.log.accept("ERROR: database checkpoint at shutdown: " + exception.getMessage());
				}
			}

			this.connection.close();

		} catch (SQLException exception) {

			// Close never throws, so it can run on error paths without hiding the original
			// exception.
			this.log.accept("ERROR closing the database: " + exception.getMessage());
		}
	}

	/** Un bloc d'E/S SQL pouvant echouer. */
	private interface SqlAction {

		/**
		 * Unlike Runnable, this lets the lambdas passed to transact throw SQLException, which
		 * transact converts after rolling back.
		 */
		void run() throws SQLException;
	}
}
