// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

/** Paths are not walked (mobs have no AI here): a requested move is remembered until stopped. */
public class PathNavigation {
    private double[] goal;
    /**
     * Always returns true here, while Minecraft returns false when it finds no path.
     */
    public boolean moveTo(double x, double y, double z, double speed) { goal = new double[]{x, y, z, speed}; return true; }
    public void stop() { goal = null; }
    public boolean isDone() { return goal == null; }
}
