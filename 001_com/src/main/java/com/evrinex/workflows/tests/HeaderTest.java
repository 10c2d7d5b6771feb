package com.evrinex.workflows.tests;

class HeaderTest extends Test {
    private final byte[] bytes;
    private final int offset;
    private final boolean equalityTest;

    /**
     * Create a HeaderTest with the specified bytes information.
     * 
     * @param bytes_
     *            an array of bytes to test inside the header; nulls not
     *            permitted.
     * @param offset_
     *            the offset at which we'd expect to find that.
     * @param operator_
     *            whether we will expect the bytes to match (==) or not.
     */
    HeaderTest(byte[] bytes_, int offset_, String operator_) {
        // The array is copied, so later changes to the caller's array do not alter this test.
        bytes = bytes_.clone();
        this.offset = offset_;
        this.equalityTest = operator_.equals("==");
    }

    /**
     * @see com.evrinex.workflows.tests.Test#evaluate(java.lang.String,
     *      byte[])
     */
    @Override
    public boolean evaluate(String filename, byte[] header) {
        // A header shorter than offset plus pattern length fails outright, whatever the operator,
        // so a "!=" test also returns false there.
        if (bytes == null || (offset + bytes.length) > header.length)
            return false;
        boolean matches = true;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != header[offset + i]) {
                matches = false;
                break;
            }
        }
        // Any operator other than "==" inverts the match; "!=" passes only when some byte differs.
        return matches == equalityTest;
    }
}
