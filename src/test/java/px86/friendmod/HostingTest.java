/*
 * Covers hosting a world through the backend. Alice hosts and gets a six-character join code, and
 * the voice relay follows the hosted session. Bob joins by code, from the social screen and from
 * an invite card, join errors name their cause, and leaving ends hosting. The tests are ordered
 * and share one hosted world through joinCode. Each join after the first disconnects Bob first and
 * searches only the output after its mark. The last test holds Alice's client thread so that the
 * code of a new session arrives after she has already left.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.VoiceRelayController;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostingTest {
	private static Client alice;
	private static Client bob;
	private static String joinCode;

	@BeforeAll
	static void start() throws IOException {
		alice = Client.startAlice("--presence-timeout-ms", "20000");
		bob = Client.startPlayer("Bob");
		Client.befriend(alice, bob, "Bob");
		alice.run("click Back");
		bob.run("click Back");
	}

	@Test
	@Order(1)
	void hostingOpensTheWorldAndSharesItsCode() {
		alice.run("world Castle", "pause", "click FriendMod", "click Host");
		// The code is six uppercase letters or digits, read from the chat line printed after
		// hosting.
		Matcher code = Pattern.compile("\\[Chat] FriendMod code: ([A-Z0-9]{6})").matcher(alice.awaitOutput("[Chat] FriendMod code: "));
		assertTrue(code.find());
		joinCode = code.group(1);
		// The same code must also have gone to the clipboard.
		assertTrue(alice.output().contains("[Clipboard] " + joinCode));
		assertTrue(alice.awaitScreen("Your world is open. Waiting for friends...").contains("Share Code: " + joinCode));
	}

	@Test
	@Order(2)
	void voiceRelayKeepsTheHostedSessionsRelay() {
		VoiceRelayController voiceRelay = FriendModServices.voiceRelayController();
		VoiceRelayController.HostedVoiceSession session = voiceRelay.activeSession();
		// The hosted voice session points at the backend's relay port on loopback.
		assertEquals("127.0.0.1:" + Client.backend.relayPort(), session.relayAddress());
		assertFalse(voiceRelay.requestRelayToken(session).token().isBlank());
	}

	@Test
	@Order(3)
	void joinCodeChecksItsLengthAndReachesTheHostsWorld() {
		// Four lowercase characters must trip the length check. Typing the remaining two into the
		// same field then completes the code, so lowercase input still reaches the host.
		bob.run("click Multiplayer", "click Join Code", "type " + joinCode.substring(0, 4).toLowerCase(), "click Join");
		bob.awaitScreen("Enter a 6-character join code.");
		bob.run("type " + joinCode.substring(4).toLowerCase(), "click Join");
		bob.awaitOutput("Joined 127.0.0.1:");
		bob.awaitOutput("WELCOME Bob to Castle hosted by Alice");
		alice.awaitOutput("Bob joined the game");
	}

	@Test
	@Order(4)
	void joinAHostingFriendFromTheSocialScreen() {
		int mark = bob.output().length();
		bob.run("pause", "click Disconnect", "click Friends");
		bob.awaitScreen("Button \"Alice *\"");
		bob.run("click Alice");
		bob.awaitScreen("Hosting now: " + joinCode);
		bob.awaitScreen("Button \"Join\"");
		bob.run("click Join");
		bob.awaitOutput("WELCOME Bob to Castle hosted by Alice", mark);
	}

	@Test
	@Order(5)
	void worldInviteCardJoinsTheHostsWorld() {
		int mark = bob.output().length();
		bob.run("pause", "click Disconnect", "click Friends");
		bob.awaitScreen("Alice *");
		bob.run("click Alice");
		alice.run("click Friends");
		alice.awaitScreen("Button \"Bob\"");
		alice.run("click Bob");
		alice.awaitScreen("Button \"Invite\"");
		alice.run("click Invite");
		bob.awaitScreen("World Invite");
		bob.clickText("Click to Join");
		bob.awaitOutput("WELCOME Bob to Castle hosted by Alice", mark);
	}

	@Test
	@Order(6)
	void joinErrorsSayWhy() throws IOException, InterruptedException {
		// ZZZZZZ has the right length but names no session, so the backend's 404 is shown.
		bob.run("pause", "click Disconnect", "click Multiplayer", "click Join Code", "type ZZZZZZ", "click Join");
		bob.awaitScreen("Error joining world: Error 404");
		// A world whose host has no relay tunnel open yet
		HttpResponse<String> created = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Client.backend.baseUrl() + "/sessions"))
			.header("X-FriendMod-Player", "Carol").header("X-FriendMod-Profile", "c0ffee").POST(HttpRequest.BodyPublishers.noBody()).build(),
			HttpResponse.BodyHandlers.ofString());
		// The session is created over HTTP as another player, so no client ever hosts it.
		String notReadyCode = JsonParser.parseString(created.body()).getAsJsonObject().get("joinCode").getAsString();
		bob.run("click Back", "click Join Code", "type " + notReadyCode, "click Join");
		// The surrounding quotes require the text to end right after "Error", with no status code.
		bob.awaitScreen("\"Error joining world: Error\"");
	}

	@Test
	@Order(7)
	void leavingTheWorldStopsHosting() {
		alice.run("click Back", "click Close", "click Disconnect");
		alice.awaitScreen("Screen TitleScreen");
		alice.awaitScreen("Button \"Friends\"");
		// Once Alice is back on the title screen, both controllers must hold no session.
		assertEquals(null, FriendModServices.worldSessionController().activeInvite());
		assertEquals(null, FriendModServices.voiceRelayController().activeSession());
	}

	@Test
	@Order(8)
	void leavingBeforeTheCodeArrivesClosesTheNewSession() {
		alice.run("world Castle", "pause", "click FriendMod");
		alice.awaitScreen("Button \"Host\"");
		// The client thread is held until the backend has made the session, so Alice has left when its code arrives
		CompletableFuture.runAsync(() -> {
			alice.run("click Host");
			// Polls Bob's view of the backend up to 100 times, 100 ms apart, for a new session
			// code, then leaves the world either way.
			for (int attempt = 0; attempt < 100 && hostedCodeBobSees() == null; attempt++) {
				Client.pause(100L);
			}
			alice.run("click Close", "click Disconnect");
		}, Minecraft.getInstance()::execute).join();
		// Then allows another 100 polls, about 10 seconds, for the backend to stop listing the new
		// session before failing.
		for (int attempt = 0; hostedCodeBobSees() != null; attempt++) {
			if (attempt == 100) {
				fail("Bob still sees Alice hosting a world she left; Alice printed:\n" + alice.output());
			}
			Client.pause(100L);
		}
	}

	// The join code of the world that Bob's friends list says Alice hosts, other than the one she hosted first
	private static String hostedCodeBobSees() {
		try {
			// Asks the backend directly with Bob's headers, so the result shows the backend's
			// state and not what Bob's client has cached.
			HttpResponse<String> friends = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Client.backend.baseUrl() + "/friends"))
				.header("X-FriendMod-Player", "Bob").header("X-FriendMod-Profile", "b0b").build(), HttpResponse.BodyHandlers.ofString());
			for (JsonElement friend : JsonParser.parseString(friends.body()).getAsJsonArray()) {
				JsonElement code = friend.getAsJsonObject().get("currentWorldJoinCode");
				// A missing or JSON-null field means not hosting. The first hosted world's code is
				// skipped, so only a newer session counts.
				if (code != null && !code.isJsonNull() && !code.getAsString().equals(joinCode)) {
					return code.getAsString();
				}
			}
			return null;
		} catch (IOException | InterruptedException exception) {
			return fail(exception);
		}
	}
}
