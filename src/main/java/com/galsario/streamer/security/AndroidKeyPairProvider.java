/*
 * Supplies key pairs held in the Android keystore. A pair already stored under an alias is read
 * back; otherwise a new pair is generated inside the keystore under that alias. getDefaultKeyPair
 * fixes the alias and uses the RSA and 2048-bit constants from KeyPairProvider, while
 * getOrCreateKeyPair lets the caller choose all three. The certificate generated with a new key
 * names the device's ANDROID_ID in its subject and is valid for a hundred years. Any failure is
 * logged and reported as a null return rather than an exception.
 */
package com.galsario.streamer.security;

import android.content.Context;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidKeyPairProvider implements KeyPairProvider
{

    private final static boolean DEBUG = false;
    private final static Logger  LOG   = LoggerFactory.getLogger( "ST-SRS" );

    /**
     * Provider name used for both KeyStore and KeyPairGenerator, so keys generated here end up in
     * the same store that loadOrCreateKeyPair reads.
     */
    static final String ANDROID_KEY_STORE = "AndroidKeyStore";


    private final Context context;

    public AndroidKeyPairProvider( Context context )
    {
        this.context = context;
    }

    /**
     * Generates the pair inside the keystore provider. Because the spec names the alias,
     * generation also stores the entry, which later loadOrCreateKeyPair calls find.
     */
    private KeyPair createKeyPair( String alias, String algorithm, int keyLength )
            throws GeneralSecurityException
    {
        LOG.trace( "alias:{} algorithm:{} length:{}",
                   alias,
                   algorithm,
                   keyLength );
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance( algorithm, ANDROID_KEY_STORE );

        final Calendar start = Calendar.getInstance();
        final Date startDate = start.getTime();

        // end is the same Calendar object as start, but startDate was already read, so adding 100
        // years changes only endDate; a key made in year Y stays valid until year Y+100.
        final Calendar end = start;
        end.add( Calendar.YEAR, 100 );
        final Date endDate = end.getTime();

        // The device's ANDROID_ID is read here and placed in the self-signed certificate's subject
        // CN.
        final String android_id = Settings.Secure
                .getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

        final X500Principal subject = new X500Principal( "CN=ANDROID_ID_" + android_id );
        // The serial number is fixed at 1. Key size and type come from the caller, so an algorithm
        // or size the keystore cannot generate makes initialize or generateKeyPair throw, and the
        // caller then receives null.
        keyGen.initialize( new KeyPairGeneratorSpec.Builder( context )
                                   .setKeySize( keyLength )
                                   .setKeyType( algorithm )
                                   .setAlias( alias )
                                   .setSerialNumber( BigInteger.ONE )
                                   .setSubject( subject )
                                   .setStartDate( startDate )
                                   .setEndDate( endDate )
                                   .build() );

        return keyGen.generateKeyPair();
    }

    /**
     * Opens the Android keystore and returns the stored pair when the alias holds a private key
     * entry, otherwise creates one. The algorithm and length arguments only matter for creation; a
     * stored pair is returned whatever its size.
     */
    private KeyPair loadOrCreateKeyPair( String alias, String algorithm, int keyLength )
    {
        LOG.trace( "alias:{} algorithm:{} length:{}",
                   alias,
                   algorithm,
                   keyLength );
        try
        {
            final KeyStore keyStore = KeyStore.getInstance( ANDROID_KEY_STORE );
            // The Android keystore has no backing stream or password, so load(null) is how it is
            // opened before any lookup.
            keyStore.load( null );

            // getEntry returns null for an unknown alias, which fails the instanceof test and
            // leads to creation; an entry of any other kind also leads to creation under the same
            // alias.
            KeyStore.Entry entry = keyStore.getEntry( alias, null );

            if ( entry instanceof KeyStore.PrivateKeyEntry )
            {
                // A PrivateKeyEntry holds no separate public key, so the public half is taken from
                // its certificate.
                PublicKey publicKey =
                        ( (KeyStore.PrivateKeyEntry) entry ).getCertificate().getPublicKey();
                PrivateKey privateKey = ( (KeyStore.PrivateKeyEntry) entry ).getPrivateKey();
                return new KeyPair( publicKey, privateKey );
            }
            else
            {
                return createKeyPair( alias, algorithm, keyLength );
            }
        }
        catch ( Exception e )
        {
            // Every exception, whether from loading, lookup or generation, ends here, so callers
            // must check for null.
            LOG.warn( "Failed to load key - {}", e.getMessage() );
            return null;
        }
    }


    @Override
    public KeyPair getOrCreateKeyPair( String alias, String algorithm, int keyLength )
    {
        return loadOrCreateKeyPair( alias, algorithm, keyLength );
    }

    /**
     * Uses a fixed alias with RSA at 2048 bits, so once the pair exists repeated calls return the
     * same stored pair.
     */
    @Override
    public KeyPair getDefaultKeyPair()
    {
        String alias = "galsario-RSA-2048";
        return getOrCreateKeyPair( alias, KEY_ALGORITHM, KEY_SIZE );
    }
}
