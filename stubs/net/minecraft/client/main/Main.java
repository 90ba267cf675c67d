// Stand-in for Minecraft's client main class: a text console host. Starts the mod's entrypoints, then runs typed commands on the client thread.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;

public final class Main {
	private static final String HELP = "Commands: screen | click LABEL | clickat X Y | type TEXT | key enter|escape|backspace|CODE | scroll X Y AMOUNT"
			+ " | wait SECONDS | world NAME | pause | addserver NAME ADDRESS | quit";
	private static final StringBuilder TRANSCRIPT = new StringBuilder();
	private static Minecraft minecraft;

	private Main() {
	}

	public static void main(String[] args) throws IOException {
		start(args);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
			if (!line.isBlank()) {
				run(line);
			}
		}
		run("quit");
		System.exit(0);
	}

	public static synchronized void start(String... args) {
		if (minecraft != null) {
			return;
		}
		String name = "Player";
		String dir = null;
		// Only --username and --gameDir are read, as name and value pairs, and other options are
		// skipped. Without --gameDir the directory is run/NAME, not the working directory that
		// Minecraft's Main defaults to.
		for (int index = 0; index + 1 < args.length; index += 2) {
			switch (args[index]) {
				case "--username" -> name = args[index + 1];
				case "--gameDir" -> dir = args[index + 1];
				default -> {
				}
			}
		}
		Path gameDir = Path.of(dir == null ? "run/" + name : dir).toAbsolutePath().normalize();
		FabricLoader loader;
		try {
			Files.createDirectories(gameDir);
			loader = FabricLoader.load(gameDir);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		minecraft = new Minecraft(new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
		// Minecraft's Main runs the client on its own main thread, renamed Render thread. Here the
		// client loop gets a separate daemon thread, so the calling thread stays free to read
		// commands, and the loop ends when the JVM exits.
		Thread thread = new Thread(minecraft::run, "Render thread");
		thread.setDaemon(true);
		thread.start();
		print("Starting as " + name + " in " + gameDir);
		onClientThread(() -> {
			loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
			loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
			minecraft.setScreen(new TitleScreen());
		});
	}

	// Runs one console command (on the client thread; wait sleeps here) and returns what was printed meanwhile
	public static String run(String commandLine) {
		int mark;
		synchronized (TRANSCRIPT) {
			mark = TRANSCRIPT.length();
		}
		String line = commandLine.trim();
		String command = line.split("\\s+")[0];
		String rest = line.substring(command.length()).trim();
		if (command.equals("wait")) {
			try {
				Thread.sleep(Math.round(Double.parseDouble(rest) * 1000));
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			} catch (NumberFormatException exception) {
				print("Usage: wait SECONDS");
			}
		} else {
			onClientThread(() -> {
				try {
					command(command, rest, rest.isEmpty() ? new String[0] : rest.split("\\s+"));
				} catch (RuntimeException | Error exception) {
					print("Error: " + exception);
				}
			});
		}
		synchronized (TRANSCRIPT) {
			return TRANSCRIPT.substring(mark);
		}
	}

	public static String transcript() {
		synchronized (TRANSCRIPT) {
			return TRANSCRIPT.toString();
		}
	}

	// The one place everything is printed: standard output and the transcript
	public static void print(String text) {
		synchronized (TRANSCRIPT) {
			System.out.println(text);
			TRANSCRIPT.append(text).append('\n');
		}
	}

	private static void onClientThread(Runnable task) {
		if (minecraft.isSameThread()) {
			task.run();
			return;
		}
		CompletableFuture<Void> done = new CompletableFuture<>();
		minecraft.execute(() -> {
			try {
				task.run();
			} finally {
				done.complete(null);
			}
		});
		done.join();
	}

	private static void command(String command, String rest, String[] words) {
		Screen screen = minecraft.screen;
		switch (command) {
			case "screen" -> printScreen(screen);
			case "click" -> {
				List<AbstractWidget> active = screen == null ? List.of() : screen.allWidgets().stream().filter(widget -> widget.active && widget.visible).toList();
				AbstractWidget target = active.stream().filter(widget -> label(widget).equals(rest)).findFirst()
						.or(() -> active.stream().filter(widget -> label(widget).contains(rest)).findFirst()).orElse(null);
				if (target == null) {
					print("No active widget labelled \"" + rest + "\"");
					return;
				}
				print("Clicked \"" + label(target) + "\"");
				click(screen, target.getX() + target.getWidth() / 2, target.getY() + target.getHeight() / 2);
			}
			case "clickat" -> {
				print("Clicked at " + words[0] + "," + words[1]);
				if (screen == null || !click(screen, Double.parseDouble(words[0]), Double.parseDouble(words[1]))) {
					print("Nothing took the click");
				}
			}
			case "type" -> {
				List<EditBox> boxes = screen == null ? List.of() : screen.allWidgets().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
				EditBox box = screen != null && screen.getFocused() instanceof EditBox focused && boxes.contains(focused) ? focused : boxes.stream().findFirst().orElse(null);
				if (box == null) {
					print("No edit box here");
					return;
				}
				screen.setFocused(box);
				box.insertText(rest);
				print("Typed into \"" + label(box) + "\": \"" + box.getValue() + "\"");
			}
			case "key" -> {
				int key = switch (rest) {
					case "enter" -> InputConstants.KEY_RETURN;
					case "escape" -> InputConstants.KEY_ESCAPE;
					case "backspace" -> 259;
					default -> Integer.parseInt(rest);
				};
				print("Pressed key " + key);
				if (screen != null) {
					screen.keyPressed(new KeyEvent(key, 0, 0));
				} else if (key == InputConstants.KEY_ESCAPE && minecraft.level != null) {
					minecraft.setScreen(new PauseScreen());
				}
			}
			case "scroll" -> {
				print("Scrolled " + words[2] + " at " + words[0] + "," + words[1]);
				if (screen == null || !screen.mouseScrolled(Double.parseDouble(words[0]), Double.parseDouble(words[1]), 0, Double.parseDouble(words[2]))) {
					print("Nothing took the scroll");
				}
			}
			case "world" -> minecraft.loadWorld(rest.isEmpty() ? "New World" : rest);
			case "pause" -> {
				if (minecraft.level == null) {
					print("Not in a world.");
				} else {
					minecraft.setScreen(new PauseScreen());
				}
			}
			case "addserver" -> {
				int split = rest.lastIndexOf(' ');
				if (split < 0) {
					print("Usage: addserver NAME ADDRESS");
					return;
				}
				ServerData server = new ServerData(rest.substring(0, split).trim(), rest.substring(split + 1), ServerData.Type.OTHER);
				minecraft.savedServers.add(server);
				print("Added server " + server.name + " (" + server.ip + ")");
				if (screen instanceof JoinMultiplayerScreen) {
					minecraft.setScreen(screen);
				}
			}
			case "quit" -> {
				if (minecraft.level != null) {
					minecraft.disconnect();
				}
				print("Bye");
			}
			default -> print(HELP);
		}
	}

	private static boolean click(Screen screen, double x, double y) {
		MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
		boolean taken = screen.mouseClicked(event, false);
		screen.mouseReleased(event);
		return taken;
	}

	private static String label(AbstractWidget widget) {
		return widget.getMessage().getString();
	}

	private static void printScreen(Screen screen) {
		StringBuilder out = new StringBuilder();
		if (screen == null) {
			out.append(minecraft.isLocalServer()
					? "In game: world \"" + minecraft.getSingleplayerServer().getWorldName() + "\"" + (minecraft.getSingleplayerServer().getPort() > 0 ? " open on port " + minecraft.getSingleplayerServer().getPort() : "")
					: "In game: server " + minecraft.getConnection().getConnection().getLoggableAddress(true)).append('\n');
		} else {
			out.append("Screen ").append(screen.getClass().getSimpleName()).append(" \"").append(screen.getTitle().getString()).append("\"\n");
			GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
			screen.extractRenderState(graphics, -1, -1, 0.0F);
			graphics.drawn().forEach(drawn -> out.append("  ").append(drawn).append('\n'));
			out.append("Widgets:\n");
			screen.allWidgets().forEach(widget -> out.append("  ").append(widget).append('\n'));
		}
		GuiGraphicsExtractor toasts = new GuiGraphicsExtractor();
		minecraft.getToastManager().extractRenderState(toasts);
		if (!toasts.drawn().isEmpty()) {
			out.append("Toasts:\n");
			toasts.drawn().forEach(drawn -> out.append("  ").append(drawn).append('\n'));
		}
		print(out.toString().stripTrailing());
	}
}
