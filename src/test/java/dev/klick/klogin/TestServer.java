package dev.klick.klogin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.StandInServer;

/**
 * The stand-in server with kLogin from the class path, fed console lines, and what it prints.
 */
final class TestServer implements AutoCloseable {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;
    private final Thread thread;
    private final Path root;
    private int seen;

    /**
     * Starts on root, with config as plugins/kLogin/config.yml when it is not null.
     */
    TestServer(Path root, String config) throws IOException {
        this.root = root;
        if (config != null) {
            Files.createDirectories(root.resolve("plugins/kLogin"));
            Files.writeString(root.resolve("plugins/kLogin/config.yml"), config);
        }
        server = new StandInServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        thread = new Thread(() -> {
            try {
                server.run(TestServer.class.getClassLoader());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
    }

    TestServer send(String... lines) {
        for (String line : lines) {
            server.submit(line);
        }
        return this;
    }

    /**
     * Waits until each text is printed, in order, after what the last call saw.
     */
    TestServer expect(String... texts) throws InterruptedException {
        for (String text : texts) {
            long deadline = System.currentTimeMillis() + 20_000;
            int at;
            while ((at = output().indexOf(text, seen)) < 0) {
                if (System.currentTimeMillis() > deadline) {
                    fail("Not printed: \"" + text + "\" in:\n" + output().substring(seen));
                }
                Thread.sleep(20);
            }
            seen = at + text.length();
        }
        return this;
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * The first column of the first row of a query on the plugin's database, or null.
     */
    String db(String sql, String... params) throws SQLException {
        String url = "jdbc:sqlite:" + root.resolve("plugins/kLogin/klogin.db");
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            ResultSet rs = statement.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Override
    public void close() throws InterruptedException {
        server.submit("stop");
        thread.join(10_000);
    }
}
