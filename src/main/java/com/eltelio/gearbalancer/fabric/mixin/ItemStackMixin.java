/*
 * Hands what a stack's data component lookup returns, with the stack, to FabricHooks.modifiers, so
 * a stack's attribute modifier component comes back rule-adjusted and every other component unchanged.
 */
package com.eltelio.gearbalancer.fabric.mixin;

import com.eltelio.gearbalancer.fabric.FabricHooks;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackMixin {
    @Inject(method = "get(Lnet/minecraft/core/component/DataComponentType;)Ljava/lang/Object;", at = @At("RETURN"), cancellable = true)
    private void gearBalancer$modifiers(DataComponentType<?> type, CallbackInfoReturnable<Object> info) {
        info.setReturnValue(FabricHooks.modifiers((ItemStack) (Object) this, info.getReturnValue()));
    }
}
