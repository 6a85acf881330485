/*
 * Once the warden model has posed itself from the render state, hands the model and that same
 * state to DemonWardenLook.shape, so its changes come after the vanilla pose.
 */
package ru.calrarel.legacy.mixin;

import net.minecraft.client.renderer.entity.state.WardenRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.calrarel.legacy.client.DemonWardenLook;

@Mixin(targets = "net.minecraft.client.model.monster.warden.WardenModel", remap = false)
public class DemonWardenModelMixin {
    /**
     * TAIL injects only before the final return, and require 0 skips a missing target without an
     * error.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/WardenRenderState;)V", at = @At("TAIL"), require = 0, remap = false)
    private void calrarel$shape(WardenRenderState state, CallbackInfo ci) {
        DemonWardenLook.shape(this, state);
    }
}
