/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        if (namespace.isEmpty() && colon >= 0) namespace = "minecraft";
        // A path must be non-empty here, so "minecraft:" or "" gives null, while Minecraft accepts
        // an empty path.
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new Identifier(namespace, path) : null;
    }

    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) throw new IllegalArgumentException("Not an id: " + text);
        return id;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
}
