/*
 * Implements Platform with NeoForge services: game and config folders, the installed mod list,
 * item attribute and enchantability lookups, entity persistent data, percentage scales of modded
 * attributes, and payload sending. Client-to-server sending goes through a replaceable static
 * consumer. NeoClient sets that consumer on the client only. Curio calls reach CuriosCompat, and gun
 * calls reach GunCompat, only when the matching mod was loaded at construction.
 */
package com.eltelio.gearbalancer.neo;

import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.StatLine;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantable;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.PercentageAttribute;
import net.neoforged.neoforge.network.PacketDistributor;

final class NeoPlatform implements Platform {

    /**
     * A no-op until NeoClient sets it.
     */
    static Consumer<CustomPacketPayload> toServer = ignored -> {
    };

    /**
     * Looked up once when the class loads. It is null if the reflective lookup failed.
     */
    private static final Field SCALE = scaleField();

    private final boolean curios = ModList.get().isLoaded("curios");
    private final boolean guns = ModList.get().isLoaded("scguns");

    @Override
    public Path gameFolder() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path configFolder() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Map<String, String> mods() {
        // TreeMap keeps the mod ids in sorted order.
        Map<String, String> out = new TreeMap<>();
        ModList.get().getMods().forEach(mod ->
                out.put(mod.getModId(), mod.getVersion().toString()));
        return out;
    }

    @Override
    public String modName(String id) {
        // Falls back to the id itself when no mod with that id is loaded.
        return ModList.get().getModContainerById(id)
                .map(mod -> mod.getModInfo().getDisplayName())
                .orElse(id);
    }

    @Override
    public ItemAttributeModifiers baseModifiers(ItemStack stack) {
        // An absent component and an empty one are treated the same way: either falls back to the
        // item's default modifiers for this stack.
        ItemAttributeModifiers component = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        return component.modifiers().isEmpty()
                ? stack.getItem().getDefaultAttributeModifiers(stack) : component;
    }

    @Override
    public ItemAttributeModifiers finalModifiers(ItemStack stack) {
        return stack.getAttributeModifiers();
    }

    @Override
    public int enchantability(ItemStack stack) {
        Enchantable enchantable = stack.get(DataComponents.ENCHANTABLE);
        return enchantable == null ? 0 : enchantable.value();
    }

    @Override
    public boolean hasCurios() {
        return curios;
    }

    @Override
    public void readCurios(ItemStack stack, LivingEntity wearer, List<StatLine> out) {
        if (curios) CuriosCompat.read(stack, wearer, out);
    }

    @Override
    public boolean wearCurio(LivingEntity wearer, String slot, ItemStack stack) {
        return curios && CuriosCompat.wear(wearer, slot, stack);
    }

    @Override
    public void clearCurios(LivingEntity wearer) {
        if (curios) CuriosCompat.clear(wearer);
    }

    @Override
    public void refreshCurios(ServerPlayer player, boolean add) {
        if (curios) CuriosCompat.refresh(player, add);
    }

    @Override
    public Map<String, Double> readGun(Item item) {
        return guns ? GunCompat.read(item) : Map.of();
    }

    @Override
    public Map<String, Double> gunOriginal(Item item) {
        return guns ? GunCompat.original(item) : Map.of();
    }

    @Override
    public Map<String, Map<String, Double>> gunOriginals() {
        return guns ? GunCompat.originals() : Map.of();
    }

    @Override
    public void applyGuns(Map<Item, List<RuleMath.Step>> fields, MinecraftServer server, boolean send) {
        if (guns) GunCompat.apply(fields, server, send);
    }

    @Override
    public CompoundTag persistentData(Entity entity) {
        return entity.getPersistentData();
    }

    @Override
    public CompoundTag persistentDataIfPresent(Entity entity) {
        // Reads the field directly instead of calling getPersistentData, so no tag is created for
        // an entity that has none.
        return entity.persistentData;
    }

    @Override
    public double percentScale(String attribute) {
        // Returns 0.0 when the id does not parse, belongs to the minecraft namespace, or names an
        // attribute that is not a PercentageAttribute. For a modded PercentageAttribute it returns
        // the reflected scale. It returns 100.0 when that scale cannot be read. For example,
        // "minecraft:armor" gives 0.0.
        Identifier id = Identifier.tryParse(attribute);
        if (id == null || id.getNamespace().equals("minecraft")) return 0.0;
        Attribute found = BuiltInRegistries.ATTRIBUTE.getValue(id);
        if (!(found instanceof PercentageAttribute percent)) return 0.0;
        if (SCALE == null) return 100.0;
        try {
            return SCALE.getDouble(percent);
        } catch (IllegalAccessException | RuntimeException missing) {
            return 100.0;
        }
    }

    private static Field scaleField() {
        try {
            // setAccessible can throw a runtime exception, which the catch turns into null along
            // with a missing field.
            Field field = PercentageAttribute.class.getDeclaredField("scaleFactor");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException missing) {
            return null;
        }
    }

    @Override
    public boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.hasChannel(type);
    }

    @Override
    public void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        toServer.accept(payload);
    }
}
