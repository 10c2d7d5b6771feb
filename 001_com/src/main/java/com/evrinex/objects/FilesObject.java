/*
 * Holds a base directory and an optional array of files, and presents itself either as itself or
 * as a TextObject of path strings. Both public constructors store null instead of an empty file
 * array. convert turns the files into text, or the base directory alone when there are no files.
 */
package com.evrinex.objects;

import java.io.File;

public class FilesObject implements IOObject
{
    private File               baseDirectory = null;
    private File[]             files         = null;

    public static boolean classConvertibleTo(Class otherClass)
    {
        return otherClass.equals(FilesObject.class) ||
               otherClass.equals(TextObject.class);
    }

    public boolean convertibleTo(Class otherClass)
    {
        return classConvertibleTo(otherClass);
    }

    @SuppressWarnings("unchecked")
    public IOObject convert(Class otherClass)
    {
        if (otherClass.equals(FilesObject.class))
            return this;
		else if (otherClass.equals(TextObject.class))
		{
			// With no files, the base path is the only line; with neither files nor a base
			// directory, convert returns null.
			if (files == null && baseDirectory != null)
				return new TextObject(new String[] { baseDirectory.getPath() });
			else if (files != null)
			{
				String[] result = new String[files.length];
				for (int i=0; i < result.length; i++)
					result[i] = (files[i] == null) ? "" : files[i].getPath();
				return new TextObject(result);
			}
		}
		return null;
    }

    public Class[] listClasses()
    {
        return new Class[] { TextObject.class, FilesObject.class };
    }

    public FilesObject(File base, File[] file)
    {
        baseDirectory = base;
        // The array is cloned, but the File objects inside it are shared with the caller.
        files = (file == null || file.length == 0) 
        		? null
        		: file.clone();
    }

	public FilesObject(String base, String[] strs)
	{
		baseDirectory = (base == null) ? null : new File(base);
		if (strs == null || strs.length == 0)
			files = null;
		else
		{
			// Each string becomes a File without any check on its contents.
			files = new File[strs.length];
			for (int i=0; i < strs.length; i++)
				files[i] = new File(strs[i]);
		}
	}

    private FilesObject()
    {
        
    }

    public File getBaseDirectory()
    {
        return baseDirectory;
    }

    public File[] getFiles()
    {
        // Returns the internal array itself, or null when no files were given.
        return files;
    }
}
