/*
 * Binds at most one VoiceCallClient to a ViewModel. attach installs a StatusListener on the client
 * that mirrors each status into a MutableLiveData. The control methods forward to the client when
 * one is attached and otherwise do nothing. detach clears the listener and the reference, and
 * attach calls it first so a previous client stops updating the LiveData.
 */
package com.galsario.streamer.session.voip;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galsario.streamer.session.VoiceCallClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceCallViewModel extends ViewModel implements VoiceCallController {
    private final Logger logger = LoggerFactory.getLogger("ST-VOICE");
    private VoiceCallClient client;
    private final MutableLiveData<VoiceCallStatus> status = new MutableLiveData<>();


    @Override
    public void setMinimized(boolean minimize) {
        logger.trace("");
        if (client != null) {
            client.setMinimized(minimize);
        }
    }

    @Override
    public final void hangup() {
        logger.trace("");
        if (client != null) {
            client.hangup();
        }
    }

    @Override
    public final void detach() {
        // Leaves the LiveData holding the last posted status instead of clearing it.
        if (client != null) {
            logger.trace("client:{}", client);
            client.setStatusListener(null);
            client = null;
        }
    }

    @Override
    public final void accept() {
        logger.trace("");
        if (client != null) {
            client.acceptCall();
        }
    }

    @Override
    public final void toggleAudioMute() {
        logger.trace("");
        if (client != null) {
            client.toggleAudioMute();
        }
    }


    @Override
    public boolean isConnected() {
        // Reports false when no client is attached.
        return client != null && client.isConnected();
    }

    @Override
    public final void attach(VoiceCallClient client) {
        // A null client, or the one already attached, is ignored. postValue is used for the first
        // snapshot and for later updates, so both may come from any thread and observers get them
        // on the main thread. Values posted in quick succession can be merged, with only the
        // latest delivered.
        if (client == null) {
            return;
        }
        if (this.client == client) {
            return;
        }
        detach();
        logger.trace("client:{}", client);
        this.client = client;
        status.postValue(client.getStatus());
        client.setStatusListener(new VoiceCallClient.StatusListener() {
            @Override
            public void onStatusChanged(VoiceCallStatus voiceCallStatus) {
                if (voiceCallStatus == null) {
                    return;
                }
                status.postValue(voiceCallStatus);
            }
        });
    }

    @Override
    public final VoiceCallClient get() {
        return client;
    }

    @Override
    public LiveData<VoiceCallStatus> getStatus() {
        return status;
    }

    @Override
    public final void reject(int rejectCause) {
        logger.trace("");
        if (client != null) {
            client.reject(rejectCause);
        }
    }


    @Override
    public final void toggleMicMute() {
        logger.trace("");
        if (client != null) {
            client.toggleMicMute();
        }
    }


}
