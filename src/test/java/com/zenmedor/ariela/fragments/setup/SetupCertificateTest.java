/*
 * Checks that a certificate chosen during setup lets the app's HTTP client trust a self-signed
 * HTTPS server. setUp generates a PKCS12 key pair with the JDK's keytool, serves the stub over TLS
 * with it, and puts one-byte decoy files beside it. The test first sees the handshake fail, then
 * walks the setup to the certificate step and picks the file in the chooser. It enters the
 * password with padding and then expects a stored cached path, a trimmed password and a 200
 * response before finishing the local address step.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ListView;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SetupCertificateTest {

    /**
     * Used for both the store and the key password, so the one password typed in setup opens both.
     */
    private static final String PASSWORD = "cert-pw";
    private HassServerStub server;
    private File documents;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        // The chooser is expected to list files from this folder, as the assertions on its entries
        // show.
        documents = ArielaHost.app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        File store = new File(documents, "home.p12");
        // keytool refuses to generate a pair under an alias that already exists in the store, so a
        // store left from an earlier run would fail the exit-code check.
        store.delete();
        // The server's self-signed certificate with its key, as a person exports it for the phone.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "home", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        // A nonzero exit means no store was written, so nothing after this could load it.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the JSSE defaults; only the key managers
        // matter, as they make the server present the generated certificate.
        tls.init(keys.getKeyManagers(), null, null);
        server = HassServerStub.example(ArielaHost.EXAMPLE);
        // Set before start, so the stub answers over TLS from its first connection.
        server.useHttps(tls.getSocketFactory());
        server.start();
        // Only the names matter: .crt and .pfx are expected in the chooser, .txt is not, and the
        // single byte of content is never read.
        for (String other : new String[]{"ca.crt", "old.pfx", "notes.txt"}) {
            Files.write(new File(documents, other).toPath(), new byte[]{1});
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chosenCertificateIsTrusted() throws Exception {
        BaseFragmentActivity setup = openSetupFromSplash();
        // Before setup the default trust rejects the self-signed certificate, so reach maps the
        // handshake failure to -1.
        assertEquals(-1, reach(setup));

        tap(top(setup, IntroSetupFragment.class), R.id.nextBtn);
        tap(top(setup, LocationPermissionDialog.class), R.id.skipBtn);
        WifiNameFragment wifi = top(setup, WifiNameFragment.class);
        type(wifi, R.id.editWifiName, "HomeNet");
        tap(wifi, R.id.nextBtn);
        // Continue, not the skip that toCredentials taps, leads on to the certificate screen.
        tapDialogButton(text(R.string.continue_text));

        CertificateFragment certificate = top(setup, CertificateFragment.class);
        tap(certificate, R.id.btnSearchCertificate);
        // The chooser is found as the latest dialog showing the file name.
        Dialog chooser = dialogWith("home.p12", 5000);
        ListView list = findList(chooser.getWindow().getDecorView());
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by their string form, whatever type the adapter holds.
            listed.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        assertTrue(listed.toString(), listed.containsAll(List.of("ca.crt", "home.p12", "old.pfx")));
        assertTrue(listed.toString(), !listed.contains("notes.txt"));
        int index = listed.indexOf("home.p12");
        // Position and id are both the index; the row view comes fresh from the adapter.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        ArielaHost.idle(0);
        // Padded with spaces; the stored password below must be the trimmed value.
        type(certificate, R.id.editCertificatePassword, " " + PASSWORD + " ");
        tap(certificate, R.id.nextBtn);

        // The chosen file is expected to be copied into the cache directory under a fixed name,
        // and that path stored, not the original.
        String cached = new File(setup.getCacheDir(), "user_custom_certificate.pfx").getPath();
        assertEquals(cached, Utils.getSharedStringValue(setup, "setting_key_pcks_certificate", ""));
        assertEquals(PASSWORD, Utils.getSharedStringValue(setup, "setting_key_certificate_password", ""));
        // The same client call now completes the handshake and gets 200 from the stub.
        assertEquals(200, reach(setup));

        tap(top(setup, DeviceNameSetupFragment.class), R.id.nextBtn);
        ServerLocalIPFragment local = top(setup, ServerLocalIPFragment.class);
        type(local, R.id.editLocalIP, server.getUrl());
        tap(local, R.id.nextBtn);
        dialogWith(text(R.string.connection_local_ip_success_text_message), 10000);
        // The https address is stored as typed, with no scheme or port added.
        assertEquals(server.getUrl(), Utils.getSharedStringValue(setup, "ha_server_key", ""));
    }

    /** The status of GET <server> through the app's HTTP client, -1 when the TLS handshake fails. */
    private int reach(BaseFragmentActivity context) {
        try (Response response = ApiHTTPClient.getHTTPClient(context)
                .newCall(new Request.Builder().url(server.getUrl()).build()).execute()) {
            // try-with-resources closes the response after its code is read.
            return response.code();
        } catch (Exception e) {
            // Any failure, handshake or connection, becomes -1.
            return -1;
        }
    }

    /**
     * Depth-first search of the view tree; returns the first ListView found, or null when there is
     * none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
