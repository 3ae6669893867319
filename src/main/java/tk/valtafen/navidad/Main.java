package tk.valtafen.navidad;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    List<String> words = null;
    public static Main instance;
    private Menu menu;

    @Override
    public void onEnable() {
        instance = this;
        // Throws if "chr" is missing from the plugin descriptor, which stops the rest of onEnable
        // from running.
        getCommand("chr").setExecutor(new Comando(this));
        getServer().getPluginManager().registerEvents(this, this);
        // Must come after instance is set, because Menu reads the config through Main.instance
        // while it is being constructed.
        menu = new Menu(this);
        Bukkit.getLogger().info("===============================");
        Bukkit.getLogger().info("");
        Bukkit.getLogger().info("Christmas plugin enabled. Have fun!");
        Bukkit.getLogger().info("Programmed by SnowmanDev. Twitter: @snowmandev");
        Bukkit.getLogger().info("");
        Bukkit.getLogger().info("Thanks for download the plugin and enable it");
        Bukkit.getLogger().info("===============================");
        File config = new File(this.getDataFolder() + File.separator + "config.yml");
        // Defaults are written only when no config file exists yet, so an existing file is never
        // overwritten.
        if (!config.exists()) {
            getConfig().options().copyDefaults(true);
            saveConfig();
        }
    }

    // Picks a random skin owner from the "Heads" list in the config
    String name() {
        List<String> heads = this.getConfig().getStringList("Heads");
        // nextInt throws when the "Heads" list is empty, since the size is then 0.
        return heads.get(new Random().nextInt(heads.size()));
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        // Spawns with reason CUSTOM are skipped, so mobs spawned by plugins keep their own gear.
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.CUSTOM) {
            if ((e.getEntity() instanceof Zombie) || (e.getEntity() instanceof Skeleton) || (e.getEntity() instanceof Villager)) {
                // Durability 3 is the player head variant
                ItemStack skull = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
                SkullMeta meta = (SkullMeta) skull.getItemMeta();
                meta.setOwner(name());
                skull.setItemMeta(meta);
                // Replaces whatever helmet the mob had; the head also keeps it from burning in
                // daylight.
                e.getEntity().getEquipment().setHelmet(skull);
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        player.sendMessage("==========================================");
        player.sendMessage("");
        player.sendMessage(ChatColor.BOLD + this.getConfig().getString("Welcome"));
        player.sendMessage("");
        player.sendMessage("==========================================");
        // The sugar is put in hand first and the item that was held is then added to the
        // inventory; what of it finds no room goes back in hand, in place of the sugar.
        ItemStack held = player.getItemInHand();
        player.getInventory().setItemInHand(menuItem());
        player.updateInventory();
        ItemStack left = player.getInventory().addItem(new ItemStack[]{held}).get(0);
        if (left != null && left.getType() != Material.AIR) {
            player.getInventory().setItemInHand(left);
        }
        player.updateInventory();
        if (player.getName().contains("SnowmanDev")) {
            player.sendMessage("Hola SnowmanDev, eres el mejor del mundo");
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        // Any sugar opens the menu, not just the named item from menuItem(), and an empty hand reads
        // as AIR so it does not match.
        if (player.getItemInHand().getType() == Material.SUGAR) {
            menu.show(player);
        }
    }

    public ItemStack menuItem() {
        ItemStack i = new ItemStack(Material.SUGAR);
        ItemMeta im = i.getItemMeta();
        im.setDisplayName(ChatColor.BLUE + this.getConfig().getString("Christmas"));
        i.setItemMeta(im);
        return i;
    }
}
