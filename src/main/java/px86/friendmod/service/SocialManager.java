/*
 * Keeps the friends UI in step with the backend and with a local settings file. tick refreshes
 * once every REFRESH_TICKS calls: it reports presence, fetches friend requests and every friend's
 * chat, and hands the results to applyRefresh on the client thread, where new requests and
 * messages raise toasts and the newest incoming times are tracked. Read marks, presence mode,
 * visibility toggles and seen news live in Settings and are written to friendmod.json in the
 * Fabric config folder after each change. The other methods pass calls through to BackendClient or
 * hold lists handed to them.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import px86.friendmod.FriendMod;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.FriendNotificationToast;
import px86.friendmod.compat.MinecraftCompat;

public final class SocialManager {
	private static final int REFRESH_TICKS = 60;
	private static final List<String> PRESENCE_MODES = List.of("online", "away", "do_not_disturb");
	private static final String RELAY_SERVER_NAME = "FriendMod Relay";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final BackendClient backendClient;
	private final Path settingsPath;
	private final Settings settings;
	/**
	 * Lowercased friend name to the newest createdAt among that friend's own messages; rebuilt on
	 * every refresh and compared as strings with lastReadByFriend.
	 */
	private final Map<String, String> latestIncomingByFriend = new HashMap<>();
	/**
	 * Each id raises a toast at most once, because add returns true only the first time; nothing
	 * here removes ids.
	 */
	private final Set<String> knownMessageIds = new HashSet<>();
	private final Set<String> knownRequestIds = new HashSet<>();
	private final Set<ServerData> injectedFriends = new HashSet<>();
	private final Set<String> hiddenFriendOverlays = new HashSet<>();
	private List<BackendClient.FeaturedServerResult> featuredServers = List.of();
	private List<BackendClient.FriendResult> rememberedFriends = List.of();
	private int pendingRequestCount;
	/**
	 * Starts at the threshold so the first tick refreshes at once.
	 */
	private int refreshTicks = REFRESH_TICKS;
	/**
	 * True while a refresh chain runs; reset on the client thread when it ends, success or
	 * failure, so refreshes never overlap.
	 */
	private boolean refreshInFlight;
	/**
	 * False during the first applyRefresh, so requests and messages already present fill the
	 * known-id sets without toasts.
	 */
	private boolean primed;

	public SocialManager(BackendClient backendClient) {
		this.backendClient = backendClient;
		this.settingsPath = FabricLoader.getInstance().getConfigDir().resolve("friendmod.json");
		this.settings = this.loadSettings();
	}

	public void tick(Minecraft client) {
		// The counter keeps climbing while signed out, so the refresh fires on the first tick
		// after sign-in.
		if (++this.refreshTicks < REFRESH_TICKS || this.refreshInFlight || client.getUser() == null) {
			return;
		}
		this.refreshTicks = 0;
		this.refreshInFlight = true;
		this.reportPresence(client);
		// Requests and the friend list are fetched at the same time; each friend's chat is then
		// fetched in parallel and collected into a name-to-messages map.
		CompletableFuture<List<BackendClient.FriendRequestResult>> requestsFuture = this.backendClient.getFriendRequests(client);
		CompletableFuture<Map<String, List<BackendClient.ChatMessageResult>>> conversationsFuture = this.backendClient.getFriends(client)
			.thenCompose(friends -> {
				Map<String, CompletableFuture<List<BackendClient.ChatMessageResult>>> futures = new HashMap<>();
				for (BackendClient.FriendResult friend : friends) {
					futures.put(friend.playerName(), this.backendClient.getChatMessages(client, friend.playerName()));
				}
				// allOf waits for every chat fetch, so the join calls below don't block; one
				// failed fetch fails the whole refresh.
				return CompletableFuture.allOf(futures.values().toArray(CompletableFuture[]::new)).thenApply(ignored -> {
					Map<String, List<BackendClient.ChatMessageResult>> conversations = new HashMap<>();
					futures.forEach((friendName, future) -> conversations.put(friendName, future.join()));
					return conversations;
				});
			});
		// If either side fails, applyRefresh is skipped and the failure is logged only at debug
		// level.
		requestsFuture.thenCombine(conversationsFuture, (requests, conversations) -> {
			client.execute(() -> this.applyRefresh(client, requests, conversations));
			return null;
		}).whenComplete((ignored, throwable) -> {
			if (throwable != null) {
				FriendMod.LOGGER.debug("FriendMod refresh failed", throwable);
			}
			client.execute(() -> this.refreshInFlight = false);
		});
	}

	private void applyRefresh(Minecraft client, List<BackendClient.FriendRequestResult> requests,
			Map<String, List<BackendClient.ChatMessageResult>> conversations) {
		// The friend whose chat is open, or empty on any other screen; that chat raises no toasts
		// and is marked read on each refresh.
		String viewedFriend = MinecraftCompat.screen(client) instanceof FriendModSocialScreen socialScreen ? socialScreen.viewedFriendName() : "";
		this.pendingRequestCount = requests.size();
		for (BackendClient.FriendRequestResult request : requests) {
			if (this.knownRequestIds.add(request.requestId()) && this.primed) {
				this.showToast(client, "Friend Request", request.fromPlayerName() + " wants to be friends");
			}
		}
		this.latestIncomingByFriend.clear();
		for (Map.Entry<String, List<BackendClient.ChatMessageResult>> conversation : conversations.entrySet()) {
			String friendName = conversation.getKey();
			for (BackendClient.ChatMessageResult message : conversation.getValue()) {
				// Only messages the friend sent count as incoming; the player's own are skipped.
				if (!friendName.equalsIgnoreCase(message.fromPlayerName())) {
					continue;
				}
				this.latestIncomingByFriend.merge(friendKey(friendName), message.createdAt(), SocialManager::later);
				if (this.knownMessageIds.add(message.messageId()) && this.primed && !friendName.equalsIgnoreCase(viewedFriend)) {
					this.showToast(client, "Message from " + friendName, message.message());
				}
			}
			if (friendName.equalsIgnoreCase(viewedFriend)) {
				this.markConversationRead(friendName, conversation.getValue());
			}
		}
		this.primed = true;
	}

	private void showToast(Minecraft client, String title, String message) {
		client.getToastManager().addToast(new FriendNotificationToast(Component.literal(title), Component.literal(message == null ? "" : message)));
	}

	private void reportPresence(Minecraft client) {
		// Names a server only in multiplayer; in singleplayer, with no world, or when connected to
		// the relay entry, the server fields are null.
		ServerData server = client.level != null && !client.isLocalServer() ? client.getCurrentServer() : null;
		if (server != null && RELAY_SERVER_NAME.equals(server.name)) {
			server = null;
		}
		this.backendClient.updatePresence(client, this.settings.presenceMode, server == null ? null : server.name, server == null ? null : server.ip)
			.exceptionally(throwable -> null);
	}

	public CompletableFuture<List<BackendClient.FriendResult>> getFriends(Minecraft client) {
		return this.backendClient.getFriends(client);
	}

	public CompletableFuture<List<BackendClient.FriendRequestResult>> getFriendRequests(Minecraft client) {
		// Also updates pendingRequestCount, on whichever thread completes the future.
		return this.backendClient.getFriendRequests(client).thenApply(requests -> {
			this.pendingRequestCount = requests.size();
			return requests;
		});
	}

	public CompletableFuture<BackendClient.FriendRequestResult> sendFriendRequest(Minecraft client, String playerName) {
		return this.backendClient.sendFriendRequest(client, playerName);
	}

	public CompletableFuture<Void> respondToFriendRequest(Minecraft client, String requestId, boolean accept) {
		return this.backendClient.respondToFriendRequest(client, requestId, accept);
	}

	public CompletableFuture<Void> unfriend(Minecraft client, String playerName) {
		return this.backendClient.unfriend(client, playerName);
	}

	public CompletableFuture<List<BackendClient.ChatMessageResult>> getChatMessages(Minecraft client, String friendName) {
		return this.backendClient.getChatMessages(client, friendName);
	}

	public CompletableFuture<BackendClient.ChatMessageResult> sendChatMessage(Minecraft client, String friendName, String message) {
		return this.backendClient.sendChatMessage(client, friendName, message);
	}

	public CompletableFuture<BackendClient.ChatMessageResult> sendWorldInvite(Minecraft client, String friendName, String sessionId) {
		return this.backendClient.sendWorldInvite(client, friendName, sessionId);
	}

	public CompletableFuture<BackendClient.ChatMessageResult> sendServerInvite(Minecraft client, String friendName, String serverName, String serverAddress) {
		return this.backendClient.sendServerInvite(client, friendName, serverName, serverAddress);
	}

	/**
	 * Raises the stored read mark to the newest createdAt in the list, whoever sent it, and
	 * records the friend's message ids so they never toast. Saves only when the mark changed: put
	 * returns the previous value, null the first time, so a first mark always saves.
	 */
	public void markConversationRead(String friendName, List<BackendClient.ChatMessageResult> messages) {
		String latest = this.settings.lastReadByFriend.getOrDefault(friendKey(friendName), "");
		for (BackendClient.ChatMessageResult message : messages) {
			latest = later(latest, message.createdAt());
			if (friendName.equalsIgnoreCase(message.fromPlayerName())) {
				this.knownMessageIds.add(message.messageId());
			}
		}
		if (!latest.equals(this.settings.lastReadByFriend.put(friendKey(friendName), latest))) {
			this.saveSettings();
		}
	}

	/**
	 * Unread when the friend's newest incoming createdAt sorts after the read mark; with no mark
	 * any non-empty time counts, since it sorts after "".
	 */
	public boolean hasUnreadMessages(String friendName) {
		String latestIncoming = this.latestIncomingByFriend.get(friendKey(friendName));
		return latestIncoming != null && latestIncoming.compareTo(this.settings.lastReadByFriend.getOrDefault(friendKey(friendName), "")) > 0;
	}

	public boolean hasFriendsButtonAttention() {
		return this.pendingRequestCount > 0 || this.latestIncomingByFriend.keySet().stream().anyMatch(this::hasUnreadMessages);
	}

	public Component presenceButtonLabel() {
		return Component.literal("Status: " + presenceName(this.settings.presenceMode));
	}

	/**
	 * Steps online, away, do_not_disturb, then back to online; an unknown stored mode has index -1
	 * and so moves to online. Presence is reported at once instead of waiting for the next
	 * refresh.
	 */
	public String cyclePresenceMode() {
		int index = PRESENCE_MODES.indexOf(this.settings.presenceMode);
		this.settings.presenceMode = PRESENCE_MODES.get((index + 1) % PRESENCE_MODES.size());
		this.saveSettings();
		Minecraft client = Minecraft.getInstance();
		if (client != null && client.getUser() != null) {
			this.reportPresence(client);
		}
		return presenceName(this.settings.presenceMode);
	}

	public boolean showFriendServers() {
		return this.settings.showFriendServers;
	}

	public boolean showFeaturedServers() {
		return this.settings.showFeaturedServers;
	}

	public void toggleShowFriendServers() {
		this.settings.showFriendServers = !this.settings.showFriendServers;
		this.saveSettings();
	}

	public void toggleShowFeaturedServers() {
		this.settings.showFeaturedServers = !this.settings.showFeaturedServers;
		this.saveSettings();
	}

	public Component friendServerVisibilityButtonLabel() {
		return Component.literal("Friend Servers: " + (this.settings.showFriendServers ? "Shown" : "Hidden"));
	}

	public Component featuredServerVisibilityButtonLabel() {
		return Component.literal("Featured: " + (this.settings.showFeaturedServers ? "Shown" : "Hidden"));
	}

	public boolean hasSeenNews(String newsId) {
		return this.settings.seenNewsIds.contains(newsId);
	}

	public void markNewsSeen(String newsId) {
		if (this.settings.seenNewsIds.add(newsId)) {
			this.saveSettings();
		}
	}

	public void rememberFeaturedServers(List<BackendClient.FeaturedServerResult> featuredServers) {
		this.featuredServers = List.copyOf(featuredServers);
	}

	public List<BackendClient.FeaturedServerResult> featuredServers() {
		return this.featuredServers;
	}

	/**
	 * Both sides are normalized, so letter case, surrounding spaces and an explicit :25565 make no
	 * difference.
	 */
	public boolean isFeaturedJoinAddress(String address) {
		String normalized = normalizeServerAddress(address);
		return this.featuredServers.stream().anyMatch(server -> normalizeServerAddress(server.address()).equals(normalized));
	}

	public void rememberFriends(List<BackendClient.FriendResult> friends) {
		this.rememberedFriends = List.copyOf(friends);
	}

	public List<BackendClient.FriendResult> rememberedFriends() {
		return this.rememberedFriends;
	}

	public void markInjectedFriend(ServerData server) {
		this.injectedFriends.add(server);
	}

	public void clearInjectedFriends() {
		this.injectedFriends.clear();
	}

	public boolean isFriendOverlayHidden(String normalizedAddress) {
		return this.hiddenFriendOverlays.contains(normalizedAddress);
	}

	public void expireHiddenFriendOverlays(Set<String> activeAddresses) {
		this.hiddenFriendOverlays.retainAll(activeAddresses);
	}

	/**
	 * Trims, lowercases and removes a trailing :25565, e.g. " Play.Example.net:25565 " becomes
	 * play.example.net; other ports stay and null becomes "".
	 */
	public static String normalizeServerAddress(String address) {
		String normalized = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
		return normalized.endsWith(":25565") ? normalized.substring(0, normalized.length() - ":25565".length()) : normalized;
	}

	private static String presenceName(String mode) {
		return switch (mode) {
			case "away" -> "Away";
			case "do_not_disturb" -> "Do Not Disturb";
			default -> "Online";
		};
	}

	private static String friendKey(String friendName) {
		return friendName.toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the lexically greater string, ignoring a null on either side: later("b", "a") gives
	 * "b", later("", null) gives "".
	 */
	private static String later(String left, String right) {
		if (right == null) {
			return left;
		}
		return left == null || right.compareTo(left) > 0 ? right : left;
	}

	/**
	 * A missing, unreadable or malformed file, or one holding JSON null, falls back to defaults
	 * after logging. Fields absent from the file keep the initial values set in Settings.
	 */
	private Settings loadSettings() {
		try {
			if (Files.exists(this.settingsPath)) {
				Settings loaded = GSON.fromJson(Files.readString(this.settingsPath, StandardCharsets.UTF_8), Settings.class);
				if (loaded != null) {
					return loaded;
				}
			}
		} catch (IOException | RuntimeException exception) {
			FriendMod.LOGGER.warn("Failed to read FriendMod settings", exception);
		}
		return new Settings();
	}

	/**
	 * Writes the whole object as pretty JSON, creating the config folder if needed; a write error
	 * is only logged, and the in-memory values stay until the next save.
	 */
	private void saveSettings() {
		try {
			Files.createDirectories(this.settingsPath.getParent());
			Files.writeString(this.settingsPath, GSON.toJson(this.settings), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			FriendMod.LOGGER.warn("Failed to save FriendMod settings", exception);
		}
	}

	/**
	 * Gson shape of friendmod.json; lastReadByFriend maps lowercased friend names to the createdAt
	 * of the newest message read.
	 */
	private static final class Settings {
		private boolean showFriendServers = true;
		private boolean showFeaturedServers = true;
		private String presenceMode = "online";
		private Set<String> seenNewsIds = new LinkedHashSet<>();
		private Map<String, String> lastReadByFriend = new HashMap<>();
	}
}
