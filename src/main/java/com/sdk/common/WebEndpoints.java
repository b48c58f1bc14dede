/*
 * Holds relative web paths for the terminal service and the preference key names for two sets of
 * server address settings, a main set and a CA_-prefixed set.
 */
package com.sdk.common;

/**
 * WebEndpoints contiene los endpoints web y las llaves para obtener datos de preferencia.
 */
public class WebEndpoints {
    public static final String messageEndpoint = "terminal-web/message";
    public static final String stopListEndpoint = "terminal-web/getStopList";
    public static final String fileEndpoint = "terminal-web/getFile";
    public static final String softwareEndpoint = "terminal-web/getSoftware";
    public static final String cadCertEndpoint = "terminal-web/getCadCert";

    /**
     * Unlike the final endpoint paths, these key names are not final, so any code can reassign
     * them at runtime.
     */
    public static String prefIpKey = "KEY_PREF_IP";
    public static String prefDnsKey = "KEY_PREF_DNS";
    public static String prefPortKey = "KEY_PREF_PORT";
    public static String prefProtocolKey = "KEY_PREF_PROTOCOL";
    public static String prefAddressTypeKey = "KEY_PREF_ADDRESS_TYPE";

    /**
     * One key for each setting above, kept under separate names so the two server configurations
     * never share a stored value.
     */
    public static String caPrefIpKey = "CA_KEY_PREF_IP";
    public static String caPrefDnsKey = "CA_KEY_PREF_DNS";
    public static String caPrefPortKey = "CA_KEY_PREF_PORT";
    public static String caPrefProtocolKey = "CA_KEY_PREF_PROTOCOL";

    public static String caPrefAddressTypeKey = "CA_KEY_PREF_ADDRESS_TYPE";

    public static String autoloadCheckKey = "SETTING_AUTOLOAD_CHECK";
}
