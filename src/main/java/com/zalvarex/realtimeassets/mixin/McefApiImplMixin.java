/*
 * Filters the JCEF argument list that MCEFApiImpl's constructor passes to
 * CefAppBuilder.addJcefArgs, so the Chromium switch --disable-web-security never reaches the
 * browser.
 */
package com.zalvarex.realtimeassets.mixin;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/dimaskama/mcef/impl/MCEFApiImpl", remap = false)
public abstract class McefApiImplMixin {
    /**
     * Index 0 selects the String array argument, and remap is off because the target class belongs
     * to a library rather than to the game.
     */
    @ModifyArg(
        method = "<init>",
        at = @At(
            value = "INVOKE",
            target = "Lme/friwi/jcefmaven/CefAppBuilder;addJcefArgs([Ljava/lang/String;)V"
        ),
        index = 0,
        remap = false
    )
    private String[] realtimeAssets$keepWebSecurityEnabled(String[] arguments) {
        // Every exact match is dropped, duplicates included, and the other arguments keep their
        // order; an array without the switch comes back as an equal new array.
        return Arrays.stream(arguments)
            .filter(argument -> !"--disable-web-security".equals(argument))
            .toArray(String[]::new);
    }
}
