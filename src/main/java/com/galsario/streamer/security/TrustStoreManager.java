/*
 * Keeps trusted certificates in a KeyStore backed by a password-protected file and turns them into
 * TrustManagers for TLS. The constructor loads the file when it exists or starts an empty store,
 * logging each X.509 entry. Adding and removing change only the in-memory store, while clearing
 * also saves, so save must be called to persist additions and removals. The two preset configs
 * place trusted.keystore or trusted2.keystore in the app's files directory; most errors are logged
 * rather than thrown, and mutators return this for chaining.
 */
package com.galsario.streamer.security;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util2.StringUtils;

public class TrustStoreManager
{
    private static final Logger LOG = LoggerFactory.getLogger( "ST-SRS" );

    /**
     * Where a store lives and how it is unlocked; a null config or null file means the store stays
     * in memory only and save writes nothing.
     */
    public interface StoreConfig
    {
        File getFile();

        char[] password();
    }

    public static class FileStoreConfig implements StoreConfig
    {
        private final File   file;
        /**
         * The array is stored as given, so later changes the caller makes to it affect both
         * loading and saving.
         */
        private final char[] passwordChars;

        public FileStoreConfig( File file, char[] passwordChars )
        {
            this.file = file;
            this.passwordChars = passwordChars;
        }

        @Override
        public File getFile()
        {
            return file;
        }

        @Override
        public char[] password()
        {
            return passwordChars;
        }
    }

    public static class TrustedStoreConfig extends FileStoreConfig
    {
        /**
         * password must be non-null because toCharArray is called on it directly.
         */
        public TrustedStoreConfig( Context context, @NonNull String password )
        {
            super( new File( context.getFilesDir(), "trusted.keystore" ),
                   password.toCharArray() );
        }
    }

    public static class Trusted2StoreConfig extends FileStoreConfig
    {
        static final String FILE_NAME = "trusted2.keystore";

        public Trusted2StoreConfig( Context context, @NonNull String password )
        {
            super( new File( context.getFilesDir(), FILE_NAME ),
                   password.toCharArray() );
        }
    }


    /**
     * Read by the constructor to load and by save to write; it never changes after construction.
     */
    private final StoreConfig config;

    /**
     * Null only if KeyStore.getInstance failed in the constructor; if loading failed instead, the
     * store exists but is uninitialised and its operations throw KeyStoreException, which callers
     * log.
     */
    private KeyStore keyStore;

    /**
     * Loads eagerly so every other method can work on the in-memory store straight away.
     */
    public TrustStoreManager( StoreConfig config )
    {
        this.config = config;
        try
        {
            keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
            // A missing file is not an error: the first run starts empty, and a later save creates
            // the file.
            if ( config != null
                    && config.getFile() != null
                    && config.getFile().exists() )
            {
                // try-with-resources closes the stream even when load throws.
                try ( InputStream fin = new FileInputStream( config.getFile() ) )
                {
                    // A wrong password or corrupt file throws here and is caught below, leaving
                    // the store uninitialised.
                    keyStore.load( fin, config.password() );
                }
            }
            else
            {
                // load(null, null) initialises an empty store; without it, setCertificateEntry and
                // aliases would throw.
                keyStore.load( null, null );
            }
            LOG.trace(
                    "KeyStore type:{} file:{}",
                    KeyStore.getDefaultType(),
                    config != null ? config.getFile() : null );
            // This loop only logs the loaded certificates; no state depends on it.
            Enumeration<String> enums = keyStore.aliases();
            for ( ; enums.hasMoreElements(); )
            {
                String alias = enums.nextElement();
                Certificate certificate = keyStore.getCertificate( alias );
                // Entries that are not X.509 certificates are passed over without logging.
                if ( certificate instanceof X509Certificate )
                {
                    X509Certificate x509Certificate = (X509Certificate) certificate;
                    LOG.trace( "Load trusted certificate <{}>\n" +
                                       "serial:<{}>\n" +
                                       "subject:<{}>\n" +
                                       "issuer:<{}>\n" +
                                       "notBefore:<{}>\n" +
                                       "notAfter:<{}>",
                               alias,
                               x509Certificate.getSerialNumber(),
                               x509Certificate.getSubjectX500Principal().getName(),
                               x509Certificate.getIssuerX500Principal().getName(),
                               x509Certificate.getNotBefore(),
                               x509Certificate.getNotAfter() );

                }
            }
        }
        catch ( Exception ex )
        {
            LOG.warn( "Failed to load trusted store - {}", ex.getMessage() );
        }
    }

    /**
     * Returns the host of the parsed URL as the certificate alias, or null when parsing throws, so
     * callers should check before using it.
     */
    static public String getAliasFromUrl( String url )
    {
        String alias = null;
        try
        {
            alias = StringUtils.parseUrl( url ).getHost();
        }
        catch ( Exception e )
        {
            LOG.warn( "Failed to get alias from url - {}", e.getMessage() );
        }
        return alias;
    }

    /**
     * Stores only element 0 of the array under alias, overwriting an existing certificate entry
     * with that alias. The change stays in memory until save is called. A null array or null store
     * makes this do nothing, but an empty array throws out of the method, since only
     * KeyStoreException is caught.
     */
    public TrustStoreManager addTrustedCertificate(
            String alias,
            X509Certificate[] x509Certificate )
    {
        try
        {
            if ( keyStore != null
                    && x509Certificate != null )
            {
                // A KeyStoreException here, for example when alias already names a key entry or
                // the store is uninitialised, skips the log line and is reported below.
                keyStore.setCertificateEntry( alias, x509Certificate[0] );
                LOG.info( "Add trusted certificate for <{}>\n" +
                                  "serial:<{}>\n" +
                                  "subject:<{}>\n" +
                                  "issuer:<{}>\n" +
                                  "notBefore:<{}>\n" +
                                  "notAfter:<{}>",
                          alias,
                          x509Certificate[0].getSerialNumber(),
                          x509Certificate[0].getSubjectX500Principal().getName(),
                          x509Certificate[0].getIssuerX500Principal().getName(),
                          x509Certificate[0].getNotBefore(),
                          x509Certificate[0].getNotAfter() );
            }
        }
        catch ( KeyStoreException e )
        {
            LOG.warn( "Failed to add certificate - {}", e.getMessage() );
        }
        return this;
    }

    /**
     * Reinitialises the store as empty and writes it out at once, so the file on disk loses every
     * entry as well.
     */
    public TrustStoreManager clearTrustedCertificates()
    {
        LOG.debug( "Clear trusted certificates" );
        try
        {
            keyStore.load( null, null );
            save();
        }
        catch ( Exception e )
        {
            LOG.warn( "Failed to clear trusted store - {}", e.getMessage() );
        }
        return this;
    }

    /**
     * Returns false for a null alias, a missing store or a store error, so false does not always
     * mean the alias is absent.
     */
    public boolean containsAlias( String alias )
    {
        if ( alias != null && keyStore != null )
        {
            try
            {
                return keyStore.containsAlias( alias );
            }
            catch ( KeyStoreException e )
            {
                LOG.warn( "Failed to find certificate:\n", e );
            }
        }

        return false;
    }

    /**
     * Returns the live store, so changes made through it appear in later trust managers and in
     * save.
     */
    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    /**
     * Builds trust managers from the store using the platform's default algorithm and returns null
     * on failure. If the store is null, init(null) makes the factory fall back to the system's
     * default trusted certificates.
     */
    public TrustManager[] getTrustManagers()
    {
        TrustManager[] trustManagerArray = null;

        try
        {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            tmf.init( keyStore );

            TrustManager[] tm = tmf.getTrustManagers();

            trustManagerArray = tm;
        }
        catch ( Exception e )
        {
            LOG.warn( "Failed to get trust manager - {}", e.getMessage() );
        }

        return trustManagerArray;
    }

    /**
     * Logs every alias at trace level and does nothing when there is no store.
     */
    public void logAliases()
    {
        if ( keyStore == null )
        {
            return;
        }

        try
        {
            Enumeration<String> enums = keyStore.aliases();
            if ( enums != null )
            {
                for ( ; enums.hasMoreElements(); )
                {
                    String alias = enums.nextElement();
                    LOG.trace( "alias:{}", alias );
                }
            }
        }
        catch ( KeyStoreException ex )
        {
            LOG.warn( "Failed to list certificate alias:\n", ex );
        }
    }

    public StoreConfig getConfig()
    {
        return config;
    }

    /**
     * Deletes the entry from memory only; call save to make the removal persist in the file.
     */
    public TrustStoreManager removeTrustedCertificate( String alias )
    {
        try
        {
            if ( keyStore != null )
            {
                keyStore.deleteEntry( alias );
                LOG.info( "Remove trusted certificate for <{}>", alias );
            }
        }
        catch ( KeyStoreException e )
        {
            LOG.warn( "Failed to remove certificate - {}", e.getMessage() );
        }

        return this;
    }

    /**
     * Writes the whole store to the config file with the config password, replacing any previous
     * contents. Without a file nothing is written, and failures are only logged, so the returned
     * this does not tell whether saving worked.
     */
    public TrustStoreManager save()
    {
        try
        {
            if ( config != null
                    && config.getFile() != null )
            {
                // FileOutputStream creates the file or truncates it before the store is written.
                try ( OutputStream fout = new FileOutputStream( config.getFile() ) )
                {
                    keyStore.store( fout, config.password() );
                }
            }
        }
        catch ( Exception ex )
        {
            LOG.warn( "Failed to save trusted store - {}", ex.getMessage() );
        }
        return this;
    }

    /**
     * Replaces the store used by every other method; the config is unchanged, so save writes the
     * new store to the same file with the same password.
     */
    public TrustStoreManager setKeyStore( final KeyStore keyStore )
    {
        this.keyStore = keyStore;

        return this;
    }


    /**
     * Factory interface for handing out a configured TrustStoreManager.
     */
    public interface TrustStoreProvider
    {
        TrustStoreManager create();
    }
}
