/*
 * Reads firing stats from gun items of two external gun libraries by reflection and returns them
 * as a sorted map of gun.* numbers. read first classifies the item's class through kind and caches
 * the answer in KINDS, then dispatches to tacz or pointBlank. Any reflective, runtime or linkage
 * failure turns into an empty map and is logged only the first time for that kind. Both readers
 * resolve classes through the item's own class loader and invoke methods through call, which
 * caches each resolved Method in METHODS. number rejects non-numeric results, so a value that
 * cannot be read fails the whole read instead of being stored as zero.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.Guns;
import com.eltelio.gearbalancer.core.Once;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Derives the virtual {@code gun.*} fields from whatever gun item an ItemStack holds.
 *
 * <p>TACZ guns implement {@code IGun}; PointBlank guns extend {@code GunItem}. Both are read
 * by reflection.
 */
public final class GunRead {
    /** TACZ's gun marker interface. */
    static final String TACZ = "com.tacz.guns.api.item.IGun";
    /** PointBlank's gun item class. */
    static final String POINT_BLANK = "com.vicmatskiv.pointblank.item.GunItem";

    /** Gun kind per item class; empty for anything that is not a supported gun. */
    private static final Map<Class<?>, String> KINDS = new ConcurrentHashMap<>();
    /** Resolved methods, keyed by class, name, argument count and staticness. */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /** A broken read is logged once per gun kind. */
    private static final Once LOGGED = new Once();

    private GunRead() {
    }

    /** The {@code gun.*} values of a supported gun. Empty for anything that is not a supported gun. */
    public static Map<String, Double> read(Item item, ItemStack stack) {
        // kind runs once per item class; a class that is not a gun caches the empty string, so
        // later reads of it return at once.
        String kind = KINDS.computeIfAbsent(item.getClass(), GunRead::kind);
        if (kind.isEmpty()) {
            return Map.of();
        }
        try {
            // kind only returns TACZ, POINT_BLANK or the empty string, so any non-empty kind other
            // than TACZ is POINT_BLANK.
            return kind.equals(TACZ) ? tacz(item, stack) : pointBlank(item, stack);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
            // The catch keeps a broken gun from reaching callers; LOGGED.first limits the warning
            // to the first failure of this kind.
            if (LOGGED.first(kind)) {
                Common.LOGGER.warn("Gear Balancer: could not read guns of {}: {}", item.getClass().getName(), broken.toString());
            }
            return Map.of();
        }
    }

    /** Walks up the class chain; at each level PointBlank's GunItem is checked before TACZ's interface. */
    private static String kind(Class<?> type) {
        // The nearest ancestor decides, so a subclass that implements IGun wins over a GunItem
        // further up; at a single level the GunItem name is tested first.
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            if (at.getName().equals(POINT_BLANK)) {
                return POINT_BLANK;
            }
            // has only sees interfaces declared at this level, plus their super-interfaces;
            // interfaces of superclasses are reached on later iterations.
            if (has(at, TACZ)) {
                return TACZ;
            }
        }
        return "";
    }

    /**
     * Depth-first search through the declared interfaces and their super-interfaces, matching by
     * class name only.
     */
    private static boolean has(Class<?> type, String name) {
        for (Class<?> face : type.getInterfaces()) {
            if (face.getName().equals(name) || has(face, name)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Double> tacz(Item item, ItemStack stack) throws ReflectiveOperationException {
        ClassLoader loader = item.getClass().getClassLoader();
        // The gun index is looked up statically by the id the item reports for this stack; a
        // result that is not an Optional, or is empty, means there is nothing to read.
        Object found = call(type(loader, "com.tacz.guns.api.TimelessAPI"), "getCommonGunIndex", call(item, "getGunId", stack));
        if (!(found instanceof Optional<?> index) || index.isEmpty()) {
            return Map.of();
        }
        Object data = call(index.get(), "getGunData");
        Object bullet = data == null ? null : call(data, "getBulletData");
        if (bullet == null) {
            return Map.of();
        }

        // Unlike type, this loads the class with initialization, then reads the static field and
        // calls its get() to obtain the global damage multiplier.
        double multiplier = number(call(Class.forName("com.tacz.guns.config.sync.SyncConfig", true, loader).getField("DAMAGE_BASE_MULTIPLIER").get(null), "get"));
        double damage = number(call(type(loader, "com.tacz.guns.util.AttachmentDataUtils"), "getDamageWithAttachment", stack, data));

        Map<String, Double> out = new TreeMap<>();
        // Damage is stored with the global multiplier divided out, and the multiplier goes
        // separately into gun.multiplier; e.g. damage 30 with multiplier 1.5 gives gun.damage 20
        // and gun.multiplier 1.5. A zero multiplier gives damage 0 and multiplier 1 instead of
        // dividing by zero.
        out.put("gun.damage", multiplier == 0 ? 0 : damage / multiplier);
        out.put("gun.multiplier", multiplier == 0 ? 1 : multiplier);
        // The pellet count is floored at 1, so a reported 0 still counts as one pellet.
        out.put("gun.pellets", Math.max(1, number(call(bullet, "getBulletAmount"))));
        out.put("gun.fixed", 1.0);

        // A burst mode reports only gun.burst, and nothing at all when it has no burst data; every
        // other mode reports rpm unless the gun has heat data.
        if (call(item, "getFireMode", stack) instanceof Enum<?> mode && mode.name().equals("BURST")) {
            Object burst = call(data, "getBurstData");
            if (burst != null) {
                out.put("gun.burst", number(call(burst, "getCount")));
            }
        } else if (!Boolean.TRUE.equals(call(data, "hasHeatData"))) {
            // Guns with heat data get no rpm fields.
            int rpm = (int) number(call(item, "getRPM", stack));
            // The rpm is truncated to an int before it is stored and before it is converted to a
            // per-second rate.
            out.put("gun.rpm", (double) rpm);
            out.put("gun.per_second", Guns.tacz(rpm));
        }
        return out;
    }

    private static Map<String, Double> pointBlank(Item item, ItemStack stack) throws ReflectiveOperationException {
        ClassLoader loader = item.getClass().getClassLoader();
        // Explosive guns are not read.
        if (call(item, "getExplosion") != null) {
            return Map.of();
        }

        // gun is the GunItem class, so call invokes getFireModeInstance as a static method on it,
        // passing the stack.
        Class<?> gun = type(loader, POINT_BLANK);
        Object mode = call(gun, "getFireModeInstance", stack);
        // When the stack yields no fire mode, the first of the item's main fire modes is used.
        if (mode == null && call(item, "getMainFireModes") instanceof List<?> main && !main.isEmpty()) {
            mode = main.get(0);
        }
        if (mode == null || projectile(item, mode)) {
            // No fire mode, or the mode fires projectiles: nothing to read.
            return Map.of();
        }

        // The multiplier is the stack's hitscan modifier times the static config value; e.g. 1.2
        // and 0.5 give 0.6.
        double feature = number(call(type(loader, "com.vicmatskiv.pointblank.feature.DamageFeature"), "getHitScanDamageModifier", stack));
        double config = type(loader, "com.vicmatskiv.pointblank.Config").getField("hitscanDamageModifier").getDouble(null);

        Map<String, Double> out = new TreeMap<>();
        // Unlike the other kind, the mode's damage is stored as read, without dividing out the
        // multiplier.
        out.put("gun.damage", number(call(mode, "getDamage")));
        out.put("gun.multiplier", feature * config);
        out.put("gun.pellets", Math.max(1, number(call(mode, "getPelletCount"))));
        out.put("gun.each", 1.0);
        out.put("gun.fixed", 1.0);

        // A type that is not an enum becomes the empty string and falls through to the rpm branch.
        String type = call(mode, "getType") instanceof Enum<?> each ? each.name() : "";
        if (type.equals("BURST")) {
            out.put("gun.burst", number(call(item, "getBurstShots", stack, mode)));
        } else if (type.equals("AUTOMATIC")
            && call(type(loader, "com.vicmatskiv.pointblank.feature.DynamicRpmFeature"), "getEnabled", stack) != null) {
            // An automatic mode with dynamic rpm has no fixed rate to report.
        } else {
            // The mode's own rpm wins; -1 defers to the gun.
            int rpm = (int) number(call(mode, "getRpm"));
            // e.g. a mode rpm of -1 with a gun rpm of 600 gives gun.rpm 600 and gun.per_second
            // 10.0.
            if (rpm == -1) {
                rpm = (int) number(call(item, "getRpm"));
            }
            // A zero or negative rate leaves out both rpm fields, including a -1 that the gun
            // itself returns.
            if (rpm > 0) {
                out.put("gun.rpm", (double) rpm);
                out.put("gun.per_second", rpm / 60.0);
            }
        }
        return out;
    }

    /**
     * Whether the mode's ammo fires a projectile rather than a hitscan round.
     */
    private static boolean projectile(Item item, Object mode) throws ReflectiveOperationException {
        // Outside the default pool the mode's own ammo decides, and a mode with no ammo counts as
        // hitscan.
        if (!Boolean.TRUE.equals(call(mode, "isUsingDefaultAmmoPool"))) {
            Object ammo = call(mode, "getAmmo");
            return ammo != null && Boolean.TRUE.equals(call(ammo, "isHasProjectile"));
        }
        // The default pool counts as projectile if any entry is null or has a projectile; an empty pool does not.
        if (call(item, "getCompatibleAmmo") instanceof Iterable<?> bullets) {
            // Returns true at the first entry that is null or has a projectile; the loop only
            // finishes when every entry is hitscan.
            for (Object ammo : bullets) {
                if (ammo != null && !Boolean.TRUE.equals(call(ammo, "isHasProjectile"))) {
                    continue;
                }
                return true;
            }
            return false;
        }
        // A compatible-ammo result that is not Iterable, null included, is treated as projectile.
        return true;
    }

    private static Class<?> type(ClassLoader loader, String name) throws ClassNotFoundException {
        // Loads the class without initializing it.
        return Class.forName(name, false, loader);
    }

    /** Throws when the value is not a number, rather than reading it as zero. */
    private static double number(Object value) {
        // e.g. an Integer 3 gives 3.0; null or a string throws, and read turns that into an empty
        // map.
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        throw new IllegalStateException("not a number: " + value);
    }

    /**
     * Invokes a public method by name and argument count, caching what it resolved to. A
     * {@link Class} target means a static call on that class.
     */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // A null target, such as a missing burst or ammo object passed on, throws here and so ends
        // the read through read's catch.
        if (target == null) {
            throw new IllegalStateException("nothing to call " + name + " on");
        }
        boolean statics = target instanceof Class;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        // e.g. the static one-argument lookup of getFireModeInstance keys as
        // com.vicmatskiv.pointblank.item.GunItem#getFireModeInstance/1s; the trailing s keeps
        // static and instance methods of equal arity apart.
        String key = type.getName() + "#" + name + "/" + args.length + (statics ? "s" : "");
        Method method = METHODS.get(key);
        if (method == null) {
            // getMethods also finds inherited public methods.
            Method found = null;
            for (Method each : type.getMethods()) {
                // Parameter types are not compared, so only the name, the argument count and
                // whether the method is static select the Method.
                if (each.getName().equals(name) && each.getParameterCount() == args.length && Modifier.isStatic(each.getModifiers()) == statics) {
                    found = each;
                    break;
                }
            }
            if (found == null) {
                throw new NoSuchMethodException(key);
            }
            method = found;
            METHODS.put(key, method);
        }
        // Static calls pass null as the receiver; an exception thrown by the target arrives as
        // InvocationTargetException, which read catches as a ReflectiveOperationException.
        return method.invoke(statics ? null : target, args);
    }
}
