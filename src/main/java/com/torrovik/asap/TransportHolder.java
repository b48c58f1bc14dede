package com.torrovik.asap;

public class TransportHolder {
    private static Transport.TransportMode mode = Transport.TransportMode.INTENT;

    public static Transport.TransportMode getMode() {
        return mode;
    }

    public static void setMode(Transport.TransportMode mode) {
        TransportHolder.mode = mode;
    }

    /**
     * Will return a transport object according to the working mode:
     * - DefaultAndroidTransport for INTENT mode
     * - the client pipe of TransportFactory for TWO_POINT mode
     */
    public static class ClientTransportHolder {
        private static Transport.TransportMode mode;
        private static Transport transport;

        public static Transport getTransport() {
            if (mode == TransportHolder.mode && transport != null)
                return transport;
            if (TransportHolder.mode == Transport.TransportMode.INTENT)
                transport = new DefaultAndroidTransport(DefaultAndroidTransport.TransportRole.CLIENT);
            else if (TransportHolder.mode == Transport.TransportMode.TWO_POINT)
                transport = TransportFactory.getClientPipe();
            mode = TransportHolder.mode;
            return transport;
        }
    }

    /**
     * Will return a transport object according to the working mode:
     * - DefaultAndroidTransport for INTENT mode
     * - the server pipe of TransportFactory for TWO_POINT mode
     */
    public static class ServerTransportHolder {
        private static Transport.TransportMode mode;
        private static Transport transport;

        public static Transport getTransport() {
            if (mode == TransportHolder.mode && transport != null)
                return transport;
            if (TransportHolder.mode == Transport.TransportMode.INTENT)
                transport = new DefaultAndroidTransport(DefaultAndroidTransport.TransportRole.SERVER);
            else if (TransportHolder.mode == Transport.TransportMode.TWO_POINT)
                transport = TransportFactory.getServerPipe();
            mode = TransportHolder.mode;
            return transport;
        }
    }
}
