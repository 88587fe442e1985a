package eu.raldelin.justRTP.api;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A subcommand contributed by an addon.
 */
public interface AddonSubCommand {

    /** The subcommand keyword. */
    String name();

    /**
     * Runs the subcommand.
     *
     * @param sender sender of the command
     * @param args   arguments AFTER the subcommand name
     * @return true if handled
     */
    boolean execute(CommandSender sender, String[] args);

    /**
     * Optional tab completion for this subcommand's arguments.
     *
     * @param sender sender of the command
     * @param args   arguments AFTER the subcommand name
     * @return suggestions
     */
    default List<String> tabComplete(CommandSender sender, String[] args) {
        // No suggestions by default. List.of() is immutable, so a caller that wants to add entries
        // must copy the list first.
        return List.of();
    }
}
