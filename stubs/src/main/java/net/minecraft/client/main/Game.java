// Stand-in for the host (the Fabric loader and a single-player Minecraft game), not the real game.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The loader's part and a single-player game: entrypoints, the integrated server, the local player and the client. */
public final class Game {
    public final MinecraftServer server; public final ServerPlayer player; public final Minecraft client = Minecraft.getInstance();
    /** What the HUD elements drew on the last tick. */
    public GuiGraphicsExtractor hud = new GuiGraphicsExtractor(427, 240);
    /** The chat lines the client showed (those no ALLOW_GAME listener hid). */
    public final List<String> chat = new ArrayList<>();

    public Game(Path worldDir, String username, int op) {
        String json = resource("fabric.mod.json");
        for (Object main : create(json, "main")) ((ModInitializer) main).onInitialize();
        for (Object entry : create(json, "client")) ((ClientModInitializer) entry).onInitializeClient();
        server = new MinecraftServer(worldDir);
        server.start();
        player = server.join(username, op, .5, 64, .5);
        player.client = this::receive;
        client.player = new LocalPlayer(player);
        client.level = new ClientLevel(player.level());
        client.setConnection(new ClientPacketListener(server, player));
    }

    private static String resource(String name) {
        try (InputStream in = Game.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException(name + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** The classes listed under "entrypoints" -> kind in fabric.mod.json, created in order. */
    private static List<Object> create(String json, String kind) {
        List<Object> out = new ArrayList<>();
        // Reads fabric.mod.json with a regex: only the first list under that key counts, and every
        // quoted string in it is loaded as a class, so object entries with an adapter and value,
        // or Class::member references, fail here, while Fabric's loader accepts them.
        Matcher list = Pattern.compile("\"" + kind + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (!list.find()) return out;
        Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
        while (name.find()) {
            try { out.add(Class.forName(name.group(1)).getConstructor().newInstance()); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException("Entrypoint " + name.group(1), e); }
        }
        return out;
    }

    /** Server chat for the local player: ALLOW_GAME, then GAME, then printed unless a listener hid it. */
    private void receive(Component message, boolean overlay) {
        // A hidden message just returns here; Fabric also fires GAME_CANCELED for it.
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
        chat.add(message.getString());
        System.out.println((overlay ? "[actionbar " : "[chat ") + player.getScoreboardName() + "] " + message.getString());
    }

    /** One tick: the server, then the client (tick event, queued tasks, the HUD). */
    public void tick() {
        server.tick();
        if (client.level.server != player.level()) client.level = new ClientLevel(player.level());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runTasks();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        // Only mod HUD elements draw; vanilla layers such as chat are absent.
        for (HudElement element : HudElementRegistry.ELEMENTS.values()) element.extractRenderState(g, DeltaTracker.ONE);
        hud = g;
    }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    /** One console line of the launcher's table; false for quit. */
    public boolean line(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "" -> {}
            case "quit" -> { server.stop(); return false; }
            case "join" -> {
                double[] at = w.length >= 5 ? new double[]{Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])} : new double[]{.5, 64, .5};
                server.join(w[1], w.length == 6 ? Integer.parseInt(w[5]) : w.length == 3 ? Integer.parseInt(w[2]) : 0, at[0], at[1], at[2]);
            }
            case "leave" -> { ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]); if (p != null) server.leave(p); }
            case "as" -> {
                ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]);
                if (p == null) System.out.println("No player " + w[1]);
                else server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), line.trim().substring(line.trim().indexOf('/') + 1));
            }
            case "key" -> {
                KeyMapping key = null;
                for (KeyMapping k : KeyMappingHelper.MAPPINGS) if (k.getName().equals(w[1]) || String.valueOf(k.getKey()).equals(w[1]) || k.getTranslatedKeyMessage().getString().equalsIgnoreCase(w[1])) key = k;
                if (key == null) System.out.println("No key " + w[1]); else key.press();
            }
            case "screen" -> System.out.print(describe(client.gui.screen()));
            case "esc" -> { if (client.gui.screen() != null) client.gui.screen().onClose(); }
            case "click" -> {
                String text = line.trim().substring(6);
                Screen s = client.gui.screen(); Button hit = null;
                if (s != null) for (AbstractWidget widget : s.children()) if (widget instanceof Button b && (hit == null && b.getMessage().getString().contains(text) || b.getMessage().getString().equals(text))) hit = b;
                if (hit == null) System.out.println("No button " + text); else hit.onPress();
            }
            case "type" -> {
                Screen s = client.gui.screen(); EditBox box = null;
                if (s != null) for (AbstractWidget widget : s.children()) if (box == null && widget instanceof EditBox e) box = e;
                if (box == null) System.out.println("No edit box"); else box.setValue(line.trim().length() > 5 ? line.trim().substring(5) : "");
            }
            case "hud" -> hud.texts.forEach(t -> System.out.println("[hud] " + t));
            case "use" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                // The callback's result is ignored: on PASS nothing else happens, where the game
                // would go on to use the block.
                UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            }
            case "break" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                // On success the block just becomes air, with no drops and no AFTER or CANCELED
                // event, which the game and Fabric add around a break.
                if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(player.level(), player, pos, player.level().getBlockState(pos), null))
                    player.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                else System.out.println("Block break cancelled");
            }
            default -> {
                if (line.trim().startsWith("/")) client.getConnection().sendCommand(line.trim().substring(1));
                else System.out.println("Unknown line: " + line);
            }
        }
        return true;
    }

    /** The open screen: its title, then each widget's label, kind and bounds. */
    public static String describe(Screen s) {
        if (s == null) return "No screen open\n";
        StringBuilder out = new StringBuilder("[screen] " + s.getTitle().getString() + "\n");
        for (AbstractWidget w : s.children())
            out.append("  ").append(w instanceof EditBox e ? "[" + e.getValue() + "]" : w.getMessage().getString()).append(" (").append(w.getClass().getSimpleName())
                    .append(" ").append(w.getX()).append(",").append(w.getY()).append(" ").append(w.getWidth()).append("x").append(w.getHeight()).append(")\n");
        return out.toString();
    }
}
