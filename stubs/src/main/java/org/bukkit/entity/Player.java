// Stand-in for the Bukkit/Paper API: a connected player, as SxStaff calls it.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, InventoryHolder {

    InetSocketAddress getAddress();

    double getHealth();

    int getPing();

    World getWorld();

    Location getLocation();

    boolean teleport(Location where);

    CompletableFuture<Boolean> teleportAsync(Location where);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    float getWalkSpeed();

    void setWalkSpeed(float speed);

    float getFlySpeed();

    void setFlySpeed(float speed);

    void setInvulnerable(boolean invulnerable);

    void setFallDistance(float distance);

    boolean isInsideVehicle();

    boolean leaveVehicle();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void setScoreboard(Scoreboard scoreboard);

    void setCanPickupItems(boolean pickup);

    void hidePlayer(Plugin plugin, Player other);

    void showPlayer(Plugin plugin, Player other);

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    boolean performCommand(String command);

    void kickPlayer(String screen);

    /** Folia's per-entity scheduler. */
    EntityScheduler getScheduler();

    Spigot spigot();

    /** The chat-component side of a player. */
    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
