package com.galsario.streamer.session;

import android.content.Context;

import androidx.annotation.Nullable;

import com.galsario.streamer.security.TrustStoreManager;

/**
 * What a CMPT session is set up with: the certificates the user trusted, for the upload of its
 * transcript (null trusts only the system's).
 */
public class CmptConfig {
    TrustStoreManager trustStore;

    public CmptConfig(Context context) {
    }

    public void setTrustStore(@Nullable TrustStoreManager trustStore) {
        this.trustStore = trustStore;
    }
}
