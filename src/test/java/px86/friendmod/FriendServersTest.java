/*
 * Checks that the multiplayer list shows featured servers and servers where friends play, and that
 * Alice can join Bob on a server from his detail view or from a server invite card. Setup runs a
 * loopback TCP lobby on a daemon thread and writes a featured-servers JSON file for the backend.
 * It then befriends the two clients and sends Bob into the lobby, so Alice's client reports him
 * playing there. The ordered tests build on this: test 2 leaves Alice connected, and test 3
 * disconnects her first. The address test does not touch the clients.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import px86.friendmod.service.SocialManager;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FriendServersTest {
	private static Client alice;
	private static Client bob;
	private static ServerSocket lobby;
	private static String lobbyAddress;
	private static final List<Socket> PLAYERS = new ArrayList<>();

	@BeforeAll
	static void start() throws IOException {
		// Accepts only on loopback with a backlog of 50; port 0 picks a free port, which
		// lobbyAddress reads back.
		lobby = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		lobbyAddress = "127.0.0.1:" + lobby.getLocalPort();
		Thread server = new Thread(FriendServersTest::serveLobby);
		server.setDaemon(true);
		server.start();
		Path featured = Files.createTempFile("featured", ".json");
		Files.writeString(featured, "[{\"name\":\"Featured Realm\",\"address\":\"Play.Example.com\"}]");
		alice = Client.startAlice("--featured", featured.toString());
		bob = Client.startPlayer("Bob");
		Client.befriend(alice, bob, "Bob");
		alice.run("click Back");
		// Bob saves the lobby and joins it, so his presence names it as the server he is playing
		// on.
		bob.run("click Back", "addserver Lobby " + lobbyAddress, "click Multiplayer", "click Lobby");
		bob.awaitOutput("WELCOME Bob to Lobby");
		alice.run("click Friends");
		alice.awaitScreen("Button \"Bob\"");
		alice.run("click Bob");
		alice.awaitScreen("Playing on: Lobby");
		alice.run("click Back");
	}

	// A game server speaking the stand-in's line protocol
	private static void serveLobby() {
		// stop closes the socket, which makes the blocked accept throw; the catch swallows it, and
		// the loop condition then ends the thread.
		while (!lobby.isClosed()) {
			try {
				Socket player = lobby.accept();
				PLAYERS.add(player);
				// substring(6) drops the first six characters of the client's first line, so the
				// reply names whatever follows them. A null line or a short line throws, and the
				// catch moves on to the next connection.
				String hello = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.UTF_8)).readLine();
				new PrintWriter(player.getOutputStream(), true, StandardCharsets.UTF_8).println("WELCOME " + hello.substring(6) + " to Lobby hosted by Test");
			} catch (IOException | RuntimeException ignored) {
			}
		}
	}

	@AfterAll
	static void stop() throws IOException {
		lobby.close();
	}

	@Test
	@Order(1)
	void multiplayerListShowsFeaturedAndFriendsServers() {
		// My Realm is saved at the featured server's host, written in other letter case and with
		// the default port.
		alice.run("addserver My Realm play.example.com:25565", "click Multiplayer");
		String list = alice.awaitScreen("OnlineServerEntry \"Lobby (1 Friend Playing)\"");
		// Featured entries must come before the friend's server in the list.
		assertTrue(list.indexOf("OnlineServerEntry \"Featured Realm\"") < list.indexOf("OnlineServerEntry \"Lobby"), list);
		// While featured servers are shown, a saved server at the same normalized address as a
		// featured one is left out.
		assertFalse(list.contains("My Realm"), list);
		alice.run("click Featured: Shown");
		// Hiding featured servers brings the saved duplicate back and removes the featured entry.
		assertFalse(alice.awaitScreen("OnlineServerEntry \"My Realm\"").contains("Featured Realm"));
		// A saved server at the lobby's address also gets the friend count, so the match goes by
		// address and not by name.
		alice.run("click Featured: Hidden", "addserver Saved Lobby " + lobbyAddress);
		alice.awaitScreen("OnlineServerEntry \"Saved Lobby (1 Friend Playing)\"");
		alice.run("click Back");
	}

	@Test
	@Order(2)
	void joinAFriendOnAServer() {
		alice.run("click Friends");
		alice.awaitScreen("Button \"Bob\"");
		alice.run("click Bob");
		alice.awaitScreen("Button \"Join\"");
		alice.run("click Join");
		alice.awaitOutput("WELCOME Alice to Lobby");
	}

	@Test
	@Order(3)
	void serverInviteCardJoinsTheServer() {
		// The mark makes the later WELCOME search skip the one printed in test 2.
		int mark = alice.output().length();
		alice.run("pause", "click Disconnect", "click Friends");
		alice.awaitScreen("Button \"Bob\"");
		alice.run("click Bob");
		bob.run("pause", "click Social", "click Friends");
		bob.awaitScreen("Button \"Alice\"");
		bob.run("click Alice");
		bob.awaitScreen("Button \"Invite\"");
		bob.run("click Invite");
		alice.awaitScreen("Server Invite");
		alice.clickText("Click to Join");
		alice.awaitOutput("WELCOME Alice to Lobby", mark);
	}

	@Test
	void serverAddressesMeetWhateverTheirCaseOrDefaultPort() {
		// Per these cases, normalizing trims, lowercases and drops the default port 25565 but
		// keeps any other port. null gives an empty string.
		assertEquals(SocialManager.normalizeServerAddress("play.example.com"), SocialManager.normalizeServerAddress(" Play.Example.com:25565 "));
		assertEquals("play.example.com:25566", SocialManager.normalizeServerAddress("Play.Example.com:25566"));
		assertEquals("", SocialManager.normalizeServerAddress(null));
	}
}
