// Stand-in for Bukkit's Material enum (every constant the plugin names plus terrain blocks; called members only).
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    AIR('A'), CAVE_AIR('A'), VOID_AIR('A'), STONE('S'), GRASS_BLOCK('S'), DIRT('S'), COARSE_DIRT('S'), PODZOL('S'),
    MYCELIUM('S'), SAND('S'), RED_SAND('S'), GRAVEL('S'), SANDSTONE('S'), BEDROCK('S'), MAGMA_BLOCK('S'), CACTUS('S'),
    ICE('S'), PACKED_ICE('S'), SNOW_BLOCK('S'), CLAY('S'), TERRACOTTA('S'), DEEPSLATE('S'), NETHERRACK('S'),
    END_STONE('S'), OBSIDIAN('S'), OAK_LEAVES('S'), BIRCH_LEAVES('S'), SPRUCE_LEAVES('S'), OAK_LOG('S'), BIRCH_LOG('S'),
    SPRUCE_LOG('S'), OAK_PLANKS('S'), COBBLESTONE('S'), GLASS('S'), BARRIER('S'), BEACON('S'), WHITE_WOOL('S'),
    GRAY_CONCRETE('S'), LIME_CONCRETE('S'), ORANGE_CONCRETE('S'), RED_CONCRETE('S'), GREEN_CONCRETE('S'),
    BLUE_CONCRETE('S'), YELLOW_CONCRETE('S'), WHITE_CONCRETE('S'), BLACK_CONCRETE('S'), CHEST('S'), BARREL('S'),
    CRAFTING_TABLE('S'), FURNACE('S'), DIAMOND_BLOCK('S'), GOLD_BLOCK('S'), IRON_BLOCK('S'), EMERALD_BLOCK('S'),
    GLOWSTONE('S'), HAY_BLOCK('S'), BOOKSHELF('S'), PLAYER_HEAD('S'), SHORT_GRASS('P'), TALL_GRASS('P'), FERN('P'),
    DEAD_BUSH('P'), SNOW('P'), FIRE('P'), SOUL_FIRE('P'), CAMPFIRE('P'), SOUL_CAMPFIRE('P'), SWEET_BERRY_BUSH('P'),
    POWDER_SNOW('P'), COBWEB('P'), VINE('P'), SUGAR_CANE('P'), KELP('P'), SEAGRASS('P'), DANDELION('P'), POPPY('P'),
    SUNFLOWER('P'), TORCH('P'), REDSTONE_TORCH('P'), STRUCTURE_VOID('P'), BLACK_STAINED_GLASS_PANE('P'),
    GRAY_STAINED_GLASS_PANE('P'), WHITE_STAINED_GLASS_PANE('P'), LIGHT_GRAY_STAINED_GLASS_PANE('P'),
    BLUE_STAINED_GLASS_PANE('P'), LIME_STAINED_GLASS_PANE('P'), RED_STAINED_GLASS_PANE('P'), OAK_SIGN('P'), LADDER('P'),
    WATER('L'), LAVA('L'), BUBBLE_COLUMN('L'), ARROW('I'), BLUE_DYE('I'), LIGHT_BLUE_DYE('I'), LIME_DYE('I'),
    RED_DYE('I'), GREEN_DYE('I'), YELLOW_DYE('I'), GRAY_DYE('I'), CLOCK('I'), COMPARATOR('I'), COMPASS('I'),
    RECOVERY_COMPASS('I'), ELYTRA('I'), EMERALD('I'), DIAMOND('I'), GOLD_INGOT('I'), IRON_INGOT('I'), ENDER_EYE('I'),
    ENDER_PEARL('I'), FILLED_MAP('I'), MAP('I'), LEATHER('I'), NETHER_STAR('I'), PAPER('I'), BOOK('I'),
    WRITABLE_BOOK('I'), WRITTEN_BOOK('I'), SPYGLASS('I'), FEATHER('I'), STRING('I'), STICK('I'), FIREWORK_ROCKET('I'),
    NAME_TAG('I'), HOPPER_MINECART('I'), MINECART('I'), OAK_BOAT('I'), EXPERIENCE_BOTTLE('I'), GLOWSTONE_DUST('I'),
    REDSTONE('I'), LEAD('I'), SADDLE('I'), TOTEM_OF_UNDYING('I'), DIAMOND_SWORD('I'), IRON_SWORD('I'),
    GOLDEN_APPLE('I'), BREAD('I'), OAK_DOOR('I');

    /** S solid block, P passable block, L liquid, A air, I item only. */
    private final char kind;

    Material(char kind) { this.kind = kind; }

    public boolean isAir() { return kind == 'A'; }
    public boolean isBlock() { return kind != 'I'; }
    public boolean isItem() { return kind != 'L' && this != FIRE && this != SOUL_FIRE && kind != 'A' || this == AIR; }
    public boolean isSolid() { return kind == 'S'; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException("Not a block: " + this);
        Material m = this;
        return () -> m;
    }

    /** Name lookup ignoring case and a minecraft: prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit rejects it with IllegalArgumentException;
        // hyphens become underscores ("oak-log" gives OAK_LOG), where Bukkit strips non-word
        // characters and finds nothing.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replaceAll("[\\s-]+", "_");
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
