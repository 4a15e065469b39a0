package net.fabricmc.api;

/** Stand-in for Fabric Loader's client entrypoint type: the start calls it once after loading the mod. */
public interface ClientModInitializer {
    void onInitializeClient();
}
