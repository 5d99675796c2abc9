// Stand-in for the Bukkit API: the item types SxStaff's menus draw, and a few for players to carry.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BLUE_ICE, BOOK, BUNDLE, CHEST, CLOCK, COMMAND_BLOCK, ENDER_CHEST, ENDER_EYE,
    ENDER_PEARL, GRAY_STAINED_GLASS_PANE, ICE, KNOWLEDGE_BOOK, LEATHER_BOOTS, LIME_DYE, LIME_WOOL, OAK_SIGN,
    PACKED_ICE, PAPER, PLAYER_HEAD, RED_WOOL, REDSTONE, REDSTONE_BLOCK, SKELETON_SKULL, STICK, WRITABLE_BOOK,
    WRITTEN_BOOK,
    // Not drawn by the plugin: things a player may hold on the stand-in.
    DIAMOND, DIAMOND_SWORD, DIAMOND_HELMET, COBBLESTONE, SHIELD
}
