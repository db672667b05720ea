package com.galsario.streamer.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.fulong.service.UploadService;
import com.galsario.streamer.security.TrustStoreManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The chat of one session, line by line, for the transcript the server asks for: report() PUTs
 * it as text to the URL the server handed out, trusting the certificates the user accepted.
 */
public class ChatLog {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public interface ChatLogFactory {
        ChatLog create();
    }

    public interface ChatLogCallback {
        void onReported(ChatLog chatLog, boolean success);
    }

    private final List<String> lines = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private String account;
    private String peerName;
    private TrustStoreManager trustStore;
    private boolean closed;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPeerName(String peerName) {
        this.peerName = peerName;
    }

    public void setTrustStore(@Nullable TrustStoreManager trustStore) {
        this.trustStore = trustStore;
    }

    /** A line the peer sent in the session. */
    public void addReceived(long sessionId, String message) {
        add(peerName, message);
    }

    /** A line this device sent. */
    public void addSent(String message) {
        add(account, message);
    }

    private synchronized void add(String name, String message) {
        if (closed) {
            return;
        }
        lines.add("[" + timeFormat.format(new Date()) + "] " + name + ": " + message);
    }

    public synchronized String getTranscript() {
        final StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * Uploads the transcript on a worker thread and tells the callback there.
     */
    public void report(@NonNull final String url, @Nullable final ChatLogCallback callback) {
        final byte[] transcript = getTranscript().getBytes(StandardCharsets.UTF_8);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UploadService service = new UploadService();
                trustUserCertificates(service);
                final UploadService.TaskInfo info = new UploadService.TaskInfo.Builder(url,
                        new ByteArrayInputStream(transcript))
                        .setMethod("PUT")
                        .setContentType(UploadService.TEXT_PLAIN)
                        .build();
                final boolean success = service.uploadSync(info, null, null);
                LOG.debug("Chat transcript {} bytes uploaded:{}", transcript.length, success);
                if (callback != null) {
                    callback.onReported(ChatLog.this, success);
                }
            }
        }, "chat-transcript").start();
    }

    private void trustUserCertificates(UploadService service) {
        final KeyStore keyStore = trustStore != null ? trustStore.getKeyStore() : null;
        if (keyStore == null) {
            return;
        }
        try {
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                final Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    service.trustCertificate(alias, (X509Certificate) certificate);
                }
            }
        } catch (Exception e) {
            LOG.warn("Failed to read trusted certificates - {}", e.getMessage());
        }
    }

    /** Later lines are dropped; a report still sends what was logged. */
    public synchronized void close() {
        closed = true;
    }
}
