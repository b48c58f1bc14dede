/*
 * Talks to a file server: it posts terminal messages and streams files, software and stop lists to
 * local files. Its address is kept under preference keys separate from the certificate service,
 * and it is written by applyConfig and read back by resolveHost. A single instance is created
 * lazily with double-checked locking. The download methods wrap the Retrofit request in an ApiCall
 * and hand it to the inherited downloadToFile. They report NotInitializedException as false, while
 * sendMessages lets it propagate.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.WebEndpoints;
import com.sdk.common.exception.SdkException;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.common.ServerResponse;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.RetrofitServiceClient;
import com.sdk.common.services.exception.NotInitializedException;
import com.sdk.common.utils.database.preferences.DefaultPreferences;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class AriaFileService extends RetrofitServiceClient<AriaFileApi> {

    private static volatile AriaFileService instance;

    private static final Object LOCK = new Object();

    public static AriaFileService getInstance() {
        AriaFileService result = instance;
        if (result != null) {
            return result;
        }
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AriaFileService();
            }
            return instance;
        }
    }

    /**
     * Replaces the inherited connect and read timeouts with 60 for this client.
     */
    private AriaFileService() {
        super(AriaFileApi.class);
        connectTimeout = 60L;
        readTimeout = 60L;
    }

    /**
     * A missing address type falls back to the name of IP, so the IP preference is returned.
     * Unlike the certificate service, an empty result is passed on as is, with no default host.
     */
    private String resolveHost(Context context) {
        String ip = DefaultPreferences.getDefaultString(context, WebEndpoints.prefIpKey);
        String dns = DefaultPreferences.getDefaultString(context, WebEndpoints.prefDnsKey);
        AddressType addressType = AddressType.lookup(
                DefaultPreferences.getDefaultStringOrFallback(context, WebEndpoints.prefAddressTypeKey, AddressType.IP.name())
        );

        if (addressType == AddressType.DNS) {
            return dns;
        }
        if (addressType == AddressType.IP) {
            return ip;
        }
        return "";
    }

    @Override
    protected Gson createGson() {
        // Custom adapters are registered for AbstractCommand in each direction, so commands in
        // messages and responses go through that code. Other classes keep only their @Expose
        // fields.
        return (new GsonBuilder())
                .registerTypeAdapter(AbstractCommand.class, new CustomCommandSerializer())
                .registerTypeAdapter(AbstractCommand.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    /*  EXECUTION */

    public ServerResponse sendMessages(List<TerminalMessage> messages) throws NotInitializedException, SdkException {
        return execute(new ApiCall<ServerResponse>() {
            @Override
            public Call<ServerResponse> createCall() {
                return service.sendMessages(messages);
            }
        });
    }

    /**
     * The cancel check always answers false and the last argument is false, so the file is fetched
     * in full in one pass. An uninitialized client gives false instead of an exception.
     */
    public boolean downloadFile(String name, String terminalSn, String destinationDir, String fileName) {
        try {
            ApiCall<ResponseBody> request = new ApiCall<ResponseBody>() {
                @Override
                public Call<ResponseBody> createCall() {
                    return service.getFile(name, terminalSn);
                }
            };
            return downloadToFile(request, destinationDir, fileName, () -> false, false);
        } catch (NotInitializedException exception) {
            return false;
        }
    }

    public boolean downloadSoftwareFrom(String file, String directory, String fileName, long startFrom, CancelCheck cancelCheck) {
        // The range asks for everything from the offset to the end. For example, startFrom 1024
        // gives "bytes=1024-" and startFrom 0 gives "bytes=0-".
        String range = String.format("bytes=%1$s-", String.valueOf(startFrom));
        try {
            ApiCall<ResponseBody> request = new ApiCall<ResponseBody>() {
                @Override
                public Call<ResponseBody> createCall() {
                    return service.getSoftware(range, file);
                }
            };
            // The last argument is true only when resuming from a non-zero offset, which separates
            // a resume from a fresh download.
            return downloadToFile(request, directory, fileName, cancelCheck, startFrom > 0);
        } catch (NotInitializedException exception) {
            return false;
        }
    }

    /**
     * Retrofit leaves a query parameter out when its value is null, so a null lastUpdate sends no
     * lastUpdate parameter.
     */
    public boolean downloadStopList(String supplier, String list, Long lastUpdate, String terminalSN, String fileName) {

        try {
            ApiCall<ResponseBody> request = new ApiCall<ResponseBody>() {
                @Override
                public Call<ResponseBody> createCall() {
                    return service.getStopList(supplier, list, lastUpdate);
                }
            };
            return downloadToFile(request, terminalSN, fileName, () -> false, false);
        } catch (NotInitializedException exception) {
            return false;
        }

    }

    /*  ADDRESS ACCESSORS */

    @Override
    public String getHost(Context context) {
        // Returns the resolved host without substituting any default.
        return resolveHost(context);
    }

    @Override
    public String getPort(Context context) {
        return getPreference(context, WebEndpoints.prefPortKey);
    }

    @Override
    public AddressType getAddressType(Context context) {
        // Returns null when no address type is stored.
        String value = getPreferenceOrDefault(context, WebEndpoints.prefAddressTypeKey, null);
        return value != null ? AddressType.lookup(value) : null;
    }

    @Override
    public String getPath(Context context) {
        return getPreference(context, WebEndpoints.prefPortKey);
    }

    @Override
    public Protocol getProtocol(Context context) {
        String value = getPreference(context, WebEndpoints.prefProtocolKey);
        // Returns null when no protocol is stored.
        return value != null ? Protocol.lookup(value) : null;
    }

    @Override
    public String getBaseUrl(Context context) {
        // Always built from the stored values; there is no fallback URL when the host is empty.
        String host = resolveHost(context);
        String port = DefaultPreferences.getDefaultString(context, WebEndpoints.prefPortKey);
        Protocol protocol = Protocol.lookup(DefaultPreferences.getDefaultString(context, WebEndpoints.prefProtocolKey));

        return buildUrl(host, port, protocol);
    }

    /*  CONFIGURATION */

    @Override
    protected void applyConfig(Context context, String host, AddressType addressType, String port, Protocol protocol) {
        DefaultPreferences.putDefaultString(context, WebEndpoints.prefAddressTypeKey, addressType.name());
        DefaultPreferences.putDefaultString(context, WebEndpoints.prefPortKey, port);
        DefaultPreferences.putDefaultString(context, WebEndpoints.prefProtocolKey, protocol.value());

        if (addressType == AddressType.IP) {
            DefaultPreferences.putDefaultString(context, WebEndpoints.prefIpKey, host);
        } else if (addressType == AddressType.DNS) {
            DefaultPreferences.putDefaultString(context, WebEndpoints.prefDnsKey, host);
        }
    }
}
