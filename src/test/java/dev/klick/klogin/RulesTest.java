/*
 * Checks the rules behind the end-to-end jobs in three ways. PasswordUtil's policy is tested on
 * bare YamlConfiguration objects, and CommandFilterListener is called directly with a proxy
 * Player. Ban expiry and session validity are tested through TestServer restarts on the same root.
 */
package dev.klick.klogin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.klick.klogin.listener.CommandFilterListener;
import dev.klick.klogin.util.PasswordUtil;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: the password policy, bans, masking and sessions.
 */
class RulesTest {

    /**
     * A fresh directory per test; the session test reuses it across three servers so the stored
     * session carries over.
     */
    @TempDir
    Path root;

    @Test
    void passwordPolicyReturnsTheFirstViolationInOrder() {
        YamlConfiguration policy = new YamlConfiguration();
        // With no keys set, the policy applies no rule here, so a lowercase six-letter password
        // passes.
        assertNull(PasswordUtil.validatePolicy("abcdef", policy));
        policy.set("min-length", 6);
        policy.set("max-length", 8);
        policy.set("require-uppercase", true);
        policy.set("require-number", true);
        policy.set("require-special", true);
        assertEquals("password-too-short", PasswordUtil.validatePolicy("abc", policy));
        assertEquals("password-too-long", PasswordUtil.validatePolicy("abcdefghi", policy));
        // "abcdef" lacks both an uppercase letter and a number, yet only the uppercase violation
        // is returned, because the checks run in the order length, uppercase, number, special.
        assertEquals("password-needs-uppercase", PasswordUtil.validatePolicy("abcdef", policy));
        assertEquals("password-needs-number", PasswordUtil.validatePolicy("Abcdef", policy));
        assertEquals("password-needs-special", PasswordUtil.validatePolicy("Abcde1", policy));
        assertNull(PasswordUtil.validatePolicy("Abcd1!", policy));
    }

    @Test
    void aBanThatHasPassedIsNoBan() throws Exception {
        // One wrong password bans the player, and a 0-minute ban has ended by the next join, which
        // then gets the login dialog.
        try (TestServer server = new TestServer(root, "max-attempts-before-ban: 1\ntempban-duration-minutes: 0\n")) {
            JobsTest.register(server, "Alice", "127.0.1.1");
            JobsTest.rejoin(server, "Alice", "127.0.1.2").send("say Alice /login Wrong123")
                .expect("[Alice kick] You are temporarily banned for 0 minute(s).");
            server.send("join Alice 127.0.1.2").expect("[Alice dialog] kLogin | Enter");
        }
    }

    @Test
    void commandFilterMasksEachArgumentOfPasswordCommandsOnly() {
        CommandFilterListener filter = new CommandFilterListener();
        UUID uuid = UUID.randomUUID();
        // Every Player method on this proxy returns the UUID, so only methods whose return type
        // accepts a UUID, such as getUniqueId, can be called on it.
        Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {Player.class}, (proxy, method, args) -> uuid);
        PlayerCommandPreprocessEvent login = new PlayerCommandPreprocessEvent(player, "/login a b c");
        filter.onCommandPreprocess(login);
        assertEquals("/login **** **** ****", login.getMessage());
        assertArrayEquals(new String[] {"a", "b", "c"}, filter.consumeOriginalArgs(uuid));
        // The original arguments are handed out once; a second call finds none.
        assertNull(filter.consumeOriginalArgs(uuid));
        // Non-password commands, /changepass with nothing to mask, and a name that only starts
        // with /login stay unchanged and leave no arguments pending.
        for (String message : new String[] {"/klogin alts Bob", "/changepass", "/loginx a"}) {
            PlayerCommandPreprocessEvent other = new PlayerCommandPreprocessEvent(player, message);
            filter.onCommandPreprocess(other);
            assertEquals(message, other.getMessage());
            assertFalse(filter.hasPendingArgs(uuid));
        }
    }

    @Test
    void sessionsNeedTheSameIpAYoungEnoughSessionAndSessionsEnabled() throws Exception {
        try (TestServer server = new TestServer(root, null)) {
            JobsTest.register(server, "Alice", "127.0.1.1");
            // Same account from a new IP: no session applies.
            JobsTest.rejoin(server, "Alice", "127.0.1.2").expect("[Alice dialog] kLogin | Enter");
        }
        // Back on the session's IP, each of these settings on its own stops the resume; a
        // zero-hour duration makes every session too old.
        for (String config : new String[] {"session-duration-hours: 0\n", "session-enabled: false\n"}) {
            try (TestServer server = new TestServer(root, config)) {
                server.send("join Alice 127.0.1.1").expect("[Alice dialog] kLogin | Enter");
            }
        }
    }
}
