package com.galsario.utils.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Android clipboard as a shared Clipboard. A clip set by a source is put on the system
 * clipboard; each change of the system clipboard goes to every listener except the one of the
 * source that set it. ClipboardManager is used on the main thread.
 */
public class SystemClipboard implements Clipboard, ClipboardManager.OnPrimaryClipChangedListener {
    private static final Logger logger = LoggerFactory.getLogger("ST-Clip");

    private final ClipboardManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, ClipListener> listeners = new LinkedHashMap<>();
    /**
     * The source whose clip is on the system clipboard; null when it came from another app.
     */
    private String owner;
    private boolean registered;

    public SystemClipboard(Context context) {
        manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void setClip(final String sourceId, final ClipContent content) {
        handler.post(() -> {
            ClipData clip = toClipData(content);
            if (clip == null) {
                return;
            }
            synchronized (listeners) {
                owner = sourceId;
            }
            manager.setPrimaryClip(clip);
        });
    }

    @Override
    public void addListener(String sourceId, ClipListener listener) {
        synchronized (listeners) {
            listeners.put(sourceId, listener);
        }
        handler.post(() -> {
            if (!registered) {
                manager.addPrimaryClipChangedListener(this);
                registered = true;
            }
        });
    }

    @Override
    public void removeListener(String sourceId) {
        synchronized (listeners) {
            listeners.remove(sourceId);
        }
    }

    @Override
    public void release() {
        synchronized (listeners) {
            listeners.clear();
        }
        handler.post(() -> {
            if (registered) {
                manager.removePrimaryClipChangedListener(this);
                registered = false;
            }
        });
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = manager.getPrimaryClip();
        if (clip == null) {
            return;
        }
        ClipContent content = toClipContent(clip);
        Map<String, ClipListener> targets;
        synchronized (listeners) {
            targets = new LinkedHashMap<>(listeners);
            if (owner != null) {
                targets.remove(owner);
                owner = null;
            }
        }
        logger.trace("clip:{} listeners:{}", content, targets.keySet());
        for (ClipListener listener : targets.values()) {
            listener.onClipChanged(content);
        }
    }

    private static ClipData toClipData(ClipContent content) {
        if (content.items.isEmpty()) {
            return null;
        }
        String[] mimeTypes = content.mimeTypes.isEmpty()
                ? new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}
                : content.mimeTypes.toArray(new String[0]);
        ClipData clip = null;
        for (ClipContent.Item item : content.items) {
            ClipData.Item clipItem = new ClipData.Item(item.text, item.html, item.intent, item.uri);
            if (clip == null) {
                clip = new ClipData(new ClipDescription(content.label, mimeTypes), clipItem);
            } else {
                clip.addItem(clipItem);
            }
        }
        return clip;
    }

    private static ClipContent toClipContent(ClipData clip) {
        ClipDescription description = clip.getDescription();
        CharSequence label = description != null ? description.getLabel() : null;
        ClipContent.Builder builder = new ClipContent.Builder(label != null ? label.toString() : "");
        if (description != null) {
            for (int i = 0; i < description.getMimeTypeCount(); i++) {
                builder.addMimeType(description.getMimeType(i));
            }
        }
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            CharSequence text = item.getText();
            builder.addItem(ClipContent.Item.create(text != null ? text.toString() : null,
                    item.getHtmlText(), item.getUri(), item.getIntent()));
        }
        return builder.build();
    }
}
