package com.gu.utils.general;

import junit.framework.TestCase;

public class InputStreamDelegatorTest extends TestCase {

    public void testReadsWriterBytesThenEnd() throws Exception {
        InputStreamDelegator in = new InputStreamDelegator(new InputStreamWriter() {
            private byte[][] chunks = { { 1, (byte) 0xFF }, { 3 } };
            private int next = 0;

            public int available() {
                return next < chunks.length ? chunks[next].length : 0;
            }

            public int read(byte[] b) {
                if (next == chunks.length) {
                    return -1;
                }
                byte[] chunk = chunks[next++];
                System.arraycopy(chunk, 0, b, 0, chunk.length);
                return chunk.length;
            }
        });
        assertEquals(2, in.available());
        assertEquals(1, in.read());
        assertEquals(0xFF, in.read());
        assertEquals(3, in.read());
        assertEquals(-1, in.read());
    }
}
