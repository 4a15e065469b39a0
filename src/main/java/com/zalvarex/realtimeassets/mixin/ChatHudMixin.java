/*
 * Suppresses the class_338 method targeted below while WebRuntime reports an open gacha session,
 * by cancelling it at its start; at all other times the method runs unchanged.
 */
package com.zalvarex.realtimeassets.mixin;

import com.zalvarex.realtimeassets.web.WebRuntime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatHudMixin {
    /**
     * The descriptor pins the exact overload by its seven parameters. Cancelling at HEAD skips the
     * whole body, and the flag is read on every call, so the original behaviour returns as soon as
     * the session closes.
     */
    @Inject(method = "method_75804(Lnet/minecraft/class_332;Lnet/minecraft/class_327;IIIZZ)V", at = @At("HEAD"), cancellable = true)
    private void realtimeAssets$hideEveryChatRender(
        class_332 context,
        class_327 textRenderer,
        int ticks,
        int mouseX,
        int mouseY,
        boolean focused,
        boolean hidden,
        CallbackInfo callbackInfo
    ) {
        if (WebRuntime.INSTANCE.isGachaSessionOpen()) {
            callbackInfo.cancel();
        }
    }
}
