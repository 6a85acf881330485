// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public boolean hurtMarked, hasImpulse, needsSync; public int invulnerableTime;
    private final EntityType<?> type; ServerLevel level; private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO, delta = Vec3.ZERO; private float yRot, xRot;
    private final Set<String> tags = new HashSet<>(); private Component customName; private boolean removed, noGravity, invulnerable, shift, sprinting; Entity vehicle;
    private Pose pose = Pose.STANDING; private int fireTicks; double fallDistance;

    public Entity(EntityType<?> type, ServerLevel level) { this.type = type; this.level = level; }

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public ServerLevel level() { return level; }
    public void setLevel(ServerLevel level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public float getBbWidth() { return type.width; }
    public float getBbHeight() { return type.height; }
    public AABB getBoundingBox() { double w = getBbWidth() / 2; return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w); }
    public float getEyeHeight() { return getBbHeight() * .85f; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(float partial) { return getEyePosition(); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Vec3 getViewVector(float partial) { double p = Math.toRadians(xRot), y = Math.toRadians(yRot); return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)); }
    public Vec3 getLookAngle() { return getViewVector(1); }
    /**
     * Without a custom name this gives the lowercase id path, such as zombie, while Minecraft
     * gives the type's translated name, such as Zombie.
     */
    public Component getName() { return customName != null ? customName : Component.literal(type.id().substring(type.id().indexOf(':') + 1)); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; if (level != null) level.removeEntity(this); }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return level != null && level.getAllEntities().stream().anyMatch(e -> e.vehicle == this); }
    public void stopRiding() { vehicle = null; }
    /** Standing on a block: the block just below the feet is not free. */
    public boolean onGround() { return level != null && !level.noCollision(new AABB(position.x - .3, position.y - .01, position.z - .3, position.x + .3, position.y, position.z + .3)); }
    public boolean isSpectator() { return false; }
    public boolean isSprinting() { return sprinting; }
    public boolean isCrouching() { return shift; }
    public boolean isShiftKeyDown() { return shift; }
    public void setShiftKeyDown(boolean value) { shift = value; }
    /** The scoreboard team (set by /team join); entities on the same team are allies. */
    public String team;
    public boolean isAlliedTo(Entity other) { return team != null && team.equals(other.team); }
    public void setDeltaMovement(Vec3 v) { delta = v; }
    public void setDeltaMovement(double x, double y, double z) { delta = new Vec3(x, y, z); }
    public Vec3 getDeltaMovement() { return delta; }
    public void push(double x, double y, double z) { delta = delta.add(x, y, z); hasImpulse = true; }
    public void resetFallDistance() { fallDistance = 0; }
    /**
     * The relative flags and resetCamera are ignored, so the coordinates are always absolute, and
     * the result is always true.
     */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relative, float yaw, float pitch, boolean resetCamera) {
        // Crossing levels moves this same object, while Minecraft replaces a non-player entity
        // with a new copy in the target level.
        if (to != level) { if (level != null) level.removeEntity(this); level = to; to.addFreshEntity(this); }
        setPos(x, y, z); yRot = yaw; xRot = pitch; return true;
    }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 v) { position = v; }
    public void snapTo(double x, double y, double z, float yaw, float pitch) { setPos(x, y, z); yRot = yaw; xRot = pitch; }
    public Set<String> entityTags() { return tags; }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public void setNoGravity(boolean value) { noGravity = value; }
    public boolean isNoGravity() { return noGravity; }
    public void setInvulnerable(boolean value) { invulnerable = value; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setPose(Pose p) { pose = p; }
    public void setRemainingFireTicks(int ticks) { fireTicks = ticks; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(getServer(), level, position, this, getPermissionLevel(), false); }
    protected int getPermissionLevel() { return 0; }
    /** One tick of the plain physics: movement is applied and gravity is left out (mobs have no AI here). */
    public void tick() { if (delta.lengthSqr() > 1e-8 && level != null) { Vec3 next = position.add(delta); if (level.noCollision(this, getBoundingBox().move(delta))) position = next; delta = delta.scale(.6); } }
    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + uuid + ", " + position + "]"; }
}
