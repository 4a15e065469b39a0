package net.minecraft;

/** Stand-in for Minecraft's (player) entity renderer: makes and fills a player render state. */
public class class_897 {
    public class_10017 method_55269() {
        return new class_10055();
    }

    public void method_62354(class_742 player, class_10017 state, float tickProgress) {
        if (state instanceof class_10055 playerState) {
            playerState.field_55307.set(playerState.field_63602);
            playerState.field_55305.set(playerState.field_63601);
        }
    }
}
