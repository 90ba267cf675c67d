/*
 * Holds the one current voice relay session for a hosted world. activate and update both replace
 * it, and deactivate clears it only when given the same session id. A session is ready once it has
 * a client, a non-blank id and host, and a port.
 */
package px86.friendmod.service;

import net.minecraft.client.Minecraft;

public final class VoiceRelayController {
	private final BackendClient backendClient;
	private volatile HostedVoiceSession activeSession;

	public VoiceRelayController(BackendClient backendClient) {
		this.backendClient = backendClient;
	}

	public void activate(Minecraft client, String sessionId, String relayHost, Integer relayPort) {
		this.activeSession = new HostedVoiceSession(client, sessionId, relayHost, relayPort);
	}

	public void update(Minecraft client, String sessionId, String relayHost, Integer relayPort) {
		this.activeSession = new HostedVoiceSession(client, sessionId, relayHost, relayPort);
	}

	public void deactivate(String sessionId) {
		HostedVoiceSession current = this.activeSession;
		// Other ids are ignored, so a late stop of an old session cannot clear a newer one.
		if (current != null && current.sessionId().equals(sessionId)) {
			this.activeSession = null;
		}
	}

	public HostedVoiceSession activeSession() {
		return this.activeSession;
	}

	public BackendClient.RelayTokenResult requestRelayToken(HostedVoiceSession session) {
		// join blocks the caller until the backend replies, and a failure comes out as an
		// unchecked exception.
		return this.backendClient.requestRelayToken(session.client(), session.sessionId()).join();
	}

	public record HostedVoiceSession(
		Minecraft client,
		String sessionId,
		String relayHost,
		Integer relayPort
	) {
		public boolean isReady() {
			return this.client != null
				&& this.sessionId != null
				&& !this.sessionId.isBlank()
				&& this.relayHost != null
				&& !this.relayHost.isBlank()
				&& this.relayPort != null;
		}

		public String relayAddress() {
			if (!this.isReady()) {
				return null;
			}
			return this.relayHost + ":" + this.relayPort;
		}
	}
}
