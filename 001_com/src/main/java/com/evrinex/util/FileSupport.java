package com.evrinex.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Adler32;

/**
 *  A wrapper around the various <i>java.io.*</i> file support classes.
 *******************************************************************************
 */
public class FileSupport
{
    //--- Methods to wrap the java.io.* functionality.
    //--------------------------------------------------------------------------
    private FileSupport(){;} // Not constructable
    /**
     * 64 KiB, the read buffer size used by every reader and copier in this class.
     */
    public static final int BUFFER_SIZE = 65536;

    // Lookup String used to get any home directory.
    private static final String [] directories = new String [4];
    static {
        directories[0] = System.getProperty("greenbox.home");
        directories[1] = System.getProperty("user.dir");
        directories[2] = System.getProperty("user.home");
        directories[3] = "dist";
    }


    /**
     * Cached result of getBlueBoxLocation, guarded by the FileSupport class lock.
     */
    private static File blueboxLocation = null;

        /**
         *  Gets a file object that points to the nominated directory or file.
         *  If the directory or file cannot be found, a null is returned.
         *  @param target The directory in which the object is looked up.
         *  @param name The name of the object to be located.
         **/
        private static File getExistingNamedObject(String target, String name) {
            File obj = new File(target, name);
            return (obj.exists()) ? obj : null;
        }

        /**
         *  Gets a file object that points to the nominated directory or file.
         *  If the directory or file cannot be found, a null is returned.
         *  @param target The file object to be located.
         *  @return The first existing match in the lookup directories, or
         *  <i>null</i>.
         **/
        private static File getNamedObject(String target) {
            synchronized (directories) {
                // Lookup order sets precedence: greenbox.home, then the working directory, then
                // the user's home, then a "dist" directory relative to the working directory.
                // Unset properties leave null entries, which are skipped.
                for (int i = 0; i < directories.length; i++) {
                    if (directories[i] != null) {
                        File obj = getExistingNamedObject(directories[i], target);
                        if (obj != null) {
                            return obj;
                        }
                    }
                }
            }

            return null;
        }

        /**
         *  Gets a file object representing the specified directory.
         *  @param target The directory to be located.
         *  @return The directory if one could be found that matches the
         *  specified path; otherwise null is returned.
         **/
        public static File getDirectory(String target) {
            File dir = getNamedObject(target);
            // The first existing match wins even if it is the wrong kind, so a plain file with
            // this name in an earlier lookup directory hides a directory of the same name in a
            // later one, and null is returned.
            return ((dir != null) && dir.isDirectory()) ? dir : null;
        }

        /**
         *  Gets a file object representing a readable and writable directory.
         *  @param dirs An array of potential directories.
         *  @return The first directory that appears to be a directory that
         *  the user would be able to read and write is returned.  If no
         *  such directory can be found, a null is returned.  An exception
         *  is not thrown in order to allow for differing usage patterns.
         **/
        public static File getValidDirectory(String [] dirs) {
            if (dirs != null) {
                for (int i = 0; i < dirs.length; i++) {
                    // Candidates are tried in array order; the first existing, writable directory
                    // wins.
                    File dir = getReferenceToWritableDirectory(dirs[i]);
                    if (dir != null) {
                        return dir;
                    }
                }
            }
            return null; // Failed.
        }

        /**
         *  Gets a file object representing a readable and writable directory.
         *  @param dirName The path to the directory.
         *  @return The specified file, if it exists, is a directory, and
         *  the user would be able to read and write is returned.  If not,
         *  null is returned.  An exception is not thrown in order to allow
         *  for differing usage patterns.
         **/
        private static File getReferenceToWritableDirectory(String dirName) {
            File dir = new File(dirName);
            return ((dir.exists() && dir.isDirectory() && dir.canWrite())) ?
                dir : null;
        }

        /**
         *  Gets a file object that points to the nominated file.  If a file
         *  with the specified name cannot be found, a null is returned.
         *  @param target The file object to be located.
         *  @return The desired file or <i>null</i> if the file cannot be found.
         **/
        public static File getFile(String target) {
            File file = getNamedObject(target);
            // As with getDirectory, a directory with this name earlier in the lookup order hides a
            // file of the same name further down, and null is returned.
            return ((file != null) && file.isFile()) ? file : null;
        }

        /**
         *  Reads the contents of a file.
         *  @param qFile The file to be read.
         *  @return The contents of the file in a byte array if the file is
         *  successfully read; <i>null</i> otherwise.
         **/
        public static byte [] readFile(File qFile) {
            byte [] buf = null;
            try {
                FileInputStream fis = new FileInputStream(qFile);
                buf = readFile(fis);
                fis.close();
            } catch (java.io.FileNotFoundException fnfe) {
                Debug.debug.warning(
                    "FileSupport.readFile() failed to find " + qFile.getName());
            } catch (java.io.IOException ioe) {
                Debug.debug.warning(
                    "FileSupport.readFile() failed to close " + qFile.getName());
            }

            return buf;
        }

        /**
         *  Reads a file from an <i>InputStream</i>.
         *  @param is The input stream containing the file content.
         *  @return The contents of the file in a byte array if the file is
         *  successfully read; <i>null</i> otherwise.
         **/
        public static byte [] readFile(InputStream is) {
            //- Validate the input parameters.
            if (is == null) {
                return null;
            }

            BufferedInputStream bis = new BufferedInputStream(is);
            List<byte[]> list = new LinkedList<byte[]>();
            //- sum up each record
            int totalRead = 0;
            byte [] buffer = new byte[BUFFER_SIZE];
            int index = 0;		
            int numRead = 0;
            try
            {
                numRead = bis.read(buffer, 0, BUFFER_SIZE);
                if (numRead > 0) {
                    index = numRead;
                }
                while (numRead != -1) {
                    if (numRead == 0) {
                        try {
                            Thread.sleep(100); // hundred milliseconds
                        } catch (InterruptedException ie) {
                            // Do nothing
                        }
                    } else {
                        totalRead += numRead;
                        // The buffer is swapped only when full, so every array in the list holds
                        // exactly BUFFER_SIZE bytes and index counts the bytes in the current one.
                        // For 150000 bytes that is two full buffers (131072 bytes) plus index
                        // 18928.
                        if (index >= BUFFER_SIZE) {
                            list.add(buffer);
                            buffer = new byte[BUFFER_SIZE];
                            index = 0;
                        }
                        numRead = bis.read(
                            buffer, index, (BUFFER_SIZE - index));
                        if (numRead > 0) {
                            index += numRead;
                        }
                    }
                }
            }
            catch (IOException e)
            {
                Debug.debug.warning("FileSupport.readFile() threw IOException.");
                Debug.debug.info(e.toString());
            }


            // If no data was read, return null.
            if (totalRead == 0) {
                // An empty stream gives null, not a zero-length array. An IOException part way
                // through still returns the bytes read before it.
                return null;
            }

            // Create the result to be returned.
            byte [] results = new byte[totalRead];
            int resultsIndex = 0;

            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                byte [] b = (byte []) iter.next();
                for (int i = 0; i < b.length; i++) {
                    results[resultsIndex++] = b[i];
                }
            }
            list.clear();
            if (index > 0) {
                for (int i = 0; i < index; i++) {
                    results[resultsIndex++] = buffer[i];
                }
            }

            return results;
        }

    /* ----------------------------------------------------------
       -- Support for file checksums
       ---------------------------------------------------------- */
    /**
     * Performs a Adler32 checksum on a given file.
     * @param f The file to checksum.
     * @return The Adler32 checksum or 0 if the file was not readable.
     */
    public static long checksumFile(File f)
    {
        // An empty file makes readFile return null, so an empty file and an unreadable file both
        // checksum to 0.
        byte [] file = readFile(f);
        return checksum(file);
    }

    // helper for checksum of a buffer
    // returns 0 if the buffer was null.
    // generated checksum is positive
    private static long checksum(byte [] buf)
    {
        if(buf == null) { return 0; }

        Adler32 cs = new Adler32();
        cs.update(buf);
        long sum = cs.getValue();
        // XOR with 0x7FFFFFFF flips only the low 31 bits of the 32-bit Adler32 value, so the
        // result stays in 0..0xFFFFFFFF and is never negative; for example a sum of 0x00000001
        // becomes 0x7FFFFFFE. Callers comparing checksums must use the same transform.
        return sum ^ 0x7FFFFFFFL;
    }

    /**
     *  Checks a user defined command to ensure that it can be executed.
     *  @param command The command to be executed.
     *  @return True if the command could be executed; false otherwise.
     **/
    public static boolean canExecute(String command) {
        if (command == null) {
            return false;
        }

        Runtime runtime = Runtime.getRuntime();
        java.lang.Process process = null;
        
        // A one-element array passes the whole string as the program path, so spaces are not split
        // into arguments.
        String [] args = new String [1];
        args[0] = command;

        try {
            process = runtime.exec(args);
        } catch(Exception e) {
            Debug.debug.warning(
                "FileSupport.canExecute threw exception.\n" + e.getMessage());
            return false;
        }

        if (process != null) {
            // Starting the process is the whole test. It is destroyed at once, so the command
            // never runs to completion.
            process.destroy();
        }
        
        return true;
    }

    /* ----------------------------------------------------------
       -- Support for file chunking (same format as HTTP chunking)
       ---------------------------------------------------------- */

    /**
     * Reads one line from the given stream.  Lines are terminated by CRLF.
     * The returned string has the trailing line end characters removed.
     * <p>The server uses this to read header lines while reading a file
     * chunk.</p>
     * @param is The stream to read from.
     * @return A string containing the line, or <i>null</i> if EOF occurs before
     * the first character is read from the stream.
     */
    public static String readLine(InputStream is)
    {
        final int CR            = 0x0D;
        final int LF            = 0x0A;

        boolean haveCR          = false;
        boolean readSomething   = false;
        StringBuffer buffer     = new StringBuffer();

        //- The current input character
        int     input           = 0x00;

        //- Read all of the data from the input stream
        try
        {
            while ((input = is.read()) != -1)
            {
                //- OK.  So we actually read something.
                readSomething = true;
                // A CR is held back until the next byte. CR LF ends the line, and a bare LF is
                // kept as an ordinary character.
                if (input == CR)
                {
                    //- If there was a CR before this one, then it's OK to
                    //- to write it out.
                    if (haveCR)
                    {
                        buffer.append( '\r' );
                    }

                    //- There was this one
                    haveCR = true;
                }
                else if ((input == LF) && haveCR)
                {
                    //- We have the end of line.  (The CR is discarded.)
                    break;
                }
                else
                { 
                    //- It's something that should be passed along.
                    buffer.append( (char) input );
                    haveCR = false;
                }
            }
        }
        catch (IOException e)
        {
            Debug.debug.warning("FileSupport.readLine() failed.\n" + 
                                e.getMessage());
        }

        // A stream ending without CRLF still returns the text read so far, and an IOException
        // returns the partial line. Only a stream that yields nothing gives null.
        return (readSomething) ? buffer.toString() : null;
    }

    /**
     * Reads a file chunk from the given stream.
     * The headers are read until EOF, an IO error, or an empty line of input.
     * If the chunk i malformed or the required header can't be found, the
     * method fails.
     * @param is The input stream to read from
     * @return The contents of the chunk.
     */
    public static byte [] readChunk(InputStream is)
    {
        String contentLengthHeader = null;

        String header = null;
        while ((header = readHeader(is)) != null && header.length() != 0) {
            // The match needs exactly one space after the colon, because the value is taken from
            // two characters past it. If the header repeats, the last one wins.
            if (header.toLowerCase().startsWith("content-length: ")) {
                contentLengthHeader = header;
            }
        }

        if(contentLengthHeader == null) {
            Debug.debug.warning(
                "FileSupport.readChunk() Chunk did not contain Content-Length: header.");
            return null;
        }

        int index = contentLengthHeader.indexOf(':');
        String contentLength = contentLengthHeader.substring(index + 2);
        if (contentLength == null || contentLength.length() == 0) {
            Debug.debug.warning(
                "FileSupport.readChunk() Failed to read content length from header.");
            return null;
        }

        int length = 0;
        try {
            length = Integer.parseInt(contentLength);
        } catch (NumberFormatException nfe) {
            Debug.debug.warning(
                "FileSupport.readChunk() received an invalid Content-Length of \"" +
                contentLength + "\".");
            return null;
        }

        if (length < 0) {
            Debug.debug.warning(
                "FileSupport.readChunk() received an invalid Content-Length of \"" +
                contentLength + "\".");
            return null;
        }

        if (length == 0) {
            // A zero length gives an empty array, unlike the null returned for every failure.
            return new byte [] {}; // Return a byte array of zero bytes.
        }

        // The buffer is capped at 64 KiB, so a large Content-Length does not allocate its full
        // size up front.
        int bufferSize = Math.min(length, BUFFER_SIZE);
        byte [] buffer = new byte [bufferSize];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
        int numRemaining = length;
        try {
            while (numRemaining > 0) {
                int numRead = is.read(buffer, 0, Math.min(numRemaining, bufferSize));
                // EOF before Content-Length bytes have arrived returns the shorter data read so
                // far.
                if (numRead == -1) {
                    break;
                }
                bos.write(buffer, 0, numRead);
                numRemaining -= numRead;
            }
        } catch (IOException ioe) {
            Debug.debug.warning(
                "FileSupport.readChunk() received an IOException.\n" + 
                ioe.getMessage());
            return null;
        }

        return bos.toByteArray();
    }

    private static String getFilenameFromHeader(String header) {
        String name = null;

        String lowHeader = header.toLowerCase();
        int nameIndex = lowHeader.indexOf("name=");
        // A header without a name gives none, and the content goes to a temp file.
        if (nameIndex < 0) {
            return null;
        }
        int semiIndex = lowHeader.indexOf(';', nameIndex);

        if (semiIndex < nameIndex) {
            name = header.substring(nameIndex + 5);
        } else {
            name = header.substring(nameIndex + 5, semiIndex);
        }

        if (name == null || name.length() == 0) {
            return name;
        }
        name = name.trim();

        if (name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }

        return name;
    }
    
    private static int getContentLengthFromHeader(String header) {
        
        int index = header.indexOf(':');
        // The value may follow the colon with or without blanks.
        String contentLength = header.substring(index + 1).trim();
        if (contentLength == null || contentLength.length() == 0) {
            Debug.debug.warning(
                "FileSupport.getContentLengthFromHeader() Failed to read content length from header.");
            return -1;
        }
                    
        int length = -1;
        try {
            length = Integer.parseInt(contentLength);
        } catch (NumberFormatException nfe) {
            Debug.debug.warning(
                "FileSupport.getContentLengthFromHeader() received an invalid Content-Length of \"" +
                contentLength + "\".");
        }
        
        return length;                    
    }
    
    private static String readHeader(InputStream is) {
        return readLine(is);
    }
    
    public static File readFileWithHeaders(InputStream is) throws IOException {
        String name = null;
        int length = -1;

        String header = null;
        while ((header = readHeader(is)) != null && header.length() > 0) {         
            String lowHeader = header.toLowerCase();
            if(lowHeader.startsWith("content-length:")) {
                length = getContentLengthFromHeader(header);
            } else if(lowHeader.startsWith("content-type:")) {
                name = getFilenameFromHeader(header);
            }
        }
        
        // A header block with no usable Content-Length and no Content-Type returns null, which is
        // how readFilesWithHeaders detects the end of the sequence. With a name but no content, a
        // File for that name is returned without being created.
        if(length < 1) {
            if(name == null) {
                if(length < 0) {
                    Debug.debug.warning(
                        "FileSupport.readFileWithHeaders() found no headers.");
                }
                return null;
            }
            return new File(name);
        }
        
        File file = null;
        if (name == null) {
            // Without a name, the content goes to a new temp file with a GreenBox prefix.
            file = File.createTempFile("GreenBox", "in");
        } else {
            // Only the last path element is used so the file stays in the temp directory.
            File tfile = new File(System.getProperty("java.io.tmpdir"), new File(name).getName());
            if (tfile.exists()) {
                tfile.delete(); // Don't worry if this fails, createNewFile will
            }
            file = tfile;
            if (!file.createNewFile()) { 
                // Create new file returns false if the named file already exists.
                throw new IOException("Cannot create file " + name);
            }
            
        }
        
      
        byte[] buf = new byte[BUFFER_SIZE];
        FileOutputStream fos = new FileOutputStream(file);
        
        int numRemaining = length;
        int numRead = 0;
        do {
            numRead = is.read(buf, 
                              0, 
                              (numRemaining > BUFFER_SIZE) ? BUFFER_SIZE : numRemaining);
            if (numRead > 0) {              
                fos.write(buf, 0, numRead);
                numRemaining -= numRead;
            }
        } while (numRead > 0 && numRemaining > 0);
                       
        fos.close();

        return file;
    }

    /**
     * Reads a sequence of files with headers from an <i>InputStream</i>.
     * @param is The <i>InputStream</i>.
     * @return The sequence of files.
     * @throws IOException Propagates an <i>IOException</i> from a file operation.
     */

    public static File [] readFilesWithHeaders(InputStream is) throws IOException
    {
        LinkedList<File> list = new LinkedList<File>();
        File file= null;
        do
        {
            file = readFileWithHeaders(is);
            if (file!= null)
                list.addLast(file);
        }
        while (file != null);

        // No files gives null rather than an empty array.
        if (list.isEmpty())
            return null;
        
        File [] files = new File[list.size()];
        return  list.toArray(files);
    }

    /* ----------------------------------------------------------
       -- Helpful methods
       ---------------------------------------------------------- */

    /**
     * Provides an easy way to move a file.  If the standard rename method
     * works (which it will presumably do most of the time), then it just
     * renames the file.  Otherwise the original is copied to the new file
     * and the original destroyed.  Returns a boolean with a value of 
     * <i>true</i> if successful.
     **/
    public static boolean move(File orig, File dest) {
        
        if (orig.renameTo(dest)) {
            return true;
        }

        if (copy(orig, dest)) {
            // The result of delete is ignored, so true can be returned while the original still
            // exists.
            orig.delete();
            return true;
        }

        return false;
    }
    
    /**
     * Provides a way of copying a file, so that files do not have to 
     * be moved. Save for a few specific cases, a move operation
     * is a just dressed up <i>copy-and-delete</i> operation.
     **/
    public static boolean copy(File orig, File copy) {
        // This check only runs when assertions are enabled; otherwise a null argument fails on the
        // next line.
        assert(orig != null && copy != null);

        if (!orig.exists() || !orig.canRead()) {
            return false;
        }

        if (copy.exists() && !copy.canWrite()) {
            return false;
        }

        boolean result = false;

        try{
            FileInputStream fis = new FileInputStream(orig);
            // An existing destination is truncated and overwritten.
            FileOutputStream fos = new FileOutputStream(copy);
            result = copy(fis, fos);
            fos.close();
            fis.close();
        } catch(java.io.IOException ioe) {
            Debug.debug.warning(
                "FileSupport.copy() threw an IOException");
            Debug.debug.info(ioe.getMessage());
        }

        return result;
    }
    
    private static boolean copy(InputStream is, OutputStream os) {

        byte [] buffer = new byte [BUFFER_SIZE];
        try {
            // The loop ends only at EOF; an IOException returns false with part of the data
            // already written.
            int numRead = is.read(buffer, 0, BUFFER_SIZE);
            while (numRead != -1) {
                os.write(buffer, 0, numRead);
                numRead = is.read(buffer, 0, BUFFER_SIZE);
            }
        } catch (java.io.IOException ioe) {
            Debug.debug.severe(
                "FileSupport.copy() threw an IOException.");
            Debug.debug.info(ioe.getMessage());
            return false;
        }

        return true;
    }
    
    /**
     * Gets the location of the USER'S BlueBox directory.  This is the user's
     * personal BlueBox storage area and should not be confused with the home
     * BlueBox directory for running BlueBox at home.  This routine lazily
     * creates the directory if needed and caches the result since it is
     * subject to heavy reuse but will not change once found.  If the 
     * directory does not exist and can't be created, this returns null.
     * @return a directory section for BlueBox or null if it doesn't exist and
     * can't be created.
     */
    public static File getBlueBoxLocation() {

        // The class lock serialises the first lookup so only one caller creates the directory. A
        // null result is not cached, so later calls try again.
        synchronized(FileSupport.class) {
            if (blueboxLocation == null) {

                File bbDir = null; 
                String userHome = System.getProperty("user.home");

                // Determine the correct location for this OS            					
                String osName = System.getProperty("os.name").toLowerCase();
                if (osName.startsWith("windows")) {
                    // Prefer the local application data directory, then the roaming one
                    String appdir = System.getenv("LOCALAPPDATA"); // may be null        
                    if (appdir == null || appdir.length() == 0) {
                        appdir = System.getenv("APPDATA");
                    }

                    if (appdir != null && appdir.length() != 0) {
                        bbDir = new File(appdir, "Autodesk/BlueBox");
                    } else {
                        // If all else fails, use the old one
                        bbDir = new File(userHome, "Application Data/AutoDesk/BlueBox");
                    }
                } else {
                    // Every other system uses the per-user location of Mac OS X.
                    bbDir = new File(userHome, "Library/Autodesk/BlueBox");
                }

                // Ensure that the directory exists.
                if (!bbDir.exists()) {
                    bbDir.mkdirs();
                }

                // The mkdirs result is not used; the directory is checked again so a creation that
                // failed, or a path that is not a writable directory, leaves the cache null.
                if (bbDir.exists() && bbDir.isDirectory() && bbDir.canWrite()) {
                    blueboxLocation = bbDir; 
                } else {
                    blueboxLocation = null;
                }
            }
            return blueboxLocation;
        }
    }
}
