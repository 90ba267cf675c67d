/*
 * Runs a Geyser Standalone process so Bedrock clients can join the open singleplayer world.
 * toggleBedrockLan opens the world to LAN, writes a config pointing Geyser at that LAN port, and
 * starts the jar with the current Java runtime. A daemon thread logs Geyser's output, marks the
 * bridge running once a line starts with "Done (", and stops it when output ends, posting each
 * state change to the client thread with execute. tick has to be called regularly so the process
 * is stopped once the world is gone.
 */
package px86.friendmod.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

import px86.friendmod.FriendMod;

public final class GeyserLanController {
	private Process process;
	private Consumer<String> onStatus = status -> { };
	private Runnable onChanged = () -> { };
	private boolean starting;
	private Integer activeBedrockPort;

	/**
	 * Stores the callbacks first so later status updates and stop reach the newest caller. A call
	 * while a process exists closes it instead of starting another.
	 */
	public void toggleBedrockLan(Minecraft client, Screen screen, Consumer<String> onStatus, Runnable onChanged) {
		this.onStatus = onStatus;
		this.onChanged = onChanged;
		if (this.process != null) {
			this.stop("Bedrock LAN closed.");
			return;
		}
		IntegratedServer integratedServer = client == null || client.level == null || !client.isLocalServer() ? null : client.getSingleplayerServer();
		if (integratedServer == null) {
			onStatus.accept("Load a singleplayer world before opening Bedrock LAN.");
			return;
		}
		Path jar = Paths.get(System.getProperty("friendmod.geyserJar",
			FabricLoader.getInstance().getGameDir().resolve("friendmod/geyser/Geyser-Standalone.jar").toString())).toAbsolutePath();
		if (!Files.isRegularFile(jar)) {
			onStatus.accept("Geyser Standalone not found at " + jar + ".");
			return;
		}
		int bedrockPort = Integer.getInteger("friendmod.bedrockPort", 19132);
		try {
			int lanPort = LocalLanSupport.ensureLanOpen(client, integratedServer);
			Path folder = FabricLoader.getInstance().getGameDir().resolve("friendmod/geyser");
			Files.createDirectories(folder);
			// Rewritten on every start: Geyser listens for Bedrock on all interfaces and forwards
			// to the local LAN port with offline auth.
			Files.writeString(folder.resolve("config.yml"), "bedrock:\n  address: 0.0.0.0\n  port: " + bedrockPort
				+ "\nremote:\n  address: 127.0.0.1\n  port: " + lanPort + "\n  auth-type: offline\n", StandardCharsets.UTF_8);
			Process started = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toString())
				.directory(folder.toFile())
				.redirectErrorStream(true)
				.start();
			// Set before the reader thread starts, so watch's identity checks already match this
			// process.
			this.process = started;
			this.starting = true;
			Thread reader = new Thread(() -> this.watch(client, started, bedrockPort), "friendmod-geyser-output");
			reader.setDaemon(true);
			reader.start();
		} catch (IOException exception) {
			onStatus.accept("Failed to start Bedrock LAN: " + exception.getMessage());
			return;
		}
		onStatus.accept("Starting Bedrock LAN...");
		onChanged.run();
	}

	public boolean isStarting() {
		return this.starting;
	}

	public boolean isRunning() {
		return this.activeBedrockPort != null;
	}

	public Integer activeBedrockPort() {
		return this.activeBedrockPort;
	}

	public void tick(Minecraft client) {
		if (this.process != null && (client == null || client.level == null || !client.isLocalServer() || client.getSingleplayerServer() == null)) {
			this.stop("Bedrock LAN closed with the world.");
		}
	}

	private void watch(Minecraft client, Process watched, int bedrockPort) {
		String lastLine = "";
		try (BufferedReader output = new BufferedReader(new InputStreamReader(watched.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = output.readLine(); line != null; line = output.readLine()) {
				FriendMod.LOGGER.info("[Geyser] {}", line);
				lastLine = line;
				if (line.startsWith("Done (")) {
					client.execute(() -> {
						// Comparing with the watched process ignores late output from a process
						// that was since stopped or replaced.
						if (this.process == watched) {
							this.starting = false;
							this.activeBedrockPort = bedrockPort;
							this.onStatus.accept("Bedrock LAN is open on port " + bedrockPort + ".");
							this.onChanged.run();
						}
					});
				}
			}
		} catch (IOException ignored) {
		}
		String reason = lastLine;
		client.execute(() -> {
			if (this.process == watched) {
				this.stop(reason.isBlank() ? "Geyser stopped." : "Geyser stopped: " + reason);
			}
		});
	}

	/**
	 * Clears state before destroying the process, so the watcher's final callback finds process
	 * changed and does not report a second stop.
	 */
	private void stop(String status) {
		Process stopped = this.process;
		this.process = null;
		this.starting = false;
		this.activeBedrockPort = null;
		if (stopped != null) {
			stopped.destroy();
		}
		this.onStatus.accept(status);
		this.onChanged.run();
	}
}
