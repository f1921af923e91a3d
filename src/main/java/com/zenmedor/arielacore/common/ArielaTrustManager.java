/*
 * Trust manager that checks server chains against a key store kept as a file in the app cache
 * directory. The constructors load that file into a KeyStore and build an X509 trust manager from
 * it. getSocketFactory wraps this object in a TLS context for clients such as ApiHTTPClient. When
 * the store-backed check rejects a server chain, the first certificate is added to the store under
 * its subject name, the inner trust manager is rebuilt and the file is rewritten.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ArielaTrustManager implements X509TrustManager {
	
	private static final String TAG = Utils.makeTAG(ArielaTrustManager.class);
	
	private static final String KEYSTORE_FILE = "KeyStore.bks";
	
	private final KeyStore appKeyStore;
	private X509TrustManager defaultTrustManager;
	private final File keyStoreFile;

	/**
	 * An empty name falls back to KeyStore.bks. Either way the file sits in the cache directory,
	 * so clearing the app cache removes stored certificates.
	 */
	public ArielaTrustManager(Context context, String keyStoreName) {
		File baseDirectory = context.getCacheDir();
		if(TextUtils.isEmpty(keyStoreName)){
			keyStoreName = KEYSTORE_FILE;
		}
		keyStoreFile = new File(baseDirectory + File.separator + keyStoreName);
		// The store must be loaded before getTrustManager reads appKeyStore.
		appKeyStore = loadAppKeyStore();
		defaultTrustManager = getTrustManager();
	}

	public ArielaTrustManager(Context context){
		File baseDirectory = context.getCacheDir();
		keyStoreFile = new File(baseDirectory + File.separator + KEYSTORE_FILE);
		appKeyStore = loadAppKeyStore();
		defaultTrustManager = getTrustManager();
	}
	
    /**
     * Returns null only when the default key store type is unavailable.
     */
    private KeyStore loadAppKeyStore() {
        KeyStore localTrustStore;
        try {
			localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			Log.e(TAG, "getAppKeyStore()", e);
			return null;
		}
        try {
			// Initialises an empty store first. A missing file makes FileInputStream throw before
			// the second load runs, so it is logged and this empty store is returned.
			localTrustStore.load(null, null);
		} catch (NoSuchAlgorithmException | CertificateException | IOException e) {
			Log.e(TAG, "getAppKeyStore(" + keyStoreFile + ")", e);
		}
        InputStream in = null;
        try {
			in = new FileInputStream(keyStoreFile);
			localTrustStore.load(in, "MTM".toCharArray());
		} catch (NoSuchAlgorithmException | CertificateException | IOException e) {
			Log.e(TAG, "getAppKeyStore(" + keyStoreFile + ") - exception loading file key store", e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "getAppKeyStore(" + keyStoreFile + ") - exception closing file key store input stream", e);
				}
			}
		}
		return localTrustStore;
	}
	
	/**
	 * Takes the first X509TrustManager the factory offers. Initialised with appKeyStore, it trusts
	 * that store's entries. If appKeyStore is null, init uses the platform default trust store.
	 * Returns null on any failure.
	 */
	private X509TrustManager getTrustManager(){
		X509TrustManager x509Tm = null;
		
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(appKeyStore);
			for (TrustManager tm : tmf.getTrustManagers()) {
			    if (tm instanceof X509TrustManager) {
			    	x509Tm = (X509TrustManager) tm;
                    break;
			    }
			}
		} catch (Exception e) {
			Log.e(TAG, "getTrustManager(" + appKeyStore + ")", e);
		}
		return x509Tm;
	}
	
	/**
	 * Each call creates a new TLS context whose only trust manager is this object, so server
	 * checks go through checkServerTrusted. Returns null if the context cannot be created.
	 */
	public SSLSocketFactory getSocketFactory() {
	    	SSLSocketFactory ssf = null;
	    	
	    	try {
	    		SSLContext ctx = SSLContext.getInstance("TLS");
	    	    ctx.init(null, new TrustManager[]{this}, new SecureRandom());

	    	    ssf = ctx.getSocketFactory();
			} catch (GeneralSecurityException e) {
				Log.e(TAG, "getSocketFactory: exception = " + e.toString());
			}
	    	
	    	return ssf;
	 }

	/**
	 * Delegates to the manager built from appKeyStore.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		Log.e(TAG, "checkClientTrusted: called");
		try {
			defaultTrustManager.checkClientTrusted(chain, authType);
		} catch (CertificateException ce) {
			Log.e(TAG, "checkClientTrusted: exception = " + ce.toString());
		}
	}

	/**
	 * Delegates first, and on rejection hands the chain to interactCert.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		Log.e(TAG, "checkServerTrusted: called");
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException ce) {
			Log.e(TAG, "checkServerTrusted: defaultTrustManager failed", ce);
			interactCert(chain, authType, ce);
		}

	}

    /**
     * Stores chain[0], the first certificate of the presented chain.
     */
    void interactCert(final X509Certificate[] chain, String authType,
                      CertificateException e) throws CertificateException {

        storeCert(chain[0]);
    }

    /**
     * KeyStore.setCertificateEntry replaces an existing trusted entry with the same alias. If
     * adding fails, nothing is rebuilt or written.
     */
    void storeCert(String alias, Certificate cert) {
        try {
            Log.e(TAG, "~~~~alias = " + alias + " cert = " + cert.toString());
            appKeyStore.setCertificateEntry(alias, cert);
        }
        catch (Exception e) {
            Log.e(TAG, "storeCert(" + cert + ")", e);
            return;
        }
        keyStoreUpdated();
    }

    /**
     * Rebuilds defaultTrustManager first, so later checks use the new entry at once. Then writes
     * the whole store back to the file the constructors read, with the same password they use.
     */
    void keyStoreUpdated() {
        FileOutputStream fos = null;

        defaultTrustManager = getTrustManager();

        try {
            fos = new FileOutputStream(keyStoreFile);
            appKeyStore.store(fos, "MTM".toCharArray());
        } catch (Exception e) {
            Log.e(TAG, "storeCert(" + keyStoreFile + ")", e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "storeCert(" + keyStoreFile + ")", e);
                }
            }
        }
    }

    private void storeCert(X509Certificate cert) {
        // The subject DN becomes the alias: a certificate with subject CN=example is stored under
        // "CN=example".
        String alias = cert.getSubjectDN().toString();
        storeCert(alias, cert);
    }

	/**
	 * Reports the issuers of the current store-backed manager, which is replaced each time a
	 * certificate is stored.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
