/*
 * Exercises RTPPartyManager directly on joined players: who may be invited and when an invite
 * lapses, how members leave through quit, kick and leave and who leads after, and how a party
 * teleport charges, refunds, sets its cooldown and refuses a second start while one runs. last()
 * reads the newest chat line without its prefix and balance() reads the server's economy, so each
 * check follows the manager's messages and money.
 */
package eu.raldelin.justRTP.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The rules the party job rests on. */
class RTPPartyManagerTest extends PluginTest {

    private static String last(StandInPlayer p) {
        List<String> m = p.messages();
        // Gives an empty string when nothing was sent, so a comparison fails by mismatch rather
        // than by an index error.
        return m.isEmpty() ? "" : m.get(m.size() - 1).replace("JustRTP » ", "");
    }

    private static double balance(StandInPlayer p) {
        return server.economy().balance(p.getUniqueId());
    }

    @Test
    void invitesAreCheckedAndLapseWithTheirParty() {
        // The limit of 3 is reached by Ann, Ben and Eve, so the invite to Fay is refused.
        config("party.max_size", 3);
        RTPPartyManager pm = plugin.getPartyManager();
        StandInPlayer ann = server.join("Ann", false), ben = server.join("Ben", false), cid = server.join("Cid", false),
                dan = server.join("Dan", false), eve = server.join("Eve", false), fay = server.join("Fay", false);

        assertFalse(pm.invite(ann, ann));
        assertEquals("You cannot invite yourself.", last(ann));
        assertTrue(pm.invite(ann, ben));
        assertFalse(pm.invite(ann, ben));
        assertEquals("Ben already has a pending invite.", last(ann));
        pm.createParty(dan);
        assertFalse(pm.invite(ann, dan));
        assertEquals("Dan is already in a party.", last(ann));

        // an invite is used once: refused when the invitee has a party of their own since
        assertTrue(pm.invite(ann, cid));
        pm.createParty(cid);
        // Accepting while already in a party fails and also uses up the invite.
        pm.accept(cid);
        assertEquals("You are already in a party.", last(cid));
        assertFalse(pm.hasPendingInvite(cid.getUniqueId()));

        pm.accept(ben);
        // Ben is a member now, not the leader.
        assertFalse(pm.invite(ben, eve));
        assertEquals("Only the party leader can do that.", last(ben));
        assertTrue(pm.invite(ann, eve));
        pm.accept(eve);
        assertFalse(pm.invite(ann, fay));
        assertEquals("The party is full (3 players).", last(ann));

        // an invite to a party that was disbanded no longer holds
        assertTrue(pm.invite(dan, fay));
        // Disbanding Dan's party, made earlier, drops the invite it sent.
        pm.disband(dan);
        assertFalse(pm.hasPendingInvite(fay.getUniqueId()));
        pm.accept(fay);
        assertEquals("You have no pending party invite.", last(fay));
        assertNull(pm.getParty(fay.getUniqueId()));
    }

    @Test
    void membersLeaveOnQuitAndLeadershipIsHandedOn() {
        config("party.max_size", 8);
        RTPPartyManager pm = plugin.getPartyManager();
        StandInPlayer lea = server.join("Lea", false), max = server.join("Max", false), nia = server.join("Nia", false),
                oli = server.join("Oli", false);
        for (StandInPlayer p : new StandInPlayer[] {max, nia, oli}) {
            pm.invite(lea, p);
            pm.accept(p);
        }
        RTPPartyManager.Party party = pm.getParty(lea.getUniqueId());

        // Quitting takes Max out of the party; the leader hears of it and four members become
        // three.
        server.run("quit Max");
        assertEquals("Max left the party.", last(lea));
        assertEquals(3, party.size());

        int before = lea.messages().size();
        pm.kick(lea, nia.getUniqueId());
        // Exactly one new line, so the leader is told of the kick once and not also that Nia left.
        assertEquals(List.of("JustRTP » Nia was kicked from the party."), lea.messages().subList(before, lea.messages().size()));
        assertEquals("You were kicked from the party.", last(nia));

        // With Nia kicked, Oli is the only member left to take over when Lea quits.
        server.run("quit Lea");
        assertTrue(oli.messages().contains("JustRTP » Oli is the new party leader."));
        assertTrue(party.isLeader(oli.getUniqueId()));
        assertEquals(List.of(oli.getUniqueId()), party.getMembers());
        // The last member leaving ends the party.
        pm.leave(oli);
        assertNull(pm.getParty(oli.getUniqueId()));
    }

    @Test
    void costIsChargedOnceRefundedOnFailureAndCooldownAndLatchHold() {
        // A cost of 100 and a 30-second cooldown; the centre at x 30000 puts every search in
        // ocean.
        config("economy.enabled", true, "party.cost", 100.0, "party.cooldown", 30, "custom_worlds.world.center_x", 30000);
        RTPPartyManager pm = plugin.getPartyManager();
        StandInPlayer pam = server.join("Pam", false), quin = server.join("Quin", false);
        pm.invite(pam, quin);
        pm.accept(quin);
        RTPPartyManager.Party party = pm.getParty(pam.getUniqueId());

        server.economy().setBalance(pam.getUniqueId(), 50);
        pm.teleportParty(pam);
        // 50 is below the cost, so nothing is charged and the teleporting latch is never set.
        assertEquals("You need 100.00 to do that.", last(pam));
        assertFalse(party.isTeleporting());

        // every x >= 20000 is ocean: no spot, the charge comes back, no cooldown starts
        server.economy().setBalance(pam.getUniqueId(), 150);
        pm.teleportParty(pam);
        assertEquals("No safe spot was found for the party.", last(quin));
        // The charge leaves 50 and the refund arrives after the failed search, so the balance is
        // polled back to 150.
        tickUntil(() -> balance(pam) == 150, 5);
        assertFalse(party.isTeleporting());
        assertEquals(0, pm.cooldownRemaining(pam.getUniqueId()));

        config("custom_worlds.world.center_x", 0);
        pm.teleportParty(pam);
        tickUntil(() -> !party.isTeleporting(), 20);
        // One charge: 150 - 100 = 50.
        assertEquals(50, balance(pam));
        assertTrue(pam.getLocation().distance(server.world().getSpawnLocation()) > 50);
        pm.teleportParty(pam);
        // Either value passes, since a second may tick over before the check.
        assertTrue(last(pam).matches("Your party can teleport again in (30|29)s\\."), last(pam));

        // with the cooldown bypassed, a second start while one is under way is refused and not charged
        pam.setPermission("justrtp.cooldown.bypass", true);
        server.economy().setBalance(pam.getUniqueId(), 500);
        pm.teleportParty(pam);
        // The second call meets the latch set by the first: refused and not charged, so 500 drops
        // once, to 400.
        pm.teleportParty(pam);
        assertEquals("Your party is already teleporting.", last(pam));
        assertEquals(400, balance(pam));
        // Waits for the run to end so the party is not left mid-teleport.
        tickUntil(() -> !party.isTeleporting(), 20);
    }
}
