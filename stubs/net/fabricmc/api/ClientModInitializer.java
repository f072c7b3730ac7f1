/* Stand-in for Fabric Loader's interface of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.api;

/** The client entrypoint the loader calls once the game client starts. */
public interface ClientModInitializer {
    void onInitializeClient();
}
