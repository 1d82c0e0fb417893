// Stand-in WorldGuard plugin: "rg define <id> <x1> <y1> <z1> <x2> <y2> <z2>" makes a cuboid region in
// the world "world".
package standin.worldguard;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardPlugin extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("rg").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 8 || !args[0].equalsIgnoreCase("define")) {
            sender.sendMessage("Usage: rg define <id> <x1> <y1> <z1> <x2> <y2> <z2>");
            return true;
        }
        try {
            int[] c = new int[6];
            for (int i = 0; i < 6; i++) {
                c[i] = Integer.parseInt(args[i + 2]);
            }
            // Real rg define uses the sender's WorldEdit selection and world; this stub takes
            // typed corners and always uses the world named world.
            WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(
                    new ProtectedRegion(args[1], "world", new int[] {c[0], c[1], c[2]}, new int[] {c[3], c[4], c[5]}));
            sender.sendMessage("Region '" + args[1] + "' defined.");
        } catch (NumberFormatException e) {
            sender.sendMessage("Coordinates must be whole numbers.");
        }
        return true;
    }
}
