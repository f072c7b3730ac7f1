/*
 * Writes sources and targets into LinkRunner's shared SOURCES and TARGETS and forwards inject to
 * it. Another mod can then feed values into links, or receive them, without calling the rule
 * classes.
 */
package com.eltelio.gearbalancer.api;

import com.eltelio.gearbalancer.rules.LinkRunner;

import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.LivingEntity;

/**
 * How another mod hooks in: it can register named sources that read a value from an entity and named targets that
 * write one, for links to use.
 */
public final class GearBalancerApi {

    private GearBalancerApi() {}

    /** Registers a named source that reads a value from an entity. */
    public static void registerSource(String name, ToDoubleFunction<LivingEntity> source) {
        LinkRunner.SOURCES.put(name, source);
    }

    /** Registers a named target that takes a value for an entity. */
    public static void registerTarget(String name, ObjDoubleConsumer<LivingEntity> target) {
        LinkRunner.TARGETS.put(name, target);
    }

    /** Sets up a link on an entity for a number of ticks; the returned text is what the link runner reports. */
    public static String inject(LivingEntity entity, String from, String to, double factor, boolean fromBase, int ticks) {
        // Nothing is checked here: entity, names, factor, fromBase and ticks reach
        // LinkRunner.inject exactly as given.
        return LinkRunner.inject(entity, from, to, factor, fromBase, ticks);
    }
}
