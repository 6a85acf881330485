// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType FLASH = t("flash"), ELECTRIC_SPARK = t("electric_spark"), REVERSE_PORTAL = t("reverse_portal"),
            SCULK_SOUL = t("sculk_soul"), SONIC_BOOM = t("sonic_boom"), EXPLOSION_EMITTER = t("explosion_emitter"), END_ROD = t("end_rod"),
            PORTAL = t("portal"), SOUL_FIRE_FLAME = t("soul_fire_flame"), FLAME = t("flame"), SMOKE = t("smoke"), LARGE_SMOKE = t("large_smoke"),
            CRIT = t("crit"), ENCHANTED_HIT = t("enchanted_hit"), WITCH = t("witch"), SCULK_CHARGE_POP = t("sculk_charge_pop"), EXPLOSION = t("explosion"),
            CLOUD = t("cloud"), WAX_OFF = t("wax_off"), GLOW = t("glow"), SQUID_INK = t("squid_ink"), DRAGON_BREATH = t("dragon_breath"), TOTEM_OF_UNDYING = t("totem_of_undying");
    private static SimpleParticleType t(String name) { return new SimpleParticleType("minecraft:" + name); }
}
