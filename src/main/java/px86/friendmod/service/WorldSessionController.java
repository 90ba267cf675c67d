/*
 * Drives hosting and joining of worlds through a backend and a relay. Hosting opens the local
 * world to LAN, creates a backend session, shows the join code, and starts a HostedWorldSession
 * thread that heartbeats the backend and keeps up to four relay tunnels into the LAN port. Joining
 * turns a code or a friend's session into relay details, starts a guest bridge on a loopback port
 * and points the multiplayer screen at it; a server join goes straight to the given address.
 * Backend callbacks move onto the client thread with client.execute, where the active host session
 * and guest bridge are read and replaced. tick ends hosting once the local world is gone.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.MinecraftCompat;

public final class WorldSessionController {
	/**
	 * Finds the first standalone three-digit number in an error message, shown as the status code;
	 * e.g. "HTTP 503 Service Unavailable" yields 503.
	 */
	private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("\\b(\\d{3})\\b");
	private final BackendClient backendClient;
	private HostedWorldSession activeHostedSession;
	private RelayStreamBridge.GuestBridge activeGuestBridge;

	public WorldSessionController(BackendClient backendClient) {
		this.backendClient = backendClient;
	}

	public void beginHostFlow(Minecraft client, Consumer<String> onStatus, Consumer<String> onJoinCode) {
		if (client == null || client.player == null) {
			onStatus.accept("Load a singleplayer world before hosting.");
			return;
		}

		if (!client.isLocalServer()) {
			onStatus.accept("Host flow is only available from a local singleplayer world.");
			return;
		}

		IntegratedServer integratedServer = client.getSingleplayerServer();
		if (integratedServer == null) {
			onStatus.accept("Integrated server is not available.");
			return;
		}

		int lanPort;
		try {
			// This runs before the old session is stopped, so a LAN failure leaves any current
			// hosting untouched.
			lanPort = LocalLanSupport.ensureLanOpen(client, integratedServer);
		} catch (IOException exception) {
			onStatus.accept("Failed to open the LAN port: " + exception.getMessage());
			return;
		}

		this.stopHostedSession();
		// Clears the shown code while the new session is being created.
		onJoinCode.accept("");
		onStatus.accept("Opening your world...");

		BackendClient.SessionIdentity auth;
		try {
			// Auth is checked before any request; its player name is stored in the new session for
			// invites, and a failure's message is shown as it is.
			auth = this.backendClient.requireSessionAuth(client);
		} catch (IllegalStateException exception) {
			onStatus.accept(exception.getMessage());
			return;
		}

		// The callback runs on the client thread, so the player and the session fields are read
		// there rather than on the backend's thread.
		this.backendClient.createSession(client).whenComplete((result, throwable) -> client.execute(() -> {
			if (throwable != null) {
				onStatus.accept(formatError("create session", throwable));
				return;
			}
			// If the player left while the request was pending, the new backend session is closed
			// at once instead of being hosted.
			if (client.player == null) {
				this.backendClient.closeSession(client, result.sessionId()).exceptionally(ignored -> null);
				return;
			}

			String joinCode = result.joinCode();
			client.keyboardHandler.setClipboard(joinCode);
			client.player.sendSystemMessage(Component.literal("FriendMod code: " + joinCode));
			onJoinCode.accept(joinCode);
			// Stopped again here because another host flow may have set a session while this
			// request was pending.
			this.stopHostedSession();
			this.activeHostedSession = new HostedWorldSession(
				this.backendClient,
				client,
				result.sessionId(),
				result.joinCode(),
				auth.playerName(),
				lanPort,
				status -> client.execute(() -> onStatus.accept(status))
			);
			this.activeHostedSession.start(result);
			FriendModServices.voiceRelayController().activate(client, result.sessionId(), result.relayHost(), result.relayPort());
			// A null relay port means no relay is assigned yet; the worker thread keeps polling
			// until one is.
			if (result.relayPort() == null) {
				onStatus.accept("Share code " + joinCode + ". Getting everything ready.");
			} else {
				onStatus.accept("Share code " + joinCode + ". Your world is ready.");
			}
		}));
	}

	public void tick(Minecraft client) {
		if (this.activeHostedSession == null) {
			return;
		}

		// Any of these means the hosted world is gone, so hosting and its backend session are
		// ended.
		if (client == null || client.level == null || !client.isLocalServer() || client.getSingleplayerServer() == null) {
			this.stopHostedSession();
		}
	}

	public void beginJoinFlow(Minecraft client, String joinCode, Consumer<String> onStatus) {
		if (client == null) {
			onStatus.accept("Minecraft client is not ready.");
			return;
		}

		if (client.level != null) {
			onStatus.accept("Leave your current world before joining a friend.");
			return;
		}

		// Trimmed and upper-cased, so " ab12cd " becomes "AB12CD"; only the length is checked
		// here.
		String normalizedJoinCode = joinCode == null ? "" : joinCode.trim().toUpperCase();
		if (normalizedJoinCode.length() != 6) {
			onStatus.accept("Enter a 6-character join code.");
			return;
		}

		onStatus.accept("Looking up session...");
		this.backendClient.lookupSession(normalizedJoinCode)
			.thenCompose(result -> {
				// Throwing inside thenCompose fails the chain, so this message reaches formatError
				// below.
				if (!result.hostConnected()) {
					throw new IllegalStateException("That host is not ready yet.");
				}
				return this.backendClient.joinSession(client, result.sessionId());
			})
			.whenComplete((result, throwable) -> client.execute(() -> {
				if (throwable != null) {
					onStatus.accept(formatError("look up session", throwable));
					return;
				}
				this.connectThroughGuestBridge(client, result, result.hostPlayerName(), onStatus);
			}));
	}

	public void beginJoinFriendFlow(Minecraft client, String sessionId, String hostPlayerName, Consumer<String> onStatus) {
		if (client == null) {
			onStatus.accept("Minecraft client is not ready.");
			return;
		}

		if (client.level != null) {
			onStatus.accept("Leave your current world before joining a friend.");
			return;
		}

		if (sessionId == null || sessionId.isBlank()) {
			onStatus.accept("That friend is unavailable right now.");
			return;
		}

		onStatus.accept("Joining " + hostPlayerName + "...");
		this.backendClient.joinSession(client, sessionId)
			.whenComplete((result, throwable) -> client.execute(() -> {
				if (throwable != null) {
					onStatus.accept(formatError("join friend", throwable));
					return;
				}
				this.connectThroughGuestBridge(client, result, hostPlayerName, onStatus);
			}));
	}

	public void beginJoinServerFlow(Minecraft client, String serverName, String serverAddress, Consumer<String> onStatus) {
		if (client == null) {
			onStatus.accept("Minecraft client is not ready.");
			return;
		}

		if (client.level != null) {
			onStatus.accept("Leave your current world before joining a friend.");
			return;
		}

		if (serverAddress == null || serverAddress.isBlank()) {
			onStatus.accept("That friend is unavailable right now.");
			return;
		}

		ServerData serverInfo = new ServerData(
			serverName == null || serverName.isBlank() ? "Friend Server" : serverName,
			serverAddress,
			ServerData.Type.OTHER
		);
		// The screen is set first and the join is queued as a later client task, so it runs once
		// that screen is showing.
		JoinMultiplayerScreen multiplayerScreen = new JoinMultiplayerScreen(new TitleScreen());
		MinecraftCompat.setScreen(client, multiplayerScreen);
		client.execute(() -> multiplayerScreen.join(serverInfo));
		onStatus.accept("Joining " + (serverName == null || serverName.isBlank() ? "server" : serverName) + "...");
	}

	public ActiveInvite activeInvite() {
		if (this.activeHostedSession == null) {
			return null;
		}
		return new ActiveInvite(
			this.activeHostedSession.sessionId,
			this.activeHostedSession.joinCode,
			this.activeHostedSession.playerName
		);
	}

	private void stopHostedSession() {
		if (this.activeHostedSession != null) {
			this.activeHostedSession.stop();
			// The voice session, the worker and the backend session are all ended; a failed close
			// is dropped so stopping never throws.
			FriendModServices.voiceRelayController().deactivate(this.activeHostedSession.sessionId);
			this.backendClient.closeSession(this.activeHostedSession.client, this.activeHostedSession.sessionId)
				.exceptionally(throwable -> null);
			this.activeHostedSession = null;
		}
	}

	private void connectThroughGuestBridge(Minecraft client, BackendClient.JoinSessionResult result, String hostPlayerName, Consumer<String> onStatus) {
		// Host, port and token are all needed to reach the host through the relay; without them no
		// bridge is started.
		if (result.relayHost() == null
			|| result.relayHost().isBlank()
			|| result.relayPort() == null
			|| result.guestToken() == null
			|| result.guestToken().isBlank()) {
			onStatus.accept("That world is unavailable right now.");
			return;
		}

		// Only one guest bridge is kept, so an earlier one is closed before a new one starts.
		this.closeGuestBridge();
		try {
			RelayStreamBridge.GuestBridge guestBridge = RelayStreamBridge.startGuestBridge(result.relayHost(), result.relayPort(), result.guestToken());
			this.activeGuestBridge = guestBridge;
			// The game client connects to the bridge's local port, which forwards to the relay.
			ServerData serverInfo = new ServerData("FriendMod Relay", "127.0.0.1:" + guestBridge.localPort(), ServerData.Type.OTHER);
			JoinMultiplayerScreen multiplayerScreen = new JoinMultiplayerScreen(new TitleScreen());
			MinecraftCompat.setScreen(client, multiplayerScreen);
			client.execute(() -> multiplayerScreen.join(serverInfo));
			onStatus.accept("Joining " + hostPlayerName + "...");
		} catch (IOException exception) {
			this.closeGuestBridge();
			onStatus.accept("Error joining world: Error");
		}
	}

	private void closeGuestBridge() {
		if (this.activeGuestBridge != null) {
			this.activeGuestBridge.close();
			this.activeGuestBridge = null;
		}
	}

	private static String formatError(String action, Throwable throwable) {
		// Futures wrap failures in CompletionException, so its cause supplies the message when one
		// is present.
		Throwable root = throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;
		String message = root.getMessage();
		// Internal action names map to labels for the user; e.g. "look up session" with the
		// message "status 404" gives "Error joining world: Error 404".
		String actionLabel = switch (action) {
			case "create session", "keep your world open" -> "hosting world";
			case "look up session" -> "joining world";
			case "join friend" -> "joining friend";
			default -> action;
		};
		if (message != null) {
			Matcher matcher = HTTP_STATUS_PATTERN.matcher(message);
			if (matcher.find()) {
				return "Error " + actionLabel + ": Error " + matcher.group(1);
			}
		}
		return "Error " + actionLabel + ": Error";
	}

	private static String formatQueueSuffix(Integer queuePosition) {
		return "";
	}

	private static final class HostedWorldSession implements Runnable {
		/**
		 * Upper bound on relay tunnels kept open and waiting for guests at once.
		 */
		private static final int MAX_STANDBY_TUNNELS = 4;
		private final BackendClient backendClient;
		private final Minecraft client;
		private final String sessionId;
		private final String joinCode;
		private final String playerName;
		private final int lanPort;
		private final Consumer<String> onStatus;
		/**
		 * Read by the worker and cleared by stop from another thread; stop clears it under the
		 * session lock so no voice update in run can follow a stop.
		 */
		private volatile boolean running = true;
		/**
		 * Blank means no error; ensureStandbyTunnels clears it once a tunnel opens.
		 */
		private volatile String lastErrorStatus = "";
		private BackendClient.SessionStatusResult sessionStatus;
		private Thread workerThread;
		private final List<HostTunnel> hostTunnels = new ArrayList<>();

		private HostedWorldSession(
			BackendClient backendClient,
			Minecraft client,
			String sessionId,
			String joinCode,
			String playerName,
			int lanPort,
			Consumer<String> onStatus
		) {
			this.backendClient = backendClient;
				this.client = client;
				this.sessionId = sessionId;
				this.joinCode = joinCode;
				this.playerName = playerName;
				this.lanPort = lanPort;
				this.onStatus = onStatus;
			}

		private void start(BackendClient.CreateSessionResult createResult) {
			// Seeds the status from the create result, so the first pass of the loop knows whether
			// a relay is assigned yet.
			this.sessionStatus = new BackendClient.SessionStatusResult(
				createResult.sessionId(),
				createResult.status(),
				createResult.relayHost(),
				createResult.relayPort(),
				createResult.queuePosition(),
				createResult.hostConnected()
			);
			this.workerThread = new Thread(this, "friendmod-hosted-world-session");
			this.workerThread.setDaemon(true);
			this.workerThread.start();
		}

		private void stop() {
			synchronized (this) {
				this.running = false;
			}
			// Closing the tunnels and interrupting the worker unblock its bridge joins and sleeps.
			this.closeAllTunnels();
			if (this.workerThread != null) {
				this.workerThread.interrupt();
			}
		}

			@Override
			public void run() {
				while (this.running) {
					try {
						// Until the relay host and port are known, the loop only heartbeats with
						// false and retries every 2 seconds.
						if (this.sessionStatus.relayPort() == null || this.sessionStatus.relayHost() == null) {
							this.onStatus.accept("Getting your world ready...");
							sleep(2000L);
							this.sessionStatus = this.backendClient.heartbeat(this.client, this.sessionId, false).join();
							continue;
						}

						// Dead tunnels are removed first and the list is then refilled to four, so
						// the heartbeat reports whether any tunnel is open.
						this.pruneClosedTunnels();
						this.ensureStandbyTunnels();
						this.sessionStatus = this.backendClient.heartbeat(this.client, this.sessionId, !this.hostTunnels.isEmpty()).join();
						// Checked under the same lock stop uses, so a session stopped meanwhile
						// gets no voice update.
						synchronized (this) {
							if (!this.running) {
								break;
							}
							FriendModServices.voiceRelayController().update(this.client, this.sessionId, this.sessionStatus.relayHost(), this.sessionStatus.relayPort());
						}
						if (!this.lastErrorStatus.isBlank()) {
							this.onStatus.accept(this.lastErrorStatus);
						} else if (this.hostTunnels.isEmpty()) {
							this.onStatus.accept("Getting your world ready...");
						} else {
							this.onStatus.accept("Your world is open. Waiting for friends...");
						}
						sleep(1500L);
					} catch (InterruptedException interruptedException) {
						Thread.currentThread().interrupt();
						return;
				} catch (Exception exception) {
					if (!this.running) {
						return;
					}
					this.lastErrorStatus = formatError("keep your world open", exception);
					this.onStatus.accept(this.lastErrorStatus);
					this.closeAllTunnels();
					sleep(2000L);
					}
				}

				this.closeAllTunnels();
			}

			private void ensureStandbyTunnels() throws IOException {
				while (this.running) {
					int tunnelIndex;
					synchronized (this.hostTunnels) {
						if (this.hostTunnels.size() >= MAX_STANDBY_TUNNELS) {
							return;
						}
						tunnelIndex = this.hostTunnels.size();
					}
					// Each tunnel gets its own relay token; join blocks the worker until it
					// arrives.
					BackendClient.RelayTokenResult relayToken = this.backendClient.requestRelayToken(this.client, this.sessionId).join();
					RelayStreamBridge.RunningBridge bridge = RelayStreamBridge.startHostBridge(
						relayToken.relayHost(),
						relayToken.relayPort(),
						relayToken.token(),
						this.lanPort
					);
					// await blocks until a guest sends data, so each bridge needs its own thread;
					// the index only names that thread.
					Thread bridgeThread = new Thread(bridge::await, "friendmod-host-bridge-await-" + tunnelIndex);
					bridgeThread.setDaemon(true);
					bridgeThread.start();
					synchronized (this.hostTunnels) {
						this.hostTunnels.add(new HostTunnel(bridge, bridgeThread));
					}
					this.lastErrorStatus = "";
				}
			}

			private void pruneClosedTunnels() throws InterruptedException {
				synchronized (this.hostTunnels) {
					Iterator<HostTunnel> iterator = this.hostTunnels.iterator();
					while (iterator.hasNext()) {
						HostTunnel hostTunnel = iterator.next();
						// A finished await thread means its guest left or the relay closed, so the
						// bridge is closed and removed and the next refill replaces it.
						if (!hostTunnel.thread().isAlive()) {
							hostTunnel.bridge().close();
							hostTunnel.thread().join();
							iterator.remove();
						}
					}
				}
			}

			private void closeAllTunnels() {
				synchronized (this.hostTunnels) {
					for (HostTunnel hostTunnel : this.hostTunnels) {
						hostTunnel.bridge().close();
					}
					for (HostTunnel hostTunnel : this.hostTunnels) {
						try {
							// Waits at most 250 ms per thread, so stopping does not hang on a
							// bridge that is still blocked.
							hostTunnel.thread().join(250L);
						} catch (InterruptedException interruptedException) {
							Thread.currentThread().interrupt();
							break;
						}
					}
					this.hostTunnels.clear();
				}
			}

			/**
			 * The interrupt is caught but the flag is set again, so later blocking calls on this
			 * thread still see it.
			 */
			private static void sleep(long millis) {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException interruptedException) {
					Thread.currentThread().interrupt();
				}
			}

			private record HostTunnel(
				RelayStreamBridge.RunningBridge bridge,
				Thread thread
			) {
			}
		}

	public record ActiveInvite(
		String sessionId,
		String joinCode,
		String hostPlayerName
	) {
	}
}
