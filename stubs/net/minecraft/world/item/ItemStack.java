/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item;

import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/** An item, a count and the stack's own component changes. */
public final class ItemStack implements DataComponentGetter {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final DataComponentPatch patch;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this(item, count, new DataComponentPatch()); }
    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) { this(item.value(), count, patch); }
    private ItemStack(Item item, int count, DataComponentPatch patch) { this.item = item; this.count = count; this.patch = patch.copy(); }

    /**
     * An empty stack gives null here, where Minecraft gives air, so is(null) holds for any empty
     * stack.
     */
    public Item getItem() { return isEmpty() ? null : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public boolean isEmpty() { return item == null || count <= 0; }
    public void shrink(int by) { count -= by; }
    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int count) { return isEmpty() ? EMPTY : new ItemStack(item, count, patch); }
    public Holder<Item> typeHolder() { return item.builtInRegistryHolder(); }
    public DataComponentPatch getComponentsPatch() { return patch.copy(); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && item.builtInRegistryHolder().is(tag); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        return patch.has(type) ? (T) patch.value(type) : item.components().get(type);
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    /**
     * The value is stored as given here, while Minecraft clamps it between zero and the maximum
     * damage.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, damage); }
    public boolean isEnchanted() { return has(DataComponents.ENCHANTMENTS); }
    /**
     * Always the item's translated name here, while Minecraft first shows a custom or item name
     * component when the stack has one.
     */
    public Component getHoverName() { return Component.translatable(item.getDescriptionId()); }
    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool == null ? 1f : tool.getMiningSpeed(state);
    }
    /** NeoForge: the stack's modifiers, or its item's defaults when it has none, as ItemAttributeModifierEvent's listeners leave them. */
    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers own = getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        return NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(this, own.modifiers().isEmpty() ? item.getDefaultAttributeModifiers(this) : own)).build();
    }
    /** Each attribute modifier the stack gives in that slot, read through getAttributeModifiers as on NeoForge. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        if (isEmpty()) return;
        for (var entry : getAttributeModifiers().modifiers()) {
            if (entry.slot().test(slot)) action.accept(entry.attribute(), entry.modifier());
        }
    }

    public <T> void set(DataComponentType<T> type, T value) { patch.put(type, value); }
}
