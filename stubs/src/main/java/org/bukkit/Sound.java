// Stand-in of the Bukkit API: the sounds the plug-in names.
package org.bukkit;

/** Sounds, each with its registry key. */
public enum Sound {
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"), ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"), ENTITY_VILLAGER_NO("entity.villager.no"),
    UI_BUTTON_CLICK("ui.button.click");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
