/*
 * Changes two class_329 methods from outside. One is skipped entirely while a gacha session is
 * open, and the other has its integer result shifted whenever AbyssHudRenderer reports itself
 * active. Both checks run on every call, so each effect stops as soon as its flag clears.
 */
package com.zalvarex.realtimeassets.mixin;

import com.zalvarex.realtimeassets.render.AbyssHudRenderer;
import com.zalvarex.realtimeassets.web.WebRuntime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    /**
     * Cancelling at HEAD skips the whole target method, not just part of it.
     */
    @Inject(method = "method_55802", at = @At("HEAD"), cancellable = true)
    private void realtimeAssets$hideChatDuringGacha(class_332 context, class_9779 tickCounter, CallbackInfo callbackInfo) {
        if (WebRuntime.INSTANCE.isGachaSessionOpen()) {
            callbackInfo.cancel();
        }
    }

    /**
     * Injected at RETURN so the original value is computed first and then lowered by 10; for
     * example a result of 39 becomes 29, while an inactive renderer leaves it untouched.
     */
    @Inject(method = "method_65019", at = @At("RETURN"), cancellable = true)
    private void realtimeAssets$moveAirBubblesAboveCustomHud(int heartCount, int vanillaY, CallbackInfoReturnable<Integer> callbackInfo) {
        if (AbyssHudRenderer.isActive()) {
            callbackInfo.setReturnValue(callbackInfo.getReturnValue() - 10);
        }
    }
}
