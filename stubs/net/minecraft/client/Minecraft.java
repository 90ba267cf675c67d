// Stand-in for Minecraft's client: the game state and the client thread (20 ticks a second, execute tasks), no renderer.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

public class Minecraft {
	public static final int WIDTH = 480;
	public static final int HEIGHT = 270;
	private static Minecraft instance;
	private static String lastError;
	public final Font font = new Font();
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	// Stand-in for servers.dat: the saved servers the console's addserver adds
	public final List<ServerData> savedServers = new ArrayList<>();
	public Screen screen;
	public ClientLevel level;
	public LocalPlayer player;
	public MultiPlayerGameMode gameMode;
	private final User user;
	private final ToastManager toastManager = new ToastManager(this);
	private final TextureManager textureManager = new TextureManager();
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private IntegratedServer singleplayerServer;
	private ClientPacketListener connection;
	private ServerData currentServer;
	private Thread clientThread;

	public Minecraft(User user) {
		this.user = user;
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public void run() {
		this.clientThread = Thread.currentThread();
		long nextTick = System.nanoTime();
		try {
			while (true) {
				long now = System.nanoTime();
				if (now >= nextTick) {
					runSafely(this::tick);
					runSafely(this::extractFrame);
					nextTick = Math.max(nextTick + 50_000_000L, now - 1_000_000_000L);
					continue;
				}
				Runnable task = this.tasks.poll(nextTick - now, TimeUnit.NANOSECONDS);
				if (task != null) {
					runSafely(task);
				}
			}
		} catch (InterruptedException stopped) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean isSameThread() {
		return Thread.currentThread() == this.clientThread;
	}

	private void tick() {
		if (this.screen != null) {
			this.screen.tick();
		}
		this.toastManager.update();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	// Stand-in for drawing a frame: a render pass nobody reads (screens load media and advance videos while drawn)
	private void extractFrame() {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		if (this.screen != null) {
			this.screen.extractRenderState(graphics, -1, -1, 0.0F);
		}
		this.toastManager.extractRenderState(graphics);
	}

	private static void runSafely(Runnable task) {
		try {
			task.run();
		} catch (Throwable throwable) {
			if (!throwable.toString().equals(lastError)) {
				lastError = throwable.toString();
				Main.print("[Error] " + throwable);
				throwable.printStackTrace();
			}
		}
	}

	public void execute(Runnable task) {
		this.tasks.add(task);
	}

	/**
	 * Unlike Minecraft's setScreen, the outgoing screen gets no removed() call, and a null screen
	 * never becomes the death screen for a dead player. Only the case of null with no level is
	 * replaced, by a TitleScreen.
	 */
	public void setScreen(Screen screen) {
		if (screen == null && this.level == null) {
			screen = new TitleScreen();
		}
		this.screen = screen;
		if (screen == null) {
			Main.print("[Screen] none (in game)");
			return;
		}
		screen.init(this, WIDTH, HEIGHT);
		Main.print("[Screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
		ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, WIDTH, HEIGHT);
	}

	// Stand-in for the world/server join flows: now in a world, with no screen
	public void startPlaying(IntegratedServer server, ServerData serverData, ClientPacketListener connection) {
		this.singleplayerServer = server;
		this.currentServer = serverData;
		this.connection = connection;
		this.level = new ClientLevel();
		this.player = new LocalPlayer();
		// The game mode is always SURVIVAL here. In Minecraft the client takes it from the
		// server's login packet.
		this.gameMode = new MultiPlayerGameMode(GameType.SURVIVAL);
		this.setScreen(null);
	}

	public void loadWorld(String worldName) {
		if (this.level != null) {
			this.disconnect();
		}
		this.startPlaying(new IntegratedServer(worldName, this.user.getName()), null, null);
		Main.print("Loaded world " + worldName);
	}

	// Leaves the world or server: stops the integrated server (LAN port and connections), back to the title screen
	public void disconnect() {
		if (this.connection != null) {
			this.connection.getConnection().disconnect();
		}
		if (this.singleplayerServer != null) {
			this.singleplayerServer.halt();
		}
		this.singleplayerServer = null;
		this.connection = null;
		this.currentServer = null;
		this.level = null;
		this.player = null;
		this.gameMode = null;
		this.setScreen(new TitleScreen());
	}

	public User getUser() {
		return this.user;
	}

	public ToastManager getToastManager() {
		return this.toastManager;
	}

	public TextureManager getTextureManager() {
		return this.textureManager;
	}

	public ServerData getCurrentServer() {
		return this.currentServer;
	}

	public ClientPacketListener getConnection() {
		return this.connection;
	}

	public boolean isLocalServer() {
		return this.singleplayerServer != null;
	}

	public IntegratedServer getSingleplayerServer() {
		return this.singleplayerServer;
	}
}
