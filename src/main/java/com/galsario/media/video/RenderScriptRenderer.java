/*
 * Converts each decoded YUV frame to RGBA with RenderScript's YUV-to-RGB intrinsic and sends it
 * directly to the output Surface. onFormatChanged builds a YV12 input allocation and an RGBA
 * output allocation matching the frame size and connects the input to the converter.
 * onSurfaceReady records the surface, and the first onOutputBuffer after either call binds the
 * output allocation to it. Each buffer is then copied into a reusable byte array, loaded into the
 * input, converted and posted with ioSend. A format must be reported before the first buffer
 * arrives with a surface set, since the allocations are null until then.
 */
package com.galsario.media.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.KITKAT)
public class RenderScriptRenderer extends DecoderEventAdapter {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");
    private final RenderScript renderScript;
    private final ScriptIntrinsicYuvToRGB yuvConverter;
    /**
     * Both start at zero, so the first format with a positive size always builds the allocations.
     */
    private int width;
    private int height;
    private int rotation = -1;

    private Allocation yuvAllocation;
    private Allocation rgbaAllocation;
    private byte[] yuvBytes;
    private Surface surface;
    private boolean surfaceBound;


    public RenderScriptRenderer(@NonNull VideoRenderer renderer, Context ctx) {
        super(renderer);
        logger.trace("");
        renderScript = RenderScript.create(ctx);
        yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    private String formatBytes(final byte[] data, final int offset, final int length) {
        StringBuffer sb = new StringBuffer();
        final int total = Math.min(length, data.length - offset);
        int i = 0;
        for (i = 0; i < total; i++) {
            sb.append(String.format(Locale.US, "%02X ", data[offset + i]));
            if ((i + 1) % 16 == 0) {
                sb.append("\n");
            }
        }
        return sb.toString().trim();
    }

    @Override
    public void onOutputBuffer(Decoder decoder, Decoder.VideoBufferInfo bufferInfo, ByteBuffer buffer) {
        super.onOutputBuffer(decoder, bufferInfo, buffer);
        if (surface == null) {
            return;
        }
        // Binding waits until a frame arrives, so a surface that arrives before the allocations
        // exist, or a new output allocation after a size change, is attached exactly once.
        if (!surfaceBound) {
            surfaceBound = true;
            rgbaAllocation.setSurface(surface);
        }

        // The array only grows; a smaller frame reuses the larger array and only its first size
        // bytes are filled.
        if (yuvBytes == null || yuvBytes.length < bufferInfo.size) {
            yuvBytes = new byte[bufferInfo.size];
        }
        // Reading starts at the frame's offset in the decoder buffer, and the get advances the
        // buffer's position by size bytes.
        buffer.position(bufferInfo.offset);
        buffer.get(yuvBytes, 0, bufferInfo.size);
        yuvAllocation.copyFrom(yuvBytes);
        yuvConverter.forEach(rgbaAllocation);
        rgbaAllocation.ioSend();
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        super.onSurfaceReady(surface);
        logger.trace("");
        this.surface = surface;
        surfaceBound = false;
    }

    @Override
    public void onFormatChanged(Decoder decoder, Decoder.VideoFormat format) {
        super.onFormatChanged(decoder, format);
        if (width != format.width || height != format.height) {
            width = format.width;
            height = format.height;

            logger.info("Video size changed {}x{}", width, height);
            Type.Builder yuvType = new Type.Builder(renderScript, Element.YUV(renderScript));
            yuvType.setX(width);
            yuvType.setY(height);
            yuvType.setYuvFormat(ImageFormat.YV12);
            yuvAllocation = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);
            yuvConverter.setInput(yuvAllocation);

            final Type.Builder rgbaType;
            rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            rgbaType.setX(width);
            rgbaType.setY(height);
            rgbaAllocation = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
            // The new output allocation has no surface yet, so the next frame must bind it.
            surfaceBound = false;
        }
        if (rotation != format.rotate) {
            rotation = format.rotate;
            logger.info("Video rotation changed {}", rotation);
        }
    }

    @Override
    public void onSurfaceReleased(Surface surface) {
        super.onSurfaceReleased(surface);
        logger.trace("");
        this.surface = null;
    }

    /**
     * Logs the bytes as lowercase hex at debug level, sixteen per line, with any remainder on a
     * final line.
     */
    public void dumpBytes(final byte[] data, final int offset, final int length) {
        int total = Math.min(length, data.length);

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < total; i++) {
            sb.append(String.format(Locale.US, "%02x", data[offset + i]));
            if ((i + 1) % 16 == 0) {
                logger.debug(sb.toString());
                sb = new StringBuffer();
            } else {
                sb.append(" ");
            }
        }

        logger.debug(sb.toString());
    }
}
