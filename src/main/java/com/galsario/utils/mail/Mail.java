package com.galsario.utils.mail;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * A mail handed to the user's mail app through a chooser: subject, body and attachments shared
 * from a FileProvider, with read access granted to the receiving app.
 */
public class Mail {
    private final Context context;
    private final Intent intent;
    private final String title;

    private Mail(Context context, Intent intent, String title) {
        this.context = context;
        this.intent = intent;
        this.title = title;
    }

    /**
     * Opens the chooser in a new task, so any Context can send.
     */
    public void send() {
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static class MailBuilder {
        private final Context context;
        private final ArrayList<Uri> attachments = new ArrayList<>();
        private String body;
        private String subject;
        private String label;
        private String title;

        public MailBuilder(Context context) {
            this.context = context;
        }

        public MailBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public MailBuilder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        /**
         * Label of the clip that carries the attachments.
         */
        public MailBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Title of the chooser.
         */
        public MailBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Replaces any attachment added before.
         */
        public MailBuilder setAttachment(File file, String authority) {
            attachments.clear();
            return addAttachment(file, authority);
        }

        public MailBuilder addAttachment(File file, String authority) {
            attachments.add(FileProvider.getUriForFile(context, authority, file));
            return this;
        }

        public Mail build() {
            Intent intent = new Intent(attachments.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            if (attachments.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            } else if (attachments.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
            }
            if (!attachments.isEmpty()) {
                ClipData clip = ClipData.newRawUri(label, attachments.get(0));
                for (int i = 1; i < attachments.size(); i++) {
                    clip.addItem(new ClipData.Item(attachments.get(i)));
                }
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return new Mail(context, intent, title);
        }
    }
}
