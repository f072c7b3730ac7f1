/*
 * The interface the loader implements. One instance is stored in Common through set and fetched
 * through get, and common code asks it for folders, the mod list, item attribute modifiers, entity
 * persistent data and networking. Trinket and gun support are optional: their defaults report no
 * slots, accept nothing, add nothing and return empty maps, so a loader only overrides what it
 * supports. Until set is called, get returns null.
 */
package com.eltelio.gearbalancer;

import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.StatLine;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * The seams a loader plugs into the common code. Loader-specific code is reached only through this interface.
 */
public interface Platform {

    /**
     * The folder Common.data resolves the mod's own data folder against.
     */
    Path gameFolder();

    /** The folder the hand-edited files live in. */
    Path configFolder();

    /**
     * Keyed by mod id; Common removes this mod's entry before fingerprinting, and Catalog puts
     * this mod's own value into the scan cache key.
     */
    Map<String, String> mods();

    /** The display name of an installed mod. */
    String modName(String modId);

    ItemAttributeModifiers baseModifiers(ItemStack stack);

    ItemAttributeModifiers finalModifiers(ItemStack stack);

    /** The stack's enchantability. */
    int enchantability(ItemStack stack);

    CompoundTag persistentData(Entity entity);

    CompoundTag persistentDataIfPresent(Entity entity);

    /** Whether trinket slots are available; none by default. */
    default boolean hasCurios() {
        return false;
    }

    /**
     * The default adds nothing to out.
     */
    default void readCurios(ItemStack stack, LivingEntity wearer, List<StatLine> out) {}

    /** Puts a stack into a trinket slot, true when that slot takes it. */
    default boolean wearCurio(LivingEntity wearer, String slot, ItemStack stack) {
        return false;
    }

    default void clearCurios(LivingEntity wearer) {}

    default void refreshCurios(ServerPlayer player, boolean add) {}

    /** True when the player can receive payloads of this type. */
    boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type);

    void send(ServerPlayer player, CustomPacketPayload payload);

    void sendToServer(CustomPacketPayload payload);

    /**
     * The default gives 0 for every attribute.
     */
    default double percentScale(String attribute) {
        return 0;
    }

    /** A gun's base values, empty when that is not a gun. */
    default Map<String, Double> readGun(Item item) {
        return Map.of();
    }

    default Map<String, Double> gunOriginal(Item item) {
        return Map.of();
    }

    default Map<String, Map<String, Double>> gunOriginals() {
        return Map.of();
    }

    /** Applies the rule steps to the guns. */
    default void applyGuns(Map<Item, List<RuleMath.Step>> fields, MinecraftServer server, boolean send) {}

    /**
     * The loader must call this before anything uses Common's folder or fingerprint helpers, since
     * those go through get.
     */
    static void set(Platform platform) {
        Common.platform = platform;
    }

    static Platform get() {
        return Common.platform;
    }
}
