/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity.npc.villager;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class AbstractVillager extends LivingEntity {
    private final List<MerchantOffer> offers = new ArrayList<>();

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    public List<MerchantOffer> getOffers() { return offers; }
}
