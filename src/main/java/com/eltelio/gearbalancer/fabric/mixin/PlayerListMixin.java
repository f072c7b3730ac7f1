/*
 * Reacts to a player being made or unmade an operator: once the operator change finishes, every
 * player on the server's list is passed to Sync.permissionsChanged.
 */
package com.eltelio.gearbalancer.fabric.mixin;

import com.eltelio.gearbalancer.sync.Sync;

import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
    /**
     * Both targets share one handler, which injects at TAIL so it runs after the op list changes
     * and ignores the call's arguments.
     */
    @Inject(method = {"op(Lnet/minecraft/server/players/NameAndId;Ljava/util/Optional;Ljava/util/Optional;)V", "deop(Lnet/minecraft/server/players/NameAndId;)V"}, at = @At("TAIL"))
    private void gearBalancer$permissions(CallbackInfo info) {
        ((PlayerList) (Object) this).getPlayers().forEach(Sync::permissionsChanged);
    }
}
