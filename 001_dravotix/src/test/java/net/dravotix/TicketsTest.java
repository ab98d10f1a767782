/*
 * Runs the ticket plug-in from end to end by typing console lines into the host and checking what
 * it prints. run starts a fresh host over the test's temporary folder and the compiled classes in
 * target/classes, and it returns all the printed text. assertSaid checks that each expected piece
 * appears somewhere in that text. No player is online or opped when a run starts, so every script
 * joins and ops its players again. Only files in the temporary folder, such as the saved
 * config.yml and the host's players.txt, carry over between two runs in one test.
 */
package net.dravotix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ConsoleHost;

/**
 * Drives the plug-in through the console host, as typed at the README's start command.
 */
class TicketsTest
{
	/**
	 * Only the start of the usage line is matched, so the checks do not depend on the rest of that
	 * line.
	 */
	private static final String USAGE = "/ticket [view | <id>";

	/**
	 * JUnit gives each test a new empty folder, and the host uses it as its working folder, so the
	 * plug-in's data folder is plugins/Tickets inside it.
	 */
	@TempDir
	File dir;

	private String levelName = "world";

	private String run(String... lines) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The scripts have no "stop" line, so the end of input ends the run, and the host then
		// calls onDisable, which is where the tickets get saved.
		new ConsoleHost(dir, new File("target/classes"), levelName).run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	private static void assertSaid(String out, String... expected)
	{
		// Each expected piece is a substring check on the whole output, so a piece that ends in
		// "\n" also proves that nothing follows it on that line.
		for(String line : expected)
			assertTrue(out.contains(line), () -> "missing \"" + line + "\" in:\n" + out);
	}

	@Test
	void helpListsTheSubCommands() throws Exception
	{
		assertSaid(run("join alice", "alice /ticket"), "[alice] /ticket view - view first 5 tickets", "[alice] /ticket [message] - create a ticket");
	}

	@Test
	void filingATicketConfirmsItAndTellsTheModerators() throws Exception
	{
		// The third player joins without op, so the broadcast must skip them, while the console
		// gets every broadcast from the host.
		String out = run("join alice", "join bob", "join carol", "op bob", "alice /ticket the door is broken");
		assertSaid(out, "[alice] Your ticket has been filed.", "[bob] alice has summited a ticket!", "[console] alice has summited a ticket!");
		assertFalse(out.contains("[carol]") || out.contains(USAGE), out);
	}

	@Test
	void viewListsTheFirstFiveTicketsCutTo32Characters() throws Exception
	{
		// This first run stores no ticket; the second run in the same folder then starts from
		// whatever that run saved.
		assertSaid(run("join bob", "bob /ticket view"), "[bob] There are no tickets.");
		// The six tickets get ids 0 to 5, and view lists only the first five, so #5 must not
		// appear. The first message is cut to exactly 32 characters, "a very long message that
		// goes pa", and the "\n" in the check shows that nothing follows the cut.
		String out = run("join alice", "join bob", "op bob", "alice /ticket a very long message that goes past thirty two characters",
				"alice /ticket one two three", "alice /ticket one two three", "alice /ticket one two three", "alice /ticket one two three",
				"alice /ticket six is hidden", "bob /ticket view");
		assertSaid(out, "[bob] #0 alice [OPEN] a very long message that goes pa\n", "[bob] #4 alice [OPEN] one two three");
		assertFalse(out.contains("#5"), out);
	}

	@Test
	void showsOneTicket() throws Exception
	{
		// The coordinates 3 64 7 come back as world-3.0-64.0-7.0, which is the level name and the
		// three doubles joined by dashes.
		assertSaid(run("join alice 3 64 7", "join bob", "op bob", "alice /ticket the door is broken", "bob /ticket 0"),
				"[bob] Ticket ID: 0", "[bob] Player: alice", "[bob] Status: OPEN", "[bob] world-3.0-64.0-7.0", "[bob] the door is broken");
	}

	@Test
	void closesOpensTeleportsToAndDeletesATicket() throws Exception
	{
		// A view after each change of status checks the status that the list shows.
		String out = run("join alice 3 64 7", "join bob", "op bob", "alice /ticket the door is broken",
				"bob /ticket 0 close", "bob /ticket view", "bob /ticket 0 open", "bob /ticket view",
				"bob /ticket 0 tp", "bob /ticket 0 delete", "bob /ticket view");
		assertSaid(out, "[bob] Ticket 0 closed.", "[bob] #0 alice [CLOSED]", "[bob] Ticket 0 opened.", "[bob] #0 alice [OPEN]",
				"[bob] teleported to world 3.0 64.0 7.0", "[bob] Teleported to ticket 0.", "[bob] Ticket 0 deleted.", "[bob] There are no tickets.");
	}

	@Test
	void wrongInputGetsItsMessageAndTheUsage() throws Exception
	{
		// Only ticket 0 exists, so "1" is an unknown id. The owner has no op and gets only the
		// usage line, and so does the console.
		String out = run("join alice", "join bob", "op bob", "alice /ticket the door is broken",
				"bob /ticket x", "bob /ticket 1", "bob /ticket 0 fly", "alice /ticket 0", "console /ticket view");
		assertSaid(out, "[bob] The ticket id must be a number.\n[bob] " + USAGE, "[bob] There is no ticket with that id.",
				"[bob] Unknown action for a ticket.\n[bob] " + USAGE, "[alice] " + USAGE, "[console] " + USAGE);
		// The host prints "error:" when a command throws, so this check proves that none of the
		// inputs threw.
		assertFalse(out.contains("error"), out);
	}

	@Test
	void ticketsAreSavedOnStopAndReadBackWithTheirOwners() throws Exception
	{
		// This is set before either run. The hyphen in the world name must survive being saved and
		// read back inside the dash-joined location.
		levelName = "my-world";
		// The first run files a ticket and then saves it when the input ends. The second run is a
		// new host that reads that save back, and it finds the owner's name through the
		// seen-players file even though the owner never joins.
		run("join alice -20 64 5", "alice /ticket my door is broken");
		String out = run("join bob", "op bob", "bob /ticket view", "bob /ticket 0", "bob /ticket 0 tp", "bob /ticket the light is out");
		assertSaid(out, "[bob] #0 alice [OPEN] my door is broken", "[bob] Player: alice", "[bob] teleported to my-world -20.0 64.0 5.0");
		assertFalse(out.contains("error"), out);
		String saved = new String(Files.readAllBytes(new File(dir, "plugins/Tickets/config.yml").toPath()), StandardCharsets.UTF_8);
		// The counter reads 2 after two tickets, and the stored message keeps the trailing space
		// that the saved text shows.
		assertSaid(saved, "ticket-num: 2", "message: 'the light is out '");
	}
}
