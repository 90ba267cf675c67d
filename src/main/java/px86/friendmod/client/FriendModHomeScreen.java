/*
 * Shows a menu with buttons for presence, world hosting, Bedrock LAN, the friends list and
 * closing, stacked in one 180-pixel column near the screen centre. The buttons are rebuilt from
 * scratch on init, after a presence change and when the Bedrock LAN controller calls back, so
 * their labels match the current state. Callbacks from hosting and Bedrock LAN store status text
 * and the join code in fields that extractRenderState draws below the buttons. When the parent is
 * the pause screen, the presence button is left out and the other buttons move up by one 26-pixel
 * step.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.GeyserLanController;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

public final class FriendModHomeScreen extends Screen {
    private final Screen parent;
    /**
     * Each service is looked up once, when the screen is constructed.
     */
    private final WorldSessionController sessionController = FriendModServices.worldSessionController();
    private final GeyserLanController geyserLanController = FriendModServices.geyserLanController();
    private final SocialManager socialManager = FriendModServices.socialManager();

    private String statusMessage = "Ready";
    private String hostedJoinCode = "";
    private Button hostWorldButton;
    private Button bedrockLanButton;
    private Button presenceButton;

    public FriendModHomeScreen() {
        this(null);
    }

    public FriendModHomeScreen(Screen parent) {
        super(Component.literal("Friends"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        this.rebuildButtons();
    }

    /**
     * Clearing the widgets first keeps repeated rebuilds from stacking duplicate buttons. Each
     * button is 20 pixels tall, so vertical offsets step by 26 to leave a 6-pixel gap.
     */
    private void rebuildButtons() {
        this.clearWidgets();
        int panelTop = this.height / 2 - 40;
        int panelLeft = this.width / 2 - 90;

        if (!this.isPauseScreenParent()) {
            this.presenceButton = this.addRenderableWidget(Button.builder(
                this.socialManager.presenceButtonLabel(),
                button -> this.cyclePresenceMode()
            ).bounds(panelLeft, panelTop, 180, 20).build());
        } else {
            this.presenceButton = null;
        }

        this.hostWorldButton = this.addRenderableWidget(Button.builder(
            Component.translatable("text.friendmod.host"),
            button -> this.sessionController.beginHostFlow(this.minecraft, this::updateStatus, this::updateHostedJoinCode)
        ).bounds(panelLeft, panelTop + (this.presenceButton == null ? 0 : 26), 180, 20).build());

        this.bedrockLanButton = this.addRenderableWidget(Button.builder(
            this.bedrockLanLabel(),
            button -> this.geyserLanController.toggleBedrockLan(this.minecraft, this, this::updateStatus, this::rebuildButtons)
        ).bounds(panelLeft, panelTop + (this.presenceButton == null ? 26 : 52), 180, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.literal("Friends"),
            button -> MinecraftCompat.setScreen(this.minecraft, new FriendModSocialScreen(this))
        ).bounds(panelLeft, panelTop + (this.presenceButton == null ? 52 : 78), 180, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.translatable("text.friendmod.close"),
            button -> this.onClose()
        ).bounds(panelLeft, panelTop + (this.presenceButton == null ? 78 : 104), 180, 20).build());

        // Hosting and Bedrock LAN are enabled only while the client reports a local server.
        this.hostWorldButton.active = this.minecraft != null && this.minecraft.isLocalServer();
        this.bedrockLanButton.active = this.minecraft != null && this.minecraft.isLocalServer();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Drawing the background before super keeps the widgets on top of it.
        this.extractTransparentBackground(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        int contentTop = this.height / 2 - 40;
        if (!this.hostedJoinCode.isBlank()) {
            context.centeredText(this.font, Component.literal("Share Code: " + this.hostedJoinCode), this.width / 2, contentTop + 138, 0xFFFFD966);
            context.centeredText(this.font, Component.literal("Copied to clipboard"), this.width / 2, contentTop + 152, 0xFFA0FFA0);
        }
        Integer bedrockPort = this.geyserLanController.activeBedrockPort();
        if (bedrockPort != null) {
            context.centeredText(this.font, Component.literal("Bedrock Port: " + bedrockPort), this.width / 2, contentTop + 166, 0xFF9FD7FF);
        }
        // The status line moves down from 174 to 180 while a Bedrock port is shown, so it stays 14
        // pixels below the port line at 166.
        context.centeredText(this.font, Component.literal(this.statusMessage), this.width / 2, contentTop + (bedrockPort == null ? 174 : 180), 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means opening this screen does not pause the game.
        return false;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen when there is one; otherwise the default close applies.
        if (this.minecraft != null && this.parent != null) {
            MinecraftCompat.setScreen(this.minecraft, this.parent);
            return;
        }
        super.onClose();
    }

    private void updateStatus(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    private void updateHostedJoinCode(String hostedJoinCode) {
        // Null becomes an empty string, so the isBlank check in extractRenderState never sees
        // null.
        this.hostedJoinCode = hostedJoinCode == null ? "" : hostedJoinCode;
    }

    private void cyclePresenceMode() {
        // The status shows the new mode returned by the cycle, and the rebuild refreshes the
        // presence button label.
        this.updateStatus("Status set to " + this.socialManager.cyclePresenceMode() + ".");
        this.rebuildButtons();
    }

    private boolean isPauseScreenParent() {
        return this.parent instanceof PauseScreen;
    }

    private Component bedrockLanLabel() {
        if (this.geyserLanController.isStarting()) {
            return Component.literal("Starting Bedrock LAN...");
        }
        if (this.geyserLanController.isRunning()) {
            return Component.literal("Close Bedrock LAN");
        }
        return Component.literal("Open to Bedrock LAN");
    }
}
