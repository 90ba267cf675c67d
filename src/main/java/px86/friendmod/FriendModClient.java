/*
 * Hooks the client into the game: each tick it advances the social, world-session and Geyser LAN
 * services and relabels the stored buttons, and after each screen init it adds this mod's buttons
 * to the title, pause and multiplayer screens and reroutes certain vanilla buttons by reflection.
 * On the multiplayer screen it fetches featured servers and friends in parallel, then on the
 * client thread rebuilds the displayed list: featured entries first, then saved servers (renamed
 * when friends play there), then one extra entry per remaining friend address. The fetched lists
 * are stored in the social manager so the list can be rebuilt later without a new request. The
 * static button fields link screen init to the tick-time label updates.
 */
package px86.friendmod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import px86.friendmod.client.FriendModHomeScreen;
import px86.friendmod.client.FriendModNewsScreen;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.JoinCodeScreen;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.mixin.MultiplayerScreenAccessor;
import px86.friendmod.mixin.ScreenAccessor;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModClient implements ClientModInitializer {
	/**
	 * Most recently built buttons, kept so the tick handler can relabel them; each is replaced
	 * when its screen initializes again and none is ever cleared, so they may still point at
	 * widgets of a closed screen.
	 */
	private static Button titleFriendsButton;
	private static Button multiplayerFriendsButton;
	private static Button multiplayerFeaturedButton;

	@Override
	public void onInitializeClient() {
		// Button labels are recomputed after the services tick, so they read state from this same
		// tick.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			FriendModServices.socialManager().tick(client);
			FriendModServices.worldSessionController().tick(client);
			FriendModServices.geyserLanController().tick(client);
			updateFriendsButtons();
		});

		// Screen init also runs on re-init such as a resize, so the buttons are rebuilt and the
		// overlay fetch restarted each time.
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			// Called for every screen; it returns at once unless the screen is a title or pause
			// screen.
			hookVanillaFriendsButton(screen);
			if (screen instanceof JoinMultiplayerScreen multiplayerScreen) {
				addMultiplayerButtons(screen);
				refreshFriendWorlds(client, multiplayerScreen);
			}
			if (screen instanceof TitleScreen) {
				addTitleMenuButton(screen);
				maybeShowNews(client, screen);
			}
			if (screen instanceof PauseScreen) {
				addPauseMenuButton(screen);
			}
		});
	}

	/**
	 * Lays out a row at the top left, 20 pixels tall with 4-pixel gaps: 8 to 92, 96 to 176 and 180
	 * to 272.
	 */
	private static void addMultiplayerButtons(Screen screen) {
		Button friendsButton = Button.builder(friendsButtonLabel(),
				button -> MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModSocialScreen(screen)))
				.bounds(8, 8, 84, 20)
				.build();

		AbstractWidget joinCodeButton = Button.builder(Component.literal("Join Code"),
				button -> MinecraftCompat.setScreen(Minecraft.getInstance(), new JoinCodeScreen(screen)))
				.bounds(96, 8, 80, 20)
				.build();

		// Flips the featured-server setting, relabels this button right away rather than on the
		// next tick, and refetches so the list matches the new setting.
		Button featuredButton = Button.builder(FriendModServices.socialManager().featuredServerVisibilityButtonLabel(), button -> {
			FriendModServices.socialManager().toggleShowFeaturedServers();
			button.setMessage(FriendModServices.socialManager().featuredServerVisibilityButtonLabel());
			// This method is only reached from the multiplayer branch, so the check passes there;
			// it yields the typed reference the refetch needs.
			if (screen instanceof JoinMultiplayerScreen multiplayerScreen) {
				refreshFriendWorlds(Minecraft.getInstance(), multiplayerScreen);
			}
		}).bounds(180, 8, 92, 20).build();

		// Stored so the tick handler can keep their labels current.
		multiplayerFriendsButton = friendsButton;
		multiplayerFeaturedButton = featuredButton;

		addScreenWidget(screen, friendsButton);
		addScreenWidget(screen, joinCodeButton);
		addScreenWidget(screen, featuredButton);
	}

	private static void maybeShowNews(Minecraft client, Screen titleScreen) {
		SocialManager socialManager = FriendModServices.socialManager();
		String modVersion = FriendMod.modVersion();
		// The backend reply arrives off the main thread, so picking the post and any screen switch
		// are handed to the client thread with execute.
		FriendModServices.backendClient().getNews().thenAccept(posts -> client.execute(() -> {
			// Takes the first post whose version string equals the installed version exactly.
			BackendClient.NewsResult news = posts.stream()
					.filter(post -> modVersion.equals(post.version()))
					.findFirst()
					.orElse(null);
			// Nothing is shown if no post targets this version or its id is already recorded as
			// seen.
			if (news == null || socialManager.hasSeenNews(news.id())) {
				return;
			}
			// The player may have left the title screen while the request ran; the news screen
			// opens only if a title screen is still showing, and it is given the title screen
			// captured at init.
			if (!(MinecraftCompat.screen(client) instanceof TitleScreen)) {
				return;
			}
			MinecraftCompat.setScreen(client, new FriendModNewsScreen(titleScreen, news));
		}));
	}

	/**
	 * Fetches fresh data from the backend, while the rebuild below only replays the lists stored
	 * by the last apply.
	 */
	public static void refreshServerOverlays(Minecraft client, JoinMultiplayerScreen screen) {
		refreshFriendWorlds(client, screen);
	}

	public static void rebuildServerOverlays(Minecraft client, JoinMultiplayerScreen screen) {
		SocialManager socialManager = FriendModServices.socialManager();
		applyServerOverlays(client, screen, socialManager.featuredServers(), socialManager.rememberedFriends());
	}

	private static void refreshFriendWorlds(Minecraft client, JoinMultiplayerScreen screen) {
		SocialManager socialManager = FriendModServices.socialManager();
		// A disabled source becomes an already-completed empty list, so the combine below still
		// fires with both values.
		CompletableFuture<List<BackendClient.FeaturedServerResult>> featuredFuture = socialManager.showFeaturedServers()
				? FriendModServices.backendClient().getFeaturedServers()
				: CompletableFuture.completedFuture(List.of());
		CompletableFuture<List<BackendClient.FriendResult>> friendsFuture = socialManager.showFriendServers()
				? socialManager.getFriends(client)
				: CompletableFuture.completedFuture(List.of());
		// The combine runs only when both fetches succeed; if either fails, the exceptionally
		// handler logs the failure and nothing is applied.
		featuredFuture
				.thenCombine(friendsFuture, (featured, friends) -> {
					client.execute(() -> {
						try {
							// Skips the apply when the current screen is no longer this instance,
							// for example after the player left or the screen was re-created.
							if (MinecraftCompat.screen(client) != screen) {
								return;
							}
							applyServerOverlays(client, screen, featured, friends);
						} catch (RuntimeException exception) {
							FriendMod.LOGGER.warn("Failed to apply featured or friend servers", exception);
						}
					});
					return null;
				})
				.exceptionally(throwable -> {
					FriendMod.LOGGER.warn("Failed to load featured or friend servers", throwable);
					return null;
				});
	}

	private static void applyServerOverlays(Minecraft client, JoinMultiplayerScreen screen,
			List<BackendClient.FeaturedServerResult> featuredServers, List<BackendClient.FriendResult> friends) {
		SocialManager socialManager = FriendModServices.socialManager();
		// Stores both lists first so a later rebuild can replay them, and drops old injected-entry
		// markers before new ones are added below.
		socialManager.rememberFeaturedServers(featuredServers);
		socialManager.rememberFriends(friends);
		socialManager.clearInjectedFriends();
		// The combined list is only handed to the list widget for display; the screen's own server
		// list is read here but never changed.
		ServerList combined = new ServerList(client);
		// Groups friends by normalized join address, keeping backend order so the extra entries
		// appear in friend order; friends without a non-blank server address are left out.
		Map<String, List<BackendClient.FriendResult>> friendsByAddress = new LinkedHashMap<>();
		for (BackendClient.FriendResult friend : friends) {
			String address = preferredJoinAddress(friend);
			if (address == null || address.isBlank()) {
				continue;
			}
			friendsByAddress.computeIfAbsent(SocialManager.normalizeServerAddress(address), unused -> new ArrayList<>())
					.add(friend);
		}
		ServerList existing = screen.getServers();
		// Normalized addresses already placed, so no address appears twice across the three
		// passes.
		Set<String> renderedAddresses = new HashSet<>();
		// Featured servers go first; a later featured server whose normalized address repeats an
		// earlier one is dropped.
		if (socialManager.showFeaturedServers()) {
			for (BackendClient.FeaturedServerResult featuredServer : featuredServers) {
				if (renderedAddresses.add(SocialManager.normalizeServerAddress(featuredServer.address()))) {
					combined.add(new ServerData(featuredServer.name(), featuredServer.address(), ServerData.Type.OTHER), false);
				}
			}
		}

		// Saved servers keep their order; an address that matches a featured one while featured
		// servers are shown is dropped in favour of the featured entry, and a repeated address is
		// dropped too.
		for (int index = 0; index < existing.size(); index++) {
			ServerData existingServer = existing.get(index);
			String normalizedAddress = SocialManager.normalizeServerAddress(existingServer.ip);
			if (socialManager.showFeaturedServers() && socialManager.isFeaturedJoinAddress(existingServer.ip)) {
				renderedAddresses.add(normalizedAddress);
				continue;
			}
			if (renderedAddresses.contains(normalizedAddress)) {
				continue;
			}
			List<BackendClient.FriendResult> matchingFriends = friendsByAddress.get(normalizedAddress);
			if (matchingFriends == null || matchingFriends.isEmpty()) {
				// Saved servers with no friends on them are passed through unchanged.
				combined.add(existingServer, false);
				renderedAddresses.add(normalizedAddress);
				continue;
			}
			// Renames a copy, so the saved ServerData keeps its own name.
			ServerData decorated = copyServer(existingServer);
			decorated.name = decorateServerName(existingServer.name, matchingFriends);
			combined.add(decorated, false);
			renderedAddresses.add(normalizedAddress);
		}

		// Given every address friends are on now, before the hidden check in the loop below.
		socialManager.expireHiddenFriendOverlays(friendsByAddress.keySet());

		// Adds one extra entry per friend address not yet shown and not hidden, labelled from the
		// first friend in that group with the group's size as the count.
		for (Map.Entry<String, List<BackendClient.FriendResult>> entry : friendsByAddress.entrySet()) {
			if (renderedAddresses.contains(entry.getKey()) || socialManager.isFriendOverlayHidden(entry.getKey())) {
				continue;
			}
			List<BackendClient.FriendResult> matchingFriends = entry.getValue();
			BackendClient.FriendResult firstFriend = matchingFriends.get(0);
			String address = preferredJoinAddress(firstFriend);
			if (address == null || address.isBlank()) {
				continue;
			}
			String label = syntheticServerLabel(firstFriend, matchingFriends.size());
			ServerData overlay = new ServerData(label, address, ServerData.Type.OTHER);
			// Registered as injected with the social manager before it is added; the markers were
			// cleared at the start of this apply.
			socialManager.markInjectedFriend(overlay);
			combined.add(overlay, false);
		}

		((MultiplayerScreenAccessor) screen).friendmod$getServerListWidget().updateOnlineServers(combined);
	}

	/**
	 * When every friend there is in a world, the saved name is replaced by the host's world label;
	 * otherwise the count is appended, so "Hub" with three friends becomes "Hub (3 Friends
	 * Playing)" and with one becomes "Hub (1 Friend Playing)".
	 */
	private static String decorateServerName(String baseName, List<BackendClient.FriendResult> matchingFriends) {
		if (isFriendWorld(matchingFriends)) {
			return decorateWorldName(baseName, matchingFriends);
		}
		int friendCount = matchingFriends.size();
		return baseName + " (" + friendCount + " " + (friendCount == 1 ? "Friend" : "Friends") + " Playing)";
	}

	/**
	 * A friend with a world address gives "H's World" from the host name H, falling back to the
	 * player name, with "(N Friends)" added when N is above one; otherwise the name falls back
	 * from server name to world host to player name, followed by the player count.
	 */
	private static String syntheticServerLabel(BackendClient.FriendResult friend, int friendCount) {
		if (friend.currentWorldAddress() != null && !friend.currentWorldAddress().isBlank()) {
			String hostName = friend.currentWorldHost();
			if (hostName == null || hostName.isBlank()) {
				hostName = friend.playerName();
			}
			if (friendCount <= 1) {
				return hostName + "'s World";
			}
			return hostName + "'s World (" + friendCount + " Friends)";
		}
		String baseName = friend.currentServerName();
		if (baseName == null || baseName.isBlank()) {
			baseName = friend.currentWorldHost();
		}
		if (baseName == null || baseName.isBlank()) {
			baseName = friend.playerName();
		}
		return baseName + " (" + friendCount + " " + (friendCount == 1 ? "Friend" : "Friends") + " Playing)";
	}

	private static boolean isFriendWorld(List<BackendClient.FriendResult> matchingFriends) {
		// The emptiness check stops allMatch from returning true for an empty list; a group that
		// mixes world and non-world friends gets the server label.
		return !matchingFriends.isEmpty()
				&& matchingFriends.stream().allMatch(friend -> friend.currentWorldAddress() != null && !friend.currentWorldAddress().isBlank());
	}

	/**
	 * The base name is not used, so a saved entry shared only by friends in a world shows just the
	 * host's world label.
	 */
	private static String decorateWorldName(String baseName, List<BackendClient.FriendResult> matchingFriends) {
		BackendClient.FriendResult firstFriend = matchingFriends.get(0);
		String hostName = firstFriend.currentWorldHost();
		if (hostName == null || hostName.isBlank()) {
			hostName = firstFriend.playerName();
		}
		if (matchingFriends.size() <= 1) {
			return hostName + "'s World";
		}
		return hostName + "'s World (" + matchingFriends.size() + " Friends)";
	}

	/**
	 * Only the server address is used to join; a friend whose server address is null or blank gets
	 * null and is left out of grouping.
	 */
	private static String preferredJoinAddress(BackendClient.FriendResult friend) {
		if (friend.currentServerAddress() != null && !friend.currentServerAddress().isBlank()) {
			return friend.currentServerAddress();
		}
		return null;
	}

	/**
	 * Opens the home screen from a 110-pixel-wide button at the top left of the pause screen.
	 */
	private static void addPauseMenuButton(Screen screen) {
		AbstractWidget friendModButton = Button.builder(Component.literal("FriendMod"),
				button -> MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModHomeScreen(screen)))
				.bounds(12, 12, 110, 20)
				.build();
		addScreenWidget(screen, friendModButton);
	}

	/**
	 * Stored so its label can show the attention marker on later ticks.
	 */
	private static void addTitleMenuButton(Screen screen) {
		Button friendModButton = Button.builder(friendsButtonLabel(),
				button -> MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModSocialScreen(screen)))
				.bounds(12, 12, 100, 20)
				.build();
		titleFriendsButton = friendModButton;
		addScreenWidget(screen, friendModButton);
	}

	private static void updateFriendsButtons() {
		Component label = friendsButtonLabel();
		// Each field stays null until its screen first initializes, hence the null checks.
		if (titleFriendsButton != null) {
			titleFriendsButton.setMessage(label);
		}
		if (multiplayerFriendsButton != null) {
			multiplayerFriendsButton.setMessage(label);
		}
		if (multiplayerFeaturedButton != null) {
			multiplayerFeaturedButton.setMessage(FriendModServices.socialManager().featuredServerVisibilityButtonLabel());
		}
	}

	private static ServerData copyServer(ServerData source) {
		// A separate ServerData that takes the source's name, icon and other data through the two
		// copy calls, so a rename touches only the copy.
		ServerData copy = new ServerData(source.name, source.ip, ServerData.Type.OTHER);
		copy.copyNameIconFrom(source);
		copy.copyFrom(source);
		return copy;
	}

	private static Component friendsButtonLabel() {
		// Prefixes an asterisk while the social manager reports that the friends button needs
		// attention; recomputed every tick.
		return Component.literal(FriendModServices.socialManager().hasFriendsButtonAttention() ? "* Friends" : "Friends");
	}

	private static void addScreenWidget(Screen screen, AbstractWidget widget) {
		try {
			// Tries Fabric's widget list first; any runtime exception there falls back to adding a
			// drawable child through the mixin accessor.
			Screens.getWidgets(screen).add(widget);
		} catch (RuntimeException ignored) {
			((ScreenAccessor) screen).friendmod$addDrawableChild(widget);
		}
	}

	// Takes over the title and pause screens' buttons held in fields of a Button subclass type, routing their press to this mod's screens.
	private static void hookVanillaFriendsButton(Screen screen) {
		if (!(screen instanceof TitleScreen) && !(screen instanceof PauseScreen)) {
			return;
		}
		// Only fields declared on the screen's own class are scanned, and fields typed exactly as
		// Button are skipped.
		for (Field field : screen.getClass().getDeclaredFields()) {
			if (!Button.class.isAssignableFrom(field.getType()) || field.getType() == Button.class) {
				continue;
			}
			field.setAccessible(true);
			try {
				Object value = field.get(screen);
				if (!(value instanceof Button button)) {
					continue;
				}
				// Forces the button active so it can be pressed even if the screen disabled it.
				button.active = true;
				// Pause-screen buttons open the home screen and title-screen buttons open the
				// social screen.
				replaceButtonPress(button, unused -> MinecraftCompat.setScreen(
						Minecraft.getInstance(),
						screen instanceof PauseScreen ? new FriendModHomeScreen(screen) : new FriendModSocialScreen(screen)));
			} catch (ReflectiveOperationException ignored) {
			}
		}
	}

	private static void replaceButtonPress(Button button, Button.OnPress onPress) {
		// Walks from Button up to, but not including, Object, and stores the handler in the first
		// field typed exactly as the press callback that accepts it, then stops; fields declared
		// on the button's own subclass are not searched.
		for (Class<?> type = Button.class; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() != Button.OnPress.class) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(button, onPress);
					return;
				} catch (ReflectiveOperationException ignored) {
				}
			}
		}
	}

}
