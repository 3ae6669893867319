/*
 * Handles the command by giving the sending player the item from plugin.menuItem() and resending
 * their inventory; any sender that is not a player is refused.
 */
package tk.valtafen.navidad;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Comando implements CommandExecutor {

    private final Main plugin;

    public Comando(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The console gets no item; false makes Bukkit show the usage from plugin.yml.
        if (!(sender instanceof Player)) {
            return false;
        }
        Player player = (Player) sender;
        player.getInventory().addItem(new ItemStack[]{plugin.menuItem()});
        // updateInventory resends the whole inventory to the client, so the added item shows at
        // once.
        player.updateInventory();
        return true;
    }
}
