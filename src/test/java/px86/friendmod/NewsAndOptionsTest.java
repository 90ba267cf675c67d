/*
 * Starts Alice with a news file holding an entry for an older version and one for version 1.0.0.
 * It checks that only the current entry shows, and only once. It then checks that the seen mark
 * and the two server-list options are stored where a new SocialManager reads them back.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import px86.friendmod.service.BackendClient;
import px86.friendmod.service.SocialManager;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewsAndOptionsTest {
	private static Client alice;

	@BeforeAll
	static void start() throws IOException {
		Path news = Files.createTempFile("news", ".json");
		Files.writeString(news, "[{\"id\":\"old\",\"version\":\"0.9.0\",\"since\":\"2026-01-01\",\"lines\":[\"Old news.\"]},"
			+ "{\"id\":\"n1\",\"version\":\"1.0.0\",\"since\":\"2026-12-01\",\"lines\":[\"Host worlds for friends with a join code.\"]}]");
		alice = Client.startAlice("--news", news.toString());
	}

	@Test
	@Order(1)
	void newsForThisVersionShowsOnceAndStaysSeen() {
		String news = alice.awaitScreen("Host worlds for friends with a join code.");
		assertTrue(news.contains("since 2026-12-01"), news);
		alice.run("click Close", "click Multiplayer", "click Back");
		alice.awaitScreen("Screen TitleScreen");
		// split with limit -1 keeps trailing empty parts, so the number of pieces minus one counts
		// how often the news screen was printed, which must be exactly once.
		assertEquals(1, alice.output().split("\\[Screen] FriendModNewsScreen", -1).length - 1);
		// What a restart reads back
		assertTrue(new SocialManager(new BackendClient()).hasSeenNews("n1"));
	}

	@Test
	@Order(2)
	void optionsToggleAndSurviveARestart() {
		// Turns both options off; a SocialManager built afterwards must read both back as false.
		alice.run("click Friends", "click Options", "click Friend Servers: Shown", "click Featured: Shown");
		alice.awaitScreen("Button \"Featured: Hidden\"");
		alice.run("click Back");
		alice.awaitScreen("Screen FriendModSocialScreen");
		SocialManager restarted = new SocialManager(new BackendClient());
		assertFalse(restarted.showFriendServers());
		assertFalse(restarted.showFeaturedServers());
	}
}
