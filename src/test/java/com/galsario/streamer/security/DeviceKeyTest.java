package com.galsario.streamer.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galsario.streamer.MainActivityTest;
import com.galsario.streamer.StreamerService;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import provider.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's RSA key as the service hands it to the SRS connection. Robolectric has no
 * AndroidKeyStore, so AndroidKeyPairProvider gives none and the service falls back to its
 * software pair.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceKeyTest {

    @Test
    public void serviceKeyIsAnRsa2048PairKeptForTheProcess() {
        assertNull(new AndroidKeyPairProvider(RuntimeEnvironment.getApplication()).getDefaultKeyPair());

        StreamerService service = MainActivityTest.startStreamerService();
        Provider<KeyPair> keys = ReflectionHelpers.getField(service, "keyPairProvider");
        KeyPair pair = keys.get();
        assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        assertSame(pair, keys.get());
    }
}
