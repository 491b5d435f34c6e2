/*
 * Checks InputStreamDelegator, which pulls bytes through an InputStreamWriter callback. The writer
 * here hands out three fixed chunks, one of them empty, and then -1.
 */
package com.gu.utils.general;

import java.util.Arrays;

import junit.framework.TestCase;

public class InputStreamDelegatorTest extends TestCase {

    public void testReadsWriterBytesThenEnd() throws Exception {
        InputStreamDelegator in = new InputStreamDelegator(new InputStreamWriter() {
            // the empty chunk is a source with no data yet
            private byte[][] chunks = { { 1, (byte) 0xFF, 2 }, { }, { 3 } };
            private int next = 0;

            public int available() {
                // Reports the size of the next chunk, or 0 once every chunk has been used.
                return next < chunks.length ? chunks[next].length : 0;
            }

            public int read(byte[] b) {
                if (next == chunks.length) {
                    return -1;
                }
                byte[] chunk = chunks[next++];
                // The whole chunk is copied to the start of b, so the delegator's buffer must hold
                // at least three bytes.
                System.arraycopy(chunk, 0, b, 0, chunk.length);
                return chunk.length;
            }
        });
        assertEquals(3, in.available());
        assertEquals(1, in.read());
        byte[] b = { 9, 9, 9, 9 };
        // At most 3 bytes are asked for at offset 1, but only 2 remain from the first chunk, so
        // b's first and last bytes stay 9.
        assertEquals(2, in.read(b, 1, 3));
        assertTrue(Arrays.equals(new byte[] { 9, (byte) 0xFF, 2, 9 }, b));
        // The empty second chunk is passed over, so the next byte is 3 from the third chunk.
        assertEquals(3, in.read());
        assertEquals(-1, in.read());
    }
}
