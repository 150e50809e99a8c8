/*
 * Holds one TLS SSLContext and the X509TrustManager it was built on, which a client reads through
 * the two getters. pin() parses a CA certificate into an otherwise empty in-memory keystore and
 * takes the platform trust manager built over that keystore. allowUntrusted() supplies a trust
 * manager whose checks never throw. Both end in use(), so the most recent successful call decides
 * what the getters return, and before any such call both getters give null.
 */
package com.elbetec.praxis_app.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS context of the LZD client. pin() trusts exactly the CA certificate it is given
 * (X.509, PEM or DER) and nothing else; allowUntrusted() is the local-network bypass and accepts
 * any certificate.
 */
public class CertificatePinningHelper {
    /**
     * Replaced only as a pair with trustManager in use(), so the two always describe the same
     * trust decision.
     */
    private SSLContext sslContext;
    private X509TrustManager trustManager;

    public void pin(InputStream caCert) throws GeneralSecurityException, IOException {
        Certificate ca;
        try {
            ca = CertificateFactory.getInstance("X.509").generateCertificate(caCert);
        } finally {
            // The stream is closed here even when parsing fails, so the caller hands ownership of
            // it to pin().
            caCert.close();
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty keystore, and setCertificateEntry throws until a
        // keystore has been loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The first X509TrustManager found is used; if there is none, the exception below leaves
        // the earlier context in place.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                use((X509TrustManager) manager);
                return;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager for the pinned CA");
    }

    public void allowUntrusted() throws GeneralSecurityException {
        use(new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
    }

    private void use(X509TrustManager manager) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the provider pick its default source.
        context.init(null, new TrustManager[]{manager}, null);
        // Assigned only after init succeeds, so a failing init keeps the previous context and
        // trust manager.
        sslContext = context;
        trustManager = manager;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
