/*
 * Holds every user-facing site text in two parallel lookup tables, one German and one English,
 * filled once when the class is first initialized. Each static block passes key, German and
 * English triples to addTranslation, which writes both texts under the same key, so after
 * initialization the two maps have identical key sets. Keys are dotted and grouped by page or
 * purpose. Some values are format patterns with %s or %d placeholders, and two are whole mail
 * bodies. Nothing here picks a language or fills a placeholder; the maps are exposed as
 * package-level fields for that.
 */
package org.example.portal;

import java.util.HashMap;
import java.util.Map;

/** German and English site texts, both maps keyed by the same text key. */
final class Translations {
    /**
     * No instances are needed, because all state lives in the two static maps below.
     */
    private Translations() {}

    /**
     * Field initializers and static blocks run in source order, so these maps must stay declared
     * above the static blocks. If they were moved below, the first addTranslation call would meet
     * a null map and class initialization would fail with ExceptionInInitializerError. The final
     * modifier fixes the reference, not the map contents.
     */
    static final Map<String, String> germanTexts = new HashMap<>();
    /**
     * Same keys as germanTexts, with English values. HashMap.get returns null for a key that was
     * never added, and nothing here supplies a fallback, so every new key needs a text in both
     * languages.
     */
    static final Map<String, String> englishTexts = new HashMap<>();

    /**
     * This is the only place the shown code writes to the maps, which is what keeps them in step.
     * Calling it again with a key already present silently replaces both earlier values, so the
     * later call wins. For example, adding "nav.home" twice leaves only the second German and
     * English pair.
     */
    private static void addTranslation(String key, String german, String english) {
        germanTexts.put(key, german);
        englishTexts.put(key, english);
    }

    // Navigation and page metadata.
    static {
        // Each static block runs once, top to bottom, during class initialization. The blocks are
        // split only by topic. Their order would matter only if a key were repeated across them.
        addTranslation("nav.home", "Start", "Home");
        // Entries whose two texts are identical are still added to both maps, so an English lookup
        // finds them instead of null.
        addTranslation("nav.download", "Download", "Download");
        addTranslation("nav.leaderboard", "Rangliste", "Leaderboard");
        addTranslation("nav.changelog", "Neuigkeiten", "What's new");
        addTranslation("nav.account", "Konto", "Account");
        addTranslation("meta.description", "Cragnarok: nordischer Voxel-Arena-Shooter mit zerstörbarer Welt, Kampagne, Koop und PvP. Kostenlos für Windows.", "Cragnarok: a Norse voxel arena shooter with a destructible world, a campaign, co-op and PvP. Free for Windows.");
    }

    // The landing page.
    static {
        // The wave count here is a plain literal. So are the other numbers in these texts: 5
        // placement matches, 8 password characters, 2 to 16 name characters and the server port.
        // Nothing ties them to any setting, so changing a rule means editing both languages by
        // hand.
        addTranslation("home.tag", "Ein nordischer Arena-Shooter aus Voxeln. Du schlägst als Held in Midgard ein, hältst 20 Wellen gegen Draugr, Riesen und Götterbestien und reißt dabei die halbe Karte ab.", "A Norse arena shooter made of voxels. You land in Midgard as a hero, hold out for 20 waves against draugr, giants and god-beasts, and take half the map apart while you do.");
        addTranslation("home.download", "Für Windows herunterladen", "Download for Windows");
        addTranslation("home.download.none", "Der erste Download kommt bald.", "The first download is coming soon.");
        addTranslation("home.zip", "oder als Zip ohne Installation", "or as a zip without installing");
        addTranslation("home.features", "Was dich erwartet", "What you get");
        addTranslation("home.f1.t", "Kampagne der Neun Welten", "Campaign of the Nine Worlds");
        addTranslation("home.f1", "Jede Mission ist eine Arena mit 20 Wellen und einem Boss am Ende. Allein oder mit Freunden im Koop.", "Every mission is an arena with 20 waves and a boss at the end. Alone, or with friends in co-op.");
        addTranslation("home.f2.t", "Alles geht kaputt", "Everything breaks");
        addTranslation("home.f2", "Türme kippen, Holz brennt, Odins Griff reißt Felsen aus dem Boden und wirft sie zurück.", "Towers topple, wood burns, and Odin's Grip tears rocks out of the ground and throws them back.");
        addTranslation("home.f3.t", "PvP mit Freunden", "PvP with friends");
        addTranslation("home.f3", "Capture the Flag, Gun Game, Belagerung und mehr. Lobbys, Ranked und Bots, ohne Portfreigabe.", "Capture the flag, gun game, siege and more. Lobbies, ranked and bots, no port forwarding needed.");
        addTranslation("home.shots", "Bilder", "Screenshots");
        addTranslation("home.top", "Rangliste", "Leaderboard");
        addTranslation("home.news", "Zuletzt", "Latest");
        addTranslation("home.more", "Alle Neuigkeiten", "All changes");
        addTranslation("home.board.more", "Ganze Rangliste", "Full leaderboard");
    }

    // The download page.
    static {
        addTranslation("dl.title", "Download", "Download");
        // Under java.util.Formatter, %s accepts any argument and inserts its string form in both
        // languages.
        addTranslation("dl.version", "Version %s", "Version %s");
        addTranslation("dl.installer", "Installationsprogramm", "Installer");
        addTranslation("dl.installer.note", "Installiert das Spiel mit dem Launcher, der Updates selbst lädt.", "Installs the game with the launcher, which fetches updates on its own.");
        addTranslation("dl.zip", "Zip-Archiv", "Zip archive");
        addTranslation("dl.zip.note", "Entpacken und Cragnarok.exe starten. Java ist schon dabei.", "Unzip and start Cragnarok.exe. Java is included.");
        addTranslation("dl.launcher", "Nur der Launcher", "Launcher only");
        addTranslation("dl.launcher.note", "Lädt das Spiel beim ersten Start herunter und hält es aktuell.", "Downloads the game on first start and keeps it up to date.");
        addTranslation("dl.checksum", "SHA-256", "SHA-256");
        addTranslation("dl.req", "Voraussetzungen", "Requirements");
        addTranslation("dl.req.text", "Windows 10 oder 11 (64 Bit), eine Grafikkarte mit OpenGL 3.3, Maus und Tastatur oder ein Gamepad. Online spielen braucht keine Portfreigabe.", "Windows 10 or 11 (64-bit), a graphics card with OpenGL 3.3, mouse and keyboard or a gamepad. Playing online needs no port forwarding.");
        addTranslation("dl.none", "Noch ist hier nichts hochgeladen. Schau bald wieder vorbei.", "Nothing has been uploaded here yet. Check back soon.");
        addTranslation("dl.server", "Eigener Lobby-Server", "Your own lobby server");
        addTranslation("dl.server.text", "Im Zip liegt Cragnarok-Server.bat. Doppelklick startet einen Lobby-Server auf Port 27016 für dich und deine Freunde.", "The zip contains Cragnarok-Server.bat. Double-click it to run a lobby server on port 27016 for you and your friends.");
    }

    // The leaderboard page and its rank names.
    static {
        addTranslation("lb.title", "Rangliste", "Leaderboard");
        addTranslation("lb.ranked", "Ranked", "Ranked");
        // lb.xp and lb.level hold the same words but are separate keys, so either can be reworded
        // without touching the other.
        addTranslation("lb.xp", "Stufe", "Level");
        addTranslation("lb.campaign", "Kampagne", "Campaign");
        // Under java.util.Formatter, %d accepts only integral arguments. A season of 3 gives
        // "Saison 3" or "Season 3", while a String argument would throw
        // IllegalFormatConversionException.
        addTranslation("lb.season", "Saison %d", "Season %d");
        addTranslation("lb.rank", "Platz", "Rank");
        addTranslation("lb.name", "Name", "Name");
        addTranslation("lb.rating", "Wertung", "Rating");
        addTranslation("lb.tier", "Rang", "Tier");
        addTranslation("lb.level", "Stufe", "Level");
        addTranslation("lb.wave", "Beste Welle", "Best wave");
        // This ranked empty text mentions the placement threshold. lb.empty.other is the same
        // sentence without it.
        addTranslation("lb.empty", "Hier steht noch niemand. Nach 5 Ranked-Spielen bist du drin.", "Nobody here yet. Play 5 ranked matches to show up.");
        addTranslation("lb.empty.other", "Hier steht noch niemand.", "Nobody here yet.");
        addTranslation("lb.test", "Test", "Test");
        addTranslation("lb.note.ranked", "Glicko-2-Wertung aus Ranked-Lobbys. Wer 5 Platzierungsspiele hat, erscheint hier.", "Glicko-2 rating from ranked lobbies. You show up after 5 placement matches.");
        addTranslation("lb.note.xp", "Profilstufe aus allen Online-Matches.", "Profile level from all online matches.");
        addTranslation("lb.note.campaign", "Die höchste Welle, die jemand online erreicht hat.", "The highest wave anyone reached online.");
        addTranslation("lb.prev", "Zurück", "Previous");
        addTranslation("lb.next", "Weiter", "Next");

        // The rank.* keys name rating tiers, with rank.unranked shown as a placement label rather
        // than a tier. Two tier names differ between the languages only in spelling.
        addTranslation("rank.unranked", "Platzierung", "Placement");
        addTranslation("rank.thrall", "Thrall", "Thrall");
        addTranslation("rank.karl", "Karl", "Karl");
        addTranslation("rank.jarl", "Jarl", "Jarl");
        addTranslation("rank.einherjer", "Einherjer", "Einherjar");
        addTranslation("rank.valkyrie", "Walküre", "Valkyrie");
        addTranslation("rank.valhalla", "Walhalla", "Valhalla");
    }

    // The changelog page.
    static {
        addTranslation("cl.title", "Neuigkeiten", "What's new");
        addTranslation("cl.intro", "Was sich von Version zu Version geändert hat.", "What changed from version to version.");
        addTranslation("cl.de.only", "Nur auf Deutsch", "German only");
    }

    // The account page.
    static {
        addTranslation("acc.title", "Konto", "Account");
        addTranslation("acc.login", "Anmelden", "Sign in");
        addTranslation("acc.register", "Konto anlegen", "Create account");
        addTranslation("acc.login.field", "Name oder E-Mail", "Name or e-mail");
        addTranslation("acc.email", "E-Mail", "E-mail");
        addTranslation("acc.name", "Spielername", "Player name");
        addTranslation("acc.password", "Passwort", "Password");
        addTranslation("acc.password.new", "Neues Passwort", "New password");
        addTranslation("acc.password.old", "Aktuelles Passwort", "Current password");
        addTranslation("acc.password.hint", "Mindestens 8 Zeichen.", "At least 8 characters.");
        addTranslation("acc.forgot", "Passwort vergessen?", "Forgot your password?");
        addTranslation("acc.forgot.title", "Passwort zurücksetzen", "Reset your password");
        // The one-hour link lifetime stated here also appears in mail.reset.body. Both are
        // literals, so a change to one should be mirrored in the other and in both languages.
        addTranslation("acc.forgot.text", "Gib deine E-Mail-Adresse ein. Wenn es dazu ein Konto gibt, schicken wir dir einen Link, der eine Stunde gilt.", "Enter your e-mail address. If there is an account for it, we send you a link that works for one hour.");
        addTranslation("acc.forgot.send", "Link schicken", "Send link");
        addTranslation("acc.forgot.sent", "Wenn es ein Konto mit dieser Adresse gibt, ist der Link unterwegs. Schau auch im Spam-Ordner nach.", "If an account uses that address, the link is on its way. Check your spam folder too.");
        addTranslation("acc.why", "Mit einem Konto spielst du auf jedem PC mit demselben Profil, stehst mit deinem Namen in der Rangliste und kannst dein Passwort zurücksetzen. Ohne Konto spielst du wie bisher mit dem Profil dieses PCs.", "With an account you play with the same profile on any PC, appear under your name on the leaderboard, and can reset your password. Without one you keep playing with this PC's profile as before.");
        addTranslation("acc.logout", "Abmelden", "Sign out");
        addTranslation("acc.profile", "Profil", "Profile");
        addTranslation("acc.level", "Stufe %d", "Level %d");
        // The two %d placeholders are filled in argument order. With 40 and 100, the English text
        // reads "40 of 100 XP to the next level". Both languages keep the same order, so one
        // argument list serves either map.
        addTranslation("acc.xp", "%d von %d EP bis zur nächsten Stufe", "%d of %d XP to the next level");
        addTranslation("acc.heroes", "Helden", "Heroes");
        addTranslation("acc.stats", "Statistik", "Stats");
        addTranslation("acc.matches", "Matches", "Matches");
        addTranslation("acc.wins", "Siege", "Wins");
        addTranslation("acc.kills", "Kills", "Kills");
        addTranslation("acc.deaths", "Tode", "Deaths");
        addTranslation("acc.bestwave", "Beste Welle", "Best wave");
        // This mixes a fixed word with a %d season number, in the same pattern style as lb.season.
        addTranslation("acc.ranked", "Ranked, Saison %d", "Ranked, season %d");
        addTranslation("acc.noprofile", "Noch kein Spielprofil verknüpft.", "No game profile linked yet.");
        addTranslation("acc.link.title", "Profil dieses PCs übernehmen", "Bring over this PC's profile");
        addTranslation("acc.link.text", "Starte das Spiel über den Launcher, während du hier angemeldet bist. Beim ersten Start wird das Profil dieses PCs mit deinem Konto verbunden: Stufe, EP, Helden und Ranked-Wertung kommen mit. Hat dein Konto schon ein Profil, werden EP und Statistik addiert.", "Start the game through the launcher while you are signed in. On the first start this PC's profile is joined to your account: level, XP, heroes and ranked rating come along. If your account already has a profile, XP and stats are added up.");
        addTranslation("acc.settings", "Einstellungen", "Settings");
        addTranslation("acc.rename", "Name ändern", "Change name");
        addTranslation("acc.changepw", "Passwort ändern", "Change password");
        addTranslation("acc.save", "Speichern", "Save");
        addTranslation("acc.saved", "Gespeichert.", "Saved.");
        addTranslation("acc.verify.pending", "Deine E-Mail-Adresse ist noch nicht bestätigt.", "Your e-mail address is not confirmed yet.");
        addTranslation("acc.verify.resend", "Link noch einmal schicken", "Send the link again");
        addTranslation("acc.verify.sent", "Link verschickt.", "Link sent.");
        addTranslation("acc.delete", "Konto löschen", "Delete account");
        addTranslation("acc.delete.text", "Löscht das Konto und alle Anmeldungen. Dein Spielprofil bleibt auf deinen PCs erhalten.", "Deletes the account and all sign-ins. Your game profile stays on your PCs.");
        addTranslation("acc.delete.confirm", "Endgültig löschen", "Delete for good");
        addTranslation("acc.test", "Testkonto", "Test account");
        addTranslation("acc.admin", "Admin", "Admin");
        addTranslation("acc.online", "gerade online", "online now");
        // %s takes whatever string form the join date is given. Its formatting is not decided
        // here, so it looks the same in both languages.
        addTranslation("acc.since", "Dabei seit %s", "Member since %s");
    }

    // The password reset and verification targets of the mails.
    static {
        addTranslation("reset.title", "Neues Passwort", "New password");
        addTranslation("reset.done", "Dein Passwort ist geändert. Du kannst dich jetzt anmelden.", "Your password is changed. You can sign in now.");
        addTranslation("reset.missing", "Dieser Link ist unvollständig. Fordere auf der Konto-Seite einen neuen an.", "This link is incomplete. Ask for a new one on the account page.");

        addTranslation("verify.title", "E-Mail bestätigen", "Confirm e-mail");
        addTranslation("verify.done", "Danke, deine Adresse ist bestätigt.", "Thanks, your address is confirmed.");
        // This file contains non-ASCII characters: umlauts, ß and the ellipsis here. It has to be
        // compiled as UTF-8 for these texts to come through intact.
        addTranslation("verify.working", "Einen Moment …", "One moment …");
    }

    // The error pages and the footer.
    static {
        // The err.* keys for error pages carry the HTTP status number, here 404, 429 and 500.
        // err.back and err.noscript share the block without a status.
        addTranslation("err.404", "Diese Seite gibt es nicht.", "This page does not exist.");
        addTranslation("err.429", "Zu viele Anfragen. Warte kurz und versuch es dann noch einmal.", "Too many requests. Wait a moment, then try again.");
        addTranslation("err.500", "Da ist etwas schiefgegangen.", "Something went wrong.");
        addTranslation("err.back", "Zur Startseite", "Back to the start page");
        addTranslation("err.noscript", "Für die Kontoseite braucht dein Browser JavaScript.", "The account page needs JavaScript in your browser.");
        addTranslation("footer.text", "Cragnarok von Runestone Studio. Diese Seite setzt keine Tracker und lädt nichts von fremden Servern.", "Cragnarok by Runestone Studio. This site uses no trackers and loads nothing from other servers.");
    }

    // The error codes of the API, as text that fits here.
    static {
        // The part after "e." is an error code. A lookup for a code with no entry returns null
        // rather than the e.other text.
        addTranslation("e.wrong_login", "Name, Adresse oder Passwort stimmen nicht.", "Wrong name, address or password.");
        addTranslation("e.rate_limited", "Zu viele Versuche. Warte ein paar Minuten.", "Too many tries. Wait a few minutes.");
        addTranslation("e.bad_email", "Das sieht nicht nach einer E-Mail-Adresse aus.", "That does not look like an e-mail address.");
        // The allowed punctuation is written as separate characters divided by spaces. It is text
        // only and is not used to check names here.
        addTranslation("e.bad_name", "Namen haben 2 bis 16 Zeichen: Buchstaben, Ziffern, Leerzeichen, _ - .", "Names have 2 to 16 characters: letters, digits, spaces, _ - .");
        addTranslation("e.name_taken", "Diesen Namen hat schon jemand.", "Someone already has that name.");
        // This is the longest error text. It tells the user to finish with a different name and
        // then link the PC so the profile's name carries over.
        addTranslation("e.name_taken_profile", "Diesen Namen trägt schon ein Spielprofil. Ist es deins? Dann leg das Konto mit einem anderen Namen an und verbinde danach deinen PC: Das Konto übernimmt das Profil samt Namen.", "A game profile already has that name. Is it yours? Then create the account with another name and link your PC afterwards: the account takes over the profile and its name.");
        addTranslation("e.email_taken", "Mit dieser Adresse gibt es schon ein Konto.", "There is already an account with that address.");
        addTranslation("e.weak_password", "Das Passwort ist zu kurz oder zu leicht zu erraten.", "That password is too short or too easy to guess.");
        addTranslation("e.long_password", "Das Passwort ist zu lang.", "That password is too long.");
        addTranslation("e.bad_token", "Der Link ist ungültig oder abgelaufen. Fordere einen neuen an.", "The link is invalid or has expired. Ask for a new one.");
        addTranslation("e.wrong_password", "Das aktuelle Passwort stimmt nicht.", "The current password is wrong.");
        addTranslation("e.unauthorized", "Bitte melde dich an.", "Please sign in.");
        addTranslation("e.network", "Keine Verbindung zum Server.", "Cannot reach the server.");
        addTranslation("e.other", "Das hat nicht geklappt.", "That did not work.");
    }

    // The mail texts; each body takes %s for the user and %s for the link.
    static {
        addTranslation("mail.reset.subject", "Cragnarok: neues Passwort", "Cragnarok: new password");
        // The text block starts at column zero and its closing quotes sit on their own line. So no
        // indentation is stripped, the body ends with a newline, and line breaks come out as \n
        // whatever the source file uses. The user comes first and the link second in both
        // languages; swapping the arguments would put the link in the greeting.
        addTranslation("mail.reset.body", """
Hallo %s,

jemand (hoffentlich du) möchte das Passwort deines Cragnarok-Kontos zurücksetzen. Über diesen Link legst du ein neues fest:

%s

Der Link gilt eine Stunde und nur einmal. Wenn du das nicht warst, ignorier diese Mail einfach; dein Passwort bleibt, wie es ist.

Runestone Studio
""",
                """
Hi %s,

someone (hopefully you) asked to reset the password of your Cragnarok account. Use this link to set a new one:

%s

The link works once, for one hour. If this wasn't you, just ignore this mail; your password stays as it is.

Runestone Studio
""");
        // Subjects are separate keys from bodies and contain no placeholders, so they need no
        // arguments.
        addTranslation("mail.verify.subject", "Cragnarok: E-Mail bestätigen", "Cragnarok: confirm your e-mail");
        // This has the same two-placeholder shape as mail.reset.body, so both mails can be filled
        // with the same user and link argument pair in either language.
        addTranslation("mail.verify.body", """
Hallo %s,

bitte bestätige deine Adresse für dein Cragnarok-Konto:

%s

Damit kannst du dein Passwort später zurücksetzen, falls du es vergisst.

Runestone Studio
""",
                """
Hi %s,

please confirm the address of your Cragnarok account:

%s

That way you can reset your password later if you forget it.

Runestone Studio
""");
    }

}
