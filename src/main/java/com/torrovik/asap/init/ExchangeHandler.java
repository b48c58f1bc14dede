/*
 * Sends one application request in the exchange phase and returns the reply deserialized into the
 * class given at construction. exchange signs the XML with the exchange random from AuthResult and
 * sends it through its own RetrySender. parseExchangeResponse then checks the error code, echoed
 * value, id and signature before deserializing. Codes 100 and 200 become ResponseSignException and
 * ChainException, which TerminalClient.runExchange catches to drop back to NEED_INIT or NEED_AUTH
 * and retry in its loop.
 */
package com.torrovik.asap.init;

import android.content.Context;

import com.torrovik.asap.Transport;
import com.torrovik.asap.crypto.Digest;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.init.error.ChainException;
import com.torrovik.asap.init.error.ResponseCodeException;
import com.torrovik.asap.init.error.ResponseException;
import com.torrovik.asap.init.error.ResponseSignException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.util.Base64Codec;
import com.torrovik.asap.util.DebugLog;

import java.nio.charset.StandardCharsets;

/**
 * Handles the request/response exchange after successful authentication.
 *
 * <p>The request head carries the encrypted exchange random and the request id.
 * Requests and responses are signed with a digest of the exchange random followed
 * by the XML body.
 *
 * <h2>Error Handling:</h2>
 * <ul>
 *   <li>{@link ResponseSignException} - response code 100, client resets to NEED_INIT</li>
 *   <li>{@link ChainException} - response code 200, client resets to NEED_AUTH</li>
 * </ul>
 */
class ExchangeHandler<T_RESPONSE extends Response> {

    private static final String TAG = "ExchangeHandler";

    private static final long RETRY_INTERVAL_MS = 500;

    private final RetrySender transport;
    private final int id;
    /**
     * Needed at runtime because the generic T_RESPONSE is erased, and FieldsDeserializer needs a
     * concrete class to build the result.
     */
    Class<T_RESPONSE> responseClass;

    ExchangeHandler(int requestId, long responseTimeoutMs, int maxAttempts, Class<T_RESPONSE> cls) {
        id = requestId;
        this.transport = new RetrySender(responseTimeoutMs, maxAttempts, RETRY_INTERVAL_MS);
        responseClass = cls;
    }

    /**
     * Uses the same signing scheme as AuthHandler, but the key string is the decrypted exchange
     * random. The head carries the encrypted exchange random as received in the auth response.
     */
    private String buildExchangeRequest(Request request, AuthHandler.AuthResult authResult) throws AsapException {
        String xchgRandom = authResult.getRandom();
        Head head = new Head(TerminalClient.VERSION, authResult.getEncryptedRandom(), ExchangeState.XCHG, id);
        Body body = new Body(new FieldsSerializer().serialize(request));
        Tail tail = new Tail("");
        RequestWrapper wrapper = new RequestWrapper(head, body, tail);
        byte[] sign = Digest.hash((xchgRandom + wrapper.xmlBody()).getBytes(StandardCharsets.UTF_8));
        wrapper.getTail().setSign(Base64Codec.encode(sign));
        return wrapper.toXmlString();
    }

    /**
     * A failed check throws, and the payload is deserialized only after every check has passed,
     * including the signature.
     */
    private T_RESPONSE parseExchangeResponse(ResponseWrapper response, AuthHandler.AuthResult authResult) throws AsapException {
        if (null == response) throw new ResponseException("Response is null");
        if (null == response.getHead() || null == response.getTail()) throw new ResponseException("Response head or tail empty");
        switch (response.getTail().getError()) {
            case 0:
                break;
            case 100:
                throw new ResponseSignException();
            // TerminalClient maps this to NEED_AUTH, so the next loop pass re-authenticates and
            // resends the request with a new request id.
            case 200:
                throw new ChainException();
            default:
                throw new ResponseCodeException(String.format("Auth not successful, response code = %d", response.getTail().getError()));
        }
        // The head must echo the encrypted exchange random that this request carried.
        if (!authResult.getEncryptedRandom().equals(response.getHead().getAuth()))
            throw new ResponseException("EncryptedXchgRandom not equals");
        if (id != response.getHead().getId()) throw new ResponseException("Ids not equals");
        verifySignature(authResult.getRandom(), response);
        return new FieldsDeserializer().deserialize(response, responseClass);
    }

    /**
     * Compares Base64(digest(exchangeRandom + xmlBody)) with the tail sign as exact strings. A
     * null or empty sign fails before any hash is computed.
     */
    private void verifySignature(String xchgRandom, ResponseWrapper response) throws AsapException {
        String sign = response.getTail().getSign();
        if (null == sign || sign.isEmpty()) throw new ResponseException("Response sign empty");
        String calculated = Base64Codec.encode(Digest.hash((xchgRandom + response.xmlBody()).getBytes(StandardCharsets.UTF_8)));
        if (!sign.equals(calculated)) throw new ResponseException("Response sign incorrect");
    }

    /**
     * Stops the RetrySender; TerminalClient.reset calls this on the current handler.
     */
    public void cancel() {
        transport.cancel();
    }

    /**
     * Makes one build, send and parse pass. A null response is logged as "null" and then rejected
     * by parseExchangeResponse with ResponseException.
     */
    T_RESPONSE exchange(Context context, Request request, AuthHandler.AuthResult authResult, Transport callback) throws AsapException {
        String req = buildExchangeRequest(request, authResult);
        DebugLog.logDebug(context, TAG, "Request client to server (XCHG): " + req);
        ResponseWrapper response = transport.sendWithRetries(context, req, callback);
        DebugLog.logDebug(context, TAG, "Response server to client (XCHG): " + (null != response ? response.toXmlString() : "null"));
        return parseExchangeResponse(response, authResult);
    }
}
