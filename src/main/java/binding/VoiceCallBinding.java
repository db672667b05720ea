package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

/**
 * Binding for the voice call layout: peer name, ringing label, call timer, peer microphone state
 * and the call buttons (accept, reject, microphone, speaker, minimize, hang up).
 */
public final class VoiceCallBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton acceptButton;

    @NonNull
    public final ImageButton audioButton;

    @NonNull
    public final ImageButton hangupButton;

    @NonNull
    public final TextView incomingLabel;

    @NonNull
    public final ImageButton micButton;

    @NonNull
    public final ImageButton minimizeButton;

    @NonNull
    public final ImageView peerMicImage;

    @NonNull
    public final TextView peerNameText;

    @NonNull
    public final ImageButton rejectButton;

    @NonNull
    public final TextView timerText;

    private VoiceCallBinding(@NonNull LinearLayout rootView, @NonNull ImageButton acceptButton,
            @NonNull ImageButton audioButton, @NonNull ImageButton hangupButton,
            @NonNull TextView incomingLabel, @NonNull ImageButton micButton,
            @NonNull ImageButton minimizeButton, @NonNull ImageView peerMicImage,
            @NonNull TextView peerNameText, @NonNull ImageButton rejectButton,
            @NonNull TextView timerText) {
        this.rootView = rootView;
        this.acceptButton = acceptButton;
        this.audioButton = audioButton;
        this.hangupButton = hangupButton;
        this.incomingLabel = incomingLabel;
        this.micButton = micButton;
        this.minimizeButton = minimizeButton;
        this.peerMicImage = peerMicImage;
        this.peerNameText = peerNameText;
        this.rejectButton = rejectButton;
        this.timerText = timerText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static VoiceCallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static VoiceCallBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppResources.Layouts.voiceCall, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static VoiceCallBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = AppResources.Ids.accept;
            ImageButton acceptButton = ViewBindings.findChildViewById(rootView, id);
            if (acceptButton == null) {
                break missingId;
            }

            id = AppResources.Ids.toggleAudio;
            ImageButton audioButton = ViewBindings.findChildViewById(rootView, id);
            if (audioButton == null) {
                break missingId;
            }

            id = AppResources.Ids.hangup;
            ImageButton hangupButton = ViewBindings.findChildViewById(rootView, id);
            if (hangupButton == null) {
                break missingId;
            }

            id = AppResources.Ids.incomingLabel;
            TextView incomingLabel = ViewBindings.findChildViewById(rootView, id);
            if (incomingLabel == null) {
                break missingId;
            }

            id = AppResources.Ids.toggleMic;
            ImageButton micButton = ViewBindings.findChildViewById(rootView, id);
            if (micButton == null) {
                break missingId;
            }

            id = AppResources.Ids.minimize;
            ImageButton minimizeButton = ViewBindings.findChildViewById(rootView, id);
            if (minimizeButton == null) {
                break missingId;
            }

            id = AppResources.Ids.peerMicImage;
            ImageView peerMicImage = ViewBindings.findChildViewById(rootView, id);
            if (peerMicImage == null) {
                break missingId;
            }

            id = AppResources.Ids.peerNameText;
            TextView peerNameText = ViewBindings.findChildViewById(rootView, id);
            if (peerNameText == null) {
                break missingId;
            }

            id = AppResources.Ids.reject;
            ImageButton rejectButton = ViewBindings.findChildViewById(rootView, id);
            if (rejectButton == null) {
                break missingId;
            }

            id = AppResources.Ids.timerText;
            TextView timerText = ViewBindings.findChildViewById(rootView, id);
            if (timerText == null) {
                break missingId;
            }

            return new VoiceCallBinding((LinearLayout) rootView, acceptButton, audioButton,
                    hangupButton, incomingLabel, micButton, minimizeButton, peerMicImage,
                    peerNameText, rejectButton, timerText);
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
