// Stand-in for Bukkit's Command (called members only).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String description = "";
    private String usage = "";
    private String permission;
    private List<String> aliases = new ArrayList<>();

    /**
     * Usage stays empty here; Bukkit's constructor sets it to slash plus name.
     */
    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String d) { description = d == null ? "" : d; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String u) { usage = u == null ? "" : u; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String p) { permission = p; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> a) { aliases = new ArrayList<>(a); return this; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
