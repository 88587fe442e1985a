// Stand-in for Bukkit's ConsoleCommandSender API (called members only).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
