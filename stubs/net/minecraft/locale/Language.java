/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** English text for translation keys, from assets/NAMESPACE/lang/en_us.json on the classpath, loaded per namespace a key names. */
public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> text = new ConcurrentHashMap<>();
    private final Set<String> loaded = new HashSet<>();

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key) {
        String[] parts = key.split("\\.");
        for (int i = 0; i < Math.min(2, parts.length); i++) load(parts[i]);
        return text.getOrDefault(key, key);
    }

    public boolean has(String key) {
        getOrDefault(key);
        return text.containsKey(key);
    }

    private synchronized void load(String namespace) {
        if (!loaded.add(namespace)) return;
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in != null) text.putAll(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType()));
        } catch (IOException broken) {
            throw new UncheckedIOException(broken);
        }
    }
}
