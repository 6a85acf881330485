// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

/** The single-player client: set up by the launcher once the local player has joined. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player; public ClientLevel level; public final Gui gui = new Gui(this); public final Options options = new Options();
    public final Font font = new Font(); public final GameRenderer gameRenderer = new GameRenderer();
    private ClientPacketListener connection; private final List<Runnable> tasks = new ArrayList<>();
    public static Minecraft getInstance() { return INSTANCE; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public void setScreen(Screen screen) { gui.setScreen(screen); }
    /**
     * Always queues until runTasks, even on the client thread, where the game's event loop can run
     * the task at once.
     */
    public void execute(Runnable task) { synchronized (tasks) { tasks.add(task); } }
    /** Runs the tasks queued with execute, as the client thread does each frame. */
    public void runTasks() { List<Runnable> now; synchronized (tasks) { now = new ArrayList<>(tasks); tasks.clear(); } now.forEach(Runnable::run); }
}
