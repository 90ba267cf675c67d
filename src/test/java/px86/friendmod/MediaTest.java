/*
 * Serves a two-frame GIF and a video pack from a loopback HTTP server and has Bob send links to
 * both in chat. It checks that Alice's open conversation embeds them: the GIF frames differ, and
 * the video starts paused on frame 0. The video then plays past the start, and a seek to 90% shows
 * a frame from its end. Frames are recognised by the pixel hash the client prints for each
 * texture, which frameHash recomputes from the expected colour. At 10 fps, the 3000 ms set by
 * --chunk-ms holds 30 frames, so frames 60 to 69 lie past the first two 3000 ms spans.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MediaTest {
	private static final int FPS = 10;
	private static final int DURATION_MS = 7000;
	private static final int WIDTH = 64;
	private static final int HEIGHT = 48;
	private static Client alice;
	private static Client bob;
	private static HttpServer files;

	@BeforeAll
	static void start() throws IOException {
		files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each body is built once, and every request to its path gets the same bytes with their
		// exact length.
		for (Map.Entry<String, byte[]> file : Map.of("/anim.gif", gif(), "/clip.fmv", video()).entrySet()) {
			files.createContext(file.getKey(), exchange -> {
				exchange.sendResponseHeaders(200, file.getValue().length);
				try (OutputStream body = exchange.getResponseBody()) {
					body.write(file.getValue());
				}
			});
		}
		files.start();
		alice = Client.startAlice("--chunk-ms", "3000");
		bob = Client.startPlayer("Bob");
		Client.befriend(alice, bob, "Bob");
	}

	@AfterAll
	static void stop() {
		files.stop(0);
	}

	@Test
	void linkedGifAndVideoShowEmbeddedAndTheVideoPlaysAndSeeksAcrossChunks() {
		String base = "http://127.0.0.1:" + files.getAddress().getPort();
		bob.run("click Alice", "type look " + base + "/anim.gif", "key enter", "type clip " + base + "/clip.fmv", "key enter");
		alice.run("click Bob");
		// Frame 0 is red and frame 1 blue, so equal hashes would mean the animation was not
		// decoded.
		assertNotEquals(gifFramePixels(0), gifFramePixels(1), "The GIF's red and blue frames show the same pixels");
		String paused = alice.awaitScreen("_video at");
		// Before play is pressed, the video texture must hold frame 0.
		assertTrue(paused.contains("pixels " + frameHash(0)), paused);

		// Pressing play turns the button into the pause label that the next line waits for.
		alice.clickText(">");
		alice.awaitScreen("text \"||\"");
		// Any of frames 5 to 29 shows that playback moved past the start.
		awaitFrame(5, 29);

		alice.clickText("||");
		// The track is found by its fill colour: groups 1 and 3 give its left and right x, and
		// group 2 its top y.
		Matcher track = Pattern.compile("fill at (\\d+),(\\d+) to (\\d+),\\d+ #FF3A3A3A").matcher(alice.awaitScreen("#FF3A3A3A"));
		assertTrue(track.find());
		int left = Integer.parseInt(track.group(1));
		int right = Integer.parseInt(track.group(3));
		// Clicks 9/10 of the way along the track, one pixel below its top. For a track from x 10
		// to 110 that is 10 + 100 * 9 / 10 = 100, or 0.9 * 7000 = 6300 ms, which is frame 63 at 10
		// fps.
		alice.run("clickat " + (left + (right - left) * 9 / 10) + " " + (Integer.parseInt(track.group(2)) + 1));
		awaitFrame(60, 69);
	}

	// The pixel hash of the GIF's frame texture, once the screen shows that frame
	private static String gifFramePixels(int frame) {
		// Texture names end in _ and the frame number, and the hash follows "pixels".
		Matcher pixels = Pattern.compile("_" + frame + " at \\S+ size \\S+ pixels (\\w+)").matcher(alice.awaitScreen("_" + frame + " at"));
		assertTrue(pixels.find());
		return pixels.group(1);
	}

	// Waits until the video shows one of the frames first..last, which only the chunk holding them carries
	private static void awaitFrame(int first, int last) {
		// Each try is a full awaitScreen print of at least 150 ms, so 40 tries give playback a few
		// seconds or more.
		for (int attempt = 0; attempt < 40; attempt++) {
			String screen = alice.awaitScreen("_video at");
			if (IntStream.rangeClosed(first, last).anyMatch(frame -> screen.contains("pixels " + frameHash(frame)))) {
				return;
			}
		}
		fail("The video never showed frames " + first + " to " + last);
	}

	private static Color frameColor(int frame) {
		// Red rises and green falls by 3 per frame, so all 70 frames get distinct colours, from
		// (0,255,40) for frame 0 to (207,48,40) for frame 69.
		return new Color(frame * 3, 255 - frame * 3, 40);
	}

	// What the client's texture of that frame holds
	private static String frameHash(int frame) {
		try {
			// Decodes a PNG of the frame's colour, which is how the pack stores its frames, and
			// hashes it with the client's DynamicTexture, so the result can match what the client
			// prints.
			return new DynamicTexture(() -> "frame", NativeImage.read(png(image(frameColor(frame))))).pixelHash();
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static BufferedImage image(Color color) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		// The flat index walks every pixel: x = index % WIDTH, y = index / WIDTH.
		IntStream.range(0, WIDTH * HEIGHT).forEach(index -> image.setRGB(index % WIDTH, index / WIDTH, color.getRGB()));
		return image;
	}

	private static byte[] gif() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream output = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(output);
			// A write sequence with one image per colour gives an animated GIF of two frames.
			writer.prepareWriteSequence(null);
			for (Color color : new Color[] { Color.RED, Color.BLUE }) {
				writer.writeToSequence(new IIOImage(image(color), null, null), null);
			}
			writer.endWriteSequence();
		}
		return bytes.toByteArray();
	}

	// A FriendMod video pack: PNG frames of one colour each, and silent mono PCM
	private static byte[] video() throws IOException {
		// 10 * 7000 / 1000 = 70 frames.
		int frames = FPS * DURATION_MS / 1000;
		// 8000 * 7000 / 1000 * 2 = 112000 zero bytes, two per sample.
		byte[] pcm = new byte[8000 * DURATION_MS / 1000 * 2];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream pack = new DataOutputStream(bytes);
		// The big-endian header holds the magic, a byte 1, width, height and fps as shorts,
		// duration and frame count as ints, 8000 as an int, a short 1 and the PCM length. Each
		// frame follows as a length-prefixed PNG, and the raw PCM comes last.
		pack.writeBytes("FMV1");
		pack.writeByte(1);
		pack.writeShort(WIDTH);
		pack.writeShort(HEIGHT);
		pack.writeShort(FPS);
		pack.writeInt(DURATION_MS);
		pack.writeInt(frames);
		pack.writeInt(8000);
		pack.writeShort(1);
		pack.writeInt(pcm.length);
		for (int frame = 0; frame < frames; frame++) {
			byte[] png = png(image(frameColor(frame)));
			pack.writeInt(png.length);
			pack.write(png);
		}
		pack.write(pcm);
		return bytes.toByteArray();
	}
}
