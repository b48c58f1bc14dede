/*
 * Checks the mapping between protocol objects and FLD fields. FieldsSerializer turns requests into
 * Body.Field lists, whose code, format, name and data are checked. A SaleResponse is serialized,
 * wrapped in a ResponseWrapper, written as XML, parsed back with fromResult and read by
 * FieldsDeserializer. The test compares each value on the way back. Two refusals are pinned by
 * their exception type and message: a reply with an empty body and a field whose declared format
 * does not fit its code.
 */
package com.torrovik.asap.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.ChainedException;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.response.ErrorReason;
import com.torrovik.asap.protocol.response.SaleResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Request and response objects to FLD elements and back, as both ends map them.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldsMappingTest {

    /**
     * Flattens each field to "code format name=data;" so a test can match one field as a
     * substring, for example the sale amount 1500 as "0 INT amount=1500;".
     */
    private static String describe(List<Body.Field> fields) {
        StringBuilder sb = new StringBuilder();
        for (Body.Field f : fields) {
            sb.append(f.getCode()).append(' ').append(f.getFormat()).append(' ').append(f.getName())
                    .append('=').append(f.getData()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void requestsBecomeCodedFieldsAndLeaveOutUnsetOptionalOnes() throws Exception {
        FieldsSerializer serializer = new FieldsSerializer();

        String sale = describe(serializer.serialize(new SaleRequest(1500, 643)));
        assertTrue(sale, sale.contains("0 INT amount=1500;"));
        assertTrue(sale, sale.contains("4 INT currency=643;"));
        assertTrue(sale, sale.contains("25 INT operationCode=1;"));
        // split drops the trailing empty piece, so three pieces mean the sale emitted exactly the
        // three fields above and nothing else.
        assertEquals(3, sale.split(";").length);

        // Without a transaction number the refund has no trxNumber field; with "T-9" it appears as
        // code 26 in STR format.
        assertFalse(describe(serializer.serialize(new RefundRequest(200, 643))).contains("trxNumber"));
        String refund = describe(serializer.serialize(new RefundRequest(200, 643, "T-9")));
        assertTrue(refund, refund.contains("26 STR trxNumber=T-9;"));
        assertTrue(refund, refund.contains("25 INT operationCode=29;"));
    }

    @Test
    public void responseFieldsComeBackThroughTheXmlReply() throws Exception {
        SaleResponse sent = new SaleResponse();
        sent.setSuccess(true);
        sent.setErrorReason(ErrorReason.NO_ERROR);
        sent.setAmount(1500);
        sent.setCurrency(643);
        sent.setPan("4111********1111");
        // The auth code holds XML special characters, so the round trip checks that they come back
        // unchanged after toXmlString and fromResult.
        sent.setAuthCode("A1<&>");
        sent.setOperationCode(1);
        Body body = new Body(new FieldsSerializer().serialize(sent));
        String xml = new ResponseWrapper(new Head("1.0", "dA==", ExchangeState.XCHG, 4), body,
                new ResponseTail("", 0, "")).toXmlString();

        SaleResponse got = new FieldsDeserializer().deserialize(
                ResponseWrapper.fromResult(xml.getBytes(StandardCharsets.UTF_8)), SaleResponse.class);

        assertTrue(got.isSuccess());
        assertEquals(ErrorReason.NO_ERROR, got.getErrorReason());
        assertEquals(1500, got.getAmount());
        assertEquals(643, got.getCurrency());
        assertEquals("4111********1111", got.getPan());
        assertEquals("A1<&>", got.getAuthCode());
        assertEquals(1, got.getOperationCode());
        // The reference number was never set on the sent response, so it comes back null.
        assertEquals(null, got.getRefNumber());
    }

    @Test
    public void emptyBodyAndWrongFormatAreRefused() throws Exception {
        String xml = new ResponseWrapper(new Head("1.0", "dA==", ExchangeState.XCHG, 4),
                new Body(new ArrayList<>()), new ResponseTail("", 0, "")).toXmlString();
        // A reply whose body has no fields is refused with an AsapException rather than yielding
        // an empty response.
        try {
            new FieldsDeserializer().deserialize(ResponseWrapper.fromResult(xml.getBytes(StandardCharsets.UTF_8)), SaleResponse.class);
            fail();
        } catch (AsapException e) {
            assertEquals("Wrapper body fields empty", e.getMessage());
        }

        try {
            // The anonymous object declares the amount code with STR format; the serializer
            // refuses it with a ChainedException that names the format and field code 0.
            new FieldsSerializer().serialize(new Object() {
                @ASAPField(fieldCode = ASAPFieldConstants.AMOUNT_CODE, format = Format.STR)
                String amount = "1";
            });
            fail();
        } catch (ChainedException e) {
            assertEquals("Incorrect format (STR) for field 0", e.getMessage());
        }
    }
}
