// Stand-in for the FriendMod backend (the real one can't be had): the HTTP API and the TCP relay that
// px86.friendmod.service.BackendClient and RelayStreamBridge talk to, in memory, on loopback only.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FriendModBackend {
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Pattern URL = Pattern.compile("https?://\\S+");
	// Fixed-width instants, so that they sort as text the way the mod compares them
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final Set<String> STATUSES = Set.of("online", "away", "do_not_disturb");
	private static final Set<String> OPTIONS = Set.of("--port", "--relay-port", "--relay-host", "--news", "--featured",
		"--presence-timeout-ms", "--session-timeout-ms", "--chunk-ms");
	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String relayHost;
	private final long presenceTimeout;
	private final long sessionTimeout;
	private final int chunkMs;
	private final JsonArray news;
	private final JsonArray featured;
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Request> requests = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> chats = new HashMap<>();
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	private final Map<String, Media> media = new ConcurrentHashMap<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "backend-session-sweeper");
		thread.setDaemon(true);
		return thread;
	});
	private final Relay relay;
	private final HttpServer http;
	private final String base;

	public static void main(String[] args) throws IOException {
		FriendModBackend backend = start(args);
		System.out.println("FriendMod backend listening on " + backend.baseUrl() + ", relay port " + backend.relayPort());
	}

	public static FriendModBackend start(String... args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i < args.length; i += 2) {
			if (!OPTIONS.contains(args[i]) || i + 1 == args.length) {
				throw new IllegalArgumentException("Bad option " + args[i] + "; known: " + OPTIONS + ", each with a value");
			}
			options.put(args[i], args[i + 1]);
		}
		return new FriendModBackend(options);
	}

	private FriendModBackend(Map<String, String> o) throws IOException {
		relayHost = o.getOrDefault("--relay-host", "127.0.0.1");
		presenceTimeout = Long.parseLong(o.getOrDefault("--presence-timeout-ms", "20000"));
		sessionTimeout = Long.parseLong(o.getOrDefault("--session-timeout-ms", "30000"));
		chunkMs = Integer.parseInt(o.getOrDefault("--chunk-ms", "3000"));
		news = load(o.get("--news"));
		featured = load(o.get("--featured"));
		relay = new Relay(this, Integer.parseInt(o.getOrDefault("--relay-port", "8788")));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(o.getOrDefault("--port", "8787"))), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		sweeper.scheduleAtFixedRate(this::sweep, 1, 1, TimeUnit.SECONDS);
	}

	public String baseUrl() {
		return base;
	}

	public int relayPort() {
		return relay.port();
	}

	public void close() {
		http.stop(0);
		pool.shutdownNow();
		sweeper.shutdownNow();
		relay.close();
		synchronized (this) {
			sessions.values().removeIf(FriendModBackend::closeTunnels);
		}
	}

	private static JsonArray load(String file) throws IOException {
		return file == null ? new JsonArray() : JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonArray();
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		try {
			String[] p = (ex.getRequestMethod() + ex.getRequestURI().getPath()).split("/");
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (m(p, "GET", "chat", "media", "*") || m(p, "GET", "chat", "media", "*", "chunk")) {
				out = media(p, ex);
			} else {
				JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
				// The fetch runs outside the lock; its Media is kept only if the message is accepted
				Media fetched = m(p, "POST", "chat", "*") ? fetchFirstUrl(str(body, "message")) : null;
				Object result;
				synchronized (this) {
					result = route(p, ex, body, fetched);
				}
				out = json(ex, result);
			}
		} catch (Fail fail) {
			status = fail.status;
			out = json(ex, obj("error", fail.getMessage()));
		} catch (RuntimeException e) {
			status = 400;
			out = json(ex, obj("error", "Bad request: " + e));
		}
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream body = ex.getResponseBody()) {
			body.write(out);
		}
	}

	private static byte[] json(HttpExchange ex, Object value) {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
	}

	private byte[] media(String[] p, HttpExchange ex) {
		Media md = media.get(p[3]);
		if (md == null || p.length == 5 && md.video() == null) {
			throw new Fail(404, "No such video or media.");
		}
		if (p.length == 5) {
			String query = ex.getRequestURI().getQuery();
			int start = Integer.parseInt(query == null ? "" : query.replaceFirst("^(.*&)?start_ms=([^&]*).*$", "$2"));
			if (start < 0 || start >= md.video().durationMs()) {
				throw new Fail(400, "start_ms " + start + " is outside the video (0 to " + md.video().durationMs() + " ms).");
			}
			ex.getResponseHeaders().set("Content-Type", Media.VIDEO_TYPE);
			return md.video().chunk(start, chunkMs);
		}
		ex.getResponseHeaders().set("Content-Type", md.type());
		if (md.video() == null || md.video().durationMs() <= chunkMs) {
			return md.bytes();
		}
		ex.getResponseHeaders().set("X-FriendMod-Stream", "true");
		ex.getResponseHeaders().set("X-FriendMod-Chunk-Ms", String.valueOf(chunkMs));
		ex.getResponseHeaders().set("X-FriendMod-Duration-Ms", String.valueOf(md.video().durationMs()));
		return md.video().chunk(0, chunkMs);
	}

	private static Media fetchFirstUrl(String message) {
		Matcher matcher = URL.matcher(message == null ? "" : message);
		return matcher.find() ? Media.fetch(matcher.group()) : null;
	}

	private Object route(String[] p, HttpExchange ex, JsonObject b, Media fetched) {
		if (m(p, "GET", "news")) {
			return news;
		}
		if (m(p, "GET", "servers", "featured")) {
			return featured;
		}
		if (m(p, "GET", "sessions", "code", "*")) {
			Session s = byCode(p[3]);
			if (s == null) {
				throw new Fail(404, "No world with that code.");
			}
			return obj("sessionId", s.id, "hostConnected", s.hostConnected, "hostPlayerName", s.host.name);
		}
		Player me = identify(ex);
		if (m(p, "POST", "presence")) {
			String status = str(b, "status");
			if (!STATUSES.contains(status)) {
				throw new Fail(400, "Status must be one of " + STATUSES + ".");
			}
			me.status = status;
			me.serverName = str(b, "serverName");
			me.serverAddress = str(b, "serverAddress");
			me.seen = System.currentTimeMillis();
			return obj();
		}
		if (m(p, "GET", "friends")) {
			return me.friends.stream().sorted(Comparator.comparing(f -> f.key)).map(this::friendResult).toList();
		}
		if (m(p, "GET", "friends", "requests")) {
			return requests.values().stream().filter(r -> r.to == me).map(FriendModBackend::requestResult).toList();
		}
		if (m(p, "POST", "friends", "requests")) {
			String name = str(b, "playerName");
			if (name == null || name.isBlank()) {
				throw new Fail(400, "Enter a player name.");
			}
			Player to = players.get(key(name));
			if (to == null) {
				throw new Fail(404, "No player named " + name.trim() + ".");
			}
			if (to == me) {
				throw new Fail(400, "You can't add yourself.");
			}
			if (me.friends.contains(to)) {
				throw new Fail(409, "You are already friends with " + to.name + ".");
			}
			if (requests.values().stream().anyMatch(r -> r.from == me && r.to == to || r.from == to && r.to == me)) {
				throw new Fail(409, "A friend request between you and " + to.name + " is already pending.");
			}
			Request request = new Request(UUID.randomUUID().toString(), me, to);
			requests.put(request.id, request);
			return requestResult(request);
		}
		if (m(p, "POST", "friends", "requests", "*", "accept") || m(p, "POST", "friends", "requests", "*", "reject")) {
			Request request = requests.get(p[3]);
			if (request == null || request.to != me) {
				throw new Fail(404, "No such friend request.");
			}
			requests.remove(request.id);
			if (p[4].equals("accept")) {
				request.from.friends.add(me);
				me.friends.add(request.from);
			}
			return obj();
		}
		if (m(p, "POST", "friends", "remove")) {
			String name = str(b, "playerName");
			Player friend = players.get(key(name == null ? "" : name));
			if (friend == null || !me.friends.remove(friend)) {
				throw new Fail(404, "You are not friends with " + name + ".");
			}
			friend.friends.remove(me);
			return obj();
		}
		if (m(p, "GET", "chat", "*")) {
			return chats.getOrDefault(conversation(me, friend(me, p[2])), List.of());
		}
		if (m(p, "POST", "chat", "*")) {
			String message = str(b, "message");
			if (message == null || message.isBlank()) {
				throw new Fail(400, "Enter a message.");
			}
			Player friend = friend(me, p[2]);
			Map<String, Object> mediaResult = null;
			if (fetched != null) {
				String id = UUID.randomUUID().toString();
				media.put(id, fetched);
				mediaResult = obj("proxyUrl", base + "/chat/media/" + id, "originalUrl", fetched.url(), "kind", fetched.kind(),
					"animated", fetched.kind().equals("gif"));
			}
			return post(me, friend, message, mediaResult, null);
		}
		if (m(p, "POST", "chat", "*", "invite")) {
			Player friend = friend(me, p[2]);
			String type = str(b, "inviteType");
			Map<String, Object> invite;
			if ("world".equals(type)) {
				Session s = sessions.get(str(b, "sessionId"));
				if (s == null || s.host != me) {
					throw new Fail(404, "That world is not open.");
				}
				invite = obj("inviteType", type, "joinCode", s.code, "hostPlayerName", me.name, "serverName", null, "serverAddress", null);
			} else if ("server".equals(type)) {
				String address = str(b, "serverAddress");
				if (address == null || address.isBlank()) {
					throw new Fail(400, "Enter a server address.");
				}
				invite = obj("inviteType", type, "joinCode", null, "hostPlayerName", null, "serverName", str(b, "serverName"), "serverAddress", address);
			} else {
				throw new Fail(400, "inviteType must be world or server.");
			}
			return post(me, friend, "", null, invite);
		}
		if (m(p, "POST", "sessions")) {
			sessions.values().removeIf(s -> s.host == me && closeTunnels(s));
			String code;
			do {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < 6; i++) {
					builder.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
				}
				code = builder.toString();
			} while (byCode(code) != null);
			Session s = new Session(UUID.randomUUID().toString(), code, me);
			s.beat = System.currentTimeMillis();
			sessions.put(s.id, s);
			return obj("sessionId", s.id, "joinCode", s.code, "status", "open", "relayHost", relayHost, "relayPort", relayPort(),
				"queuePosition", null, "hostConnected", false);
		}
		if (m(p, "POST", "sessions", "*", "heartbeat")) {
			Session s = session(p[2], me);
			s.hostConnected = b.has("hostConnected") && b.get("hostConnected").getAsBoolean();
			s.beat = System.currentTimeMillis();
			return obj("sessionId", s.id, "status", "open", "relayHost", relayHost, "relayPort", relayPort(), "queuePosition", null,
				"hostConnected", s.hostConnected);
		}
		if (m(p, "POST", "sessions", "*", "close")) {
			closeTunnels(sessions.remove(session(p[2], me).id));
			return obj();
		}
		if (m(p, "POST", "sessions", "*", "join")) {
			Session s = session(p[2], null);
			String token = UUID.randomUUID().toString();
			s.guestTokens.add(token);
			return obj("relayHost", relayHost, "relayPort", relayPort(), "guestToken", token, "hostPlayerName", s.host.name);
		}
		if (m(p, "POST", "sessions", "*", "relay-token")) {
			Session s = session(p[2], me);
			String token = UUID.randomUUID().toString();
			s.relayTokens.add(token);
			return obj("relayHost", relayHost, "relayPort", relayPort(), "token", token);
		}
		throw new Fail(404, "No such endpoint: " + String.join("/", p));
	}

	private Player identify(HttpExchange ex) {
		String name = ex.getRequestHeaders().getFirst("X-FriendMod-Player");
		String profile = ex.getRequestHeaders().getFirst("X-FriendMod-Profile");
		if (name == null || name.isBlank() || profile == null || profile.isBlank()) {
			throw new Fail(401, "Send X-FriendMod-Player and X-FriendMod-Profile.");
		}
		return players.computeIfAbsent(key(name), k -> new Player(name.trim(), k, profile.trim()));
	}

	private Player friend(Player me, String name) {
		Player friend = players.get(key(name));
		if (friend == null || !me.friends.contains(friend)) {
			throw new Fail(403, "You are not friends with " + name + ".");
		}
		return friend;
	}

	private Map<String, Object> friendResult(Player f) {
		boolean online = System.currentTimeMillis() - f.seen <= presenceTimeout;
		Session s = online ? sessions.values().stream().filter(x -> x.host == f).findFirst().orElse(null) : null;
		return obj("playerName", f.name, "playerProfileId", f.profile, "status", online ? f.status : "offline",
			"currentWorldJoinCode", s == null ? null : s.code,
			"currentWorldSessionId", s == null ? null : s.id,
			"currentWorldAddress", s == null ? null : relayHost + ":" + relayPort(),
			"currentWorldHost", s == null ? null : f.name,
			"currentServerName", online ? f.serverName : null,
			"currentServerAddress", online ? f.serverAddress : null);
	}

	private static Map<String, Object> requestResult(Request r) {
		return obj("requestId", r.id, "fromPlayerName", r.from.name);
	}

	private Map<String, Object> post(Player from, Player to, String message, Map<String, Object> mediaResult, Map<String, Object> invite) {
		Map<String, Object> result = obj("messageId", UUID.randomUUID().toString(), "fromPlayerName", from.name,
			"fromPlayerProfileId", from.profile, "toPlayerName", to.name, "message", message, "media", mediaResult,
			"invite", invite, "queued", false, "createdAt", TIMESTAMP.format(Instant.now()), "dispatchAt", null);
		chats.computeIfAbsent(conversation(from, to), k -> new ArrayList<>()).add(result);
		return result;
	}

	private static String conversation(Player a, Player b) {
		return a.key.compareTo(b.key) < 0 ? a.key + "/" + b.key : b.key + "/" + a.key;
	}

	private Session byCode(String code) {
		return sessions.values().stream().filter(s -> s.code.equals(code)).findFirst().orElse(null);
	}

	/** The open session with that id (404 otherwise); with a host given, 403 unless it is theirs. */
	private Session session(String id, Player host) {
		Session s = sessions.get(id);
		if (s == null) {
			throw new Fail(404, "That world is closed.");
		}
		if (host != null && s.host != host) {
			throw new Fail(403, "Only the host can do that.");
		}
		return s;
	}

	/** For the relay: uses up a token; a host connection joins its session's queue. Null: no such token. */
	synchronized Session claim(String role, String token, Socket socket) {
		for (Session s : sessions.values()) {
			if (role.equals("host") && s.relayTokens.remove(token)) {
				s.tunnels.add(socket);
				return s;
			}
			if (role.equals("guest") && s.guestTokens.remove(token)) {
				return s;
			}
		}
		return null;
	}

	private synchronized void sweep() {
		long now = System.currentTimeMillis();
		sessions.values().removeIf(s -> now - s.beat > sessionTimeout && closeTunnels(s));
	}

	private static boolean closeTunnels(Session s) {
		for (Socket tunnel; (tunnel = s.tunnels.poll()) != null; ) {
			Relay.closeQuietly(tunnel);
		}
		return true;
	}

	private static boolean m(String[] p, String... pattern) {
		if (p.length != pattern.length) {
			return false;
		}
		for (int i = 0; i < p.length; i++) {
			if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) {
				return false;
			}
		}
		return true;
	}

	private static String key(String name) {
		return name.trim().toLowerCase(Locale.ROOT);
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	private static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static final class Player {
		final String name;
		final String key;
		final String profile;
		final Set<Player> friends = new HashSet<>();
		String status = "online";
		String serverName;
		String serverAddress;
		long seen;

		Player(String name, String key, String profile) {
			this.name = name;
			this.key = key;
			this.profile = profile;
		}
	}

	private record Request(String id, Player from, Player to) {
	}

	static final class Session {
		final String id;
		final String code;
		final Player host;
		final Set<String> relayTokens = new HashSet<>();
		final Set<String> guestTokens = new HashSet<>();
		final LinkedBlockingQueue<Socket> tunnels = new LinkedBlockingQueue<>();
		boolean hostConnected;
		long beat;

		Session(String id, String code, Player host) {
			this.id = id;
			this.code = code;
			this.host = host;
		}
	}
}
