/*
 * Runs the renderer mixin's state hook by reflection on real wardens, then passes the filled state
 * and a plain model to the look's shape method and compares part scales. Assigning Uriel and
 * casting brings named wardens; a summoned one stays unnamed and must keep scale 1.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import net.minecraft.client.main.Game;
import net.minecraft.client.renderer.entity.state.WardenRenderState;
import net.minecraft.world.entity.monster.warden.Warden;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;
import ru.calrarel.legacy.mixin.DemonWardenRendererMixin;

/** Job 20 (demon look): the renderer's state of Uriel's named wardens reshapes the model; an unnamed warden's does not. */
class DemonWardenLookTest {
    /**
     * Every scale starts at 1, so a part that shape leaves alone keeps the identity scale the last
     * assertion expects.
     */
    public static class Part { public float xScale = 1, yScale = 1, zScale = 1; }
    static class Model { Part leftArm = new Part(), rightArm = new Part(), leftTendril = new Part(), rightTendril = new Part(), body = new Part(), head = new Part(); }

    static Model render(Warden warden) throws Exception {
        WardenRenderState state = new WardenRenderState();
        // The hook is looked up by name and full parameter list, so renaming it or changing its
        // signature makes getDeclaredMethod throw NoSuchMethodException.
        Method extract = DemonWardenRendererMixin.class.getDeclaredMethod("calrarel$remember", Warden.class, WardenRenderState.class, float.class, org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
        extract.setAccessible(true); extract.invoke(new DemonWardenRendererMixin(), warden, state, 0f, null);
        Model model = new Model(); DemonWardenLook.shape(model, state); return model;
    }

    @Test void namedDemonsGetTheirShape() throws Exception {
        Game g = Play.start("Admin", 4);
        g.tick(); g.line("/archeonult assign uriel Admin"); g.line("/archeonult cast"); g.tick(60);
        g.line("/summon minecraft:warden 40 64 40");
        Warden second = null, plain = null;
        for (Warden w : g.player.level().getEntitiesOfClass(Warden.class, g.player.getBoundingBox().inflate(60)))
            if (w.getCustomName() == null) plain = w; else if (w.getCustomName().getString().equals("Демониум · Гульфагор")) second = w;
        Part arm = render(second).leftArm;
        assertArrayEquals(new float[]{1.28f, 1.06f, 1.22f}, new float[]{arm.xScale, arm.yScale, arm.zScale});
        assertEquals(1f, render(plain).leftArm.xScale);
    }
}
