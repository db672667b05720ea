/*
 * Runs the log-sharing screen: uploading logs to obtain a session code, mailing or exporting the
 * log files, and sharing or copying that code. onResume opens a StreamerConnector whose callbacks
 * attach or detach the LogUploader and register uploadStateListener; onPause removes the listener,
 * releases the connection and stops the countdown. Upload state changes and the countdown timer
 * both end in updatePreferences, which decides whether upload can be clicked and whether the
 * session-code entries are shown. Each upload click blocks further uploads for 30 seconds through
 * a static deadline, so the block outlives this fragment and the countdown resumes on the next
 * onResume.
 */
package com.galsario.streamer.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.StreamerControl;
import com.galsario.streamer.log.LogExporter;
import com.galsario.streamer.log.LogUploader;
import com.galsario.streamer.utils.SupportMailer;
import com.galsario.utils.observable.Observer2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provider.Provider;

/**
 * Preference - Upload log.
 */
public class UploadLogPreferences extends PreferenceFragmentCompat {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Created in each onResume and released and nulled in each onPause.
     */
    private StreamerConnector serviceConnection;
    /**
     * Non-null only between the connected and disconnected callbacks; every use checks for null
     * first.
     */
    private LogUploader logUploader;

    private Preference uploadPreference;
    private Preference shareSessionPreference;
    private Preference copySessionPreference;

    /**
     * Shows the remaining block time in the upload title. Only one timer is kept, and any previous
     * one is cancelled before a new one replaces it.
     */
    private CountDownTimer countdownTimer;
    /**
     * Set to true by the observer on STARTED and to false on SUCCESS or INIT; it keeps the upload
     * entry disabled while an upload runs.
     */
    private boolean uploading;
    /**
     * Static deadline in epoch milliseconds, shared by all instances of this fragment. A value of
     * 0 or any past time means uploads are not blocked.
     */
    private static long uploadBlockedUntil;

    private void updatePreferences() {
        long now = System.currentTimeMillis();
        // Blocked only while the deadline is still in the future. For example, a deadline of
        // 1,030,000 at now = 1,000,000 leaves 30,000 ms, so upload stays disabled.
        boolean uploadBlocked = (uploadBlockedUntil - now) > 0;
        // Upload is clickable only when a LogUploader is connected, no upload is running and the
        // block has expired.
        boolean uploadPreferenceEnabled = logUploader != null && !uploading && !uploadBlocked;

        // Calls setEnabled only on a real change, so the trace log records transitions and not
        // every refresh.
        if (uploadPreference != null && uploadPreference.isEnabled() != uploadPreferenceEnabled) {
            uploadPreference.setEnabled(uploadPreferenceEnabled);
            logger.trace("upload preference {}", uploadPreferenceEnabled);
        }
        // Share and copy are shown only after a successful upload, because only then is a session
        // code available. When the uploader is disconnected, their visibility is left as it was.
        if (logUploader != null) {
            if (shareSessionPreference != null) {
                shareSessionPreference.setVisible(logUploader.getState() == LogUploader.UploadState.SUCCESS);
            }
            if (copySessionPreference != null) {
                copySessionPreference.setVisible(logUploader.getState() == LogUploader.UploadState.SUCCESS);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        uploadPreference = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_upload_log));

        /*
         * Upload
         */
        if (uploadPreference != null) {
            // Enabled at first; onResume calls updatePreferences, which then corrects this from
            // the uploader and block state.
            uploadPreference.setEnabled(true);
            uploadPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    logger.debug("sending log by upload");
                    // The 30-second block below is applied even when no uploader is connected and
                    // nothing starts.
                    if (logUploader != null) logUploader.startUpload();

                    long uploadBlockTimeMs = TimeUnit.SECONDS.toMillis(30);
                    uploadBlockedUntil = System.currentTimeMillis() + uploadBlockTimeMs;
                    // Cancelled first so that two timers never rewrite the title at the same time.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    countdownTimer = new UploadCountdownTimer(uploadBlockTimeMs);
                    countdownTimer.start();
                    return true;
                }
            });
            logger.trace("{} upload", "allow");
        }

        /*
         * Mail
         */
        Preference preferenceMail = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_send_log_mail));
        if (preferenceMail != null) {
            preferenceMail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    logger.debug("sending log by email");
                    SupportMailer mailer = new SupportMailer(getActivity());

                    StreamerApp streamerApp = (StreamerApp) requireContext().getApplicationContext();
                    // The log folder is taken to be the parent directory of the app's data file.
                    File logFile = streamerApp.getDataFile();
                    try {
                        File logFileFolder = logFile.getParentFile();
                        // Attaches every file in that folder. If getting or listing the folder
                        // throws, the mail falls back to the single data file.
                        mailer.setAttachments(Arrays.asList(logFileFolder.listFiles()));
                    } catch (Exception e) {
                        mailer.setAttachment(logFile);
                    }
                    mailer.send();
                    return true;
                }
            });
        }

        /*
         * Export log files
         */
        Preference preferenceExportLogs = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_export_log));
        if (preferenceExportLogs != null) {
            preferenceExportLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    logger.debug("sending log by export");
                    try {
                        List<Uri> uris = new LogExporter(requireContext().getApplicationContext())
                                .setLogDirProvider(new Provider<File>() {
                                    @Override
                                    public File get() {
                                        File logFileFolder = null;
                                        try {
                                            StreamerApp streamerApp = (StreamerApp) requireContext().getApplicationContext();
                                            File logFile = streamerApp.getDataFile();
                                            logFileFolder = logFile.getParentFile();
                                        } catch (Exception e) {
                                            logger.warn("Failed to get log file - {}", e.getMessage());
                                        }
                                        return logFileFolder;
                                    }
                                })
                                .export();
                        // An empty result is turned into an exception so that it reaches the catch
                        // below, which logs a warning and shows no chooser.
                        if (uris.isEmpty()) {
                            throw new RuntimeException("no log files");
                        }
                        final Intent intent = new Intent();
                        intent.setType("application/octet-stream");
                        // A single file is sent with ACTION_SEND. Two or more need
                        // ACTION_SEND_MULTIPLE and an ArrayList, because
                        // putParcelableArrayListExtra only accepts that type, which is why the
                        // list is copied.
                        if (uris.size() == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            ArrayList<Uri> uriList = new ArrayList<>();
                            uriList.addAll(uris);
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                        }
                        // NO_HISTORY keeps the chosen target's activity off the back stack once
                        // the user leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(Intent.createChooser(intent, getString(AppResources.Strings.export_log_chooser_title)));
                    } catch (Exception e) {
                        logger.warn("Failed to export log - {}", e.getMessage());
                    }
                    return true;
                }
            });
        }

        /*
         * Share session code
         */
        shareSessionPreference = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_share_session_code));
        if (shareSessionPreference != null) {
            shareSessionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    logger.debug("share session code");
                    // Checked again at click time, because the entry can still be visible after
                    // the uploader disconnects or its state changes.
                    if (logUploader != null && logUploader.getState() == LogUploader.UploadState.SUCCESS) {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(AppResources.Strings.share_session_code_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, logUploader.getSessionCode());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(Intent.createChooser(intent, getString(AppResources.Strings.share_session_code_chooser_title)));
                    }
                    return true;
                }
            });
        }

        /*
         * Copy session code
         */
        copySessionPreference = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_copy_session_code));
        if (copySessionPreference != null) {
            copySessionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    logger.debug("copy session code");
                    if (logUploader != null && logUploader.getState() == LogUploader.UploadState.SUCCESS) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText(getString(AppResources.Strings.session_code_clip_label), logUploader.getSessionCode()));
                            Toast.makeText(getContext(), AppResources.Strings.session_code_copied, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // The failure toast includes the exception message through a formatted
                            // string resource.
                            Toast.makeText(getContext(), getString(AppResources.Strings.session_code_copy_failed, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(AppResources.Xml.preference_upload_log, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.trace("");

        final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(AppResources.Strings.upload_log_title);
        }

        // A new connection is made on each resume. Its callbacks set and clear logUploader and
        // refresh the entries each time.
        serviceConnection = new StreamerConnector(getContext()) {
            @Override
            public void onStreamerConnected(ComponentName componentName, StreamerControl streamerControl) {
                logger.trace("");
                logUploader = serviceConnection.getLog();
                if (logUploader != null) {
                    // Registered here and removed on disconnect and in onPause, so the uploader
                    // never holds this listener while the fragment is paused.
                    logUploader.addObserver(uploadStateListener);
                }
                updatePreferences();
            }

            @Override
            public void onStreamerDisconnected(ComponentName componentName) {
                logger.trace("");
                if (logUploader != null) {
                    logUploader.removeObserver(uploadStateListener);
                    logUploader = null;
                }
                updatePreferences();
            }
        };

        long now = System.currentTimeMillis();
        // Resumes the countdown for whatever time is left. For example, a resume 12 seconds after
        // a click starts an 18,000 ms timer, and the title shows about 18.
        if(uploadBlockedUntil > now) {
            countdownTimer = new UploadCountdownTimer(uploadBlockedUntil - now);
            countdownTimer.start();
        }

        updatePreferences();
    }

    /**
     * Ticks every second to show the remaining seconds in the upload title, then clears the block
     * and restores the plain title when it finishes.
     */
    private class UploadCountdownTimer extends CountDownTimer {
        public UploadCountdownTimer(long millis) {
            super(millis, TimeUnit.SECONDS.toMillis(1));
            logger.trace("value:{}s", TimeUnit.MILLISECONDS.toSeconds(millis));
        }

        @Override
        public void onFinish() {
            logger.trace("");
            if(uploadPreference != null) {
                uploadPreference.setTitle(AppResources.Strings.upload_log);
            }
            // Resetting the deadline to 0 before updatePreferences lets upload be enabled again as
            // soon as the timer ends.
            uploadBlockedUntil = 0L;
            updatePreferences();
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if(uploadPreference != null) {
                // Produces the base upload title followed by the seconds left in parentheses, for
                // example the title with "(29)" added after the first tick.
                uploadPreference.setTitle(getString(AppResources.Strings.upload_log) + " (" + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + ')');
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.trace("");

        if (logUploader != null) {
            logUploader.removeObserver(uploadStateListener);
        }
        if (serviceConnection != null) {
            serviceConnection.release();
        }
        serviceConnection = null;

        if (countdownTimer != null) {
            // Only the timer stops here. uploadBlockedUntil stays set, so the next onResume can
            // restart the countdown for the remaining time.
            countdownTimer.cancel();
        }
    }

    /**
     * LogUploader state change observer.
     */
    private final Observer2 uploadStateListener = new Observer2() {
        @Override
        public void onChanged(Object o, Object arg) {
            // A fragment that is no longer attached has no activity to post to, so the
            // notification is dropped.
            if (getActivity() == null) return;

            // Preference changes are moved onto the UI thread. The onChanged arguments are
            // ignored, and the state is read from logUploader.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the posted task, because a disconnect may have cleared
                    // logUploader after the task was posted.
                    if (logUploader == null) {
                        return;
                    }

                    logger.trace("state:{}", logUploader.getState());
                    switch (logUploader.getState()) {
                        case STARTED:
                            logger.debug("upload start");
                            uploadPreference.setSummary(AppResources.Strings.upload_log_uploading);
                            uploading = true;
                            updatePreferences();
                            break;

                        case SUCCESS:
                            logger.debug("upload success sessionCode:{}", logUploader.getSessionCode());
                            uploadPreference.setSummary(getString(AppResources.Strings.upload_log_success, logUploader.getSessionCode()));
                            uploading = false;
                            updatePreferences();
                            break;

                        case INIT:
                            // INIT with an error code means a failed upload. The code is shown in
                            // hex, for example 255 as 0xff, and then cleared so that a later INIT
                            // notification does not report it again.
                            if (logUploader.getErrorCode() != null) {
                                logger.debug("upload failed errorCode:0x{}", Integer.toHexString(logUploader.getErrorCode()));
                                uploadPreference.setSummary(getString(AppResources.Strings.upload_log_failed, "0x" + Integer.toHexString(logUploader.getErrorCode())));
                                logUploader.setErrorCode(null);
                            }
                            uploading = false;
                            updatePreferences();
                            break;
                    }
                }
            });
        }
    };
}
