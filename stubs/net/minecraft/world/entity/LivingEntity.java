/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with attributes, health, worn and held items and effects. */
public class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected final List<MobEffectInstance> effects = new ArrayList<>();
    private float health;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        health = getMaxHealth();
    }

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return getAttribute(attribute).getBaseValue(); }
    /**
     * A type without a max health attribute gives 20 here, where Minecraft reads the attribute and
     * throws if the type lacks it.
     */
    public float getMaxHealth() { return attributes.hasAttribute(Attributes.MAX_HEALTH) ? (float) getAttributeValue(Attributes.MAX_HEALTH) : 20f; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, getMaxHealth())); }
    public boolean isAlive() { return !isRemoved() && health > 0; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    /** Equipping takes the previous stack's modifiers for that slot off the wearer and puts the new stack's on. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Modifiers move at once here, while Minecraft moves them when the entity next ticks and
        // sees the changed slot.
        getItemBySlot(slot).forEachModifier(slot, (attribute, modifier) -> {
            if (attributes.hasAttribute(attribute)) getAttribute(attribute).removeModifier(modifier.id());
        });
        store(slot, stack);
        stack.forEachModifier(slot, (attribute, modifier) -> {
            if (attributes.hasAttribute(attribute)) getAttribute(attribute).addOrUpdateTransientModifier(modifier);
        });
    }
    protected void store(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    /**
     * Always empty here, unlike Minecraft, which returns the stack being used.
     */
    public ItemStack getUseItem() { return ItemStack.EMPTY; }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        var equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null ? equippable.slot() : EquipmentSlot.MAINHAND;
    }
    public boolean removeAllEffects() { boolean had = !effects.isEmpty(); effects.clear(); return had; }
}
