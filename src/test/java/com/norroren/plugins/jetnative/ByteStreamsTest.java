/*
 * Tests ByteStreams copying and position checking on in-memory streams.
 */
package com.norroren.plugins.jetnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class ByteStreamsTest {

    @Test
    public void copyAndToByteArrayTakeEveryByteOfALongStream() throws Exception {
        // 3 * 8192 + 17 = 24593 bytes, filled from seed 7 so every run uses the same bytes. copy
        // must report that count and write all of them, and toByteArray must return them
        // unchanged.
        byte[] bytes = new byte[3 * 8192 + 17];
        new Random(7).nextBytes(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertEquals(bytes.length, ByteStreams.copy(new ByteArrayInputStream(bytes), out));
        assertArrayEquals(bytes, out.toByteArray());
        assertArrayEquals(bytes, ByteStreams.toByteArray(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void checkPositionIndexAcceptsTheSizeItselfAndNothingPast() {
        // A position may equal the size: 5 within a size of 5 is returned as is, while 6 and -1
        // throw.
        assertEquals(5, ByteStreams.checkPositionIndex(5, 5));
        assertThrows(IndexOutOfBoundsException.class, () -> ByteStreams.checkPositionIndex(6, 5));
        assertThrows(IndexOutOfBoundsException.class, () -> ByteStreams.checkPositionIndex(-1, 5));
    }
}
