// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ProfileCache;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** The integrated server: the overworld plus one level per data/NS/dimension/NAME.json on the class path. */
public class MinecraftServer {
    public static boolean verbose;
    /** The scoreboard teams made with /team add. */
    public final Set<String> teams = new java.util.HashSet<>();
    /** Every [command], [sound] and [particle] line, for tests; printed only when verbose. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Path worldDir; private final Map<Identifier, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(); private final ProfileCache profiles = new ProfileCache();
    private final Commands commands = new Commands(); private Difficulty difficulty = Difficulty.NORMAL; private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Identifier.withDefaultNamespace("overworld"), new ServerLevel(this, ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld")), true));
        // Every dimension file except a flat one with no layers gets the stone floor here, while
        // the game builds terrain from the file's generator.
        for (Map.Entry<Identifier, Boolean> e : dimensionFiles().entrySet())
            levels.putIfAbsent(e.getKey(), new ServerLevel(this, ResourceKey.create(Registries.DIMENSION, e.getKey()), e.getValue()));
    }

    /** Ids of the dimension files on the class path; a file with an empty "layers" list is a void level. */
    private static Map<Identifier, Boolean> dimensionFiles() {
        Map<Identifier, Boolean> out = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                if (url.getProtocol().equals("file")) {
                    try (Stream<Path> files = Files.walk(Path.of(url.toURI()))) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            Path rel = Path.of(url.toURI()).relativize(f);
                            if (rel.getNameCount() == 3 && rel.getName(1).toString().equals("dimension") && f.toString().endsWith(".json"))
                                out.put(Identifier.fromNamespaceAndPath(rel.getName(0).toString(), rel.getName(2).toString().replace(".json", "")), !Files.readString(f).replace(" ", "").contains("\"layers\":[]"));
                        }
                    }
                } else if (url.openConnection() instanceof JarURLConnection jar) {
                    for (var entry : Collections.list(jar.getJarFile().entries())) {
                        String[] parts = entry.getName().split("/");
                        if (parts.length == 4 && parts[0].equals("data") && parts[2].equals("dimension") && parts[3].endsWith(".json"))
                            out.put(Identifier.fromNamespaceAndPath(parts[1], parts[3].replace(".json", "")), !new String(jar.getJarFile().getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).replace(" ", "").contains("\"layers\":[]"));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) { throw new IllegalStateException("Cannot read dimension files", e); }
        return out;
    }

    /** Creates the world folder, fires command registration, then SERVER_STARTED. */
    public void start() {
        try { Files.createDirectories(worldDir); } catch (IOException e) { throw new IllegalStateException(e); }
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext(), Commands.CommandSelection.INTEGRATED);
        // SERVER_STARTING never fires here, though the game fires it before SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }
    /**
     * This stub fires only SERVER_STOPPING, while the game also saves and fires SERVER_STOPPED.
     */
    public void stop() { ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this); }
    /** One game tick: levels and entities, then END_SERVER_TICK. */
    public void tick() { tickCount++; for (ServerLevel level : levels.values()) level.tick(); ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this); }

    /** A player joins (offline-mode uuid from the name, so it is the same after a restart). */
    public ServerPlayer join(String name, int permission, double x, double y, double z) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        profiles.add(profile);
        ServerPlayer player = new ServerPlayer(this, overworld(), profile, permission);
        // Unlike the game, no Fabric connection events fire and no saved player data is loaded.
        player.setPos(x, y, z); overworld().addFreshEntity(player); playerList.getPlayers().add(player); return player;
    }
    /**
     * Fabric's DISCONNECT event never fires here.
     */
    public void leave(ServerPlayer player) { playerList.getPlayers().remove(player); player.discard(); }

    public void log(String line) { log.add(line); if (verbose) System.out.println(line); }
    public PlayerList getPlayerList() { return playerList; }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel overworld() { return levels.get(Identifier.withDefaultNamespace("overworld")); }
    public ServerLevel getLevel(Identifier id) { return levels.get(id); }
    public Commands getCommands() { return commands; }
    /**
     * The source sits at Vec3.ZERO, while the game uses the overworld spawn point.
     */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, overworld(), Vec3.ZERO, null, 4, false); }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    public ProfileCache getProfileCache() { return profiles; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d; }
}
