/* Stand-in for Fabric Loader's interface of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
