/*
 * Checks TLS peer certificates and builds an SSLSocketFactory from a PKCS12 store read from the
 * app cache directory, using the password kept in shared settings. The constructor loads that
 * store first. It then derives one trust manager from the store and one from the platform's
 * default roots. A server chain is accepted if either manager accepts it, with the platform
 * manager tried first, while client chains go to the store-based manager. getSocketFactory
 * installs this object as the sole trust manager and uses the same store and password for the
 * client key managers.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UserTrustManager implements X509TrustManager {
    private static final String TAG = Utils.makeTAG(UserTrustManager.class);

    /**
     * Trust manager built from appKeyStore; null if the factory fails or yields no X509 manager.
     */
    private final X509TrustManager defaultTrustManager;
    /**
     * Built from the platform default trust roots; null on failure.
     */
    private final X509TrustManager systemTrustManager;
    private final KeyStore appKeyStore;

    /**
     * Holds every X509 manager the app-store factory produced; getTrustManager fills it once and
     * getAcceptedIssuers reads it.
     */
    protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<>();

    private File keyStoreFile;
    private final Context mContext;

    public UserTrustManager(Context context) {
        mContext = context;
        // Order matters here: loadAppKeyStore reads mContext, and getTrustManager reads
        // appKeyStore, so each must be set before the next call.
        appKeyStore = loadAppKeyStore();
        defaultTrustManager = getTrustManager();
        systemTrustManager = getSystemTrustManager();
    }

    private static X509TrustManager getSystemTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CA
            // certificates.
            trustManagerFactory.init((KeyStore) null);
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "getSystemTrustManager()", e);
        }
        return null;
    }

    /**
     * Returns null only if the PKCS12 type is unavailable; a missing or unreadable file is just
     * logged, and the store is still returned.
     */
    private KeyStore loadAppKeyStore() {
        KeyStore localTrustStore;
        try {
            localTrustStore = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            Log.e(TAG, "loadAppKeyStore()", e);
            return null;
        }

        try {
            // Loading from null creates an empty store, so the store stays usable if the file load
            // below fails.
            localTrustStore.load(null, null);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e(TAG, "loadAppKeyStore(" + keyStoreFile + ")", e);
        }

        FileInputStream fis = null;

        try {
            File cacheDir = mContext.getCacheDir();
            keyStoreFile = new File(cacheDir + File.separator + "user_custom_certificate.pfx");
            // An empty default yields an empty char array as the password.
            String storePassword = Utils.getSharedStringValue(mContext, "setting_key_certificate_password", "");
            fis = new FileInputStream(keyStoreFile);
            localTrustStore.load(fis, storePassword.toCharArray());
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e(TAG, "loadAppKeyStore(" + keyStoreFile + ") - exception loading file key store", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "loadAppKeyStore(" + keyStoreFile + ") - exception closing file key store input stream", e);
                }
            }
        }

        return localTrustStore;
    }

    private X509TrustManager getTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(appKeyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManagers.add((X509TrustManager) trustManager);
                }
            }
            // Returns the first X509 manager; an empty list makes get(0) throw, which the catch
            // turns into null.
            return x509TrustManagers.get(0);
        } catch (Exception e) {
            Log.e(TAG, "getTrustManager(" + appKeyStore + ")", e);
            return null;
        }
    }

    /**
     * Returns null on any security failure. With {this} as the sole trust manager, every server
     * check in the handshake goes through checkServerTrusted, while the key managers let the app's
     * store supply a client certificate when the server asks for one.
     */
    public SSLSocketFactory getSocketFactory() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = {this};
            String storePassword = Utils.getSharedStringValue(mContext, "setting_key_certificate_password", "");

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(appKeyStore, storePassword.toCharArray());

            sslContext.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "getSocketFactory: exception = " + e.toString());
            return null;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        Log.e(TAG, "checkClientTrusted: called");
        // A rejection by the store-based manager is logged here rather than passed on to the
        // caller.
        try {
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            Log.e(TAG, "checkClientTrusted: exception = " + e.toString());
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        if (Utils.DEBUG) {
            Log.d(TAG, "checkServerTrusted: called");
        }

        // Holds the last rejection, so when both managers reject, the cause carries the
        // store-based manager's error; it stays null if neither manager exists.
        CertificateException failure = null;
        if (systemTrustManager != null) {
            try {
                systemTrustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                failure = e;
            }
        }
        if (defaultTrustManager != null) {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                failure = e;
            }
        }
        Log.e(TAG, "checkServerTrusted: server certificate not trusted");
        // Thrown as an unchecked exception because this override declares no checked exceptions.
        throw new IllegalStateException("Server certificate is not trusted", failure);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Lists issuers from the store-based managers only, not from the platform roots; with none
        // loaded it returns an empty array.
        ArrayList<X509Certificate> certificates = new ArrayList<>();
        for (X509TrustManager trustManager : x509TrustManagers) {
            certificates.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return certificates.toArray(new X509Certificate[0]);
    }
}
