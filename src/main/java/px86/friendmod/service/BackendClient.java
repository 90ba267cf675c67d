/*
 * Talks to the FriendMod HTTP backend. Each public JSON call goes through send, which resolves the
 * base URL, adds player identity headers when a client is given, and returns a CompletableFuture
 * that completes with the Gson-parsed reply or fails with BackendException. Calls made without a
 * client (news, featured servers, session lookup) carry no identity. downloadMedia is the one
 * blocking call; it returns raw bytes plus stream metadata read from response headers. The records
 * at the end are the shapes Gson fills from the backend's JSON.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class BackendClient {
	/**
	 * Used when the friendmod.backend system property is unset; see baseUrl.
	 */
	private static final String DEFAULT_BACKEND_URL = "http://127.0.0.1:8787";
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
	private static final Duration MEDIA_TIMEOUT = Duration.ofSeconds(20);
	private static final Gson GSON = new Gson();
	/**
	 * One client shared by every request; only the connect step has the 5-second limit, while
	 * whole requests use REQUEST_TIMEOUT or MEDIA_TIMEOUT.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(5))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	/**
	 * Builds the identity sent in request headers. The profile UUID loses its dashes and is
	 * lowercased, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
	 * 123e4567e89b12d3a456426614174000. A missing client, user, name or profile id, or a blank
	 * name, throws IllegalStateException; inside send that becomes a failed future instead.
	 */
	public SessionIdentity requireSessionAuth(Minecraft client) {
		User user = client == null ? null : client.getUser();
		if (user == null || user.getName() == null || user.getName().isBlank() || user.getProfileId() == null) {
			throw new IllegalStateException("Sign in to Minecraft to use FriendMod.");
		}
		return new SessionIdentity(user.getName(), user.getProfileId().toString().replace("-", "").toLowerCase());
	}

	public CompletableFuture<List<NewsResult>> getNews() {
		// A null client makes send skip the identity headers, so this request is anonymous.
		return this.send(null, "GET", "/news", null, new TypeToken<List<NewsResult>>() { }.getType());
	}

	public CompletableFuture<List<FeaturedServerResult>> getFeaturedServers() {
		return this.send(null, "GET", "/servers/featured", null, new TypeToken<List<FeaturedServerResult>>() { }.getType());
	}

	public CompletableFuture<Void> updatePresence(Minecraft client, String status, String serverName, String serverAddress) {
		// Null serverName or serverAddress still go into the map, but Gson's default toJsonTree
		// drops null entries, so the backend sees those keys absent.
		return this.send(client, "POST", "/presence", body("status", status, "serverName", serverName, "serverAddress", serverAddress), Void.class);
	}

	public CompletableFuture<List<FriendResult>> getFriends(Minecraft client) {
		return this.send(client, "GET", "/friends", null, new TypeToken<List<FriendResult>>() { }.getType());
	}

	public CompletableFuture<List<FriendRequestResult>> getFriendRequests(Minecraft client) {
		return this.send(client, "GET", "/friends/requests", null, new TypeToken<List<FriendRequestResult>>() { }.getType());
	}

	public CompletableFuture<FriendRequestResult> sendFriendRequest(Minecraft client, String playerName) {
		return this.send(client, "POST", "/friends/requests", body("playerName", playerName), FriendRequestResult.class);
	}

	public CompletableFuture<Void> respondToFriendRequest(Minecraft client, String requestId, boolean accept) {
		// body() yields an empty object, so the POST sends {} with a JSON content type; accept
		// picks the /accept or /reject endpoint.
		return this.send(client, "POST", "/friends/requests/" + encode(requestId) + (accept ? "/accept" : "/reject"), body(), Void.class);
	}

	public CompletableFuture<Void> unfriend(Minecraft client, String playerName) {
		return this.send(client, "POST", "/friends/remove", body("playerName", playerName), Void.class);
	}

	public CompletableFuture<List<ChatMessageResult>> getChatMessages(Minecraft client, String friendName) {
		// The friend name is percent-encoded as one path segment, so a space becomes %20.
		return this.send(client, "GET", "/chat/" + encode(friendName), null, new TypeToken<List<ChatMessageResult>>() { }.getType());
	}

	public CompletableFuture<ChatMessageResult> sendChatMessage(Minecraft client, String friendName, String message) {
		return this.send(client, "POST", "/chat/" + encode(friendName), body("message", message), ChatMessageResult.class);
	}

	public CompletableFuture<ChatMessageResult> sendWorldInvite(Minecraft client, String friendName, String sessionId) {
		// World and server invites share one endpoint and differ only by the inviteType field.
		return this.send(client, "POST", "/chat/" + encode(friendName) + "/invite", body("inviteType", "world", "sessionId", sessionId), ChatMessageResult.class);
	}

	public CompletableFuture<ChatMessageResult> sendServerInvite(Minecraft client, String friendName, String serverName, String serverAddress) {
		return this.send(client, "POST", "/chat/" + encode(friendName) + "/invite",
			body("inviteType", "server", "serverName", serverName, "serverAddress", serverAddress), ChatMessageResult.class);
	}

	public CompletableFuture<CreateSessionResult> createSession(Minecraft client) {
		return this.send(client, "POST", "/sessions", body(), CreateSessionResult.class);
	}

	public CompletableFuture<SessionStatusResult> heartbeat(Minecraft client, String sessionId, boolean hostConnected) {
		// Built by hand because hostConnected is a boolean and body() only takes strings.
		JsonObject body = new JsonObject();
		body.addProperty("hostConnected", hostConnected);
		return this.send(client, "POST", "/sessions/" + encode(sessionId) + "/heartbeat", body, SessionStatusResult.class);
	}

	public CompletableFuture<Void> closeSession(Minecraft client, String sessionId) {
		return this.send(client, "POST", "/sessions/" + encode(sessionId) + "/close", body(), Void.class);
	}

	public CompletableFuture<SessionLookupResult> lookupSession(String joinCode) {
		// Needs no signed-in player: the join code alone resolves to a session.
		return this.send(null, "GET", "/sessions/code/" + encode(joinCode), null, SessionLookupResult.class);
	}

	public CompletableFuture<JoinSessionResult> joinSession(Minecraft client, String sessionId) {
		return this.send(client, "POST", "/sessions/" + encode(sessionId) + "/join", body(), JoinSessionResult.class);
	}

	public CompletableFuture<RelayTokenResult> requestRelayToken(Minecraft client, String sessionId) {
		return this.send(client, "POST", "/sessions/" + encode(sessionId) + "/relay-token", body(), RelayTokenResult.class);
	}

	/**
	 * Blocks the calling thread, unlike the JSON calls, and allows 20 seconds.
	 */
	public MediaDownload downloadMedia(String url) throws IOException, InterruptedException {
		return this.downloadMedia(url, MEDIA_TIMEOUT);
	}

	/**
	 * Fetches any absolute URL, not only the backend base. A non-2xx status raises IOException
	 * carrying failureMessage's text. Absent stream, chunk and duration headers fall back to
	 * false, 0 and 0.
	 */
	public MediaDownload downloadMedia(String url, Duration timeout) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET().build();
		HttpResponse<byte[]> response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new IOException(failureMessage(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8)));
		}
		return new MediaDownload(
			response.body(),
			response.headers().firstValue("Content-Type").orElse(null),
			Boolean.parseBoolean(response.headers().firstValue("X-FriendMod-Stream").orElse("false")),
			(int) response.headers().firstValueAsLong("X-FriendMod-Chunk-Ms").orElse(0L),
			(int) response.headers().firstValueAsLong("X-FriendMod-Duration-Ms").orElse(0L)
		);
	}

	/**
	 * Setup errors such as a malformed base URL or a missing sign-in become a failed future rather
	 * than a throw, so callers only handle future failure. In handle, a transport failure becomes
	 * a generic BackendException, a non-2xx status a BackendException with failureMessage's text,
	 * and otherwise the body is parsed into resultType. Exceptions thrown inside handle complete
	 * the returned future exceptionally, wrapped in CompletionException.
	 */
	private <T> CompletableFuture<T> send(Minecraft client, String method, String path, JsonObject body, Type resultType) {
		HttpRequest.Builder request;
		try {
			// URI.create throws IllegalArgumentException on a bad base URL; the catch below
			// handles it together with sign-in failures.
			request = HttpRequest.newBuilder(URI.create(baseUrl() + path)).timeout(REQUEST_TIMEOUT).header("Accept", "application/json");
			if (client != null) {
				SessionIdentity identity = this.requireSessionAuth(client);
				request.header("X-FriendMod-Player", identity.playerName()).header("X-FriendMod-Profile", identity.profileId());
			}
		} catch (RuntimeException exception) {
			return CompletableFuture.failedFuture(exception);
		}
		// Content-Type is set only when there is a body; GET calls send none.
		if (body != null) {
			request.header("Content-Type", "application/json");
		}
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
		return this.httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).handle((response, throwable) -> {
			if (throwable != null) {
				// Every network failure, timeouts included, reaches callers as this single
				// message.
				throw new BackendException("Can't reach the FriendMod backend.");
			}
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new BackendException(failureMessage(response.statusCode(), response.body()));
			}
			// Void calls skip parsing, so an empty success body is fine for them; a body that does
			// not fit resultType fails the future with Gson's exception.
			return resultType == Void.class ? null : GSON.<T>fromJson(response.body(), resultType);
		});
	}

	/**
	 * Reads the error field from a JSON error body; a non-JSON or non-object body, or a non-string
	 * error, leaves reason empty. Example: 404 with {"error":"Unknown session"} gives "Backend
	 * answered 404: Unknown session", while 500 with an HTML page gives "Backend answered 500".
	 */
	private static String failureMessage(int statusCode, String body) {
		String reason = "";
		try {
			JsonObject error = JsonParser.parseString(body).getAsJsonObject();
			reason = error.has("error") ? error.get("error").getAsString() : "";
		} catch (RuntimeException ignored) {
		}
		return reason.isBlank() ? "Backend answered " + statusCode : "Backend answered " + statusCode + ": " + reason;
	}

	private static String baseUrl() {
		String url = System.getProperty("friendmod.backend", DEFAULT_BACKEND_URL);
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * URLEncoder does form encoding and turns spaces into +; switching to %20 fits a path segment,
	 * e.g. "Steve Two" becomes Steve%20Two. A literal + was already encoded as %2B, so the replace
	 * leaves it alone. Null encodes as an empty segment.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Pairs arguments as key, value, key, value into an insertion-ordered map. An odd trailing key
	 * is ignored and no arguments give {}, e.g. body("a", "1", "b") yields {"a":"1"}.
	 */
	private static JsonObject body(String... keysAndValues) {
		Map<String, String> values = new LinkedHashMap<>();
		for (int index = 0; index + 1 < keysAndValues.length; index += 2) {
			values.put(keysAndValues[index], keysAndValues[index + 1]);
		}
		return GSON.toJsonTree(values).getAsJsonObject();
	}

	/**
	 * Being unchecked lets it be thrown inside the handle lambda, which cannot throw checked
	 * exceptions.
	 */
	public static final class BackendException extends RuntimeException {
		public BackendException(String message) {
			super(message);
		}
	}

	/**
	 * profileId is the dashless lowercase UUID string built by requireSessionAuth.
	 */
	public record SessionIdentity(String playerName, String profileId) {
	}

	public record NewsResult(String id, String version, String since, List<String> lines) {
	}

	public record FeaturedServerResult(String name, String address) {
	}

	public record FriendResult(
		String playerName,
		String playerProfileId,
		String status,
		String currentWorldJoinCode,
		String currentWorldSessionId,
		String currentWorldAddress,
		String currentWorldHost,
		String currentServerName,
		String currentServerAddress
	) {
	}

	public record FriendRequestResult(String requestId, String fromPlayerName) {
	}

	public record ChatMessageResult(
		String messageId,
		String fromPlayerName,
		String fromPlayerProfileId,
		String toPlayerName,
		String message,
		ChatMediaResult media,
		ChatInviteResult invite,
		boolean queued,
		String createdAt,
		String dispatchAt
	) {
	}

	public record ChatMediaResult(String proxyUrl, String originalUrl, String kind, boolean animated) {
	}

	public record ChatInviteResult(String inviteType, String joinCode, String hostPlayerName, String serverName, String serverAddress) {
	}

	/**
	 * relayPort and queuePosition are boxed, so they stay null when the backend omits them, while
	 * hostConnected defaults to false.
	 */
	public record CreateSessionResult(
		String sessionId,
		String joinCode,
		String status,
		String relayHost,
		Integer relayPort,
		Integer queuePosition,
		boolean hostConnected
	) {
	}

	public record SessionStatusResult(
		String sessionId,
		String status,
		String relayHost,
		Integer relayPort,
		Integer queuePosition,
		boolean hostConnected
	) {
	}

	public record SessionLookupResult(String sessionId, boolean hostConnected, String hostPlayerName) {
	}

	public record JoinSessionResult(String relayHost, Integer relayPort, String guestToken, String hostPlayerName) {
	}

	public record RelayTokenResult(String relayHost, Integer relayPort, String token) {
	}

	/**
	 * chunkMs and durationMs are 0 when their headers are absent; stream is true only when its
	 * header reads true, in any letter case.
	 */
	public record MediaDownload(byte[] body, String contentType, boolean stream, int chunkMs, int durationMs) {
	}
}
