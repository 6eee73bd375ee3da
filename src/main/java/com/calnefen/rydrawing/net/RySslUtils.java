/*
 * Builds the TLS pieces an HTTPS client needs: an SSLSocketFactory and the X509TrustManager it was
 * built from, returned together in an SslParams holder, plus two hostname verifiers. getSslParams
 * combines optional client key managers from a BKS keystore with a trust manager built from X.509
 * certificate streams. It falls back to the platform's default trust manager when no certificate
 * stream yields one. The loaders close any streams passed to them, so callers must not reuse those
 * streams. No mutable state is shared, and each call builds fresh objects.
 */
package com.calnefen.rydrawing.net;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.internal.tls.OkHostnameVerifier;

import com.calnefen.rydrawing.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class RySslUtils {

    private static final String TAG = RySslUtils.class.getSimpleName();

    private static final String PROTOCOL_TYPE_TLS = "TLS";
    private static final String CERT_TYPE_X509 = "X.509";
    private static final String KEYSTORE_TYPE_BKS = "BKS";
    /**
     * Certificates are stored under the aliases server0, server1 and so on, in input order, so
     * each alias is unique within one keystore.
     */
    private static final String CERT_ALIAS_PREFIX = "server";

    private static final String CALNEFEN_HOST = "vendor.example";

    /**
     * Static-only utility; the private constructor prevents instantiation.
     */
    private RySslUtils() {
    }

    public static HostnameVerifier getUnSafeHostnameVerifier() {
        // The platform default verifier is captured once, when this method runs, so a later change
        // to HttpsURLConnection's default does not affect the returned verifier.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return defaultVerifier.verify(hostname, session);
            }
        };
    }

    @SuppressWarnings("unused")
    public static HostnameVerifier getSafeHostnameVerifier() {
        return new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Delegates to OkHttp's verifier, which matches the hostname against the peer
                // certificate in the session.
                return OkHostnameVerifier.INSTANCE.verify(hostname, session);
            }
        };
    }

    public static SslParams getUnSafeSslParams() {
        // Three nulls mean no client key managers and no custom certificates, so the resulting
        // context trusts what the platform default trust manager trusts.
        return getSslParams(null, null, null);
    }

    @SuppressWarnings("unused")
    public static SslParams getSafeSslParamsForOneWay(Context context) {
        return getUnSafeSslParams();
    }

    private static SslParams getSslParams(InputStream[] crtInputStreams,
            InputStream bksInputStream, String passwd) {
        try {
            // Null key managers are passed straight to SSLContext.init, which then picks its
            // provider default.
            KeyManager[] keyManagers = getKeyManagers(bksInputStream, passwd);
            X509TrustManager x509TrustManager = getX509TrustManager(crtInputStreams);
            // getX509TrustManager returns null both when no streams are given and when loading
            // fails, so either case falls back to the platform trust manager.
            x509TrustManager = x509TrustManager != null ? x509TrustManager : getDefaultTrustManager();
            SSLContext sslContext = SSLContext.getInstance(PROTOCOL_TYPE_TLS);
            // The same trust manager instance goes into the context and into SslParams, so a
            // client that needs both the factory and its trust manager gets a matching pair.
            sslContext.init(keyManagers, new TrustManager[]{x509TrustManager}, new SecureRandom());
            SslParams sslParams = new SslParams();
            sslParams.mSslSocketFactory = sslContext.getSocketFactory();
            sslParams.mX509TrustManager = x509TrustManager;
            return sslParams;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // TLS support and a successfully built trust manager are expected on every platform,
            // so these checked exceptions become an AssertionError instead of being declared.
            throw new AssertionError(e);
        }
    }

    private static InputStream[] getCertInputStreams(Context context, int... resId) {
        if (context == null || resId == null || resId.length <= 0) {
            return null;
        }
        InputStream[] inputStreams = new InputStream[resId.length];
        for (int i = 0, len = resId.length; i < len; i++) {
            inputStreams[i] = getInputStream(context, resId[i]);
        }
        return inputStreams;
    }

    private static InputStream getInputStream(Context context, int resId) {
        if (context == null) {
            return null;
        }
        return context.getResources().openRawResource(resId);
    }

    private static InputStream[] getCertInputStreams(Context context, String... assets) {
        if (context == null || assets == null || assets.length <= 0) {
            return null;
        }
        InputStream[] inputStreams = new InputStream[assets.length];
        for (int i = 0, len = assets.length; i < len; i++) {
            inputStreams[i] = getInputStream(context, assets[i]);
        }
        return inputStreams;
    }

    private static InputStream getInputStream(Context context, String asset) {
        if (context == null) {
            return null;
        }
        try {
            return context.getAssets().open(asset);
        } catch (IOException e) {
            LogUtils.error(TAG, "getInputStream: error = " + e.getMessage());
            return null;
        }
    }

    private static X509TrustManager getX509TrustManager(InputStream[] inputStreams) {
        // Null or empty input returns null without touching any stream, which lets getSslParams
        // use the default trust manager.
        if (inputStreams == null || inputStreams.length <= 0) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initializes an empty keystore; without it, setCertificateEntry would
            // throw KeyStoreException.
            keyStore.load(null);
            for (int i = 0, len = inputStreams.length; i < len; i++) {
                InputStream inputStream = inputStreams[i];
                // Each stream yields one certificate; unparsable data throws, is caught below, and
                // discards every entry added so far.
                Certificate certificate = CertificateFactory.getInstance(CERT_TYPE_X509)
                        .generateCertificate(inputStream);
                keyStore.setCertificateEntry(CERT_ALIAS_PREFIX + i, certificate);
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Guards the cast below: anything other than exactly one X509TrustManager throws, the
            // catch turns that into a null return, and the caller falls back to defaults.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException(
                        "Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            LogUtils.error(TAG, "getX509TrustManager: error1 = " + e.getMessage());
            return null;
        } finally {
            // Every stream is closed here whether parsing succeeded or not, and null entries are
            // skipped.
            for (InputStream inputStream : inputStreams) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogUtils.error(TAG, "getX509TrustManager: error2 = " + e.getMessage());
                    }
                }
            }
        }
    }

    // Trust manager backed by the platform's trusted CAs, used when no certificates are given
    private static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Casting null to KeyStore selects the init(KeyStore) overload over
            // init(ManagerFactoryParameters), which would otherwise be ambiguous.
            trustManagerFactory.init((KeyStore) null);
            // The first X509TrustManager found is returned; if there is none, the loop ends and
            // the IllegalStateException below is thrown.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    private static KeyManager[] getKeyManagers(InputStream inputStream, String passwd) {
        try {
            // A client keystore needs both a stream and a non-empty password, otherwise no client
            // certificate is offered; the finally block still closes a non-null stream.
            if (inputStream == null || TextUtils.isEmpty(passwd)) {
                return null;
            }
            KeyStore clientKey = KeyStore.getInstance(KEYSTORE_TYPE_BKS);
            clientKey.load(inputStream, passwd.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The keystore password also serves as the private-key password, so keys stored under
            // a different password fail here and the method returns null.
            keyManagerFactory.init(clientKey, passwd.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (Exception e) {
            LogUtils.error(TAG, "getKeyManagers: error1 = " + e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtils.error(TAG, "getKeyManagers: error2 = " + e.getMessage());
                }
            }
        }
    }

    /**
     * Its fields are set only by getSslParams in the enclosing class and are exposed through
     * getters alone.
     */
    public static final class SslParams {

        private SSLSocketFactory mSslSocketFactory;
        private X509TrustManager mX509TrustManager;

        public SSLSocketFactory getSslSocketFactory() {
            return mSslSocketFactory;
        }

        public X509TrustManager getX509TrustManager() {
            return mX509TrustManager;
        }
    }
}
