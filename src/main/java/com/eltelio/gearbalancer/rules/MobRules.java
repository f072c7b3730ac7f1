/*
 * Applies mob rules to living entities on the server. set picks the mob rules out of a rule list
 * and gathers per-type facts once, and steps turns those facts into a cached step list per entity
 * type. apply first undoes whatever a mob stored last time and then applies the current steps.
 * What was changed (original attribute bases, added modifier ids, a creeper's old explosion
 * radius) is kept in the entity's persistent data under KEY, so the next apply can reverse it. The
 * first change to any mob also writes a marker file into the save, which world reads back into
 * mobData.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.MobMath;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.Rules;
import com.eltelio.gearbalancer.scan.Reader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.storage.LevelResource;

/** The mob side of rules. */
public final class MobRules {

    /** Where a mob stores what it changed. */
    private static final String KEY = "gear_balancer";

    /**
     * One pack of mob rules. {@code facts} holds, for every entity type, what a
     * rule's selection is tested against.
     */
    record State(List<Rules.Rule> rules,
                 Map<EntityType<?>, Rules.MobFacts> facts,
                 Map<EntityType<?>, List<RuleMath.Step>> plain,
                 Map<EntityType<?>, List<RuleMath.Step>> enemies) {
        /** "No rules" is an empty State, not a null one. */
        static final State EMPTY = new State(List.of(), Map.of());
        /**
         * Both step caches start empty and fill lazily in steps; they are identity maps keyed by
         * the EntityType object.
         */
        State(List<Rules.Rule> rules, Map<EntityType<?>, Rules.MobFacts> facts) {
            this(rules, facts, new IdentityHashMap<>(), new IdentityHashMap<>());
        }
    }

    private MobRules() {
    }

    /** Pick out the mob rules, gather the facts of every entity type once, and
     *  report each rule that matches no type. */
    static void set(ServerRules live, List<Rules.Rule> all, List<Rules.Problem> out) {
        List<Rules.Rule> mobs = new ArrayList<>();
        for (Rules.Rule rule : all) {
            if (rule.select().mob()) mobs.add(rule);
        }
        Map<EntityType<?>, Rules.MobFacts> facts = new IdentityHashMap<>();
        // Facts are gathered only when at least one mob rule exists; with none the map stays
        // empty, and steps returns before reading it.
        if (!mobs.isEmpty()) {
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                // false because whether a mob is an Enemy is only known from an instance, so steps
                // raises hostility per entity.
                facts.put(type, facts(type, false));
            }
        }
        live.mobs = new State(List.copyOf(mobs), facts);
        for (Rules.Rule rule : mobs) {
            // A rule is reported when its selection matches the facts of no registered entity
            // type.
            if (facts.values().stream().noneMatch(rule.select()::testMob)) {
                out.add(RuleEngine.unmatched(rule, "mobs"));
            }
        }
    }

    /** Whether this save has ever had mob rules applied. */
    static void world(ServerRules live, MinecraftServer server) {
        // A null server counts as a save without the marker.
        live.mobData = server != null && Files.exists(marker(server));
    }

    private static Path marker(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("gear_balancer").resolve("mob-data");
    }

    /** Mark the save the first time a mob is changed. */
    private static void mark(LivingEntity entity) {
        ServerRules live = ServerRules.current();
        // Only the first change while mobData is false writes the marker; later calls return at
        // once. Nothing is marked while live.empty() is true or the entity is outside a server
        // level.
        if (live.empty() || live.mobData || !(entity.level() instanceof ServerLevel level)) return;
        live.mobData = true;
        // Only the file's existence matters, since world checks it with Files.exists.
        Common.write(marker(level.getServer()), "");
    }

    /**
     * The facts an entity type is judged by: its id, namespace, tags, and
     * vanilla category. {@code enemy} makes it hostile whatever its category.
     */
    public static Rules.MobFacts facts(EntityType<?> type, boolean enemy) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        MobCategory category = type.getCategory();
        return new Rules.MobFacts(id.toString(), id.getNamespace(),
            Reader.tags(type.builtInRegistryHolder()), category.getName(),
            enemy || category == MobCategory.MONSTER);
    }

    /** The matched rules decided for this entity, cached per entity type and
     *  kind. */
    static List<RuleMath.Step> steps(LivingEntity entity) {
        State now = ServerRules.current().mobs;
        if (now.rules().isEmpty()) return List.of();
        // Hostility can depend on the instance, not only the type, so Enemy and non-Enemy entities
        // of one type get separate cached step lists.
        boolean enemy = entity instanceof Enemy;
        Map<EntityType<?>, List<RuleMath.Step>> cache = enemy ? now.enemies() : now.plain();
        return cache.computeIfAbsent(entity.getType(), type -> {
            Rules.MobFacts facts = now.facts().get(type);
            // A type missing from the gathered facts is judged on the spot from its registry data.
            if (facts == null) facts = facts(type, false);
            if (enemy && !facts.hostile()) {
                // An Enemy counts as hostile whatever its category.
                facts = new Rules.MobFacts(facts.id(), facts.mod(), facts.tags(), facts.category(), true);
            }
            // The copy is immutable because this one list is shared by every entity of the type
            // until the rule set is replaced.
            return List.copyOf(MobMath.steps(now.rules(), facts));
        });
    }

    /** Apply the rules to every living entity in every level of the server. */
    static void reapplyAll(MinecraftServer server) {
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living) apply(living);
            }
        }
    }

    /** Undo whatever a mob changed, then make it match the rules again. */
    public static void apply(LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // With no mob rules this still runs for a mob holding stored data, so changes from an
        // earlier rule set are undone.
        if (ServerRules.current().mobs.rules().isEmpty() && !hasData(entity)) return;
        try {
            one(entity);
        } catch (RuntimeException broken) {
            // Leave the mob as it is.
            Common.LOGGER.warn("Gear Balancer could not apply mob rules to {}", entity, broken);
        }
    }

    /** Whether this mob has anything of ours to undo. */
    private static boolean hasData(LivingEntity entity) {
        CompoundTag root = Platform.get().persistentDataIfPresent(entity);
        return root != null && root.contains(KEY);
    }

    private static void one(LivingEntity entity) {
        CompoundTag root = Platform.get().persistentDataIfPresent(entity);
        // Without persistent data, data is a fresh empty tag, so had is false.
        CompoundTag data = root == null ? new CompoundTag() : root.getCompoundOrEmpty(KEY);
        boolean had = !data.isEmpty();

        List<RuleMath.Step> steps = steps(entity);
        if (!had && steps.isEmpty()) return; // nothing stored and nothing to apply

        // Read before anything is undone, so the health share can be restored after max health
        // moves.
        double health = entity.getHealth();
        double oldMax = entity.getMaxHealth();

        // Undo what was stored last time.
        CompoundTag bases = data.getCompoundOrEmpty("bases");
        for (String name : bases.keySet()) {
            AttributeInstance instance = RuleEngine.instance(entity, name);
            if (instance != null) instance.setBaseValue(bases.getDoubleOr(name, 0.0));
        }
        ListTag added = data.getListOrEmpty("modifiers");
        for (int index = 0; index < added.size(); index++) {
            // Each entry is "attribute|modifier id"; the limit of 2 keeps any later "|" inside the
            // id, and entries without a "|" are skipped.
            String[] parts = added.getStringOr(index, "").split("\\|", 2);
            AttributeInstance instance = parts.length == 2 ? RuleEngine.instance(entity, parts[0]) : null;
            if (instance != null) instance.removeModifier(Identifier.parse(parts[1]));
        }
        if (entity instanceof Creeper creeper && data.contains("explosion")) {
            // Falls back to 3 when the stored value cannot be read as an int.
            creeper.explosionRadius = data.getIntOr("explosion", 3);
        }

        // next is built from scratch, so anything not re-added below is dropped from storage.
        CompoundTag next = new CompoundTag();
        if (!steps.isEmpty()) {
            Map<String, Double> originals = new LinkedHashMap<>();
            for (RuleMath.Step step : steps) {
                // Field changes have no attribute base, so only attribute steps record an
                // original.
                if (!step.change().isField()) {
                    AttributeInstance instance = RuleEngine.instance(entity, step.change().attribute());
                    if (instance != null) {
                        // putIfAbsent keeps the base from before the first step on each attribute;
                        // since the undo above already ran, this is the rule-free base.
                        originals.putIfAbsent(step.change().attribute(), instance.getBaseValue());
                    }
                }
            }
            Integer explosion = entity instanceof Creeper creeper ? creeper.explosionRadius : null;
            MobMath.Result result = MobMath.apply(originals, explosion == null ? null : explosion.doubleValue(), steps);

            CompoundTag keep = new CompoundTag();
            // Only attributes whose base MobMath changed, and which this entity has, get their
            // original stored.
            result.bases().forEach((name, value) -> {
                AttributeInstance instance = RuleEngine.instance(entity, name);
                if (instance == null) return;
                keep.putDouble(name, originals.get(name));
                instance.setBaseValue(value);
            });
            next.put("bases", keep);

            ListTag ids = new ListTag();
            for (MobMath.Modifier modifier : result.modifiers()) {
                AttributeInstance instance = RuleEngine.instance(entity, modifier.attribute());
                if (instance == null) continue;
                Identifier id = Identifier.parse(modifier.id());
                // Transient modifiers are not saved with the entity, which is why their ids are
                // kept here for the next undo.
                instance.addOrUpdateTransientModifier(
                    new AttributeModifier(id, modifier.amount(), RuleEngine.operation(modifier.op())));
                ids.add(StringTag.valueOf(modifier.attribute() + "|" + modifier.id()));
            }
            next.put("modifiers", ids);

            if (result.explosion() != null && entity instanceof Creeper creeper) {
                // Stores the radius read before the change, which is already the restored pre-rule
                // value.
                next.putInt("explosion", explosion);
                // Rounded to the nearest int, so a result of 4.5 becomes a radius of 5.
                creeper.explosionRadius = (int) Math.round(result.explosion());
            }
        }

        // When nothing was changed the key is removed, so hasData becomes false and apply skips
        // this mob while no rules exist.
        if (next.getCompoundOrEmpty("bases").isEmpty()
                && next.getListOrEmpty("modifiers").isEmpty()
                && !next.contains("explosion")) {
            if (root != null) root.remove(KEY);
        } else {
            Platform.get().persistentData(entity).put(KEY, next);
            mark(entity);
        }

        // Keep the share of health, not the raw number.
        double newMax = entity.getMaxHealth();
        if (newMax != oldMax) {
            // Example: 10 health of 20 max, with a new max of 40, should give 20 health.
            entity.setHealth((float) MobMath.keepShare(health, oldMax, newMax));
        }
    }
}
