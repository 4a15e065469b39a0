/*
 * Decodes downloaded bytes into one or more ARGB frames and exposes them as textures keyed by
 * identifiers built from a cache key and a frame index. decode checks the leading bytes: GIFs are
 * composited frame by frame on a full canvas, MP4s are written to a temp file and sampled with
 * JCodec, and anything else becomes a single still. Each Frame holds a class_1011 image, its size
 * and a display delay. Textures are created and registered lazily by textureForNow, which then
 * picks the frame whose slot in the looping timeline covers the time since construction; close
 * unregisters and frees every frame.
 */
package com.zalvarex.realtimeassets.cache;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Environment(EnvType.CLIENT)
public final class RemoteAsset implements AutoCloseable {
    private final String cacheKey;
    /**
     * Never empty: every decode path either yields at least one frame or throws, which width(),
     * height() and textureForNow rely on.
     */
    private final List<Frame> frames;
    /**
     * Animation clock origin, so playback starts counting when the asset is built, not when it is
     * first drawn.
     */
    private final long createdAtMillis;
    /**
     * Set only inside the registration runnable, after every frame has been passed to method_4616;
     * close resets it.
     */
    private boolean registered;

    private RemoteAsset(String cacheKey, List<Frame> frames) {
        this.cacheKey = cacheKey;
        this.frames = frames;
        this.createdAtMillis = System.currentTimeMillis();
    }

    /**
     * Chooses the decoder from the magic bytes alone, so a name or content type has no effect;
     * decoding failures propagate and no asset is built.
     */
    public static RemoteAsset decode(String cacheKey, byte[] data) throws IOException {
        List<Frame> decoded;
        if (isGif(data)) {
            decoded = decodeGif(cacheKey, data);
        } else if (isMp4(data)) {
            decoded = decodeMp4(cacheKey, data);
        } else {
            decoded = decodeStatic(cacheKey, data);
        }
        return new RemoteAsset(cacheKey, decoded);
    }

    /**
     * Wraps an already decoded image as one frame; its 1000 ms delay is never read, because
     * textureForNow returns single frames directly.
     */
    public static RemoteAsset fromImage(String cacheKey, BufferedImage image) throws IOException {
        return new RemoteAsset(cacheKey, List.of(new Frame(id(cacheKey, 0), toNativeImage(image), image.getWidth(), image.getHeight(), 1000)));
    }

    public int width() {
        return this.frames.getFirst().width;
    }

    public int height() {
        return this.frames.getFirst().height;
    }

    /**
     * Example: delays 100, 100, 300 give a 500 ms loop; after 1234 ms frameTime is 234, the cursor
     * passes 100 and 200, and 234 < 500 selects the third frame. Off the render thread
     * registration is only queued, so the returned id may not be bound yet.
     */
    public class_2960 textureForNow() {
        this.ensureRegistered();
        if (this.frames.size() == 1) {
            return this.frames.getFirst().id;
        }

        // Clamped so a system clock that moves backwards cannot produce a negative offset.
        long elapsed = Math.max(0L, System.currentTimeMillis() - this.createdAtMillis);
        long loopDuration = this.frames.stream().mapToLong(frame -> frame.delayMillis).sum();
        // The zero check keeps the modulo from throwing ArithmeticException when all delays sum to
        // 0.
        long frameTime = loopDuration <= 0 ? 0 : elapsed % loopDuration;
        long cursor = 0;
        for (Frame frame : this.frames) {
            cursor += frame.delayMillis;
            if (frameTime < cursor) {
                return frame.id;
            }
        }
        // Reached only when every delay is 0, because the modulo otherwise keeps frameTime below
        // the summed delays.
        return this.frames.getLast().id;
    }

    @Override
    public void close() {
        // Frames are unregistered by id only when registration actually ran, but each frame's
        // image or texture is closed either way.
        class_310 client = class_310.method_1551();
        for (Frame frame : this.frames) {
            if (this.registered) {
                client.method_1531().method_4615(frame.id);
            }
            frame.close();
        }
        this.registered = false;
    }

    /**
     * On the render thread registration runs at once; elsewhere it is handed to the client's
     * execute and registered becomes true only when that task runs.
     */
    private void ensureRegistered() {
        if (this.registered) {
            return;
        }

        Runnable register = () -> {
            class_310 client = class_310.method_1551();
            for (Frame frame : this.frames) {
                // texture() creates the class_1043 once and caches it, which later makes
                // Frame.close close the texture instead of the raw image.
                class_1043 texture = frame.texture();
                client.method_1531().method_4616(frame.id, texture);
                texture.method_4524();
            }
            this.registered = true;
        };

        if (RenderSystem.isOnRenderThread()) {
            register.run();
        } else {
            class_310.method_1551().execute(register);
        }
    }

    /**
     * ImageIO returns null when no reader matches the bytes; class_1011.method_49277 is then tried
     * on the same data.
     */
    private static List<Frame> decodeStatic(String cacheKey, byte[] data) throws IOException {
        BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(data));
        if (buffered != null) {
            return List.of(new Frame(id(cacheKey, 0), toNativeImage(buffered), buffered.getWidth(), buffered.getHeight(), 1000));
        }

        class_1011 image = class_1011.method_49277(data);
        return List.of(new Frame(id(cacheKey, 0), image, image.method_4307(), image.method_4323(), 1000));
    }

    /**
     * JCodec reads from a seekable channel, so the bytes go to a temp file that the finally block
     * deletes on success and on failure.
     */
    private static List<Frame> decodeMp4(String cacheKey, byte[] data) throws IOException {
        File temp = File.createTempFile("realtime-assets-", ".mp4");
        List<Frame> decoded = new ArrayList<>();
        try {
            Files.write(temp.toPath(), data);
            try (SeekableByteChannel channel = NIOUtils.readableChannel(temp)) {
                FrameGrab grab = FrameGrab.createFrameGrab(channel);
                DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
                int totalFrames = Math.max(0, meta.getTotalFrames());
                double duration = Math.max(0.0D, meta.getTotalDuration());
                int targetFps = 12;
                int maxFrames = 240;

                if (totalFrames > 0 && duration > 0.0D) {
                    // Samples at 12 fps capped at 240 frames: 10.5 s gives ceil(126) = 126 frames,
                    // while 30 s would need 360 and is capped at 240 with a 0.125 s step and 125
                    // ms delay, keeping total playback length.
                    int outputFrames = Math.max(1, Math.min(maxFrames, (int) Math.ceil(duration * targetFps)));
                    double step = duration / outputFrames;
                    // Floor of 20 ms; a 0.05 s clip gives one frame with step 0.05 and delay 50.
                    int delay = Math.max(20, (int) Math.round(step * 1000.0D));
                    for (int i = 0; i < outputFrames; i++) {
                        grab.seekToSecondPrecise(i * step);
                        Picture picture = grab.getNativeFrame();
                        // A missing picture ends sampling early; frames already decoded are kept.
                        if (picture == null) {
                            break;
                        }
                        BufferedImage frame = AWTUtil.toBufferedImage(picture);
                        decoded.add(new Frame(id(cacheKey, i), toNativeImage(frame), frame.getWidth(), frame.getHeight(), delay));
                    }
                } else {
                    // Used when the track reports no frame count or duration; 83 ms is roughly the
                    // same 12 fps, reading frames in order up to 240.
                    int delay = 83;
                    for (int i = 0; i < maxFrames; i++) {
                        Picture picture = grab.getNativeFrame();
                        if (picture == null) {
                            break;
                        }
                        BufferedImage frame = AWTUtil.toBufferedImage(picture);
                        decoded.add(new Frame(id(cacheKey, i), toNativeImage(frame), frame.getWidth(), frame.getHeight(), delay));
                    }
                }
                if (decoded.isEmpty()) {
                    throw new IOException("MP4 has no decodable video frames");
                }
                return decoded;
            } catch (Exception exception) {
                decoded.forEach(Frame::close);
                if (exception instanceof IOException ioException) {
                    throw ioException;
                }
                throw new IOException("Could not decode MP4", exception);
            }
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * Every output frame is a full-canvas snapshot, so partial GIF frames that patch only a
     * rectangle still display as complete pictures.
     */
    private static List<Frame> decodeGif(String cacheKey, byte[] data) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        // Without a GIF reader only the first image is decoded, through decodeStatic.
        if (!readers.hasNext()) {
            return decodeStatic(cacheKey, data);
        }

        ImageReader reader = readers.next();
        List<Frame> decoded = new ArrayList<>();
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(input, false);
            // Passing true makes the reader scan the whole stream to count frames.
            int count = reader.getNumImages(true);
            Size screen = readGifCanvasSize(reader);
            BufferedImage canvas = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB);
            Disposal previousDisposal = Disposal.NONE;
            Rectangle previousBounds = new Rectangle();
            BufferedImage previousCanvas = null;

            for (int index = 0; index < count; index++) {
                // The previous frame's disposal runs before the current frame is drawn, since GIF
                // disposal describes what happens after a frame has been shown.
                applyDisposal(canvas, previousDisposal, previousBounds, previousCanvas);

                IIOMetadata metadata = reader.getImageMetadata(index);
                GifFrameInfo info = readGifFrameInfo(metadata);
                BufferedImage frameImage = applyGifTransparency(reader.read(index), info.transparentColorIndex);
                // Snapshot taken before this frame is drawn so that, on the next iteration,
                // RESTORE_TO_PREVIOUS can put the canvas back as it was.
                BufferedImage beforeFrame = info.disposal == Disposal.RESTORE_TO_PREVIOUS ? copy(canvas) : null;

                Graphics2D graphics = canvas.createGraphics();
                graphics.drawImage(frameImage, info.x, info.y, null);
                graphics.dispose();

                // Copied because canvas keeps changing on later iterations.
                BufferedImage composed = copy(canvas);
                decoded.add(new Frame(id(cacheKey, index), toNativeImage(composed), composed.getWidth(), composed.getHeight(), info.delayMillis));
                previousDisposal = info.disposal;
                previousBounds = new Rectangle(info.x, info.y, frameImage.getWidth(), frameImage.getHeight());
                previousCanvas = beforeFrame;
            }
            if (decoded.isEmpty()) {
                throw new IOException("GIF has no frames");
            }
            return decoded;
        } catch (IOException | RuntimeException exception) {
            decoded.forEach(Frame::close);
            throw exception;
        } finally {
            reader.dispose();
        }
    }

    /**
     * Reads the logical screen size from the stream metadata's LogicalScreenDescriptor; a missing
     * descriptor, a runtime failure while parsing, or a non-positive size falls back to the first
     * frame's dimensions.
     */
    private static Size readGifCanvasSize(ImageReader reader) throws IOException {
        try {
            IIOMetadata metadata = reader.getStreamMetadata();
            if (metadata != null) {
                String format = metadata.getNativeMetadataFormatName();
                if (format != null) {
                    Node root = metadata.getAsTree(format);
                    NodeList nodes = ((Element) root).getElementsByTagName("LogicalScreenDescriptor");
                    if (nodes.getLength() > 0) {
                        Node item = nodes.item(0);
                        int width = Integer.parseInt(item.getAttributes().getNamedItem("logicalScreenWidth").getNodeValue());
                        int height = Integer.parseInt(item.getAttributes().getNamedItem("logicalScreenHeight").getNodeValue());
                        if (width > 0 && height > 0) {
                            return new Size(width, height);
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }

        BufferedImage first = reader.read(0);
        return new Size(first.getWidth(), first.getHeight());
    }

    /**
     * Matches the "GIF8" prefix shared by GIF87a and GIF89a headers.
     */
    private static boolean isGif(byte[] data) {
        return data.length >= 6
            && data[0] == 'G'
            && data[1] == 'I'
            && data[2] == 'F'
            && data[3] == '8';
    }

    /**
     * ISO base media files begin with a four-byte box size followed by the "ftyp" box type, so
     * bytes 4 to 7 are checked.
     */
    private static boolean isMp4(byte[] data) {
        return data.length >= 12
            && data[4] == 'f'
            && data[5] == 't'
            && data[6] == 'y'
            && data[7] == 'p';
    }

    /**
     * Missing native format or any runtime parsing error yields defaults: position 0,0, 100 ms, no
     * disposal and no transparency.
     */
    private static GifFrameInfo readGifFrameInfo(IIOMetadata metadata) {
        String format = metadata.getNativeMetadataFormatName();
        if (format == null) {
            return new GifFrameInfo(0, 0, 100, Disposal.NONE, -1);
        }

        try {
            Node root = metadata.getAsTree(format);
            Element element = (Element) root;
            int x = 0;
            int y = 0;
            NodeList imageDescriptors = element.getElementsByTagName("ImageDescriptor");
            if (imageDescriptors.getLength() > 0) {
                Node descriptor = imageDescriptors.item(0);
                x = parseAttribute(descriptor, "imageLeftPosition", 0);
                y = parseAttribute(descriptor, "imageTopPosition", 0);
            }

            int delayMillis = 100;
            Disposal disposal = Disposal.NONE;
            int transparentColorIndex = -1;
            NodeList controls = element.getElementsByTagName("GraphicControlExtension");
            if (controls.getLength() > 0) {
                Node item = controls.item(0);
                // delayTime is in hundredths of a second: 5 gives 50 ms, 0 or 1 is raised to 20
                // ms, and a missing attribute gives 10, so 100 ms.
                delayMillis = Math.max(20, parseAttribute(item, "delayTime", 10) * 10);
                disposal = Disposal.fromMetadata(attribute(item, "disposalMethod"));
                // The transparent index is used only when transparentColorFlag is TRUE; otherwise
                // it stays -1.
                if ("TRUE".equalsIgnoreCase(attribute(item, "transparentColorFlag"))) {
                    transparentColorIndex = parseAttribute(item, "transparentColorIndex", -1);
                }
            }
            return new GifFrameInfo(x, y, delayMillis, disposal, transparentColorIndex);
        } catch (RuntimeException ignored) {
            return new GifFrameInfo(0, 0, 100, Disposal.NONE, -1);
        }
    }

    /**
     * Only indexed images are converted: the palette is expanded to ARGB and pixels using the
     * transparent index stay fully transparent. A pixel whose index lies outside the palette also
     * stays 0, since the new ARGB image starts zeroed.
     */
    private static BufferedImage applyGifTransparency(BufferedImage source, int transparentColorIndex) {
        if (transparentColorIndex < 0 || !(source.getColorModel() instanceof IndexColorModel colorModel)) {
            return source;
        }

        BufferedImage transparent = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int mapSize = colorModel.getMapSize();
        int[] colors = new int[mapSize];
        colorModel.getRGBs(colors);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int index = source.getRaster().getSample(x, y, 0);
                if (index == transparentColorIndex) {
                    transparent.setRGB(x, y, 0);
                } else if (index >= 0 && index < colors.length) {
                    transparent.setRGB(x, y, colors[index]);
                }
            }
        }
        return transparent;
    }

    /**
     * RESTORE_TO_BACKGROUND clears the previous frame's rectangle to fully transparent pixels;
     * RESTORE_TO_PREVIOUS redraws the saved snapshot with Src so its transparent pixels overwrite
     * too; NONE leaves the canvas as it is.
     */
    private static void applyDisposal(BufferedImage canvas, Disposal disposal, Rectangle bounds, BufferedImage previousCanvas) {
        if (disposal == Disposal.RESTORE_TO_BACKGROUND) {
            Graphics2D graphics = canvas.createGraphics();
            graphics.setComposite(AlphaComposite.Clear);
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            graphics.dispose();
        } else if (disposal == Disposal.RESTORE_TO_PREVIOUS && previousCanvas != null) {
            Graphics2D graphics = canvas.createGraphics();
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(previousCanvas, 0, 0, null);
            graphics.dispose();
        }
    }

    /**
     * Src composite copies alpha exactly instead of blending onto the empty target; the result is
     * always a new ARGB image.
     */
    private static BufferedImage copy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.setComposite(AlphaComposite.Src);
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return copy;
    }

    /**
     * The fallback applies only to an absent attribute; a non-numeric value throws
     * NumberFormatException, which readGifFrameInfo catches.
     */
    private static int parseAttribute(Node node, String name, int fallback) {
        String value = attribute(node, name);
        if (value == null) {
            return fallback;
        }
        return Integer.parseInt(value);
    }

    private static String attribute(Node node, String name) {
        Node value = node.getAttributes().getNamedItem(name);
        return value == null ? null : value.getNodeValue();
    }

    /**
     * Redraws any source type into ARGB with Src, then copies each pixel's ARGB int into a new
     * class_1011 through method_61941.
     */
    private static class_1011 toNativeImage(BufferedImage source) throws IOException {
        BufferedImage argb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = argb.createGraphics();
        graphics.setComposite(AlphaComposite.Src);
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();

        class_1011 image = new class_1011(argb.getWidth(), argb.getHeight(), true);
        for (int y = 0; y < argb.getHeight(); y++) {
            for (int x = 0; x < argb.getWidth(); x++) {
                image.method_61941(x, y, argb.getRGB(x, y));
            }
        }
        return image;
    }

    /**
     * Example: key "abc" and frame 3 give realtime_assets:remote/abc/3, so each frame of an asset
     * gets its own id.
     */
    private static class_2960 id(String cacheKey, int frame) {
        return class_2960.method_60655("realtime_assets", "remote/" + cacheKey + "/" + frame);
    }

    @Environment(EnvType.CLIENT)
    private static final class Frame {
        private final class_2960 id;
        private final class_1011 image;
        private final int width;
        private final int height;
        private final long delayMillis;
        /**
         * Null until the first registration.
         */
        private class_1043 texture;

        private Frame(class_2960 id, class_1011 image, int width, int height, long delayMillis) {
            this.id = id;
            this.image = image;
            this.width = width;
            this.height = height;
            this.delayMillis = delayMillis;
        }

        private class_1043 texture() {
            if (this.texture == null) {
                this.texture = new class_1043(() -> "Realtime asset", this.image);
            }
            return this.texture;
        }

        private void close() {
            if (this.texture != null) {
                this.texture.close();
            } else {
                this.image.close();
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record Size(int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    private record GifFrameInfo(int x, int y, int delayMillis, Disposal disposal, int transparentColorIndex) {
    }

    @Environment(EnvType.CLIENT)
    private enum Disposal {
        NONE,
        RESTORE_TO_BACKGROUND,
        RESTORE_TO_PREVIOUS;

        /**
         * Maps the GIF metadata disposalMethod strings; any other value, including null, becomes
         * NONE and leaves the canvas unchanged.
         */
        private static Disposal fromMetadata(String value) {
            if ("restoreToBackgroundColor".equals(value)) {
                return RESTORE_TO_BACKGROUND;
            }
            if ("restoreToPrevious".equals(value)) {
                return RESTORE_TO_PREVIOUS;
            }
            return NONE;
        }
    }
}
