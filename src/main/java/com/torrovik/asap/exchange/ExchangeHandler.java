/*
 * Handles signed XCHG requests once a session secret exists: handleHeader checks the envelope,
 * handleSigned checks the tail digest, and dispatch routes the body to one TransactionHandler
 * method and wraps its answer. The secret from setSecret serves both the incoming check and the
 * outgoing signature, each Base64 of Digest.hash over secret plus xmlBody(). Failed checks store a
 * signed error reply in result and the code in errorCode without throwing; passing checks leave
 * both as they were, while dispatch always replaces them. buildFailureResponse and
 * buildPendingResponse return ready replies with status 200 and 100 without touching stored state.
 */
package com.torrovik.asap.exchange;

import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.ChainedException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.util.Base64Codec;
import com.torrovik.asap.crypto.Digest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ExchangeHandler extends RequestValidator {
    /**
     * Read by verifySignature and buildResponse, so it must be set before handleSigned or any
     * reply is built.
     */
    private String secret;
    private ExchangeResult result;
    /**
     * Holds the last failure code until reset() or dispatch sets it again.
     */
    private int errorCode = 0;

    void reset() {
        errorCode = 0;
        result = null;
        secret = null;
    }

    void setSecret(String sessionKey) { this.secret = sessionKey; }

    ExchangeResult getResult() {
        return result;
    }

    int getErrorCode() { return errorCode; }

    void handleHeader(RequestWrapper req) {
        try {
            validateHeader(req);
        } catch (AsapException e) {
            result = new ExchangeResult();
            // A null response gives an empty field list, so the error reply has no body fields.
            result.payload = buildResponse(req, null, e.getCode());
            errorCode = e.getCode();
        }
    }

    void handleSigned(RequestWrapper req){
        try{
            verifySignature(req);
        } catch (AsapException e) {
            result = new ExchangeResult();
            result.payload = buildResponse(req, null, e.getCode());
            errorCode = e.getCode();
        }
    }

    // Exchange

    /**
     * Verifies the tail signature: Base64 of the digest over the secret and the request body.
     * Throws AsapException(300) if it is missing or does not match.
     */
    private void verifySignature(RequestWrapper req) throws AsapException {
        Tail tail = req.getTail();
        if (tail == null || tail.getSign() == null || tail.getSign().isEmpty()) {
            throw new AsapException(300);
        }

        // Secret and body text are joined, UTF-8 encoded, hashed and Base64 encoded; buildResponse
        // signs replies the same way.
        String expectedSigB64 = Base64Codec.encode(Digest.hash((secret + req.xmlBody()).getBytes(StandardCharsets.UTF_8)));
        if(!expectedSigB64.equals(req.getTail().getSign())){
            throw new AsapException(300);
        }
    }

    /**
     * The first field with code 25 selects the handler. The reply is built with status 0, or 201
     * if the request cannot be handled, and replaces any earlier result.
     */
    void dispatch(RequestWrapper req, TransactionHandler h) {
        Response deviceResponse = null;
        List<Body.Field> fields = req.getBody().getFields();

        try {
            for(Body.Field field: fields) {
                // field 25 carries the request type
                if (field.getCode() == 25) {
                    // Data is parsed as a decimal int; non-numeric text throws
                    // NumberFormatException, caught below and answered with 201. Example: data
                    // "29" selects handleRefund.
                    int requestType = Integer.parseInt(field.getData());
                    switch (requestType) {
                        case 1:
                            deviceResponse = h.handleSale(new FieldsDeserializer().deserialize(req, SaleRequest.class));
                            break;
                        case 4:
                            deviceResponse = h.handleVoid(new FieldsDeserializer().deserialize(req, VoidRequest.class));
                            break;
                        case 29:
                            deviceResponse = h.handleRefund(new FieldsDeserializer().deserialize(req, RefundRequest.class));
                            break;
                        case 102:
                            deviceResponse = h.handleReport(new FieldsDeserializer().deserialize(req, ReportRequest.class));
                            break;
                        case 59:
                            deviceResponse = h.handleReconciliation(new FieldsDeserializer().deserialize(req, ReconciliationRequest.class));
                            break;
                        case 13:
                            deviceResponse = h.handleBalance(new FieldsDeserializer().deserialize(req, BalanceRequest.class));
                            break;
                        case 101:
                            deviceResponse = h.handleLog(new FieldsDeserializer().deserialize(req, LogRequest.class));
                            break;
                    }
                    // Stops at the first field 25 even if its type matched no case; an unknown
                    // type leaves deviceResponse null and the reply goes out with status 0 and an
                    // empty body.
                    break;
                }
            }
        } catch (Exception e) {
            // Not 200, which the client answers with a new AUTH and the same request again.
            result = new ExchangeResult();
            // Reached for any exception from parsing, deserializing or the handler itself, so a
            // handler that throws also produces 201.
            result.payload = buildResponse(req, null, 201);
            errorCode = 201;
            return;
        }

        // Also reached when no field has code 25, giving a status 0 reply with no fields.
        byte[] payload = buildResponse(req, deviceResponse, 0);
        result = new ExchangeResult();
        result.payload = payload;
        errorCode = 0;
    }

    /**
     * Failure response envelope with status code 200.
     */
    byte[] buildFailureResponse(RequestWrapper req) {
        return buildResponse(req, null, 200);
    }

    byte[] buildPendingResponse(RequestWrapper req) {
        // Status 100 with an empty body; stored result and errorCode stay unchanged.
        return buildResponse(req, null, 100);
    }



    /**
     * Builds the XCHG response XML with the given status code, signed with a digest
     * over the secret and the response body.
     */
    private byte[] buildResponse(RequestWrapper req, Response deviceResponse, int code) {
        Head head = new Head("1.0", req.getHead().getAuth(), ExchangeState.XCHG, req.getHead().getId());

        List<Body.Field> fields;
        if (deviceResponse == null){
            fields = new ArrayList<>();
        } else{
            try {
                fields = new FieldsSerializer().serialize(deviceResponse);
            } catch (AsapException e) {
                // A response that cannot be serialized goes out as an empty body instead of
                // failing the reply.
                fields = new ArrayList<>();
            }
        }

        Body body = new Body(fields);
        ResponseTail responseTail = new ResponseTail("", code, "");
        ResponseWrapper responseElement = new ResponseWrapper(head, body, responseTail);

        byte[] digest = new byte[0];
        try{
            // Hashed after the wrapper is built, so xmlBody() reflects the serialized fields.
            digest = Digest.hash((secret + responseElement.xmlBody()).getBytes(StandardCharsets.UTF_8));
        }catch (ChainedException ignored){
        }

        responseElement.getTail().setSign(Base64Codec.encode(digest));
        String responseString = "";
        try {
            responseString = responseElement.toXmlString();
        } catch (AsapException e) {
        }
        return responseString.getBytes();
    }

    /**
     * Every path that sets result fills payload with the signed reply bytes.
     */
    class ExchangeResult {
        byte[] payload;
    }
}
