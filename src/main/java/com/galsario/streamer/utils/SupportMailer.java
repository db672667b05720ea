/*
 * Sends a support mail through the Mail builder. The body opens with app version, OS, device and
 * locale lines and a separator, then the caller's text or a default text. Each attachment is
 * passed with an authority made of the package name plus ".provider". The setters return this for
 * chaining and take effect on the next send. Failures are logged, shown as a long toast and
 * reported by a false result.
 */
package com.galsario.streamer.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.galsario.streamer.AppResources;
import com.galsario.utils.mail.Mail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportMailer {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    /**
     * The single attachment is added only when the file exists; the list below is added without
     * that check.
     */
    private File         attachment;
    private List<File>   attachments;
    private String       body;
    private String       subject;

    public SupportMailer(Context context) {
        this.context = context;
    }

    private String buildBody() {
        final StringBuilder sb = new StringBuilder();

        // The version name and code are fixed values here, not read from the package.
        String v = context.getString(AppResources.Strings.app_version_info,
                    context.getString(AppResources.Strings.app_name),
                    "3.7.416",
                    307041600);
        sb.append(v).append("\n");

        v = context.getString(AppResources.Strings.os_version_info,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT);
        sb.append(v).append("\n");


        v = context.getString(AppResources.Strings.device_info,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.BRAND,
                Build.PRODUCT,
                Build.DEVICE);
        sb.append(v).append("\n");

        v = context.getString(AppResources.Strings.locale_info,
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());
        sb.append(v).append("\n");

        sb.append("------------------------------------------------").append("\n");

        // Falls back to the default body text when no body was set or it is empty.
        if (!TextUtils.isEmpty(this.body)) {
            v = this.body;
            sb.append(v);
        } else {
            v = context.getString(AppResources.Strings.support_mail_default_body);
            sb.append(v);
        }
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Always the string resource. The value given to setSubject is used as the mail title in send
     * instead.
     */
    public String getSubject() {
        return context.getString(AppResources.Strings.support_mail_subject);
    }

    public boolean send() {
        boolean success = false;
        try {
            final Mail.MailBuilder builder = new Mail.MailBuilder(context)
                    .setBody(buildBody())
                    .setSubject(getSubject())
                    .setLabel(context.getString(AppResources.Strings.support_mail_label));
            // The date pattern comes from resources and is formatted in the US locale, so the
            // output does not change with the device locale.
            final String date = new SimpleDateFormat(context.getString(AppResources.Strings.support_mail_date_format), Locale.US).format(new Date());
            // A subject set by the caller replaces the dated default title.
            builder.setTitle(TextUtils.isEmpty(subject)
                    ? context.getString(AppResources.Strings.support_mail_title, date)
                    : subject);

            final File a = this.attachment;
            if (a != null && a.exists()) {
                final String authorities = context.getPackageName()+".provider";
                builder.setAttachment(attachment, authorities);
                logger.debug("Attachment {} authorities:<{}>", attachment, authorities);
            }

            if (attachments != null) {
                final String authorities = context.getPackageName()+".provider";
                logger.debug("Export authorities:<{}>", authorities);
                for (File f : attachments) {
                    builder.addAttachment(f, authorities);
                    logger.debug("Attachment {}", f);
                }
            }

            // success becomes true only when send returns without an exception.
            builder.build().send();
            success = true;
        } catch (Exception e) {
            logger.error("Exception:\n", e);
        }
        if (!success) {
            Toast.makeText(context, AppResources.Strings.support_mail_failed, Toast.LENGTH_LONG).show();
        }
        return success;
    }

    public SupportMailer setAttachment(File attachment) {
        this.attachment = attachment;
        return this;
    }

    public SupportMailer setAttachments(List<File> attachments) {
        this.attachments = attachments;
        return this;
    }

    public SupportMailer setBody(String body) {
        this.body = body;
        return this;
    }

    public SupportMailer setSubject(String subject) {
        this.subject = subject;
        return this;
    }
}
