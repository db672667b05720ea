/*
 * Part of the loopback cloud stand-in: the TLS identity of its HTTPS hosts, a self-signed
 * certificate for the loopback address that the JDK's keytool makes once per run.
 */
package com.galsario.stubs.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class SelfSignedTls {

    private static SSLContext context;

    private SelfSignedTls() {
    }

    /** A server context holding the certificate (CN=relay.example, SAN ip:127.0.0.1, the vendor API hosts and the be-status host). */
    static synchronized SSLContext context() throws IOException, GeneralSecurityException, InterruptedException {
        if (context == null) {
            File store = new File(Files.createTempDirectory("cloud-tls").toFile(), "host.p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=relay.example", "-ext", "SAN=ip:127.0.0.1,dns:*.api.vendor.example,dns:be-status.service.example", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            context = ssl;
        }
        return context;
    }
}
