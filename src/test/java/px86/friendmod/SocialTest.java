/*
 * Walks two clients through the social features: a friend request that fails and one that is
 * accepted, presence changes, chat with unread markers and links, message toasts, and unfriending.
 * Each test starts on the screen the previous one left, so they run in @Order.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialTest {
	private static Client alice;
	private static Client bob;

	@BeforeAll
	static void start() throws IOException {
		alice = Client.startAlice("--presence-timeout-ms", "20000");
		bob = Client.startPlayer("Bob");
	}

	@Test
	@Order(1)
	void friendRequestsAreRefusedSentAndAccepted() {
		alice.run("click Friends", "click Add Friends");
		alice.awaitScreen("No pending requests.");
		alice.run("type Zed", "key enter");
		// The backend knows no player by that name, so its 404 text is shown.
		alice.awaitScreen("Failed to send friend request: Backend answered 404: No player named Zed.");
		// Three backspaces clear the three typed letters, leaving an empty field for the
		// blank-name check.
		alice.run("key backspace", "key backspace", "key backspace", "click Send Request");
		alice.awaitScreen("Enter a friend name first.");
		bob.run("click Friends", "click Add Friends", "type Alice", "key enter");
		alice.awaitOutput("[Toast] Friend Request | Bob wants to be");
		alice.run("click Back", "click Back");
		// The "* " prefix on Friends shows the pending request.
		alice.awaitScreen("Button \"* Friends\"");
		alice.run("click Friends", "click Add Friends");
		alice.awaitScreen("Accept Bob");
		alice.run("click Accept Bob", "click Back");
		alice.awaitScreen("Button \"Bob");
		bob.run("click Back");
		bob.awaitScreen("Button \"Alice");
	}

	@Test
	@Order(2)
	void presenceCyclesAndTheFriendSeesIt() {
		// Status cycles from Online to Away to Do Not Disturb and back to Online. Bob sees Away in
		// the detail view and DND as a tag on her button.
		alice.run("click Status: Online");
		alice.awaitScreen("Button \"Status: Away\"");
		bob.run("click Alice");
		bob.awaitScreen("text \"Away\"");
		alice.run("click Status: Away");
		bob.awaitScreen("Button \"Alice [DND]\"");
		alice.run("click Status: Do Not Disturb");
		alice.awaitScreen("Button \"Status: Online\"");
	}

	@Test
	@Order(3)
	void chatGoesBothWaysWithUnreadMarkerAndLinks() {
		bob.run("click Back");
		alice.run("click Send");
		alice.awaitScreen("Select a friend first.");
		alice.run("click Bob");
		alice.awaitScreen("Button \"Unfriend\"");
		alice.run("click Send");
		alice.awaitScreen("Type a chat message first.");
		alice.run("type hi Bob", "key enter");
		bob.run("click Friends");
		// The star marks unread messages from Alice; once Bob opens her conversation, her button
		// loses it.
		bob.awaitScreen("Button \"* Alice\"");
		bob.run("click Alice");
		bob.awaitScreen("text \"hi\"");
		bob.awaitScreen("Button \"Alice\"");
		bob.run("type see https://example.org/page", "key enter");
		// Alice clicks the link drawn in her open conversation; the [Open] line the client prints
		// shows it was followed.
		alice.clickText("https://example.org/page");
		alice.awaitOutput("[Open] https://example.org/page");
	}

	@Test
	@Order(4)
	void toastsForNewMessagesExceptTheConversationOnScreen() {
		bob.run("type one", "key enter");
		alice.awaitScreen("text \"one\"");
		alice.run("click Back");
		bob.run("type two", "key enter");
		alice.awaitOutput("[Toast] Message from Bob | two");
		// Message one arrived while Bob's conversation was on Alice's screen, so it must not
		// toast; two arrived after she left it.
		assertFalse(alice.output().contains("[Toast] Message from Bob | one"));
	}

	@Test
	@Order(5)
	void unfriendRemovesTheFriendshipOnBothSides() {
		alice.run("click Friends");
		alice.awaitScreen("Button \"* Bob\"");
		alice.run("click Bob");
		alice.awaitScreen("Button \"Unfriend\"");
		alice.run("click Unfriend");
		alice.awaitScreen("No friends yet.");
		// Both clients must show an empty list, so the removal reached Bob without him acting.
		bob.awaitScreen("No friends yet.");
	}
}
