/*
 * End-to-end tests that start the plugin in a TestServer on a fresh temporary root and feed it
 * console lines such as join, say, act, dialog, tab, op and quit. Each test then waits for the
 * expected printed lines in order. Steps chain because send and expect return the server. Each
 * expect searches only past the text the previous one matched, so a repeated line must appear once
 * for each time it is listed. Some tests read the SQLite file directly through db. A few open a
 * second server on the same root to show that config, bans or the spawn survive a restart.
 */
package dev.klick.klogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.klick.klogin.util.MessageUtil;
import dev.klick.klogin.util.PasswordUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job in JOBS.md, run through the stand-in server's console lines.
 */
class JobsTest {

    /**
     * Suffix that joins a table to players on uuid and filters by username; for example "SELECT ip
     * FROM sessions" + PLAYER_DB with "Alice" gives Alice's session IP.
     */
    private static final String PLAYER_DB = " JOIN players USING (uuid) WHERE username = ?";

    /**
     * JUnit gives each test method its own directory, so every test starts with no config.yml,
     * lang.yml or klogin.db.
     */
    @TempDir
    Path root;

    /**
     * Leaves the player registered and authenticated, and waits for the confirmation so later
     * lines do not race the registration.
     */
    static TestServer register(TestServer server, String name, String ip) throws InterruptedException {
        return server.send("join " + name + " " + ip, "say " + name + " /register Secret12 Secret12")
            .expect("[" + name + " chat] kLogin » You are registered and logged in.");
    }

    /**
     * Does not wait; the caller's next expect does. Rejoining from the session's IP resumes the
     * session, while another IP locks the player.
     */
    static TestServer rejoin(TestServer server, String name, String ip) {
        return server.send("quit " + name, "join " + name + " " + ip);
    }

    @Test
    void startWritesFilesRegistersCommandsAndStops() throws Exception {
        Path folder = root.resolve("plugins/kLogin");
        // The config is written before start, so the assertion below shows the plugin leaves an
        // existing config.yml as it is.
        try (TestServer server = new TestServer(root, "auth-timeout-seconds: 9\n")) {
            server.send("console klogin", "console login").expect("Enabling kLogin",
                "[CONSOLE] kLogin » Usage: /klogin", "[CONSOLE] This command can only be used by players.");
            // Closed here so the disable message can be awaited; the try block then closes it once
            // more.
            server.close();
            server.expect("Disabling kLogin");
        }
        assertEquals("auth-timeout-seconds: 9\n", Files.readString(folder.resolve("config.yml")));
        assertTrue(Files.exists(folder.resolve("lang.yml")));
        assertTrue(Files.exists(folder.resolve("klogin.db")));
    }

    @Test
    void joinLocksNewcomersAndResumesSessionsFromTheSameIp() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            // A newcomer with no config gets the full lock in this order, with the default
            // 60-second countdown.
            server.send("join Alice 127.0.1.1").expect("[Alice effect] +BLINDNESS", "[Alice walk speed] 0.0",
                "[Alice fly speed] 0.0", "[Alice inventory] closed", "[Alice dialog] kLogin — Register",
                "[Alice actionbar] ⏳ Authenticate within 60s");
            server.send("say Alice /register Secret12 Secret12").expect("You are registered and logged in.");
            rejoin(server, "Alice", "127.0.1.1").expect("[Alice chat] kLogin » Welcome back, your session was resumed.");
            // Same account from another IP: no session applies, so the player is locked again and
            // gets the login dialog, not the register one.
            rejoin(server, "Alice", "127.0.1.2").expect("[Alice effect] +BLINDNESS", "[Alice dialog] kLogin | Enter");
        }
    }

    @Test
    void registerChecksArgumentsAndPolicyThenStoresHashSessionAndIp() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            server.send("join Alice 127.0.1.1", "say Alice /register Secret12", "say Alice /register Secret12 Other123",
                "say Alice /register abc abc", "say Alice /register Secret12 Secret12");
            // One line each for a missing argument, a mismatch and a too-short password; the
            // fourth attempt succeeds and removes the blindness.
            server.expect("Usage: /register", "The passwords do not match.", "at least 6 characters",
                "[Alice effect] -BLINDNESS", "You are registered and logged in.");
            server.send("say Alice /register x y").expect("You are already registered");
            assertTrue(server.db("SELECT password_hash FROM players WHERE username = ?", "Alice").startsWith("$2a$12$"));
            // Registration both saves a session and records the join IP for alt lookups.
            assertEquals("127.0.1.1", server.db("SELECT ip FROM sessions" + PLAYER_DB, "Alice"));
            assertEquals("127.0.1.1", server.db("SELECT ip FROM player_ips" + PLAYER_DB, "Alice"));
        }
    }

    @Test
    void loginRefusesThenCountsWrongPasswordsAndAcceptsTheRightOne() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            // Bob joined but never registered, so /login is refused before any password check.
            server.send("join Bob 127.0.1.9", "say Bob /login Secret12").expect("You are not registered");
            register(server, "Alice", "127.0.1.1");
            rejoin(server, "Alice", "127.0.1.2").send("say Alice /login", "say Alice /login Wrong123");
            // A wrong password is counted and the login dialog opens again.
            server.expect("Usage: /login", "Wrong password, attempt 1 of 3.", "[Alice dialog] kLogin | Enter");
            server.send("say Alice /login Secret12").expect("[Alice effect] -BLINDNESS", "You are logged in.");
            server.send("say Alice /login Secret12").expect("You are already logged in.");
            rejoin(server, "Alice", "127.0.1.2").expect("your session was resumed");
        }
    }

    @Test
    void failedLoginsKickPerConnectionAndTempBanAcrossReconnectsAndRestarts() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            register(server, "Alice", "127.0.1.1");
            rejoin(server, "Alice", "127.0.1.2");
            // Three wrong passwords on one connection kick the player.
            server.send("say Alice /login Wrong1", "say Alice /login Wrong2", "say Alice /login Wrong3")
                .expect("attempt 3 of 3", "[Alice kick] Too many failed login attempts.");
            // The rejoin starts counting at 1 again, yet two more failures, five in all, bring the
            // temp-ban.
            server.send("join Alice 127.0.1.2", "say Alice /login Wrong4", "say Alice /login Wrong5")
                .expect("attempt 1 of 3", "[Alice kick] You are temporarily banned for 30 minute(s).");
            server.send("join Alice 127.0.1.2").expect("[Alice kick] You are temporarily banned for 30 minute(s).");
        }
        // A fresh server on the same root still kicks, so the ban lives in the database and not
        // only in memory.
        try (TestServer server = new TestServer(root, null)) {
            server.send("join Alice 127.0.1.2").expect("[Alice kick] You are temporarily banned for 30 minute(s).");
        }
    }

    @Test
    void changePassChecksEachStepAndTheNewPasswordLogsIn() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            // Bob is not authenticated, so the restriction listener blocks /changepass before it
            // runs.
            server.send("join Bob 127.0.1.9", "say Bob /changepass Secret12 Newpass1").expect("[Bob chat] kLogin » Log in with");
            register(server, "Alice", "127.0.1.1").send("say Alice /changepass Secret12",
                "say Alice /changepass Wrong123 Newpass1", "say Alice /changepass Secret12 abc");
            server.expect("Usage: /changepass", "Your current password is wrong.", "at least 6 characters");
            server.send("say Alice /changepass Secret12 Newpass1").expect("Your password was changed.");
            // With no arguments, /changepass opens its dialog instead of printing usage.
            server.send("say Alice /changepass").expect("[Alice dialog] Change Password | Enter your current");
            // Logging in with the new password from another IP shows the change was stored.
            rejoin(server, "Alice", "127.0.1.2").send("say Alice /login Newpass1").expect("You are logged in.");
        }
    }

    @Test
    void dialogsDoWhatTheCommandsDoAndReopenOnABlankField() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            // A register dialog sent without confirm_password reopens the dialog, so its title is
            // printed twice.
            server.send("join Alice 127.0.1.1", "dialog Alice password=Secret12")
                .expect("[Alice dialog] kLogin — Register", "[Alice dialog] kLogin — Register");
            server.send("dialog Alice password=Secret12 confirm_password=Secret12").expect("You are registered");
            server.send("say Alice /changepass", "dialog Alice old_password=Secret12")
                .expect("[Alice dialog] Change Password", "[Alice dialog] Change Password");
            server.send("dialog Alice old_password=Secret12 new_password=Newpass1").expect("Your password was changed.");
            // A blank password field reopens the login dialog as well.
            rejoin(server, "Alice", "127.0.1.2").send("dialog Alice password=")
                .expect("[Alice dialog] kLogin | Enter", "[Alice dialog] kLogin | Enter");
            server.send("dialog Alice password=Newpass1").expect("You are logged in.");
        }
    }

    @Test
    void passwordsAreMaskedInTheCommandLogButUsedAsTyped() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            register(server, "Alice", "127.0.1.1");
            // The log shows each argument masked, yet the stored hash verifies the real password,
            // so the command still received what was typed.
            assertTrue(server.output().contains("Alice issued server command: /register **** ****"));
            assertFalse(server.output().contains("Secret12"));
            assertTrue(PasswordUtil.verify("Secret12",
                server.db("SELECT password_hash FROM players WHERE username = ?", "Alice")));
        }
    }

    @Test
    void restrictionsHoldUntilLogin() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            // Only the first move is expected to change position and be cancelled; the second is
            // expected to pass onMove, which cancels only a change of position. Chat and /klogin
            // each get the must-authenticate reply.
            server.send("join Alice 127.0.1.1", "act Alice move 1 64 0", "act Alice move 0 64 0", "say Alice hello",
                "say Alice /klogin", "act Alice interact", "act Alice break", "act Alice drop", "act Alice inventory");
            server.expect("[Alice move] cancelled", "[Alice move] allowed", "[Alice chat] kLogin » Log in with",
                "[Alice chat] kLogin » Log in with", "[Alice interact] cancelled", "[Alice break] cancelled",
                "[Alice drop] cancelled", "[Alice inventory] cancelled");
            server.send("say Alice /register Secret12 Secret12", "wait 1", "act Alice move 1 64 0", "say Alice hello",
                "say Alice /klogin", "act Alice interact", "act Alice break", "act Alice drop", "act Alice inventory");
            // After registration the same actions go through: chat is broadcast and /klogin
            // reaches the server log.
            server.expect("[Alice move] allowed", "<Alice> hello", "Alice issued server command: /klogin",
                "[Alice interact] allowed", "[Alice break] allowed", "[Alice drop] allowed", "[Alice inventory] allowed");
        }
    }

    @Test
    void countdownKicksAtZeroButNotAfterLogin() throws Exception {
        try (TestServer server = new TestServer(root, "auth-timeout-seconds: 2\n")) {
            // Bob registers first so the check below can show that an authenticated player's
            // countdown does not kick.
            register(server, "Bob", "127.0.1.9");
            server.send("join Alice 127.0.1.1").expect("[Alice actionbar] ⏳ Authenticate within 2s",
                "[Alice actionbar] ⏳ Authenticate within 1s",
                "[Alice kick] You were kicked for not authenticating in time.");
            // Bob's countdown also had 2 seconds; no kick shows it stopped when he registered.
            assertFalse(server.output().contains("[Bob kick]"));
        }
    }

    @Test
    void setSpawnIsStoredAndUsedForLockedPlayersAfterRestart() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            register(server, "Alice", "127.0.1.1").send("say Alice /klogin setspawn", "op Alice",
                "act Alice move 5 70 -3", "say Alice /klogin setspawn", "console klogin setspawn");
            server.expect("You have no permission", "The login spawn is set to your location.",
                "[CONSOLE] This command can only be used by players.");
        }
        try (TestServer server = new TestServer(root, null)) {
            // After a restart, an unregistered player is teleported to the stored spawn before the
            // lock's blindness is applied.
            server.send("join Bob 127.0.1.9").expect("[Bob teleport] world 5.0 70.0 -3.0", "[Bob effect] +BLINDNESS");
        }
    }

    @Test
    void altsListsSharedIpsAndTabCompletesWhatTheSenderMayUse() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            register(server, "Alice", "127.0.1.1");
            register(server, "Bob", "127.0.1.1").send("join Carol 127.0.1.3", "console klogin alts Alice",
                "console klogin alts Carol", "console klogin alts Nobody", "say Bob /klogin alts Alice",
                "console klogin alts", "tab Bob /klogin ", "op Bob", "tab Bob /klogin ", "tab Bob /klogin alts ");
            server.expect("[CONSOLE] kLogin » Alts of Alice:", "[CONSOLE] - Bob (127.0.1.1)", "No alts found.",
                "No alts found.", "[Bob chat] kLogin » You have no permission", "[CONSOLE] kLogin » Usage: /klogin",
                "[Bob tab] \n", "[Bob tab] setspawn, alts", "[Bob tab] Alice, Bob, Carol");
        }
    }

    @Test
    void messagesComeFromLangYmlWithBundledFallbacksAndColours() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            server.expect("Enabling kLogin");
        }
        Path lang = root.resolve("plugins/kLogin/lang.yml");
        // Deletes the usage-login line and rewrites not-registered, to show that edited texts are
        // used and missing keys fall back to bundled ones.
        Files.writeString(lang, Files.readString(lang).replaceAll("(?m)^usage-login:.*\n", "")
            .replaceAll("(?m)^not-registered:.*", "not-registered: \"&cEdited {prefix}\""));
        try (TestServer server = new TestServer(root, null)) {
            server.send("join Alice 127.0.1.1", "say Alice /login x").expect("[Alice chat] Edited kLogin » ");
            server.send("say Alice /register Secret12 Secret12").expect("You are registered");
            rejoin(server, "Alice", "127.0.1.2").send("say Alice /login").expect("[Alice chat] kLogin » Usage: /login");
        }
        // The placeholder is filled before colour codes are read, so &l makes Alice bold while the
        // hex colour starts the text.
        Component parsed = MessageUtil.parse("&#FF0000Hi &l{name}", "{name}", "Alice");
        assertEquals(Component.text("Hi ", TextColor.color(0xFF0000))
            .append(Component.text("Alice").decorate(TextDecoration.BOLD)), parsed);
        assertEquals(Component.text("x", NamedTextColor.GREEN), MessageUtil.parse("&ax"));
        assertEquals(Component.empty(), MessageUtil.parse(null));
    }
}
