/*
 * Static helpers that build CipherProviders for local encryption. Password-based providers derive
 * AES material from a password and the device's ANDROID_ID, and createDefault uses the package
 * name as that password. RSA providers load a pair from the Android keystore under an alias,
 * checking its modulus length, and otherwise generate a new pair there. generateKeyPair picks
 * KeyGenParameterSpec on API 23 and later and the older KeyPairGeneratorSpec below that.
 */
package com.galsario.streamer.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAKey;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper
{
    /**
     * Provider name for both the KeyStore and the generator, so generated pairs are found again by
     * loadExistingProvider.
     */
    static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Expected RSA modulus size in bits; loadExistingProvider rejects any stored key of a
     * different length.
     */
    static final int    KEY_SIZE          = 2048;
    private static final String TAG = "Security";

    /**
     * Generates the pair inside the Android keystore under alias; algorithm selects the generator,
     * and subject and context are read only on the pre-23 path.
     */
    static public KeyPair generateKeyPair( Context context, String alias, X500Principal subject, String algorithm, int keySize ) throws GeneralSecurityException
    {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance( algorithm, ANDROID_KEY_STORE );

        // API 23 brought KeyGenParameterSpec; here the key is authorised for encryption and
        // decryption with PKCS#1 v1.5 padding and SHA-256 or SHA-512 digests.
        if ( Build.VERSION.SDK_INT >= 23 )
        {
            keyGen.initialize( new android.security.keystore.KeyGenParameterSpec.Builder( alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT )
                    .setDigests( KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512 )
                    .setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1 )
                    .setKeySize( keySize )
                    .build() );
        }
        else
        {
            final Calendar start = Calendar.getInstance();
            final Date startDate = start.getTime();

            // end is the same Calendar as start; startDate was already captured, so the 100-year
            // shift only affects endDate.
            final Calendar end = start;
            end.add( Calendar.YEAR, 100 );
            final Date endDate = end.getTime();

            // The pre-23 spec creates a self-signed certificate with serial 1 and the given
            // subject, valid from now for a hundred years.
            keyGen.initialize( new KeyPairGeneratorSpec.Builder( context )
                    .setKeySize( keySize )
                    .setKeyType( algorithm )
                    .setAlias( alias )
                    .setSerialNumber( BigInteger.ONE )
                    .setSubject( subject )
                    .setStartDate( startDate )
                    .setEndDate( endDate )
                    .build() );
        }

        return keyGen.generateKeyPair();
    }

    /**
     * Provision cipher provider using the package name.
     */
    static public CipherProvider createDefault( Context context ) throws GeneralSecurityException
    {
        // The package name's characters serve as the password, so every install of the app uses
        // the same password, while the ANDROID_ID salt differs between devices and yields
        // different keys.
        return createFromPassword( context, context.getPackageName().toCharArray() );
    }

    /**
     * The device's ANDROID_ID string, turned into bytes with the platform default charset, is the
     * salt; a null ANDROID_ID would throw NullPointerException here.
     */
    static PasswordCipherProvider createFromPassword( Context context, char[] password ) throws GeneralSecurityException
    {
        final String android_id = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

        return new PasswordCipherProvider( password, android_id.getBytes() );
    }

    /**
     * Obtain the private key provider.
     * If no key is present, one will be generated.
     */
    static public CipherProvider getOrCreatePrivateKeyProvider( Context context ) throws GeneralSecurityException, IOException
    {
        // Fixed alias and 2048 bits with the RSA/ECB/PKCS1Padding transformation chosen by
        // getOrCreateKeyProvider.
        return getOrCreateKeyProvider
                (
                        context,
                        "galsario-private-key",
                        KEY_SIZE
                );
    }

    /**
     * Same alias and size as getOrCreatePrivateKeyProvider, but the caller chooses the
     * transformation; it also generates a new key when none can be loaded.
     */
    static public CipherProvider getPrivateKeyProvider( Context context, String transformation ) throws GeneralSecurityException, IOException
    {
        return loadOrCreateProvider
                (
                        context,
                        "galsario-private-key",
                        KEY_SIZE,
                        transformation
                );
    }

    static CipherProvider getOrCreateKeyProvider( Context context, String alias, int keyLength ) throws GeneralSecurityException, IOException
    {
        // PKCS#1 v1.5 padding matches the padding the API 23+ spec authorises for the key.
        return loadOrCreateProvider( context, alias, keyLength, "RSA/ECB/PKCS1Padding" );
    }

    /**
     * Tries the stored key first. Any exception from that attempt, such as a length mismatch or an
     * entry that is not an RSA private key, is logged and falls through to generating a fresh pair
     * under the same alias.
     */
    static CipherProvider loadOrCreateProvider( Context context, String alias, int keyLength, String transformation ) throws GeneralSecurityException, IOException
    {
        //Open the AndroidKeyStore
        final KeyStore keyStore = KeyStore.getInstance( ANDROID_KEY_STORE );
        // The Android keystore takes no stream or password; load(null) initialises it for reading.
        keyStore.load( null );

        try
        {
            final CipherProvider provider = loadExistingProvider( keyStore, alias, transformation, keyLength );
            // null means the alias holds no entry at all, which also leads to generation below.
            if ( provider != null )
            {
                return provider;
            }
        }
        catch ( Exception e )
        {
            Log.w( TAG, "unable to load cipher provider", e );
        }

        //Generate new key
        final String android_id = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

        // This subject only takes effect on devices below API 23, where the older spec embeds it
        // in the certificate.
        final X500Principal subject = new X500Principal( "CN=ANDROID_ID=" + android_id );
        // Always generates RSA regardless of transformation, so the transformation must be an RSA
        // one for the returned provider to work.
        final KeyPair keyPair = generateKeyPair( context, alias, subject, "RSA", keyLength );

        return new RsaCipherProvider( keyPair, transformation );
    }

    /**
     * Returns null only when the alias is absent. A non-private-key entry throws
     * ClassCastException, and a modulus of another size throws GeneralSecurityException, so the
     * caller can regenerate. For example, a stored 1024-bit key checked against 2048 gives "key
     * length mismatch: 1024 vs 2048".
     */
    static CipherProvider loadExistingProvider( KeyStore keyStore, String alias, String transformation, int keyLength ) throws GeneralSecurityException, IOException, ClassCastException
    {
        final KeyStore.Entry entry = keyStore.getEntry( alias, null );

        if ( entry == null )
        {
            return null;
        }

        final KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) entry;

        // The bit length of the RSA modulus is the key size, for example 2048 for a key made with
        // KEY_SIZE.
        final int actualKeyLength = ( (RSAKey) pk.getPrivateKey() ).getModulus().bitLength();
        if ( actualKeyLength != keyLength )
        {
            throw new GeneralSecurityException( "key length mismatch: " + actualKeyLength + " vs " + keyLength );
        }

        // The entry stores no separate public key, so it is taken from the certificate attached to
        // the private key.
        final KeyPair keyPair = new KeyPair( pk.getCertificate().getPublicKey(), pk.getPrivateKey() );
        return new RsaCipherProvider( keyPair, transformation );
    }

}
