package com.torrovik.asap.init;

import java.lang.reflect.Field;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Test access to the cashbox side from behind the INIT check: puts TerminalClient in the state a
 * successful INIT leaves (NEED_AUTH with its INIT result).
 */
public final class ClientSessions {

    /**
     * authRandom is Base64 of Random 2, encryptedAuthRandom the token the terminal keeps the
     * session under, serverChain the terminal's chain (leaf first).
     */
    public static void afterInit(TerminalClient client, String authRandom, String encryptedAuthRandom,
                                 List<Certificate> serverChain) throws Exception {
        client.reset();
        set(client, "authContext", new InitExchange.InitResult(authRandom, encryptedAuthRandom, serverChain));
        set(client, "state", TerminalClient.State.NEED_AUTH);
    }

    static void set(TerminalClient client, String name, Object value) throws Exception {
        Field field = TerminalClient.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(client, value);
    }
}
