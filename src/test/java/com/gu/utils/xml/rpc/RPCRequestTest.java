/*
 * Checks XML-RPC requests and responses: each is built, turned into a DOM document, streamed to
 * bytes and parsed back, then read for its method name, typed parameters, response values or fault
 * details. Malformed documents are checked too: the request constructor throws RPCException, while
 * the response constructor marks the response invalid.
 */
package com.gu.utils.xml.rpc;

import com.gu.utils.xml.XMLDomStreamer;
import com.gu.utils.xml.XMLHelper;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import junit.framework.TestCase;

import org.w3c.dom.Document;

/**
 * XML-RPC messages built, written out, read back and parsed.
 */
public class RPCRequestTest extends TestCase {

    /**
     * Serialising and reparsing makes the parse work on the streamed text rather than on the tree
     * that was built in memory.
     */
    private static Document roundTrip(Document document) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLDomStreamer(out, document);
        return XMLHelper.parseXml(out.toString("UTF-8"));
    }

    public void testRequestRoundTrip() throws Exception {
        Calendar when = new GregorianCalendar(2024, Calendar.MARCH, 12, 14, 5, 9);
        RPCValueStructure struct = new RPCValueStructure();
        struct.addMemberValue("count", new RPCValue(new Integer(3)));
        // One argument of each type handled here: int, string, boolean, double, a Calendar date,
        // an array, and a structure holding an int member.
        Object[] args = { new Integer(42), "text", Boolean.TRUE, new Double(1.5), when,
            new RPCValueArray(new Object[] { "a", new Integer(1) }), struct };

        RPCRequest parsed = new RPCRequest(roundTrip(new RPCRequest("doThings", args).getXML()));
        assertEquals("doThings", parsed.getMethodName());
        RPCValue[] values = parsed.getParameters();
        assertEquals(7, values.length);
        assertEquals(new Integer(42), values[0].getValue());
        assertEquals("text", values[1].getValue());
        assertEquals(Boolean.TRUE, values[2].getValue());
        assertEquals(new Double(1.5), values[3].getValue());
        // Compared by milliseconds, because the parsed Calendar is a different object.
        assertEquals(when.getTimeInMillis(), ((Calendar) values[4].getValue()).getTimeInMillis());
        RPCValueArray array = (RPCValueArray) values[5].getValue();
        assertEquals(2, array.length());
        assertEquals("a", array.getValue(0).getValue());
        assertEquals(new Integer(1), array.getValue(1).getValue());
        assertEquals(new Integer(3), ((RPCValueStructure) values[6].getValue()).getMemberValue("count").getValue());

        // a value with no type element is a string
        parsed = new RPCRequest(XMLHelper.parseXml("<methodCall><methodName>m</methodName><params><param><value>plain</value></param></params></methodCall>"));
        assertEquals("plain", parsed.getParameters()[0].getValue());
    }

    public void testRequestErrors() throws Exception {
        try {
            // The root must be methodCall, so a methodResponse root is refused.
            new RPCRequest(XMLHelper.parseXml("<methodResponse/>"));
            fail();
        } catch (RPCException e) {
        }
        try {
            // A param with no value element is refused as well.
            new RPCRequest(XMLHelper.parseXml("<methodCall><methodName>m</methodName><params><param/></params></methodCall>"));
            fail();
        } catch (RPCException e) {
        }
    }

    public void testResponses() throws Exception {
        RPCResponse response = new RPCResponse();
        response.addResponseValue(new RPCValue("done"));
        response.addResponseValue(new RPCValue(new Integer(7)));
        RPCResponse parsed = new RPCResponse(roundTrip(response.getXML()));
        // Two values added in order come back in that order, each with its own type.
        assertEquals(RPCResponse.RESPONSE_OK, parsed.getResponse());
        assertEquals(2, parsed.getResponseValuesLength());
        assertEquals("done", parsed.getResponseValue(0).getValue());
        assertEquals(new Integer(7), parsed.getResponseValue(1).getValue());

        RPCResponse fault = new RPCResponse();
        fault.setResponse(RPCResponse.RESPONSE_FAULT);
        // A fault carries code 4 and its text through the round trip.
        fault.setResponseError(4, "too many");
        parsed = new RPCResponse(roundTrip(fault.getXML()));
        assertEquals(RPCResponse.RESPONSE_FAULT, parsed.getResponse());
        assertEquals(4, parsed.getResponseErrorCode());
        assertEquals("too many", parsed.getResponseErrorText());

        // A methodCall read as a response does not throw; it is marked invalid and given the parse
        // error code.
        parsed = new RPCResponse(XMLHelper.parseXml("<methodCall/>"));
        assertEquals(RPCResponse.RESPONSE_INVALID, parsed.getResponse());
        assertEquals(RPCResponse.PARSE_ERROR_CODE, parsed.getResponseErrorCode());
    }

    public void testSetMemberValueKeepsType() {
        RPCValueStructure struct = new RPCValueStructure();
        struct.addMemberValue("n", new RPCValue("old"));
        // Replacing an existing member gives false, and the stored member then has the new value
        // and its int type.
        assertFalse(struct.setMemberValue("n", new RPCValue(new Integer(5))));
        assertEquals(RPCValue.XML_RPC_INT_VALUE, struct.getMemberValue("n").getValueType());
        assertEquals(new Integer(5), struct.getMemberValue("n").getValue());
        // An absent member gives true and is not added.
        assertTrue(struct.setMemberValue("absent", new RPCValue("x")));
        assertNull(struct.getMemberValue("absent"));
    }
}
