// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.world.food;

public class FoodData {
    public float exhaustionLevel; private int foodLevel = 20;
    public int getFoodLevel() { return foodLevel; }
    /**
     * Clamps to 0 to 20 here, unlike the game's FoodData, which stores the level as given.
     */
    public void setFoodLevel(int level) { foodLevel = Math.max(0, Math.min(20, level)); }
    public void setExhaustion(float value) { exhaustionLevel = value; }
}
