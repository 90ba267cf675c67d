/*
 * Builds one shared instance of each service when the class is first loaded and hands the same
 * objects to every caller through static getters. The social, world-session and voice-relay
 * services all receive this single backend client, so any state it holds is common to them.
 */
package px86.friendmod.service;

public final class FriendModServices {
    /**
     * Static fields initialise top to bottom, so this must stay above the fields that take it, or
     * they would receive null.
     */
    private static final BackendClient BACKEND_CLIENT = new BackendClient();
    private static final SocialManager SOCIAL_MANAGER = new SocialManager(BACKEND_CLIENT);
    private static final WorldSessionController WORLD_SESSION_CONTROLLER = new WorldSessionController(BACKEND_CLIENT);
    private static final VoiceRelayController VOICE_RELAY_CONTROLLER = new VoiceRelayController(BACKEND_CLIENT);
    private static final GeyserLanController GEYSER_LAN_CONTROLLER = new GeyserLanController();

    private FriendModServices() {
    }

    public static BackendClient backendClient() {
        return BACKEND_CLIENT;
    }

    public static SocialManager socialManager() {
        return SOCIAL_MANAGER;
    }

    public static WorldSessionController worldSessionController() {
        return WORLD_SESSION_CONTROLLER;
    }

    public static VoiceRelayController voiceRelayController() {
        return VOICE_RELAY_CONTROLLER;
    }

    public static GeyserLanController geyserLanController() {
        return GEYSER_LAN_CONTROLLER;
    }
}
