package org.example.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's own database migrations, oldest first: the SQL files of {@code db/migrations} on
 * the class path (the folder Atlas applies where it manages the file); each version is the
 * file's timestamp.
 */
final class Schema {
    /** A migration: its name, its SQL, and its version ({@code currentEpochDay}, a yyyyMMddHHmmss stamp). */
    record Migration(String name, String script, long currentEpochDay) {}

    private static final List<String> NAMES = List.of("20260925120000_initial");

    private Schema() {}

    static List<Migration> migrations() {
        List<Migration> migrations = new ArrayList<>();
        for (String name : NAMES) {
            try (InputStream in = Schema.class.getResourceAsStream("/db/migrations/" + name + ".sql")) {
                if (in == null) throw new IllegalStateException("migration " + name + " is missing from the build");
                migrations.add(new Migration(name, new String(in.readAllBytes(), StandardCharsets.UTF_8),
                        Long.parseLong(name.substring(0, name.indexOf('_')))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return migrations;
    }

    /** The statements of a script, split at the semicolons that end them. */
    static List<String> statementsOf(String script) {
        List<String> statements = new ArrayList<>();
        for (String statement : script.split(";")) {
            if (!statement.isBlank()) statements.add(statement.trim());
        }
        return statements;
    }
}
