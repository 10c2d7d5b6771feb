/*
 * Combines child tests with a boolean operator chosen at construction. Evaluation passes the same
 * name and buffer to each child in list order and stops at the first result that decides the
 * outcome.
 */
package com.evrinex.greenbox.translators.tests;

import java.util.List;
import java.util.Locale;

/**
 * Combines child tests with and, or, nand; "&&", the escaped "&amp;&amp;" and "||" are accepted as
 * synonyms.
 */
public class Tests extends Test
{
    private final List<Test> tests;
    private final String op;

    public Tests(List<Test> tests, String op)
    {
        this.tests = tests;
        // The operator is lowercased and its synonyms are reduced to "and" or "or" once here, so
        // evaluate compares plain strings.
        final String myOp = op.toLowerCase(Locale.ENGLISH);
        if ("&&".equals(myOp) || "&amp;&amp;".equals(myOp))
        	this.op = "and";
        else if ("||".equals(myOp))
        	this.op = "or";
        else this.op = myOp;
    }

    public boolean evaluate(String name, byte[] buf)
    {
        if ("and".equals(op))
            return andOp(name, buf);
        else if ("or".equals(op))
            return orOp(name, buf);
        else if ("nand".equals(op))
        	return !andOp(name, buf);
        else
        	return !orOp(name, buf);
    }

    private boolean andOp(String name, byte[] buf)
    {
        // An empty list returns true here, so with no children "and" passes and "nand" fails.
        for (Test test : tests)
            if (!test.evaluate(name, buf))
                return false;
        return true;
    }

    private boolean orOp(String name, byte[] buf)
    {
        // An empty list returns false here, so with no children "or" fails and every other
        // operator passes.
        for (Test test : tests)
            if (test.evaluate(name, buf))
            	return true;
        return false;
    }
}
