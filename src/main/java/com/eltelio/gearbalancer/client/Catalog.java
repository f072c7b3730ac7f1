package com.eltelio.gearbalancer.client;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.client.ui.BalanceScreen;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Judge;
import com.eltelio.gearbalancer.core.Notes;
import com.eltelio.gearbalancer.core.Sheet;
import com.eltelio.gearbalancer.core.Snapshot;
import com.eltelio.gearbalancer.core.Worn;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.scan.MobScan;
import com.eltelio.gearbalancer.scan.Scan;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The client's catalog: the scanned entries, the scan behind them, the notes, the worn file, and the snapshot the
 * screen is currently showing instead of the live world.
 */
public final class Catalog {

    /**
     * EMPTY until rescan runs, SCANNING while a Scan is held (even after a cached list is
     * installed), READY after publish; invalidate sends it back to EMPTY.
     */
    public enum State { EMPTY, SCANNING, READY }

    /** Where the worn file stands. */
    public enum WornState { NONE, OLD, UNFINISHED, CURRENT }

    private static final Catalog INSTANCE = new Catalog();

    // cache reads and writes run on their own thread, one after another
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Gear Balancer scan cache");
        thread.setDaemon(true);
        return thread;
    });

    private Scan scan;
    private State state = State.EMPTY;

    private List<Entry> live = List.of();
    /**
     * Keyed by Entry.key(); an entry with no stack here gets one built from its item id in
     * fallbacks.
     */
    private Map<String, ItemStack> stacks = Map.of();
    private final Map<String, ItemStack> fallbacks = new HashMap<>();
    private Map<String, Entry> byKey = Map.of();
    /**
     * Starts at -1 while revision starts at 0, so the first byKey call always builds the map.
     */
    private int byKeyRevision = -1;
    private Map<String, Integer> classCounts = Map.of();
    private Map<String, Integer> modCounts = Map.of();
    private Set<String> statKeys = Set.of();

    private Notes notes = new Notes();
    private boolean notesLoaded;

    private Worn worn;
    private WornState wornState = WornState.NONE;

    private Snapshot viewed;
    private String lastSummary = "";
    private int revision;
    /**
     * Set by noteText; while it is set, release keeps the Notes object, and flushNotes writes to
     * disk only when it is set.
     */
    private boolean notesDirty;

    private List<Entry> mobs;                           // the mob entries, once the item scan is done
    private CompletableFuture<Snapshot> cached;         // the cache, being read on the disk thread
    private boolean checking;                           // a scan is running over a list that is already shown

    private Catalog() {}

    public static Catalog get() {
        return INSTANCE;
    }

    public State state() {
        return state;
    }

    public int progress() {
        // With no scan, progress reads 100 once READY and 0 otherwise, for example after
        // invalidate.
        return scan == null ? (state == State.READY ? 100 : 0) : scan.progress();
    }

    public int revision() {
        return revision;
    }

    /** What is listed: a snapshot when one is being viewed, the live world otherwise. */
    public List<Entry> entries() {
        return viewed != null ? viewed.entries : live;
    }

    public List<Entry> live() {
        return live;
    }

    public Snapshot viewed() {
        return viewed;
    }

    public Set<String> statKeys() {
        return statKeys;
    }

    public WornState wornState() {
        return wornState;
    }

    public Worn worn() {
        return worn;
    }

    public String lastSummary() {
        return lastSummary;
    }

    public int sameClass(Entry entry) {
        // Counts come from the live list even while a snapshot is viewed; a class missing from the
        // counts reads as 1.
        return classCounts.getOrDefault(entry.itemClass, 1);
    }

    public int sameMod(Entry entry) {
        return modCounts.getOrDefault(entry.mod, 1);
    }

    public static Path snapshotFolder() {
        return Common.data().resolve("snapshots");
    }

    /** There is something on screen, and fresher numbers are on their way. */
    public boolean checking() {
        return checking;
    }

    public boolean idle() {
        return scan == null;
    }

    private static Path cacheFile() {
        return Common.data().resolve("cache").resolve("last-scan.json.gz");
    }

    public Notes notes() {
        if (!notesLoaded) {
            loadNotes();
        }
        return notes;
    }

    public Map<String, Entry> byKey() {
        // Rebuilt only when revision has moved since the last build, and it follows entries(), so
        // it covers the viewed snapshot while one is shown; if two entries share a key, the later
        // one wins.
        if (byKeyRevision != revision) {
            Map<String, Entry> out = new HashMap<>();
            for (Entry entry : entries()) {
                out.put(entry.key(), entry);
            }
            byKey = out;
            byKeyRevision = revision;
        }
        return byKey;
    }

    /** The scanned stack for an entry, or one made from its item id when there is none. */
    public ItemStack stack(Entry entry) {
        ItemStack stack = stacks.get(entry.key());
        if (stack != null) {
            return stack;
        }
        // Built once per item id and kept until the next install or invalidate; an id that does
        // not parse or names no registered item yields ItemStack.EMPTY.
        return fallbacks.computeIfAbsent(entry.id, key -> {
            Identifier id = Identifier.tryParse(key);
            return id == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
        });
    }

    /** When nothing is loaded: reads the cache in the background and starts a scan. */
    public void ensure() {
        // Acts only from EMPTY: a running scan or a loaded list is left alone; rescan is the way
        // to force a new scan.
        if (state != State.EMPTY) {
            return;
        }

        // Key and path are worked out here on the client thread, because cacheKey reads Minecraft
        // state that the disk task should not touch.
        String key = cacheKey();
        Path file = cacheFile();
        cached = CompletableFuture.supplyAsync(() -> {
            try {
                Snapshot snapshot = Snapshot.loadGzip(file);
                // A cache written under another key (other mods, mod version or server) comes back
                // as null, and so does one that fails to load.
                return key.equals(snapshot.name) ? snapshot : null;
            } catch (IOException | RuntimeException broken) {
                return null;
            }
        }, DISK);

        // The cache read and the scan start together; tick decides later whether the cache arrived
        // in time to be shown.
        rescan();
    }

    /**
     * The cache is scoped to the mod list and to one world: the key it was written against is stored inside it, and a
     * cache with another key is not used.
     */
    private static String cacheKey() {
        Minecraft game = Minecraft.getInstance();
        // A remote server is keyed by its address; single player, and a game with no current
        // server, both use "local".
        String where = !game.hasSingleplayerServer() && game.getCurrentServer() != null ? game.getCurrentServer().ip : "local";
        // the leading number is the cache format
        return "1|" + Platform.get().mods().getOrDefault(Common.ID, "") + "|" + Common.fingerprint() + "|" + where;
    }

    /** Starts a new scan of what is in the world. */
    public void rescan() {
        Minecraft game = Minecraft.getInstance();
        // With no world or player there is nothing to scan, and the state is left as it was.
        if (game.level == null || game.player == null) {
            return;
        }

        // a list already on screen stays there until the scan has an answer to give
        checking = !live.isEmpty();
        // Mob entries from an earlier scan are dropped so they cannot be merged into this scan's
        // items.
        mobs = null;
        // The last argument is true only when the player can use game master blocks and the
        // operator items tab option is on.
        scan = new Scan(game.level.enabledFeatures(), game.level.registryAccess(), true,
                game.player.canUseGameMasterBlocks() && game.options.operatorItemsTab().get());
        state = State.SCANNING;
        revision++;

        Hooks.set(Hooks.Kind.CLIENT_TICK, true);
    }

    /** Drops everything tied to the world; notes with unsaved changes are kept. */
    public void release() {
        // invalidate clears the list and the scan; release also drops the viewed snapshot, the key
        // map, the counts and the worn file.
        invalidate();
        viewed = null;
        statKeys = Set.of();
        byKey = Map.of();
        byKeyRevision = -1;
        classCounts = Map.of();
        modCounts = Map.of();
        worn = null;
        wornState = WornState.NONE;
        // Unsaved notes survive a world change so flushNotes can still write them; saved ones are
        // reloaded from disk on next use.
        if (!notesDirty) {
            notes = new Notes();
            notesLoaded = false;
        }
    }

    /** Forgets the scan, for when the world goes away underneath it. */
    public void invalidate() {
        // With scan null, tick returns at its first check and idle reports true.
        scan = null;
        mobs = null;
        cached = null;
        checking = false;
        live = List.of();
        stacks = Map.of();
        fallbacks.clear();
        state = State.EMPTY;
        // While a snapshot is viewed, statKeys describe it rather than the live list, so they are
        // kept.
        if (viewed == null) {
            statKeys = Set.of();
        }
        revision++;
    }

    /** One client tick of work, and nothing while the balance screen is not open. */
    public void tick() {
        if (scan == null) {
            return;
        }

        Minecraft game = Minecraft.getInstance();
        if (game.level == null || game.player == null) {
            // disconnected under a scan that was reading a world that is not there any more
            invalidate();
            return;
        }
        if (!(game.gui.screen() instanceof BalanceScreen)) {
            // the scan only advances while the screen is open
            return;
        }

        // The cache counts only if it arrives before any list is shown. It is installed without
        // stacks, so stack() builds them from ids, the state stays SCANNING, and checking stays
        // true until the scan publishes. The early return gives up this tick's scan slice.
        if (cached != null && cached.isDone()) {
            Snapshot found = cached.getNow(null);
            cached = null;
            // A cache that is missing, does not match, or comes too late is simply dropped, and
            // the scan carries on.
            if (found != null && live.isEmpty()) {
                install(found.entries, Map.of());
                checking = true;
                rejudge();
                return;
            }
        }

        // The scan moves one slice per tick, so its work is spread over many frames.
        if (!scan.done()) {
            scan.slice(game.player);
            return;
        }
        // Logging the summary and building the mob entries take one tick; merging and publishing
        // come on the next.
        if (mobs == null) {
            lastSummary = scan.summary();
            Common.LOGGER.info("Gear Balancer scan finished\n{}", lastSummary);
            mobs = MobScan.entries(scan.stacks);
            return;
        }

        // the mob entries join the item entries
        List<Entry> all = new ArrayList<>(scan.found);
        all.addAll(mobs);
        mobs = null;
        // scan.stacks is handed over before scan is cleared; publish copies the map it is given.
        publish(all, scan.stacks);
        scan = null;

        // saveCache reads live, which publish has just replaced with the merged list.
        saveCache();
    }

    /** The new list goes to the screen at once and to the disk when the disk has a moment. */
    private void saveCache() {
        Snapshot snapshot = new Snapshot();
        // The current cacheKey goes into the name field, which ensure compares against on the next
        // load.
        snapshot.name = cacheKey();
        snapshot.created = Instant.now().toString();
        snapshot.entries = live;

        Path file = cacheFile();
        // Queued behind any pending cache read on the single disk thread; a failed save is only
        // logged and the list on screen is unaffected.
        DISK.execute(() -> {
            try {
                snapshot.saveGzip(file);
            } catch (IOException | RuntimeException broken) {
                Common.LOGGER.warn("Could not save the scan cache", broken);
            }
        });
    }

    /** Shows a finished list. */
    public void publish(List<Entry> entries, Map<String, ItemStack> itemStacks) {
        // install reloads the worn file, so the rejudge that follows uses the current one.
        install(entries, itemStacks);
        state = State.READY;
        checking = false;
        cached = null;
        rejudge();
    }

    private void install(List<Entry> entries, Map<String, ItemStack> itemStacks) {
        // List.copyOf gives an unmodifiable list independent of the caller's, and it throws on a
        // null element.
        live = List.copyOf(entries);
        stacks = new HashMap<>(itemStacks);
        fallbacks.clear();

        Map<String, Integer> classes = new HashMap<>();
        Map<String, Integer> mods = new HashMap<>();
        for (Entry entry : live) {
            // Three entries of one class and two of another give counts 3 and 2, which sameClass
            // and sameMod then read.
            classes.merge(entry.itemClass, 1, Integer::sum);
            mods.merge(entry.mod, 1, Integer::sum);
        }
        classCounts = classes;
        modCounts = mods;

        loadWorn();
    }

    // The judging
    // -------------------------------------------------------------------------------------------------------------

    /** New notes, a new worn set, a new snapshot: the marks have to be put on again. */
    public void rejudge() {
        Notes current = notes();
        // Live entries are judged against the worn file; snapshot entries are judged with null in
        // its place.
        for (Entry entry : live) {
            Judge.apply(entry, current, worn);
        }
        if (viewed != null) {
            for (Entry entry : viewed.entries) {
                Judge.apply(entry, current, null);
            }
        }
        // statKeys follow entries(), so they describe the viewed snapshot while one is shown.
        statKeys = Sheet.statKeys(entries());
        revision++;
    }

    public void rejudge(Entry changed) {
        // Judges only the changed entry, with no worn file while a snapshot is viewed, as rejudge
        // does; statKeys are not recomputed.
        Judge.apply(changed, notes(), viewed == null ? worn : null);
        revision++;
    }

    // Notes
    // -------------------------------------------------------------------------------------------------------------

    private void loadNotes() {
        // Marked loaded before parsing, so a failed parse is not retried on every notes() call.
        notesLoaded = true;
        try {
            // A missing or unreadable file comes back from Common.read as empty text and goes to
            // Notes.read like any other.
            notes = Notes.read(Common.read(Common.config().resolve("notes.json")));
        } catch (JsonParseException broken) {
            Common.LOGGER.error("notes.json is not valid, so it was set aside as notes.json.broken", broken);
            // The unreadable text is kept as notes.json.broken, since the next saveNotes writes a
            // fresh notes.json.
            setAside();
            notes = new Notes();
        }
    }

    private static void setAside() {
        try {
            Files.move(Common.config().resolve("notes.json"), Common.config().resolve("notes.json.broken"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException broken) {
            Common.LOGGER.error("Could not set notes.json aside", broken);
        }
    }

    public void saveNotes() {
        // The flag is cleared before writing, and the result of Common.write is not looked at.
        notesDirty = false;
        Common.write(Common.config().resolve("notes.json"), notes().write());
    }

    /** One item's notes changed: its live entries get the new text. */
    public void noteText(String id) {
        Notes current = notes();
        for (Entry entry : live) {
            // Matches on item id, so every live entry of that item is updated; entries of a viewed
            // snapshot are not touched.
            if (entry.id.equals(id)) {
                entry.note = current.text(entry);
            }
        }
        notesDirty = true;
    }

    /** Saves the notes if they have unsaved changes. */
    public void flushNotes() {
        if (notesDirty) {
            saveNotes();
        }
    }

    // The worn file
    // -------------------------------------------------------------------------------------------------------------

    /**
     * Loads the worn file; when it does not match the current mods, an unfinished one that does match is used
     * instead.
     */
    public void loadWorn() {
        worn = read("worn.json");
        wornState = worn == null ? WornState.NONE : WornState.CURRENT;

        // worn-partial.json is read only when worn.json is missing or no longer matches the
        // fingerprint.
        Worn unfinished = worn != null && worn.fingerprint.equals(Common.fingerprint()) ? null : read("worn-partial.json");
        if (unfinished != null && unfinished.fingerprint.equals(Common.fingerprint())) {
            worn = unfinished;
            wornState = WornState.UNFINISHED;
        } else if (worn != null && !worn.fingerprint.equals(Common.fingerprint())) {
            wornState = WornState.OLD;
        }
    }

    private static Worn read(String name) {
        // Read from the data folder, not the config folder where notes live.
        String text = Common.read(Common.data().resolve(name));
        if (text.isBlank()) {
            return null;
        }
        try {
            return Worn.read(text);
        } catch (JsonParseException broken) {
            Common.LOGGER.warn("Could not read {}", name, broken);
            return null;
        }
    }

    /** Saves the live list as a snapshot, in a file named after the given name. */
    public Path saveSnapshot(String name) throws IOException {
        Snapshot snapshot = new Snapshot();
        snapshot.name = name;
        snapshot.created = Instant.now().toString();
        snapshot.minecraft = SharedConstants.getCurrentVersion().name();
        snapshot.mods = new TreeMap<>(Platform.get().mods());
        // The list is copied so a later publish does not change what is saved.
        snapshot.entries = new ArrayList<>(live);

        // "My Run #2" becomes "my_run_2"; leading dots and underscores are stripped, so a name
        // like ".." ends up empty and falls back to "snapshot".
        String file = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_").replaceAll("^[._]+", "");
        if (file.isEmpty()) {
            file = "snapshot";
        }

        Path path = snapshotFolder().resolve(file + ".json");
        snapshot.save(path);
        return path;
    }

    public static List<Path> snapshots() {
        Path folder = snapshotFolder();
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted by path, which within one folder means by file name; a folder that cannot be
            // listed gives an empty list.
            return files.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().toList();
        } catch (IOException broken) {
            Common.LOGGER.warn("Could not list {}", folder, broken);
            return List.of();
        }
    }

    // Viewing
    // -------------------------------------------------------------------------------------------------------------

    /** A snapshot stands in for the live world, and its entries are judged without a worn file. */
    public void view(Snapshot snapshot) {
        // Passing null returns the screen to the live list, which is then rejudged.
        viewed = snapshot;
        rejudge();
    }

    /** For each value, how many of the entries have it. */
    public static Map<String, Integer> count(List<Entry> entries, Function<Entry, ? extends Iterable<String>> values) {
        Map<String, Integer> out = new TreeMap<>();
        for (Entry entry : entries) {
            // seen makes each entry count once per value, so values a, a, b add 1 to a and 1 to b;
            // the TreeMap keeps the result in key order.
            Set<String> seen = new HashSet<>();
            for (String value : values.apply(entry)) {
                if (seen.add(value)) {
                    out.merge(value, 1, Integer::sum);
                }
            }
        }
        return out;
    }
}
