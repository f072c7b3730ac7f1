/*
 * Keeps link ops and API injections applied to living entities. A pass runs when tick() sees the
 * server tick count land on a multiple of EVERY, or directly through runNow. Each rules generation
 * owns a State that caches links per entity type and holds pending injections and the modifiers
 * last applied, both keyed by entity UUID. runNow decides whether to scan every entity or only
 * those with state, and visit skips entities with nothing to do. update applies links and then
 * unexpired injections, and drops modifiers that are no longer wanted. apply reads a custom or
 * attribute source and writes the derived value to a custom target, the base value or a transient
 * ADD_VALUE modifier.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.core.Links;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.Rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * The link runtime. Copy ops keep a mob's base attribute equal to another
 * attribute's value; inject ops add a transient modifier derived from another
 * attribute. Links are ordered sources-first, so chains settle in a single pass.
 * The public API injects timed values and registers custom sources and targets.
 */
public final class LinkRunner {
    /**
     * Pass cadence in server ticks; tick() skips every other tick count.
     */
    private static final int EVERY = 10;
    /**
     * Numbers the injection ids so that each inject call gets its own modifier path.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /** Custom source attributes: name -> read(entity). */
    public static final Map<String, ToDoubleFunction<LivingEntity>> SOURCES = new ConcurrentHashMap<>();
    /** Custom target attributes: name -> write(entity, value). */
    public static final Map<String, ObjDoubleConsumer<LivingEntity>> TARGETS = new ConcurrentHashMap<>();

    /**
     * until is an absolute game time, and the injection is dropped once the level time reaches it.
     */
    private record Injection(Identifier id, String from, String to,
                             double factor, boolean base, long until) {
    }

    private record Link(Identifier id, String from, String to,
                        double factor, boolean base, boolean copy) {
    }

    /**
     * Identifies a modifier by attribute name and id, so each pass can compare what it wants with
     * what was applied last time.
     */
    private record Applied(String attribute, Identifier id) {
    }

    /** Runtime state, one per rules generation. */
    static final class State {
        private final Map<UUID, List<Injection>> injections = new ConcurrentHashMap<>();
        /**
         * Holds only modifier writes, because copy links and custom targets return in apply before
         * anything is recorded.
         */
        private final Map<UUID, Set<Applied>> applied = new HashMap<>();
        // A type's links never change within a generation -- compute them once.
        private final Map<EntityType<?>, List<Link>> byType = new IdentityHashMap<>();
        /**
         * The rule list that byType was built for, compared by reference.
         */
        private List<Rules.Rule> cachedFor;
        private boolean anyRules;
    }

    private LinkRunner() {
    }

    /** True when a custom source or target is registered under the name. */
    public static boolean known(String name, boolean asSource) {
        return asSource ? SOURCES.containsKey(name) : TARGETS.containsKey(name);
    }

    /**
     * Injects the linked value of {@code from} into {@code to} for
     * {@code ticks} game ticks, sampled fresh each pass. Returns the modifier
     * id; injections expire on their own and die with the entity.
     */
    public static String inject(LivingEntity entity, String from, String to,
                                double factor, boolean base, int ticks) {
        // The id is created even when the rules are empty, so callers always get a string back,
        // but in that case nothing is stored.
        Identifier id = Identifier.fromNamespaceAndPath("gear_balancer", "api/" + COUNTER.incrementAndGet());
        ServerRules live = ServerRules.current();
        if (live.empty()) return id.toString();
        // A copy-on-write list, so update can remove expired entries while it iterates. Ticks
        // below 1 count as 1, so 0 ticks at game time 500 expires at 501.
        live.links.injections
                .computeIfAbsent(entity.getUUID(), ignored -> new CopyOnWriteArrayList<>())
                .add(new Injection(id, from, to, factor, base,
                        entity.level().getGameTime() + Math.max(1, ticks)));
        // Wakes the tick hook in case it had gone to sleep for lack of work.
        Hooks.set(Hooks.Kind.SERVER_TICK, true);
        return id.toString();
    }

    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % EVERY != 0) return;
        runNow(server);
    }

    /** Runs the link pass immediately. */
    public static void runNow(MinecraftServer server) {
        ServerRules live = ServerRules.current();
        if (live.empty()) return;
        State state = live.links;
        List<Rules.Rule> rules = live.mobs.rules();
        // The cache is rebuilt only when the mob rules list is a different object.
        if (rules != state.cachedFor) {
            state.byType.clear();
            state.cachedFor = rules;
            state.anyRules = rules.stream().anyMatch(rule ->
                    rule.changes().stream().anyMatch(LinkRunner::linkOp));
        }
        // There are no link rules, no injections and no modifiers left to clean up, so the pass is
        // skipped.
        if (!state.anyRules && state.injections.isEmpty() && state.applied.isEmpty()) return;
        Set<UUID> seen = new HashSet<>();
        // Every live entity is walked only while a rule has links; otherwise
        // only entities with injections or applied links are visited.
        if (state.anyRules) {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof LivingEntity living) visit(state, living, level, seen);
                }
            }
        } else {
            // Each UUID is searched level by level and the search stops at the first living match.
            // An entity that is not found is never marked as seen.
            Set<UUID> wanted = new HashSet<>(state.injections.keySet());
            wanted.addAll(state.applied.keySet());
            for (UUID id : wanted) {
                for (ServerLevel level : server.getAllLevels()) {
                    if (level.getEntity(id) instanceof LivingEntity living) {
                        visit(state, living, level, seen);
                        break;
                    }
                }
            }
        }
        // Drop state for entities not visited in this pass.
        state.applied.keySet().retainAll(seen);
        // Only bookkeeping is dropped here; modifiers on entities that were not visited are not
        // touched.
        state.injections.keySet().retainAll(seen);
        // With no link work left, let the hooks recompute whether the tick is still needed.
        if (!state.anyRules && state.injections.isEmpty() && state.applied.isEmpty()) Hooks.refresh();
    }

    /** True when this generation still has link work that wants the cadence. */
    static boolean active(ServerRules live) {
        // Unlike runNow's cached anyRules, this rescans the live rule list on every call.
        State state = live.links;
        return !state.injections.isEmpty() || !state.applied.isEmpty()
                || live.mobs.rules().stream().anyMatch(rule ->
                        rule.changes().stream().anyMatch(LinkRunner::linkOp));
    }

    /** Applies the entity's links and injections and removes what is no longer wanted. */
    private static void visit(State state, LivingEntity entity, ServerLevel level, Set<UUID> seen) {
        // Links are computed once per entity type, from the first entity of that type seen in this
        // generation, and then reused for all others.
        List<Link> links = state.anyRules
                ? state.byType.computeIfAbsent(entity.getType(), ignored -> links(entity))
                : List.of();
        List<Injection> injections = state.injections.getOrDefault(entity.getUUID(), List.of());
        // An entity still carrying applied modifiers gets a pass so stale ones are removed.
        if (links.isEmpty() && injections.isEmpty() && !state.applied.containsKey(entity.getUUID())) return;
        // Only entities that reach this point count as seen, which keeps their state through the
        // retainAll calls.
        seen.add(entity.getUUID());
        update(state, entity, links, injections, level.getGameTime());
    }

    static boolean linkOp(Rules.Change change) {
        return change.op().equals("copy") || change.op().equals("inject");
    }

    /** The entity's links from its rules, ordered sources-first. */
    private static List<Link> links(LivingEntity entity) {
        // Maps each source attribute to the targets it feeds, in rule order, so Links.order can
        // place sources before their dependents.
        Map<String, List<String>> graph = new LinkedHashMap<>();
        List<Link> out = new ArrayList<>();
        for (RuleMath.Step step : MobRules.steps(entity)) {
            Rules.Change change = step.change();
            if (!linkOp(change)) continue;
            // The step's modifierId becomes the link id. A text of base reads the source's base
            // value instead of its full value.
            out.add(new Link(Identifier.parse(step.modifierId()), change.target(),
                    change.attribute(), change.value(), "base".equals(change.text()), change.op().equals("copy")));
            graph.computeIfAbsent(change.target(), ignored -> new ArrayList<>()).add(change.attribute());
        }
        List<String> order = Links.order(graph);
        // Sorts by the source's position in the order. A source missing from the order gets
        // indexOf -1 and sorts first.
        out.sort((a, b) -> Integer.compare(order.indexOf(a.from()), order.indexOf(b.from())));
        return out;
    }

    private static void update(State state, LivingEntity entity, List<Link> links, List<Injection> injections, long now) {
        // Rebuilt from scratch on every pass, so anything recorded last pass but not added again
        // here counts as stale.
        Set<Applied> wanted = new HashSet<>();
        for (Link link : links) {
            apply(entity, link.id(), link.from(), link.to(), link.factor(), link.base(), link.copy(), wanted);
        }
        for (Injection injection : injections) {
            if (injection.until() <= now) {
                // Removing from the copy-on-write list is allowed while looping, because the loop
                // keeps walking its own snapshot.
                injections.remove(injection);
                continue;
            }
            apply(entity, injection.id(), injection.from(), injection.to(), injection.factor(), injection.base(), false, wanted);
        }
        // A stale modifier is removed from the attribute named in its record, and the record is
        // skipped if the entity no longer has that attribute.
        for (Applied old : state.applied.getOrDefault(entity.getUUID(), Set.of())) {
            if (wanted.contains(old)) continue;
            AttributeInstance instance = RuleEngine.instance(entity, old.attribute());
            if (instance != null) instance.removeModifier(old.id());
        }
        // An entity left with nothing applied leaves the map, which lets runNow's empty checks put
        // the tick to sleep.
        if (wanted.isEmpty()) state.applied.remove(entity.getUUID());
        else state.applied.put(entity.getUUID(), wanted);
    }

    private static void apply(LivingEntity entity, Identifier id, String from, String to,
                              double factor, boolean base, boolean copy, Set<Applied> wanted) {
        // A custom source takes precedence over an attribute of the same name, and custom targets
        // are checked the same way below.
        ToDoubleFunction<LivingEntity> named = SOURCES.get(from);
        double source;
        if (named != null) {
            source = named.applyAsDouble(entity);
        } else {
            AttributeInstance instance = RuleEngine.instance(entity, from);
            if (instance == null) return;   // absent source — nothing to copy or inject
            source = base ? instance.getBaseValue() : instance.getValue();
        }
        double value = Links.value(source, factor);
        ObjDoubleConsumer<LivingEntity> target = TARGETS.get(to);
        // Custom targets receive the value on every pass and are never added to wanted, so update
        // has nothing to undo for them later.
        if (target != null) {
            target.accept(entity, value);
            return;
        }
        AttributeInstance instance = RuleEngine.instance(entity, to);
        if (instance == null) return;
        if (copy) {
            // A copy writes the base value only when it differs from the current one.
            if (instance.getBaseValue() != value) instance.setBaseValue(value);
            return;
        }
        AttributeModifier current = instance.getModifier(id);
        if (current == null || current.amount() != value) {
            // Only rewrite the modifier when its amount changed.
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
        }
        // Recorded even when the amount did not change, so the modifier survives the stale sweep
        // in update.
        wanted.add(new Applied(to, id));
    }
}
