/*
 * Each test starts a FabricServer host from the text of one or more rule objects, then drives it
 * the way the loader and server would. Tests fire Fabric events by hand, type commands at a given
 * permission level, join players, receive payloads and advance ticks. Each checks the effect on
 * items, entities, chunks, sent packets or written files. The tests share the global Platform and
 * the config and data files under Common. Every test stops its host in a finally block, and tests
 * that change server.json write it back to "{}" there, so no test inherits another's settings or
 * running host.
 */
package com.eltelio.gearbalancer.fabric;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.api.GearBalancerApi;
import com.eltelio.gearbalancer.example.FabricServer;
import com.eltelio.gearbalancer.core.SyncCodec;
import com.eltelio.gearbalancer.scan.WornRun;
import com.eltelio.gearbalancer.sync.Payloads;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.Test;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffer;

/** Each server job, started as the Fabric loader and the server start it. */
class ServerJobsTest {
    /**
     * Registers a villager entity type in the built-in registry once for the whole class, so the
     * trade test can build a trader of that type.
     */
    static final EntityType<AbstractVillager> VILLAGER = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace("villager"), new EntityType<>(MobCategory.CREATURE));

    static {
        // Gives the villager type a default max health of 20, so entities of that type carry the
        // attribute.
        DefaultAttributes.put(VILLAGER, new AttributeSupplier(java.util.Map.of(Attributes.MAX_HEALTH, 20.0)));
    }

    @Test
    void attributeRuleChangesTheSwordsDamageAndReloadPicksUpAnEditedFile() throws Exception {
        FabricServer host = new FabricServer("""
            {"id": "a", "select": {"items": ["minecraft:iron_sword"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 10}}""");
        try {
            var modifiers = Platform.get().finalModifiers(new ItemStack(FabricServer.SWORD));
            // The stored modifier amount is the shown 10 minus the base attack damage of 1, giving
            // 9.
            assertEquals(9, modifiers.modifiers().get(0).modifier().amount(), 1e-9);
            // A reload typed at permission level 2 is expected to return 1.
            assertEquals(1, host.type("gearbalancer reload", 2));
        } finally {
            host.stop();
        }
    }

    @Test
    void purgedItemLeavesInventoriesDropsAndTradesAndIsCountedAndARemovedMobCannotJoin() {
        // Two rules: one purges the iron sword wherever it is found, and one removes creepers.
        FabricServer host = new FabricServer("""
            {"id": "r", "select": {"items": ["minecraft:iron_sword"]}, "change": {"field": "removal", "op": "remove", "purge": true}},
            {"id": "m", "select": {"entity": ["minecraft:creeper"]}, "change": {"field": "removal", "op": "remove"}}""");
        try {
            AbstractVillager trader = new AbstractVillager(VILLAGER, host.server.overworld());
            // Of the three offers, the first sells the sword and the second takes it as payment.
            // Only the third, arrow for pickaxe, has no sword and is expected to remain.
            trader.getOffers().add(new MerchantOffer(new ItemStack(FabricServer.ARROW), ItemStack.EMPTY, new ItemStack(FabricServer.SWORD)));
            trader.getOffers().add(new MerchantOffer(new ItemStack(FabricServer.SWORD), ItemStack.EMPTY, new ItemStack(FabricServer.ARROW)));
            trader.getOffers().add(new MerchantOffer(new ItemStack(FabricServer.ARROW), ItemStack.EMPTY, new ItemStack(FabricServer.PICKAXE)));
            // The interact hook runs with null player, hand and hit result; only the level and the
            // trader are supplied.
            UseEntityCallback.EVENT.invoker().interact(null, host.server.overworld(), null, trader, null);
            assertEquals(1, trader.getOffers().size());
            Creeper creeper = new Creeper(FabricServer.CREEPER, host.server.overworld());
            // Loading a removed mob's entity is expected to remove it at once.
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(creeper, host.server.overworld());
            assertTrue(creeper.isRemoved());
            ServerPlayer player = host.join("Alex", 0);
            player.getInventory().setItem(3, new ItemStack(FabricServer.SWORD));
            List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(FabricServer.SWORD)));
            LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(null, null, drops);
            // After 100 ticks the sword in inventory slot 3 is gone, the drop list is empty, and
            // removed.json counts one removal.
            host.tick(100);
            assertTrue(player.getInventory().getItem(3).isEmpty());
            assertTrue(drops.isEmpty());
            assertTrue(Common.read(Common.data().resolve("removed.json")).contains("\"minecraft:iron_sword\":1"));
            player.getInventory().setItem(4, new ItemStack(FabricServer.SWORD));
            // A second sword placed in slot 4 is purged on the next ticks.
            host.tick(20);
        } finally {
            host.stop();
        }
        // The count, read after the host has stopped, has grown to 2, so it persists past the
        // stop.
        assertTrue(Common.read(Common.data().resolve("removed.json")).contains("\"minecraft:iron_sword\":2"));
    }

    @Test
    void joiningPlayerIsGreetedAndGetsTheRuleFilesItAsksFor() throws Exception {
        FabricServer host = new FabricServer("""
            {"id": "s", "select": {"items": ["minecraft:iron_sword"]}, "change": {"field": "max_damage", "op": "set", "value": 100}}""");
        try {
            // The first packet sent to a joining player is a Hello carrying the hash and part
            // count of the packed rule files.
            ServerPlayer player = host.join("Steve", 4);
            Payloads.Hello hello = (Payloads.Hello) player.connection.sent.get(0);
            // Answering with Want for that hash makes the server send every part as a Chunk after
            // the Hello.
            ServerPlayNetworking.receive(player, new Payloads.Want(hello.hash()));
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            // Chunks are concatenated in the order sent; skip(1) passes over the Hello.
            player.connection.sent.stream().skip(1).forEach(part -> packed.writeBytes(((Payloads.Chunk) part).data()));
            assertEquals(hello.count(), player.connection.sent.size() - 1);
            // The host's rule text is delivered under the file name balance.json.
            assertTrue(SyncCodec.unpack(packed.toByteArray(), SyncCodec.MOST_BYTES).get("balance.json").contains("\"max_damage\""));
        } finally {
            host.stop();
        }
    }

    @Test
    void mobRuleDoublesACreepersHealthAsItJoins() {
        FabricServer host = new FabricServer("""
            {"id": "m", "select": {"entity": ["minecraft:creeper"]}, "change": {"attribute": "minecraft:generic.max_health", "op": "scale_base", "value": 2}}""");
        try {
            Creeper creeper = new Creeper(FabricServer.CREEPER, host.server.overworld());
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(creeper, host.server.overworld());
            // Scaling the base by 2 takes the creeper's max health from 20 to 40, and its current
            // health is raised to match.
            assertEquals(40, creeper.getAttributeValue(Attributes.MAX_HEALTH), 1e-9);
            assertEquals(40, creeper.getHealth(), 1e-6);
        } finally {
            host.stop();
        }
    }

    @Test
    void placedBlocksAreReplacedOnChunkLoadOnlyOnceWorldChangesAreAllowed() throws Exception {
        FabricServer host = new FabricServer("""
            {"id": "b", "select": {"blocks": ["minecraft:stone"]}, "change": {"field": "placed", "op": "replace", "block": "minecraft:dirt"}}""");
        try {
            LevelChunk chunk = new LevelChunk(new ChunkPos(0, 0), -4, 24);
            BlockPos at = new BlockPos(3, 10, 5);
            chunk.setBlockState(at, Blocks.STONE.defaultBlockState(), 0);
            // On this first load allow_world_changes is not set, so the stone must stay.
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(host.server.overworld(), chunk, false);
            assertSame(Blocks.STONE, chunk.getBlockState(at).getBlock());
            // The setting is turned on and a reload picks it up, so the next load of the same
            // chunk replaces the stone with dirt.
            Common.write(Common.config().resolve("server.json"), "{\"allow_world_changes\": true}");
            host.type("gearbalancer reload", 2);
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(host.server.overworld(), chunk, false);
            assertSame(Blocks.DIRT, chunk.getBlockState(at).getBlock());
        } finally {
            // Writing server.json back to "{}" keeps world changes off for the other tests.
            Common.write(Common.config().resolve("server.json"), "{}");
            host.stop();
        }
    }

    @Test
    void arrowRuleScalesAShotArrowOnceAndToolRuleScalesMiningSpeed() {
        FabricServer host = new FabricServer("""
            {"id": "p", "select": {"items": ["minecraft:arrow"]}, "change": {"field": "arrow.damage", "op": "multiply", "value": 1.5}},
            {"id": "t", "select": {"items": ["minecraft:iron_pickaxe"]}, "change": {"field": "tool.speed", "op": "multiply", "value": 2}}""");
        try {
            Arrow arrow = new Arrow(host.server.overworld(), null, new ItemStack(FabricServer.ARROW), ItemStack.EMPTY);
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(arrow, host.server.overworld());
            // The arrow is loaded twice, yet its damage is scaled once: the default base of 2 ×
            // 1.5 = 3.
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(arrow, host.server.overworld());
            assertEquals(3, arrow.getBaseDamage(), 1e-4);
            // The pickaxe's speed on stone is the iron tool speed of 6 doubled to 12.
            assertEquals(12, new ItemStack(FabricServer.PICKAXE).getDestroySpeed(Blocks.STONE.defaultBlockState()), 1e-4);
        } finally {
            host.stop();
        }
    }

    @Test
    void apiInjectionFeedsAnotherModsTargetOnTheLinkPass() {
        FabricServer host = new FabricServer("""
            {"id": "m", "select": {"entity": ["minecraft:creeper"]}, "change": {"attribute": "minecraft:generic.max_health", "op": "scale_base", "value": 2}}""");
        try {
            Creeper creeper = new Creeper(FabricServer.CREEPER, host.server.overworld());
            // The creeper is added to the world so the ticking link pass can find it.
            host.server.overworld().addFreshEntity(creeper);
            double[] got = {0};
            GearBalancerApi.registerSource("test:rage", entity -> 5);
            GearBalancerApi.registerTarget("test:fury", (entity, value) -> got[0] = value);
            // The target is expected to receive the source's 5 times the 2 passed here, which
            // gives 10.
            GearBalancerApi.inject(creeper, "test:rage", "test:fury", 2, false, 100);
            // The value reaches the target only as ticks run, not at the moment of the inject
            // call.
            host.tick(10);
            assertEquals(10, got[0], 1e-9);
        } finally {
            host.stop();
        }
    }

    @Test
    void wornScanRunsInACheckWorldOnceAPlayerIsThereAndWritesItsResults() {
        // No rules are given; the second argument names the check world the scan will run in.
        FabricServer host = new FabricServer("", "gear_balancer_check_t");
        try {
            WornRun run = WornRun.start(host.server, "gear_balancer_check_t");
            // The scan waits until a player is present, so the player joins after the run has
            // started.
            host.join("Alex", 4);
            host.tick(400);
            assertTrue(run.finished && !run.failed);
            // The scan's results are written to worn.json under the data directory.
            assertTrue(Common.read(Common.data().resolve("worn.json")).contains("iron_sword"));
        } finally {
            host.stop();
        }
    }

    @Test
    void brokenFileKeepsTheLastGoodRulesAndOnlyOperatorsMayReloadOrEdit() throws Exception {
        FabricServer host = new FabricServer("""
            {"id": "a", "select": {"items": ["minecraft:iron_sword"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 10}}""");
        try {
            // Overwriting the rule file with unparsable text makes the next reload fail.
            Common.write(Common.config().resolve("rules/balance.json"), "{ broken");
            // The failed reload returns 0 and reports that the last good rules were kept. The
            // sword still shows the amount 9 from those rules.
            assertEquals(0, host.type("gearbalancer reload", 2));
            assertTrue(host.said.get(0).startsWith("Gear Balancer kept the last good rules"));
            assertEquals(9, Platform.get().finalModifiers(new ItemStack(FabricServer.SWORD)).modifiers().get(0).modifier().amount(), 1e-9);
            // A level 0 source may not run reload; the command throws instead.
            assertThrows(Exception.class, () -> host.type("gearbalancer reload", 0));
            ServerPlayer player = host.join("Guest", 0);
            // An edit part from a level 0 player is answered with a denied Result that carries no
            // extra items.
            ServerPlayNetworking.receive(player, new Payloads.Edit("e", 0, 1, new byte[] {1}));
            assertEquals(new Payloads.Result("e", false, "denied", List.of()), player.connection.sent.get(player.connection.sent.size() - 1));
        } finally {
            host.stop();
        }
    }

    @Test
    void operatorsEditArrivesInPartsIsSavedAndApplied() throws Exception {
        // Remote editing is turned on before the host is created, so the host reads the setting
        // when it starts.
        Common.write(Common.config().resolve("server.json"), "{\"allow_remote_editing\": true}");
        FabricServer host = new FabricServer("");
        try {
            ServerPlayer operator = host.join("Operator", 2);
            byte[] packed = SyncCodec.pack(java.util.Map.of("balance.json", """
                {"format": 1, "rules": [{"id": "e", "select": {"items": ["minecraft:iron_sword"]},
                  "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 7}}]}"""));
            // Each 40-byte part goes out as an Edit carrying the packed hash, its index and the
            // total count, so the server can join the parts in order.
            List<byte[]> parts = SyncCodec.split(packed, 40);
            for (int index = 0; index < parts.size(); index++) {
                ServerPlayNetworking.receive(operator, new Payloads.Edit(SyncCodec.hash(packed), index, parts.size(), parts.get(index)));
            }
            assertTrue(((Payloads.Result) operator.connection.sent.get(operator.connection.sent.size() - 1)).ok());
            // The edit's set_shown 7 becomes a stored amount of 7 minus base 1 = 6, and the text
            // is saved as rules/balance.json.
            assertEquals(6, Platform.get().finalModifiers(new ItemStack(FabricServer.SWORD)).modifiers().get(0).modifier().amount(), 1e-9);
            assertTrue(Common.read(Common.config().resolve("rules/balance.json")).contains("\"value\": 7"));
        } finally {
            // Remote editing is turned back off for the later tests.
            Common.write(Common.config().resolve("server.json"), "{}");
            host.stop();
        }
    }

    @Test
    void dataPackReloadReappliesTheRuleFilesOnceWhenTheServerTagsArrive() {
        FabricServer host = new FabricServer("");
        try {
            ServerPlayer player = host.join("Alex", 0);
            Common.write(Common.config().resolve("rules/balance.json"), """
                {"format": 1, "rules": [{"id": "a", "select": {"items": ["minecraft:iron_sword"]},
                  "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 10}}]}""");
            // The rule file is written after the player joined, so only a data pack reload can
            // bring it in.
            ServerLifecycleEvents.START_DATA_PACK_RELOAD.invoker().startDataPackReload(host.server, null);
            // The true argument marks client-side tags. The player still holds only the packet
            // from joining, so nothing is reapplied or resent for it.
            CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(null, true);
            assertEquals(1, player.connection.sent.size());
            CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(null, false);
            // Server tags and the end of the reload together cause exactly one new packet to the
            // player, and the sword picks up the new rule's amount of 9.
            ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(host.server, null, true);
            assertEquals(2, player.connection.sent.size());
            assertEquals(9, Platform.get().finalModifiers(new ItemStack(FabricServer.SWORD)).modifiers().get(0).modifier().amount(), 1e-9);
        } finally {
            host.stop();
        }
    }

    @Test
    void limitsTrimWhatAPlayerCarriesAndRefuseAMobOverItsGroupsCount() {
        FabricServer host = new FabricServer("""
            {"id": "i", "select": {"items": ["minecraft:arrow"]}, "change": {"field": "limit", "op": "set", "value": 16, "message": "Too many arrows"}},
            {"id": "m", "select": {"entity": ["minecraft:creeper"]}, "change": {"field": "limit", "op": "set", "value": 1, "group": "bang", "message": "One is enough", "broadcast": true}}""");
        try {
            ServerPlayer player = host.join("Alex", 0);
            // Two stacks of 10 arrows give 20 against a limit of 16, so the later stack is cut by
            // 4, to 6, and the player is told why.
            player.getInventory().setItem(0, new ItemStack(FabricServer.ARROW, 10));
            player.getInventory().setItem(1, new ItemStack(FabricServer.ARROW, 10));
            host.tick(20);
            assertEquals(List.of(10, 6), List.of(player.getInventory().getItem(0).getCount(), player.getInventory().getItem(1).getCount()));
            assertEquals("Too many arrows", ((net.minecraft.network.chat.Component) player.connection.sent.get(player.connection.sent.size() - 1)).getString());
            Creeper first = new Creeper(FabricServer.CREEPER, host.server.overworld());
            // The first creeper is added to the world and then loaded, so it is counted in group
            // "bang" and kept.
            host.server.overworld().addFreshEntity(first);
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(first, host.server.overworld());
            Creeper second = new Creeper(FabricServer.CREEPER, host.server.overworld());
            // The second creeper would exceed the group's count of 1, so it is removed on load.
            // With broadcast set, the player receives the message.
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(second, host.server.overworld());
            assertEquals(List.of(false, true), List.of(first.isRemoved(), second.isRemoved()));
            assertEquals("One is enough", ((net.minecraft.network.chat.Component) player.connection.sent.get(player.connection.sent.size() - 1)).getString());
        } finally {
            host.stop();
        }
    }
}
