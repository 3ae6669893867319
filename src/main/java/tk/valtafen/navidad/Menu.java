/*
 * Builds one shared 27-slot chest menu of coloured wool and glass panes, opens it for players and
 * reacts to clicks in it. The constructor makes each item once from config text, places the items
 * and registers the click listener. A Menu can only be built after Main.instance is set, as
 * Main.onEnable does before creating it. Clicks are matched first by the inventory title and then
 * by substrings of the clicked item's display name, so the names given in the constructor and the
 * markers tested in onInventoryClick must stay in step.
 */
package tk.valtafen.navidad;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.Wool;
import org.bukkit.plugin.Plugin;

public class Menu implements Listener {

    /**
     * Every player who opens the menu gets this same inventory instance, and its title "Christmas
     * Event" is what onInventoryClick compares against.
     */
    private final Inventory inv;
    private final ItemStack christmasItem;
    private final ItemStack christmasEveItem;
    private final ItemStack decorationItem;
    private final ItemStack outfitItem;
    private final ItemStack santaItem;
    /**
     * Field initialisers run before the constructor body, so "Date" is read once when the Menu is
     * built and later config changes are not seen. The click handler compares it, ignoring case,
     * with "navidad" and "nochebuena".
     */
    public String NavidadFecha = Main.instance.getConfig().getString("Date");

    public Menu(Plugin p) {
        inv = Bukkit.getServer().createInventory(null, 27, "Christmas Event");
        christmasItem = Navidad25(DyeColor.GREEN, ChatColor.GREEN + "25December");
        christmasEveItem = Navidad24(DyeColor.YELLOW, ChatColor.GREEN + "24December");
        decorationItem = Adorno(DyeColor.BLUE);
        outfitItem = Ropa(DyeColor.RED, ChatColor.YELLOW + "Rope");
        santaItem = Santa(DyeColor.BLUE, "SantClaus");
        // The 27 slots form three rows of nine, numbered 0 to 26. The four active items sit in the
        // middle row at 11, 12, 13 and 15, and the other 23 slots all get the same decoration
        // pane.
        inv.setItem(11, christmasEveItem);
        inv.setItem(12, christmasItem);
        inv.setItem(13, santaItem);
        inv.setItem(15, outfitItem);
        inv.setItem(0, decorationItem);
        inv.setItem(1, decorationItem);
        inv.setItem(2, decorationItem);
        inv.setItem(3, decorationItem);
        inv.setItem(4, decorationItem);
        inv.setItem(5, decorationItem);
        inv.setItem(6, decorationItem);
        inv.setItem(7, decorationItem);
        inv.setItem(8, decorationItem);
        inv.setItem(9, decorationItem);
        inv.setItem(10, decorationItem);
        inv.setItem(14, decorationItem);
        inv.setItem(16, decorationItem);
        inv.setItem(17, decorationItem);
        inv.setItem(18, decorationItem);
        inv.setItem(19, decorationItem);
        inv.setItem(20, decorationItem);
        inv.setItem(21, decorationItem);
        inv.setItem(22, decorationItem);
        inv.setItem(23, decorationItem);
        inv.setItem(24, decorationItem);
        inv.setItem(25, decorationItem);
        inv.setItem(26, decorationItem);
        // The click handler is tied to this instance, so building a second Menu would register a
        // second handler.
        Bukkit.getServer().getPluginManager().registerEvents(this, p);
    }

    /* ITEMS */
    private ItemStack Santa(DyeColor dc, String name) {
        ItemStack i = new Wool(dc).toItemStack(1);
        ItemMeta im = i.getItemMeta();
        im.setDisplayName(name);
        im.setLore(Arrays.asList(new String[]{ChatColor.BOLD + "#001", ChatColor.GREEN + Main.instance.getConfig().getString("Zombies"), ChatColor.GREEN + Main.instance.getConfig().getString("BadSanta")}));
        i.setItemMeta(im);
        return i;
    }

    private ItemStack Ropa(DyeColor dc, String name) {
        ItemStack i = new Wool(dc).toItemStack(1);
        ItemMeta im = i.getItemMeta();
        im.setDisplayName(name);
        im.setLore(Arrays.asList(new String[]{ChatColor.GREEN + Main.instance.getConfig().getString("Avaiable"), ChatColor.GREEN + Main.instance.getConfig().getString("Click"), ChatColor.GREEN + Main.instance.getConfig().getString("Carry")}));
        i.setItemMeta(im);
        return i;
    }

    private ItemStack Navidad25(DyeColor dc, String name) {
        ItemStack i = new Wool(dc).toItemStack(1);
        ItemMeta im = i.getItemMeta();
        im.setDisplayName(name);
        im.setLore(Arrays.asList(new String[]{ChatColor.GREEN + Main.instance.getConfig().getString("ConnectOn25"), ChatColor.GREEN + Main.instance.getConfig().getString("Unlock")}));
        i.setItemMeta(im);
        return i;
    }

    private ItemStack Navidad24(DyeColor dc, String name) {
        ItemStack i = new Wool(dc).toItemStack(1);
        ItemMeta im = i.getItemMeta();
        im.setDisplayName(name);
        im.setLore(Arrays.asList(new String[]{ChatColor.GREEN + Main.instance.getConfig().getString("ConnectOn24"), ChatColor.GREEN + Main.instance.getConfig().getString("Unlock")}));
        i.setItemMeta(im);
        return i;
    }

    private ItemStack Adorno(DyeColor dc) {
        // The dye's data value is used as the damage value, which selects the pane colour; BLUE
        // gives a blue pane.
        ItemStack Adorno = new ItemStack(Material.STAINED_GLASS_PANE, 1, dc.getData());
        ItemMeta im = Adorno.getItemMeta();
        im.setDisplayName("[]");
        // Each lore line holds only a colour code, so both show as blank lines.
        im.setLore(Arrays.asList(new String[]{ChatColor.GREEN + "", ChatColor.GREEN + ""}));
        Adorno.setItemMeta(im);
        return Adorno;
    }

    public void show(Player p) {
        p.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Only inventories whose title matches, ignoring case, are handled; clicks in any other
        // inventory pass through untouched.
        if (!e.getInventory().getName().equalsIgnoreCase(inv.getName())) {
            return;
        }
        // Items with no meta or no display name are neither cancelled nor handled, so they can
        // still be moved.
        if (e.getCurrentItem() == null || e.getCurrentItem().getItemMeta() == null || !e.getCurrentItem().getItemMeta().hasDisplayName()) {
            return;
        }
        // The tests are separate ifs rather than else-if and use contains. The ChatColor prefix on
        // a name therefore doesn't stop a match, and a name holding more than one marker would run
        // every matching branch.
        if (e.getCurrentItem().getItemMeta().getDisplayName().contains("25December")) {
            e.setCancelled(true);
            e.getWhoClicked().closeInventory();
            // A "Date" absent from the config falls back to the default in the jar.
            if (NavidadFecha.equalsIgnoreCase("navidad")) {
                e.getWhoClicked().sendMessage(ChatColor.BOLD + Main.instance.getConfig().getString("HappyChristmas"));
                ItemStack cookie = new ItemStack(Material.COOKIE);
                ItemMeta i = cookie.getItemMeta();
                i.setDisplayName(ChatColor.GREEN + Main.instance.getConfig().getString("Biscuit"));
                // The true flag lets these levels exceed the normal limits and lets the
                // enchantments apply to a cookie, which ordinary enchanting would not allow.
                i.addEnchant(Enchantment.FIRE_ASPECT, 3, true);
                i.addEnchant(Enchantment.DAMAGE_ALL, 4, true);
                cookie.setItemMeta(i);
                e.getWhoClicked().getInventory().addItem(new ItemStack[]{cookie});
            } else {
                e.getWhoClicked().sendMessage(ChatColor.WHITE + Main.instance.getConfig().getString("Non"));
            }
        }
        if (e.getCurrentItem().getItemMeta().getDisplayName().contains("24December")) {
            e.setCancelled(true);
            e.getWhoClicked().closeInventory();
            // On the 24th only the message changes; no item is given.
            if (NavidadFecha.equalsIgnoreCase("nochebuena")) {
                e.getWhoClicked().sendMessage(ChatColor.BOLD + Main.instance.getConfig().getString("Today"));
            } else {
                e.getWhoClicked().sendMessage(ChatColor.WHITE + Main.instance.getConfig().getString("Non2"));
            }
        }
        // Decoration panes and the Santa wool are only cancelled, so they cannot be taken out, and
        // the menu stays open.
        if (e.getCurrentItem().getItemMeta().getDisplayName().contains("[]")) {
            e.setCancelled(true);
        }
        if (e.getCurrentItem().getItemMeta().getDisplayName().contains("SantClaus")) {
            e.setCancelled(true);
        }
        // "Rope" is the marker for the outfit item. A click closes the menu and gives four leather
        // armour pieces, each named from the config and added with its own addItem call.
        if (e.getCurrentItem().getItemMeta().getDisplayName().contains("Rope")) {
            e.setCancelled(true);
            e.getWhoClicked().closeInventory();
            ItemStack Casco = new ItemStack(Material.LEATHER_HELMET);
            ItemMeta u = Casco.getItemMeta();
            u.setDisplayName(ChatColor.GREEN + Main.instance.getConfig().getString("ElfHelmet"));
            Casco.setItemMeta(u);
            ItemStack Peto = new ItemStack(Material.LEATHER_CHESTPLATE);
            ItemMeta o = Peto.getItemMeta();
            o.setDisplayName(ChatColor.GREEN + Main.instance.getConfig().getString("ElfChestplate"));
            Peto.setItemMeta(o);
            ItemStack Pantalon = new ItemStack(Material.LEATHER_LEGGINGS);
            ItemMeta i = Pantalon.getItemMeta();
            i.setDisplayName(ChatColor.GREEN + Main.instance.getConfig().getString("ElfLeggins"));
            Pantalon.setItemMeta(i);
            ItemStack Pies = new ItemStack(Material.LEATHER_BOOTS);
            ItemMeta im = Pies.getItemMeta();
            im.setDisplayName(ChatColor.GREEN + Main.instance.getConfig().getString("ElfBoots"));
            Pies.setItemMeta(im);
            e.getWhoClicked().getInventory().addItem(new ItemStack[]{Casco});
            e.getWhoClicked().getInventory().addItem(new ItemStack[]{Peto});
            e.getWhoClicked().getInventory().addItem(new ItemStack[]{Pantalon});
            e.getWhoClicked().getInventory().addItem(new ItemStack[]{Pies});
        }
    }
}
