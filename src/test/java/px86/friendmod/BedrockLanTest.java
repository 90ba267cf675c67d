/*
 * Drives Alice's in-JVM client through opening and closing a Bedrock LAN for a paused world. It
 * checks that a missing jar path is named on screen, and that the chosen UDP port is held while
 * the LAN is open. It also checks that the port is released both by the Close button and by
 * leaving the world. The two tests share one client, so they run in @Order.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BedrockLanTest {
	private static Client alice;
	private static int bedrockPort;

	@BeforeAll
	static void start() throws IOException {
		// Binding port 0 lets the OS pick free ports. Both sockets close when the block ends, so
		// the backend URL points at a TCP port with no listener, and the UDP port is free for the
		// mod to bind.
		try (ServerSocket closed = new ServerSocket(0); DatagramSocket free = new DatagramSocket(0)) {
			System.setProperty("friendmod.backend", "http://127.0.0.1:" + closed.getLocalPort());
			bedrockPort = free.getLocalPort();
		}
		System.setProperty("friendmod.bedrockPort", String.valueOf(bedrockPort));
		alice = Client.startAlice();
		alice.run("world Castle", "pause", "click FriendMod");
	}

	@Test
	@Order(1)
	void aMissingGeyserJarIsNamed() {
		Path missing = Path.of("target", "no-such-geyser.jar").toAbsolutePath();
		System.setProperty("friendmod.geyserJar", missing.toString());
		alice.run("click Open to Bedrock LAN");
		alice.awaitScreen("Geyser Standalone not found at " + missing + ".");
	}

	@Test
	@Order(2)
	void bedrockLanOpensAndClosesWithTheButtonAndTheWorld() throws SocketException {
		System.setProperty("friendmod.geyserJar", Path.of("target", "friendmod-geyser.jar").toAbsolutePath().toString());
		alice.run("click Open to Bedrock LAN");
		alice.awaitScreen("Bedrock Port: " + bedrockPort);
		alice.awaitScreen("Button \"Close Bedrock LAN\"");
		// Binding the port ourselves must fail with BindException, which proves the mod holds it
		// while the LAN is open.
		assertThrows(BindException.class, () -> new DatagramSocket(bedrockPort).close());
		alice.run("click Close Bedrock LAN");
		alice.awaitScreen("Button \"Open to Bedrock LAN\"");
		awaitPortFree();
		alice.run("click Open to Bedrock LAN");
		alice.awaitScreen("Bedrock Port: " + bedrockPort);
		// Disconnecting from the world must release the port too, not just the Close button.
		alice.run("click Close", "click Disconnect");
		awaitPortFree();
	}

	private static void awaitPortFree() throws SocketException {
		// Tries up to 50 times, 200 ms apart, so about 10 seconds, because the port can still be
		// bound for a moment after the screen already shows the change.
		for (int attempt = 0; attempt < 50; attempt++) {
			try {
				new DatagramSocket(bedrockPort).close();
				return;
			} catch (BindException inUse) {
				Client.pause(200L);
			}
		}
		fail("Bedrock port " + bedrockPort + " stayed bound");
	}
}
