package com.evrinex.workflows.tests;

import java.io.File;
import java.util.Locale;

class SuffixTest extends Test {
    private final String suffix;
    private final boolean equalityTest;

    /**
     * Create a suffix test with the specified suffix.
     * 
     * @param suffix_
     *            the suffix to test for; nulls not permitted.
     * @param operator_
     *            whether we want to match (==) or not match (!=) the suffix_.
     */
    SuffixTest(String suffix_, String operator_) {
        // Lowercased in a fixed locale so the comparison ignores case and the default locale.
        suffix = suffix_.toLowerCase(Locale.ENGLISH);
        equalityTest = operator_.equals("==");
    }

    /**
     * @see com.evrinex.workflows.tests.Test#evaluate(java.lang.String,
     *      byte[])
     */
    @Override
    public boolean evaluate(String filename, byte[] header) {
        String found = null;
        int dot = filename.lastIndexOf(".");
        int sep = filename.lastIndexOf(File.separatorChar);
        // A suffix exists only if the last dot follows the last separator and is not the final
        // character: "a.HTML" gives "html", while "file." and "dir.x/file" give none.
        if (dot > sep && dot < filename.length() - 1)
            found = filename.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        return ((suffix == null && found == null) || suffix.equals(found)) == equalityTest;
    }
}
