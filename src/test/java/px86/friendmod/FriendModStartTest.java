package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FriendModStartTest {
	private static Client alice;

	@BeforeAll
	static void start() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("friendmod.backend", "http://127.0.0.1:" + closed.getLocalPort());
		}
		alice = Client.startAlice();
	}

	@Test
	void hostStartsTheModThroughItsEntrypoints() {
		assertEquals("1.0.0", FriendMod.modVersion());
		String title = alice.awaitScreen("Button \"Friends\"");
		assertTrue(title.contains("Screen TitleScreen"), title);
	}

	@Test
	void friendsButtonsOpenTheSocialScreen() {
		alice.run("click Friends");
		assertTrue(alice.awaitScreen("Failed to refresh friends list: Can't reach the FriendMod backend.").contains("Screen FriendModSocialScreen"));
		alice.run("click Back");
		alice.awaitScreen("Screen TitleScreen");
		// The title screen's own friends button is inactive until the mod takes it over
		alice.run("click Social");
		alice.awaitScreen("Screen FriendModSocialScreen");
		alice.run("click Back");
	}
}
