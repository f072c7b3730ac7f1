/*
 * Implements Platform for Fabric. It uses FabricLoader for folders and mod metadata, item data
 * components for attribute modifiers and enchantability, a data attachment for per-entity tags,
 * and Fabric networking for payloads. finalModifiers runs the stack's base component through
 * RuleEngine.modify, the same path FabricHooks uses. Client-to-server sends go through a
 * replaceable static hook instead of a direct networking call.
 */
package com.eltelio.gearbalancer.fabric;

import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.rules.RuleEngine;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantable;

/** Loader + network + attachment adapters for a Fabric runtime. */
final class FabricPlatform implements Platform {
    /** Client send hook, set by FabricClient. */
    static Consumer<CustomPacketPayload> toServer = payload -> {};

    /** Per-entity data, saved with the entity. */
    static final AttachmentType<CompoundTag> DATA = AttachmentRegistry.create(
        Identifier.fromNamespaceAndPath("gear_balancer", "data"),
        builder -> builder.persistent(CompoundTag.CODEC).initializer(CompoundTag::new));

    @Override
    public Path gameFolder() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Path configFolder() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Map<String, String> mods() {
        // A TreeMap keeps the result sorted by mod id, and a repeated id keeps the last version
        // put.
        var out = new TreeMap<String, String>();
        FabricLoader.getInstance().getAllMods().forEach(mod ->
            out.put(mod.getMetadata().getId(), mod.getMetadata().getVersion().getFriendlyString()));
        return out;
    }

    @Override
    public String modName(String id) {
        // Falls back to the id itself when no loaded mod has that id.
        return FabricLoader.getInstance().getModContainer(id)
            .map(mod -> mod.getMetadata().getName()).orElse(id);
    }

    @Override
    public ItemAttributeModifiers baseModifiers(ItemStack stack) {
        // A stack without the component yields the empty modifier set instead of null, so
        // RuleEngine.modify gets a value to work on.
        return stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    @Override
    public ItemAttributeModifiers finalModifiers(ItemStack stack) {
        return modify(stack, baseModifiers(stack));
    }

    static ItemAttributeModifiers modify(ItemStack stack, ItemAttributeModifiers base) {
        return RuleEngine.modify(stack, base);
    }

    @Override
    public int enchantability(ItemStack stack) {
        var data = stack.get(DataComponents.ENCHANTABLE);
        // Items without an ENCHANTABLE component count as enchantability 0.
        return data == null ? 0 : data.value();
    }

    @Override
    public CompoundTag persistentData(Entity entity) {
        // When no tag is attached yet, the DATA initializer creates an empty one, which is
        // attached and returned. persistentDataIfPresent uses getAttached and gets null in that
        // case instead.
        return entity.getAttachedOrCreate(DATA);
    }

    @Override
    public CompoundTag persistentDataIfPresent(Entity entity) {
        return entity.getAttached(DATA);
    }

    @Override
    public boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // True only when the player's client has registered to receive this payload type.
        return ServerPlayNetworking.canSend(player, type);
    }

    @Override
    public void send(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        toServer.accept(payload);
    }
}
