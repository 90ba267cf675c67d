// Stand-in for the FriendMod backend (the real one can't be had): chat media fetched from a linked URL,
// and FriendMod FMV1 video packs cut into chunks for streaming.
package stub.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

record Media(String url, String type, String kind, byte[] bytes, Video video) {
	static final String VIDEO_TYPE = "application/x-friendmod-video";
	private static final int MAX_BYTES = 32 << 20;
	private static final HttpClient CLIENT = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(5))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	/** The media at that URL, or null when it can't be fetched, is too big, or is no image or video. */
	static Media fetch(String url) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build();
			HttpResponse<InputStream> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
			byte[] bytes;
			try (InputStream in = response.body()) {
				bytes = in.readNBytes(MAX_BYTES + 1);
			}
			if (response.statusCode() / 100 != 2 || bytes.length > MAX_BYTES) {
				return null;
			}
			if (startsWith(bytes, "FMV1")) {
				Video video = Video.parse(bytes);
				return video == null ? null : new Media(url, VIDEO_TYPE, "video", bytes, video);
			}
			if (startsWith(bytes, "GIF87a") || startsWith(bytes, "GIF89a")) {
				return new Media(url, "image/gif", "gif", bytes, null);
			}
			try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (readers.hasNext()) {
					ImageReader reader = readers.next();
					reader.setInput(in);
					reader.read(0);
					return new Media(url, reader.getOriginatingProvider().getMIMETypes()[0], "image", bytes, null);
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean startsWith(byte[] bytes, String magic) {
		return new String(bytes, 0, Math.min(bytes.length, magic.length()), StandardCharsets.ISO_8859_1).equals(magic);
	}

	/** An FMV1 pack, read as px86.friendmod.client.ChatVideoPlayer.parse reads it. */
	record Video(int width, int height, int fps, int durationMs, int sampleRate, int channels, List<byte[]> frames, byte[] pcm) {
		static Video parse(byte[] pack) {
			try {
				ByteBuffer in = ByteBuffer.wrap(pack, 4, pack.length - 4);
				if (in.get() != 1) {
					return null;
				}
				int width = Short.toUnsignedInt(in.getShort());
				int height = Short.toUnsignedInt(in.getShort());
				int fps = Short.toUnsignedInt(in.getShort());
				int durationMs = in.getInt();
				int frameCount = in.getInt();
				int sampleRate = in.getInt();
				int channels = Short.toUnsignedInt(in.getShort());
				int audioSize = in.getInt();
				if (fps <= 0 || frameCount <= 0) {
					return null;
				}
				List<byte[]> frames = new ArrayList<>(frameCount);
				for (int i = 0; i < frameCount; i++) {
					byte[] frame = new byte[in.getInt()];
					in.get(frame);
					frames.add(frame);
				}
				byte[] pcm = new byte[audioSize > 0 && audioSize <= in.remaining() ? audioSize : 0];
				in.get(pcm);
				return new Video(width, height, fps, durationMs, sampleRate, channels, frames, pcm);
			} catch (RuntimeException e) {
				return null;
			}
		}

		/** The pack of [start, start + chunkMs): frames shown in that span, PCM cut at sample boundaries. */
		byte[] chunk(int start, int chunkMs) {
			int duration = Math.min(chunkMs, durationMs - start);
			// Frame i shows at i * 1000 / fps ms: the first frame at or after start, up to the end of the span
			int first = (int) (((long) start * fps + 999) / 1000);
			int end = (int) Math.min(frames.size(), ((long) (start + chunkMs) * fps + 999) / 1000);
			if (first >= end) {
				// No frame starts in the span: the frame still showing at its start
				first = Math.min(frames.size() - 1, (int) ((long) start * fps / 1000));
				end = first + 1;
			}
			int frameBytes = 2 * Math.max(1, channels);
			long samples = pcm.length / frameBytes;
			int from = (int) (Math.min(samples, (long) start * sampleRate / 1000) * frameBytes);
			int to = (int) (Math.min(samples, (long) (start + duration) * sampleRate / 1000) * frameBytes);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeBytes("FMV1");
				out.writeByte(1);
				out.writeShort(width);
				out.writeShort(height);
				out.writeShort(fps);
				out.writeInt(duration);
				out.writeInt(end - first);
				out.writeInt(sampleRate);
				out.writeShort(channels);
				out.writeInt(to - from);
				for (byte[] frame : frames.subList(first, end)) {
					out.writeInt(frame.length);
					out.write(frame);
				}
				out.write(pcm, from, to - from);
				return bytes.toByteArray();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
