/*
 * Tests the ticket plug-in end to end through the console host. It covers filing tickets, the
 * inventory pane that view opens, actions by id such as claim and comment, permission checks,
 * saving across runs and dropping old tickets at start. run builds a new host over the test's
 * temporary folder on each call and returns everything it printed, and assertSaid looks for each
 * expected piece anywhere in that text. Players and ops do not last beyond a run. Only the files
 * in the temporary folder carry over, which is why the multi-run tests join and op again and why
 * one test writes config.yml before the host starts.
 */
package net.dravotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ConsoleHost;

/**
 * Drives the plug-in through the console host, as typed at the README's start command.
 */
class TicketsTest
{
	/**
	 * Only the start of the usage line is matched.
	 */
	private static final String USAGE = "/ticket [view | <id>";
	/**
	 * This holds four lines in one string, and run joins its arguments with "\n" as well, so
	 * passing it as the first argument acts as four typed lines. The owner stands at 3 64 7, and
	 * the second player is an op who acts as the moderator.
	 */
	private static final String FILED = "join alice 3 64 7\njoin bob\nop bob\nalice /ticket the door is broken";

	@TempDir
	File dir;

	private String levelName = "world";

	private String run(String... lines) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ConsoleHost(dir, new File("target/classes"), levelName).run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	private static void assertSaid(String out, String... expected)
	{
		for(String line : expected)
			assertTrue(out.contains(line), () -> "missing \"" + line + "\" in:\n" + out);
	}

	@Test
	void helpShowsTheLinesThatThePermissionsAllow() throws Exception
	{
		// The help lines depend on permission, so the moderator's lines must be missing from the
		// plain player's output.
		String out = run("join alice", "join bob", "op bob", "alice /ticket", "bob /ticket");
		assertSaid(out, "[alice] /ticket [message] - create a ticket", "[bob] /ticket view - view tickets", "[bob] /ticket [id] tp");
		// If this text appeared, it would mean the moderator help line had reached a player who
		// has no op.
		assertFalse(out.contains("[alice] /ticket view"), out);
	}

	@Test
	void filingATicketConfirmsItAndTellsTheModerators() throws Exception
	{
		String out = run(FILED, "join carol");
		assertSaid(out, "[alice] Your ticket has been filed.", "[bob] alice has summited a ticket!", "[console] alice has summited a ticket!");
		assertFalse(out.contains("[carol]"), out);
	}

	@Test
	void viewOpensAPaneATicketAndAClickShowsIt() throws Exception
	{
		// Ticket 1 is filed by a third player and closed. In the pane, the open ticket shows with
		// data value 5 and the closed one with 14, and each pane's lore list begins with the
		// status. Clicking slot 1 shows ticket 1 in full and then closes the inventory.
		String out = run(FILED, "join carol", "carol /ticket the window too", "bob /ticket 1 close", "bob /ticket view", "click bob 1");
		assertSaid(out, "[bob] opened inventory Tickets", "[bob]   slot 0: STAINED_GLASS_PANE:5 x1 \"alice\" [Status: OPEN",
				"[bob]   slot 1: STAINED_GLASS_PANE:14 x1 \"carol\" [Status: CLOSED",
				"[bob] Ticket ID: 1\n[bob] Player: carol\n[bob] Status: CLOSED", "[bob] the window too", "[bob] closed inventory");
	}

	@Test
	void showsOneTicket() throws Exception
	{
		assertSaid(run(FILED, "bob /ticket 0"), "[bob] Ticket ID: 0", "[bob] Player: alice", "[bob] Status: OPEN", "[bob] world-3.0-64.0-7.0",
				"[bob] the door is broken");
	}

	@Test
	void closesOpensClaimsTeleportsToAndDeletesATicket() throws Exception
	{
		// The claim state appears only at the end of the lore list, so view is used after claim
		// and again after unclaim. Asking for ticket 0 after the delete must give the no-such-id
		// message.
		String out = run(FILED, "bob /ticket 0 close", "bob /ticket 0 open", "bob /ticket 0 claim", "bob /ticket view",
				"bob /ticket 0 unclaim", "bob /ticket view", "bob /ticket 0 tp", "bob /ticket 0 delete", "bob /ticket 0");
		assertSaid(out, "[bob] Ticket 0 closed.", "[bob] Ticket 0 opened.", "[bob] Ticket 0 claimed.", "[Status: OPEN, Date: ",
				"Claimed: true]", "[bob] Ticket 0 unclaimed.", "Claimed: false]", "[bob] teleported to world 3.0 64.0 7.0",
				"[bob] Teleported to ticket 0.", "[bob] Ticket 0 deleted.", "[bob] There is no ticket with that id.");
	}

	@Test
	void aCommentReachesTheOwnerAtOnceAndOnJoining() throws Exception
	{
		// The first comment reaches the owner at once. The second is made while the owner is away
		// and must arrive when the owner joins again.
		String out = run(FILED, "bob /ticket 0 comment fixed it now", "quit alice", "bob /ticket 0 comment all done", "join alice");
		assertSaid(out, "[bob] Comment on ticket 0: fixed it now", "[alice] A comment on your ticket: fixed it now",
				"[bob] Comment on ticket 0: all done \n[alice] A comment on your ticket: all done");
		// Splitting around "all done" gives one more part than there are matches, because the
		// output goes on after the last match. Exactly two matches means one for the moderator's
		// line and one for the delivery on joining.
		assertEquals(2, out.split("all done").length - 1, out);
	}

	@Test
	void wrongInputGetsItsMessageAndTheUsage() throws Exception
	{
		// A player without op who tries a moderator action gets the permission message and then
		// the usage line.
		String out = run(FILED, "bob /ticket x", "bob /ticket 1", "bob /ticket 0 fly", "alice /ticket view", "alice /ticket 0 close",
				"console /ticket view");
		assertSaid(out, "[bob] The ticket id must be a number.\n[bob] " + USAGE, "[bob] There is no ticket with that id.",
				"[bob] Unknown action for a ticket.\n[bob] " + USAGE, "[alice] You do not have permission to do that.\n[alice] " + USAGE,
				"[console] " + USAGE);
		assertFalse(out.contains("error"), out);
	}

	@Test
	void ticketsAreSavedOnStopAndReadBackWithTheirOwnersCommentsAndClaims() throws Exception
	{
		levelName = "my-world";
		// In the first run, ticket 0 gets a comment while its owner is online, and ticket 1 is
		// claimed; the end of input then saves both.
		run("join alice -20 64 5", "join bob", "op bob", "alice /ticket my door is broken", "alice /ticket the window too",
				"bob /ticket 0 comment fixed it now", "bob /ticket 1 claim");
		// In the second run, the owner joins again and must get the saved comment again. Ticket 1,
		// which has no comment, must not produce a "null" message.
		String out = run("join bob", "op bob", "bob /ticket view", "bob /ticket 0", "bob /ticket 0 tp", "join alice", "bob /ticket 1 close");
		assertSaid(out, "slot 0: STAINED_GLASS_PANE:5 x1 \"alice\"", "Claimed: true]", "[bob] Player: alice",
				"[bob] teleported to my-world -20.0 64.0 5.0", "[alice] A comment on your ticket: fixed it now");
		assertFalse(out.contains("error") || out.contains("[alice] A comment on your ticket: null"), out);
		String saved = new String(Files.readAllBytes(new File(dir, "plugins/Tickets/config.yml").toPath()), StandardCharsets.UTF_8);
		// The closing done in the second run is saved. The negative x gives a double dash in the
		// stored location, my-world--20.0-64.0-5.0.
		assertSaid(saved, "ticket-num: 2", "status: CLOSED\n    location: my-world--20.0-64.0-5.0");
	}

	@Test
	void oldTicketsInThePurgeStatusAreDroppedOnStart() throws Exception
	{
		// This is a date eight days back, in the format that the saved tickets use.
		String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
		// The owner's UUID is built the same way as the host's offline-mode UUIDs, so the name
		// resolves to a player the host knows.
		String ticket = "    player: " + UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8))
				+ "\n    location: world-1.0-64.0-1.0\n    date: '" + old + "'\n    message: old\n";
		new File(dir, "plugins/Tickets").mkdirs();
		// Two eight-day-old tickets are written before the host starts, ticket 0 closed and ticket
		// 1 open. After start, the view must show only the open one, as a pane with data value 5
		// in slot 0 and nothing in slot 1.
		Files.write(new File(dir, "plugins/Tickets/config.yml").toPath(),
				("ticket-num: 2\ntickets:\n  0:\n    status: CLOSED\n" + ticket + "  1:\n    status: OPEN\n" + ticket).getBytes(StandardCharsets.UTF_8));
		String out = run("join bob", "op bob", "bob /ticket view");
		assertSaid(out, "slot 0: STAINED_GLASS_PANE:5");
		assertFalse(out.contains("slot 1:"), out);
	}
}
