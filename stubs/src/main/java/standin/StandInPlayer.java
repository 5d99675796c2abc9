// Stand-in for a connected Minecraft player: its state is plain fields, and everything that reaches
// the player is printed and kept for tests.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Keeps a player's state in plain fields and fires no events of its own: teleporting, opening or
 * closing an inventory and being kicked raise none of the teleport, inventory or kick events that
 * a Bukkit server fires for them.
 */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final PlayerInventory inventory;
    private final Inventory enderChest;
    private final List<String> received = new CopyOnWriteArrayList<>();
    final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    // Kept across a rejoin, as a server keeps player data.
    volatile Location location;
    volatile GameMode gameMode = GameMode.SURVIVAL;
    volatile float walkSpeed = 0.2F;
    volatile float flySpeed = 0.1F;

    // Reset at each join.
    volatile boolean online;
    volatile boolean op;
    volatile Set<String> permissions = Set.of();
    volatile String address;
    volatile boolean playedBefore;
    volatile boolean invulnerable;
    volatile boolean canPickup = true;
    volatile InventoryView view;
    volatile String title = "";
    volatile String subtitle = "";
    volatile Scoreboard scoreboard;

    StandInPlayer(StandInServer server, UUID id, String name, Location spawn) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.location = spawn;
        this.inventory = new PlayerInventory(this, name + "'s inventory");
        this.enderChest = new Inventory(this, 27, name + "'s ender chest");
    }

    /** Every line that reached this player, colour codes stripped, oldest first. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    void deliver(String message) {
        for (String line : StandInServer.strip(message).split("\n", -1)) {
            received.add(line);
            server.print("[" + name + "] " + line);
        }
    }

    /** For what is printed once for everyone, such as a broadcast. */
    void deliverQuietly(String message) {
        received.addAll(List.of(StandInServer.strip(message).split("\n", -1)));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isBanned() {
        return server.isBanned(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public void sendMessage(String message) {
        deliver(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || server.permissionDefault(permission, op);
    }

    @Override
    public InetSocketAddress getAddress() {
        try {
            // The stand-in's addresses are always literals, so nothing is looked up.
            return new InetSocketAddress(InetAddress.getByName(address), 25565);
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    @Override
    public double getHealth() {
        // Always full health, unlike a server, where this follows damage and healing.
        return 20.0;
    }

    @Override
    public int getPing() {
        // Always 0, unlike a server, which reports the connection's measured latency.
        return 0;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location where) {
        location = where.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location where) {
        return CompletableFuture.completedFuture(teleport(where));
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float speed) {
        walkSpeed = checkSpeed(speed);
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float speed) {
        flySpeed = checkSpeed(speed);
    }

    private static float checkSpeed(float speed) {
        if (speed < -1F || speed > 1F) {
            throw new IllegalArgumentException(speed + " is not between -1 and 1");
        }
        return speed;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public void setFallDistance(float distance) {
        // Nothing falls on the stand-in.
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }

    @Override
    public boolean leaveVehicle() {
        return false;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Fade and stay times are ignored: the texts stay until replaced or the player
        // disconnects, unlike a server, where a title fades out after its stay time.
        this.title = StandInServer.strip(title);
        this.subtitle = StandInServer.strip(subtitle);
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        canPickup = pickup;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player other) {
        // The plugin argument is ignored, so one showPlayer from any plugin undoes every hide,
        // whereas Bukkit keeps a player hidden while any plugin that hid them has not shown them
        // again.
        hidden.add(other.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player other) {
        hidden.remove(other.getUniqueId());
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, inventory);
        return view;
    }

    @Override
    public void closeInventory() {
        view = null;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void kickPlayer(String screen) {
        server.kick(this, screen);
    }

    @Override
    public EntityScheduler getScheduler() {
        // Throws, unlike Paper, whose entity scheduler also runs tasks on a server that is not
        // regionised.
        throw new UnsupportedOperationException("the stand-in server is not regionised");
    }

    /** Chat components arrive as their text, with each click target after it in brackets. */
    @Override
    public Spigot spigot() {
        return components -> {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) {
                append(text, component);
            }
            deliver(text.toString());
        };
    }

    private static void append(StringBuilder text, BaseComponent component) {
        text.append(component instanceof net.md_5.bungee.api.chat.TextComponent plain ? plain.getText() : "");
        ClickEvent click = component.getClickEvent();
        if (click != null) {
            text.append(" [").append(click.getValue()).append(']');
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                append(text, extra);
            }
        }
    }
}
