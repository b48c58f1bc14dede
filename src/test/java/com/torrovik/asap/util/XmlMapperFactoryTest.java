package com.torrovik.asap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Documents written and read through XmlMapperFactory's xmlpull-backed mapper come out the
 * same after parse and re-serialization (the signatures and the INTENT tag rely on it).
 */
@RunWith(RobolectricTestRunner.class)
public class XmlMapperFactoryTest {

    @Test
    public void requestSurvivesParseAndRewriteByteForByte() throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\nMIIB<&>]]>x\n-----END CERTIFICATE-----\n";
        RequestWrapper request = new RequestWrapper(new Head("0.1.26", "QUJD+/==", ExchangeState.XCHG, 7),
                new Body(Arrays.asList(new Body.Field(0, Format.INT, "amount", null, "1500"),
                        new Body.Field(1000, Format.STR, "pem", null, pem))),
                new Tail("c2ln"));

        String xml = request.toXmlString();
        RequestWrapper parsed = RequestWrapper.fromData(xml.getBytes(StandardCharsets.UTF_8));

        assertEquals(xml, parsed.toXmlString());
        assertEquals(request.xmlBody(), parsed.xmlBody());
        assertTrue(xml, xml.startsWith("<REQ><HEAD><VERSION>0.1.26</VERSION><AUTH>QUJD+/==</AUTH><TYPE>XCHG</TYPE><ID>7</ID></HEAD>"));
        assertTrue(xml, xml.endsWith("<TAIL><SIGN>c2ln</SIGN></TAIL></REQ>"));
        assertTrue(request.xmlBody(), request.xmlBody().startsWith(
                "<BODY><FLD code=\"0\" fmt=\"INT\" name=\"amount\"><data><![CDATA[1500]]></data></FLD>"));
        Body.Field field = parsed.getBody().getFields().get(1);
        assertEquals(1000, field.getCode());
        assertEquals(Format.STR, field.getFormat());
        assertEquals(pem, field.getData());
        assertNull(field.getDescription());
        assertEquals("c2ln", parsed.getTail().getSign());
        assertEquals(7, parsed.getHead().getId());
    }

    @Test
    public void responseWithEmptyBodyKeepsTailAndShape() throws Exception {
        ResponseWrapper response = new ResponseWrapper(new Head("1.0", "dG9r", ExchangeState.AUTH, 3),
                new Body(new ArrayList<>()), new ResponseTail("", 201, ""));

        String xml = response.toXmlString();
        ResponseWrapper parsed = ResponseWrapper.fromResult(xml.getBytes(StandardCharsets.UTF_8));

        assertEquals(xml, parsed.toXmlString());
        assertEquals(response.xmlBody(), parsed.xmlBody());
        assertEquals(201, parsed.getTail().getError());
        assertEquals("", parsed.getTail().getSign());
        assertEquals(ExchangeState.AUTH, parsed.getHead().getState());
        assertTrue(xml, xml.contains("<ERROR>201</ERROR>"));
    }
}
