package com.evrinex.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * FileClassLoader is a utility class for performing file and package loading.
 * <p>
 * All JARs are expected to be packaged in the following manner:
 * <code>org/development/product/.../*.class</code>
 * <p>
 *
 */
public class FileClassLoader extends URLClassLoader
{
    private final List<String> classes;
	
    protected FileClassLoader(URL[] files, ClassLoader parent, List<String> classes)
    {
        super(files, parent);
        this.classes = classes;
    }

    /**
     * Returns a FileClassLoader for the supplied files' URLs and the given parent
     * class loader.
     * <p>
     * @param   files   the array of files to search for classes
     * @param   parent  the parent class loader
     * @return  a FileClassLoader for the supplied files and parent.
     */
    public static FileClassLoader newInstance(File[] files, ClassLoader parent)
    {
        // A null array gives a null loader.
        if (files == null)
            return null;

        List<String> classes = new ArrayList<String>();
        URL []urls = new URL[files.length];
		
        int i = 0;
        for (File file : files)
        {
            try
            {
                String name = file.getPath();
                // URLClassLoader treats a URL ending in '/' as a directory and any other URL as a
                // jar. That is why the directory URL below gets the trailing '/'.
                if (name.endsWith(".jar"))
                {
                    findClassesInJar(file, classes);
                    urls[i] = new URL("file", null, name);
                }
                else
                {
                    // Specific filter to collect .class files.
                    findClassesInDir(file, classes);
                    urls[i] = new URL("file", null, name + '/');
                }
            }
            // Can't determine what would cause this exception. It is written to
            // the log, and moves on.
            catch (MalformedURLException mue)
            {
                Debug.debug.warning("FileClassLoader caught MalformedURLException building URL from " +
                                     '"' + file.getPath() + "\".");
                Debug.debug.info(mue.getLocalizedMessage());
            }
            i++;
        }
        return new FileClassLoader(urls, parent, classes);
    }

    /**
     * Returns a FileClassLoader for the supplied files' URLs and using the system
     * class loader as its parent.
     * <p>
     * @param   files   the array of files to search for classes
     * @return  a FileClassLoader for the supplied files and default parent.
     */
    public static FileClassLoader newInstance(File[] files)
    {
        return newInstance(files, ClassLoader.getSystemClassLoader());
    }

    /**
     * Only .class files directly in dir are collected. Their names have no package, for example
     * "Foo.class" becomes "Foo".
     */
    private static void findClassesInDir(File dir, List<String> classes)
    {
        for (File f : dir.listFiles(new FileFilter()
                        {
                            public boolean accept(File file)
                            {
                                return file.getName().toLowerCase(Locale.ENGLISH).endsWith(".class");
                            }
                        }))
        {
            // Strip the ".class" suffix to get the class name
            String fileName = f.getName();
            // 6 is the length of ".class".
            classes.add(fileName.substring(0, fileName.length() - 6));
        }
    }

    private static void findClassesInJar(File file, List<String> classes)
    {
        JarEntry je;
        if (!file.exists())
            return;
		
        JarInputStream jis;
        try
        {
            jis = new JarInputStream(new FileInputStream(file));
        }
        // Log this exception because an error is serious enough to be seen 
        // by users
        catch (IOException ioe)
        {
            Debug.debug.severe("FileClassLoader.findClassesInJar()" +
                ": Can't open jar file " + file + '.');
            return;
        }
		
        try
        {
            // An entry "a/b/C.class" becomes "a.b.C". A nested-class entry "a/b/C$D.class" becomes
            // "a.b.C$D".
            while ((je = jis.getNextJarEntry()) != null)
            {
                String entryName = je.getName();
                if (entryName.endsWith(".class"))
                    classes.add( entryName.substring(0, entryName.length()-6).
                                           replace('/','.').replace('\\', '.') );
                jis.closeEntry();
            }
        }
        // The jar could not be read completely.
        catch (IOException ioe)
        {
            // Names collected before the failure are kept.
            Debug.debug.severe("JarLoader.readJarFile(): " + file + " badly formatted jar file");
        }
        finally
        {
            try
            {
                jis.close();
            }
            catch (IOException ioe)
            {
                Debug.debug.info(ioe.getMessage());
            }
        }
    }
	
    /**
     * Returns the stored list itself, so callers share it.
     */
    public List<String> getClassNames()
    {
        return classes;
    }
}
