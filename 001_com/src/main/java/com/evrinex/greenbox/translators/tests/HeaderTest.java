/*
 * Matches a fixed byte sequence at a fixed offset in a file's leading bytes and ignores the name;
 * "==" wants a match and any other operator wants a mismatch.
 */
package com.evrinex.greenbox.translators.tests;

public class HeaderTest extends Test
{
    private final byte[] bytes;
    private final int offset;
    private final boolean equalityTest;

    public HeaderTest(byte[] buffer, int offset, String op)
    {
        // The pattern is cloned, so later changes to the caller's array cannot alter it.
        bytes = buffer.clone();
        this.offset = offset;
        equalityTest = "==".equals(op);
    }

    public boolean evaluate(String name, byte[] buf)
    {
        // A pattern running past the end of the buffer fails under both operators; for example,
        // offset 4 with 3 bytes needs at least 7 bytes.
        if (bytes == null || offset + bytes.length > buf.length)
            return false;
        boolean equals = true;
        for (int i=0; i < bytes.length; i++)
            if (bytes[i] != buf[offset+i]) {
                equals = false;
                break;
            }
        return equals == equalityTest;
    }
}
