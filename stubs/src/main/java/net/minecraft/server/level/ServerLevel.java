// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** A flat world kept as a map of changed blocks: stone at y <= 63, air above; entities in a list. */
public class ServerLevel extends Level {
    public static final int MIN_Y = -64, MAX_Y = 320;
    private final MinecraftServer server; private final ResourceKey<Level> dimension; private final boolean flat;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>(); private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder(); private final DamageSources damageSources = new DamageSources();
    private long gameTime;

    /** flat: the stone floor at y <= 63; a void level (a dimension file with no layers) has none. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, boolean flat) { this.server = server; this.dimension = dimension; this.flat = flat; }

    public MinecraftServer getServer() { return server; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public Difficulty getDifficulty() { return server.getDifficulty(); }
    /**
     * This always gives true, while the game gives false for an unloaded chunk.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() >= MAX_Y; }
    public WorldBorder getWorldBorder() { return border; }
    public DamageSources damageSources() { return damageSources; }
    /**
     * This always gives null, while the game returns the block entity stored there.
     */
    public Object getBlockEntity(BlockPos pos) { return null; }
    public Object getChunk(int x, int z) { return List.of(x, z); }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState set = blocks.get(pos);
        if (set != null) return set;
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return flat && pos.getY() <= 63 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
    /**
     * Unlike the game, no neighbour updates or block callbacks run.
     */
    @Override public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { if (isOutsideBuildHeight(pos)) return false; blocks.put(pos, state); return true; }

    /** The first free y above the highest block that stops motion in the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, so every type counts only blocks that block motion.
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return y + 1;
        return MIN_Y;
    }

    /**
     * Each motion-blocking cell counts as a full cube and entities are skipped, while the game
     * uses block shapes and also checks entities.
     */
    public boolean noCollision(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return false;
        return true;
    }
    public boolean noCollision(Entity entity, AABB box) { return noCollision(box); }

    public List<ServerPlayer> players() { List<ServerPlayer> out = new ArrayList<>(); for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p); return out; }
    public List<Entity> getAllEntities() { return new ArrayList<>(entities); }
    public Entity getEntity(UUID id) { for (Entity e : entities) if (e.getUUID().equals(id)) return e; return null; }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().inflate(1e-7).intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this); entities.add(entity); ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this); return true;
    }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        server.log("[sound] " + (sound == null ? "null" : sound.location()) + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " volume " + volume + " pitch " + pitch);
    }
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // This returns count, while the game returns how many players were sent the particles.
        server.log("[particle] " + particle.name() + " " + count + " at " + x + " " + y + " " + z); return count;
    }
    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean always, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /**
     * Only game time advances and entities tick, with no weather, day time or block ticks as in
     * the game.
     */
    public void tick() { gameTime++; for (Entity e : getAllEntities()) if (!e.isRemoved()) e.tick(); }
    @Override public String toString() { return "ServerLevel[" + dimension.identifier() + "]"; }
}
