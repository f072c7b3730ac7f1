/*
 * Keeps the client in step with the server's rules and edit rights. A Hello sets view and edit
 * flags and names the ruleset hash. If the ruleset is neither applied nor a valid cached copy, the
 * client asks for it and collects chunks in an Assembler that the client tick times out after 60
 * seconds. A complete ruleset is unpacked, applied through RuleEngine and, unless rejected,
 * recorded as applied; transferred data is cached and old caches pruned. Edits go the other way as
 * chunked Edit payloads whose Result is matched by id. loggedOut resets every field to its
 * starting value.
 */
package com.eltelio.gearbalancer.client;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Perms;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.client.ui.BalanceScreen;
import com.eltelio.gearbalancer.core.SyncCodec;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.sync.GunOriginals;
import com.eltelio.gearbalancer.sync.Payloads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Receives the server's rule files, caches them on disk by hash and loads them into the engine
 * while a remote world is joined; the engine is cleared again on logout.
 */
public final class SyncClient {
    /** How many cached rulesets are kept on disk. */
    private static final int KEPT_CACHES = 5;

    /**
     * Callbacks for pending edits, keyed by the hash of the packed edit; sending identical files
     * again replaces the earlier callback.
     */
    private static final Map<String, Consumer<Payloads.Result>> WAITING = new HashMap<>();

    /**
     * Hash of the ruleset now loaded in the engine, or null when none is.
     */
    private static String applied;
    /**
     * Files of the applied ruleset, kept so retag can load them again.
     */
    private static Map<String, String> files = Map.of();
    /**
     * view starts true and edit false, and both keep those values until a Hello arrives.
     */
    private static boolean view = true;
    private static boolean edit;
    /** Whether the server has sent a hello since joining. */
    private static boolean heard;
    /**
     * Collects chunks of the one transfer in progress; null when none is running.
     */
    private static SyncCodec.Assembler assembler;

    private SyncClient() {
    }

    public static void receive(final CustomPacketPayload payload) {
        // Payload kinds not listed here are ignored.
        if (payload instanceof final Payloads.Hello hello) {
            hello(hello);
        } else if (payload instanceof final Payloads.Chunk chunk) {
            chunk(chunk);
        } else if (payload instanceof final Payloads.Result result) {
            result(result);
        } else if (payload instanceof final Payloads.Originals originals) {
            GunOriginals.received(originals.json());
        }
    }

    /** Whether this screen may be opened. Allowed until the server says otherwise. */
    public static boolean canView() {
        return !heard || view;
    }

    /** Whether this client hosts the world itself. */
    public static boolean local() {
        return Minecraft.getInstance().hasSingleplayerServer();
    }

    public static Map<String, String> files() {
        return files;
    }

    public static boolean canEdit() {
        final Minecraft game = Minecraft.getInstance();
        if (!heard) {
            // Before the server speaks, only a singleplayer host with permission level 2 may edit.
            return game.hasSingleplayerServer() && game.player != null && Perms.has(game.player.permissions(), 2);
        }
        return edit;
    }

    private static Path cache(final String hash) {
        // Each ruleset is stored under its hash, so the same rules reached from several servers
        // share one file.
        return Common.data().resolve("sync-cache").resolve(hash + ".bin");
    }

    private static void hello(final Payloads.Hello hello) {
        heard = true;
        // The permission flags are updated before the early return below, so they change even when
        // no rules are fetched.
        view = hello.view();
        edit = hello.edit();
        if (local() || hello.hash().equals(applied) || !SyncCodec.isHash(hello.hash())) {
            // Nothing to fetch for a local world, a ruleset already applied or a malformed hash.
            return;
        }

        // A cached copy is used only if it hashes to the name it is asked under.
        final Path cached = cache(hello.hash());
        if (Files.exists(cached)) {
            try {
                final byte[] data = Files.readAllBytes(cached);
                // A file whose contents no longer match its name falls through to a fresh
                // download, as does a read error.
                if (SyncCodec.hash(data).equals(hello.hash())) {
                    // Touching the file keeps it among the most recently used caches.
                    Files.setLastModifiedTime(cached, FileTime.fromMillis(System.currentTimeMillis()));
                    use(data, hello.hash());
                    return;
                }
            } catch (final IOException broken) {
                Common.LOGGER.warn("Gear Balancer could not read its rule cache", broken);
            }
        }

        // 67108864 bytes is 64 MiB; the start time is kept so tick can give up on the transfer.
        assembler = new SyncCodec.Assembler(hello.hash(), hello.count(), 67108864, System.currentTimeMillis());
        // Wakes the client tick, which times out a stalled transfer.
        Hooks.set(Hooks.Kind.CLIENT_TICK, true);
        Platform.get().sendToServer(new Payloads.Want(hello.hash()));
    }

    private static void chunk(final Payloads.Chunk chunk) {
        // Chunks that arrive with no transfer running, or for a different hash, are dropped.
        if (assembler == null || !assembler.hash().equals(chunk.hash())) {
            return;
        }
        if (!assembler.add(chunk.index(), chunk.count(), chunk.data())) {
            warn("broken");
            assembler = null;
            return;
        }
        if (!assembler.complete()) {
            return;
        }
        // The assembler is cleared before joining, so a failure in join, use or the cache write
        // still leaves the client idle.
        final SyncCodec.Assembler done = assembler;
        assembler = null;
        try {
            final byte[] data = done.join();
            // The rules are applied before the cache write, so a failed write only costs the
            // cache, not the rules.
            use(data, done.hash());
            final Path file = cache(done.hash());
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            // The file just written has the newest time, so pruning never deletes it.
            prune(file.getParent());
        } catch (final IOException broken) {
            warn("broken");
        }
    }

    /** Keeps the most recently used rulesets and deletes the rest. */
    private static void prune(final Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            // Caches are sorted newest first by modification time and the first five are kept;
            // with seven .bin files, the two oldest are deleted.
            final List<Path> old = files.filter(entry -> entry.toString().endsWith(".bin"))
                .sorted(Comparator.comparingLong(SyncClient::modified).reversed())
                .skip(KEPT_CACHES)
                .toList();
            for (final Path file : old) {
                Files.deleteIfExists(file);
            }
        } catch (final IOException broken) {
            Common.LOGGER.warn("Gear Balancer could not clean its rule cache", broken);
        }
    }

    private static long modified(final Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (final IOException gone) {
            // An unreadable time counts as 0, so such a file sorts as oldest and is deleted first.
            return 0L;
        }
    }

    private static void use(final byte[] data, final String hash) throws IOException {
        // Unpacked with a 64 MiB cap.
        final Map<String, String> files = SyncCodec.unpack(data, 67108864);
        final RuleEngine.Report report = apply(files);
        if (report.kept()) {
            // The engine kept its previous rules, so this ruleset is not recorded as applied.
            warn("rejected");
            return;
        }
        // The hash and files are only recorded on success, so a rejected ruleset is fetched again
        // on the next Hello.
        applied = hash;
        // The copy is stored so the public files() view stays fixed after this point.
        SyncClient.files = Map.copyOf(files);
        Catalog.get().invalidate();
        if (Minecraft.getInstance().gui.screen() instanceof BalanceScreen) {
            Catalog.get().ensure();
        }
    }

    private static void warn(final String reason) {
        // The reason picks a translation key, such as "broken", which becomes
        // gear_balancer.sync.broken inside the warning text.
        final Component text = Component.translatable("gear_balancer.sync.warning",
            Component.translatable("gear_balancer.sync." + reason));
        Common.LOGGER.warn(text.getString());
        final Minecraft game = Minecraft.getInstance();
        if (game.player != null) {
            game.player.sendSystemMessage(text.copy().withStyle(ChatFormatting.YELLOW));
        }
    }

    private static void result(final Payloads.Result result) {
        // Removing the entry means each callback runs at most once; a result with an unknown id is
        // ignored.
        final Consumer<Payloads.Result> done = WAITING.remove(result.id());
        if (done != null) {
            done.accept(result);
        }
    }

    /**
     * Sends all files as one packed edit, split into chunks; done is called when the server
     * answers with the matching id.
     */
    public static void requestEdit(final Map<String, String> files, final Consumer<Payloads.Result> done) {
        final byte[] data = SyncCodec.pack(files);
        // The id is the content hash of the packed data, so the server's answer can name which
        // edit it answers.
        final String id = SyncCodec.hash(data);
        // The packed data is split in 16000 units per part.
        final List<byte[]> parts = SyncCodec.split(data, 16000);
        // The callback is registered before any part is sent, so even an immediate answer finds
        // it.
        WAITING.put(id, done);
        for (int index = 0; index < parts.size(); index++) {
            Platform.get().sendToServer(new Payloads.Edit(id, index, parts.size(), parts.get(index)));
        }
    }

    public static boolean idle() {
        return assembler == null;
    }

    public static void tick() {
        // A transfer still incomplete 60 seconds after it began is abandoned with a warning; the
        // next Hello starts over.
        if (assembler != null && System.currentTimeMillis() - assembler.started() > 60_000L) {
            assembler = null;
            warn("late");
        }
    }

    /**
     * Re-applies the synced rules after tags change, when connected to a remote server with a
     * ruleset applied.
     */
    public static void retag() {
        // On a local world the engine's rules do not come from sync, and with nothing applied
        // there is nothing to redo.
        if (local() || applied == null) {
            return;
        }
        apply(files);
    }

    /**
     * Loads the files into the engine and rebuilds the player's inventory against the items that
     * were patched in before.
     */
    private static RuleEngine.Report apply(final Map<String, String> files) {
        final Minecraft game = Minecraft.getInstance();
        final List<Player> players = game.player == null ? List.of() : List.of(game.player);
        // The set of patched-in items is taken before loading, because rebuild compares the
        // inventory against the items the old rules added.
        final Set<Item> before = RuleEngine.patchedIn(players);
        final RuleEngine.Report report = RuleEngine.loadSynced(files);
        if (game.player != null) {
            RuleEngine.rebuild(game.player.getInventory(), before);
        }
        return report;
    }

    public static void loggedOut() {
        // The engine is only cleared when synced rules were loaded, leaving a singleplayer host's
        // own rules in place.
        if (applied != null) {
            RuleEngine.clear();
        }
        applied = null;
        files = Map.of();
        assembler = null;
        heard = false;
        view = true;
        edit = false;
        // Pending edit callbacks are dropped without being called.
        WAITING.clear();
        GunOriginals.clear();
    }
}
