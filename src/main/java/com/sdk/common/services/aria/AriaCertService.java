/*
 * Asks a remote certificate service for a certificate bundle by posting a CsrRequest, with the
 * server address kept in shared preferences. A single instance is created lazily with
 * double-checked locking. applyConfig writes the address type, port and protocol, and stores the
 * host under the IP or DNS key that matches the type. resolveHost reads the host back for the
 * stored type, and getHost and getBaseUrl fall back to built-in defaults when that host is empty.
 * Gson is limited to @Expose fields, which both message classes mark on every field.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.WebEndpoints;
import com.sdk.common.exception.SdkException;
import com.sdk.common.services.RetrofitServiceClient;
import com.sdk.common.services.exception.NotInitializedException;
import com.sdk.common.utils.database.preferences.DefaultPreferences;

import retrofit2.Call;

public class AriaCertService extends RetrofitServiceClient<CadCertApi> {

    private static final Protocol DEFAULT_PROTOCOL = Protocol.HTTP;

    private static final String DEFAULT_HOST = "203.0.113.10";

    private static final String DEFAULT_PORT = "7777";

    private static final AddressType DEFAULT_ADDRESS_TYPE = AddressType.IP;

    /**
     * Built once when the class initializes; the host, port and protocol constants are declared
     * above it, so they are already set. getBaseUrl returns this whole URL whenever the resolved
     * host is empty.
     */
    private static final String DEFAULT_URL = buildUrl(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_PROTOCOL);

    /**
     * Volatile so a thread that reads this outside the lock sees a fully constructed object.
     */
    private static volatile AriaCertService instance;

    private static final Object LOCK = new Object();

    public static AriaCertService getInstance() {
        AriaCertService result = instance;
        if (result != null) {
            return result;
        }
        // The null check is repeated under the lock so that two racing threads still create only
        // one instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AriaCertService();
            }
            return instance;
        }
    }

    private AriaCertService() {
        super(CadCertApi.class);
        // Replaces the inherited connect and read timeouts with 60 for this client.
        connectTimeout = 60L;
        readTimeout = 60L;
    }

    /**
     * An address type that is missing or not recognized is treated as IP. For example, a stored
     * type "DNS" returns the DNS preference, and no stored type returns the IP preference. Any
     * other type yields an empty string.
     */
    private String resolveHost(Context context) {
        String ip = DefaultPreferences.getDefaultString(context, WebEndpoints.caPrefIpKey);
        String dns = DefaultPreferences.getDefaultString(context, WebEndpoints.caPrefDnsKey);
        AddressType addressType = AddressType.lookup(DefaultPreferences.getDefaultString(context, WebEndpoints.caPrefAddressTypeKey));

        if (addressType == null) {
            addressType = DEFAULT_ADDRESS_TYPE;
        }
        if (addressType == AddressType.DNS) {
            return dns;
        }
        if (addressType == AddressType.IP) {
            return ip;
        }
        return "";
    }

    /**
     * addressType and protocol are dereferenced, so neither may be null. The host is written only
     * to the key that matches its type, and the other key is left as it was.
     */
    @Override
    protected void applyConfig(Context context, String host, AddressType addressType, String port, Protocol protocol) {
        DefaultPreferences.putDefaultString(context, WebEndpoints.caPrefAddressTypeKey, addressType.name());
        DefaultPreferences.putDefaultString(context, WebEndpoints.caPrefPortKey, port);
        DefaultPreferences.putDefaultString(context, WebEndpoints.caPrefProtocolKey, protocol.value());

        if (addressType == AddressType.IP) {
            DefaultPreferences.putDefaultString(context, WebEndpoints.caPrefIpKey, host);
        } else if (addressType == AddressType.DNS) {
            DefaultPreferences.putDefaultString(context, WebEndpoints.caPrefDnsKey, host);
        }
    }

    /*  EXECUTION */

    public CadCertResponse requestCadCert(CsrRequest csrRequest) throws NotInitializedException, SdkException {
        // The Retrofit call is built inside createCall, so the inherited service is read only when
        // execute asks for the call.
        ApiCall<CadCertResponse> apiCall = new ApiCall<CadCertResponse>() {
            @Override
            public Call<CadCertResponse> createCall() {
                return service.getCadCert(csrRequest);
            }
        };
        return execute(apiCall);
    }

    /*  ADDRESS ACCESSORS */

    @Override
    public String getHost(Context context) {
        String host = resolveHost(context);
        // An empty resolved host is reported as the built-in default host.
        return host.isEmpty() ? DEFAULT_HOST : host;
    }

    @Override
    public String getPort(Context context) {
        return getPreference(context, WebEndpoints.caPrefPortKey);
    }

    @Override
    public AddressType getAddressType(Context context) {
        // When no type is stored, the default name IP is looked up.
        String value = getPreferenceOrDefault(context, WebEndpoints.caPrefAddressTypeKey, DEFAULT_ADDRESS_TYPE.name());
        return value != null ? AddressType.lookup(value) : null;
    }

    @Override
    public String getPath(Context context) {
        return getPreferenceOrDefault(context, WebEndpoints.caPrefPortKey, DEFAULT_PORT);
    }

    @Override
    public Protocol getProtocol(Context context) {
        // With no stored protocol, the default protocol's value is looked up instead.
        String value = getPreferenceOrDefault(context, WebEndpoints.caPrefProtocolKey, DEFAULT_PROTOCOL.value());
        return value != null ? Protocol.lookup(value) : null;
    }

    @Override
    public String getBaseUrl(Context context) {
        // Port and protocol are read raw from preferences. They are used only when a host
        // resolves. For example, type DNS with an empty DNS entry gives an empty host, so
        // DEFAULT_URL is returned and the stored port is ignored.
        String host = resolveHost(context);
        String port = DefaultPreferences.getDefaultString(context, WebEndpoints.caPrefPortKey);
        Protocol protocol = Protocol.lookup(DefaultPreferences.getDefaultString(context, WebEndpoints.caPrefProtocolKey));

        return host.isEmpty()? DEFAULT_URL : buildUrl(host, port, protocol);
    }

    /*  CONFIGURATION */

    @Override
    protected Gson createGson() {
        return (new GsonBuilder())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }
}
