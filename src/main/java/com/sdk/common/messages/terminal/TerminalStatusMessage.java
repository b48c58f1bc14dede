/*
 * Builds the status report a terminal sends. create2 first installs a downloaded software package
 * when the config downloader reports success, then fills the message from the configuration
 * digest, clock, terminal hardware, flow database, stored endpoint, network and SIM details,
 * stop-list table, printer and crypto device, and finally signs it with calculateMAC. Builder
 * helpers return null when their source has nothing, so Gson omits that key. Network details come
 * from two providers that share a base resolving system services through the application context
 * and write into one TerminalInfo. Every field must be set before the MAC is computed, because the
 * MAC covers them.
 */
package com.sdk.common.messages.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.ResourceConfig;
import com.sdk.common.ConfigFileDownloader;
import com.sdk.common.messages.aria.commands.SoftwareUpgradeCommand;
import com.sdk.common.messages.aria.details.SupplierDetails;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.aria.entities.FlowRef;
import com.sdk.common.messages.aria.entities.UpdateRecord;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.ConfFilesDigest;
import com.sdk.common.utils.DateFormatter;
import com.sdk.common.utils.ErrorFormBuilder;
import com.sdk.common.utils.FilesUtils;
import com.sdk.common.utils.database.preferences.endpoint.EndpointStore;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TerminalStatusMessage extends TerminalMessage {

    /**
     * create2 never sets TID, so it stays null and is left out of the JSON unless a caller sets
     * it.
     */
    @Expose
    @SerializedName("TID")
    private String terminalId;
    /**
     * Hex of the configuration file checksum, or an empty string when none is computed.
     */
    @Expose
    @SerializedName("CONF_HASH")
    private String confHash;
    /**
     * Set from the crypto device in the order KLK, MMAC, MPIN, SMAC; when one getter throws, the
     * ones after it stay null.
     */
    @Expose
    @SerializedName("KCV_KLK")
    private String klkKcv;
    @Expose
    @SerializedName("KCV_MMAC")
    private String mmacKcv;
    @Expose
    @SerializedName("KCV_MPIN")
    private String mpinKcv;
    @Expose
    @SerializedName("KCV_SMAC")
    private String smacKcv;
    @Expose
    @SerializedName("MODEL_T")
    private String model;
    /**
     * Either "0" or "1" when built by create2.
     */
    @Expose
    @SerializedName("PAPER_STATE")
    private String paperState;
    @Expose
    @SerializedName("VERSION_T")
    private String version;
    @Expose
    @SerializedName("TIME")
    private String time;
    @Expose
    @SerializedName("DATE")
    private String date;
    /**
     * create2 always writes "1.1".
     */
    @Expose
    @SerializedName("PROTOCOL")
    private String protocol;
    /**
     * Reference list returned by ExecFlowDatabase's getInitExecFlows.
     */
    @Expose
    @SerializedName("FLOWS")
    private List<FlowRef> flows;
    /**
     * Never null after create2, so T_INFO is always present, possibly as an empty object when
     * neither provider may read its source.
     */
    @Expose
    @SerializedName("T_INFO")
    private TerminalInfo terminalInfo;
    /**
     * Null when EndpointStore holds no endpoint, which drops the ENDPOINT key.
     */
    @Expose
    @SerializedName("ENDPOINT")
    private Endpoint endpoint;
    /**
     * Same STOPLISTS key and type as in StopListsMessage.
     */
    @Expose
    @SerializedName("STOPLISTS")
    private SupplierDetails stopLists;

    public TerminalStatusMessage(){

    }

    /**
     * Shares flows, terminalInfo, endpoint and stopLists with the source rather than duplicating
     * them; calculateMAC only changes the copy's MAC string, so the source is unaffected.
     */
    public TerminalStatusMessage(TerminalStatusMessage aOther){
        confHash = aOther.confHash;
        klkKcv = aOther.klkKcv;
        mmacKcv = aOther.mmacKcv;
        mpinKcv = aOther.mpinKcv;
        smacKcv = aOther.smacKcv;
        MAC = aOther.MAC;
        model = aOther.model;
        paperState = aOther.paperState;
        terminalSN = aOther.terminalSN;
        version = aOther.version;
        time = aOther.time;
        date = aOther.date;
        terminalId = aOther.terminalId;
        flows = aOther.flows;
        protocol = aOther.protocol;
        terminalInfo = aOther.terminalInfo;
        endpoint = aOther.endpoint;
        stopLists = aOther.stopLists;
    }

    /**
     * Gathers every field and signs the message. Crypto failures are recorded in errorCode and
     * shown on screen rather than thrown, so the caller always gets a message back; on failure its
     * MAC stays null.
     */
    public static TerminalStatusMessage create2(Context context){
        ConfigFileDownloader fileDownloader = ConfigFileDownloader.getInstance();
        // The software install runs before any status field is read, and only when the
        // downloader's status equals SUCCESS.
        if(fileDownloader.getStatus() == SoftwareUpgradeCommand.SoftwareUpgradeErrorCode.SUCCESS) {
            File file = FilesUtils.getFile(context, "conffiles", "aria.apk");
            // Skips the install when the file lookup returns null or there is no context.
            if (file != null && context != null) {
                AbstractTerminal.getInstance().updateSoftware(context, file);
            }
        }
        TerminalStatusMessage statusMessage = new TerminalStatusMessage();
        // Read once so DATE and TIME come from the same instant.
        long currentTime = System.currentTimeMillis();
        statusMessage.setConfHash(readDeviceHash(context));
        statusMessage.setDate(DateFormatter.formatDate(currentTime));
        statusMessage.setTime(DateFormatter.formatTime(currentTime));
        statusMessage.setModel(AbstractTerminal.getInstance().getModel());
        statusMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        statusMessage.setVersion(ResourceConfig.getResourceTag());
        statusMessage.setFlows(ExecFlowDatabase.getInstance().getInitExecFlows());
        statusMessage.setEndpoint(buildEndpoint(context));
        statusMessage.setTerminalInfo(buildTerminalInfo(context));
        statusMessage.setProtocol("1.1");
        statusMessage.setStopLists(buildStopLists(context));
        // "0" means paper is missing and "1" means paper is present. Set before the MAC, which
        // covers it.
        statusMessage.setPaperState(AbstractTerminal.getInstance().getPrinter().isPaperMissing() ? "0" : "1");
        try {
            // Each getter may throw CryptoDeviceException; the first failure skips the remaining
            // check values and the MAC, so MAC stays null.
            statusMessage.setKlkKcv(AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr());
            statusMessage.setMmacKcv(AbstractTerminal.getInstance().getCryptoDevice().getMMACKcvStr());
            statusMessage.setMpinKcv(AbstractTerminal.getInstance().getCryptoDevice().getMPINKcvStr());
            statusMessage.setSmacKcv(AbstractTerminal.getInstance().getCryptoDevice().getSMACKcvStr());
            // Computed last, after every other field, because the MAC covers the serialized fields
            // of a copy of this message.
            statusMessage.setMAC(statusMessage.calculateMAC());
        } catch (CryptoDeviceException aEx) {
            // The exception's code replaces the error code, and an error form built from the
            // exception is shown; the partly filled message is still returned.
            statusMessage.setErrorCode(aEx.getErrorCode());
            new ErrorFormBuilder(aEx, 5000).show();
        }
        return statusMessage;
    }

    /**
     * Returns null when the stop-list table is empty, so STOPLISTS is left out of the JSON.
     * Otherwise there is one UpdateRecord per type with the newest server stamp among its rows,
     * and the supplier comes from the first row only.
     */
    private static SupplierDetails buildStopLists(Context aContext) {
        List<StopListDatabaseObject> stopListsFromDb = DatabaseService.getInstance().getService().stopListsDAO().getAll();
        SupplierDetails supplierDetails = null;
        if(!stopListsFromDb.isEmpty()) {
            List<UpdateRecord> updateRecords = new ArrayList<>();
            supplierDetails = new SupplierDetails();
            // LinkedHashMap keeps types in the order they first appear in the table, so record
            // order follows the rows.
            Map<String, Long> newestByType = new LinkedHashMap<>();
            for (int i = 0; i < stopListsFromDb.size(); i++) {
                // Keeps the larger stamp per type: rows (A,100), (B,50), (A,300) leave {A=300,
                // B=50}.
                newestByType.merge(stopListsFromDb.get(i).getType(), stopListsFromDb.get(i).getServerLastUpdate(), Math::max);
            }//for
            for (Map.Entry<String, Long> entry : newestByType.entrySet()) {
                // UpdateRecord takes the stamp first and the type second; the example above yields
                // records (300, A) and (50, B).
                updateRecords.add(new UpdateRecord(entry.getValue(), entry.getKey()));
            }
            // Rows are grouped by type alone, and the supplier is taken from row zero whatever the
            // other rows hold.
            supplierDetails.setSupplier(stopListsFromDb.get(0).getSupplier());
            supplierDetails.setLists(updateRecords);
        }
        return supplierDetails;
    }


    /**
     * Wi-Fi details are written first, then telephony details, into the same object; a provider
     * that fails its check leaves its fields null.
     */
    @SuppressLint({"HardwareIds", "NewApi"})
    private static TerminalInfo buildTerminalInfo(Context aContext) {
        // A null context throws NullPointerException in the provider constructors.
        TerminalInfo terminalInfo = new TerminalInfo();
        new WifiInfoProvider(aContext).fillInfo(terminalInfo);
        new TelephonyInfoProvider(aContext).fillInfo(terminalInfo);
        return terminalInfo;
    }



    /**
     * Returns the checksum from ConfFilesDigest as a hex string, or an empty string when
     * computeChecksum returns null.
     */
    private static String readDeviceHash(Context aContext) {
        String deviceHash = "";
        byte[] digest = new ConfFilesDigest().computeChecksum(aContext, false);
        if(digest != null) {
            deviceHash = ByteUtils.bytesToHexString(digest);
        }
        return deviceHash;
    }

    /**
     * Returns an Endpoint built from the flow id, step id and variables saved in EndpointStore, or
     * null when isEndpoint reports none saved.
     */
    private static Endpoint buildEndpoint(Context aContext) {
        EndpointStore endpointStore = EndpointStore.getInstance();
        if(endpointStore.isEndpoint(aContext)) {
            Endpoint endpoint = new Endpoint();
            endpoint.setFlowId(endpointStore.getFlowId(aContext));
            endpoint.setStepId(endpointStore.getStepId(aContext));
            endpoint.setVariables(endpointStore.getVariables(aContext));
            return endpoint;
        }
        return null;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getConfHash() {
        return confHash;
    }

    public void setConfHash(String confHash) {
        this.confHash = confHash;
    }

    public String getKlkKcv() {
        return klkKcv;
    }

    public void setKlkKcv(String klkKcv) {
        this.klkKcv = klkKcv;
    }

    public String getMmacKcv() {
        return mmacKcv;
    }

    public void setMmacKcv(String mmacKcv) {
        this.mmacKcv = mmacKcv;
    }

    public String getMpinKcv() {
        return mpinKcv;
    }

    public void setMpinKcv(String mpinKcv) {
        this.mpinKcv = mpinKcv;
    }

    public String getSmacKcv() {
        return smacKcv;
    }

    public void setSmacKcv(String smacKcv) {
        this.smacKcv = smacKcv;
    }

    public String getModel2() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPaperState() {
        return paperState;
    }

    public void setPaperState(String paperState) {
        this.paperState = paperState;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public TerminalInfo getTerminalInfo() {
        return terminalInfo;
    }

    public void setTerminalInfo(TerminalInfo terminalInfo) {
        this.terminalInfo = terminalInfo;
    }

    public List<FlowRef> getFlows() {
        return flows;
    }

    public void setFlows(List<FlowRef> flows) {
        this.flows = flows;
    }

    public String getProtocol() {
        return protocol;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint aEndpoint) {
        endpoint = aEndpoint;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public SupplierDetails getStopLists() {
        return stopLists;
    }

    /**
     * Passing null removes STOPLISTS from the serialized message.
     */
    public void setStopLists(SupplierDetails aStopLists) {
        stopLists = aStopLists;
    }

    /**
     * calculateMAC calls this, so the fields set here are the ones that end up under the MAC.
     */
    @Override
    public TerminalMessage copy() {
        return new TerminalStatusMessage(this);
    }

    /**
     * Saved flow position serialized under ENDPOINT with the FLOW_ID, STEP_ID and VARIABLES keys.
     */
    public static class Endpoint {
        @Expose
        @SerializedName("FLOW_ID")
        private String flowId;
        @Expose
        @SerializedName("STEP_ID")
        private String stepId;
        @Expose
        @SerializedName("VARIABLES")
        private List<ActionStep.Variable> variables;


        public Endpoint() {
        }

        public Endpoint(String flowId, String stepId, List<ActionStep.Variable> variables) {
            this.flowId = flowId;
            this.stepId = stepId;
            this.variables = variables;
        }

        /**
         * Shares the variables list with the source instead of copying its entries.
         */
        public Endpoint(Endpoint aOther){
            flowId = aOther.flowId;
            stepId = aOther.stepId;
            variables = aOther.variables;
        }

        public String getFlowId() {
            return flowId;
        }

        public void setFlowId(String flowId) {
            this.flowId = flowId;
        }

        public String getStepId() {
            return stepId;
        }

        public void setStepId(String stepId) {
            this.stepId = stepId;
        }

        public List<ActionStep.Variable> getVariables() {
            return variables;
        }

        public void setVariables(List<ActionStep.Variable> variables) {
            this.variables = variables;
        }
    }

    /**
     * Base for the two info providers: keeps the context and a ConnectivityManager and resolves
     * services through the application context. Subclasses decide in hasPermission whether they
     * may read their source, and write into TerminalInfo in fillInfo.
     */
    private static abstract class NetworkInfoProvider {

        private Context context;
        private ConnectivityManager connectivityManager;

        NetworkInfoProvider(Context aContext){
            // Must be assigned before getSystemService runs on the next line, which reads it; a
            // null context throws NullPointerException there.
            context = aContext;
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        }

        public abstract boolean hasPermission();

        public abstract void fillInfo(TerminalInfo aTerminalInfo);

        protected ConnectivityManager getConnectivityManager(){
            return connectivityManager;
        }

        protected Context getContext(){
            return context;
        }

        /**
         * Final so subclasses use the same lookup; going through getApplicationContext resolves
         * services from the application context rather than the passed one.
         */
        protected final Object getSystemService(String aService){
            return context.getApplicationContext().getSystemService(aService);
        }
    }

    /**
     * Fills SSID, DHCP flag, IP, mask and gateway when Wi-Fi is enabled and carrying the active
     * network.
     */
    private static class WifiInfoProvider extends NetworkInfoProvider {

        private WifiManager wifiManager;

        WifiInfoProvider(Context aContext) {
            super(aContext);
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }

        /**
         * Checks no runtime permission; returns true only when the Wi-Fi radio reports
         * WIFI_STATE_ENABLED and the current network is on Wi-Fi.
         */
        @Override
        public boolean hasPermission() {
            boolean networkConnectedToWifi = false;
            // API 23 and above inspect the active network's capabilities; with no active network
            // or no capabilities the flag stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = getConnectivityManager().getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = getConnectivityManager().getNetworkCapabilities(activeNetwork);
                    networkConnectedToWifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and 22 use the per-type NetworkInfo query instead.
                networkConnectedToWifi = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }
            // Below API 21 the connection flag stays false, so the method returns false whatever
            // the Wi-Fi state.
            return (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) && networkConnectedToWifi;
        }

        @Override
        public void fillInfo(TerminalInfo aTerminalInfo) {
            // Returning early leaves every Wi-Fi field null, so Gson omits those keys.
            if(!hasPermission()){
                return;
            }
            aTerminalInfo.setWifiSsid(wifiManager.getConnectionInfo().getSSID());
            // The DHCP flag defaults to "0" and becomes "1" when DhcpInfo has either DNS server
            // set to a non-zero value.
            aTerminalInfo.setWifiDhcp("0");
            if (wifiManager.getDhcpInfo().dns1 != 0 || wifiManager.getDhcpInfo().dns2 != 0){
                aTerminalInfo.setWifiDhcp("1");
            }
            // Formatter.formatIpAddress turns the integer address from WifiManager into
            // dotted-decimal text.
            aTerminalInfo.setWifiIp(Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()));
            aTerminalInfo.setWifiMask(Formatter.formatIpAddress(wifiManager.getDhcpInfo().netmask));
            aTerminalInfo.setWifiGateway(Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway));
        }
    }

    /**
     * Fills IMEI, IMSI and ICCID when READ_PHONE_STATE is granted.
     */
    private static class TelephonyInfoProvider extends NetworkInfoProvider {

        TelephonyManager telephonyManager;
        /**
         * Checked for null before each use in fillInfo.
         */
        SubscriptionManager subscriptionManager;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
        TelephonyInfoProvider(Context aContext){
            super(aContext);
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        }

        @Override
        public boolean hasPermission() {
            // Uses the passed context, not the application context, for the permission check.
            return (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        }

        @SuppressLint({"NewApi", "LocalSuppress", "MissingPermission", "HardwareIds"})
        @Override
        public void fillInfo(TerminalInfo aTerminalInfo) {
            // Without the permission nothing is written and the telephony keys are left out of the
            // JSON.
            if(!hasPermission()){
                return;
            }

            // A second IMEI is read only when the subscription manager allows more than one active
            // subscription; with no manager only the first is read.
            boolean hasDualSimSupport = false;
            if(subscriptionManager != null && subscriptionManager.getActiveSubscriptionInfoCountMax() > 1){
                hasDualSimSupport = true;
            }
            String iccid = null;
            // API 26+ uses getImei(slot). API 23-25 use getDeviceId(slot) with the same slot
            // indexes. API 21-22 read only the default device id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                aTerminalInfo.setImei1(telephonyManager.getImei(0));
                if(hasDualSimSupport){
                    aTerminalInfo.setImei2(telephonyManager.getImei(1));
                }
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                aTerminalInfo.setImei1(telephonyManager.getDeviceId(0));
                if(hasDualSimSupport){
                    aTerminalInfo.setImei2(telephonyManager.getDeviceId(1));
                }
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                aTerminalInfo.setImei1(telephonyManager.getDeviceId());
            }
            // The IMSI is read on every API level once permission is granted.
            aTerminalInfo.setImsi(telephonyManager.getSubscriberId());
            iccid = telephonyManager.getSimSerialNumber();
            // A null or empty SIM serial falls back to the ICCID of the first active subscription,
            // if one is listed; otherwise ICCID stays as read.
            if (iccid == null || iccid.isEmpty()) {
                List<SubscriptionInfo> subsInfoList = subscriptionManager != null ? subscriptionManager.getActiveSubscriptionInfoList() : null;
                if(subsInfoList != null && subsInfoList.size() > 0 && subsInfoList.get(0) != null) {
                    iccid = subsInfoList.get(0).getIccId();
                }
            }
            aTerminalInfo.setIccid(iccid);
        }

    }

    /**
     * Network and SIM details serialized under T_INFO; only fields holding values appear, since
     * Gson drops nulls.
     */
    private static class TerminalInfo {
        @Expose
        @SerializedName("IMEI1")
        String imei1;
        @Expose
        @SerializedName("IMEI2")
        String imei2;
        @Expose
        @SerializedName("IMSI")
        String imsi;
        @Expose
        @SerializedName("ICCID")
        String iccid;
        @Expose
        @SerializedName("GPRS_APN")
        String gprsApn;
        @Expose
        @SerializedName("WIFI_SSID")
        String wifiSsid;
        @Expose
        @SerializedName("WIFI_DHCP")
        String wifiDhcp;
        @Expose
        @SerializedName("WIFI_IP")
        String wifiIp;
        @Expose
        @SerializedName("WIFI_MASK")
        String wifiMask;
        @Expose
        @SerializedName("WIFI_GW")
        String wifiGateway;
        @Expose
        @SerializedName("GPS_LAT")
        String gpsLat;
        @Expose
        @SerializedName("GPS_LON")
        String gpsLon;

        public TerminalInfo() {
        }

        public String getImei1() {
            return imei1;
        }

        public void setImei1(String aImei1) {
            imei1 = aImei1;
        }

        public String getImei2() {
            return imei2;
        }

        public void setImei2(String aImei2) {
            imei2 = aImei2;
        }

        public String getImsi() {
            return imsi;
        }

        public void setImsi(String aImsi) {
            imsi = aImsi;
        }

        public String getIccid() {
            return iccid;
        }

        public void setIccid(String aIccid) {
            iccid = aIccid;
        }

        public String getGprsApn() {
            return gprsApn;
        }

        public void setGprsApn(String aGprsApn) {
            gprsApn = aGprsApn;
        }

        public String getWifiSsid() {
            return wifiSsid;
        }

        public void setWifiSsid(String aWifiSsid) {
            wifiSsid = aWifiSsid;
        }

        public String getWifiDhcp() {
            return wifiDhcp;
        }

        public void setWifiDhcp(String aWifiDhcp) {
            wifiDhcp = aWifiDhcp;
        }

        public String getWifiIp() {
            return wifiIp;
        }

        public void setWifiIp(String aWifiIp) {
            wifiIp = aWifiIp;
        }

        public String getWifiMask() {
            return wifiMask;
        }

        public void setWifiMask(String aWifiMask) {
            wifiMask = aWifiMask;
        }

        public String getWifiGateway() {
            return wifiGateway;
        }

        public void setWifiGateway(String aWifiGateway) {
            wifiGateway = aWifiGateway;
        }

        public String getGpsLat() {
            return gpsLat;
        }

        public void setGpsLat(String aGpsLat) {
            gpsLat = aGpsLat;
        }

        public String getGpsLon() {
            return gpsLon;
        }

        public void setGpsLon(String aGpsLon) {
            gpsLon = aGpsLon;
        }
    }

}
