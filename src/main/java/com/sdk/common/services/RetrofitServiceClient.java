package com.sdk.common.services;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sdk.common.error.code.NetworkErrorCode;
import com.sdk.common.exception.SdkException;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.rkl.exception.ReadCaCertException;
import com.sdk.common.rkl.exception.ReadCertStateException;
import com.sdk.common.services.exception.NotInitializedException;
import com.sdk.common.services.exception.ServiceInitException;
import com.sdk.common.utils.RandomBytesUtils;
import com.sdk.common.utils.database.preferences.DefaultPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Basic service class. It helps with creating requests using Retrofit and OkHTTP.
 * Also it supports usage with HTTPS protocol - it automatically uses Root and Terminal certs to create SSL context.
 *
 * Extend this class and use it in "Service" classes, that define API calls to a network
 *
 * @param <T_REMOTE_SERVICE>    Interface with definitions of API calls
 */
public abstract class RetrofitServiceClient<T_REMOTE_SERVICE> {

    private final Class<T_REMOTE_SERVICE> serviceClass;

    private OkHttpClient httpClient;

    protected T_REMOTE_SERVICE service;

    protected long readTimeout;
    protected long connectTimeout;

    private boolean initialized = false;
    private final Object lock = new Object();

    protected final String tag = getClass().getCanonicalName();

    /**
     * As we need to manipulate password for a key store, create it randomly during initialization (SSL context is created each time
     * RetrofitServiceClient instance is initialized.)
     */
    private String keyPassword = "";


    /**
     * Maps common network exception classes to their error codes
     */
    private HashMap<Class<? extends Exception>, NetworkErrorCode> exceptionCodes = new HashMap<Class<? extends Exception>, NetworkErrorCode>() {{

        put(ConnectException.class, NetworkErrorCode.CONNECTION);
        put(SocketTimeoutException.class, NetworkErrorCode.SOCKET_TIMEOUT);
        put(SocketException.class, NetworkErrorCode.SOCKET);
        put(RouteException.class, NetworkErrorCode.ROUTE);
        put(RuntimeException.class, NetworkErrorCode.RUNTIME);
        put(UnknownHostException.class, NetworkErrorCode.UNKNOWN_HOST);

        put(SSLPeerUnverifiedException.class, NetworkErrorCode.SSL_PEER_UNVERIFIED);
        put(SSLHandshakeException.class, NetworkErrorCode.SSL_HANDSHAKE);
        put(SSLProtocolException.class, NetworkErrorCode.SSL_PROTOCOL);
        put(SSLException.class, NetworkErrorCode.SSL);

        put(UnknownServiceException.class, NetworkErrorCode.UNKNOWN_SERVICE);
        put(ConnectionShutdownException.class, NetworkErrorCode.CONNECTION_SHUTDOWN);

        put(JsonParseException.class, NetworkErrorCode.JSON_SYNTAX);
    }};
    
    protected RetrofitServiceClient(Class<T_REMOTE_SERVICE> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * Returns error code for corresponding exception if such exception exists in /exceptionCodes/ map.
     * @param e exception to provide an associated code for
     * @return /NetworkErrorCode.NETWORK/ if exception code isn't found in /exceptionCodes/ map
     */
    private NetworkErrorCode errorCodeOf(Exception e) {
        NetworkErrorCode errCode = null;
        for (Class<?> c = e.getClass(); errCode == null && c != null; c = c.getSuperclass())
            errCode = exceptionCodes.get(c);
        if (errCode == null)
            errCode = NetworkErrorCode.NETWORK;

        return errCode;
    }

    public abstract String getHost(Context context);

    public abstract String getPort(Context context);

    public abstract AddressType getAddressType(Context context);

    public abstract String getPath(Context context);

    public abstract Protocol getProtocol(Context context);

    public abstract String getBaseUrl(Context context);

    protected static String buildUrl(String host, String port, Protocol protocol) {
        String url = "";

        if (host == null || host.isEmpty() || protocol == null)
            return url;

        if (port != null && !port.isEmpty())
            url = String.format("%1$s://%2$s:%3$s", protocol.value(), host, port);

        else
            url = String.format("%1$s://%2$s", protocol.value(), host);

        return url;
    }

    protected abstract void applyConfig(Context context, String host,
                                        AddressType addressType,
                                        String port, Protocol protocol
    );

    protected abstract Gson createGson();

    public abstract class ApiCall<T_RESPONSE> {

        protected ApiCall() {
        }

        public Call<T_RESPONSE> createCall() {
            return null;
        }
    }


    /**
     * Creates SSLContext with tls version, Key Managers and Trust Managers setup
     */
    private SSLContext createSslContext(Context context) {
        SSLContext sslContext = null;

        try {

            TrustManager[] trustManagers = createTrustManagers(context);
            KeyManager[] keyManagers = createKeyManagers(context);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, null);

        }
        catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return sslContext;
    }


    /**
     * Creates Key Managers that keeps information about how to authorize the client on the server
     */
    private KeyManager[] createKeyManagers(Context context) throws GeneralSecurityException {

        char[] password = keyPassword.toCharArray();
        KeyStore keyStore = createKeyStore(password);

        try {

            keyStore.setKeyEntry("0",
                    AbstractTerminal.getInstance().getCryptoDevice().getRKL().getPrivateKey(context),
                    password,
                    new Certificate[] {RklCertChecker.getTerminalCert(context)}
            );

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (ReadCertStateException e) {
            e.printStackTrace();
        } catch (LoadPrivateKeyException e) {
            e.printStackTrace();
        }

        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        return factory.getKeyManagers();
    }


    /**
     * Creates Trust Managers that keep information about how to verify the servers certificate
     */
    private TrustManager[] createTrustManagers(Context context) throws GeneralSecurityException {

        char[] password = keyPassword.toCharArray();
        KeyStore keyStore = createKeyStore(password);

        try {
            keyStore.setCertificateEntry("0", RklCertChecker.getRootCaCert(context));
        } catch (ReadCaCertException e) {
            e.printStackTrace();
        }


        // set up key manager factory to use our key store
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);


        // set up trust manager factory to use our key store
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        return trustManagerFactory.getTrustManagers();
    }


    /**
     * Creates simple KeyStore
     */
    private KeyStore createKeyStore(char[] password) throws GeneralSecurityException {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, password);
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }

        return keyStore;
    }


    /**
     * Configures OkHttp.Builder instance.
     * Sets protocol to tls and verifies host names
     */
    private void configureSsl(Context context, OkHttpClient.Builder httpClientBuilder) {

        keyPassword = ByteUtils.bytesToHexString(RandomBytesUtils.randomBytes(16));

        SSLContext sslContext = createSslContext(context);

        X509TrustManager trustManager = null;

        try {
            TrustManager[] trustManagers = createTrustManagers(context);
            if (trustManagers != null && trustManagers.length > 0)
                trustManager = (X509TrustManager)trustManagers[0];

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        if (sslContext != null && trustManager != null) {

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // host name is verified; the server cert is checked against the root CA cert
            httpClientBuilder.
                    sslSocketFactory(sslSocketFactory, trustManager)
                    .hostnameVerifier(OkHostnameVerifier.INSTANCE);


        }
    }


    /**
     * Initializes the service if it hasn't been initialized yet
     * @param context a Context entity, used to get the settings
     */
    public void ensureInitialized(Context context) throws ServiceInitException {
        synchronized (lock) {

            if (!initialized) {
                initService(context);
                initialized = true;
            }
        }
    }


    /**
     * Applies fresh configuration (host, address type, port, protocol) to a service
     * by cancelling its pending calls and creating new one with given parameters
     */
    public void reconfigure(Context context, String host, AddressType addressType, String port, Protocol protocol) throws ServiceInitException {
        synchronized (lock) {

            // cancel pending REST operations
            cancelPendingCalls();
            // apply updated config and re-init the service
            applyConfig(context, host, addressType, port, protocol);
            initService(context);
        }
    }



    /**
     * Sends a request over the network and returns a result as Java object.
     * If the call fails, the exception is mapped to a network error code.
     *
     * @param apiCall object, fulfilled with data about which call we gonna make
     * @param <T_RESPONSE> class of object, retrieved from JSON
     * @return response body, mapped to T_RESPONSE object
     * @throws NotInitializedException if Retrofit client wasn't initialized
     * @throws SdkException if the call fails, the status code isn't successful or the body is empty
     */
    protected <T_RESPONSE> T_RESPONSE execute(ApiCall<T_RESPONSE> apiCall) throws NotInitializedException, SdkException {

        Call<T_RESPONSE> call = null;

        synchronized (lock) {
            if (service != null && initialized)
                call = apiCall.createCall();
            else
                throw new NotInitializedException();
        }

        if (call == null)
            return null;

        Response<T_RESPONSE> response;

        try {
            response = call.execute();

        } catch (Exception e) {
            Log.e(tag, "", e);
            throw new SdkException(errorCodeOf(e));
        }

        T_RESPONSE result = response.body();

        if (!response.isSuccessful())
            throw new SdkException(NetworkErrorCode.HTTP_ERROR, String.valueOf(response.code()));

        else if (result == null)
            throw new SdkException(NetworkErrorCode.EMPTY_RESPONSE);

        return result;
    }


    /**
     * Sends a query over the network and saves retrieved data to a file.
     * Can be cancelled while the data is being written.
     * @return true, if request succeeded (successful status code, data written to the file)
     */
    protected boolean downloadToFile(ApiCall<ResponseBody> apiCall, final String fileDir, final String fileName, final CancelCheck canceller, final boolean append) throws NotInitializedException {

        Call<ResponseBody> call = null;
        synchronized (lock) {
            if (service != null && initialized)
                call = apiCall.createCall();
            else
                throw new NotInitializedException();
        }

        if (call == null)
            return false;

        try {
            Response<ResponseBody> response = call.execute();

            if (response == null || !response.isSuccessful())
                return false;

            ResponseBody body = response.body();
            if (body == null)
                return false;

            File file = new File(fileDir, fileName);

            // create the file if it doesn't exist yet
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        body.close();
                        return false;
                    }
                }
                catch (IOException e) {
                    body.close();
                    return false;
                }
            }

            InputStream is = null;
            OutputStream os = null;

            try {
                byte[] fileReader = new byte[4096];

                is = body.byteStream();
                os = new FileOutputStream(file, append);

                while (!canceller.isCancelled()) { // stop writing once cancelled

                    int read = is.read(fileReader);

                    if (read == -1)
                        break;

                    os.write(fileReader, 0, read);
                }

                os.flush();
            }
            catch (IOException e) {
                return false;
            }
            finally {

                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Exception ignored) {}
                }

                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (Exception ignored) {}
                }

            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }


    private void initService(Context context) throws ServiceInitException {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        CustomLoggingInterceptor customLoggingInterceptor = new CustomLoggingInterceptor();

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS);

        String url = getBaseUrl(context);

        if (url != null && url.contains("https:"))
            configureSsl(context, builder);

        httpClient = builder.build();

        Retrofit retrofit;
        try {
            retrofit = new Retrofit.Builder()
                            .baseUrl(getBaseUrl(context))
                            .client(httpClient)
                            .addConverterFactory(GsonConverterFactory.create(createGson()))
                            .build();
        } catch (Exception e) {
            throw new ServiceInitException();
        }

        service = retrofit.create(serviceClass);
        initialized = true;
    }


    /**
     * Adapter methods for default preferences
     */
    protected String getPreferenceOrDefault(Context context, String key, String defValue) {
        String value = DefaultPreferences.getDefaultString(context, key);

        if (value.isEmpty())
            value = defValue;

        return value;
    }

    protected String getPreference(Context context, String key) {
        String value = DefaultPreferences.getDefaultString(context, key);

        if (value.isEmpty())
            value = "";

        return value;
    }


    public interface CancelCheck {

        boolean isCancelled();
    }

    public enum Protocol {
        HTTP ("http"),
        HTTPS ("https");

        String value;

        private Protocol(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        public static Protocol lookup(String value) {

            for (Protocol protocol : Protocol.values()) {

                if (protocol.value().equals(value))
                    return protocol;
            }

            return null;
        }
    }

    public enum AddressType {
        IP,
        DNS;

        public static AddressType lookup(String value) {

            for (AddressType addressType : values()) {

                if (addressType.name().equals(value))
                    return addressType;
            }

            return null;
        }
    }

    /**
     * Cancels all running REST operations
     */
    private void cancelPendingCalls() {
        if (httpClient != null)
            httpClient.dispatcher().cancelAll();
    }
}
