/*
 * A plain stand-in for Geyser Standalone, the Bedrock-to-Java proxy (the real one is not served
 * from Maven Central). It reads config.yml from the working directory (address and port under
 * "bedrock:" and "remote:"), binds a UDP socket on the Bedrock port (answering nothing), checks
 * that the Java server accepts a TCP connection, prints Geyser's "Done (...)!" line and runs until
 * the process is destroyed, "stop" is typed or stdin ends. Errors go to stderr with exit code 1.
 */
package stub.geyser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class GeyserStandalone {
	public static void main(String[] args) throws Exception {
		long start = System.nanoTime();
		Map<String, String> config = new HashMap<>();
		int bedrockPort, remotePort;
		try {
			String section = "";
			for (String line : Files.readAllLines(Path.of("config.yml"), StandardCharsets.UTF_8)) {
				String text = line.replaceAll("\\s+#.*$", "").stripTrailing();
				int colon = text.indexOf(':');
				if (text.isBlank() || text.startsWith("#") || colon < 0) continue;
				String key = text.substring(0, colon).strip();
				String value = text.substring(colon + 1).strip().replaceAll("^[\"']|[\"']$", "");
				if (!Character.isWhitespace(text.charAt(0))) section = key;
				else config.put(section + "." + key, value);
			}
			bedrockPort = port(config, "bedrock.port");
			remotePort = port(config, "remote.port");
		} catch (Exception e) {
			System.err.println("Cannot read config.yml: " + e);
			System.exit(1);
			return;
		}
		String bedrockAddress = config.getOrDefault("bedrock.address", "0.0.0.0");
		String remoteAddress = config.getOrDefault("remote.address", "127.0.0.1");

		DatagramSocket socket;
		try {
			socket = new DatagramSocket(new InetSocketAddress(bedrockAddress, bedrockPort));
		} catch (Exception e) {
			System.err.println("Cannot bind UDP " + bedrockAddress + ":" + bedrockPort + ": " + e);
			System.exit(1);
			return;
		}
		try (Socket probe = new Socket()) {
			probe.connect(new InetSocketAddress(remoteAddress, remotePort), 5000);
		} catch (Exception e) {
			System.err.println("Cannot reach the Java server at " + remoteAddress + ":" + remotePort + ": " + e);
			socket.close();
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(socket::close));
		System.out.println("Started Geyser on UDP port " + bedrockPort);
		System.out.printf(Locale.ROOT, "Done (%.3fs)! Run /geyser help for help!%n", (System.nanoTime() - start) / 1e9);
		System.out.flush();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.strip().equalsIgnoreCase("stop")) break;
		}
		System.out.println("Geyser stopped");
		socket.close();
		System.exit(0);
	}

	private static int port(Map<String, String> config, String key) {
		String value = config.get(key);
		if (value == null) throw new IllegalArgumentException("no " + key.replace(".", ": ") + " given");
		return Integer.parseInt(value);
	}
}
