package px86.friendmod;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import stub.backend.FriendModBackend;

/**
 * A game client driven through its console, as a person drives the README's client: Alice runs in this JVM,
 * other players in their own processes. Also starts the backend replacement for a test class.
 */
abstract class Client {
	/**
	 * Every wait gives up after 25 s.
	 */
	private static final long TIMEOUT_MILLIS = 25000L;
	static FriendModBackend backend;

	/** Starts the backend replacement (none when no arguments are given) and Alice's client in this JVM. */
	static Client startAlice(String... backendArgs) throws IOException {
		// With no arguments the caller must set friendmod.backend itself, as the start and Bedrock
		// tests do.
		if (backendArgs.length > 0) {
			// Port 0 lets the backend pick free HTTP and relay ports. The caller's arguments
			// follow these.
			List<String> args = new ArrayList<>(List.of("--port", "0", "--relay-port", "0"));
			args.addAll(List.of(backendArgs));
			backend = FriendModBackend.start(args.toArray(String[]::new));
			System.setProperty("friendmod.backend", backend.baseUrl());
		}
		Main.start("--username", "Alice", "--gameDir", Files.createTempDirectory("alice").toString());
		return new Client() {
			@Override
			void send(String command) {
				Main.run(command);
			}

			@Override
			String output() {
				return Main.transcript();
			}
		};
	}

	/** Starts another player's client in a process of its own, pointed at the same backend; it quits when this JVM ends its input. */
	static Client startPlayer(String name) throws IOException {
		// Uses the same java binary and classpath as this JVM. Only friendmod.backend is passed
		// on, so the player talks to the same backend.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dfriendmod.backend=" + backend.baseUrl(), "-cp", System.getProperty("java.class.path"),
			Main.class.getName(), "--username", name, "--gameDir", Files.createTempDirectory(name.toLowerCase()).toString())
			.redirectErrorStream(true)
			.start();
		// StringBuffer, because the reader thread appends while the test thread reads.
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = lines.readLine(); line != null; line = lines.readLine()) {
					output.append(line).append('\n');
				}
			} catch (IOException ignored) {
			}
		});
		// Daemon, so a player whose output never ends cannot keep this JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Autoflush sends each command to the player at once.
		PrintWriter input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
		Client client = new Client() {
			@Override
			void send(String command) {
				input.println(command);
			}

			@Override
			String output() {
				return output.toString();
			}
		};
		// Returns only after the title screen printed, so the first commands are not sent too
		// early.
		client.awaitOutput("[Screen] TitleScreen");
		return client;
	}

	abstract void send(String command);

	abstract String output();

	Client run(String... commands) {
		for (String command : commands) {
			this.send(command);
		}
		return this;
	}

	/** Prints the screen until it shows the text; returns that print. */
	String awaitScreen(String text) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
		String screen = "";
		while (System.currentTimeMillis() < deadline) {
			// Only output printed after the mark is searched, so an older print of the text does
			// not count.
			int mark = this.output().length();
			this.send("screen");
			// Gives the client 150 ms to print. Each round sends a fresh screen command.
			pause(150L);
			screen = this.output().substring(mark);
			if (screen.contains(text)) {
				return screen;
			}
		}
		return fail("The screen never showed " + text + "; last print:\n" + screen);
	}

	String awaitOutput(String text) {
		return this.awaitOutput(text, 0);
	}

	/** Waits until the output printed after the mark holds the text. */
	String awaitOutput(String text, int mark) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
		// Mark 0 searches everything printed since start.
		while (!this.output().substring(mark).contains(text)) {
			if (System.currentTimeMillis() > deadline) {
				return fail("Never printed " + text + "; printed:\n" + this.output());
			}
			pause(100L);
		}
		return this.output();
	}

	/** Clicks a text drawn on the screen, as a person clicks a link or an invite card. */
	void clickText(String text) {
		// The printed position is the text's corner. Adding 2 px to both coordinates puts the
		// click inside the text.
		Matcher position = Pattern.compile("text \"" + Pattern.quote(text) + "\" at (\\d+),(\\d+)").matcher(this.awaitScreen(text));
		if (!position.find()) {
			fail("No text " + text + " to click");
		}
		this.run("clickat " + (Integer.parseInt(position.group(1)) + 2) + " " + (Integer.parseInt(position.group(2)) + 2));
	}

	/** Alice and the other player become friends: the other asks from Add Friends, Alice accepts. */
	static void befriend(Client alice, Client other, String otherName) {
		other.run("click Friends", "click Add Friends", "type Alice", "key enter");
		alice.awaitOutput("[Toast] Friend Request | " + otherName);
		alice.run("click Friends", "click Add Friends");
		alice.awaitScreen("Accept " + otherName);
		alice.run("click Accept " + otherName, "click Back");
		// Matched without the closing quote, since the button may carry a marker after the name.
		alice.awaitScreen("Button \"" + otherName);
		other.run("click Back");
		other.awaitScreen("Button \"Alice");
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException exception) {
			// Restores the interrupt flag. The pause then just ends early.
			Thread.currentThread().interrupt();
		}
	}
}
