// Stand-in for Bukkit's CommandExecutor API (called members only).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
