package com.evrinex.util;

import com.evrinex.util.jni.JNImisc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Static helpers over named files in one shared directory. Locks use tryLock, so a file held by
 * another process makes the call fail at once rather than wait.
 */
public class AtomicFile
{
    private static String atomicLocation;

    //
    // Implementation Note:
    //
    // AtomicFile lets several instances of an application on one machine
    // pass state to each other through a shared file, and takes locks
    // to avoid race conditions.
    //

    static
    {
        // The working directory when bluebox.unittesting is set; otherwise the shared documents
        // directory on Windows and /var/tmp on other platforms.
        if (System.getProperty("bluebox.unittesting") != null)
            atomicLocation = ".";
        else if (Globals.isWindows())
            atomicLocation = JNImisc.getSharedDocumentsDirectory();
        else
            atomicLocation = "/var/tmp";
    }

    private AtomicFile()
    {
    }

    /**
     * Finds the named atomic file, and creates it if it doesn't exist. If
     * create is false, then the atomic file will not be created.
     * <p>
     *
     * @param name
     *            Name of the atomic file. Cannot be null.
     * @return
     *      Will return atomic file, or null if it could not be created or
     *      create is false and no file with the given name was found
     * @throws NullPointerException
     *      if name is null
     */
    private static File findOrCreateAtomicFile(String name, boolean create)
    {
        File atomicFile = new File(atomicLocation, name);
        if (atomicFile.exists())
            return atomicFile;

        if (!create)
            return null;

        try
        {
            // Opening and closing a FileWriter creates an empty file. An existing file has already
            // been returned above, so it is never truncated here.
            FileWriter fw = new FileWriter(atomicFile);
            fw.close();
        }
        catch (IOException ioe)
        {
            return null;
        }
        return atomicFile;
    }

    /**
     * Write a string to the atomic file. It will be appended to the file.
     *
     * @return  True if successful
     */
    public static boolean write(String name, String entry)
    {
        File atomicFile = findOrCreateAtomicFile(name, true);
        if (atomicFile == null)
            // Couldn't create or find the file
            return false;

        boolean result = false;
        try (FileOutputStream fos = new FileOutputStream(atomicFile, true))
        {
            FileChannel fc = fos.getChannel();
            // A null lock means another process holds the file. Nothing is written and false is
            // returned.
            FileLock fl = fc.tryLock();
            if (fl == null || !fl.isValid())
            {
                fos.close();
                return result;
            }

            // insert newline after entry for reading the file back in
            entry += '\n';
            fos.write(entry.getBytes());

            fl.release();
            fos.close();

            result = true;
        }
        catch (IOException ioe)
        {
            result = false;
        }
        return result;
    }

    /**
     * Remove lines entries from the file that match the filter. Entries are
     * matched if they *begin* with the filter. Lines are removed instead of
     * truncated.
     *
     * @return  True if successful
     */
    public static boolean remove(String name, String filter)
    {
        assert name != null;
        assert filter != null;

        File atomicFile = findOrCreateAtomicFile(name, false);
        if (atomicFile == null)
            // Couldn't find the file
            return false;

        RandomAccessFile raf = null;
        FileLock fl = null;
        try
        {
            // In "rwd" mode each content update is written synchronously to the storage device.
            raf = new RandomAccessFile(atomicFile, "rwd");
            if (raf == null)
                // couldn't be created for some reason
                return false;

            FileChannel fc = raf.getChannel();
            if (fc == null)
            {
                raf.close();
                // couldn't be created for some reason
                return false;
            }

            // The lock stays held across read, truncate and rewrite, so other lockers never see a
            // half-rewritten file.
            fl = fc.tryLock();
            if (fl == null)
                return false;

            // Read the file up to EOF.
            // Skip lines that begin with "filter" and
            // keep all other lines.

            String line;
            StringBuilder sb = new StringBuilder();
            // Every kept line gets a '\n', including a last line that had none. For example, with
            // filter "a", the lines "ab" and "cd" leave "cd\n". An empty filter matches every line
            // and empties the file.
            while ((line = raf.readLine()) != null)
            {
                if (!line.startsWith(filter))
                    sb.append(line).append('\n');
            }

            // Set file size to 0 bytes and write new contents
            raf.setLength(0);
            raf.writeBytes(sb.toString());
        }
        catch (IOException ioe)
        {
            return false;
        }
        finally
        {
            try
            {
                if (fl != null)
                    fl.release();

                if (raf != null)
                    raf.close();
            }
            catch (IOException ioe)
            {
                Debug.debug.warning("AtomicFile.remove() failed to clean up.");
            }
        }

        return true;
    }

    /**
     * Return the path of the atomic file. If the atomic file is found,
     * then path to file is returned. Otherwise, null is returned.
     * <p>
     *
     * @param  name
     *         given name of requested atomic file
     *
     * @return  File object that points to the atomic file.
     *          Returns null if the atomic file does not exist.
     */
    public static File getPath(String name)
    {
        // Never creates the file.
        return findOrCreateAtomicFile(name, false);
    }

    /**
     * Return the contents of the atomic file. The caller should be aware that
     * with processor true concurrency, this method is not safe to use.
     *
     * @return  Contents of atomic file.  Null if it does not exist.
     */
    public static String getContents(String name)
    {
        File atomicFile = findOrCreateAtomicFile(name, false);
        if (atomicFile == null)
            // We weren't able to get the file.  It's possible that the file
            // didn't exist and we didn't try to create it.
            return null;

        StringBuilder sb = new StringBuilder("");
        // No lock is taken here.
        try (BufferedReader br = new BufferedReader(new FileReader(atomicFile)))
        {
            String line;
            while ( (line = br.readLine()) != null)
            {
                sb.append(line);
                sb.append('\n');
            }
            br.close();
        }
        catch (IOException ioe)
        {
            // We failed to read the file for some reason.
            Debug.debug.warning("Got IOException: " + ioe.getMessage());
        }

        // An empty file gives "". After an IOException, whatever was read so far is returned, not
        // null.
        return sb.toString();
    }

    /**
     * Deletes an atomic file.
     *
     * @return  true if the named atomic file does not exist after this call.
     *          false if the atomic file exists, and then was unable to be
     *          removed.
     */
    public static boolean delete(String name)
    {
        File atomicFile = findOrCreateAtomicFile(name, false);
        if (atomicFile == null)
            return true;

        return atomicFile.delete();
    }
}
