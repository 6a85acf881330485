// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType FLASH = t("flash"), ELECTRIC_SPARK = t("electric_spark"), REVERSE_PORTAL = t("reverse_portal"), END_ROD = t("end_rod"), WITCH = t("witch");
    private static SimpleParticleType t(String name) { return new SimpleParticleType("minecraft:" + name); }
}
