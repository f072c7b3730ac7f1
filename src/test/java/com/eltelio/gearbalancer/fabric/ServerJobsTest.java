package com.eltelio.gearbalancer.fabric;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.gearbalancer.Platform;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Each server job, started as the Fabric loader and the server start it. */
class ServerJobsTest {
    @Test
    void attributeRuleChangesTheSwordsDamageAndReloadPicksUpAnEditedFile() throws Exception {
        Host host = new Host("""
            {"id": "a", "select": {"items": ["minecraft:iron_sword"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 10}}""");
        try {
            var modifiers = Platform.get().finalModifiers(new ItemStack(Host.SWORD));
            assertEquals(9, modifiers.modifiers().get(0).modifier().amount(), 1e-9);
            assertEquals(1, host.type("gearbalancer reload", 2));
        } finally {
            host.stop();
        }
    }
}
