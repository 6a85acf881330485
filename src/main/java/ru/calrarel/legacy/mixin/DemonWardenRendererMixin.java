/*
 * A Mixin on the vanilla warden renderer. It records each warden with DemonWardenLook once the
 * render state is extracted, and returns DemonWardenLook's texture in place of the vanilla one
 * when one is given. require = 0 lets Mixin skip an injection whose target method is not found
 * instead of failing, and remap = false uses the method names as written.
 */
package ru.calrarel.legacy.mixin;

import net.minecraft.client.renderer.entity.state.WardenRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.calrarel.legacy.client.DemonWardenLook;

@Mixin(targets = "net.minecraft.client.renderer.entity.WardenRenderer", remap = false)
public class DemonWardenRendererMixin {
    /** TAIL: the vanilla state is filled, so the variant is remembered for this frame's state. */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/monster/warden/Warden;Lnet/minecraft/client/renderer/entity/state/WardenRenderState;F)V", at = @At("TAIL"), require = 0, remap = false)
    private void calrarel$remember(Warden warden, WardenRenderState state, float partialTick, CallbackInfo ci) {
        DemonWardenLook.remember(warden, state);
    }

    /** A variant's recoloured texture replaces the vanilla one; any other warden keeps it. */
    @Inject(method = "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/WardenRenderState;)Lnet/minecraft/resources/Identifier;", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void calrarel$texture(WardenRenderState state, CallbackInfoReturnable<Identifier> cir) {
        Object texture = DemonWardenLook.texture(state);
        // A non-null texture must be an Identifier, or the cast throws. The early return cancels
        // the vanilla lookup.
        if (texture != null) cir.setReturnValue((Identifier) texture);
    }
}
