/*
 * Stores and reads port numbers through AtomicFile under a key built from the product name,
 * version and an optional context, so each product version keeps its own entries; getData turns
 * the stored newline-separated text back into ints.
 */
package com.evrinex.greenbox.misc;

import com.evrinex.util.AtomicFile;
import com.evrinex.util.Version;

public class PortCache {

    private PortCache() {
    }

    /**
     * A null context gives a key ending in '@', which every caller passing null shares.
     */
    private static String makeKey(String context) {
        StringBuilder b = new StringBuilder(Version.getProductName());
        b.append('.');
        b.append(Version.getVersion());
        b.append('@');
        if (context != null)
            b.append(context);
        return b.toString();
    }

    public static boolean writeData(String context, int port) {
        return AtomicFile.write(makeKey(context), Integer.toString(port));
    }

    public static boolean removeData(String context, int port) {
        return AtomicFile.remove(makeKey(context), Integer.toString(port));
    }

    public static int [] getData(String context) {
        String contents = AtomicFile.getContents(makeKey(context));
        if (contents == null || contents.length() == 0) {
            return null;
        }
        String [] strs = contents.split("\n");
        int [] results = new int[strs.length];
        if (results == null || results.length == 0) {
            return null;
        }
        for(int i=0; i < strs.length; i++) {
            // A line that is not a plain integer makes parseInt throw NumberFormatException, which
            // reaches the caller.
            results[i] = Integer.parseInt(strs[i]);
        }
        return results;
    }

    public static boolean clearData(String context) {
        return AtomicFile.delete(makeKey(context));
    }

}
