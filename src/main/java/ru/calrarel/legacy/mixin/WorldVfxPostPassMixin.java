/*
 * Before a post-processing pass is added to a frame, WorldVfx.upload receives that pass instance.
 */
package ru.calrarel.legacy.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.calrarel.legacy.client.WorldVfx;

@Mixin(targets = "net.minecraft.client.renderer.PostPass", remap = false)
public class WorldVfxPostPassMixin {
    /**
     * HEAD runs the hook before any of addToFrame's own code, and the handler takes only
     * CallbackInfo, no target arguments.
     */
    @Inject(method = "addToFrame", at = @At("HEAD"), remap = false, require = 0)
    private void calrarel$worldUniforms(CallbackInfo ci) {
        WorldVfx.upload(this);
    }
}
