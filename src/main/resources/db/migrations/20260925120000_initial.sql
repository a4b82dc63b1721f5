CREATE TABLE profiles (
    id TEXT PRIMARY KEY, name TEXT NOT NULL, level INTEGER NOT NULL, xp INTEGER NOT NULL,
    hero INTEGER NOT NULL, color INTEGER NOT NULL, emote1 INTEGER NOT NULL, emote2 INTEGER NOT NULL,
    matches INTEGER NOT NULL, wins INTEGER NOT NULL, kills INTEGER NOT NULL, deaths INTEGER NOT NULL,
    best_wave INTEGER NOT NULL, last_played_day INTEGER NOT NULL, last_gained INTEGER NOT NULL,
    last_bonus INTEGER NOT NULL, last_level_ups INTEGER NOT NULL, created INTEGER NOT NULL,
    updated INTEGER NOT NULL);
CREATE TABLE device_keys (
    key_hash TEXT PRIMARY KEY, profile_id TEXT NOT NULL REFERENCES profiles (id), created INTEGER NOT NULL);
CREATE INDEX device_keys_profile ON device_keys (profile_id);
CREATE TABLE hero_levels (
    profile_id TEXT NOT NULL REFERENCES profiles (id) ON DELETE CASCADE, hero TEXT NOT NULL,
    level INTEGER NOT NULL, xp INTEGER NOT NULL, PRIMARY KEY (profile_id, hero));
CREATE TABLE ranked_state (id INTEGER PRIMARY KEY CHECK (id = 1), season INTEGER NOT NULL,
    season_start INTEGER NOT NULL);
CREATE TABLE seasons (season INTEGER PRIMARY KEY, pair_day INTEGER NOT NULL);
CREATE TABLE pair_caps (season INTEGER NOT NULL, pair TEXT NOT NULL, games INTEGER NOT NULL,
    PRIMARY KEY (season, pair));
CREATE TABLE ratings (
    season INTEGER NOT NULL, profile_id TEXT NOT NULL, name TEXT NOT NULL, hero INTEGER NOT NULL,
    r REAL NOT NULL, rd REAL NOT NULL, vol REAL NOT NULL, matches INTEGER NOT NULL, wins INTEGER NOT NULL,
    peak INTEGER NOT NULL, last_day INTEGER NOT NULL, PRIMARY KEY (season, profile_id));
CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL);
