/*
 * Passes the client camera and the frame's partial tick to CinematicCamera.render right after the
 * camera aligns itself with its entity.
 */
package ru.calrarel.legacy.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.calrarel.legacy.client.CinematicCamera;

@Mixin(targets = "net.minecraft.client.Camera", remap = false, priority = 900)
public class CameraMixin {
    /**
     * RETURN fires at each exit of alignWithEntity, and require 0 lets loading continue if that
     * method is absent.
     */
    @Inject(method = "alignWithEntity(F)V", at = @At("RETURN"), require = 0, remap = false)
    private void calrarel$cinematic(float partialTicks, CallbackInfo ci) {
        CinematicCamera.render(this, partialTicks);
    }
}
