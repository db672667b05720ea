package com.galsario.utils.clipboard;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One clip: a label, its items and the MIME types that describe them.
 */
public class ClipContent {
    public final String label;
    public final List<Item> items;
    public final List<String> mimeTypes;

    private ClipContent(String label, List<Item> items, List<String> mimeTypes) {
        this.label = label;
        this.items = Collections.unmodifiableList(items);
        this.mimeTypes = Collections.unmodifiableList(mimeTypes);
    }

    @NonNull
    @Override
    public String toString() {
        return "ClipContent{label='" + label + "', items=" + items + ", mimeTypes=" + mimeTypes + '}';
    }

    /**
     * One item may carry text, HTML, a content URI and an intent at once, like ClipData.Item.
     */
    public static class Item {
        public final String text;
        public final String html;
        public final Uri uri;
        public final Intent intent;

        private Item(String text, String html, Uri uri, Intent intent) {
            this.text = text;
            this.html = html;
            this.uri = uri;
            this.intent = intent;
        }

        public static Item create(@Nullable String text, @Nullable String html, @Nullable Uri uri, @Nullable Intent intent) {
            return new Item(text, html, uri, intent);
        }

        @NonNull
        @Override
        public String toString() {
            return "Item{text=" + (text != null) + ", html=" + (html != null) + ", uri=" + uri + '}';
        }
    }

    public static class Builder {
        private final String label;
        private final List<Item> items = new ArrayList<>();
        private final List<String> mimeTypes = new ArrayList<>();

        public Builder(String label) {
            this.label = label;
        }

        public Builder addItem(Item item) {
            items.add(item);
            return this;
        }

        public Builder addMimeType(String mimeType) {
            mimeTypes.add(mimeType);
            return this;
        }

        public ClipContent build() {
            return new ClipContent(label, items, mimeTypes);
        }
    }
}
