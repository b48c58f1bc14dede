/*
 * Settings holder for SDK clients: two server addresses, an application descriptor and a package
 * name. Setters are public, but the getters and the Application class are package-private, so
 * values are read only inside com.sdk.pos. There PaymentLogic.init passes the Aria address to the
 * file service, the CA address to the certificate service and each Application field to a
 * ResourceConfig setter.
 */
package com.sdk.pos;

import com.sdk.common.services.RetrofitServiceClient;

public class SDKConfig {

    /**
     * Nothing here checks that these are set; PaymentLogic.init reads ariaAddress, caAddress and
     * application without null checks.
     */
    private Address ariaAddress;
    private Address caAddress;
    private Application application;

    private String packageName;

    Address getAriaAddress() {
        return ariaAddress;
    }

    public void setAriaAddress(Address ariaAddress) {
        this.ariaAddress = ariaAddress;
    }

    Address getCaAddress() {
        return caAddress;
    }

    public void setCaAddress(Address caAddress) {
        this.caAddress = caAddress;
    }

    String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * Host and port are fixed at construction and kept as strings. Protocol defaults to HTTP and
     * type to DNS, and each constructor overrides only what it receives, e.g. new Address(host,
     * port, Protocol.HTTPS) gives HTTPS with the DNS type.
     */
    public static class Address {
        private final String host;
        private final String port;

        private Protocol protocol = Protocol.HTTP;
        private AddressType type = AddressType.DNS;

        public Address(String host, String port) {
            this.host = host;
            this.port = port;
        }

        public Address(String host, String port, AddressType type) {
            this(host, port);
            this.type = type;
        }

        public Address(String host, String port, Protocol protocol) {
            this(host, port);
            this.protocol = protocol;
        }

        public Address(String host, String port, Protocol protocol, AddressType type) {
            this(host, port);
            this.protocol = protocol;
            this.type = type;
        }

        /**
         * Each constant carries its RetrofitServiceClient counterpart, which getProtocol returns,
         * so callers building an Address only use this nested enum.
         */
        public enum Protocol {
            HTTP(RetrofitServiceClient.Protocol.HTTP),
            HTTPS(RetrofitServiceClient.Protocol.HTTPS);

            private final RetrofitServiceClient.Protocol protocol;

            Protocol(RetrofitServiceClient.Protocol protocol) {
                this.protocol = protocol;
            }

            RetrofitServiceClient.Protocol protocol() {
                return this.protocol;
            }
        }
        /**
         * Same pairing for the address kind, read back through getType.
         */
        public enum AddressType {
            IP(RetrofitServiceClient.AddressType.IP),
            DNS(RetrofitServiceClient.AddressType.DNS);

            private final RetrofitServiceClient.AddressType type;

            AddressType(RetrofitServiceClient.AddressType type) {
                this.type = type;
            }

            RetrofitServiceClient.AddressType type() {
                return this.type;
            }
        }

        String getHost() {
            return host;
        }

        String getPort() {
            return port;
        }

        /**
         * Conversion happens at read time; the stored field keeps this class's own enum.
         */
        RetrofitServiceClient.Protocol getProtocol() {
            return protocol.protocol();
        }

        RetrofitServiceClient.AddressType getType() {
            return type.type();
        }
    }

    /**
     * Setters return this, so a descriptor can be built in one chained expression; unset fields
     * stay null.
     */
    static class Application {
        private String id;
        private String flavor;
        private Class activityClass;
        private String flagStartService;
        private String finishActivityAction;
        private String version;

        public String getId() {
            return id;
        }

        public Application setId(String id) {
            this.id = id;
            return this;
        }

        public String getFlavor() {
            return flavor;
        }

        public Application setFlavor(String flavor) {
            this.flavor = flavor;
            return this;
        }

        public Class getActivityClass() {
            return activityClass;
        }

        public Application setActivityClass(Class activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public String getFlagStartService() {
            return flagStartService;
        }

        public Application setFlagStartService(String flagStartService) {
            this.flagStartService = flagStartService;
            return this;
        }

        public String getFinishActivityAction() {
            return finishActivityAction;
        }

        public Application setFinishActivityAction(String finishActivityAction) {
            this.finishActivityAction = finishActivityAction;
            return this;
        }

        public String getVersion() {
            return version;
        }

        public Application setVersion(String version) {
            this.version = version;
            return this;
        }
    }
}
