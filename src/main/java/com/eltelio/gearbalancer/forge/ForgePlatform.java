/*
 * Implements Platform for Forge: folders come from FMLPaths, mod data from ModList, item modifiers
 * from ItemAttributeModifiers, and networking goes through ForgeNetwork. Curio calls reach
 * CuriosCompat, and gun calls reach GunCompat, only when the matching mod was loaded at
 * construction. Otherwise they return empty, false or zero results, or do nothing.
 */
package com.eltelio.gearbalancer.forge;

import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.port.Access;
import com.eltelio.gearbalancer.port.ItemAttributeModifiers;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.sync.Payloads;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

final class ForgePlatform implements Platform {
    /**
     * A class name compared as a string, not a class reference.
     */
    private static final String PERCENT = "dev.shadowsoffire.attributeslib.impl.PercentBasedAttribute";

    /**
     * Both mod checks are read once, when this object is built.
     */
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
        // A TreeMap keeps the mod ids sorted.
        Map<String, String> out = new TreeMap<>();
        ModList.get().getMods().forEach(mod -> out.put(mod.getModId(), mod.getVersion().toString()));
        return out;
    }

    @Override
    public String modName(String id) {
        // Falls back to the id itself when no container has that id.
        return ModList.get().getModContainerById(id).map(mod -> mod.getModInfo().getDisplayName()).orElse(id);
    }

    @Override
    public ItemAttributeModifiers baseModifiers(ItemStack stack) {
        return ItemAttributeModifiers.base(stack);
    }

    @Override
    public ItemAttributeModifiers finalModifiers(ItemStack stack) {
        return ItemAttributeModifiers.finals(stack);
    }

    @Override
    public int enchantability(ItemStack stack) {
        return stack.getEnchantmentValue();
    }

    @Override
    public boolean hasCurios() {
        return this.curios;
    }

    @Override
    public void readCurios(ItemStack stack, LivingEntity wearer, List<StatLine> out) {
        if (this.curios) {
            CuriosCompat.read(stack, wearer, out);
        }
    }

    @Override
    public boolean wearCurio(LivingEntity wearer, String slot, ItemStack stack) {
        // Short-circuits, so CuriosCompat is not touched without Curios and the result is false.
        return this.curios && CuriosCompat.wear(wearer, slot, stack);
    }

    @Override
    public void clearCurios(LivingEntity wearer) {
        if (this.curios) {
            CuriosCompat.clear(wearer);
        }
    }

    @Override
    public void refreshCurios(ServerPlayer player, boolean add) {
        if (this.curios) {
            CuriosCompat.refresh(player, add);
        }
    }

    @Override
    public double percentScale(String attribute) {
        // Attributes in the minecraft namespace return 0 without any lookup.
        if (attribute.startsWith("minecraft:")) {
            return 0d;
        }
        Attribute found = RuleEngine.holder(attribute);
        if (found == null) {
            return 0d;
        }
        // Walks the superclass chain up to Attribute.
        for (Class<?> walk = found.getClass(); walk != null && walk != Attribute.class; walk = walk.getSuperclass()) {
            // Named, not referenced, so Attributes Lib stays optional.
            if (walk.getName().equals(PERCENT)) {
                // Example: an attribute whose class extends the named class matches on the second
                // step of the walk and returns 100. A class that reaches Attribute without a match
                // returns 0.
                return 100d;
            }
        }
        return 0d;
    }

    @Override
    public Map<String, Double> readGun(Item item) {
        // `Map.of()` gives an empty, immutable map when the gun mod is absent.
        return this.guns ? GunCompat.read(item) : Map.of();
    }

    @Override
    public Map<String, Double> gunOriginal(Item item) {
        return this.guns ? GunCompat.original(item) : Map.of();
    }

    @Override
    public Map<String, Map<String, Double>> gunOriginals() {
        return this.guns ? GunCompat.originals() : Map.of();
    }

    @Override
    public void applyGuns(Map<Item, List<RuleMath.Step>> fields, MinecraftServer server, boolean send) {
        if (this.guns) {
            GunCompat.apply(fields, server, send);
        }
    }

    @Override
    public CompoundTag persistentData(Entity entity) {
        return entity.getPersistentData();
    }

    @Override
    public CompoundTag persistentDataIfPresent(Entity entity) {
        // Unlike `persistentData`, this goes through `Access.persistentData` instead of calling
        // `getPersistentData` on the entity.
        return Access.persistentData(entity);
    }

    @Override
    public boolean hasChannel(ServerPlayer player, Payloads.Kind<?> type) {
        // The kind is ignored; presence of the single sync channel answers for every payload type.
        return ForgeNetwork.present(player);
    }

    @Override
    public void send(ServerPlayer player, Payloads.Payload payload) {
        ForgeNetwork.send(player, payload);
    }

    @Override
    public void sendToServer(Payloads.Payload payload) {
        ForgeNetwork.sendToServer(payload);
    }
}
