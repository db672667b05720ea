/*
 * Keeps the current tips in one LiveData list, initially empty, that observers read through
 * getTips. addTip and removeTip change that list in place and then set it again so that observers
 * are notified. The find methods scan the list and return new lists of matches, and the remove-by
 * methods delete each match one at a time.
 */
package com.galsario.utils.ui;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TipsViewModel extends ViewModel {
    /**
     * Tag values a tip may carry; findByTag and removeByTag compare a tip's tag with equals.
     */
    public static final String DYNAMIC_RESOLUTION_TAG = "TAG_DYNAMIC_RESOLUTION";

    public static final String CONFIGURE_ADDON_TAG = "TAG_CONFIGURE_ADDON";
    public static final String CONFIGURE_ROOT_ADDON_TAG = "TAG_CONFIGURE_ROOT_ADDON";
    public static final String CONFIGURE_KNOX_ADDON_TAG = "TAG_CONFIGURE_KNOX_ADDON";
    public static final String CONFIGURE_PLATFORM_ADDON_TAG = "TAG_CONFIGURE_PLATFORM_ADDON";
    public static final String CONFIGURE_ZEBRA_ADDON_TAG = "TAG_CONFIGURE_ZEBRA_ADDON";
    public static final String CONFIGURE_ACCESSIBILITY_TIPS = "TIPS_CONFIGURE_ACCESSIBILITY";

    public static final String BACKEND_EVENTS_TAG = "TAG_BACKEND_EVENTS";

    public static final String PERMISSION_EXTERNAL_STORAGE_TAG = "TAG_PERMISSION_EXTERNAL_STORAGE";
    public static final String PERMISSION_RECORD_AUDIO_TAG = "TAG_PERMISSION_RECORD_AUDIO";

    public static final String OVERLAY_FOR_ANNOTATION_TIPS = "TIPS_OVERLAY_FOR_ANNOTATION";
    public static final String OVERLAY_FOR_SCREEN_CAPTURE_TIPS = "TIPS_OVERLAY_FOR_SCREEN_CAPTURE";

    public static final String CERTIFICATE_INFO_TAG = "TAG_CERTIFICATE_INFO";
    public static final String CERTIFICATE_IGNORED_TAG = "TAG_CERTIFICATE_IGNORED";

    public static final String BATTERY_OPTIMIZE_TAG = "TAG_BATTERY_OPTIMIZE";
    public static final String GOOGLE_PLAY_SERVICE_TAG = "TAG_GOOGLE_PLAY_SERVICE";

    public static final String PERMISSION_READ_PHONE_STATE_TAG = "TAG_PERMISSION_READ_PHONE_STATE";
    public static final String PERMISSION_FULL_SCREEN_INTENT_TAG = "TAG_PERMISSION_FULL_SCREEN_INTENT";

    public static final String NEW_VERSION_TAG = "TAG_NEW_VERSION";


    private final Logger logger = LoggerFactory.getLogger("ST-Utils");

    private final MutableLiveData<List<Tip>> tips = new MutableLiveData<>(new ArrayList<>());

    public void addTip(Tip descriptor) {
        // The same list instance is changed and set again; LiveData still notifies observers when
        // it is given the same instance.
        List<Tip> list = tips.getValue();
        list.add(descriptor);
        // setValue requires the main thread, as it does in removeTip.
        tips.setValue(list);
    }

    @NonNull
    public List<Tip> findByOpaque(Object opaque) {
        List<Tip> found = new ArrayList<>();
        List<Tip> list = tips.getValue();
        for (Tip i : list) {
            // Tips with a null opaque never match, even when opaque is null.
            if (i.getOpaque() != null && i.getOpaque().equals(opaque)) {
                found.add(i);
            }
        }

        return found;
    }

    @NonNull
    public List<Tip> findByTag(String tag) {
        List<Tip> found = new ArrayList<>();
        List<Tip> list = tips.getValue();
        for (Tip i : list) {
            if (i.getTag() != null && i.getTag().equals(tag)) {
                found.add(i);
            }
        }

        return found;
    }

    public LiveData<List<Tip>> getTips() {
        return tips;
    }

    /**
     * Tip does not override equals, so this removes the first entry that is the same object. A tip
     * that is not in the list leaves the list unchanged, but observers are still notified.
     */
    public void removeTip(Tip descriptor) {
        List<Tip> list = tips.getValue();
        list.remove(descriptor);
        tips.setValue(list);
    }

    public void removeByOpaque(Object opaque) {
        // Matches are collected first, so the list is not changed while it is being iterated. Each
        // removal notifies observers once, and no match means no notification.
        List<Tip> found = findByOpaque(opaque);
        for (Tip i : found) {
            removeTip(i);
        }
    }

    public void removeByTag(String tag) {
        // Follows the same flow as removeByOpaque, matching on the tag instead.
        List<Tip> found = findByTag(tag);
        for (Tip i : found) {
            removeTip(i);
        }
    }
}
