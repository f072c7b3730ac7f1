/*
 * Wraps the consumer passed to the loot table's method_328 so stacks whose item is removed are
 * dropped before the caller receives them.
 */
package com.eltelio.gearbalancer.fabric.mixin;

import com.eltelio.gearbalancer.rules.Removal;

import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_52;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_52.class)
public abstract class LootTableMixin {

    @ModifyVariable(method = "method_328", at = @At("HEAD"), argsOnly = true)
    private Consumer<class_1799> gearBalancer$removed(Consumer<class_1799> output) {
        // When nothing is removed, the original consumer passes through unwrapped and skips the
        // per-stack check.
        if (!Removal.anyRemoved()) return output;
        return stack -> { if (!Removal.removed(stack.method_7909())) output.accept(stack); };
    }
}
