/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A loot modifier with an optional condition and a priority; the modifier runs when the condition holds. */
public abstract class LootModifier implements IGlobalLootModifier {
    protected final Optional<Holder<LootItemCondition>> condition;
    protected final int priority;

    protected LootModifier(Optional<Holder<LootItemCondition>> condition, int priority) {
        this.condition = condition;
        this.priority = priority;
    }

    /** The condition and priority fields; loot conditions in data are beyond this stand-in, so one that is named fails to decode. */
    protected static <T extends LootModifier> RecordCodecBuilder.P2<T, Optional<Holder<LootItemCondition>>, Integer> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return new RecordCodecBuilder.P2<>(
            new RecordCodecBuilder.Field<T, Optional<Holder<LootItemCondition>>>("condition", json -> {
                throw new IllegalArgumentException("Loot conditions cannot be read here");
            }, ignored -> null, Optional.empty(), modifier -> modifier.condition),
            new RecordCodecBuilder.Field<T, Integer>("priority", json -> json.getAsInt(), JsonPrimitive::new, 1000, modifier -> modifier.priority));
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context);

    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> loot, LootContext context) {
        return condition.map(test -> test.value().test(context)).orElse(true) ? doApply(loot, context) : loot;
    }
}
