/*
 * Shared helpers for the tests. start wipes config and world in the working directory and opens a
 * game in this JVM, chat joins a player's received lines, and launch runs Main in a child JVM to
 * act as a restart that reads what an earlier game saved. Files are deleted only by start and
 * wipe, so a launch sees whatever the in-process game or a hand-written test file left behind.
 */
package ru.calrarel.legacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Game;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

/** Test helper: a fresh game in the test's working directory, as the launcher starts it. */
public final class Play {
    private Play() {}

    /** Deletes config/ and world/ left by an earlier test class, then starts the game. */
    public static Game start(String name, int op) {
        wipe(Path.of("config")); wipe(Path.of("world"));
        return new Game(Path.of("world").toAbsolutePath(), name, op);
    }

    /**
     * Deletes dir and everything under it; reverse path order puts children before their parent,
     * so each directory is empty when it is deleted. A missing dir does nothing, and an I/O
     * failure becomes an IllegalStateException.
     */
    public static void wipe(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Everything the player was sent, one line each. */
    public static String chat(ServerPlayer player) { return String.join("\n", player.received); }

    /** Runs the launcher in a new JVM (a restart) with these console lines; gives what it printed. */
    public static String launch(List<String> args, String... lines) throws IOException, InterruptedException {
        // Uses the same Java home and classpath as the running test, so the child JVM runs Main
        // with the test's classes.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Appending quit after the given lines lets the child finish, so reading its output to the
        // end can return.
        process.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin marks the end of the scripted input.
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the merged stdout and stderr until the child closes them, then waits for it to
        // exit.
        process.getInputStream().transferTo(out);
        process.waitFor();
        return out.toString(StandardCharsets.UTF_8);
    }
}
