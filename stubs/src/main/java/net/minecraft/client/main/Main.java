// Stand-in for the host (the game's launcher), not the real game: starts Game and reads console lines between ticks.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.server.MinecraftServer;

public final class Main {
    public static void main(String[] args) throws Exception {
        String name = "Player"; int op = 4;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--username")) name = args[++i];
            else if (args[i].equals("--op")) op = Integer.parseInt(args[++i]);
            else if (args[i].equals("--verbose")) MinecraftServer.verbose = true;
        }
        Game game = new Game(Path.of("world").toAbsolutePath(), name, op);
        System.out.println("Joined as " + name + " (permission " + op + "); 20 ticks a second. Type a command or 'quit'.");
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.put(l);
            } catch (Exception ignored) {}
            lines.add("quit");
        });
        reader.setDaemon(true); reader.start();
        long ticks = 0, resume = 0;
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            game.tick(); ticks++;
            // "wait N" holds the lines after it for N ticks, so a piped script can let the game run.
            for (String l; ticks >= resume && (l = lines.poll()) != null; ) {
                if (l.trim().startsWith("wait ")) resume = ticks + Long.parseLong(l.trim().substring(5).trim());
                else if (!game.line(l)) return;
            }
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
