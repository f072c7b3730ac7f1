/*
 * Builds an Entry for one item and stack by running fixed stages in order from read. Those stages
 * read hook marks, reasons, attribute modifiers, Curios lines, gun, bow, arrow and trident values,
 * projectile rules and kinds, then details only when some reason was found, and finally tool
 * rules. Every stage writes into the same entry, and later stages read what earlier ones left
 * there. Failures go through fail, which keeps the first error on the entry and logs each stage
 * and class pair once. The static caches of attribute names and base values are shared by all
 * reads.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Guns;
import com.eltelio.gearbalancer.core.Keys;
import com.eltelio.gearbalancer.core.Marks;
import com.eltelio.gearbalancer.core.Once;
import com.eltelio.gearbalancer.core.Slots;
import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.core.StatMath;
import com.eltelio.gearbalancer.rules.ProjectileRules;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.rules.ToolRules;
import com.eltelio.gearbalancer.sync.GunOriginals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;

/**
 * Turns a live item into a plain {@link Entry}: current stats, where they came from, and why this
 * item is being measured.
 *
 * <p><b>Failure.</b> Each source is read inside its own fence, so one broken read does not take
 * the others with it. {@link #fail} logs once per stage and item class and never lets a real
 * {@link OutOfMemoryError} disappear inside a catch.
 */
public final class Reader {
    /** Class-name words that guess a melee weapon when no other kind applies. */
    private static final Pattern WEAPON_NAME =
            Pattern.compile("(Gauntlet|Staff|Scepter|Sceptre|Wand|Weapon|Spear|Sword|Blade|Hammer"
                    + "|Dagger|Scythe|Axe)(?![a-z])");
    /** Class-name words that guess a ranged weapon when no other kind applies. */
    private static final Pattern RANGED_NAME =
            Pattern.compile("(Gun|Blaster|Launcher|Cannon|Rifle|Pistol|Shotgun|Taser|Bow|Crossbow"
                    + "|Shooter|Grenade)(?![a-z])");

    /** Common convention tag for melee weapons. */
    private static final TagKey<Item> MELEE = tag("tools/melee_weapon");
    /** Common convention tag for ranged weapons. */
    private static final TagKey<Item> RANGED = tag("tools/ranged_weapon");

    /**
     * All convention tags here live in the "c" namespace, so "tools/melee_weapon" becomes
     * c:tools/melee_weapon.
     */
    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", path));
    }

    /** Remembers each (stage, class) failure once, so a broken class is reported without flooding the log. */
    private static final Once LOGGED = new Once();

    /** Last-seen base value per attribute, used when no wearer can answer. */
    private static final Map<String, Double> BASES = new ConcurrentHashMap<>();
    /** Resolved attribute names, memoised. */
    private static final Map<Attribute, String> NAMES = new ConcurrentHashMap<>();

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Reader() {
    }

    /**
     * @param wearer nullable; without one, curios and arrow reads are skipped and base values
     *               fall back to cached or default ones
     */
    public static Entry read(Item item, ItemStack stack, int variant, LivingEntity wearer) {
        // The registry key supplies both the full id and the namespace that is stored as the mod.
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        Entry entry = new Entry();
        entry.id = key.toString();
        entry.mod = key.getNamespace();
        entry.variant = variant;
        entry.itemClass = item.getClass().getName();

        // Order matters here. reasons reads the marks added just before it, and bow asks Guns.is
        // about the entry, so it must follow gun. kinds reads the arrow reason, the Curios lines
        // and the final lines, so it follows those stages, and the mining-speed step in details
        // reads the kinds.
        try {
            entry.marks.addAll(HookScan.marks(item));
            reasons(entry, item, stack);
            attributes(entry, stack);
            curios(entry, stack, wearer);
            gun(entry, item);
            bow(entry, item);
            arrow(entry, item, stack, wearer);
            trident(entry, item);
            ProjectileRules.read(entry, item);
            kinds(entry, item, stack);
            // Items that no stage found a reason for skip details, so they keep only ids, marks,
            // kinds and whatever the cheaper stages wrote.
            if (!entry.reasons.isEmpty()) {
                details(entry, item, stack, wearer);
            }
            ToolRules.read(entry, item);
        } catch (Throwable broken) {
            // Keep the item evidence and the exact failing stage; a bare reader_failed reason
            // only stands in when nothing else was found.
            fail(entry, "read", broken);
            // Only a throwable that escapes an unfenced stage reaches this catch, for example from
            // reasons, kinds or the rule readers.
            entry.failed = true;
            if (entry.reasons.isEmpty()) {
                entry.reasons.add("reader_failed");
            }
        }
        return entry;
    }

    /** Records one failed stage, then logs the specific exception and item class once for that stage kind. */
    private static void fail(Entry entry, String stage, Throwable broken) {
        // A real OutOfMemoryError must stop the run instead of pretending one read stage failed.
        if (broken instanceof OutOfMemoryError fatal) {
            // The catch in read calls fail again and rethrows once more, so an OutOfMemoryError
            // leaves read entirely.
            throw fatal;
        }
        // Only the first error is kept. If "curios" fails and then "bow" fails, the entry still
        // reads "curios: …".
        if (entry.error.isEmpty()) {
            entry.error = stage + ": " + broken;
        }
        // One class can fail the same way for many entries; log each (stage, class) once.
        if (LOGGED.first(stage + " " + entry.itemClass)) {
            Common.LOGGER.warn("Could not read {} ({})", entry.id, stage, broken);
        }
    }

    /** How many distinct (stage, class) failures were logged. */
    public static int failuresLogged() {
        // The count covers every read since LOGGED is static, not just the current one.
        return LOGGED.size();
    }

    /**
     * Each check adds its reason on its own, so one stack can collect several. A stack with both
     * max damage and a tool component gets "durability" and "tool".
     */
    private static void reasons(Entry entry, Item item, ItemStack stack) {
        // Durability or tool components make a stack worth measuring.
        if (stack.getMaxDamage() > 0) entry.reasons.add("durability");
        if (stack.has(DataComponents.TOOL)) entry.reasons.add("tool");
        if (Gear.weapon(stack)
                || Gear.tool(stack)
                || Gear.armor(stack)
                || Gear.glider(stack)
                || item instanceof ShieldItem
                || item instanceof ProjectileWeaponItem
                || item instanceof TridentItem
                || item instanceof MaceItem
                || item instanceof ShearsItem) {
            entry.reasons.add("class");
        }

        // A combat hook can change gameplay without changing any stat; count it as a reason.
        for (String mark : entry.marks) {
            if (Marks.COMBAT_HOOKS.contains(mark)) entry.reasons.add("hook");
        }
    }

    private static void attributes(Entry entry, ItemStack stack) {
        // A stack without a tooltip display component counts as using the default display.
        entry.shownInTooltip = stack.getOrDefault(
                DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT).shows(DataComponents.ATTRIBUTE_MODIFIERS);

        // Base modifiers, before other mods' events.
        try {
            // A failure here only adds partly_unread and does not set failed, because the final
            // view is enough to use the entry.
            entry.before.addAll(lines(Platform.get().baseModifiers(stack)));
        } catch (Throwable broken) {
            fail(entry, "default attributes", broken);
            entry.marks.add("partly_unread");
        }

        // Final modifiers, after other mods' events.
        try {
            entry.after.addAll(lines(Platform.get().finalModifiers(stack)));
            // When a rule targets this item, also read the final modifiers with rules off.
            if (RuleEngine.current().attributes().containsKey(stack.getItem())) {
                entry.ruleless.addAll(lines(RuleEngine.withoutRules(
                        () -> Platform.get().finalModifiers(stack))));
            }
        } catch (Throwable broken) {
            // Without the final view the entry is unusable.
            fail(entry, "attributes", broken);
            entry.failed = true;
        }
        // With no final or no base view there is nothing to diff.
        if (!entry.failed && !entry.marks.contains("partly_unread") && !same(entry.before, entry.after)) entry.marks.add("changed_by_event");
        // One readable side is enough for the reason, even if the other side failed.
        if (!entry.before.isEmpty() || !entry.after.isEmpty()) entry.reasons.add("attributes");

        // Read again at half damage; a difference means the modifiers depend on the stack's damage.
        if (!entry.failed && stack.isDamageableItem() && stack.getMaxDamage() > 1) {
            try {
                // The read works on a copy, so the stack being measured keeps its own damage.
                ItemStack worn = stack.copy();
                worn.setDamageValue(worn.getMaxDamage() / 2);
                if (!same(entry.after, lines(Platform.get().finalModifiers(worn)))) {
                    entry.marks.add("stack_dependent");
                }
            } catch (Throwable broken) {
                fail(entry, "damaged attributes", broken);
                entry.marks.add("partly_unread");
            }
        }
    }

    /** Turns a modifier holder into stat lines, in order. */
    public static List<StatLine> lines(ItemAttributeModifiers modifiers) {
        List<StatLine> out = new ArrayList<>();
        // Lines keep the order of the modifier list; same ignores that order when comparing.
        for (ItemAttributeModifiers.Entry each : modifiers.modifiers()) out.add(line(each));
        return out;
    }

    public static StatLine line(ItemAttributeModifiers.Entry entry) {
        // The slot is stored by its serialized name, such as "mainhand" or "body".
        return line(entry.slot().getSerializedName(), entry.attribute(), entry.modifier());
    }

    /** Builds one stat line from a slot, an attribute and its modifier. */
    public static StatLine line(String slot, Holder<Attribute> attribute, AttributeModifier modifier) {
        // The modifier's id is kept as text, alongside the slot, name, operation and amount.
        return new StatLine(slot, name(attribute), op(modifier.operation()),
                modifier.amount(), modifier.id().toString());
    }

    /** The ids of every tag the holder is in. */
    public static Set<String> tags(Holder<?> holder) {
        // Each call builds a new set, so the same tag seen twice appears once.
        Set<String> out = new HashSet<>();
        holder.tags().forEach(tag -> out.add(tag.location().toString()));
        return out;
    }

    /** The stable attribute name, memoised. */
    public static String name(Holder<Attribute> attribute) {
        // The memo is keyed by the attribute object, not the holder, so different holders of one
        // attribute share a name.
        String known = NAMES.get(attribute.value());
        if (known != null) return known;
        // The holder's own key is tried first, then the built-in registry. If neither knows the
        // attribute, its description id is used.
        String name = attribute.unwrapKey()
                .map(key -> Attrs.name(key.identifier()))
                .orElseGet(() -> {
                    Identifier id = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
                    return id == null
                            ? attribute.value().getDescriptionId()
                            : Attrs.name(id);
                });
        // Two threads may both compute a name and both store it; the later store wins.
        NAMES.put(attribute.value(), name);
        return name;
    }

    public static StatLine.Op op(AttributeModifier.Operation operation) {
        // The switch covers all three operations, so it needs no default branch.
        return switch (operation) {
            case ADD_VALUE -> StatLine.Op.ADD;
            case ADD_MULTIPLIED_BASE -> StatLine.Op.MULTIPLY_BASE;
            case ADD_MULTIPLIED_TOTAL -> StatLine.Op.MULTIPLY_TOTAL;
        };
    }

    /**
     * Curios modifiers, read through the platform only when Curios is present and there is a
     * wearer.
     */
    private static void curios(Entry entry, ItemStack stack, LivingEntity wearer) {
        // Without Curios or a wearer the stage does nothing: no lines, no reason and no mark.
        if (!Platform.get().hasCurios() || wearer == null) return;
        // The size is taken before the read so the "curio" reason counts only lines added here.
        // The check runs after the catch, so lines from a read that failed part-way still count.
        int before = entry.curios.size();
        try {
            Platform.get().readCurios(stack, wearer, entry.curios);
            // Read the rule-free side separately only when a Curios rule targets this item.
            if (RuleEngine.current().curios().containsKey(stack.getItem())) {
                List<StatLine> plain = new ArrayList<>();
                // The callback returns null only because withoutRules takes a value-returning
                // supplier.
                RuleEngine.withoutRules(() -> {
                    Platform.get().readCurios(stack, wearer, plain);
                    return null;
                });
                // The rule-free lines are gathered in their own list and copied only after that
                // read returns, so a failure inside it adds nothing to rulelessCurios.
                entry.rulelessCurios.addAll(plain);
            }
        } catch (Throwable broken) {
            fail(entry, "curios", broken);
            entry.marks.add("curio_unread");
        }
        if (entry.curios.size() > before) entry.reasons.add("curio");
    }

    private static void gun(Entry entry, Item item) {
        try {
            // An empty map means the item is not a gun, and the method returns before any reason
            // or kind is added.
            Map<String, Double> values = Platform.get().readGun(item);
            if (values.isEmpty()) return;
            // plain drops NaN and infinite values, so such keys are missing from plain but may
            // still appear in the originals.
            values.forEach((key, value) -> plain(entry, key, value));
            // Prefer the platform's original values; fall back to the synced remote copy.
            Map<String, Double> original = Platform.get().gunOriginal(item);
            // remote may return null, which the next line checks for.
            if (original.isEmpty()) original = GunOriginals.remote(entry.id);
            if (original != null) entry.rulelessPlain.putAll(original);
            entry.reasons.add("gun");
            entry.kinds.add("ranged");
            entry.kinds.add("gun");
        } catch (Throwable broken) {
            fail(entry, "gun", broken);
            entry.marks.add("partly_unread");
        }
    }

    /** Bow stats for items that are not guns. */
    private static void bow(Entry entry, Item item) {
        // An item the gun stage already took is not read again as a bow.
        if (Guns.is(entry)) return;
        try {
            Map<String, Double> values = BowRead.read(item);
            if (values.isEmpty()) return;
            values.forEach((key, value) -> plain(entry, key, value));
            // The bow values are stored unfiltered as their own rule-free side.
            entry.rulelessPlain.putAll(values);
            entry.kinds.add("ranged");
        } catch (Throwable broken) {
            fail(entry, "bow", broken);
        }
    }

    /** Plain trident items get a fixed thrown damage; subclasses are skipped. */
    private static void trident(Entry entry, Item item) {
        // The exact class comparison leaves out subclasses, and 8 is stored as the thrown damage.
        if (item.getClass() == TridentItem.class) entry.plain.put("trident.throw", 8d);
    }

    /**
     * Reads the base damage of an {@link ArrowItem} by building an arrow the way a bow shot by the
     * wearer would, then reading its private base damage.
     */
    private static void arrow(Entry entry, Item item, ItemStack stack, LivingEntity wearer) {
        // A wearer is required because the arrow is built in the wearer's level with the wearer as
        // shooter.
        if (!(item instanceof ArrowItem arrow) || wearer == null) return;
        try {
            // A one-item copy is passed, so the stack being measured is left as it is, and a fresh
            // bow stands in as the weapon.
            AbstractArrow shot = arrow.createArrow(wearer.level(), stack.copyWithCount(1), wearer,
                    new ItemStack(Items.BOW));
            double base = baseDamage(shot);
            // No positive damage means there is nothing to report.
            if (!(base > 0)) return;
            entry.plain.put("arrow.base", base);
            entry.reasons.add("arrow");
        } catch (Throwable broken) {
            fail(entry, "arrow", broken);
        }
    }

    /** Reads the private {@code AbstractArrow.baseDamage} field by reflection. */
    private static double baseDamage(AbstractArrow arrow)
            throws ReflectiveOperationException {
        // The field is looked up on every call. If access is refused, the exception reaches the
        // catch in arrow.
        Field field = AbstractArrow.class.getDeclaredField("baseDamage");
        field.setAccessible(true);
        return field.getDouble(arrow);
    }

    /** Whether the item grants armor, and only in the body slot. */
    private static boolean bodyOnly(Entry entry) {
        // The loop returns false on the first armor line outside the body slot. Armor only on body
        // gives true, body plus chest gives false, and no armor lines at all gives false.
        boolean any = false;
        for (StatLine line : entry.after) {
            if (!line.attribute().equals("minecraft:generic.armor")) continue;
            if (!line.slot().equals("body")) return false;
            any = true;
        }
        return any;
    }

    /** Sorts the item into kinds from its class, tags, components and stat lines. */
    private static void kinds(Entry entry, Item item, ItemStack stack) {
        // Axes are kept out of pureTool because they also count as melee below.
        boolean pureTool = item instanceof ShearsItem
                || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.SHOVELS)
                || stack.is(ItemTags.HOES);
        boolean hits = entry.after.stream().anyMatch(line ->
                line.attribute().equals("minecraft:generic.attack_damage") && Slots.matches(line.slot(), "mainhand"));
        boolean guards = entry.after.stream().anyMatch(line ->
                line.attribute().equals("minecraft:generic.armor") && !Slots.matches(line.slot(), "mainhand"));
        // An axe never counts as a sword, even when Gear.weapon accepts it.
        boolean sword = stack.is(ItemTags.SWORDS)
                || Gear.weapon(stack) && !stack.is(ItemTags.AXES);
        // An axe is both a tool and melee, while a stack with a tool component that counts as a
        // sword is not a tool.
        if (pureTool || stack.is(ItemTags.AXES)
                || stack.has(DataComponents.TOOL) && !sword) entry.kinds.add("tool");
        if (sword || item instanceof TridentItem || item instanceof MaceItem
                || stack.is(ItemTags.SWORDS)
                || stack.is(ItemTags.AXES) || stack.is(MELEE)
                || hits && !pureTool) entry.kinds.add("melee");
        if (item instanceof ProjectileWeaponItem || item instanceof TridentItem
                || stack.is(RANGED)) entry.kinds.add("ranged");
        if (item instanceof ShieldItem) entry.kinds.add("shield");
        // This depends on the arrow stage having already run.
        if (entry.reasons.contains("arrow")) entry.kinds.add("arrow");
        // Body-only armor belongs to animals, not to the player armor kind.
        if (Gear.animalArmor(stack) || bodyOnly(entry))
            entry.kinds.add("animal_armor");
        else if (Gear.armor(stack) || guards) entry.kinds.add("armor");
        if (!entry.curios.isEmpty()) entry.kinds.add("curio");
        // A class word is only a guess about what a thing is, and the kind says so.
        if (entry.kinds.isEmpty() && named(item.getClass(), RANGED_NAME)) entry.kinds.add("ranged_guess");
        if (entry.kinds.isEmpty() && named(item.getClass(), WEAPON_NAME)) entry.kinds.add("weapon_guess");
        // Every entry leaves this method with at least one kind.
        if (entry.kinds.isEmpty()) entry.kinds.add(entry.reasons.contains("hook") ? "hook_only" : "other");
    }

    /** Whether the class's ancestry, short of bare {@link Item}, names a combat thing. */
    private static boolean named(Class<?> type, Pattern pattern) {
        // The walk stops before Item. The regex is case-sensitive and allows no lowercase letter
        // right after the word, so "BowlItem" does not match Bow and "PickaxeItem" does not match
        // Axe.
        for (Class<?> each = type; each != null && each != Item.class; each = each.getSuperclass()) {
            if (pattern.matcher(each.getSimpleName()).find()) return true;
        }
        return false;
    }

    /** One named, independently-fenced read. Returns nothing; all output lands on the entry. */
    private interface Piece {
        void read();
    }

    /**
     * Runs one optional stage; a failure is logged under the stage's own name and the other
     * stages still run.
     */
    private static void soft(Entry entry, String stage, Piece piece) {
        // Unlike the outer catch in read, a soft failure never sets failed; it only records the
        // first error and logs.
        try {
            piece.read();
        } catch (Throwable broken) {
            fail(entry, stage, broken);
        }
    }

    /** Further values, read only once another reason made the item worth measuring. */
    private static void details(Entry entry, Item item, ItemStack stack, LivingEntity wearer) {
        // Bases are stored only for attributes in Keys.WITH_PLAYER_BASE that appear among the
        // final lines.
        soft(entry, "base values", () -> {
        for (StatLine line : entry.after) {
            if (!Keys.WITH_PLAYER_BASE.contains(line.attribute())) continue;
            entry.bases.put(line.attribute(), base(line.attribute(), wearer));
            // Record the attribute's upper bound when it has one.
            Holder<Attribute> attribute = RuleEngine.holder(line.attribute());
            // An upper bound of Double.MAX_VALUE counts as no cap and is not stored.
            if (attribute != null
                    && attribute.value() instanceof RangedAttribute range
                    && range.getMaxValue() < Double.MAX_VALUE) {
                entry.caps.put(line.attribute(), range.getMaxValue());
            }
        }
        // An attack damage base also needs the attack speed base.
        if (entry.bases.containsKey("minecraft:generic.attack_damage")) {
            // putIfAbsent keeps a speed base already taken from a line, so only a missing one is
            // filled in.
            entry.bases.putIfAbsent("minecraft:generic.attack_speed",
                    base("minecraft:generic.attack_speed", wearer));
        }
        });

        // Names and labels.
        soft(entry, "name", () -> entry.name = stack.getHoverName().getString());
        soft(entry, "mod name", () -> entry.modName = Platform.get().modName(entry.mod));
        soft(entry, "tags", () -> stack.typeHolder().tags()
                .forEach(tag -> entry.tags.add(tag.location().toString())));
        soft(entry, "slot", () -> {
            String slot = Gear.slot(stack);
            // An empty slot string leaves wornSlot as it was.
            if (!slot.isEmpty()) entry.wornSlot = slot;
        });
        soft(entry, "tier", () -> entry.tier = Gear.tier(stack));

        // Plain item fields.
        soft(entry, "durability", () -> {
            // Durability is stored as a value here, even though it may also be a reason.
            if (stack.getMaxDamage() > 0) plain(entry, "durability", stack.getMaxDamage());
        });
        soft(entry, "stack size",
                () -> plain(entry, "stack_size", stack.getMaxStackSize()));
        soft(entry, "enchantability", () -> {
            int enchantability = Platform.get().enchantability(stack);
            if (enchantability > 0) plain(entry, "enchantability", enchantability);
        });
        soft(entry, "food", () -> {
            FoodProperties food = stack.get(DataComponents.FOOD);
            // Non-food stacks add no nutrition or saturation.
            if (food == null) return;
            plain(entry, "nutrition", food.nutrition());
            plain(entry, "saturation", food.saturation());
        });
        soft(entry, "fire resistance", () -> {
            if (Gear.fireResistant(stack)) plain(entry, "fire_resistant", 1);
        });

        // The same fields from the item's original components.
        soft(entry, "original fields", () -> {
            // Without recorded original components, the rule-free side of these fields is left
            // empty.
            DataComponentMap original = RuleEngine.original(stack.getItem());
            if (original == null) return;
            Integer damage = original.get(DataComponents.MAX_DAMAGE);
            if (damage != null) entry.rulelessPlain.put("durability", (double) damage);
            // A missing max stack size counts as 1.
            entry.rulelessPlain.put("stack_size",
                    (double) original.getOrDefault(DataComponents.MAX_STACK_SIZE, 1));
            FoodProperties food = original.get(DataComponents.FOOD);
            if (food != null) {
                entry.rulelessPlain.put("nutrition", (double) food.nutrition());
                entry.rulelessPlain.put("saturation", (double) food.saturation());
            }
            // This is always written as 0 or 1, while the live side writes fire_resistant only
            // when it is 1.
            entry.rulelessPlain.put("fire_resistant",
                    Gear.fireResistant(original) ? 1d : 0d);
        });

        // Mining speed is read only for tools.
        soft(entry, "mining speed", () -> {
            // The kinds stage or a tool component alone is enough to read mining speed.
            if (!entry.kinds.contains("tool") && !stack.has(DataComponents.TOOL)) return;
            plain(entry, "mining_stone", stack.getDestroySpeed(Blocks.STONE.defaultBlockState()));
            plain(entry, "mining_log", stack.getDestroySpeed(Blocks.OAK_LOG.defaultBlockState()));
            plain(entry, "mining_dirt", stack.getDestroySpeed(Blocks.DIRT.defaultBlockState()));
        });
    }

    /** Keeps finite plain values only. */
    private static void plain(Entry entry, String key, double value) {
        // A NaN or infinite value from any reader is dropped instead of stored, so the key is then
        // absent.
        if (!Double.isNaN(value) && !Double.isInfinite(value)) entry.plain.put(key, value);
    }

    /**
     * Base value of an attribute: the wearer's when it has the attribute (and cached), otherwise
     * the last cached value, else the attribute's default (1 for attack damage).
     */
    private static double base(String attribute, LivingEntity wearer) {
        // An attribute name that cannot be resolved gets a base of 0.
        Holder<Attribute> holder = RuleEngine.holder(attribute);
        if (holder == null) return 0d;
        // The wearer's value is cached so that later reads without a wearer reuse it.
        if (wearer != null && wearer.getAttributes().hasAttribute(holder)) {
            double value = wearer.getAttributeBaseValue(holder);
            BASES.put(attribute, value);
            return value;
        }
        // Attack damage falls back to 1 instead of the attribute's own default.
        double fallback = attribute.equals("minecraft:generic.attack_damage") ? 1d : holder.value().getDefaultValue();
        // A cached value always wins over the fallback.
        return BASES.getOrDefault(attribute, fallback);
    }

    /** True when both lists hold the same lines (slot, attribute, op, near amount) in any order. */
    public static boolean same(List<StatLine> a, List<StatLine> b) {
        if (a.size() != b.size()) return false;
        // Each matched line is removed from a copy of b, so every line in b pairs with at most one
        // line in a. If a holds two equal lines and b only one of them, the second lookup fails.
        List<StatLine> rest = new ArrayList<>(b);
        for (StatLine line : a) {
            boolean found = false;
            for (int i = 0; i < rest.size(); i++) {
                StatLine other = rest.get(i);
                if (other.slot().equals(line.slot())
                        && other.attribute().equals(line.attribute())
                        && other.op() == line.op()
                        && StatMath.near(other.amount(), line.amount())) {
                    // The break right after the removal keeps the shifted index from being used
                    // again.
                    rest.remove(i);
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
