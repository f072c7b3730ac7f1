/* Stand-in for FML's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.fml;

/** The mod being constructed; here the one mod the run loads. */
public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final ModContainer container = new ModContainer();

    public static ModLoadingContext get() { return INSTANCE; }
    public ModContainer getActiveContainer() { return container; }
}
