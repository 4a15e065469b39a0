/*
 * Replaces the result of the targeted method in the nested class_425$class_4070 with a PNG bundled
 * in the mod jar and read from the classpath. When the resource is absent, the injector returns
 * without setting a value, so the original method runs and produces its usual result.
 */
package com.zalvarex.realtimeassets.mixin;

import java.io.IOException;
import java.io.InputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10539;
import net.minecraft.class_1084;
import net.minecraft.class_12253;
import net.minecraft.class_3300;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_425$class_4070")
public abstract class SplashOverlayLogoMixin {
    /**
     * The path is absolute, so Class.getResourceAsStream resolves it from the jar root rather than
     * relative to this package.
     */
    private static final String KARMANCOS_LOGO = "/assets/realtime_assets/textures/gui/title/karmancos_studios.png";

    @Inject(
        method = "method_65809",
        at = @At("HEAD"),
        cancellable = true
    )
    private void realtimeAssets$loadKarmancosLogo(
        class_3300 resourceManager,
        CallbackInfoReturnable<class_10539> callbackInfo
    ) throws IOException {
        // try-with-resources closes the stream once the image has been read; an IOException raised
        // while reading propagates out of the injector instead of being caught here.
        try (InputStream stream = SplashOverlayLogoMixin.class.getResourceAsStream(KARMANCOS_LOGO)) {
            if (stream == null) {
                return;
            }
            // The class_1084 constructor arguments are fixed values passed as they stand;
            // setReturnValue on the cancellable callback then skips the original method.
            class_1084 metadata = new class_1084(true, true, class_12253.field_64077, 0.0F);
            callbackInfo.setReturnValue(new class_10539(class_1011.method_4309(stream), metadata));
        }
    }
}
