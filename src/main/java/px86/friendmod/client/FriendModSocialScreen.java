/*
 * Runs a two-pane friends screen: the left pane lists friends as buttons ordered by latest
 * conversation activity, and the right pane draws the selected friend's chat as wrapped bubbles
 * with embedded images, animated GIFs, videos, invite cards and clickable links. Data comes from
 * asynchronous social-service calls, and their results are written to fields only inside
 * minecraft.execute, on the client thread. Each frame computes layouts and records hitboxes and
 * scrollbar geometry, and the mouse handlers test clicks against what that frame recorded. Media
 * and player skins are downloaded off-thread at most once per key, registered as textures and
 * shown as placeholders until ready. Sent messages appear at once as local pending entries that
 * later fetches reconcile with the server copies.
 */
package px86.friendmod.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.lwjgl.glfw.GLFW;
import org.w3c.dom.Node;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

/**
 * Widgets are thrown away and recreated by rebuildWidgets whenever the friend list, selection,
 * friend scroll or presence changes, so anything that must survive a rebuild (draft text, cursor,
 * focus, scroll offsets) lives in fields rather than in the widgets themselves.
 */
public final class FriendModSocialScreen extends Screen {
    /**
     * Counted in client ticks; at the game's standard 20 ticks per second this triggers a full
     * reloadAll roughly every five seconds while the screen is open.
     */
    private static final int AUTO_REFRESH_TICKS = 100;
    /**
     * Width of the friends pane in GUI pixels; the divider line, the chat area's left edge (this
     * width plus 12), the friend buttons and the friend scrollbar track are all placed relative to
     * it.
     */
    private static final int LEFT_PANE_WIDTH = 168;
    /**
     * Vertical stride of one friend row: buttons are 20 pixels tall, so rows are separated by 4
     * pixels, and friendListVisibleRows divides the list height by this value.
     */
    private static final int FRIEND_ROW_HEIGHT = 24;
    private static final float SIDEBAR_TITLE_SCALE = 1.2F;
    private static final int CHAT_PADDING = 10;
    private static final int CHAT_BUBBLE_PADDING = 6;
    private static final int CHAT_BUBBLE_SPACING = 8;
    private static final int CHAT_LINE_HEIGHT = 10;
    private static final int CHAT_HEAD_SIZE = 14;
    private static final int CHAT_HEAD_GAP = 4;
    private static final int CHAT_HEAD_TIME_GAP = 2;
    /**
     * The time label under this scale is drawn at half size, so its screen coordinates are divided
     * by 0.5 before drawing to land at the intended position.
     */
    private static final float CHAT_HEAD_TIME_SCALE = 0.5F;
    private static final int CHAT_MEDIA_GAP = 6;
    private static final int CHAT_INVITE_GAP = 6;
    private static final int CHAT_INVITE_HEIGHT = 42;
    private static final int CHAT_INVITE_MAX_WIDTH = 148;
    private static final int CHAT_MEDIA_MAX_WIDTH = 176;
    private static final int CHAT_MEDIA_MAX_HEIGHT = 132;
    private static final int CHAT_MEDIA_PLACEHOLDER_WIDTH = 160;
    private static final int CHAT_MEDIA_PLACEHOLDER_HEIGHT = 112;
    /**
     * Decoded still images and GIF frames are downscaled to fit within 320 by 240 before they
     * become textures; the on-screen size is then chosen separately by scaleMedia against the
     * smaller CHAT_MEDIA_MAX limits.
     */
    private static final int CHAT_MEDIA_TEXTURE_MAX_WIDTH = 320;
    private static final int CHAT_MEDIA_TEXTURE_MAX_HEIGHT = 240;
    private static final int CHAT_VIDEO_CONTROLS_HEIGHT = 16;
    private static final int CHAT_VIDEO_PLAY_WIDTH = 14;
    private static final Pattern LINK_PATTERN = Pattern.compile("(https?://\\S+|www\\.\\S+)", Pattern.CASE_INSENSITIVE);
    /**
     * formatError uses the first standalone three-digit number in an exception message as the
     * reported error code, so "HTTP 404 Not Found" becomes "Error 404".
     */
    private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("\\b(\\d{3})\\b");
    /**
     * Twelve-hour clock with minutes and an AM/PM marker, for example "3:07 PM";
     * formatChatTimestamp converts to the system time zone before applying it.
     */
    private static final DateTimeFormatter CHAT_TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mm a");
    /**
     * Shared client for skin lookups; the NORMAL redirect policy follows redirects except from
     * https to http.
     */
    private static final HttpClient SKIN_HTTP_CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private final BackendClient backendClient = FriendModServices.backendClient();
    private final Screen parent;
    private final SocialManager socialManager = FriendModServices.socialManager();
    private final WorldSessionController sessionController = FriendModServices.worldSessionController();

    private EditBox chatField;
    /**
     * These three lists are replaced wholesale with new lists when data arrives and are never
     * edited in place.
     */
    private List<BackendClient.FriendResult> friends = List.of();
    private List<BackendClient.FriendRequestResult> friendRequests = List.of();
    private List<BackendClient.ChatMessageResult> chatMessages = List.of();
    /**
     * Latest activity timestamp per friend, keyed by normalizeName of the friend's name;
     * compareFriends reads it, and updateConversationSortKeys drops keys for names no longer in
     * the friend list.
     */
    private final Map<String, ConversationSortKey> conversationSortKeysByFriend = new HashMap<>();
    /**
     * Keyed by "uuid:lowercased name"; holds either the downloaded skin or the default skin used
     * after a failed fetch, so a key is fetched at most once while this screen instance lives.
     */
    private final Map<String, PlayerSkin> resolvedSkinTextures = new HashMap<>();
    /**
     * Keys with a skin download running; Set.add returning false is what stops a second concurrent
     * fetch for the same key.
     */
    private final Set<String> skinFetchesInFlight = new HashSet<>();
    /**
     * Registered media keyed by mediaCacheKey, so the same link appearing in several messages
     * shares one texture or video player.
     */
    private final Map<String, EmbeddedMediaTexture> resolvedChatMedia = new HashMap<>();
    private final Set<String> mediaFetchesInFlight = new HashSet<>();
    /**
     * Media keys whose download or registration failed; they are never retried by this screen, and
     * buildMediaLayout shows an error box for them instead.
     */
    private final Set<String> failedChatMedia = new HashSet<>();
    /**
     * Messages sent from this screen, shown until a fetched conversation contains their server
     * message id, at which point pruneDeliveredPendingMessages removes them.
     */
    private final List<PendingOutgoingMessage> pendingOutgoingMessages = new ArrayList<>();
    /**
     * An empty string means no friend is selected; lookups against it use case-insensitive or
     * normalizeName comparison, never exact equality.
     */
    private String selectedFriendName = "";
    /**
     * Draft text carried across rebuildWidgets, which discards the old EditBox and creates a new
     * one.
     */
    private String pendingChatMessage = "";
    private String statusMessage = "";
    private int refreshTicks;
    /**
     * Chat scroll in pixels measured upward from the newest message: 0 shows the bottom of the
     * conversation and chatScrollMax shows the oldest message at the top.
     */
    private int chatScrollOffset;
    /**
     * Recomputed every frame by renderChatMessages as content height minus viewport height, never
     * below 0; 0 means all bubbles fit and no scrollbar is drawn.
     */
    private int chatScrollMax;
    /**
     * Hitboxes recorded by the most recent frame; mouseClicked tests clicks against these, so they
     * are reset to empty whenever the chat area draws no bubbles.
     */
    private List<LinkHitbox> renderedLinks = List.of();
    private List<InviteHitbox> renderedInvites = List.of();
    private List<VideoControlHitbox> renderedVideoControls = List.of();
    /**
     * The seek-bar hitbox being dragged; mouseDragged keeps seeking the same player until
     * mouseReleased clears it, even if the pointer leaves the bar.
     */
    private VideoControlHitbox draggingVideoSeek;
    /**
     * Null when the chat needs no scrollbar; mouseClicked and mouseDragged check for null before
     * using it.
     */
    private ScrollbarState chatScrollbarState;
    private boolean draggingChatScrollbar;
    /**
     * Distance from the thumb's top to the point where it was grabbed, kept for the whole drag so
     * the thumb does not jump under the cursor.
     */
    private int chatScrollbarGrabOffset;
    /**
     * Index of the first visible friend row, counted in rows, unlike chat scroll which is counted
     * in pixels.
     */
    private int friendScrollOffset;
    private ScrollbarState friendScrollbarState;
    private boolean draggingFriendScrollbar;
    private int friendScrollbarGrabOffset;

    public FriendModSocialScreen(Screen parent) {
        super(Component.literal("Friends"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Widgets are built first from whatever data is already held so the screen is usable at
        // once; reloadAll then fetches fresh data and rebuilds again when it arrives. Screen.init
        // also runs on window resize, which therefore triggers a fresh fetch.
        super.init();
        rebuildWidgets();
        reloadAll();
    }

    @Override
    public void tick() {
        // The counter resets only when a refresh starts; reloadAll does not wait for an earlier
        // refresh to finish, so slow responses can overlap.
        refreshTicks++;
        if (refreshTicks >= AUTO_REFRESH_TICKS) {
            refreshTicks = 0;
            reloadAll();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game world running behind this screen in singleplayer instead
        // of pausing it.
        return false;
    }

    @Override
    public void onClose() {
        // Video players are stopped before returning to the parent so no chat video keeps running
        // once this screen is gone.
        closeChatVideoPlayers();
        if (minecraft != null) {
            MinecraftCompat.setScreen(minecraft, parent);
        }
    }

    /**
     * Pauses the currently active player first, then calls close on every cached entry that holds
     * a video; image-only entries have a null video and are skipped. The cache itself is left in
     * place.
     */
    private void closeChatVideoPlayers() {
        ChatVideoPlayer.pauseActive();
        for (EmbeddedMediaTexture texture : resolvedChatMedia.values()) {
            if (texture.video() != null) {
                texture.video().close(minecraft);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The background is drawn before super so the widgets land on top of it; the custom text,
        // divider and chat panel are drawn afterwards, over the widgets.
        extractTransparentBackground(context);
        super.extractRenderState(context, mouseX, mouseY, delta);

        int leftPaneWidth = LEFT_PANE_WIDTH;
        int rightPaneLeft = leftPaneWidth + 16;
        // Chat area bounds: it starts 12 pixels right of the divider and ends 12 pixels from the
        // right edge, and spans from y 58 down to 56 pixels above the bottom, leaving room for the
        // message field at height minus 40.
        int chatTop = 58;
        int chatBottom = height - 56;
        int chatLeft = rightPaneLeft - 4;
        int chatRight = width - 12;
        BackendClient.FriendResult selectedFriend = selectedFriend();

        // Drawn every frame even with no selection, because it also stores the friend scrollbar
        // geometry that mouseClicked and mouseDragged use.
        renderFriendScrollbar(context);
        context.fill(leftPaneWidth, 8, leftPaneWidth + 1, height - 8, 0x55FFFFFF);

        context.pose().pushMatrix();
        // Scaling the pose also scales the coordinates, so the y position is divided by the scale
        // to place the title at sidebarTitleTop in screen pixels.
        context.pose().scale(SIDEBAR_TITLE_SCALE, SIDEBAR_TITLE_SCALE);
        context.text(font, Component.literal("Friends"), 10, Math.round(sidebarTitleTop() / SIDEBAR_TITLE_SCALE), 0xFFFFD966);
        context.pose().popMatrix();

        if (!statusMessage.isBlank()) {
            context.text(font, Component.literal(statusMessage), 14, height - 18, 0xFFFFFFFF);
        }

        if (friends.isEmpty()) {
            context.text(font, Component.literal("No friends yet."), 14, friendListTop(), 0xFFA0A0A0);
        }

        // With no selected friend, the hitboxes, scroll limit and scrollbar are cleared so clicks
        // in the empty area cannot reach links or videos from a conversation shown earlier.
        if (selectedFriend == null) {
            renderedLinks = List.of();
            renderedInvites = List.of();
            renderedVideoControls = List.of();
            chatScrollMax = 0;
            chatScrollbarState = null;
            context.pose().pushMatrix();
            context.pose().scale(1.15F, 1.15F);
            // Same scaling trick as the sidebar title: x is divided by 1.15 so the enlarged
            // heading starts at rightPaneLeft.
            context.text(font, title, Math.round(rightPaneLeft / 1.15F), 14, 0xFFFFFFFF);
            context.pose().popMatrix();
            context.text(font, Component.literal("Pick a friend from the left to chat."), rightPaneLeft, 44, 0xFFA0A0A0);
            return;
        }

        context.pose().pushMatrix();
        context.pose().scale(1.15F, 1.15F);
        context.text(font, Component.literal(selectedFriend.playerName()), Math.round(rightPaneLeft / 1.15F), 14, 0xFFFFFFFF);
        context.pose().popMatrix();
        // Presence text and colour both come from normalizeName of the status, so unknown or null
        // statuses show as grey "Offline".
        context.text(font, Component.literal(formatPresenceLabel(selectedFriend.status())), rightPaneLeft, 32, statusColor(selectedFriend.status()));
        String hostLine = selectedFriendActivityLabel(selectedFriend);
        if (!hostLine.isBlank()) {
            context.text(font, Component.literal(hostLine), rightPaneLeft, 46, 0xFFD8D8D8);
        }

        // The backdrop starts 6 pixels above chatTop, matching the 52-pixel top edge that
        // isWithinChatArea uses for scroll and click tests.
        context.fill(chatLeft, chatTop - 6, chatRight, chatBottom, 0x22000000);
        // An empty conversation resets the same state as the no-selection case before returning,
        // so nothing from a previous conversation stays clickable.
        if (chatMessages.isEmpty()) {
            renderedLinks = List.of();
            renderedInvites = List.of();
            renderedVideoControls = List.of();
            chatScrollMax = 0;
            chatScrollbarState = null;
            context.text(font, Component.literal("No messages yet."), rightPaneLeft + 8, chatTop + 8, 0xFFA0A0A0);
            return;
        }

        renderChatMessages(context, mouseX, mouseY, selectedFriend, chatLeft, chatTop, chatRight, chatBottom);
    }

    @Override
    public boolean keyPressed(KeyEvent keyInput) {
        int keyCode = keyInput.key();
        // Enter or keypad Enter sends the message while the chat field has focus
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && chatField != null && chatField.isFocused()) {
            sendChat();
            return true;
        }

        return super.keyPressed(keyInput);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The friend list moves exactly one row per wheel event whatever its magnitude; a positive
        // (upward) wheel amount moves toward the top of the list.
        if (isWithinFriendList(mouseX, mouseY) && friendScrollMax() > 0) {
            int delta = verticalAmount > 0 ? -1 : verticalAmount < 0 ? 1 : 0;
            return setFriendScrollOffset(friendScrollOffset + delta);
        }
        if (isWithinChatArea(mouseX, mouseY) && chatScrollMax > 0) {
            // Chat scrolls 22 pixels per unit of wheel movement, and upward movement increases the
            // offset because the offset counts upward from the newest message. Example: offset 40,
            // one notch up gives 62, then clamped to chatScrollMax.
            chatScrollOffset = clamp(chatScrollOffset + (int) Math.round(verticalAmount * 22.0D), 0, chatScrollMax);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Left clicks are tried in a fixed order: the scrollbars first so their narrow tracks win,
        // then the regular widgets, then the chat-area hitboxes from the last frame. Other mouse
        // buttons go straight to the default handling.
        if (click.button() == 0) {
            if (friendScrollbarState != null && friendScrollbarState.containsTrack(click.x(), click.y())) {
                draggingFriendScrollbar = true;
                // Grabbing the thumb keeps the grabbed point under the cursor; clicking elsewhere
                // on the track centres the thumb on the cursor. Example: thumb top at 100 and a
                // click at 110 gives a grab offset of 10.
                friendScrollbarGrabOffset = friendScrollbarState.containsThumb(click.x(), click.y())
                    ? (int) Math.round(click.y()) - friendScrollbarState.thumbTop()
                    : friendScrollbarState.thumbHeight() / 2;
                updateFriendScrollFromMouse(click.y());
                return true;
            }
            if (chatScrollbarState != null && chatScrollbarState.containsTrack(click.x(), click.y())) {
                draggingChatScrollbar = true;
                chatScrollbarGrabOffset = chatScrollbarState.containsThumb(click.x(), click.y())
                    ? (int) Math.round(click.y()) - chatScrollbarState.thumbTop()
                    : chatScrollbarState.thumbHeight() / 2;
                updateChatScrollFromMouse(click.y());
                return true;
            }
            // Buttons and the chat field get the click before any chat hitbox, so the hitbox loops
            // below only run when no widget consumed it.
            if (super.mouseClicked(click, doubled)) {
                return true;
            }
            if (!isWithinChatArea(click.x(), click.y())) {
                return false;
            }
            // Video controls are tested before invites and links; for one video the whole-picture
            // hitbox is listed before its bar hitboxes, so the first match in list order decides.
            for (VideoControlHitbox hitbox : renderedVideoControls) {
                if (hitbox.contains(click.x(), click.y())) {
                    // Seek hitboxes jump to the clicked fraction of the bar and start a drag; the
                    // picture and play-button hitboxes toggle playback.
                    if (hitbox.seek()) {
                        draggingVideoSeek = hitbox;
                        hitbox.player().seekToRatio(minecraft, hitbox.ratio(click.x()));
                    } else {
                        hitbox.player().toggle(minecraft);
                    }
                    return true;
                }
            }
            for (InviteHitbox hitbox : renderedInvites) {
                if (hitbox.contains(click.x(), click.y())) {
                    // World invites are joined by code; server invites need an address, and a
                    // server invite lacking one still consumes the click without doing anything.
                    if ("world".equals(hitbox.inviteType())) {
                        sessionController.beginJoinFlow(minecraft, hitbox.joinCode(), this::updateStatus);
                    } else if (hitbox.serverAddress() != null) {
                        sessionController.beginJoinServerFlow(minecraft, hitbox.serverName(), hitbox.serverAddress(), this::updateStatus);
                    }
                    return true;
                }
            }
            for (LinkHitbox hitbox : renderedLinks) {
                if (hitbox.contains(click.x(), click.y())) {
                    // Opened with the platform's default URI handler, outside the game.
                    Util.getPlatform().openUri(hitbox.uri());
                    return true;
                }
            }
            return false;
        }

        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        // Drag handling follows the same priority as clicks; at most one of these drag states is
        // started by a given click.
        if (draggingFriendScrollbar && friendScrollbarState != null) {
            updateFriendScrollFromMouse(click.y());
            return true;
        }
        if (draggingChatScrollbar && chatScrollbarState != null) {
            updateChatScrollFromMouse(click.y());
            return true;
        }
        if (draggingVideoSeek != null) {
            draggingVideoSeek.player().seekToRatio(minecraft, draggingVideoSeek.ratio(click.x()));
            return true;
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // A release ends whichever drag is active and consumes the event; with no drag active it
        // falls through to the default handling.
        if (draggingFriendScrollbar) {
            draggingFriendScrollbar = false;
            return true;
        }
        if (draggingChatScrollbar) {
            draggingChatScrollbar = false;
            return true;
        }
        if (draggingVideoSeek != null) {
            draggingVideoSeek = null;
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    protected void rebuildWidgets() {
        // Focus, cursor position and draft text are read from the old field before clearWidgets
        // discards it, then restored onto the new field at the end.
        boolean chatFocused = chatField != null && chatField.isFocused();
        int chatCursor = chatField != null ? chatField.getCursorPosition() : 0;
        if (chatField != null) {
            pendingChatMessage = chatField.getValue();
        }
        clearWidgets();

        int leftPaneWidth = LEFT_PANE_WIDTH;
        int rightPaneLeft = leftPaneWidth + 16;
        BackendClient.FriendResult selectedFriend = selectedFriend();

        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).bounds(12, 10, leftPaneWidth - 24, 20).build());

        // The presence button is hidden when opened from the pause menu; sidebarControlsBottom
        // shrinks by the same amount, moving the title and friend list up.
        if (!isPauseScreenParent()) {
            addRenderableWidget(Button.builder(socialManager.presenceButtonLabel(), button -> cyclePresenceMode())
                .bounds(12, 34, leftPaneWidth - 24, 20)
                .build());
        }

        // Action buttons are laid out right to left from the screen edge: Unfriend always, then
        // Invite and Join, each 66 wide, to its left when available. Example with width 400:
        // Unfriend spans 318 to 388, Invite starts at 252 and Join at 186, or at 252 when there is
        // no Invite.
        if (selectedFriend != null) {
            boolean canInvite = canSendInvite();
            // Join is offered if any of a join code, server address or world address is known;
            // joinFriend decides which one to use, in its own order.
            boolean canJoin = selectedFriend.currentWorldJoinCode() != null
                || selectedFriend.currentServerAddress() != null
                || selectedFriend.currentWorldAddress() != null;
            int actionRight = width - 12;
            addRenderableWidget(Button.builder(Component.literal("Unfriend"), button -> unfriendSelected())
                .bounds(actionRight - 70, 10, 70, 20)
                .build());
            actionRight -= 70;
            if (canInvite) {
                actionRight -= 66;
                addRenderableWidget(Button.builder(Component.literal("Invite"), button -> sendInvite())
                    .bounds(actionRight, 10, 66, 20)
                    .build());
            }
            if (canJoin) {
                actionRight -= 66;
                addRenderableWidget(Button.builder(Component.literal("Join"), button -> joinFriend(selectedFriend))
                    .bounds(actionRight, 10, 66, 20)
                    .build());
            }
        }

        // The offset is clamped before slicing because the friend list may have shrunk since the
        // offset was set.
        clampFriendScroll();
        int visibleRows = friendListVisibleRows();
        int start = friendScrollOffset;
        int end = Math.min(friends.size(), start + visibleRows);
        // When the friend scrollbar is shown, buttons are 10 pixels narrower so they stay clear of
        // the track at LEFT_PANE_WIDTH minus 10.
        int buttonWidth = friendScrollMax() > 0 ? leftPaneWidth - 34 : leftPaneWidth - 24;
        // Only the visible window of friends gets buttons; scrolling changes the slice and
        // rebuilds. Example: offset 3 with 5 visible rows creates buttons for indexes 3 to 7,
        // stacked from friendListTop.
        for (int index = start; index < end; index++) {
            BackendClient.FriendResult friend = friends.get(index);
            int rowY = friendListTop() + ((index - start) * FRIEND_ROW_HEIGHT);
            MutableComponent buttonText = Component.empty();
            // A red asterisk prefix marks friends with unread messages, as tracked by the social
            // manager.
            if (socialManager.hasUnreadMessages(friend.playerName())) {
                buttonText = buttonText.append(Component.literal("* ").withStyle(style -> style.withColor(0xFF5555)));
            }
            StringBuilder label = new StringBuilder(friend.playerName());
            // Offline and do-not-disturb tags take precedence over the hosting star. The whole
            // label is then cut to 22 characters, so a 16-character name plus " [offline]" (26
            // characters) becomes its first 19 characters followed by "...", losing the tag.
            if ("offline".equalsIgnoreCase(friend.status())) {
                label.append(" [offline]");
            } else if ("do_not_disturb".equalsIgnoreCase(friend.status())) {
                label.append(" [DND]");
            } else if (friend.currentWorldJoinCode() != null) {
                label.append(" *");
            }
            buttonText = buttonText.append(Component.literal(trimLine(label.toString(), 22)));
            // The selected friend's row is marked by restyling a copy of the whole label with a
            // green colour.
            if (friend.playerName().equalsIgnoreCase(selectedFriendName)) {
                buttonText = buttonText.copy().withStyle(style -> style.withColor(0x55FF55));
            }
            addRenderableWidget(Button.builder(buttonText, button -> selectFriend(friend.playerName()))
                .bounds(12, rowY, buttonWidth, 20)
                .build());
        }

        // Both sidebar screens receive this screen as their parent so closing them returns here,
        // which re-runs init and refreshes.
        addRenderableWidget(Button.builder(addFriendsButtonLabel(), button -> MinecraftCompat.setScreen(minecraft, new FriendRequestsScreen(this)))
            .bounds(12, height - 72, leftPaneWidth - 24, 20)
            .build());

        addRenderableWidget(Button.builder(Component.literal("Options"), button -> MinecraftCompat.setScreen(minecraft, new FriendModOptionsScreen(this)))
            .bounds(12, height - 48, leftPaneWidth - 24, 20)
            .build());

        // The field's width leaves 98 pixels on the right for the Send button and margins.
        chatField = addRenderableWidget(new EditBox(font, rightPaneLeft, height - 40, width - rightPaneLeft - 98, 20, Component.literal("Message")));
        chatField.setMaxLength(200);
        chatField.setValue(pendingChatMessage);
        // The restored cursor is clamped to the draft's length in case the draft became shorter
        // since it was saved.
        chatField.moveCursorTo(Math.min(chatCursor, pendingChatMessage.length()), false);
        addRenderableWidget(Button.builder(Component.literal("Send"), button -> sendChat())
            .bounds(width - 82, height - 40, 70, 20)
            .build());

        if (chatFocused) {
            setFocused(chatField);
        }
    }

    /**
     * Fetches the friend list, every friend's conversation (through loadFriendRefreshResult) and
     * pending friend requests in parallel, then applies everything together on the client thread.
     * If any part fails, only the status message changes and the current data stays in place.
     */
    private void reloadAll() {
        if (minecraft == null) {
            return;
        }

        // The selection is captured when the request starts, so a response that arrives after the
        // user picked another friend does not overwrite the newer conversation.
        String refreshedFriendName = selectedFriendName;
        CompletableFuture<FriendRefreshResult> friendsFuture = socialManager.getFriends(minecraft)
            .thenCompose(friendList -> loadFriendRefreshResult(friendList, refreshedFriendName));
        CompletableFuture<List<BackendClient.FriendRequestResult>> requestsFuture = socialManager.getFriendRequests(minecraft);
        // allOf completes exceptionally when either future fails, so the join calls below run only
        // on success and do not throw.
        CompletableFuture.allOf(friendsFuture, requestsFuture).whenComplete((ignored, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("refresh friends", throwable);
                return;
            }
            FriendRefreshResult refreshResult = friendsFuture.join();
            friends = refreshResult.friends();
            friendRequests = requestsFuture.join();
            // Messages are applied, pruned and marked read only if the selection is still the one
            // captured at request time; read marking is skipped for an empty conversation.
            if (normalizeName(refreshedFriendName).equals(normalizeName(selectedFriendName))) {
                chatMessages = refreshResult.selectedChatMessages();
                pruneDeliveredPendingMessages(chatMessages);
                if (!selectedFriendName.isBlank() && !chatMessages.isEmpty()) {
                    socialManager.markConversationRead(selectedFriendName, chatMessages);
                }
            }
            // The selection is dropped if that friend is no longer in the refreshed list, for
            // example after being removed elsewhere.
            if (!selectedFriendName.isBlank() && friends.stream().noneMatch(friend -> friend.playerName().equalsIgnoreCase(selectedFriendName))) {
                selectedFriendName = "";
                chatMessages = List.of();
            }
            statusMessage = "";
            // Rebuilding applies the new ordering, unread markers, action buttons and Add Friends
            // marker.
            rebuildWidgets();
        }));
    }

    /**
     * Switches the selection, resets status, draft and scroll immediately, then loads the
     * conversation; a response is discarded if another friend was selected while it was in flight.
     */
    private void selectFriend(String friendName) {
        selectedFriendName = friendName;
        statusMessage = "";
        pendingChatMessage = "";
        chatScrollOffset = 0;
        if (minecraft == null) {
            return;
        }

        socialManager.getChatMessages(minecraft, friendName).whenComplete((messages, throwable) -> minecraft.execute(() -> {
            if (!normalizeName(friendName).equals(normalizeName(selectedFriendName))) {
                return;
            }
            if (throwable != null) {
                statusMessage = formatError("load chat", throwable);
                return;
            }
            chatMessages = messages;
            pruneDeliveredPendingMessages(messages);
            // The conversation is marked read only once its messages have actually been received
            // for display.
            socialManager.markConversationRead(friendName, messages);
            statusMessage = "";
            rebuildWidgets();
        }));
    }

    /**
     * Validates the input, clears the field and shows the message at once as a pending entry
     * before the network call. On failure the pending entry is removed and the text put back; on
     * success the entry is replaced by a copy carrying the server's id, timestamps and
     * attachments.
     */
    private void sendChat() {
        if (minecraft == null || chatField == null) {
            return;
        }
        if (selectedFriendName.isBlank()) {
            statusMessage = "Select a friend first.";
            return;
        }

        String message = chatField.getValue().trim();
        if (message.isBlank()) {
            statusMessage = "Type a chat message first.";
            return;
        }

        pendingChatMessage = "";
        chatField.setValue("");
        chatScrollOffset = 0;
        String friendName = selectedFriendName;
        // The local id from nanoTime is used only for sameMessage matching within this screen;
        // createdAt is set to now so the friend jumps to the top of the activity ordering
        // immediately.
        PendingOutgoingMessage pendingMessage = new PendingOutgoingMessage(
            String.valueOf(System.nanoTime()),
            currentClientProfileId(),
            currentClientPlayerName(),
            friendName,
            message,
            true,
            null,
            null,
            null,
            Instant.now().toString(),
            null
        );
        pendingOutgoingMessages.add(pendingMessage);
        // Re-sorting with the current conversation makes buildSortKey include the new pending
        // entry's timestamp, moving this friend to the top before the server answers.
        sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
        rebuildWidgets();

        socialManager.sendChatMessage(minecraft, friendName, message).whenComplete((sentMessage, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                // sameMessage compares local ids, so only this send's entry is removed even if
                // identical text was sent twice.
                pendingOutgoingMessages.removeIf(existing -> existing.sameMessage(pendingMessage));
                sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
                rebuildWidgets();
                // The text is restored after the rebuild, so it goes into the new field rather
                // than the discarded one.
                pendingChatMessage = message;
                chatField.setValue(message);
                statusMessage = formatError("send chat", throwable);
                return;
            }

            // withServerState stores queued into the pending flag, so a message the server queued
            // for later dispatch keeps the lighter pending bubble colour, and its dispatchAt then
            // drives sort position and shown time.
            PendingOutgoingMessage serverTrackedMessage = pendingMessage.withServerState(sentMessage.messageId(), sentMessage.media(), sentMessage.invite(), sentMessage.queued(), sentMessage.createdAt(), sentMessage.dispatchAt());
            replacePendingMessage(pendingMessage, serverTrackedMessage);
            statusMessage = "";
            sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
            rebuildWidgets();

            // A delivered message is followed by a fetch so the server copy replaces the local
            // entry through pruneDeliveredPendingMessages; queued messages skip this and are
            // reconciled by later refreshes.
            if (!sentMessage.queued()) {
                socialManager.getChatMessages(minecraft, friendName).whenComplete((messages, refreshThrowable) -> minecraft.execute(() -> {
                    if (refreshThrowable != null) {
                        statusMessage = formatError("refresh chat", refreshThrowable);
                        return;
                    }
                    // Pruning runs even if another friend is now selected, because pending entries
                    // belong to the conversation rather than the current view.
                    pruneDeliveredPendingMessages(messages);
                    if (normalizeName(friendName).equals(normalizeName(selectedFriendName))) {
                        chatMessages = messages;
                    }
                    sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                }));
            }
        }));
    }

    /**
     * Prefers inviting to the world this client is hosting (an active invite session) and
     * otherwise to the remote server it is connected to. The chat is refreshed only if the
     * returned message is addressed to the same friend.
     */
    private void sendInvite() {
        if (minecraft == null || selectedFriendName.isBlank()) {
            return;
        }

        String friendName = selectedFriendName;
        WorldSessionController.ActiveInvite activeInvite = sessionController.activeInvite();
        CompletableFuture<BackendClient.ChatMessageResult> inviteFuture;
        if (activeInvite != null) {
            inviteFuture = socialManager.sendWorldInvite(minecraft, friendName, activeInvite.sessionId());
        } else {
            ServerInviteTarget server = currentServerInviteTarget();
            // No hosted session and no usable remote server address means there is nothing to
            // invite to, so no request is sent.
            if (server == null || server.address() == null || server.address().isBlank()) {
                statusMessage = "That world is unavailable right now";
                return;
            }
            inviteFuture = socialManager.sendServerInvite(minecraft, friendName, server.name(), server.address());
        }

        inviteFuture.whenComplete((message, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("send invite", throwable);
                return;
            }

            statusMessage = "";
            if (normalizeName(friendName).equals(normalizeName(message.toPlayerName()))) {
                socialManager.getChatMessages(minecraft, friendName).whenComplete((messages, refreshThrowable) -> minecraft.execute(() -> {
                    if (refreshThrowable != null) {
                        statusMessage = formatError("refresh chat", refreshThrowable);
                        return;
                    }
                    chatMessages = messages;
                    sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                    rebuildWidgets();
                }));
            }
        }));
    }

    /**
     * Tries the friend's join targets in priority order: a hosted world with both session id and
     * address, then a server address, then a bare join code.
     */
    private void joinFriend(BackendClient.FriendResult friend) {
        if (friend.currentWorldSessionId() != null && friend.currentWorldAddress() != null) {
            sessionController.beginJoinFriendFlow(
                minecraft,
                friend.currentWorldSessionId(),
                friend.playerName(),
                this::updateStatus
            );
            return;
        }
        if (friend.currentServerAddress() != null) {
            sessionController.beginJoinServerFlow(minecraft, friend.currentServerName(), friend.currentServerAddress(), this::updateStatus);
            return;
        }
        if (friend.currentWorldJoinCode() != null) {
            sessionController.beginJoinFlow(minecraft, friend.currentWorldJoinCode(), this::updateStatus);
            return;
        }
        // Without a world address the friend is not hosting; a world address without a session id
        // reaches the final message because no join path above accepts it.
        if (friend.currentWorldAddress() == null) {
            statusMessage = "That friend is not hosting a world.";
            return;
        }
        statusMessage = "That friend is unavailable right now.";
    }

    /**
     * On success clears the selection and conversation, then reloadAll rebuilds the list without
     * that friend.
     */
    private void unfriendSelected() {
        BackendClient.FriendResult selectedFriend = selectedFriend();
        if (selectedFriend == null || minecraft == null) {
            return;
        }

        socialManager.unfriend(minecraft, selectedFriend.playerName()).whenComplete((ignored, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("unfriend", throwable);
                return;
            }
            selectedFriendName = "";
            chatMessages = List.of();
            statusMessage = "";
            reloadAll();
        }));
    }

    private void updateStatus(String status) {
        statusMessage = status;
    }

    /**
     * The social manager returns the new mode's text, which is shown as status; the rebuild
     * updates the presence button's label.
     */
    private void cyclePresenceMode() {
        statusMessage = "Status set to " + socialManager.cyclePresenceMode() + ".";
        rebuildWidgets();
    }

    private Component addFriendsButtonLabel() {
        MutableComponent label = Component.empty();
        // A red asterisk is prefixed while any incoming friend request is pending.
        if (!friendRequests.isEmpty()) {
            label = label.append(Component.literal("* ").withStyle(style -> style.withColor(0xFF5555)));
        }
        return label.append(Component.literal("Add Friends"));
    }

    private boolean isPauseScreenParent() {
        return parent instanceof PauseScreen;
    }

    /**
     * Looks the selected name up case-insensitively in the current list; returns null when nothing
     * is selected or when the name is no longer listed.
     */
    private BackendClient.FriendResult selectedFriend() {
        if (selectedFriendName.isBlank()) {
            return null;
        }

        return friends.stream()
            .filter(friend -> friend.playerName().equalsIgnoreCase(selectedFriendName))
            .findFirst()
            .orElse(null);
    }

    /**
     * Returns the selected name as stored, or an empty string when no friend is selected.
     */
    public String viewedFriendName() {
        return selectedFriendName;
    }

    /**
     * Starts one conversation request per friend, all at once, so a refresh costs one request per
     * friend. The final step runs with minecraft::execute as its executor so the sort-key map and
     * pending list are touched on the client thread. An empty friend list completes immediately
     * and skips the sort-key update.
     */
    private CompletableFuture<FriendRefreshResult> loadFriendRefreshResult(List<BackendClient.FriendResult> friends, String refreshedFriendName) {
        if (minecraft == null || friends.isEmpty()) {
            return CompletableFuture.completedFuture(new FriendRefreshResult(friends, List.of()));
        }

        List<CompletableFuture<FriendConversation>> conversationFutures = friends.stream()
            .map(friend -> socialManager.getChatMessages(minecraft, friend.playerName())
                .thenApply(messages -> new FriendConversation(friend.playerName(), messages)))
            .toList();

        // allOf fails if any single conversation fetch fails, which fails the whole refresh.
        return CompletableFuture.allOf(conversationFutures.toArray(CompletableFuture[]::new))
            .thenApply(ignored -> conversationFutures.stream().map(CompletableFuture::join).toList())
            .thenApplyAsync(conversations -> {
                updateConversationSortKeys(friends, conversations);
                List<BackendClient.FriendResult> sortedFriends = sortFriendsByActivity(friends);
                // The selected friend's messages come from the same batch, so no separate request
                // is needed for them.
                List<BackendClient.ChatMessageResult> selectedMessages = conversations.stream()
                    .filter(conversation -> conversation.friendName().equalsIgnoreCase(refreshedFriendName))
                    .map(FriendConversation::messages)
                    .findFirst()
                    .orElse(List.of());
                return new FriendRefreshResult(sortedFriends, selectedMessages);
            }, minecraft::execute);
    }

    /**
     * Updates keys only for the given conversations; other friends keep the keys stored by the
     * last full refresh.
     */
    private void sortFriendsByConversation(List<FriendConversation> updatedConversations) {
        updateConversationSortKeys(friends, updatedConversations);
        friends = sortFriendsByActivity(friends);
    }

    private List<BackendClient.FriendResult> sortFriendsByActivity(List<BackendClient.FriendResult> friends) {
        return friends.stream()
            .sorted(this::compareFriends)
            .toList();
    }

    /**
     * Latest activity is the greatest of each message's dispatchAt (or createdAt when dispatchAt
     * is blank), including this friend's pending messages. Example: fetched messages with times A
     * and B and a pending message at a later time C yield C.
     */
    private ConversationSortKey buildSortKey(String friendName, List<BackendClient.ChatMessageResult> messages) {
        String latestActivityAt = "";
        for (BackendClient.ChatMessageResult message : messages) {
            String messageActivityAt = firstNonBlank(message.dispatchAt(), message.createdAt());
            latestActivityAt = laterTimestamp(latestActivityAt, messageActivityAt);
        }

        latestActivityAt = laterTimestamp(latestActivityAt, latestPendingOutgoingActivityAt(friendName));

        return new ConversationSortKey(latestActivityAt);
    }

    /**
     * Keys of friends missing from the list are removed before new keys are added, so the map only
     * tracks listed friends even when the conversations given are a subset.
     */
    private void updateConversationSortKeys(List<BackendClient.FriendResult> friends, List<FriendConversation> conversations) {
        Set<String> activeFriendNames = new HashSet<>();
        for (BackendClient.FriendResult friend : friends) {
            activeFriendNames.add(normalizeName(friend.playerName()));
        }

        conversationSortKeysByFriend.keySet().removeIf(friendName -> !activeFriendNames.contains(friendName));
        for (FriendConversation conversation : conversations) {
            conversationSortKeysByFriend.put(
                normalizeName(conversation.friendName()),
                buildSortKey(conversation.friendName(), conversation.messages())
            );
        }
    }

    private String latestPendingOutgoingActivityAt(String friendName) {
        String normalizedFriendName = normalizeName(friendName);
        String latestActivityAt = "";
        for (PendingOutgoingMessage pendingMessage : pendingOutgoingMessages) {
            if (!normalizeName(pendingMessage.friendName()).equals(normalizedFriendName)) {
                continue;
            }

            String pendingActivityAt = firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt());
            latestActivityAt = laterTimestamp(latestActivityAt, pendingActivityAt);
        }

        return latestActivityAt;
    }

    /**
     * Compares timestamps as plain strings, which follows chronological order only when both share
     * the same fixed-width format; a null or blank candidate is ignored and a blank current value
     * is always replaced.
     */
    private static String laterTimestamp(String current, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return current;
        }
        if (current == null || current.isBlank() || candidate.compareTo(current) > 0) {
            return candidate;
        }

        return current;
    }

    /**
     * Sorts newest activity first by comparing right against left; the EMPTY key's empty string is
     * smaller than any timestamp, so friends without conversation activity come last, and ties
     * fall back to case-insensitive name order.
     */
    private int compareFriends(BackendClient.FriendResult left, BackendClient.FriendResult right) {
        ConversationSortKey leftKey = conversationSortKeysByFriend.getOrDefault(normalizeName(left.playerName()), ConversationSortKey.EMPTY);
        ConversationSortKey rightKey = conversationSortKeysByFriend.getOrDefault(normalizeName(right.playerName()), ConversationSortKey.EMPTY);

        int activityCompare = rightKey.latestActivityAt().compareTo(leftKey.latestActivityAt());
        if (activityCompare != 0) {
            return activityCompare;
        }
        return left.playerName().compareToIgnoreCase(right.playerName());
    }

    /**
     * Lays out every displayed message first to learn the total height, then draws from the bottom
     * up so the newest sits at the bottom edge. Bubbles wholly outside the area are skipped but
     * still move the cursor. Hitboxes are gathered only for drawn bubbles and replace the previous
     * frame's lists at the end.
     */
    private void renderChatMessages(GuiGraphicsExtractor context, int mouseX, int mouseY, BackendClient.FriendResult selectedFriend, int areaLeft, int areaTop, int areaRight, int areaBottom) {
        // The text column sits between two head gutters; the right gutter is 2 pixels wider so the
        // time label over an own-message head has room.
        int messageLeft = areaLeft + CHAT_PADDING + CHAT_HEAD_SIZE + CHAT_HEAD_GAP;
        int messageRight = areaRight - CHAT_PADDING - CHAT_HEAD_SIZE - CHAT_HEAD_GAP - CHAT_HEAD_TIME_GAP;
        int maxBubbleWidth = messageRight - messageLeft;

        List<MessageBubbleLayout> layouts = new ArrayList<>();
        int contentHeight = 0;
        List<DisplayedChatMessage> displayedMessages = collectDisplayedMessages(selectedFriend);
        for (DisplayedChatMessage message : displayedMessages) {
            // A message that fails to lay out is logged and skipped so one bad entry does not
            // blank the whole conversation.
            try {
                MessageBubbleLayout layout = buildBubbleLayout(message, messageLeft, messageRight, maxBubbleWidth);
                layouts.add(layout);
                contentHeight += layout.height() + CHAT_BUBBLE_SPACING;
            } catch (Exception exception) {
                FriendMod.LOGGER.warn("Failed to layout chat message from {}", message.senderName(), exception);
            }
        }

        if (!layouts.isEmpty()) {
            // The spacing added after the last bubble is removed so the content height covers
            // bubbles and the gaps between them only.
            contentHeight -= CHAT_BUBBLE_SPACING;
        }

        // Example: with height 300 the area spans 58 to 244, 186 pixels, leaving a 174-pixel
        // viewport; 400 pixels of content gives a scroll maximum of 226.
        int viewportHeight = areaBottom - areaTop - 12;
        chatScrollMax = Math.max(0, contentHeight - viewportHeight);
        chatScrollOffset = clamp(chatScrollOffset, 0, chatScrollMax);

        // Drawing starts at the bottom edge minus one spacing, shifted down by the offset, which
        // brings older bubbles into view as the offset grows.
        int currentY = areaBottom - CHAT_BUBBLE_SPACING + chatScrollOffset;
        List<LinkHitbox> linkHitboxes = new ArrayList<>();
        List<InviteHitbox> inviteHitboxes = new ArrayList<>();
        List<VideoControlHitbox> videoHitboxes = new ArrayList<>();

        // Clipping keeps partly visible bubbles inside the chat area; the finally block disables
        // it even if drawing throws.
        context.enableScissor(areaLeft, areaTop, areaRight, areaBottom);
        try {
            for (int index = layouts.size() - 1; index >= 0; index--) {
                MessageBubbleLayout layout = layouts.get(index);
                currentY -= layout.height();
                int bubbleTop = currentY;
                int bubbleBottom = bubbleTop + layout.height();
                if (bubbleBottom < areaTop || bubbleTop > areaBottom) {
                    currentY -= CHAT_BUBBLE_SPACING;
                    continue;
                }

                context.fill(layout.left(), bubbleTop, layout.right(), bubbleBottom, layout.bubbleColor());
                int contentY = bubbleTop + CHAT_BUBBLE_PADDING;
                if (layout.media() != null) {
                    int mediaLeft = layout.left() + CHAT_BUBBLE_PADDING;
                    int mediaTop = contentY;
                    renderEmbeddedMedia(context, layout.media(), mediaLeft, mediaTop);
                    ChatVideoPlayer video = layout.media().video();
                    // Non-looping videos get three hitboxes: the picture toggles playback, the bar
                    // seeks and the small play button toggles. Looping videos and images instead
                    // become a link to the original URL when one is valid.
                    if (video != null && !video.looping()) {
                        int videoHeight = layout.media().videoHeight();
                        videoHitboxes.add(new VideoControlHitbox(video, false, mediaLeft, mediaTop, layout.media().displayWidth(), videoHeight, mediaLeft, layout.media().displayWidth()));
                        int barLeft = mediaLeft + CHAT_VIDEO_PLAY_WIDTH + 2;
                        // The seek bar is at least 8 pixels wide even for very narrow media.
                        int barWidth = Math.max(8, layout.media().displayWidth() - CHAT_VIDEO_PLAY_WIDTH - 4);
                        videoHitboxes.add(new VideoControlHitbox(video, true, barLeft, mediaTop + videoHeight, barWidth, CHAT_VIDEO_CONTROLS_HEIGHT, barLeft, barWidth));
                        videoHitboxes.add(new VideoControlHitbox(video, false, mediaLeft, mediaTop + videoHeight, CHAT_VIDEO_PLAY_WIDTH, CHAT_VIDEO_CONTROLS_HEIGHT, barLeft, barWidth));
                    } else if (layout.media().clickUri() != null) {
                        linkHitboxes.add(new LinkHitbox(layout.media().clickUri(), mediaLeft, mediaTop, layout.media().displayWidth(), layout.media().displayHeight()));
                    }
                    // The media height already includes any video controls row; the media gap is
                    // added only when text lines follow.
                    contentY += layout.media().displayHeight();
                    if (!layout.lines().isEmpty()) {
                        contentY += CHAT_MEDIA_GAP;
                    }
                }
                if (layout.invite() != null) {
                    int inviteLeft = layout.left() + CHAT_BUBBLE_PADDING;
                    int inviteTop = contentY;
                    renderInviteCard(context, layout.invite(), inviteLeft, inviteTop);
                    inviteHitboxes.add(new InviteHitbox(
                        layout.invite().invite().inviteType(),
                        layout.invite().invite().joinCode(),
                        layout.invite().invite().serverName(),
                        layout.invite().invite().serverAddress(),
                        inviteLeft,
                        inviteTop,
                        layout.invite().width(),
                        layout.invite().height()
                    ));
                    contentY += layout.invite().height();
                    if (!layout.lines().isEmpty()) {
                        contentY += CHAT_INVITE_GAP;
                    }
                }
                for (int lineIndex = 0; lineIndex < layout.lines().size(); lineIndex++) {
                    MessageLineLayout line = layout.lines().get(lineIndex);
                    int lineY = contentY + (lineIndex * CHAT_LINE_HEIGHT);
                    for (RenderedSegment segment : line.segments()) {
                        int segmentX = layout.left() + CHAT_BUBBLE_PADDING + segment.xOffset();
                        // Hover is tested against the current mouse position each frame; link
                        // segments are light blue, and white with an underline while hovered.
                        boolean hovered = segment.uri() != null
                            && mouseX >= segmentX
                            && mouseX <= segmentX + segment.width()
                            && mouseY >= lineY
                            && mouseY <= lineY + CHAT_LINE_HEIGHT;
                        int color = segment.uri() == null ? 0xFFFFFFFF : hovered ? 0xFFFFFFFF : 0xFFBFD8FF;
                        Component segmentText = Component.literal(segment.text());
                        if (hovered) {
                            segmentText = segmentText.copy().withStyle(style -> style.withUnderlined(true));
                        }
                        context.text(font, segmentText, segmentX, lineY, color);
                        if (segment.uri() != null) {
                            linkHitboxes.add(new LinkHitbox(segment.uri(), segmentX, lineY, segment.width(), CHAT_LINE_HEIGHT));
                        }
                    }
                }

                if (layout.message().showHead()) {
                    // Own messages put the head right of the bubble and others to the left,
                    // aligned with the bubble's bottom edge; only the last bubble of a run by the
                    // same speaker shows it.
                    int headX = layout.message().ownMessage() ? layout.right() + CHAT_HEAD_GAP : layout.left() - CHAT_HEAD_GAP - CHAT_HEAD_SIZE;
                    int headY = bubbleBottom - CHAT_HEAD_SIZE;
                    String timeLabel = formatChatTimestamp(layout.message().timestamp());
                    if (!timeLabel.isBlank()) {
                        // The half-scale time label is centred over the head and kept at or below
                        // areaTop so the topmost bubble's label is not clipped away.
                        int scaledTimeWidth = Math.max(1, Math.round(font.width(timeLabel) * CHAT_HEAD_TIME_SCALE));
                        int scaledTimeHeight = Math.max(1, Math.round(font.lineHeight * CHAT_HEAD_TIME_SCALE));
                        int timeX = headX + ((CHAT_HEAD_SIZE - scaledTimeWidth) / 2);
                        int timeY = Math.max(areaTop, headY - scaledTimeHeight - CHAT_HEAD_TIME_GAP);
                        context.pose().pushMatrix();
                        context.pose().scale(CHAT_HEAD_TIME_SCALE, CHAT_HEAD_TIME_SCALE);
                        context.text(font, Component.literal(timeLabel), Math.round(timeX / CHAT_HEAD_TIME_SCALE), Math.round(timeY / CHAT_HEAD_TIME_SCALE), 0xFFB9C3D0);
                        context.pose().popMatrix();
                    }
                    // The skin lookup may start a background download; until it finishes, the
                    // default skin for that UUID is drawn.
                    PlayerFaceExtractor.extractRenderState(
                        context,
                        resolveSkinTextures(layout.message().senderProfileId(), layout.message().senderName()),
                        headX,
                        headY,
                        CHAT_HEAD_SIZE
                    );
                }

                currentY -= CHAT_BUBBLE_SPACING;
            }
        } finally {
            context.disableScissor();
        }

        renderedLinks = linkHitboxes;
        renderedInvites = inviteHitboxes;
        renderedVideoControls = videoHitboxes;

        // Example: viewport 174, content 400 and a 174-pixel track give a thumb of 174 / 400 *
        // 174, about 75 pixels, with 99 pixels of travel; the thumb never drops below 18 pixels.
        if (chatScrollMax > 0) {
            int trackTop = areaTop + 6;
            int trackBottom = areaBottom - 6;
            int trackHeight = trackBottom - trackTop;
            int thumbHeight = Math.max(18, (int) (((double) viewportHeight / Math.max(contentHeight, 1)) * trackHeight));
            int thumbTravel = Math.max(1, trackHeight - thumbHeight);
            // Placement is inverted: offset 0 (newest) puts the thumb at the bottom of the track
            // and the maximum offset puts it at the top.
            int thumbY = trackTop + (thumbTravel - (int) (((double) chatScrollOffset / chatScrollMax) * thumbTravel));
            chatScrollbarState = new ScrollbarState(areaRight - 6, areaRight - 2, trackTop, trackBottom, thumbY, thumbY + thumbHeight, thumbHeight, thumbTravel);
            context.fill(areaRight - 5, trackTop, areaRight - 3, trackBottom, 0x33000000);
            context.fill(areaRight - 6, thumbY, areaRight - 2, thumbY + thumbHeight, 0x88FFFFFF);
        } else {
            chatScrollbarState = null;
        }
    }

    /**
     * Inverts the thumb placement from renderChatMessages. Example: travel 99, maximum 226, thumb
     * dragged 49 pixels below the track top gives (99 - 49) / 99, about 0.505, so the offset
     * becomes 114.
     */
    private void updateChatScrollFromMouse(double mouseY) {
        if (chatScrollbarState == null || chatScrollMax <= 0) {
            return;
        }
        int thumbTop = clamp((int) Math.round(mouseY) - chatScrollbarGrabOffset, chatScrollbarState.trackTop(), chatScrollbarState.trackBottom() - chatScrollbarState.thumbHeight());
        double ratio = (double) (chatScrollbarState.trackBottom() - chatScrollbarState.thumbHeight() - thumbTop) / chatScrollbarState.thumbTravel();
        chatScrollOffset = clamp((int) Math.round(ratio * chatScrollMax), 0, chatScrollMax);
    }

    /**
     * Text wraps at the wider of 120 pixels or the column width minus padding and 52; the bubble
     * fits its widest part, and own messages are right-aligned. Example: two text lines plus 176
     * by 132 media give a height of 12 + 20 + 132 + 6 = 170.
     */
    private MessageBubbleLayout buildBubbleLayout(DisplayedChatMessage message, int areaLeft, int areaRight, int maxBubbleWidth) {
        int maxTextWidth = Math.max(120, maxBubbleWidth - (CHAT_BUBBLE_PADDING * 2) - 52);
        List<MessageLineLayout> lines = wrapMessageSegments(message.message(), maxTextWidth);
        int longestLineWidth = lines.stream().mapToInt(MessageLineLayout::width).max().orElse(0);
        ChatMediaLayout mediaLayout = buildMediaLayout(message.media(), maxTextWidth);
        ChatInviteLayout inviteLayout = buildInviteLayout(message.invite(), maxTextWidth);
        int bubbleContentWidth = Math.max(
            longestLineWidth,
            Math.max(
                mediaLayout == null ? 0 : mediaLayout.displayWidth(),
                inviteLayout == null ? 0 : inviteLayout.width()
            )
        );
        int bubbleWidth = bubbleContentWidth + (CHAT_BUBBLE_PADDING * 2);
        int bubbleLeft = message.ownMessage() ? areaRight - bubbleWidth : areaLeft;
        int textHeight = lines.isEmpty() ? 0 : lines.size() * CHAT_LINE_HEIGHT;
        int mediaHeight = mediaLayout == null ? 0 : mediaLayout.displayHeight();
        int inviteHeight = inviteLayout == null ? 0 : inviteLayout.height();
        int gapHeight = mediaLayout != null && textHeight > 0 ? CHAT_MEDIA_GAP : 0;
        int inviteGapHeight = inviteLayout != null && textHeight > 0 ? CHAT_INVITE_GAP : 0;
        int bubbleHeight = (CHAT_BUBBLE_PADDING * 2) + textHeight + mediaHeight + inviteHeight + gapHeight + inviteGapHeight;
        // The pending colour overrides the own and other colours, so queued or unconfirmed sends
        // stand out.
        int bubbleColor = message.pending() ? 0xCC5E7694 : message.ownMessage() ? 0xCC2A62B8 : 0xCC214981;
        return new MessageBubbleLayout(message, bubbleLeft, bubbleLeft + bubbleWidth, bubbleHeight, bubbleColor, lines, mediaLayout, inviteLayout);
    }

    /**
     * Server messages come first in list order, followed by this friend's pending entries, so
     * unconfirmed sends always sit at the bottom. A message counts as own whenever its sender is
     * not the selected friend.
     */
    private List<DisplayedChatMessage> collectDisplayedMessages(BackendClient.FriendResult selectedFriend) {
        List<DisplayedChatMessage> displayedMessages = new ArrayList<>(chatMessages.size() + pendingOutgoingMessages.size());
        for (BackendClient.ChatMessageResult message : chatMessages) {
            displayedMessages.add(new DisplayedChatMessage(
                message.fromPlayerName(),
                resolveDisplayedProfileId(message.fromPlayerProfileId(), message.fromPlayerName(), selectedFriend),
                stripEmbeddedMediaLink(message.message(), message.media()),
                !message.fromPlayerName().equalsIgnoreCase(selectedFriend.playerName()),
                false,
                message.media(),
                message.invite(),
                firstNonBlank(message.dispatchAt(), message.createdAt()),
                false
            ));
        }

        String normalizedFriend = normalizeName(selectedFriend.playerName());
        for (PendingOutgoingMessage pendingMessage : pendingOutgoingMessages) {
            if (normalizeName(pendingMessage.friendName()).equals(normalizedFriend)) {
                displayedMessages.add(new DisplayedChatMessage(
                    pendingMessage.playerName(),
                    resolveDisplayedProfileId(pendingMessage.profileId(), pendingMessage.playerName(), selectedFriend),
                    stripEmbeddedMediaLink(pendingMessage.message(), pendingMessage.media()),
                    true,
                    pendingMessage.pending(),
                    pendingMessage.media(),
                    pendingMessage.invite(),
                    firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt()),
                    false
                ));
            }
        }

        List<DisplayedChatMessage> groupedMessages = new ArrayList<>(displayedMessages.size());
        for (int index = 0; index < displayedMessages.size(); index++) {
            DisplayedChatMessage current = displayedMessages.get(index);
            // A head is shown on the last message of each run by the same speaker. Example:
            // speakers A, A, B, A put heads on the second, third and fourth messages.
            boolean showHead = index == displayedMessages.size() - 1 || !current.sameSpeaker(displayedMessages.get(index + 1));
            groupedMessages.add(current.withShowHead(showHead));
        }

        return groupedMessages;
    }

    /**
     * Replaces the entry with the same local id in place, keeping its position; if that entry was
     * already removed, nothing changes.
     */
    private void replacePendingMessage(PendingOutgoingMessage previous, PendingOutgoingMessage updated) {
        for (int index = 0; index < pendingOutgoingMessages.size(); index++) {
            if (pendingOutgoingMessages.get(index).sameMessage(previous)) {
                pendingOutgoingMessages.set(index, updated);
                return;
            }
        }
    }

    /**
     * Looks up the texture, which may start a download, and falls back to a 160 by 112 placeholder
     * while loading or after failure. Example: a 320 by 240 texture fits 176 by 132; a non-looping
     * video adds 16 for controls, giving a display height of 148.
     */
    private ChatMediaLayout buildMediaLayout(BackendClient.ChatMediaResult media, int maxTextWidth) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank()) {
            return null;
        }
        // Failed media skip resolveEmbeddedMedia entirely, so no new download is started for them.
        boolean failed = failedChatMedia.contains(mediaCacheKey(media));
        EmbeddedMediaTexture texture = failed ? null : resolveEmbeddedMedia(media);
        int sourceWidth = texture == null ? CHAT_MEDIA_PLACEHOLDER_WIDTH : texture.width();
        int sourceHeight = texture == null ? CHAT_MEDIA_PLACEHOLDER_HEIGHT : texture.height();
        int[] scaledSize = scaleMedia(sourceWidth, sourceHeight, Math.min(maxTextWidth, CHAT_MEDIA_MAX_WIDTH), CHAT_MEDIA_MAX_HEIGHT);
        int controlsHeight = !failed && texture != null && texture.video() != null && !texture.video().looping() ? CHAT_VIDEO_CONTROLS_HEIGHT : 0;
        // The click target is the original URL, or null when it lacks a scheme or host, in which
        // case no link hitbox is added.
        return new ChatMediaLayout(media, texture, scaledSize[0], scaledSize[1] + controlsHeight, scaledSize[1], safeUri(media.originalUrl()), failed);
    }

    private ChatInviteLayout buildInviteLayout(BackendClient.ChatInviteResult invite, int maxTextWidth) {
        if (invite == null) {
            return null;
        }
        // An invite card is built only when the invite carries what joining needs: a join code for
        // world invites, an address for server invites.
        boolean worldInvite = "world".equals(invite.inviteType()) && invite.joinCode() != null && !invite.joinCode().isBlank();
        boolean serverInvite = "server".equals(invite.inviteType()) && invite.serverAddress() != null && !invite.serverAddress().isBlank();
        if (!worldInvite && !serverInvite) {
            return null;
        }

        return new ChatInviteLayout(invite, Math.min(maxTextWidth, CHAT_INVITE_MAX_WIDTH), CHAT_INVITE_HEIGHT);
    }

    /**
     * Draws a dark card with a 14-pixel footer strip holding "Click to Join"; world invites show
     * the host name and server invites the server name, both cut to 18 characters, with fallbacks
     * when missing.
     */
    private void renderInviteCard(GuiGraphicsExtractor context, ChatInviteLayout invite, int x, int y) {
        context.fill(x, y, x + invite.width(), y + invite.height(), 0x66000000);
        context.fill(x, y + invite.height() - 14, x + invite.width(), y + invite.height(), 0xAA3EA65A);
        boolean worldInvite = "world".equals(invite.invite().inviteType());
        String title = worldInvite ? "World Invite" : "Server Invite";
        String detail = worldInvite
            ? trimLine(invite.invite().hostPlayerName() == null ? "Friend" : invite.invite().hostPlayerName(), 18)
            : trimLine(invite.invite().serverName() == null || invite.invite().serverName().isBlank() ? "Friend Server" : invite.invite().serverName(), 18);
        context.text(font, Component.literal(title), x + 6, y + 6, 0xFFFFFFFF);
        context.text(font, Component.literal(detail), x + 6, y + 18, 0xFFD8E9FF);
        context.text(font, Component.literal("Click to Join"), x + 6, y + invite.height() - 11, 0xFFFFFFFF);
    }

    /**
     * Draws one of four states: an error box for failed media, "Loading media" before a texture
     * exists, an empty box when no frame is ready yet, or the current frame with video controls or
     * a VIDEO/GIF badge.
     */
    private void renderEmbeddedMedia(GuiGraphicsExtractor context, ChatMediaLayout media, int x, int y) {
        if (media.failed()) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x66000000);
            context.centeredText(font, Component.literal("Can't load media"), x + media.displayWidth() / 2, y + media.displayHeight() / 2 - (font.lineHeight / 2), 0xFFFF8080);
            return;
        }
        if (media.texture() == null) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            context.centeredText(font, Component.literal("Loading media"), x + media.displayWidth() / 2, y + media.displayHeight() / 2 - (font.lineHeight / 2), 0xFFA0A0A0);
            return;
        }

        Identifier frameTexture = media.texture().currentFrameTexture(minecraft);
        if (frameTexture == null) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            return;
        }

        int videoHeight = media.videoHeight();
        // The source rectangle is the whole texture and the destination is the display size, so
        // each frame is scaled to fit; the scissor keeps it above the controls row.
        context.enableScissor(x, y, x + media.displayWidth(), y + videoHeight);
        try {
            context.blit(RenderPipelines.GUI_TEXTURED, frameTexture, x, y, 0.0F, 0.0F, media.displayWidth(), videoHeight, media.texture().width(), media.texture().height(), media.texture().width(), media.texture().height());
        } finally {
            context.disableScissor();
        }

        ChatVideoPlayer video = media.video();
        if (video != null && !video.looping()) {
            renderVideoControls(context, video, x, y, media.displayWidth(), videoHeight);
        } else {
            // Only images and looping media reach here; they get a corner badge when
            // mediaBadgeLabel returns one.
            String badge = mediaBadgeLabel(media.media());
            if (badge != null) {
                int badgeWidth = font.width(badge) + 6;
                int badgeLeft = x + 2;
                int badgeTop = y + 2;
                context.fill(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + 10, 0xAA000000);
                context.text(font, Component.literal(badge), badgeLeft + 3, badgeTop + 1, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Shows a large centred play box while paused, then a controls row with a pause or play glyph
     * and a progress track. Example: a 150-pixel track at progress 0.4 fills 60 pixels, with a
     * 3-pixel knob around that point.
     */
    private void renderVideoControls(GuiGraphicsExtractor context, ChatVideoPlayer video, int x, int y, int width, int videoHeight) {
        if (!video.playing()) {
            int playSize = 18;
            int playLeft = x + (width - playSize) / 2;
            int playTop = y + (videoHeight - playSize) / 2;
            context.fill(playLeft, playTop, playLeft + playSize, playTop + playSize, 0xAA000000);
            context.text(font, Component.literal(">"), playLeft + 6, playTop + 5, 0xFFFFFFFF);
        }

        int barTop = y + videoHeight;
        context.fill(x, barTop, x + width, barTop + CHAT_VIDEO_CONTROLS_HEIGHT, 0xCC111111);
        context.text(font, Component.literal(video.playing() ? "||" : ">"), x + 3, barTop + 4, 0xFFFFFFFF);

        int trackLeft = x + CHAT_VIDEO_PLAY_WIDTH + 2;
        int trackRight = x + width - 3;
        int trackY = barTop + 7;
        context.fill(trackLeft, trackY, trackRight, trackY + 3, 0xFF3A3A3A);
        int filled = trackLeft + Math.round((trackRight - trackLeft) * video.progress());
        context.fill(trackLeft, trackY, Math.max(trackLeft, filled), trackY + 3, 0xFF6CB6FF);
        context.fill(Math.max(trackLeft, filled) - 1, trackY - 2, Math.max(trackLeft, filled) + 2, trackY + 5, 0xFFFFFFFF);
    }

    /**
     * The "gif" kind always loops; otherwise media loops only when flagged animated and its
     * original URL contains one of a fixed set of host or extension fragments. Looping videos
     * autoplay without controls, as set in registerEmbeddedMedia.
     */
    private static boolean isLoopingChatMedia(BackendClient.ChatMediaResult media) {
        if (media == null) {
            return false;
        }
        String kind = media.kind();
        if (kind != null && kind.equalsIgnoreCase("gif")) {
            return true;
        }
        String original = media.originalUrl() == null ? "" : media.originalUrl().toLowerCase();
        return media.animated() && (
            original.contains("giphy.")
                || original.contains("tenor.")
                || original.contains("klipy.")
                || original.contains(".gif")
                || original.contains("makeagif.")
                || original.contains("gifer.")
        );
    }

    /**
     * Video takes precedence over GIF; plain still images get no badge.
     */
    private static String mediaBadgeLabel(BackendClient.ChatMediaResult media) {
        if (media == null) {
            return null;
        }
        String kind = media.kind();
        if (kind != null && kind.equalsIgnoreCase("video")) {
            return "VIDEO";
        }
        if (media.animated() || (kind != null && kind.equalsIgnoreCase("gif"))) {
            return "GIF";
        }
        return null;
    }

    /**
     * Returns the cached texture or null; the first call for a key starts one download and later
     * calls return null until it lands. Downloading runs on the common pool, while registration
     * and cache updates run on the client thread through minecraft.execute.
     */
    private EmbeddedMediaTexture resolveEmbeddedMedia(BackendClient.ChatMediaResult media) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank() || minecraft == null) {
            return null;
        }

        String mediaKey = mediaCacheKey(media);
        EmbeddedMediaTexture cached = resolvedChatMedia.get(mediaKey);
        if (cached != null) {
            return cached;
        }
        if (failedChatMedia.contains(mediaKey)) {
            return null;
        }
        // Set.add returns false when a download for this key is already running, so no second one
        // starts.
        if (!mediaFetchesInFlight.add(mediaKey)) {
            return null;
        }

        // The texture name is a name-based UUID of the media key with dashes removed: 32 lowercase
        // hex characters, valid in a resource path whatever characters the URL contains.
        String cacheKey = UUID.nameUUIDFromBytes(mediaKey.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        CompletableFuture.supplyAsync(() -> downloadEmbeddedMedia(media)).whenComplete((payload, throwable) -> {
            if (minecraft == null) {
                return;
            }
            minecraft.execute(() -> {
                mediaFetchesInFlight.remove(mediaKey);
                // Download or decode failures are recorded so the layout shows an error box and
                // the media is not requested again.
                if (throwable != null || payload == null) {
                    FriendMod.LOGGER.warn("Failed to download chat media from {}", media.proxyUrl(), throwable);
                    failedChatMedia.add(mediaKey);
                    return;
                }

                EmbeddedMediaTexture texture = registerEmbeddedMedia(cacheKey, payload);
                if (texture == null) {
                    FriendMod.LOGGER.warn("Failed to register chat media from {}", media.proxyUrl());
                    failedChatMedia.add(mediaKey);
                    return;
                }
                resolvedChatMedia.put(mediaKey, texture);
            });
        });
        return null;
    }

    /**
     * Runs off the client thread and sorts the body into video, GIF or still image; any exception
     * yields null, which the caller records as a failure.
     */
    private DecodedMediaPayload downloadEmbeddedMedia(BackendClient.ChatMediaResult media) {
        String proxyUrl = media.proxyUrl();
        boolean looping = isLoopingChatMedia(media);
        try {
            BackendClient.MediaDownload download = backendClient.downloadMedia(proxyUrl);
            String contentType = download.contentType() == null ? "application/octet-stream" : download.contentType().toLowerCase();
            // Treated as video when the content type carries the video marker or the bytes look
            // like a video pack; it is streamed only when the download says so and gives a
            // positive chunk length.
            if (contentType.contains("friendmod-video") || ChatVideoPlayer.isVideoBytes(download.body())) {
                ChatVideoPlayer video = download.stream() && download.chunkMs() > 0
                    ? ChatVideoPlayer.parseStream(download.body(), download.durationMs(), download.chunkMs(), proxyUrl, backendClient)
                    : ChatVideoPlayer.parse(download.body());
                if (video == null) {
                    FriendMod.LOGGER.warn("Rejected chat video pack from {} ({} bytes)", proxyUrl, download.body().length);
                }
                return video == null ? null : DecodedMediaPayload.video(video, looping);
            }
            // GIFs are recognised by content type or by the file signature, so a GIF sent with a
            // generic type still animates.
            if (contentType.startsWith("image/gif") || isGifBytes(download.body())) {
                return decodeGif(download.body());
            }

            BufferedImage image = ImageIO.read(new ByteArrayInputStream(download.body()));
            if (image == null) {
                FriendMod.LOGGER.warn("Chat media from {} was not a readable image ({})", proxyUrl, contentType);
                return null;
            }
            BufferedImage scaled = scaleBufferedImage(image, CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT);
            // A still image becomes one frame with a nominal 100 ms duration; with a single frame,
            // currentFrameTexture returns it without timing.
            return DecodedMediaPayload.images(List.of(scaled), List.of(100), scaled.getWidth(), scaled.getHeight());
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Chat media download failed for {}", proxyUrl, exception);
            return null;
        }
    }

    /**
     * Runs on the client thread and turns a decoded payload into textures. A video gets one
     * identifier that its player attaches to, and looping ones start playing at once. Image
     * payloads register one texture per frame, named with the cache key and frame index.
     */
    private EmbeddedMediaTexture registerEmbeddedMedia(String cacheKey, DecodedMediaPayload payload) {
        try {
            if (payload.video() != null) {
                Identifier textureId = Identifier.fromNamespaceAndPath("friendmod", "chat_media/" + cacheKey + "_video");
                payload.video().attachTexture(minecraft, textureId, cacheKey);
                if (payload.looping()) {
                    payload.video().setLooping(true);
                    payload.video().play(minecraft);
                }
                return new EmbeddedMediaTexture(List.of(textureId), List.of(), payload.width(), payload.height(), payload.video());
            }

            List<Identifier> frameTextures = new ArrayList<>(payload.frames().size());
            for (int index = 0; index < payload.frames().size(); index++) {
                int frameIndex = index;
                Identifier textureId = Identifier.fromNamespaceAndPath("friendmod", "chat_media/" + cacheKey + "_" + frameIndex);
                minecraft.getTextureManager().register(
                    textureId,
                    new DynamicTexture(() -> "friendmod-chat-media-" + cacheKey + "-" + frameIndex, nativeImageFromBuffered(payload.frames().get(frameIndex)))
                );
                frameTextures.add(textureId);
            }

            return new EmbeddedMediaTexture(frameTextures, payload.frameDurationsMs(), payload.width(), payload.height(), null);
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Failed to register chat media {}", cacheKey, exception);
            return null;
        }
    }

    /**
     * Composites frames onto a canvas the size of the first image, applying each frame's disposal
     * method before the next is drawn. Every composed state is copied and scaled to fit 320 by
     * 240. Unreadable frames are skipped; any error or zero usable frames returns null.
     */
    private static DecodedMediaPayload decodeGif(byte[] gifBytes) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(gifBytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                return null;
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false, false);
                int frameCount = reader.getNumImages(true);
                if (frameCount <= 0) {
                    return null;
                }

                int canvasWidth = reader.getWidth(0);
                int canvasHeight = reader.getHeight(0);
                if (canvasWidth <= 0 || canvasHeight <= 0) {
                    return null;
                }

                List<BufferedImage> frames = new ArrayList<>(frameCount);
                List<Integer> delays = new ArrayList<>(frameCount);
                BufferedImage composedFrame = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
                Rectangle previousBounds = null;
                String previousDisposal = "none";
                BufferedImage restoreSnapshot = null;

                for (int index = 0; index < frameCount; index++) {
                    // Apply the previous frame's disposal method before drawing the next one
                    if ("restoreToBackgroundColor".equals(previousDisposal) && previousBounds != null) {
                        Graphics2D graphics = composedFrame.createGraphics();
                        try {
                            graphics.setComposite(AlphaComposite.Clear);
                            graphics.fillRect(previousBounds.x, previousBounds.y, previousBounds.width, previousBounds.height);
                        } finally {
                            graphics.dispose();
                        }
                    } else if ("restoreToPrevious".equals(previousDisposal) && restoreSnapshot != null) {
                        // restoreToPrevious puts back a copy of the canvas as it was before the
                        // previous frame was drawn.
                        composedFrame = copyBufferedImage(restoreSnapshot);
                    }

                    GifFrameMetadata metadata = readGifFrameMetadata(reader, index);
                    if (metadata == null) {
                        // Missing metadata falls back to a full-canvas frame at the origin with no
                        // disposal and a 100 ms delay.
                        metadata = new GifFrameMetadata(0, 0, canvasWidth, canvasHeight, "none", 100);
                    }

                    BufferedImage frame = reader.read(index);
                    if (frame == null) {
                        continue;
                    }

                    // A snapshot is taken before drawing only when this frame asks to be undone
                    // afterwards.
                    restoreSnapshot = "restoreToPrevious".equals(metadata.disposalMethod()) ? copyBufferedImage(composedFrame) : null;
                    Graphics2D graphics = composedFrame.createGraphics();
                    try {
                        graphics.setComposite(AlphaComposite.SrcOver);
                        graphics.drawImage(frame, metadata.left(), metadata.top(), null);
                    } finally {
                        graphics.dispose();
                    }

                    // The canvas keeps changing, so each stored frame is a copy;
                    // scaleBufferedImage returns its input unchanged when it already fits.
                    frames.add(scaleBufferedImage(copyBufferedImage(composedFrame), CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT));
                    // Delays below 50 ms are raised to 50, so a frame declaring 20 ms shows for
                    // 50.
                    delays.add(Math.max(50, metadata.delayMillis()));
                    // The frame's rectangle is clipped to the canvas and kept at least 1 by 1; the
                    // next iteration clears it when this frame's disposal is
                    // restoreToBackgroundColor.
                    previousBounds = new Rectangle(metadata.left(), metadata.top(), Math.max(1, Math.min(frame.getWidth(), canvasWidth - metadata.left())), Math.max(1, Math.min(frame.getHeight(), canvasHeight - metadata.top())));
                    previousDisposal = metadata.disposalMethod();
                }

                if (frames.isEmpty()) {
                    return null;
                }

                BufferedImage firstFrame = frames.get(0);
                return DecodedMediaPayload.images(frames, delays, firstFrame.getWidth(), firstFrame.getHeight());
            } finally {
                reader.dispose();
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads position, size, disposal and delay from the standard GIF image metadata tree; delay is
     * stored in hundredths of a second, so it is multiplied by 10, and the fallback of 10 gives
     * 100 ms. Returns null on any error so the caller uses defaults.
     */
    private static GifFrameMetadata readGifFrameMetadata(ImageReader reader, int frameIndex) {
        try {
            Node root = reader.getImageMetadata(frameIndex).getAsTree("javax_imageio_gif_image_1.0");
            Node descriptor = findChildNode(root, "ImageDescriptor");
            Node graphicControl = findChildNode(root, "GraphicControlExtension");
            int left = parseGifMetadataInt(descriptor, "imageLeftPosition", 0);
            int top = parseGifMetadataInt(descriptor, "imageTopPosition", 0);
            int width = parseGifMetadataInt(descriptor, "imageWidth", reader.getWidth(frameIndex));
            int height = parseGifMetadataInt(descriptor, "imageHeight", reader.getHeight(frameIndex));
            int delayMillis = parseGifMetadataInt(graphicControl, "delayTime", 10) * 10;
            String disposalMethod = parseGifMetadataString(graphicControl, "disposalMethod", "none");
            return new GifFrameMetadata(left, top, width, height, disposalMethod, delayMillis);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Depth-first, pre-order search that also tests the root itself and returns the first node
     * with the given name.
     */
    private static Node findChildNode(Node root, String name) {
        if (root == null) {
            return null;
        }
        if (Objects.equals(root.getNodeName(), name)) {
            return root;
        }
        for (int index = 0; index < root.getChildNodes().getLength(); index++) {
            Node child = root.getChildNodes().item(index);
            Node match = findChildNode(child, name);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Returns the fallback when the node or attribute is missing or the value is not an integer.
     */
    private static int parseGifMetadataInt(Node node, String attributeName, int fallback) {
        String value = parseGifMetadataString(node, attributeName, null);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static String parseGifMetadataString(Node node, String attributeName, String fallback) {
        if (node == null || node.getAttributes() == null) {
            return fallback;
        }
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? fallback : attribute.getNodeValue();
    }

    /**
     * Checks the six-byte GIF signature, accepting both the 87a and 89a variants.
     */
    private static boolean isGifBytes(byte[] bytes) {
        return bytes.length >= 6
            && bytes[0] == 'G'
            && bytes[1] == 'I'
            && bytes[2] == 'F'
            && bytes[3] == '8'
            && (bytes[4] == '7' || bytes[4] == '9')
            && bytes[5] == 'a';
    }

    /**
     * Converts through a PNG round trip; if that fails, it copies each pixel value from getRGB
     * into a new RGBA image.
     */
    private static NativeImage nativeImageFromBuffered(BufferedImage image) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "png", output);
            return NativeImage.read(output.toByteArray());
        } catch (Exception exception) {
            NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    nativeImage.setPixel(x, y, image.getRGB(x, y));
                }
            }
            return nativeImage;
        }
    }

    private static BufferedImage nativeImageToBufferedImage(NativeImage image) {
        BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                buffered.setRGB(x, y, image.getPixel(x, y));
            }
        }
        return buffered;
    }

    /**
     * Scales to fit inside the bounds without enlarging, with 24 pixels as the minimum per side.
     * Example: 640 by 480 into 176 by 132 gives 176 by 132, while 20 by 10 stays at scale 1 and is
     * then raised to 24 by 24.
     */
    private static int[] scaleMedia(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return new int[] { CHAT_MEDIA_PLACEHOLDER_WIDTH, CHAT_MEDIA_PLACEHOLDER_HEIGHT };
        }

        double scale = Math.min((double) maxWidth / sourceWidth, (double) maxHeight / sourceHeight);
        scale = Math.min(scale, 1.0D);
        return new int[] {
            Math.max(24, (int) Math.round(sourceWidth * scale)),
            Math.max(24, (int) Math.round(sourceHeight * scale))
        };
    }

    private static String mediaCacheKey(BackendClient.ChatMediaResult media) {
        String original = media.originalUrl();
        if (original == null || original.isBlank()) {
            return media.proxyUrl();
        }
        return normalizeUrl(original).toLowerCase();
    }

    /**
     * Removes from the text only the URL matching the embedded media's original URL and any URL
     * containing the chat-media path, leaving other links intact. It then collapses runs of spaces
     * or tabs, limits blank lines to one and trims the result.
     */
    private static String stripEmbeddedMediaLink(String message, BackendClient.ChatMediaResult media) {
        if (message == null || message.isBlank()) {
            return message;
        }

        String targetUrl = media == null || media.originalUrl() == null || media.originalUrl().isBlank()
            ? null
            : normalizeUrl(media.originalUrl()).toLowerCase();
        Matcher matcher = LINK_PATTERN.matcher(message);
        StringBuilder sanitized = new StringBuilder();
        int cursor = 0;
        while (matcher.find()) {
            String rawUrl = matcher.group();
            String normalizedUrl = normalizeUrl(rawUrl).toLowerCase();
            // With no media, targetUrl is null and equals never matches, so only chat-media URLs
            // are removed.
            if (!normalizedUrl.equals(targetUrl) && !isFriendModMediaUrl(normalizedUrl)) {
                continue;
            }
            sanitized.append(message, cursor, matcher.start());
            cursor = matcher.end();
        }

        sanitized.append(message.substring(cursor));
        return sanitized.toString()
            .replaceAll("[ \\t]{2,}", " ")
            .replaceAll("\\n{3,}", "\n\n")
            .trim();
    }

    /**
     * Always returns an ARGB image; images already within the bounds are returned without
     * resampling.
     */
    private static BufferedImage scaleBufferedImage(BufferedImage image, int maxWidth, int maxHeight) {
        image = ensureArgbBufferedImage(image);
        if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
            return image;
        }

        int[] scaled = scaleMedia(image.getWidth(), image.getHeight(), maxWidth, maxHeight);
        BufferedImage output = new BufferedImage(scaled[0], scaled[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(image, 0, 0, scaled[0], scaled[1], null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Converts other image types to ARGB with the Src composite, copying pixels including alpha
     * rather than blending them.
     */
    private static BufferedImage ensureArgbBufferedImage(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }

        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * Always produces a new ARGB image, even when the input is already ARGB, so later drawing on
     * either does not affect the other.
     */
    private static BufferedImage copyBufferedImage(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * Accepts only URIs with a scheme and a non-blank host; anything malformed or host-less yields
     * null, which callers treat as not clickable.
     */
    private static URI safeUri(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (uri.getScheme() == null || host == null || host.isBlank()) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static String cleanUrl(String value) {
        String trimmed = value == null ? "" : value.strip();
        while (!trimmed.isEmpty() && ".,);]>\"'".indexOf(trimmed.charAt(trimmed.length() - 1)) >= 0) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return normalizeUrl(trimmed);
    }

    /**
     * Any URL containing the chat-media path is treated as the service's own media link and
     * removed from displayed text.
     */
    private static boolean isFriendModMediaUrl(String value) {
        String normalized = value == null ? "" : value.toLowerCase();
        return normalized.contains("/chat/media/");
    }

    /**
     * Packs tokens into lines no wider than maxWidth: newline tokens force a break, oversized
     * words are split by character, whitespace at a line's start or at a wrap point is dropped.
     * The result always holds at least one line, possibly empty.
     */
    private List<MessageLineLayout> wrapMessageSegments(String message, int maxWidth) {
        List<MessageLineLayout> lines = new ArrayList<>();
        List<RenderedSegment> currentSegments = new ArrayList<>();
        int currentWidth = 0;

        for (MessageToken token : tokenizeMessage(message)) {
            if ("\n".equals(token.text())) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                continue;
            }

            // A word wider than the whole line is broken into chunks; chunks flow onto the current
            // line when they fit and close the line once it is full.
            if (token.width() > maxWidth && !token.whitespace()) {
                for (String chunk : splitToken(token.text(), maxWidth)) {
                    MessageToken splitToken = new MessageToken(chunk, token.uri(), false, font.width(chunk));
                    if (currentWidth > 0 && currentWidth + splitToken.width() > maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                    currentSegments.add(new RenderedSegment(splitToken.text(), splitToken.uri(), currentWidth, splitToken.width()));
                    currentWidth += splitToken.width();
                    if (currentWidth >= maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                }
                continue;
            }

            // Whitespace at the start of a line is dropped so wrapped lines do not begin with
            // spaces.
            if (token.whitespace() && currentSegments.isEmpty()) {
                continue;
            }

            // A token that would overflow starts a new line; if that token is whitespace it is
            // discarded rather than leading the new line.
            if (currentWidth > 0 && currentWidth + token.width() > maxWidth) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                if (token.whitespace()) {
                    continue;
                }
            }

            currentSegments.add(new RenderedSegment(token.text(), token.uri(), currentWidth, token.width()));
            currentWidth += token.width();
        }

        // The last partial line is kept; an empty message still produces one empty line.
        if (!currentSegments.isEmpty() || lines.isEmpty()) {
            lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
        }

        return lines;
    }

    /**
     * Splits text into link tokens and plain tokens. A link keeps its raw text for display and
     * width, but its click target comes from the cleaned URL; if safeUri rejects it, the token has
     * no URI and renders as plain text.
     */
    private List<MessageToken> tokenizeMessage(String message) {
        List<MessageToken> tokens = new ArrayList<>();
        Matcher matcher = LINK_PATTERN.matcher(message);
        int cursor = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                addPlainTokens(tokens, message.substring(cursor, matcher.start()));
            }

            String rawUrl = matcher.group();
            tokens.add(new MessageToken(rawUrl, safeUri(cleanUrl(rawUrl)), false, font.width(rawUrl)));
            cursor = matcher.end();
        }

        if (cursor < message.length()) {
            addPlainTokens(tokens, message.substring(cursor));
        }
        return tokens;
    }

    /**
     * Groups characters into runs of whitespace and non-whitespace, with each newline as its own
     * zero-width token. Example: "hi  there\nx" yields "hi", "  ", "there", newline, "x".
     */
    private void addPlainTokens(List<MessageToken> tokens, String plainText) {
        StringBuilder buffer = new StringBuilder();
        boolean whitespace = false;
        for (int index = 0; index < plainText.length(); index++) {
            char current = plainText.charAt(index);
            if (current == '\n') {
                flushToken(tokens, buffer, whitespace);
                tokens.add(new MessageToken("\n", null, false, 0));
                whitespace = false;
            } else {
                boolean currentWhitespace = Character.isWhitespace(current);
                if (buffer.isEmpty()) {
                    whitespace = currentWhitespace;
                } else if (whitespace != currentWhitespace) {
                    flushToken(tokens, buffer, whitespace);
                    whitespace = currentWhitespace;
                }
                buffer.append(current);
            }
        }
        flushToken(tokens, buffer, whitespace);
    }

    private void flushToken(List<MessageToken> tokens, StringBuilder buffer, boolean whitespace) {
        if (buffer.isEmpty()) {
            return;
        }
        String text = buffer.toString();
        tokens.add(new MessageToken(text, null, whitespace, font.width(text)));
        buffer.setLength(0);
    }

    /**
     * Greedily fills each chunk until adding the next character would exceed maxWidth; each chunk
     * has at least one character, even if that character alone is too wide.
     */
    private List<String> splitToken(String token, int maxWidth) {
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int index = 0; index < token.length(); index++) {
            char currentChar = token.charAt(index);
            if (!current.isEmpty() && font.width(current.toString() + currentChar) > maxWidth) {
                chunks.add(current.toString());
                current.setLength(0);
            }
            current.append(currentChar);
        }
        if (!current.isEmpty()) {
            chunks.add(current.toString());
        }
        return chunks;
    }

    /**
     * Uses the same bounds as the chat backdrop: from 12 pixels right of the divider to 12 from
     * the right edge, and from y 52 to 56 above the bottom.
     */
    private boolean isWithinChatArea(double mouseX, double mouseY) {
        int leftPaneWidth = LEFT_PANE_WIDTH;
        int rightPaneLeft = leftPaneWidth + 16;
        return mouseX >= (rightPaneLeft - 4)
            && mouseX <= (width - 12)
            && mouseY >= 52
            && mouseY <= (height - 56);
    }

    /**
     * Covers the friend rows and scrollbar between friendListTop and friendListBottom, with the
     * bottom edge excluded.
     */
    private boolean isWithinFriendList(double mouseX, double mouseY) {
        return mouseX >= 8
            && mouseX <= LEFT_PANE_WIDTH
            && mouseY >= friendListTop()
            && mouseY < friendListBottom();
    }

    /**
     * When the profile id is unusable but the sender is the local player, the local profile id is
     * used. Without a UUID the generic default skin is returned. Otherwise the UUID's default skin
     * is returned while a single background fetch runs, after which the cached result is used.
     */
    private PlayerSkin resolveSkinTextures(String profileId, String playerName) {
        UUID profileUuid = parseProfileUuid(profileId);
        if (profileUuid == null && minecraft != null && minecraft.getUser() != null && playerName.equalsIgnoreCase(minecraft.getUser().getName())) {
            profileUuid = minecraft.getUser().getProfileId();
        }
        if (profileUuid == null) {
            return DefaultPlayerSkin.getDefaultSkin();
        }
        if (minecraft == null) {
            return DefaultPlayerSkin.get(profileUuid);
        }

        UUID resolvedProfileUuid = profileUuid;
        String cacheKey = resolvedProfileUuid + ":" + playerName.toLowerCase();
        PlayerSkin cached = resolvedSkinTextures.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        if (skinFetchesInFlight.add(cacheKey)) {
            CompletableFuture.supplyAsync(() -> downloadSkinPayload(resolvedProfileUuid)).whenComplete((skinPayload, throwable) -> {
                if (minecraft == null) {
                    return;
                }
                minecraft.execute(() -> {
                    skinFetchesInFlight.remove(cacheKey);
                    // Failed fetches cache the default skin, so a failed key is not requested
                    // again.
                    PlayerSkin resolved = skinPayload != null
                        ? registerDownloadedSkin(cacheKey, resolvedProfileUuid, skinPayload)
                        : DefaultPlayerSkin.get(resolvedProfileUuid);
                    resolvedSkinTextures.put(cacheKey, resolved);
                });
            });
        }

        return DefaultPlayerSkin.get(profileUuid);
    }

    /**
     * A missing profile id is filled from the local player or the selected friend when the sender
     * name matches either; otherwise the original blank or null value is returned.
     */
    private String resolveDisplayedProfileId(String profileId, String senderName, BackendClient.FriendResult selectedFriend) {
        if (profileId != null && !profileId.isBlank()) {
            return profileId;
        }

        String currentPlayerName = currentClientPlayerName();
        if (!currentPlayerName.isBlank() && senderName.equalsIgnoreCase(currentPlayerName)) {
            return currentClientProfileId();
        }
        if (selectedFriend != null && senderName.equalsIgnoreCase(selectedFriend.playerName())) {
            return selectedFriend.playerProfileId();
        }

        return profileId;
    }

    /**
     * Returns the local profile UUID without dashes and in lowercase, the compact form
     * parseProfileUuid accepts, or an empty string when unknown.
     */
    private String currentClientProfileId() {
        if (minecraft != null && minecraft.getUser() != null && minecraft.getUser().getProfileId() != null) {
            return minecraft.getUser().getProfileId().toString().replace("-", "").toLowerCase();
        }
        return "";
    }

    private String currentClientPlayerName() {
        if (minecraft != null && minecraft.getUser() != null && minecraft.getUser().getName() != null) {
            return minecraft.getUser().getName();
        }
        return "";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Unwraps a CompletionException to its cause, maps the action to a label and prefers a
     * three-digit code in the message. Example: "HTTP 404 Not Found" while loading chat gives
     * "Failed to load chat: Error 404"; otherwise the message is joined onto one line and cut to
     * 64 characters.
     */
    private static String formatError(String action, Throwable throwable) {
        Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
            ? throwable.getCause()
            : throwable;
        String message = root.getMessage();
        String actionLabel = switch (action) {
            case "refresh friends" -> "refresh friends list";
            case "load chat" -> "load chat";
            case "send chat" -> "send message";
            case "send invite" -> "send invite";
            case "refresh chat" -> "refresh chat";
            case "unfriend" -> "remove friend";
            default -> action;
        };

        if (message != null) {
            Matcher matcher = HTTP_STATUS_PATTERN.matcher(message);
            if (matcher.find()) {
                return "Failed to " + actionLabel + ": Error " + matcher.group(1);
            }

            String trimmed = trimLine(message.replaceAll("[\\r\\n]+", " ").trim(), 64);
            if (!trimmed.isBlank()) {
                return "Failed to " + actionLabel + ": " + trimmed;
            }
        }

        return "Failed to " + actionLabel + ": Error";
    }

    /**
     * Cuts to maxLength characters including a three-dot suffix. Example: "abcdefghij" with limit
     * 5 gives "ab...".
     */
    private static String trimLine(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    private static String normalizeUrl(String value) {
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return "https://" + value;
    }

    private static String formatPresenceLabel(String status) {
        return switch (normalizeName(status)) {
            case "online" -> "Online";
            case "away" -> "Away";
            case "do_not_disturb" -> "Do Not Disturb";
            default -> "Offline";
        };
    }

    private static int statusColor(String status) {
        return switch (normalizeName(status)) {
            case "online" -> 0xFFA0FFA0;
            case "away" -> 0xFFFFD966;
            case "do_not_disturb" -> 0xFFFF8B8B;
            default -> 0xFFA0A0A0;
        };
    }

    /**
     * Sits below the scaled sidebar title. Example: with a 9-pixel font line height and the
     * presence button shown, the title is at 62 and the list starts at 62 + round(10.8 + 12) = 85.
     */
    private int friendListTop() {
        return sidebarTitleTop() + Math.round(font.lineHeight * SIDEBAR_TITLE_SCALE + 12);
    }

    private int friendListBottom() {
        return height - 80;
    }

    /**
     * At least one row is reported even on a very short window, so the list never shows zero
     * buttons.
     */
    private int friendListVisibleRows() {
        return Math.max(1, (friendListBottom() - friendListTop()) / FRIEND_ROW_HEIGHT);
    }

    /**
     * Example: 30 friends with 5 visible rows gives a maximum offset of 25.
     */
    private int friendScrollMax() {
        return Math.max(0, friends.size() - friendListVisibleRows());
    }

    private void clampFriendScroll() {
        friendScrollOffset = clamp(friendScrollOffset, 0, friendScrollMax());
    }

    /**
     * Rebuilds widgets only when the clamped offset changes; the return value tells the caller to
     * consume the event when the list can scroll at all.
     */
    private boolean setFriendScrollOffset(int offset) {
        int next = clamp(offset, 0, friendScrollMax());
        if (next == friendScrollOffset) {
            return friendScrollMax() > 0;
        }
        friendScrollOffset = next;
        rebuildWidgets();
        return true;
    }

    /**
     * Unlike the chat bar, offset 0 puts the thumb at the top. Example: 30 friends, 5 visible rows
     * and a 135-pixel track give a 22-pixel thumb with 113 pixels of travel; offset 10 places it
     * 45 pixels down.
     */
    private void renderFriendScrollbar(GuiGraphicsExtractor context) {
        int max = friendScrollMax();
        if (max <= 0) {
            friendScrollbarState = null;
            return;
        }

        int trackLeft = LEFT_PANE_WIDTH - 10;
        int trackRight = LEFT_PANE_WIDTH - 4;
        int trackTop = friendListTop();
        int trackBottom = friendListBottom();
        int trackHeight = Math.max(1, trackBottom - trackTop);
        int visibleRows = friendListVisibleRows();
        int thumbHeight = Math.max(18, (int) (((double) visibleRows / Math.max(friends.size(), 1)) * trackHeight));
        int thumbTravel = Math.max(1, trackHeight - thumbHeight);
        int thumbY = trackTop + (int) (((double) friendScrollOffset / max) * thumbTravel);
        friendScrollbarState = new ScrollbarState(trackLeft, trackRight, trackTop, trackBottom, thumbY, thumbY + thumbHeight, thumbHeight, thumbTravel);

        context.fill(trackLeft + 1, trackTop, trackRight - 1, trackBottom, 0x33000000);
        context.fill(trackLeft, thumbY, trackRight, thumbY + thumbHeight, 0x88FFFFFF);
    }

    /**
     * Inverse of the thumb placement, rounded to whole rows. Example: thumb 45 pixels down with
     * 113 of travel and maximum 25 gives about 9.96, so offset 10.
     */
    private void updateFriendScrollFromMouse(double mouseY) {
        if (friendScrollbarState == null || friendScrollMax() <= 0) {
            return;
        }
        int thumbTop = clamp((int) Math.round(mouseY) - friendScrollbarGrabOffset, friendScrollbarState.trackTop(), friendScrollbarState.trackBottom() - friendScrollbarState.thumbHeight());
        double ratio = (double) (thumbTop - friendScrollbarState.trackTop()) / friendScrollbarState.thumbTravel();
        setFriendScrollOffset((int) Math.round(ratio * friendScrollMax()));
    }

    private int sidebarTitleTop() {
        return sidebarControlsBottom() + 8;
    }

    /**
     * Bottom of the sidebar buttons: just Back (10 + 20) from the pause menu, Back plus the
     * presence button (10 + 20 + 4 + 20) otherwise.
     */
    private int sidebarControlsBottom() {
        return isPauseScreenParent() ? 10 + 20 : 10 + 20 + 4 + 20;
    }

    /**
     * A join code takes precedence; a server name is shown only when the option to show friends'
     * servers is on, and otherwise gives a blank line.
     */
    private String selectedFriendActivityLabel(BackendClient.FriendResult friend) {
        if (friend.currentWorldJoinCode() != null) {
            return "Hosting now: " + friend.currentWorldJoinCode();
        }
        if (friend.currentServerName() != null && !friend.currentServerName().isBlank()) {
            return socialManager.showFriendServers() ? "Playing on: " + friend.currentServerName() : "";
        }
        return "Not hosting a world.";
    }

    /**
     * Accepts offset date-times or UTC instants, converts them to the system time zone and formats
     * them; anything unparsable yields an empty string, which hides the label.
     */
    private static String formatChatTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isBlank()) {
            return "";
        }

        try {
            return OffsetDateTime.parse(timestamp)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(CHAT_TIME_FORMATTER);
        } catch (Exception ignored) {
        }

        try {
            return Instant.parse(timestamp)
                .atZone(ZoneId.systemDefault())
                .format(CHAT_TIME_FORMATTER);
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Null or blank primary values fall through to the secondary, which may itself be null.
     */
    private static String firstNonBlank(String primary, String secondary) {
        return primary == null || primary.isBlank() ? secondary : primary;
    }

    /**
     * Invites are possible while hosting an invite session or while connected to a remote server
     * that is not a friend's relay.
     */
    private boolean canSendInvite() {
        return sessionController.activeInvite() != null || currentServerInviteTarget() != null;
    }

    /**
     * Returns null in singleplayer or with no world loaded. It tries the current server entry,
     * then the connection's server data, and finally the connection's loggable address; relay
     * addresses are excluded.
     */
    private ServerInviteTarget currentServerInviteTarget() {
        if (minecraft == null || minecraft.level == null || minecraft.isLocalServer()) {
            return null;
        }

        ServerData server = minecraft.getCurrentServer();
        if (server == null && minecraft.getConnection() != null) {
            server = minecraft.getConnection().getServerData();
        }
        if (server == null || server.ip == null || server.ip.isBlank()) {
            if (minecraft.getConnection() != null) {
                String address = minecraft.getConnection().getConnection().getLoggableAddress(false);
                if (address != null && !address.isBlank() && !isFriendWorldRelay("FriendMod Relay", address)) {
                    return new ServerInviteTarget("Current Server", address);
                }
            }
            return null;
        }
        if (isFriendWorldRelay(server.name, server.ip)) {
            return null;
        }
        String serverName = server.name == null || server.name.isBlank() ? "Current Server" : server.name;
        return new ServerInviteTarget(serverName, server.ip);
    }

    /**
     * A server counts as a friend's relay when named like the relay entry or when its address
     * matches any friend's current world address, compared trimmed and ignoring case.
     */
    private boolean isFriendWorldRelay(String serverName, String serverAddress) {
        if (serverName != null && serverName.equalsIgnoreCase("FriendMod Relay")) {
            return true;
        }
        String normalizedCurrent = normalizeAddressValue(serverAddress);
        if (normalizedCurrent.isBlank()) {
            return false;
        }
        for (BackendClient.FriendResult friend : friends) {
            String friendWorldAddress = normalizeAddressValue(friend.currentWorldAddress());
            if (!friendWorldAddress.isBlank() && friendWorldAddress.equalsIgnoreCase(normalizedCurrent)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeAddressValue(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Removes pending entries whose server id appears in the fetched list; entries without a
     * server id stay until their send completes.
     */
    private void pruneDeliveredPendingMessages(List<BackendClient.ChatMessageResult> messages) {
        pendingOutgoingMessages.removeIf(pending -> pending.serverMessageId() != null &&
            messages.stream().anyMatch(message -> message.messageId().equals(pending.serverMessageId())));
    }

    /**
     * Accepts both dashed and compact forms, rebuilding the 8-4-4-4-12 layout from the 32
     * remaining characters; any other length or non-hex content yields null.
     */
    private static UUID parseProfileUuid(String profileId) {
        if (profileId == null || profileId.isBlank()) {
            return null;
        }
        String compact = profileId.replace("-", "");
        if (compact.length() != 32) {
            return null;
        }
        String dashed = compact.substring(0, 8) + "-" + compact.substring(8, 12) + "-" + compact.substring(12, 16) + "-" + compact.substring(16, 20) + "-" + compact.substring(20);
        try {
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Runs off the client thread: looks up the profile on the platform's public session service,
     * finds the base64 "textures" property, reads the SKIN URL and optional model, then downloads
     * the image. Any non-2xx status, missing field or exception returns null.
     */
    private static DownloadedSkinPayload downloadSkinPayload(UUID profileUuid) {
        try {
            String compactUuid = profileUuid.toString().replace("-", "");
            HttpRequest profileRequest = HttpRequest.newBuilder(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + compactUuid))
                .GET()
                .build();
            HttpResponse<String> profileResponse = SKIN_HTTP_CLIENT.send(profileRequest, HttpResponse.BodyHandlers.ofString());
            if (profileResponse.statusCode() < 200 || profileResponse.statusCode() >= 300) {
                return null;
            }

            JsonObject root = JsonParser.parseString(profileResponse.body()).getAsJsonObject();
            JsonArray properties = root.getAsJsonArray("properties");
            if (properties == null) {
                return null;
            }

            String encodedTextures = null;
            for (int index = 0; index < properties.size(); index++) {
                JsonObject property = properties.get(index).getAsJsonObject();
                if (property.has("name") && "textures".equals(property.get("name").getAsString())) {
                    encodedTextures = property.get("value").getAsString();
                    break;
                }
            }
            if (encodedTextures == null || encodedTextures.isBlank()) {
                return null;
            }

            String decodedTextures = new String(Base64.getDecoder().decode(encodedTextures), StandardCharsets.UTF_8);
            JsonObject texturesRoot = JsonParser.parseString(decodedTextures).getAsJsonObject();
            JsonObject textures = texturesRoot.getAsJsonObject("textures");
            if (textures == null || !textures.has("SKIN")) {
                return null;
            }

            JsonObject skinObject = textures.getAsJsonObject("SKIN");
            String skinUrl = skinObject.get("url").getAsString();
            String modelMetadata = "default";
            if (skinObject.has("metadata")) {
                JsonObject metadata = skinObject.getAsJsonObject("metadata");
                if (metadata != null && metadata.has("model")) {
                    modelMetadata = metadata.get("model").getAsString();
                }
            }

            HttpRequest skinRequest = HttpRequest.newBuilder(URI.create(skinUrl)).GET().build();
            HttpResponse<byte[]> skinResponse = SKIN_HTTP_CLIENT.send(skinRequest, HttpResponse.BodyHandlers.ofByteArray());
            if (skinResponse.statusCode() < 200 || skinResponse.statusCode() >= 300) {
                return null;
            }
            return new DownloadedSkinPayload(skinResponse.body(), PlayerModelType.byLegacyServicesName(modelMetadata));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Registers the skin image as a dynamic texture; the colon in the cache key is replaced
     * because resource paths do not allow it. Any failure returns the UUID's default skin, which
     * the caller caches too.
     */
    private PlayerSkin registerDownloadedSkin(String cacheKey, UUID profileUuid, DownloadedSkinPayload payload) {
        try {
            NativeImage image = NativeImage.read(payload.imageBytes());
            Identifier textureId = Identifier.fromNamespaceAndPath("friendmod", "chat_skin/" + cacheKey.replace(':', '_'));
            minecraft.getTextureManager().register(textureId, new DynamicTexture(() -> "friendmod-chat-skin-" + cacheKey, image));

            ClientAsset.Texture textureAsset = new ClientAsset.Texture() {
                @Override
                public Identifier texturePath() {
                    return textureId;
                }

                @Override
                public Identifier id() {
                    return textureId;
                }
            };

            // The skin has no cape or elytra texture; only the model type from the profile
            // metadata is carried over.
            return PlayerSkin.insecure(textureAsset, null, null, payload.model());
        } catch (Exception exception) {
            return DefaultPlayerSkin.get(profileUuid);
        }
    }

    /**
     * One friend's name paired with that friend's fetched messages; it is the input to sort-key
     * updates.
     */
    private record FriendConversation(String friendName, List<BackendClient.ChatMessageResult> messages) {
    }

    /**
     * Result of a full refresh: the friends already sorted by activity, plus the selected friend's
     * messages from the same batch.
     */
    private record FriendRefreshResult(List<BackendClient.FriendResult> friends, List<BackendClient.ChatMessageResult> selectedChatMessages) {
    }

    /**
     * EMPTY's blank timestamp is smaller than any real one, so friends without a key sort after
     * those with activity.
     */
    private record ConversationSortKey(String latestActivityAt) {
        private static final ConversationSortKey EMPTY = new ConversationSortKey("");
    }

    /**
     * Whitespace tokens may be dropped at line starts and wrap points; link tokens carry a URI and
     * are never marked as whitespace.
     */
    private record MessageToken(String text, URI uri, boolean whitespace, int width) {
    }

    /**
     * xOffset is the segment's distance from the bubble's inner left edge, accumulated as segments
     * are placed on a line.
     */
    private record RenderedSegment(String text, URI uri, int xOffset, int width) {
    }

    private record MessageLineLayout(List<RenderedSegment> segments, int width) {
    }

    /**
     * left and right are screen x positions and height includes padding; renderChatMessages
     * derives each bubble's vertical position while drawing.
     */
    private record MessageBubbleLayout(DisplayedChatMessage message, int left, int right, int height, int bubbleColor, List<MessageLineLayout> lines, ChatMediaLayout media, ChatInviteLayout invite) {
    }

    /**
     * displayHeight includes the video controls row when present, while videoHeight is only the
     * picture area.
     */
    private record ChatMediaLayout(BackendClient.ChatMediaResult media, EmbeddedMediaTexture texture, int displayWidth, int displayHeight, int videoHeight, URI clickUri, boolean failed) {
        private ChatVideoPlayer video() {
            return texture == null ? null : texture.video();
        }
    }

    private record ServerInviteTarget(String name, String address) {
    }

    private record ChatInviteLayout(BackendClient.ChatInviteResult invite, int width, int height) {
    }

    /**
     * Geometry recorded at draw time for hit testing; thumbTravel is at least 1, so drag ratios
     * never divide by zero.
     */
    private record ScrollbarState(int left, int right, int trackTop, int trackBottom, int thumbTop, int thumbBottom, int thumbHeight, int thumbTravel) {
        private boolean containsTrack(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= right && mouseY >= trackTop && mouseY <= trackBottom;
        }

        private boolean containsThumb(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= right && mouseY >= thumbTop && mouseY <= thumbBottom;
        }
    }

    private record LinkHitbox(URI uri, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= (x + width) && mouseY >= y && mouseY <= (y + height);
        }
    }

    private record VideoControlHitbox(ChatVideoPlayer player, boolean seek, int x, int y, int width, int height, int barLeft, int barWidth) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= (x + width) && mouseY >= y && mouseY <= (y + height);
        }

        /**
         * Maps a mouse x to a 0 to 1 position on the bar, clamped at both ends. Example: barLeft
         * 100, width 150, mouse at 175 gives 0.5.
         */
        private double ratio(double mouseX) {
            if (barWidth <= 0) {
                return 0.0D;
            }
            return Math.max(0.0D, Math.min(1.0D, (mouseX - barLeft) / barWidth));
        }
    }

    private record InviteHitbox(String inviteType, String joinCode, String serverName, String serverAddress, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= (x + width) && mouseY >= y && mouseY <= (y + height);
        }
    }

    /**
     * pending starts true and, after the server replies, holds the queued flag; serverMessageId
     * stays null until then, so pruning leaves the entry alone.
     */
    private record PendingOutgoingMessage(String localId, String profileId, String playerName, String friendName, String message, boolean pending, BackendClient.ChatMediaResult media, BackendClient.ChatInviteResult invite, String serverMessageId, String createdAt, String dispatchAt) {
        private PendingOutgoingMessage withServerState(String serverMessageId, BackendClient.ChatMediaResult media, BackendClient.ChatInviteResult invite, boolean queued, String createdAt, String dispatchAt) {
            return new PendingOutgoingMessage(localId, profileId, playerName, friendName, message, queued, media, invite, serverMessageId, createdAt, dispatchAt);
        }

        /**
         * Identity is the local id only, so a server-updated copy still matches the original
         * entry.
         */
        private boolean sameMessage(PendingOutgoingMessage other) {
            return Objects.equals(localId, other.localId);
        }
    }

    private record DisplayedChatMessage(String senderName, String senderProfileId, String message, boolean ownMessage, boolean pending, BackendClient.ChatMediaResult media, BackendClient.ChatInviteResult invite, String timestamp, boolean showHead) {
        /**
         * Two messages share a speaker only if side, normalised name and profile id all match.
         */
        private boolean sameSpeaker(DisplayedChatMessage other) {
            return ownMessage == other.ownMessage
                && normalizeName(senderName).equals(normalizeName(other.senderName))
                && Objects.equals(senderProfileId, other.senderProfileId);
        }

        private DisplayedChatMessage withShowHead(boolean showHead) {
            return new DisplayedChatMessage(senderName, senderProfileId, message, ownMessage, pending, media, invite, timestamp, showHead);
        }
    }

    private record DownloadedSkinPayload(byte[] imageBytes, PlayerModelType model) {
    }

    /**
     * Either image frames with per-frame durations or a video player; the factories keep the
     * unused half empty or null.
     */
    private record DecodedMediaPayload(List<BufferedImage> frames, List<Integer> frameDurationsMs, int width, int height, ChatVideoPlayer video, boolean looping) {
        private static DecodedMediaPayload images(List<BufferedImage> frames, List<Integer> frameDurationsMs, int width, int height) {
            return new DecodedMediaPayload(frames, frameDurationsMs, width, height, null, false);
        }

        private static DecodedMediaPayload video(ChatVideoPlayer video, boolean looping) {
            return new DecodedMediaPayload(List.of(), List.of(), video.width(), video.height(), video, looping);
        }
    }

    private record GifFrameMetadata(int left, int top, int width, int height, String disposalMethod, int delayMillis) {
    }

    private record EmbeddedMediaTexture(List<Identifier> frameTextures, List<Integer> frameDurationsMs, int width, int height, ChatVideoPlayer video) {
        /**
         * Videos supply their own frame. For images, the frame is chosen by wall-clock time modulo
         * the total duration, with 50 ms per frame minimum. Example: durations 100 and 200 total
         * 300; a time of 150 into the cycle selects the second frame.
         */
        private Identifier currentFrameTexture(Minecraft minecraft) {
            if (video != null) {
                return video.currentFrameTexture(minecraft);
            }
            if (frameTextures.isEmpty()) {
                return null;
            }
            if (frameTextures.size() == 1 || frameDurationsMs.isEmpty()) {
                return frameTextures.get(0);
            }

            long totalDuration = 0L;
            for (Integer duration : frameDurationsMs) {
                totalDuration += Math.max(50, duration == null ? 100 : duration);
            }
            if (totalDuration <= 0L) {
                return frameTextures.get(0);
            }

            long position = Util.getMillis() % totalDuration;
            long cursor = 0L;
            for (int index = 0; index < frameTextures.size(); index++) {
                cursor += Math.max(50, frameDurationsMs.get(Math.min(index, frameDurationsMs.size() - 1)));
                if (position < cursor) {
                    return frameTextures.get(index);
                }
            }
            return frameTextures.get(frameTextures.size() - 1);
        }
    }
}
