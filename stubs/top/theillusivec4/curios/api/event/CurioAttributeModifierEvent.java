/* Stand-in for Curios' class of this name (not served by any registry); only what Gear Balancer uses. */
package top.theillusivec4.curios.api.event;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import top.theillusivec4.curios.api.SlotContext;

/** Posted when a curio's modifiers are asked for, so that listeners can change them. */
public class CurioAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final SlotContext context;
    private final Multimap<Holder<Attribute>, AttributeModifier> modifiers;

    public CurioAttributeModifierEvent(ItemStack stack, SlotContext context, Multimap<Holder<Attribute>, AttributeModifier> modifiers) {
        this.stack = stack;
        this.context = context;
        this.modifiers = LinkedHashMultimap.create(modifiers);
    }

    public ItemStack getItemStack() { return stack; }
    public SlotContext getSlotContext() { return context; }
    public Multimap<Holder<Attribute>, AttributeModifier> getModifiers() { return modifiers; }
    public void clearModifiers() { modifiers.clear(); }
    public boolean addModifier(Holder<Attribute> attribute, AttributeModifier modifier) { return modifiers.put(attribute, modifier); }
}
