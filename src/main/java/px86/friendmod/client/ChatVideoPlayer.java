/*
 * Plays a video pack of image frames plus raw 16-bit PCM audio in chat: the frame for the current
 * time is drawn into a dynamic texture and the audio plays through an OpenAL source. parse reads
 * one self-contained pack, and parseStream wraps the first pack of a longer video, then downloads
 * further packs on background tasks into chunkPacks, each keyed by its start offset and covering
 * chunkMs of time. Playback time comes from the wall clock measured from startedAtMillis, or from
 * the OpenAL source offset when not streaming. currentFrameTexture advances chunks and re-uploads
 * the frame whenever the frame index changes, and the static activePlayer lets starting a
 * non-looping player pause the one started before it.
 */
package px86.friendmod.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.system.MemoryUtil;

import px86.friendmod.FriendMod;
import px86.friendmod.service.BackendClient;

final class ChatVideoPlayer {
    static final String CONTENT_TYPE = "application/x-friendmod-video";
    /**
     * isVideoBytes compares only these first four bytes of a pack.
     */
    private static final byte[] MAGIC = new byte[]{'F', 'M', 'V', '1'};
    /**
     * Time limit for each chunk download request.
     */
    private static final Duration CHUNK_REQUEST_TIMEOUT = Duration.ofSeconds(25);
    /**
     * Shared by all instances: the player most recently started without looping, cleared again on
     * pause or close.
     */
    private static ChatVideoPlayer activePlayer;

    /**
     * Frames of the currently loaded pack. When streaming, applyChunk replaces these together with
     * the audio fields, so frame indexes count from loadedChunkStart rather than from zero.
     */
    private List<byte[]> jpegFrames;
    private int width;
    private int height;
    private int fps;
    private int durationMs;
    private int sampleRate;
    private int channels;
    /**
     * Raw audio samples, an empty array when the pack carries none; ensureAudioBuffer treats them
     * as 16-bit mono or stereo.
     */
    private byte[] pcm;

    private final BackendClient backendClient;
    private final String chunkUrlPrefix;
    private final int chunkMs;
    /**
     * Background download tasks write here, hence the concurrent map. chunkFetches holds the
     * starts whose download is still in flight, so each chunk is requested only once at a time.
     */
    private final Map<Integer, byte[]> chunkPacks = new ConcurrentHashMap<>();
    private final Set<Integer> chunkFetches = ConcurrentHashMap.newKeySet();
    /**
     * Start offset in ms of the chunk whose frames and audio are loaded.
     */
    private int loadedChunkStart = 0;

    private Identifier textureId;
    private String textureLabel;
    private DynamicTexture texture;
    /**
     * A value of -1 means nothing is uploaded for the current pack, which makes the next upload
     * register a fresh texture.
     */
    private int uploadedFrameIndex = -1;

    private boolean playing;
    private boolean looping;
    /**
     * Holds the position only while paused; while playing, positionMs() derives it from
     * startedAtMillis.
     */
    private int positionMs;
    /**
     * Wall-clock time at which position 0 would have played, so elapsed time is now minus this
     * value.
     */
    private long startedAtMillis;
    /**
     * Zero means no OpenAL source exists yet; alBuffer uses the same convention.
     */
    private int alSource;
    private int alBuffer;
    private boolean closed;

    private ChatVideoPlayer(
        List<byte[]> jpegFrames,
        int width,
        int height,
        int fps,
        int durationMs,
        int sampleRate,
        int channels,
        byte[] pcm,
        BackendClient backendClient,
        String chunkUrlPrefix,
        int chunkMs
    ) {
        this.jpegFrames = jpegFrames;
        this.width = width;
        this.height = height;
        // fps and durationMs are raised to at least 1, which keeps frame-index math and progress()
        // away from division by zero. A chunkMs of zero turns streaming off.
        this.fps = Math.max(1, fps);
        this.durationMs = Math.max(1, durationMs);
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.pcm = pcm;
        this.backendClient = backendClient;
        this.chunkUrlPrefix = chunkUrlPrefix;
        this.chunkMs = Math.max(0, chunkMs);
    }

    static boolean isVideoBytes(byte[] bytes) {
        return bytes != null
            && bytes.length >= 4
            && bytes[0] == MAGIC[0]
            && bytes[1] == MAGIC[1]
            && bytes[2] == MAGIC[2]
            && bytes[3] == MAGIC[3];
    }

    /**
     * Reads a version 1 pack: the header, then frameCount entries of a 4-byte length followed by
     * that many image bytes, then audioSize PCM bytes. It returns null on a bad magic or version,
     * a zero size or fps, a frame count outside 1 to 20000, or any truncated frame.
     */
    static ChatVideoPlayer parse(byte[] pack) {
        // Header: magic, version, size, fps, duration, frame count, audio format and audio size (29 bytes)
        if (!isVideoBytes(pack) || pack.length < 29) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(pack).order(ByteOrder.BIG_ENDIAN);
        buffer.position(4);
        int version = Byte.toUnsignedInt(buffer.get());
        if (version != 1) {
            return null;
        }

        int width = Short.toUnsignedInt(buffer.getShort());
        int height = Short.toUnsignedInt(buffer.getShort());
        int fps = Short.toUnsignedInt(buffer.getShort());
        // Not validated here; the constructor raises it to at least 1.
        int durationMs = buffer.getInt();
        int frameCount = buffer.getInt();
        int sampleRate = buffer.getInt();
        int channels = Short.toUnsignedInt(buffer.getShort());
        int audioSize = buffer.getInt();
        if (width <= 0 || height <= 0 || fps <= 0 || frameCount <= 0 || frameCount > 20000) {
            return null;
        }

        List<byte[]> frames = new ArrayList<>(frameCount);
        for (int index = 0; index < frameCount; index++) {
            if (buffer.remaining() < 4) {
                return null;
            }
            int frameSize = buffer.getInt();
            if (frameSize <= 0 || frameSize > buffer.remaining()) {
                return null;
            }
            byte[] frame = new byte[frameSize];
            buffer.get(frame);
            frames.add(frame);
        }

        // When fewer than audioSize bytes remain, the audio is dropped and the frames are still
        // returned.
        byte[] pcm = new byte[0];
        if (audioSize > 0 && buffer.remaining() >= audioSize) {
            pcm = new byte[audioSize];
            buffer.get(pcm);
        }
        return new ChatVideoPlayer(frames, width, height, fps, durationMs, sampleRate, channels, pcm, null, null, 0);
    }

    /**
     * Returns the plain parse result, which is null for an invalid pack, unless a backend client,
     * a nonblank proxy URL and a positive chunkMs are all given. The duration is the larger of the
     * pack's own and the given total, so a 5000 ms first pack with durationMs 60000 yields 60000.
     */
    static ChatVideoPlayer parseStream(byte[] firstPack, int durationMs, int chunkMs, String proxyUrl, BackendClient backendClient) {
        ChatVideoPlayer first = parse(firstPack);
        if (first == null || backendClient == null || proxyUrl == null || proxyUrl.isBlank() || chunkMs <= 0) {
            return first;
        }
        int totalDuration = Math.max(first.durationMs, durationMs);
        ChatVideoPlayer player = new ChatVideoPlayer(
            first.jpegFrames,
            first.width,
            first.height,
            first.fps,
            totalDuration,
            first.sampleRate,
            first.channels,
            first.pcm,
            backendClient,
            chunkUrl(proxyUrl),
            chunkMs
        );
        // Storing the first pack under key 0 and marking it loaded lets applyChunk treat chunk 0
        // as already applied.
        player.chunkPacks.put(0, firstPack);
        player.loadedChunkStart = 0;
        // Begins downloading the second chunk at once.
        player.prefetchChunk(chunkMs);
        return player;
    }

    int width() {
        return this.width;
    }

    int height() {
        return this.height;
    }

    int durationMs() {
        return this.durationMs;
    }

    boolean playing() {
        return this.playing && !this.closed;
    }

    boolean looping() {
        return this.looping && !this.closed;
    }

    void setLooping(boolean looping) {
        this.looping = looping;
    }

    boolean hasAudio() {
        return this.pcm != null && this.pcm.length > 0;
    }

    /**
     * While playing, the clock-based elapsed time is clamped to the range 0 to durationMs. When
     * not streaming, the offset of a playing or paused OpenAL source replaces the clock, so the
     * video follows the audio. Reaching the end restarts at 0 when looping and otherwise pauses at
     * the end, so this getter also changes state.
     */
    int positionMs() {
        if (this.playing) {
            int elapsed = (int) Math.min(this.durationMs, Math.max(0L, Util.getMillis() - this.startedAtMillis));
            if (!streaming() && this.alSource != 0) {
                try {
                    int state = AL10.alGetSourcei(this.alSource, AL10.AL_SOURCE_STATE);
                    if (state == AL10.AL_PLAYING || state == AL10.AL_PAUSED) {
                        float seconds = AL11.alGetSourcef(this.alSource, AL11.AL_SEC_OFFSET);
                        if (seconds >= 0.0F && Float.isFinite(seconds)) {
                            elapsed = Math.min(this.durationMs, Math.max(0, Math.round(seconds * 1000.0F)));
                        }
                    }
                }
                catch (Exception ignored) {
                }
            }
            if (elapsed >= this.durationMs) {
                if (this.looping) {
                    this.positionMs = 0;
                    this.startedAtMillis = Util.getMillis();
                    if (streaming()) {
                        this.applyChunk(0, !this.looping);
                    } else if (!this.looping) {
                        this.startAudio(0);
                    }
                    return 0;
                }
                // Stores the final position and clears the playing flag.
                this.pauseAt(this.durationMs);
                return this.durationMs;
            }
            return elapsed;
        }
        return this.positionMs;
    }

    float progress() {
        // For example, position 1500 of 6000 ms gives 0.25.
        return this.durationMs <= 0 ? 0.0F : Math.min(1.0F, (float) this.positionMs() / this.durationMs);
    }

    /**
     * Must be called before any frame can be shown, because uploadFrame refuses while textureId is
     * null. It registers frame 0 as a new texture and throws when that frame cannot be decoded.
     */
    void attachTexture(Minecraft minecraft, Identifier textureId, String cacheKey) {
        this.textureId = textureId;
        this.textureLabel = "friendmod-chat-video-" + cacheKey;
        if (!this.uploadFrame(minecraft, 0, true)) {
            throw new IllegalStateException("Unable to decode video frame");
        }
    }

    /**
     * Called for each render. When streaming it moves to the right chunk first, so the frame index
     * refers to the loaded pack, and it uploads only when the index has changed. After close it
     * returns the id without touching the texture.
     */
    Identifier currentFrameTexture(Minecraft minecraft) {
        if (this.textureId == null || this.closed) {
            return this.textureId;
        }
        if (this.streaming()) {
            this.tickStream(minecraft);
        }
        int frameIndex = this.currentFrameIndex();
        if (frameIndex != this.uploadedFrameIndex) {
            this.uploadFrame(minecraft, frameIndex, false);
        }
        return this.textureId;
    }

    void toggle(Minecraft minecraft) {
        if (this.playing) {
            this.pause();
        } else {
            this.play(minecraft);
        }
    }

    void play(Minecraft minecraft) {
        if (this.closed) {
            return;
        }
        // A position at or past the end restarts playback from 0.
        if (this.positionMs >= this.durationMs) {
            this.positionMs = 0;
        }
        if (!this.looping) {
            if (ChatVideoPlayer.activePlayer != null && ChatVideoPlayer.activePlayer != this) {
                ChatVideoPlayer.activePlayer.pause();
            }
            ChatVideoPlayer.activePlayer = this;
        }
        this.playing = true;
        // Moves the start time back by the stored position, so the clock-derived elapsed time
        // resumes exactly there.
        this.startedAtMillis = Util.getMillis() - this.positionMs;
        if (this.streaming()) {
            // When the pack for this position is not downloaded yet, applyChunk only requests it
            // and the old chunk stays loaded. Audio therefore starts only when the loaded chunk
            // matches, at the offset within that chunk.
            this.applyChunk(this.alignedChunkStart(this.positionMs), false);
            if (!this.looping && this.loadedChunkStart == this.alignedChunkStart(this.positionMs)) {
                this.startAudio(this.positionMs - this.loadedChunkStart);
            }
            this.prefetchChunk(this.loadedChunkStart + this.chunkMs);
        } else if (!this.looping) {
            this.startAudio(this.positionMs);
        }
        if (minecraft != null) {
            this.uploadFrame(minecraft, this.currentFrameIndex(), false);
        }
    }

    void pause() {
        this.pauseAt(this.positionMs());
    }

    /**
     * The ratio is clamped to the range 0 to 1, so 0.5 of 60000 ms targets 30000 ms. The method
     * pauses, switches chunk, shows the new frame, and resumes only if playback was running
     * before.
     */
    void seekToRatio(Minecraft minecraft, double ratio) {
        int target = (int) Math.round(Math.max(0.0D, Math.min(1.0D, ratio)) * this.durationMs);
        boolean wasPlaying = this.playing;
        this.pauseAt(target);
        if (this.streaming()) {
            this.applyChunk(this.alignedChunkStart(target), true);
            this.prefetchChunk(this.loadedChunkStart + this.chunkMs);
        }
        if (minecraft != null) {
            this.uploadFrame(minecraft, this.currentFrameIndex(), false);
        }
        if (wasPlaying) {
            this.play(minecraft);
        }
    }

    /**
     * Pausing first stores the position and pauses the audio. Setting closed then stops later
     * prefetches and keeps pending downloads from storing their results, after which the audio is
     * freed and the texture released.
     */
    void close(Minecraft minecraft) {
        this.pause();
        this.closed = true;
        this.destroyAudio();
        if (ChatVideoPlayer.activePlayer == this) {
            ChatVideoPlayer.activePlayer = null;
        }
        if (minecraft != null && this.textureId != null) {
            try {
                minecraft.getTextureManager().release(this.textureId);
            }
            catch (Exception ignored) {
            }
        }
    }

    static void pauseActive() {
        if (ChatVideoPlayer.activePlayer != null) {
            ChatVideoPlayer.activePlayer.pause();
        }
    }

    /**
     * Clamps the position to the range 0 to durationMs and gives up the active-player slot if this
     * player holds it.
     */
    private void pauseAt(int positionMs) {
        this.playing = false;
        this.positionMs = Math.max(0, Math.min(this.durationMs, positionMs));
        if (this.alSource != 0) {
            try {
                AL10.alSourcePause(this.alSource);
            }
            catch (Exception ignored) {
            }
        }
        if (ChatVideoPlayer.activePlayer == this && !this.playing) {
            ChatVideoPlayer.activePlayer = null;
        }
    }

    /**
     * Maps time to a frame with floor(localMs / 1000 * fps), clamped to the loaded frames. When
     * streaming at 12500 ms with the chunk at 10000 and 24 fps, the local time is 2500 ms and the
     * index is 60. The positionMs() call may loop or pause the player.
     */
    private int currentFrameIndex() {
        int localMs = this.streaming() ? Math.max(0, this.positionMs() - this.loadedChunkStart) : this.positionMs();
        int index = (int) ((localMs / 1000.0D) * this.fps);
        if (this.jpegFrames.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(this.jpegFrames.size() - 1, index));
    }

    private boolean streaming() {
        return this.backendClient != null && this.chunkUrlPrefix != null && this.chunkMs > 0;
    }

    /**
     * Rounds down to a multiple of chunkMs, so 12500 with a chunkMs of 5000 gives 10000.
     */
    private int alignedChunkStart(int positionMs) {
        if (this.chunkMs <= 0) {
            return 0;
        }
        return Math.max(0, positionMs / this.chunkMs) * this.chunkMs;
    }

    /**
     * Switches to the chunk that covers the position, restarting audio only while playing without
     * looping. It then prefetches the following chunk and, past the first, the preceding one.
     */
    private void tickStream(Minecraft minecraft) {
        int position = this.positionMs();
        int chunkStart = this.alignedChunkStart(position);
        if (chunkStart != this.loadedChunkStart) {
            this.applyChunk(chunkStart, this.playing && !this.looping);
        }
        this.prefetchChunk(chunkStart + this.chunkMs);
        if (chunkStart > 0) {
            this.prefetchChunk(Math.max(0, chunkStart - this.chunkMs));
        }
    }

    /**
     * A missing pack triggers a download and leaves the current chunk in place, and an unparsable
     * pack is ignored. Replacing the chunk frees the old audio and restarts it at the offset
     * within the new chunk.
     */
    private void applyChunk(int chunkStart, boolean restartAudio) {
        if (!this.streaming() || this.closed) {
            return;
        }
        byte[] pack = this.chunkPacks.get(chunkStart);
        if (pack == null) {
            this.prefetchChunk(chunkStart);
            return;
        }
        ChatVideoPlayer parsed = parse(pack);
        if (parsed == null || parsed.jpegFrames.isEmpty()) {
            return;
        }
        // Checked after parsing, so an already loaded chunk is never reapplied.
        if (chunkStart == this.loadedChunkStart) {
            return;
        }
        // destroyAudio also drops the texture reference, and together with uploadedFrameIndex = -1
        // this makes the next upload register a new texture.
        this.destroyAudio();
        this.jpegFrames = parsed.jpegFrames;
        this.width = parsed.width;
        this.height = parsed.height;
        this.fps = parsed.fps;
        this.sampleRate = parsed.sampleRate;
        this.channels = parsed.channels;
        this.pcm = parsed.pcm;
        this.loadedChunkStart = chunkStart;
        this.uploadedFrameIndex = -1;
        if (restartAudio && this.playing) {
            this.startAudio(Math.max(0, this.positionMs() - this.loadedChunkStart));
        }
    }

    /**
     * Ignores starts outside the range 0 to durationMs and chunks already held or in flight. The
     * download runs on the common pool, and a body is kept only if the player is still open and
     * the body starts with the magic. The finally block frees the slot, so a failed chunk can be
     * requested again.
     */
    private void prefetchChunk(int chunkStart) {
        if (!this.streaming() || this.closed || chunkStart < 0 || chunkStart >= this.durationMs) {
            return;
        }
        if (this.chunkPacks.containsKey(chunkStart) || !this.chunkFetches.add(chunkStart)) {
            return;
        }
        // The chunk start is passed to the backend as the start_ms query parameter.
        String url = this.chunkUrlPrefix + "?start_ms=" + chunkStart;
        CompletableFuture.runAsync(() -> {
            try {
                BackendClient.MediaDownload download = this.backendClient.downloadMedia(url, ChatVideoPlayer.CHUNK_REQUEST_TIMEOUT);
                if (this.closed) {
                    return;
                }
                if (download != null && isVideoBytes(download.body())) {
                    this.chunkPacks.put(chunkStart, download.body());
                }
            }
            catch (Exception exception) {
                FriendMod.LOGGER.warn("Failed to download video chunk {}", url, exception);
            }
            finally {
                this.chunkFetches.remove(chunkStart);
            }
        });
    }

    /**
     * Joins the proxy URL and "chunk" with exactly one slash, whether or not the URL already ends
     * in one.
     */
    private static String chunkUrl(String proxyUrl) {
        if (proxyUrl.endsWith("/")) {
            return proxyUrl + "chunk";
        }
        return proxyUrl + "/chunk";
    }

    /**
     * The first upload, a forced one, or one after a chunk change registers a new DynamicTexture
     * under textureId; later frames overwrite its pixels and upload again. It returns false for a
     * null client, a missing texture id, an index out of range, or a failed decode.
     */
    private boolean uploadFrame(Minecraft minecraft, int frameIndex, boolean forceRegister) {
        if (minecraft == null || this.textureId == null || frameIndex < 0 || frameIndex >= this.jpegFrames.size()) {
            return false;
        }
        try {
            NativeImage nativeImage = readFrameImage(this.jpegFrames, frameIndex);
            if (nativeImage == null) {
                return false;
            }
            if (this.texture == null || forceRegister || this.uploadedFrameIndex < 0) {
                this.texture = new DynamicTexture(() -> this.textureLabel, nativeImage);
                minecraft.getTextureManager().register(this.textureId, this.texture);
            } else {
                this.texture.setPixels(nativeImage);
                this.texture.upload();
            }
            this.uploadedFrameIndex = frameIndex;
            return true;
        }
        catch (Exception exception) {
            FriendMod.LOGGER.warn("Failed to upload video frame {}", frameIndex, exception);
            return false;
        }
    }

    /**
     * Tries NativeImage first. On failure it decodes with ImageIO, re-encodes the image as PNG,
     * and stores the PNG in place of the original bytes, so later reads of this frame decode the
     * PNG.
     */
    private static NativeImage readFrameImage(List<byte[]> frames, int frameIndex) {
        byte[] frame = frames.get(frameIndex);
        if (frame == null || frame.length == 0) {
            return null;
        }
        try {
            return NativeImage.read(frame);
        }
        catch (Exception ignored) {
        }
        try {
            BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(frame));
            if (buffered == null) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!ImageIO.write(buffered, "png", output)) {
                return null;
            }
            byte[] png = output.toByteArray();
            frames.set(frameIndex, png);
            return NativeImage.read(png);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Creates the source lazily, seeks to the position in seconds (2500 ms becomes 2.5 s) and
     * plays. Errors are ignored, so the video continues without sound.
     */
    private void startAudio(int positionMs) {
        if (!this.hasAudio()) {
            return;
        }
        try {
            this.ensureAudioBuffer();
            if (this.alSource == 0) {
                return;
            }
            float seconds = Math.max(0.0F, positionMs / 1000.0F);
            AL11.alSourcef(this.alSource, AL11.AL_SEC_OFFSET, seconds);
            AL10.alSourcePlay(this.alSource);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Copies the PCM into native memory, which the finally block frees once alBufferData has run.
     * The format follows the channel count, the rate is at least 8000, and the looping flag is
     * copied only at creation. On failure destroyAudio zeroes the handles, so startAudio finds no
     * source and returns.
     */
    private void ensureAudioBuffer() {
        if (this.alSource != 0 || !this.hasAudio()) {
            return;
        }
        ByteBuffer data = MemoryUtil.memAlloc(this.pcm.length);
        try {
            data.put(this.pcm).flip();
            this.alBuffer = AL10.alGenBuffers();
            int format = this.channels >= 2 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
            AL10.alBufferData(this.alBuffer, format, data, Math.max(8000, this.sampleRate));
            this.alSource = AL10.alGenSources();
            AL10.alSourcei(this.alSource, AL10.AL_BUFFER, this.alBuffer);
            AL10.alSourcef(this.alSource, AL10.AL_GAIN, 1.0F);
            AL10.alSourcei(this.alSource, AL10.AL_LOOPING, this.looping ? AL10.AL_TRUE : AL10.AL_FALSE);
        }
        catch (Exception | LinkageError exception) {
            this.destroyAudio();
        }
        finally {
            MemoryUtil.memFree(data);
        }
    }

    /**
     * Stops and deletes the source and buffer, then zeroes both handles; it also clears the
     * texture reference.
     */
    private void destroyAudio() {
        try {
            if (this.alSource != 0) {
                AL10.alSourceStop(this.alSource);
                AL10.alDeleteSources(this.alSource);
            }
            if (this.alBuffer != 0) {
                AL10.alDeleteBuffers(this.alBuffer);
            }
        }
        catch (Exception ignored) {
        }
        this.alSource = 0;
        this.alBuffer = 0;
        this.texture = null;
    }
}
