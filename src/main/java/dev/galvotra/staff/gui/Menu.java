package dev.galvotra.staff.gui;

import dev.galvotra.staff.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.staff.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A chest menu shown to one viewer. The menu is the holder of its own inventory, which is how
 * GuiListener finds the menu a click belongs to.
 */
public abstract class Menu implements InventoryHolder {

    protected final GuiManager gui;
    protected final Player viewer;
    private final int rows;
    private Inventory inventory;

    protected Menu(GuiManager gui, Player viewer, int rows) {
        this.gui = gui;
        this.viewer = viewer;
        this.rows = rows;
    }

    protected abstract String title();

    /** Draws every icon; runs on an empty inventory. */
    protected abstract void redraw();

    public abstract void onClick(InventoryClickEvent event);

    /**
     * Builds a fresh inventory, so the title is read again, and shows it to the viewer. The title
     * is read after a first draw, since a draw may pull the page back to the last one.
     */
    public void open() {
        inventory = Bukkit.createInventory(this, rows * 9, "");
        redraw();
        inventory = Bukkit.createInventory(this, rows * 9, title());
        redraw();
        viewer.openInventory(inventory);
    }

    /** Redraws in the open inventory; the title stays as it was. */
    public void refresh() {
        inventory.clear();
        redraw();
    }

    protected void set(int slot, ItemStack item) {
        inventory.setItem(slot, item);
    }

    protected void fill(Material material) {
        ItemStack pane = new ItemStack(material);
        ItemMeta meta = pane.getItemMeta();
        // A blank name rather than none, so the pane shows no item name on hover.
        meta.setDisplayName(" ");
        pane.setItemMeta(meta);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, pane);
            }
        }
    }

    protected ItemStack icon(Material material, String nameTemplate, List<String> loreTemplates,
                             TagResolver... resolvers) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        describe(meta, nameTemplate, loreTemplates, resolvers);
        item.setItemMeta(meta);
        return item;
    }

    protected ItemStack head(Player owner, String nameTemplate, List<String> loreTemplates,
                             TagResolver... resolvers) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(owner);
        describe(meta, nameTemplate, loreTemplates, resolvers);
        item.setItemMeta(meta);
        return item;
    }

    private static void describe(ItemMeta meta, String nameTemplate, List<String> loreTemplates,
                                 TagResolver... resolvers) {
        meta.setDisplayName(Text.renderItemText(nameTemplate, resolvers));
        List<String> lore = new ArrayList<>();
        for (String line : loreTemplates) {
            lore.add(Text.renderItemText(line, resolvers));
        }
        meta.setLore(lore);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
