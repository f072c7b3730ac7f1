/*
 * Keeps the server's rule files packed, hashed and split into parts, and tells each player's
 * client the hash and their view and edit rights. It streams the parts when the client asks for
 * that hash. It also reassembles edits sent by clients, checks them against the whole merged rule
 * set, backs up and writes the changed files, then reloads and announces again. Per-server state
 * sits in the State held by ServerRules.current(). Hash, parts, settings, cached originals and the
 * per-player sent records are read and written under the Sync class lock.
 */
package com.eltelio.gearbalancer.sync;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Perms;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.Rules;
import com.eltelio.gearbalancer.core.SyncCodec;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.rules.RuleFiles;
import com.eltelio.gearbalancer.rules.ServerRules;
import com.eltelio.gearbalancer.rules.WorldRules;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;

public final class Sync {
    public static volatile Consumer<CustomPacketPayload> toClient = payload -> {};

    /**
     * The empty rule set is packed once, so a fresh State already offers a valid hash and parts
     * before any reload; 200_000 is the same split size that rules() uses.
     */
    private static final byte[] NONE = SyncCodec.pack(Map.of());
    private static final String NONE_HASH = SyncCodec.hash(NONE);
    private static final List<byte[]> NONE_CHUNKS = SyncCodec.split(NONE, 200_000);

    public static final class State {
        private String hash = NONE_HASH;
        private List<byte[]> chunks = NONE_CHUNKS;
        /**
         * Edit uploads still in progress, keyed by player UUID, a slash and the edit id.
         */
        private final Map<String, SyncCodec.Assembler> edits = new HashMap<>();
        private ServerSettings settings;
        /**
         * Cached originals JSON: null means not computed yet, and the empty string means the
         * platform reported none.
         */
        private String originals;
        /**
         * The last originals text sent to each player, so an unchanged text is not sent again on
         * later hellos.
         */
        private final Map<UUID, String> sentOriginals = new HashMap<>();
        /**
         * The last hash each player asked for, so a repeated Want for the current hash does not
         * stream the parts twice.
         */
        private final Map<UUID, String> sentRules = new HashMap<>();
    }

    private static State state() {
        return ServerRules.current().sync();
    }

    private Sync() {}

    /**
     * Loaded on first use and cached in State until reloadSettings replaces it.
     */
    public static synchronized ServerSettings settings() {
        State state = state();
        if (state.settings == null) state.settings = ServerSettings.load();
        return state.settings;
    }

    public static synchronized void reloadSettings() {
        state().settings = ServerSettings.load();
    }

    /**
     * The server whose data-pack reload is under way. reloadStarted sets it, and whichever of
     * tagsLoaded or reloadEnded runs first takes it.
     */
    private static volatile MinecraftServer reloading;
    /**
     * Rule texts handed in through checkRules; reload uses them in place of the rule folder only
     * on a singleplayer server.
     */
    private static volatile Map<String, String> checkRules;

    public static RuleEngine.Report reload(MinecraftServer server) {
        return reload(server, true);
    }

    public static RuleEngine.Report reload(MinecraftServer server, boolean sendRecipes) {
        RuleFiles.readme();
        Map<String, String> borrowed = checkRules;
        Map<String, String> files = (borrowed != null && server != null && server.isSingleplayer())
                ? borrowed
                : RuleFiles.files();
        return load(files, Rules.read(files), server, sendRecipes);
    }

    public static void checkRules(Map<String, String> files) {
        checkRules = files;
    }

    public static void reloadStarted(MinecraftServer server) {
        reloading = server;
    }

    /**
     * Clearing reloading first means a later reloadEnded finds nothing waiting and does not reload
     * a second time; this path reloads without sending recipes.
     */
    public static void tagsLoaded() {
        MinecraftServer server = reloading;
        reloading = null;
        if (server != null) reload(server, false);
    }

    /**
     * Reloads only if tagsLoaded has not already taken the pending reload and the reload
     * succeeded.
     */
    public static void reloadEnded(MinecraftServer server, boolean success) {
        boolean waiting = reloading == server;
        reloading = null;
        if (waiting && success) reload(server);
    }

    /**
     * When the engine keeps the previous rules, or there is no server, the packed copy and hash
     * stay as they were and no hello goes out.
     */
    private static RuleEngine.Report load(Map<String, String> files, Rules parsed, MinecraftServer server, boolean sendRecipes) {
        RuleEngine.Report report = RuleEngine.load(files, parsed, server, sendRecipes);
        if (server != null && !report.kept()) {
            rules(files);
            announce(server);
        }
        return report;
    }

    /**
     * Hash and parts are replaced together under the lock, so a reader never pairs a new hash with
     * old parts.
     */
    private static synchronized void rules(Map<String, String> next) {
        State state = state();
        byte[] packed = SyncCodec.pack(next);
        state.hash = SyncCodec.hash(packed);
        state.chunks = SyncCodec.split(packed, 200_000);
    }

    /** The gun originals changed: the next hello sends them again. */
    public static synchronized void originalsChanged() {
        state().originals = null;
    }

    public static synchronized String hash() {
        return state().hash;
    }

    private static void announce(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) hello(player, false);
    }

    /**
     * True only for the host player of a singleplayer server, and false when the player has no
     * server.
     */
    private static boolean owner(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return server != null && server.isSingleplayerOwner(player.nameAndId());
    }

    public static boolean canView(ServerPlayer player) {
        if (owner(player)) return true;
        return switch (settings().viewer) {
            case "off" -> false;
            case "operators" -> Perms.has(player.permissions(), 2);
            default -> true;
        };
    }

    /**
     * The loop stops at the first missing level: a player holding levels 1 and 2 but not 3 gets
     * level 2.
     */
    public static boolean canEdit(ServerPlayer player) {
        // Highest permission level the player holds, from 0 to 4
        int level = 0;
        while (level < 4 && Perms.has(player.permissions(), level + 1)) level++;
        return allowed(settings(), owner(player), level);
    }

    /**
     * With editing off, everyone is refused. The owner needs level 2, and others also need
     * allow_remote_editing; e.g. an owner at level 0 is refused even with editing on.
     */
    public static boolean allowed(ServerSettings current, boolean owner, int level) {
        if (!current.editing) return false;
        if (owner) return level >= 2;
        return current.allow_remote_editing && level >= 2;
    }

    public static void hello(ServerPlayer player) {
        hello(player, true);
    }

    /**
     * Warns only when the live rules change fields, attributes, tooltips, world hardness or
     * mining. Otherwise a client without the mod sees nothing that differs.
     */
    private static void withoutMod(ServerPlayer player) {
        RuleEngine.Compiled live = RuleEngine.current();
        if (live.fields().isEmpty() && live.attributes().isEmpty() && live.tooltips().isEmpty()
                && !WorldRules.hardness() && !WorldRules.mining()) return;
        Common.LOGGER.warn("Gear Balancer: {} joined without Gear Balancer, so changed durability, stack size, tooltips, "
                + "tool speed and block hardness look wrong to them", player.getGameProfile().name());
    }

    /**
     * The hello runs as a task scheduled on the server at the current tick rather than inside the
     * caller, and is skipped if the player disconnected before it ran.
     */
    public static void permissionsChanged(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return;
        server.schedule(new TickTask(server.getTickCount(), () -> {
            if (!player.hasDisconnected()) hello(player, false);
        }));
    }

    /**
     * A client without the Hello channel gets no messages, and only the login path logs the
     * warning. Hash and part count are read together under the lock and sent outside it. Originals
     * go out only when not empty, and only on login or when the text differs from what this player
     * last got.
     */
    private static void hello(ServerPlayer player, boolean login) {
        if (!Platform.get().hasChannel(player, Payloads.Hello.TYPE)) {
            if (login) withoutMod(player);
            return;
        }
        String current;
        int count;
        synchronized (Sync.class) {
            State state = state();
            current = state.hash;
            count = state.chunks.size();
        }
        Platform.get().send(player, new Payloads.Hello(current, count, canView(player), canEdit(player)));
        if (!Platform.get().hasChannel(player, Payloads.Originals.TYPE)) return;
        String guns = originals();
        boolean changed = unsent(player, guns);
        if (!guns.isEmpty() && (changed || login)) Platform.get().send(player, new Payloads.Originals(guns));
    }

    /**
     * put returns the previous text, so this records the new text and reports whether it changed;
     * a player's first call returns true because the previous value is null.
     */
    private static synchronized boolean unsent(ServerPlayer player, String guns) {
        return !guns.equals(state().sentOriginals.put(player.getUUID(), guns));
    }

    /**
     * Computed once per State from the platform; an empty table is cached as "" so the platform is
     * not asked again on every hello.
     */
    private static synchronized String originals() {
        State state = state();
        if (state.originals == null) {
            Map<String, Map<String, Double>> guns = Platform.get().gunOriginals();
            state.originals = guns.isEmpty() ? "" : GunOriginals.write(guns);
        }
        return state.originals;
    }

    /**
     * The requested hash is recorded before it is checked. If this player already asked for the
     * current hash, nothing is sent. A stale hash gets a fresh hello instead of parts, so the
     * client can ask for the current one.
     */
    public static void want(ServerPlayer player, String wanted) {
        List<byte[]> parts;
        String current;
        synchronized (Sync.class) {
            State state = state();
            parts = state.chunks;
            current = state.hash;
            if (current.equals(state.sentRules.put(player.getUUID(), wanted))) return;
        }
        if (!current.equals(wanted)) {
            hello(player, false);
            return;
        }
        for (int index = 0; index < parts.size(); index++) {
            Platform.get().send(player, new Payloads.Chunk(current, index, parts.size(), parts.get(index)));
        }
    }

    public static void edit(ServerPlayer player, Payloads.Edit edit) {
        // Joining the UUID and the edit id keeps two players' uploads with the same id apart.
        String key = player.getUUID() + "/" + edit.id();
        Map<String, SyncCodec.Assembler> edits = state().edits;
        if (!canEdit(player)) {
            edits.remove(key);
            // Only the first part reports the denial, so a multi-part upload gets one denied
            // result rather than one per part.
            if (edit.index() == 0) {
                Common.LOGGER.warn("Gear Balancer refused an edit from {}: no permission", player.getGameProfile().name());
                Platform.get().send(player, result(edit.id(), false, "denied"));
            }
            return;
        }
        // Caps pending uploads at 64 by dropping every pending upload when a new key would make a
        // 65th.
        if (!edits.containsKey(key) && edits.size() >= 64) edits.clear();
        // The assembler is created from the first part that arrives, with 4_194_304 as its limit;
        // unpack below gets the same limit.
        SyncCodec.Assembler assembler = edits.computeIfAbsent(key, k ->
                new SyncCodec.Assembler(edit.id(), edit.count(), 4_194_304, System.currentTimeMillis()));
        // A rejected part drops the whole upload and reports broken, so the client has to send all
        // parts again.
        if (!assembler.add(edit.index(), edit.count(), edit.data())) {
            edits.remove(key);
            Platform.get().send(player, result(edit.id(), false, "broken"));
            return;
        }
        // An incomplete upload stays in edits, waiting for its remaining parts.
        if (!assembler.complete()) return;
        edits.remove(key);
        Map<String, String> changes;
        try {
            byte[] data = assembler.join();
            changes = SyncCodec.unpack(data, 4_194_304);
        } catch (IOException broken) {
            Platform.get().send(player, result(edit.id(), false, "unread"));
            return;
        }
        // apply checks permission again before saving.
        Payloads.Result result = apply(player, edit.id(), changes);
        Platform.get().send(player, result);
    }

    public static Payloads.Result apply(ServerPlayer player, String id, Map<String, String> changes) {
        if (!canEdit(player)) return result(id, false, "denied");
        return save(player.getGameProfile().name(), player.level().getServer(), id, changes);
    }

    /**
     * Every name is checked before anything is touched. The changes are merged onto the current
     * files, where empty text means delete. The whole merged set is then validated, so an edit
     * that breaks against another file is refused. Only error-level problems block, and the first
     * of them is reported, trimmed.
     */
    public static Payloads.Result save(String who, MinecraftServer server, String id, Map<String, String> changes) {
        for (String name : changes.keySet()) {
            if (!SyncCodec.safeName(name)) return result(id, false, "bad_name", name);
        }
        Map<String, String> before = RuleFiles.files();
        Map<String, String> after = new TreeMap<>(before);
        changes.forEach((name, text) -> {
            if (text.isEmpty()) after.remove(name);
            else after.put(name, text);
        });
        Rules parsed = Rules.read(after);
        List<Rules.Problem> problems = RuleEngine.validate(parsed);
        List<Rules.Problem> errors = problems.stream().filter(Rules.Problem::error).toList();
        if (!errors.isEmpty()) {
            return result(id, false, "errors", String.valueOf(errors.size()), trim(errors.get(0).toString()));
        }
        // Each changed file that exists is first copied to backup/<name>.bak, replacing any older
        // backup, then written or deleted.
        Path folder = RuleFiles.folder();
        try {
            Files.createDirectories(folder.resolve("backup"));
            for (Map.Entry<String, String> change : changes.entrySet()) {
                Path file = folder.resolve(change.getKey());
                if (Files.exists(file)) {
                    Files.copy(file, folder.resolve("backup").resolve(change.getKey() + ".bak"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                if (change.getValue().isEmpty()) Files.deleteIfExists(file);
                else if (!Common.write(file, change.getValue()))
                    throw new IOException("Could not write " + change.getKey());
            }
        } catch (IOException broken) {
            Common.LOGGER.error("Gear Balancer could not save an edit", broken);
            return result(id, false, "not_saved", trim(String.valueOf(broken.getMessage())));
        }
        // Logs a per-rule difference for each changed file once all files are written.
        for (Map.Entry<String, String> change : changes.entrySet()) {
            Common.LOGGER.info("Gear Balancer edit by {}: {} {}", who, change.getKey(),
                    describe(before.get(change.getKey()), change.getValue()));
        }
        // Loads the merged texts already parsed above rather than reading the folder again. If the
        // engine keeps the old rules, the files stay written but the result is not_loaded.
        RuleEngine.Report report = load(after, parsed, server, true);
        if (report.kept()) return result(id, false, "not_loaded");
        // saved carries the number of changed files, then the report's rule and item counts, e.g.
        // args 1, 12, 40.
        return result(id, true, "saved", String.valueOf(changes.size()), String.valueOf(report.rules()),
                String.valueOf(report.items()));
    }

    private static Payloads.Result result(String id, boolean ok, String key, String... args) {
        return new Payloads.Result(id, ok, key, List.of(args));
    }

    /**
     * Caps text at 2000 characters so a single error or message cannot make the result very large.
     */
    private static String trim(String text) {
        return text.length() > 2000 ? text.substring(0, 2000) : text;
    }

    /**
     * Compares rules by id. E.g. before holds rule a with change {"x":1}, and after holds a with
     * {"x":2} plus rule b. That gives added [b], changed [a ({"x":1} > {"x":2})], removed [].
     */
    static String describe(String before, String after) {
        Map<String, String> old = byId(before);
        Map<String, String> now = byId(after);
        List<String> added = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        now.forEach((id, text) -> {
            if (!old.containsKey(id)) added.add(id);
            else if (!old.get(id).equals(text)) changed.add(id + " (" + old.get(id) + " > " + text + ")");
        });
        old.keySet().forEach(id -> {
            if (!now.containsKey(id)) removed.add(id);
        });
        return "added " + added + ", changed " + changed + ", removed " + removed;
    }

    /**
     * Rules without an id are named by their 1-based position, so the third becomes rule3. A null
     * or empty text gives an empty map, so a new file reads as all added. Any parse failure,
     * including a missing rules array, adds an (unreadable) entry with the text length after
     * whatever rules were already read.
     */
    private static Map<String, String> byId(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return out;
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            int index = 0;
            for (JsonElement rule : root.getAsJsonArray("rules")) {
                index++;
                JsonObject object = rule.getAsJsonObject();
                String id = object.has("id") ? object.get("id").getAsString() : "rule" + index;
                JsonElement change = object.get("change");
                out.put(id, change == null ? "" : change.toString());
            }
        } catch (RuntimeException ignored) {
            out.put("(unreadable)", text.length() + " characters");
        }
        return out;
    }

    /**
     * Drops this player's unfinished uploads and sent records, so a rejoin gets the originals and
     * rule parts again.
     */
    public static void loggedOut(ServerPlayer player) {
        String prefix = player.getUUID() + "/";
        state().edits.keySet().removeIf(key -> key.startsWith(prefix));
        synchronized (Sync.class) {
            state().sentOriginals.remove(player.getUUID());
            state().sentRules.remove(player.getUUID());
        }
    }
}
