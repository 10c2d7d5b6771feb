/*
 * Compares a file name's extension with a configured suffix, ignoring case; "==" wants a match and
 * any other operator wants a mismatch.
 */
package com.evrinex.greenbox.translators.tests;

import java.io.File;
import java.util.Locale;

public class SuffixTest extends Test
{
    private final String suffix;
    private final boolean equalityTest;

    public SuffixTest(String suffix, String op)
    {
        this.suffix = suffix.toLowerCase(Locale.ENGLISH);
        equalityTest = "==".equals(op);
    }

    public boolean evaluate(String name, byte[] buf)
    {
        int dotIndex = name.lastIndexOf('.');
        int slashIndex = name.lastIndexOf(File.separatorChar);

        String fileSuffix = null;
        // The last dot must come after the last separator and must not end the name, so
        // "dir.v/readme" and "file." have no suffix while "a/b.TXT" gives "txt".
        if (dotIndex > slashIndex && dotIndex < name.length()-1)
            fileSuffix = name.substring(dotIndex + 1)
                             .toLowerCase(Locale.ENGLISH);
        
        boolean equals = (suffix == null && fileSuffix == null) ||
        		suffix.equals(fileSuffix);
        return equals == equalityTest;
    }
}
