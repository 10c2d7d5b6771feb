/*
 * Wraps lines of text as an IOObject that declares no conversions: both convertibility checks
 * return false, and convert and listClasses return null.
 */
package com.evrinex.objects;

public class TextObject implements IOObject
{
    private String[] text;

    @SuppressWarnings("unchecked")
    public static boolean classConvertibleTo(Class otherClass)
    {
        return false;
    }

    @SuppressWarnings("unchecked")
    public boolean convertibleTo(Class otherClass)
    {
        return false;
    }

    @SuppressWarnings("unchecked")
    public IOObject convert(Class otherClass)
    {
        return null;
    }

    @SuppressWarnings("unchecked")
    public Class[] listClasses()
    {
        return null;
    }

    public TextObject(String[] str)
    {
    	text = null;

		// Null or empty input leaves text null, and null elements become empty strings, so {"x",
		// null} stores {"x", ""}.
		if (str != null && str.length > 0)
    	{
    		text = new String[str.length];
			for (int i=0; i < str.length; i++)
			{
				if (str[i] == null)
					text[i] = "";
				else text[i] = str[i];
			}
    	}
    }

	public TextObject(String str)
	{
		text = null;

		// An empty string leaves text null rather than storing one empty line.
		if (str != null && str.length() > 0)
		{
			text = new String[1];
			text[0] = str;
		}
    }

    private TextObject()
    {
        
    }

    public String[] getText()
    {
        // Returns the internal array, which may be null.
        return text;
    }
}
