// Stand-in for Bukkit's Sound API (a handful of entries; called members only).
package org.bukkit;

import java.util.List;

public interface Sound extends Keyed {
    Sound BLOCK_NOTE_BLOCK_PLING = () -> NamespacedKey.minecraft("block.note_block.pling");
    Sound UI_BUTTON_CLICK = () -> NamespacedKey.minecraft("ui.button.click");
    Sound ENTITY_PLAYER_LEVELUP = () -> NamespacedKey.minecraft("entity.player.levelup");
    Sound BLOCK_NOTE_BLOCK_BASS = () -> NamespacedKey.minecraft("block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_DIDGERIDOO = () -> NamespacedKey.minecraft("block.note_block.didgeridoo");
    Sound ITEM_BOOK_PAGE_TURN = () -> NamespacedKey.minecraft("item.book.page_turn");
    Sound ENTITY_ENDERMAN_TELEPORT = () -> NamespacedKey.minecraft("entity.enderman.teleport");
    Sound ITEM_ELYTRA_FLYING = () -> NamespacedKey.minecraft("item.elytra.flying");
    Sound BLOCK_WOOL_PLACE = () -> NamespacedKey.minecraft("block.wool.place");
    Sound BLOCK_WET_GRASS_BREAK = () -> NamespacedKey.minecraft("block.wet_grass.break");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = () -> NamespacedKey.minecraft("entity.experience_orb.pickup");
    Sound ENTITY_VILLAGER_NO = () -> NamespacedKey.minecraft("entity.villager.no");

    /**
     * Holds only these twelve sounds, so Registry.SOUNDS gives null for every other sound key.
     */
    List<Sound> ALL = List.of(BLOCK_NOTE_BLOCK_PLING, UI_BUTTON_CLICK, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_BASS,
            BLOCK_NOTE_BLOCK_DIDGERIDOO, ITEM_BOOK_PAGE_TURN, ENTITY_ENDERMAN_TELEPORT, ITEM_ELYTRA_FLYING,
            BLOCK_WOOL_PLACE, BLOCK_WET_GRASS_BREAK, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_VILLAGER_NO);
}
