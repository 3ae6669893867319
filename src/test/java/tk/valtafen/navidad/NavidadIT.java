/*
 * Tests that drive the plugin only through Bukkit entry points: events fired through the plugin
 * manager and the registered chr command. They then check what reached the mocked players,
 * inventories and mob equipment. The static block wires one shared Server mock before any test
 * runs. Each test then calls load, which builds a new plugin manager and command map and re-stubs
 * the server to return them. Every helper that fires events or runs chr must come after load,
 * because it uses the pm field and the server's command lookup. Results are read back from
 * Mockito's recorded calls rather than from a real player inventory.
 */
package tk.valtafen.navidad;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import net.minecraft.server.v1_8_R3.DispenserRegistry;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.BlockFace;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryCustom;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Zombie;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.invocation.Invocation;

/**
 * Loads the packaged jar as the server does: a real plugin manager, loader and command map, with
 * a mocked Server that hands out CraftBukkit's real items and inventories. Players and mobs are
 * mocks.
 */
public class NavidadIT {

    /**
     * Shared by all tests, so the stubs that load adds replace the previous test's plugin manager
     * and command lookup.
     */
    private static final Server server = mock(Server.class);

    static {
        DispenserRegistry.c();
        when(server.getLogger()).thenReturn(Logger.getLogger("Navidad test"));
        // Bukkit accepts a server only once per JVM, which is why the mock is static and set up a
        // single time.
        Bukkit.setServer(server);
        // The real item factory makes display names, enchantments and skull owners on items behave
        // as on a server.
        when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
        // Every createInventory call, from the plugin or from a test, yields a real custom
        // inventory with the given holder, size and title, so its slots can be read back.
        when(server.createInventory(any(), anyInt(), anyString())).thenAnswer(a -> new CraftInventoryCustom(a.getArgument(0), (int) a.getArgument(1), (String) a.getArgument(2)));
    }

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so a load never sees a
     * config left by another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SimplePluginManager pm;
    /**
     * Config of the plugin from the latest load; tests take the expected texts from it instead of
     * writing them out.
     */
    private Configuration cfg;

    /** Enables the jar in a fresh plugins folder, after placing the given config.yml, if any. */
    private File load(String config) throws Exception {
        File plugins = tmp.newFolder();
        File jar = new File(plugins, "navidad.jar");
        // The jar path comes from the plugin.jar system property; without it Paths.get receives
        // null and the test fails here.
        Files.copy(Paths.get(System.getProperty("plugin.jar")), jar.toPath());
        File written = new File(plugins, "Navidad/config.yml");
        // With null no file is placed, so enabling is expected to write the default one at this
        // path.
        if (config != null) {
            written.getParentFile().mkdirs();
            Files.write(written.toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        // Removes the listeners of the plugin enabled by an earlier load; otherwise each event
        // would reach both instances and every reply would be doubled.
        HandlerList.unregisterAll();
        SimpleCommandMap commands = new SimpleCommandMap(server);
        pm = new SimplePluginManager(server, commands);
        pm.registerInterface(JavaPluginLoader.class);
        when(server.getPluginManager()).thenReturn(pm);
        // Routes getPluginCommand to this load's map, so chr resolves to the newly enabled
        // plugin's command.
        when(server.getPluginCommand(anyString())).thenAnswer(a -> commands.getCommand(a.getArgument(0)));
        Plugin plugin = pm.loadPlugin(jar);
        pm.enablePlugin(plugin);
        cfg = plugin.getConfig();
        return written;
    }

    /**
     * The inventory is a separate mock so addItem and setItemInHand can be verified; an unstubbed
     * addItem returns an empty map, as if everything fit. A null hand means nothing is held.
     */
    private static Player player(String name, ItemStack hand) {
        Player p = mock(Player.class);
        PlayerInventory inv = mock(PlayerInventory.class);
        when(p.getName()).thenReturn(name);
        when(p.getInventory()).thenReturn(inv);
        when(p.getItemInHand()).thenReturn(hand);
        return p;
    }

    /** Every item handed to the player's inventory with addItem. */
    private static List<ItemStack> given(Player p) {
        List<ItemStack> items = new ArrayList<ItemStack>();
        // Reading Mockito's record instead of verifying keeps the items in call order and collects
        // them across several addItem calls.
        for (Invocation i : mockingDetails(p.getInventory()).getInvocations()) {
            if (i.getMethod().getName().equals("addItem")) {
                // addItem is varargs, so the raw first argument is the whole array and each
                // element is kept.
                items.addAll(Arrays.asList((ItemStack[]) i.getRawArguments()[0]));
            }
        }
        return items;
    }

    private static String name(ItemStack i) {
        return i.getItemMeta().getDisplayName();
    }

    private ItemStack sugar() {
        Player p = player("Alice", null);
        // Runs chr as a player with an empty hand and takes the first item given; other tests
        // compare against this item.
        server.getPluginCommand("chr").execute(p, "chr", new String[0]);
        return given(p).get(0);
    }

    /** Right-clicks with the item and returns the inventory opened, or null. */
    private Inventory rightClick(Player p) {
        // A null clicked block and the face SELF model a click in the air; the item comes from the
        // player's hand stub.
        pm.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getItemInHand(), null, BlockFace.SELF));
        ArgumentCaptor<Inventory> opened = ArgumentCaptor.forClass(Inventory.class);
        // atMost(1) fails the test if more than one inventory was opened; with none the captor
        // stays empty and null is returned.
        verify(p, atMost(1)).openInventory(opened.capture());
        return opened.getAllValues().isEmpty() ? null : opened.getValue();
    }

    private InventoryClickEvent click(Player p, Inventory top, int slot) {
        // The view is a mock stubbed with the top inventory, the clicking player and the item at
        // the slot, taken from the real inventory.
        InventoryView view = mock(InventoryView.class);
        when(view.getTopInventory()).thenReturn(top);
        when(view.getPlayer()).thenReturn(p);
        when(view.getItem(slot)).thenReturn(top.getItem(slot));
        // A plain left-click pickup in a container slot; tests read isCancelled afterwards to see
        // whether the listener blocked it.
        InventoryClickEvent e = new InventoryClickEvent(view, SlotType.CONTAINER, slot, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        pm.callEvent(e);
        return e;
    }

    private Inventory openMenu() {
        // Bob holds a plain sugar stack with no display name, and the tests still expect a menu to
        // open for it.
        return rightClick(player("Bob", new ItemStack(Material.SUGAR)));
    }

    private InventoryClickEvent clickMenu(Player p, int slot) {
        // The menu is opened by a new player named Bob, so the player p passed in takes part only
        // in the click.
        return click(p, openMenu(), slot);
    }

    @Test
    public void enableWritesTheDefaultConfigAndKeepsAnExistingOne() throws Exception {
        File written = load(null);
        // The defaults are the jar's config.yml.
        assertEquals(cfg.getDefaults().getKeys(false), YamlConfiguration.loadConfiguration(written).getKeys(false));
        String own = "Date: navidad\nWelcome: Hola\n";
        // The second load uses a new folder whose own config must come back byte for byte, and its
        // Welcome must be the value that is read.
        assertEquals(own, new String(Files.readAllBytes(load(own).toPath()), StandardCharsets.UTF_8));
        assertEquals("Hola", cfg.getString("Welcome"));
    }

    @Test
    public void chrGivesPlayersTheSugarAndTheConsoleTheUsage() throws Exception {
        load(null);
        ItemStack sugar = sugar();
        assertEquals(Material.SUGAR, sugar.getType());
        assertEquals(1, sugar.getAmount());
        // The expected name is blue followed by the Christmas text from the config.
        assertEquals(ChatColor.BLUE + cfg.getString("Christmas"), name(sugar));
        ConsoleCommandSender console = mock(ConsoleCommandSender.class);
        // Bukkit shows the usage only when the command returns false.
        server.getPluginCommand("chr").execute(console, "chr", new String[0]);
        verify(console).sendMessage("/chr");
    }

    @Test
    public void joinWelcomesPutsTheSugarInHandAndKeepsTheHeldItem() throws Exception {
        load(null);
        ItemStack dirt = new ItemStack(Material.DIRT, 10);
        Player alice = player("Alice", dirt);
        pm.callEvent(new PlayerJoinEvent(alice, null));
        verify(alice).sendMessage(ChatColor.BOLD + cfg.getString("Welcome"));
        ItemStack sugar = sugar();
        InOrder order = inOrder(alice.getInventory());
        // Order matters: the sugar takes the hand first, then the stack that was held goes into
        // the inventory.
        order.verify(alice.getInventory()).setItemInHand(sugar);
        order.verify(alice.getInventory()).addItem(dirt);
        verify(alice, never()).sendMessage(startsWith("Hola SnowmanDev"));
        // With a full inventory the held stack is what addItem hands back: it goes back in hand.
        Player carol = player("Carol", dirt);
        // The returned map mimics a full inventory in which the whole dirt stack did not fit.
        when(carol.getInventory().addItem(dirt)).thenReturn(new HashMap<Integer, ItemStack>(Collections.singletonMap(0, dirt)));
        pm.callEvent(new PlayerJoinEvent(carol, null));
        order = inOrder(carol.getInventory());
        order.verify(carol.getInventory()).addItem(dirt);
        order.verify(carol.getInventory()).setItemInHand(dirt);
        Player snowman = player("SnowmanDevBot", null);
        pm.callEvent(new PlayerJoinEvent(snowman, null));
        // Unlike Alice, this name gets the extra greeting that the startsWith check above rules
        // out for her.
        verify(snowman).sendMessage("Hola SnowmanDev, eres el mejor del mundo");
    }

    @Test
    public void sugarOpensTheMenuWithItsButtonsAndFiller() throws Exception {
        load(null);
        Inventory menu = openMenu();
        assertEquals("Christmas Event", menu.getName());
        assertEquals(27, menu.getSize());
        // Buttons sit in slots 11 to 15 at index slot minus 11. For example, slot 13 maps to
        // SantClaus and must be wool, while slot 14 maps to null and must be a glass pane named
        // with [] like every slot outside the row.
        String[] buttons = {"24December", "25December", "SantClaus", null, "Rope"};
        for (int slot = 0; slot < 27; slot++) {
            String button = slot >= 11 && slot <= 15 ? buttons[slot - 11] : null;
            ItemStack item = menu.getItem(slot);
            assertEquals("slot " + slot, button == null ? Material.STAINED_GLASS_PANE : Material.WOOL, item.getType());
            // Names are checked by substring, so text around the expected part is allowed.
            assertTrue("slot " + slot, name(item).contains(button == null ? "[]" : button));
        }
        // Right-clicking with dirt must open nothing.
        assertNull(rightClick(player("Alice", new ItemStack(Material.DIRT))));
    }

    @Test
    public void christmasGivesTheCookieOnlyOnNavidad() throws Exception {
        // Only these keys are set; any other text the plugin needs comes from the jar defaults.
        load("Date: navidad\nHappyChristmas: Feliz Navidad\n");
        Player alice = player("Alice", null);
        // Slot 12 is the 25December button.
        assertTrue(clickMenu(alice, 12).isCancelled());
        verify(alice).closeInventory();
        verify(alice).sendMessage(ChatColor.BOLD + "Feliz Navidad");
        ItemStack cookie = given(alice).get(0);
        assertEquals(Material.COOKIE, cookie.getType());
        assertEquals(ChatColor.GREEN + cfg.getString("Biscuit"), name(cookie));
        assertEquals(3, cookie.getEnchantmentLevel(Enchantment.FIRE_ASPECT));
        assertEquals(4, cookie.getEnchantmentLevel(Enchantment.DAMAGE_ALL));

        // With the default config the test expects Date not to be navidad, so the player gets the
        // Non message and no item.
        load(null);
        Player bob = player("Bob", null);
        clickMenu(bob, 12);
        verify(bob).sendMessage(ChatColor.WHITE + cfg.getString("Non"));
        assertTrue(given(bob).isEmpty());
    }

    @Test
    public void christmasEveAnswersTodayOnlyOnNochebuena() throws Exception {
        // Slot 11 is the 24December button; here Date is nochebuena.
        load("Date: nochebuena\n");
        Player alice = player("Alice", null);
        clickMenu(alice, 11);
        verify(alice).closeInventory();
        verify(alice).sendMessage(ChatColor.BOLD + cfg.getString("Today"));

        load(null);
        Player bob = player("Bob", null);
        clickMenu(bob, 11);
        verify(bob).sendMessage(ChatColor.WHITE + cfg.getString("Non2"));
    }

    @Test
    public void ropeGivesTheElfOutfit() throws Exception {
        load(null);
        Player alice = player("Alice", null);
        assertTrue(clickMenu(alice, 15).isCancelled());
        verify(alice).closeInventory();
        List<ItemStack> outfit = given(alice);
        Material[] pieces = {Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS};
        String[] keys = {"ElfHelmet", "ElfChestplate", "ElfLeggins", "ElfBoots"};
        // Exactly four pieces in order from helmet to boots, each named from its own key, spelled
        // as the config spells them, ElfLeggins included.
        assertEquals(4, outfit.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(pieces[i], outfit.get(i).getType());
            assertEquals(ChatColor.GREEN + cfg.getString(keys[i]), name(outfit.get(i)));
        }
    }

    @Test
    public void clicksOnFillerAndSantaAreCancelledOnlyInTheMenu() throws Exception {
        load(null);
        Player alice = player("Alice", null);
        // Slot 0 is filler and 13 is Santa; both are cancelled, and neither closes the menu, as
        // the check at the end shows.
        assertTrue(clickMenu(alice, 0).isCancelled());
        assertTrue(clickMenu(alice, 13).isCancelled());
        // An ordinary chest holding a filler pane copied from the menu; the click must pass, so
        // the plugin is expected to judge by the inventory and not by the item alone.
        Inventory chest = server.createInventory(null, 27, "Chest");
        chest.setItem(0, openMenu().getItem(0));
        assertFalse(click(alice, chest, 0).isCancelled());
        verify(alice, never()).closeInventory();
    }

    private EntityEquipment spawn(Class<? extends LivingEntity> type, SpawnReason reason) {
        // Each spawn gets its own equipment mock, so helmet calls can be verified per mob.
        LivingEntity mob = mock(type);
        EntityEquipment equipment = mock(EntityEquipment.class);
        when(mob.getEquipment()).thenReturn(equipment);
        pm.callEvent(new CreatureSpawnEvent(mob, reason));
        return equipment;
    }

    @Test
    public void zombiesSkeletonsAndVillagersWearAPlayerHead() throws Exception {
        load(null);
        for (Class<? extends LivingEntity> type : Arrays.asList(Zombie.class, Skeleton.class, Villager.class)) {
            ArgumentCaptor<ItemStack> helmet = ArgumentCaptor.forClass(ItemStack.class);
            verify(spawn(type, SpawnReason.NATURAL)).setHelmet(helmet.capture());
            assertEquals(Material.SKULL_ITEM, helmet.getValue().getType());
            // Durability 3 is the player-head variant of SKULL_ITEM.
            assertEquals(3, helmet.getValue().getDurability());
            // The owner may be any name from the Heads list.
            assertTrue(cfg.getStringList("Heads").contains(((SkullMeta) helmet.getValue().getItemMeta()).getOwner()));
        }
        // Custom spawns and other mob types must not touch the equipment at all.
        verifyNoInteractions(spawn(Zombie.class, SpawnReason.CUSTOM));
        verifyNoInteractions(spawn(Creeper.class, SpawnReason.NATURAL));
    }
}
