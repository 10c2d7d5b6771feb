/*
 * Joins a list of child tests into one verdict by an operator word: the constructor lowercases it
 * and maps "&&", "&amp;&amp;" and "||" to "and" and "or", and evaluate negates andOp or orOp for
 * "nand" and any other word.
 */
package com.evrinex.workflows.tests;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class Tests extends Test {
    private final List<Test> tests;
    private final String op;

    Tests(List<Test> tests_, String op_) {
        this.tests = tests_;
        // Lowercasing first lets "AND" and "&&" both become "and".
        op_ = op_.toLowerCase(Locale.ENGLISH);
        if ("&&".equals(op_) || "&amp;&amp;".equals(op_))
            op_ = "and";
        else if ("||".equals(op_))
            op_ = "or";
        op = op_;
    }

    /**
     * @see com.evrinex.workflows.tests.Test#evaluate(java.lang.String,
     *      byte[])
     */
    @Override
    public boolean evaluate(String filename, byte[] header) {
        boolean result = false;
        if ("and".equals(op)) {
            result = andOp(filename, header);
        } else if ("or".equals(op)) {
            result = orOp(filename, header);
        } else if ("nand".equals(op)) {
            result = !andOp(filename, header);
        } else {
            // Any unmatched operator, including unknown strings, gives the negated or.
            result = !orOp(filename, header);
        }
        return result;
    }

    /**
     * Returns false at the first failing test; an empty list gives true.
     */
    private boolean andOp(String filename, byte[] header) {
        for (Iterator<Test> i = tests.iterator(); i.hasNext();)
            if (!(i.next()).evaluate(filename, header))
                return false;
        return true;
    }

    /**
     * Returns true at the first passing test; an empty list gives false, so an empty group under
     * an unmatched operator passes.
     */
    private boolean orOp(String filename, byte[] header) {
        for (Iterator<Test> i = tests.iterator(); i.hasNext();)
            if ((i.next()).evaluate(filename, header))
                return true;
        return false;
    }
}
