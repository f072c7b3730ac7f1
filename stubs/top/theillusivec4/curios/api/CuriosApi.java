/* Stand-in for Curios' class of this name (not served by any registry); only what Gear Balancer uses. */
package top.theillusivec4.curios.api;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Which slots an item fits and the modifiers it gives there (a run registers them), and each wearer's
 * curio inventory (a run gives the slots).
 */
public final class CuriosApi {
    private record Curio(List<String> slots, Multimap<Holder<Attribute>, AttributeModifier> modifiers) {}

    private static final Map<Item, Curio> CURIOS = new LinkedHashMap<>();
    private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    public static void registerCurio(Item item, Multimap<Holder<Attribute>, AttributeModifier> modifiers, String... slots) {
        CURIOS.put(item, new Curio(List.of(slots), ImmutableMultimap.copyOf(modifiers)));
    }

    public static void giveSlots(LivingEntity wearer, String slot, int count) {
        INVENTORIES.computeIfAbsent(wearer, ignored -> new Inventory()).curios.put(slot, new Slots(count));
    }

    public static Map<String, Integer> getItemStackSlots(ItemStack stack, Level level) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Curio curio = CURIOS.get(stack.getItem());
        if (curio != null) curio.slots().forEach(slot -> out.put(slot, 1));
        return out;
    }

    public static Identifier getSlotId(SlotContext context) {
        return Identifier.fromNamespaceAndPath("curios", context.identifier() + "/" + context.index());
    }

    /** The item's modifiers for that place, after the listeners of CurioAttributeModifierEvent had their say. */
    public static Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext context, Identifier id, ItemStack stack) {
        Curio curio = CURIOS.get(stack.getItem());
        CurioAttributeModifierEvent event = new CurioAttributeModifierEvent(stack, context,
            curio == null ? LinkedHashMultimap.create() : curio.modifiers());
        NeoForge.EVENT_BUS.post(event);
        return event.getModifiers();
    }

    public static Optional<Inventory> getCuriosInventory(LivingEntity wearer) {
        return Optional.ofNullable(INVENTORIES.get(wearer));
    }

    /** A wearer's curio slots by slot type. */
    public static final class Inventory {
        private final Map<String, Slots> curios = new LinkedHashMap<>();

        public Map<String, Slots> getCurios() { return curios; }
        public Optional<Slots> getStacksHandler(String slot) { return Optional.ofNullable(curios.get(slot)); }
        public void setEquippedCurio(String slot, int index, ItemStack stack) { curios.get(slot).getStacks().setStackInSlot(index, stack); }
    }

    /** The places of one slot type and whether each is shown. */
    public static final class Slots {
        private final IDynamicStackHandler stacks;
        private final List<Boolean> renders = new ArrayList<>();

        Slots(int count) {
            stacks = new IDynamicStackHandler(count);
            for (int index = 0; index < count; index++) renders.add(true);
        }

        public int getSlots() { return stacks.getSlots(); }
        public IDynamicStackHandler getStacks() { return stacks; }
        public List<Boolean> getRenders() { return renders; }
    }
}
