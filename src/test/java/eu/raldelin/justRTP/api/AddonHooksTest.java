/*
 * Registers addon implementations with the Bukkit ServicesManager at run time and checks that the
 * plugin consults them when they are used. An AddonSubCommand named hello must match under /rtp
 * regardless of case, receive the arguments that follow it, and be offered after the built-in
 * subcommands in tab completion; its own tabComplete answers the next argument. RtpSafetyProvider
 * instances are asked about each candidate spot together with its chunk, and /rtp must land only
 * where they allow it. A provider that refuses everything makes the search fail. Each test
 * unregisters what it registered.
 */
package eu.raldelin.justRTP.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Addons hook in through the services manager. */
class AddonHooksTest extends PluginTest {

    @Test
    void addonSubcommandRunsUnderRtpAndIsTabCompleted() {
        AddonSubCommand hello = new AddonSubCommand() {
            @Override public String name() { return "hello"; }
            @Override public boolean execute(CommandSender sender, String[] args) {
                sender.sendMessage("hello " + String.join(",", args));
                return true;
            }
            @Override public List<String> tabComplete(CommandSender sender, String[] args) { return List.of("there"); }
        };
        StandInPlayer steve = server.join("Steve", false);
        PluginCommand rtp = server.getPluginCommand("rtp");
        // With nothing registered, the unknown subcommand falls through to the usage reply.
        assertTrue(server.run("Steve /rtp hello a b").contains("Usage: /rtp"), "nothing registered yet");

        server.getServicesManager().register(AddonSubCommand.class, hello, plugin, ServicePriority.Normal);
        // Hello matches hello regardless of case, and only the arguments after the name reach
        // execute, joined here as a,b.
        assertTrue(server.run("Steve /rtp Hello a b").contains("[Steve] hello a,b"));
        assertEquals(List.of("hello"), rtp.tabComplete(steve, "rtp", new String[] {"he"}));
        // An empty prefix lists the built-in subcommands first, then addon names.
        assertEquals(List.of("air", "party", "performance", "dashboard", "hello"), rtp.tabComplete(steve, "rtp", new String[] {""}));
        assertEquals(List.of("there"), rtp.tabComplete(steve, "rtp", new String[] {"hello", ""}));
        server.getServicesManager().unregister(hello);
    }

    @Test
    void searchSkipsSpotsASafetyProviderRefuses() {
        // With the cache off and no cooldown, each /rtp runs a fresh search and can be repeated at
        // once.
        config("location_cache.enabled", false, "settings.cooldown", 0);
        List<String> asked = new ArrayList<>();
        RtpSafetyProvider westOnly = (spot, chunk) -> {
            // spot.getBlockX() >> 4 is the chunk X of that block, e.g. -37 >> 4 = -3. A chunk X
            // that differs marks the pair as a wrong chunk.
            asked.add(spot.getBlockX() + " in chunk " + chunk.getX() + (chunk.getX() == spot.getBlockX() >> 4 ? "" : " (wrong chunk)"));
            // Only spots west of x = 0 are accepted.
            return spot.getX() < 0;
        };
        server.getServicesManager().register(RtpSafetyProvider.class, westOnly, plugin, ServicePriority.Normal);
        StandInPlayer alex = server.join("Alex", false);
        for (int i = 0; i < 5; i++) {
            int before = alex.messages().size();
            server.run("Alex /rtp");
            // The loop waits for at least two new messages, which the test takes as the finished
            // teleport, and then checks that the landing X is negative.
            tickUntil(() -> alex.messages().size() > before + 1, 20);
            assertTrue(alex.getLocation().getX() < 0, "only spots the provider allows: " + alex.getLocation());
        }
        assertTrue(asked.stream().noneMatch(a -> a.contains("wrong chunk")), asked.toString());

        RtpSafetyProvider none = (spot, chunk) -> false;
        // A second provider that refuses every spot is registered next to westOnly; the command's
        // own reply already reports that no spot was found.
        server.getServicesManager().register(RtpSafetyProvider.class, none, plugin, ServicePriority.Normal);
        assertTrue(server.run("Alex /rtp").contains("No safe spot was found."));
        server.getServicesManager().unregister(none);
        server.getServicesManager().unregister(westOnly);
    }
}
