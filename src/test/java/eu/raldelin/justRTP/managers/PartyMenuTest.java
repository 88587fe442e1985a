/*
 * Plays a full party through /rtp party and its inventory menu. Each "click Name slot" line
 * presses one menu slot, and "inv Name" lists the open menu. act runs its lines in order with one
 * tick after each, so menu updates land before the next click, and it returns only the last line's
 * output. The test covers creating a party, inviting, accepting and denying, changing settings, a
 * party teleport, kicking and disbanding.
 */
package eu.raldelin.justRTP.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The party job as players run it, through /rtp party and its menu. */
class PartyMenuTest extends PluginTest {

    /**
     * Only the last output is kept, so callers put "inv" last when they need the menu listing.
     */
    private static String act(String... lines) {
        String out = "";
        for (String line : lines) {
            out = server.run(line);
            server.tick(1);
        }
        return out;
    }

    @Test
    void partyMenuCreatesInvitesSetsTeleportsKicksAndDisbands() {
        config("air_rtp.enabled", true);
        StandInPlayer steve = server.join("Steve", false);
        StandInPlayer alex = server.join("Alex", false);
        StandInPlayer bob = server.join("Bob", false);

        // create, open the invite list, invite both: their heads turn to "Invite pending"
        act("Steve /rtp party", "click Steve 22", "click Steve 48", "click Steve 0", "click Steve 1");
        String list = act("inv Steve");
        assertTrue(list.contains("0: PLAYER_HEAD Alex | World: world |  | Invite pending..."), list);
        assertTrue(list.contains("1: PLAYER_HEAD Bob | World: world |  | Invite pending..."), list);

        // accept and deny from the invitees' own menus
        act("Alex /rtp party", "click Alex 39", "Bob /rtp party", "click Bob 41");
        // Alex accepts with slot 39 and Bob denies with slot 41; the leader is told of each.
        assertTrue(steve.messages().contains("JustRTP » Alex joined the party."));
        assertTrue(steve.messages().contains("JustRTP » Bob denied your invite."));
        // Denying leaves Bob outside any party.
        assertNull(plugin.getPartyManager().getParty(bob.getUniqueId()));

        // settings: next mode, air drop on, spread +2 +2 -2
        String settings = act("click Steve 49", "click Steve 50", "click Steve 20", "click Steve 22",
                "click Steve 24", "click Steve 24", "click Steve 24 right", "inv Steve");
        assertTrue(settings.contains("Landing mode: Same spot"), settings);
        assertTrue(settings.contains("Air drop: on"), settings);
        // Slot 24 is clicked three times, the last a right click, for a net +2; so the expected 14
        // means the spread started at 12: 12 + 2 + 2 - 2 = 14.
        assertTrue(settings.contains("Spread: 14 blocks"), settings);

        // teleport: both on one block, both gliding down
        act("click Steve 40", "click Steve 49");
        AirRTPManager air = plugin.getAirRTPManager();
        // Both players must be gliding within 40 ticks and share block x and z under the Same spot
        // mode.
        tickUntil(() -> air.isGliding(steve.getUniqueId()) && air.isGliding(alex.getUniqueId()), 40);
        assertEquals(steve.getLocation().getBlockX(), alex.getLocation().getBlockX());
        assertEquals(steve.getLocation().getBlockZ(), alex.getLocation().getBlockZ());

        // Slot 11 kicks Alex, and slot 45 below disbands the party.
        act("click Steve 11");
        assertTrue(alex.messages().contains("JustRTP » You were kicked from the party."));
        assertNull(plugin.getPartyManager().getParty(alex.getUniqueId()));
        act("click Steve 45");
        assertTrue(steve.messages().contains("JustRTP » The party was disbanded."));
        assertNull(plugin.getPartyManager().getParty(steve.getUniqueId()));
    }
}
