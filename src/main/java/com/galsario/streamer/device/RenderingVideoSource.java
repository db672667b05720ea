package com.galsario.streamer.device;

import android.graphics.Rect;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.media.video.SurfaceListener;
import com.galsario.media.video.SurfaceRenderer3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderingVideoSource extends VideoRenderer {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private static RenderingVideoSource.RenderSourceFactory factory = new RenderSourceFactory() {
        @Override
        public SurfaceListener.DrawListener createSource(SurfaceListener renderer, int width, int height) {
            logger.trace("renderer:{} width:{} height:{}", renderer, width, height);
            SurfaceRenderer3 surfaceRenderer3 = new SurfaceRenderer3(renderer);

            surfaceRenderer3.setSize(width, height);
            return surfaceRenderer3;
        }
    };

    public interface RenderSourceFactory {
        SurfaceListener.DrawListener createSource(SurfaceListener renderer, int width, int height);
    }

    private SurfaceListener.DrawListener source;

    private final List<RendererListener> clients = new ArrayList<>();
    private final Map<RendererListener, RequestConfig> configs = new HashMap<>();
    private int bufferWidth;
    private int bufferHeight;
    private int frameWidth;
    private int frameHeight;
    private int rotation = 0;
    private Rect crop;

    private int viewWidth;
    private int viewHeight;

    private static class RequestConfig {
        public int width;
        public int height;
        public int rotation;
        public Rect crop;
        public int bufferWidth;
        public int bufferHeight;
    }

    public RenderingVideoSource(@NonNull VideoRenderer source) {
        logger.trace("this:0x{} source:{}", Integer.toHexString(hashCode()), source);
        this.upstream = source;
    }

    public static void setFactory(RenderSourceFactory factory) {
        RenderingVideoSource.factory = factory;
    }

    private void configureClient(RendererListener client) {
        logger.trace("client:{}", client);
        RequestConfig requestConfig = configs.get(client);
        if (requestConfig == null) {
            logger.warn("No request config for client - {}", client);
            return;
        }

        logger.trace("config width:{} height:{} rotation:{} crop:{}",
                requestConfig.width,
                requestConfig.height,
                requestConfig.rotation,
                requestConfig.crop);

        if (requestConfig.bufferWidth == bufferWidth && requestConfig.bufferHeight == bufferHeight) {
            int outWidth = requestConfig.width;
            int outHeight = requestConfig.height;
            if (1 == requestConfig.rotation || 3 == requestConfig.rotation) {
                // Rotate width and height
                int tmp = outWidth;
                outWidth = outHeight;
                outHeight = tmp;
            }

            int outRotation = requestConfig.rotation + rotation;
            // Ensure positive before mod
            while (outRotation < 0) {
                outRotation += 4;
            }
            outRotation %= 4;

            logger.trace("outWidth:{} outHeight:{} outRotation:{}", outWidth, outHeight, outRotation);


            SurfaceListener.DrawListener drawSurface = new CropRotateSurfaceTarget(source, outRotation, crop);
            client.onFrame(drawSurface, outWidth, outHeight, requestConfig.rotation, null);
        } else {
            logger.trace("Config out-dated");
        }
    }

    @Override
    public void start(@NonNull RendererListener client, int width, int height, int rotation) {
        super.start(client, width, height, rotation);

        logger.trace("client:{} width:{} height:{} rotation:{}", client, width, height, rotation);
        int bufferWidth = viewWidth;
        int bufferHeight = viewHeight;
        if (bufferWidth == 0 && bufferHeight == 0) {
            // Should not happen, surface view should resize first
            // Use requested size
            logger.warn("Should not happen");
            bufferWidth = width;
            bufferHeight = height;
        }

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.width = width;
        requestConfig.height = height;
        requestConfig.rotation = rotation;
        requestConfig.bufferWidth = bufferWidth;
        requestConfig.bufferHeight = bufferHeight;
        this.configs.put(client, requestConfig);

        if (this.bufferWidth != bufferWidth || this.bufferHeight != bufferHeight) {
            // Update capture size
            this.bufferWidth = bufferWidth;
            this.bufferHeight = bufferHeight;

            // Trigger upstream to start
            upstream.start(sourceListener, this.bufferWidth, this.bufferHeight, 0);
        } else if (clients.contains(client) && source != null) {
            configureClient(client);
        }
    }

    @Override
    public boolean isHardware() {
        return true;
    }

    private final RendererListener sourceListener = new RendererListener() {
        @Override
        public void onError(int reason) {
            logger.trace("+, reason:{}", reason);
            if (source != null) {
                source.stop();
                source = null;
            }
            for (RendererListener client : clients) {
                client.onError(reason);
            }
            logger.trace("-");
        }

        @Override
        public void onReady() {
            onError(0);
        }

        @Override
        public void onFrame(@NonNull SurfaceListener renderer, int width, int height, int rotation, @Nullable Rect cropRect) {
            logger.trace("+ width:{} height:{} rotation:{} crop:{}", width, height, rotation, cropRect);
            frameWidth = width;
            frameHeight = height;
            RenderingVideoSource.this.rotation = rotation;
            crop = cropRect;

            if (source != null) {
                source.stop();
                logger.warn("Previous VideoSource not stop properly");
            }

            source = factory.createSource(renderer, frameWidth, frameHeight);
            source.start();

            for (RendererListener client : clients) {
                configureClient(client);
            }

            logger.trace("-");
        }
    };

    private final VideoRenderer upstream;

    private static class CropRotateSurfaceTarget extends SurfaceListener.DrawListenerForwarder {
        private final int rotation;
        private final Rect crop;

        public CropRotateSurfaceTarget(@NonNull SurfaceListener.DrawListener target, int rotation, Rect crop) {
            super(target);
            this.rotation = rotation;
            this.crop = crop;
        }

        @Override
        public void surfaceAdded(@NonNull Surface surface) {
            super.surfaceAdded(surface);
            int degree = RotationUtils.rotationToDegree(rotation);
            drawSurface(surface, degree);
            setViewport(surface, crop);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        logger.trace("width:{} height:{}", width, height);
        viewWidth = width;
        viewHeight = height;
        upstream.resize(width, height);
    }

    @Override
    public synchronized void setListener(@NonNull RendererListener client) {
        super.setListener(client);
        logger.trace("+ this:0x{} client:{}", Integer.toHexString(hashCode()), client);
        boolean first = clients.isEmpty();
        clients.add(client);

        if (first) {
            upstream.setListener(sourceListener);
        } else if (source != null) {
            configureClient(client);
        }

        logger.trace("-");
    }

    @Override
    public synchronized void clearListener(@NonNull RendererListener client) {
        super.clearListener(client);
        logger.trace("+ this:0x{} client:{}", Integer.toHexString(hashCode()), client);
        if (clients.remove(client)) {
            client.onError(0);
            if (clients.isEmpty()) {
                upstream.clearListener(sourceListener);
            }
        }
        configs.remove(client);
        logger.trace("-");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logger.trace("this:0x{}", Integer.toHexString(hashCode()));
    }
}
