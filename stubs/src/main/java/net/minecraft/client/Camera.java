// Stand-in for the host (Minecraft client), not the real game: written from the mod's calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO; private float yRot, xRot;
    public void alignWithEntity(float partialTicks) {}
    public void setPosition(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setRotation(float yaw, float pitch) { yRot = yaw; xRot = pitch; }
    /** How far the camera can back away from its position before it would enter a block of the client's level. */
    public float getMaxZoom(float distance) {
        var level = Minecraft.getInstance().level; Vec3 back = forwardVector().scale(-.1);
        // Samples every tenth of a block and any non-air block stops it, so one met at step 13
        // returns 1.2; the game ray-casts from several offsets instead.
        for (int i = 1; level != null && i <= distance * 10; i++) if (!level.getBlockState(BlockPos.containing(position.add(back.scale(i)))).isAir()) return (i - 1) / 10f;
        return distance;
    }
    public void move(float forward, float up, float side) {
        double y = Math.toRadians(yRot), p = Math.toRadians(xRot);
        Vec3 f = forwardVector(), upv = new Vec3(Math.sin(y) * Math.sin(p), Math.cos(p), -Math.cos(y) * Math.sin(p)), left = upv.cross(f);
        position = position.add(f.scale(forward)).add(upv.scale(up)).add(left.scale(side));
    }
    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public Vec3 forwardVector() { double y = Math.toRadians(yRot), p = Math.toRadians(xRot); return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)); }
}
