/*
 * Builds a fresh FileClassLoader over two roots: examples/lib under the greenbox.home property and
 * lib beside the BlueBox location. It uses that loader either to load one named class or to
 * collect every listed class assignable to a given type. findJarsAndClasses walks the roots
 * recursively, adding each jar and each directory that directly holds a .class file, and the
 * loader then supplies the class names.
 */
package com.evrinex.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * DynamicLoader is responsible for loading classes that conform to a certain
 * type.
 * <p>
 *
 */
public class DynamicLoader
{
    /**
     * Accepts directories, so the walk can recurse, and files ending in .jar or .class in any
     * letter case.
     */
    private static final FileFilter filter = new FileFilter()
    {
        public boolean accept(File file)
        {
            return file.isDirectory() ||
                   file.getName().toLowerCase(Locale.ENGLISH).endsWith(".jar")
                   || file.getName().toLowerCase(Locale.ENGLISH).endsWith(".class");
        }
    };

    private static FileClassLoader createLoader()
    {
        String home = Properties.get("greenbox.home");
        File [] dirs = new File[] { new File(home, "examples/lib"), 
                                    new File(FileSupport.getBlueBoxLocation(), "lib") };
        List<File> list = new ArrayList<File>();
        for (File dir : dirs)
            findJarsAndClasses(dir, list);

        return FileClassLoader.newInstance(list.toArray(new File[list.size()]));
    }

    private static void findJarsAndClasses(File dir, List<File> list)
    {
        if (dir == null || !dir.exists())
            return;

        boolean doneClasses = false;
        String  name        = dir.getName().toLowerCase(Locale.ENGLISH);
        // A root that is itself a jar is added whole and never listed.
        if (name.endsWith(".jar"))
            list.add(dir);
        else
        {
            for (File f : dir.listFiles(filter))
            {
                if (f.isDirectory())
                    findJarsAndClasses(f, list);
                else
                {
                    name = f.getName().toLowerCase(Locale.ENGLISH);
                    // doneClasses adds a directory only once, however many .class files it holds;
                    // for example, a folder with A.class and B.class adds itself at A and ignores
                    // B.
                    if (!doneClasses && name.endsWith(".class"))
                    {
                        list.add(dir);
                        doneClasses = true;
                    }
                    else
                    {
                        if (name.endsWith(".jar"))
                            list.add(f);
                    }
                }
            }
        }
    }

    public static List<Class<?>> getClasses(Class<?> clazz)
    {
        FileClassLoader loader = createLoader();
        List<Class<?>> classes = new LinkedList<Class<?>>();

        for (String classname : loader.getClassNames())
        {
            try
            {
                Class<?> loadedClass = loader.loadClass(classname);
                // Keeps clazz itself and every subtype or implementer of it.
                if (clazz.isAssignableFrom(loadedClass))
                    classes.add(loadedClass);
            }
            catch (ClassNotFoundException cnfe)
            {
                Debug.debug.warning("Failed to find " + classname);
            }
        }
        return classes;
    }

    public static Class<?> loadClass(String name) throws ClassNotFoundException
    {
        // A new loader is built on each call, so every call rescans the directories.
        FileClassLoader loader = createLoader();
        return loader.loadClass(name);
    }

    private DynamicLoader()
    {
    }
}
