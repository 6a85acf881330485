/*
 * Filters the block positions a server explosion will destroy: the computed list goes to
 * Guards.protect together with the explosion, and its result replaces the returned list.
 */
package ru.calrarel.legacy.mixin;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.calrarel.legacy.Guards;

@Mixin(targets = "net.minecraft.world.level.ServerExplosion", remap = false)
public class DepthExplosion047Mixin {
    /**
     * require 1 makes a failed injection an error instead of letting explosions skip the filter,
     * and cancellable is needed for setReturnValue.
     */
    @Inject(method = "calculateExplodedPositions()Ljava/util/List;", at = @At("RETURN"), cancellable = true, require = 1, remap = false)
    private void calrarel$filter(CallbackInfoReturnable<List<?>> returnable) {
        returnable.setReturnValue(Guards.protect(this, returnable.getReturnValue()));
    }
}
