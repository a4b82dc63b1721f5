package org.example.portal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the mail server (SMTP) that sends the portal's password-reset and verify mails.
 * Instead of going out, each mail is written as an .eml file (headers, blank line, UTF-8 text)
 * into the folder given by --mail-dir, where a user can open it and follow its link. Without a
 * folder, mail is off.
 */
final class Mail {
    private final Path folder;
    private final AtomicInteger sent = new AtomicInteger();

    Mail(Path folder) { this.folder = folder; }

    boolean isEnabled() { return folder != null; }

    /** Files the mail; false when mail is off or the file cannot be written. */
    boolean send(String to, String subject, String body) {
        if (folder == null) return false;
        String name = System.currentTimeMillis() + "-" + sent.incrementAndGet() + "-"
                + to.replaceAll("[^A-Za-z0-9@._-]", "_") + ".eml";
        String text = "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()) + "\n"
                + "To: " + to + "\nSubject: " + subject + "\n"
                + "Content-Type: text/plain; charset=UTF-8\n\n" + body;
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(name), text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
