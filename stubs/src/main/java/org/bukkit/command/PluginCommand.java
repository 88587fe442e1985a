// Stand-in for Bukkit's PluginCommand (called members only).
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }

    /** Runs the executor (the plugin's main class when none is set); false when it reports bad usage. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        CommandExecutor ex = executor != null ? executor : owner instanceof CommandExecutor ce ? ce : null;
        // A disabled owner gives false and the permission is never checked, where Bukkit throws
        // CommandException for a disabled plugin and turns away senders who fail testPermission.
        if (ex == null || !owner.isEnabled()) return false;
        boolean ok = ex.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) sender.sendMessage(getUsage().replace("<command>", label));
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tc = completer != null ? completer : owner instanceof TabCompleter t ? t : null;
        return tc == null ? null : tc.onTabComplete(sender, this, alias, args);
    }
}
