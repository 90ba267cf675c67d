/*
 * Checks that the mod starts inside the game client and takes over the title screen's friends
 * buttons. Another screen's own icon button must keep its own action. The backend URL names a TCP
 * port that was opened and closed again, so every backend call fails. The tests have no fixed
 * order and share Alice's client, so each one works from the title screen and returns to it.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FriendModStartTest {
	private static Client alice;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 gives a free port, and closing the socket at once leaves no listener there.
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
		// With no backend listening, the social screen still opens and shows the refresh error
		// instead of a friends list.
		assertTrue(alice.awaitScreen("Failed to refresh friends list: Can't reach the FriendMod backend.").contains("Screen FriendModSocialScreen"));
		alice.run("click Back");
		alice.awaitScreen("Screen TitleScreen");
		// The title screen's own friends button is inactive until the mod takes it over
		alice.run("click Social");
		alice.awaitScreen("Screen FriendModSocialScreen");
		alice.run("click Back");
	}

	@Test
	void otherScreensKeepTheirOwnIconButtons() {
		AtomicBoolean pressed = new AtomicBoolean();
		// execute runs setScreen on the client thread rather than the JUnit thread.
		Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new IconScreen(pressed)));
		alice.awaitScreen("Screen IconScreen");
		alice.run("click Realms");
		// Only this screen's own handler sets the flag, so a true value shows the click was not
		// redirected to the friends screen. The failure message carries the current screen print.
		assertTrue(pressed.get(), alice.awaitScreen("Screen"));
		Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new TitleScreen()));
		alice.awaitScreen("Screen TitleScreen");
	}

	// A screen of another mod or of the game that holds an icon button of its own in a field
	private static final class IconScreen extends Screen {
		private final AtomicBoolean pressed;
		private SpriteIconButton realmsButton;

		IconScreen(AtomicBoolean pressed) {
			super(Component.literal("Icons"));
			this.pressed = pressed;
		}

		@Override
		protected void init() {
			// The press handler only sets the shared flag, which lets the test see which action
			// ran.
			this.realmsButton = this.addRenderableWidget(new SpriteIconButton(10, 10, 20, 20, Component.literal("Realms"),
				button -> this.pressed.set(true), Identifier.withDefaultNamespace("icon/realms")));
		}
	}
}
