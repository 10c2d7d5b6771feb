package com.evrinex.greenbox.translators;

import com.evrinex.greenbox.translators.tests.Test;
import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Log;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;
import com.evrinex.util.XMLSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Element;

//---------------------------------------------------------------------------
// Translators.java: Load and manage all available translators.
//---------------------------------------------------------------------------

public class Translators {

    // default location of the XML files, used when the property
    // "greenbox.xml.location" does not exist
    private static final String DEFAULT_XML_LOCATION = "xml/server";

    // the suffix for XML files
    private static final String XML_SUFFIX = ".xml";

    // the property to find the location of the XML files
    private static final String XML_LOCATION =
        "greenbox.xml.location";

    // the property holding the XPath to find the node indicating which
    // platforms support this translator
    private static final String PLATFORMS_XPATH =
        "greenbox.translator.platforms";

    // message when closing files failed
    private static final String CANNOT_CLOSE =
        "greenbox.close_failed";

    // message when opening files failed
    private static final String CANNOT_OPEN =
        "greenbox.open_failed";

    // message when a file is not readable
    private static final String CANNOT_READ =
        "greenbox.not_readable";

    // the message ID indicating an error has occurred while loading the XML
    // files
    private static final String LOAD_ERROR =
        "greenbox.xml_file.error";

    // the message ID indicating a certain XML file has been modified
    private static final String MODIFIED =
        "greenbox.modified";

    // the prefix for XML files
    private static final String XML_PREFIX =
        Properties.get("greenbox.xml.prefix");

    // message when failed to find the XML directory
    private static final String NO_XML_DIRECTORY =
        "greenbox.no_xml_directory";

    // message when failed to find any translator XML files.
    private static final String NO_XML_FILES =
        "greenbox.no_xml_files";

    // a Map used to store translators, associate "input output" and
    // Translator
    // Map<String, Translator>
    private static Map<String, Translator> allTranslatorsMap =
        new HashMap<String, Translator>();

    // a Map used to store translators, associate id and translator
    // Map<String, Translator>
    private static Map<String, Translator> idMap =
        new HashMap<String, Translator>();

    /**
     * Filled on the first call to getTranslationPairs and never rebuilt after that. Callers only
     * ever receive clones.
     */
    private static String[] pairsCache;

    /**
     * Maps each input type to the Test that recognises it. It is created empty at the end of class
     * initialisation and filled on the first call to getFileType.
     */
    private static Map<String, Test> fileTypeTestMap;

    // load all translators and put them in the multi-value map
    static {

        // Used only for the start-up timing written to the debug log at the end of this block.
        long startTime = System.currentTimeMillis();

        // Validation is on when the property is absent or equals "true" in any case. Any other
        // value turns it off.
        boolean doValidityCheck = false;
        String validityStr = Properties.get("greenbox.validity_check");
        if (validityStr == null
            || validityStr.equalsIgnoreCase("true")) {
            doValidityCheck = true;
        }
        // read the checksums of the XML files
        Map<String, Long> checksums = getChecksums();

        // list all translator XML files
        File[] xmlFiles = getXMLFiles();

        // Both the XML file list and a non-empty checksum map are required. Without either, no XML
        // translator is loaded, though the Aruba translators below are still added.
        if ((xmlFiles != null) && (xmlFiles.length != 0)
            && (checksums != null) && (!checksums.isEmpty())) {

            // get current platform
            String arch = Properties.get("os.arch");

            // A file is only parsed when its current checksum equals the value recorded for its
            // name in the checksum file.
            for (int i = 0; i < xmlFiles.length; i++) {

                // calculate the file checksum

                long cs = FileSupport.checksumFile(xmlFiles[i]);

                // compare with the checksum value in the checksum file;
                // if the same, continue
                if (new Long(cs).equals(
                    checksums.get(xmlFiles[i].getName()))) {

                    // get the root node

                    Element root = XMLSupport.readFile(xmlFiles[i],
                        doValidityCheck);
                    // A file that cannot be parsed is logged and skipped; the remaining files
                    // still load.
                    if (root == null) {

                        Log.log.warning(Text.get(LOAD_ERROR, null,
                            new Object[] {xmlFiles[i].getName()}));

                        continue;
                    }

                    // if the platform name is specified, check if current
                    // platform is the same as the value;
                    // if not the same, continue.

                    Element platformsNode = XMLSupport.getNode(root,
                        XML_PREFIX, Properties.get(PLATFORMS_XPATH),
                        Element.class);
                    // With no platforms node the translator loads on every architecture. With one,
                    // os.arch must equal one of its entries exactly.
                    if (platformsNode != null) {

                        // getTextNormalize collapses runs of whitespace to single blanks, so
                        // split(" ") yields clean tokens. For example, " x86   amd64 " gives
                        // ["x86", "amd64"].
                        String[] platforms = platformsNode
                            .getTextNormalize().split(" ");
                        boolean ok = false;
                        for (int j = 0; j < platforms.length; j++) {
                            if (arch.equals(platforms[j])) {
                                ok = true;
                                break;
                            }
                        }
                        if (!ok) {
                            continue;
                        }

                    }

                    // create the translator object and add it to the map
                    Translator translator = TranslatorFactory
                        .newInstance(root);
                    if (translator != null) {

                        // Only translators that report they can execute are registered. The rest
                        // are logged and dropped.
                        if (translator.canExecute()) {
                            // Registered under every input/output pair it supports. A later
                            // translator with the same pair replaces the earlier one.
                            addToAllTranslatorsMap(translator,
                                allTranslatorsMap);
                            addToIDMap(translator);
                        } else {
                            Debug.debug.warning("Can't execute "
                                + translator.getIdentity() + ".");
                        }

                    }

                } else {
                    // A checksum mismatch means the file has been modified, so it is reported and
                    // not loaded.
                    Log.log.warning(Text.get(LOAD_ERROR, null,
                        new Object[] {xmlFiles[i].getName()}));
                    Log.log.info(Text.get(MODIFIED, null,
                        new Object[] {xmlFiles[i].getName()}));
                    Debug.debug.warning("Cannot load XML file "
                        + xmlFiles[i].getName());
                }

            }

        } else {
            Log.log.warning(Text.get(NO_XML_FILES));
            Debug.debug.warning("No XML files.");
        }

        // Added after the XML translators, so an Aruba translator with the same pair key or ID
        // replaces the XML entry.
        Translator[] arubaTranslators = ArubaTranslator
            .getArubaTranslators();
        if (arubaTranslators != null) {
            for (Translator translator : arubaTranslators) {
                if (translator.canExecute()) {
                    addToAllTranslatorsMap(translator, allTranslatorsMap);
                    addToIDMap(translator);
                } else {
                    Debug.debug.warning("Can't execute "
                        + translator.getIdentity() + ".");
                }
            }
        }

        Debug.debug.info("Translators.java startup (ms): "
            + (System.currentTimeMillis() - startTime));

        // Leaves the pairs cache empty so it is built from the finished maps on first use.
        pairsCache = null;
        fileTypeTestMap = new HashMap<String, Test>();

    }

    /**
     * Get the list of translator XML files in this system.
     *
     * @return a array containing the translator XML files in this system
     */
    private static File[] getXMLFiles() {

        // Falls back to "xml/server" when the location property is unset.
        String xmlLocation = Properties.get(XML_LOCATION,
            DEFAULT_XML_LOCATION);

        File xmlDir = FileSupport.getDirectory(xmlLocation);

        // With no directory there is nothing to list, and the caller treats null as no files.
        if (xmlDir == null) {

            Log.log.severe(Text.get(NO_XML_DIRECTORY));

            return null;

        }

        // only list XML files
        File[] xmlFiles = xmlDir.listFiles(new FileFilter() {

            // Only regular files whose names end in ".xml" (case-sensitive) are taken;
            // subdirectories are ignored.
            public boolean accept(File pathname) {
                return (pathname.isFile() && pathname.getName().endsWith(
                    XML_SUFFIX));
            }
        });

        return xmlFiles;

    }

    /**
     * Get the checksum entries for all translator XML files. This will help
     * us get the checksum value for every XML file.
     *
     * @return a Map{String, Long}, the key is the file name and the value
     *         is the checksum value in Long
     */
    private static Map<String, Long> getChecksums() {

        // get the location of the checksum file

        String xmlLocation = Properties.get(XML_LOCATION,
            DEFAULT_XML_LOCATION);

        File xmlDir = FileSupport.getDirectory(xmlLocation);

        if (xmlDir == null) {

            Log.log.severe(Text.get(NO_XML_DIRECTORY));

            return null;

        }

        // The checksum file lives in the same directory as the XML files and is named "checksum"
        // unless the property overrides it.
        File checksumFile = new File(xmlDir, Properties.get(
            "greenbox.xml.checksum", "checksum"));

        FileReader fr = null;
        try {

            // A missing checksum file returns null, which stops every XML translator from loading.
            fr = new FileReader(checksumFile);

        } catch (FileNotFoundException fnfe) {

            Log.log.warning(Text.get(CANNOT_OPEN, null,
                new Object[] {checksumFile.getName()}));
            Debug.debug.warning("Failed to open "
                + checksumFile.getName());

            return null;

        }

        HashMap<String, Long> map = new HashMap<String, Long>();

        BufferedReader br = new BufferedReader(fr);
        String line = null;
        String filename;
        String sChecksum;

        try {

            // each line holds a file name and its checksum
            while ((line = br.readLine()) != null) {

                // Each line is whitespace-separated: the file name, then its checksum, and any
                // further tokens are ignored. For example, "a.xml 4021" maps "a.xml" to 4021L. A
                // repeated name keeps the last value. A blank or one-word line is skipped.
                StringTokenizer tokenizer = new StringTokenizer(line);
                if (tokenizer.countTokens() < 2) {
                    continue;
                }
                filename = tokenizer.nextToken();
                sChecksum = tokenizer.nextToken();
                Long checksum = Long.valueOf(sChecksum);

                map.put(filename, checksum);

            }

        } catch (IOException ioe) {

            // A read error is logged and the entries read so far are still returned.
            Log.log.severe(Text.get(CANNOT_READ, null,
                new Object[] {checksumFile.getName()}));
            Debug.debug.severe(checksumFile.getName()
                + " is not a readable file.");

        }

        try {

            // Closed in this order; a close failure is only logged and the map is still returned.
            br.close();
            fr.close();

        } catch (IOException ioe) {

            Log.log.warning(Text.get(CANNOT_CLOSE, null,
                new Object[] {checksumFile.getName()}));
            Debug.debug.warning("Failed to close "
                + checksumFile.getName());
        }

        return map;
    }

    /**
     * Add an entry in the id translator Map.
     *
     * @param translator
     *            the Translator to be added
     */
    private static void addToIDMap(Translator translator) {
        // A later translator with the same ID replaces the earlier one.
        idMap.put(translator.getID(), translator);
    }

    /**
     * Add an entry in the multi map translator Map.
     *
     * @param translator
     *            the Translator to be added
     * @param map
     *            the translator Map
     */
    private static void addToAllTranslatorsMap(Translator translator,
        Map<String, Translator> map) {
        // One key per input/output combination. For example, 2 input types and 3 output types give
        // 6 keys. Nothing is added when either array is null.
        String[] inputTypes = translator.getInputTypes();
        String[] outputTypes = translator.getOutputTypes();

        if (inputTypes != null && outputTypes != null) {
            for (int i = 0; i < inputTypes.length; i++) {
                for (int j = 0; j < outputTypes.length; j++) {

                    map.put(generateKey(inputTypes[i], outputTypes[j]),
                        translator);

                }
            }
        }
    }

    /**
     * Get the Translator object of the given id.
     *
     * @param id
     *            the given id
     * @return the Translator object
     */
    public static Translator getTranslator(String id) {

        return idMap.get(id);

    }

    /**
     * Concatenate the two strings with a blank in between.
     *
     * @param first
     *            the first string
     * @param second
     *            the second string
     * @return the concatenation of the two strings with a blank in between
     */
    private static String generateKey(String first, String second) {
        // Keys look like "dwg pdf". The prefix and suffix searches, getTranslationPairs and
        // buildFileTypeMap all rely on this blank-separated form.
        return first + ' ' + second;
    }

    /**
     * Find a translator to perform translation from the given input to the
     * given output.
     *
     * @param inputType
     *            the input type
     * @param outputType
     *            the output type
     * @return the Translator which has the specified input type and output
     *         type
     */
    public static Translator getTranslator(String inputType,
        String outputType) {

        // Neither type is given, so there is nothing to match.
        if (inputType == null && outputType == null) {
            return null;
        }

        if (inputType != null && outputType == null) {

            // Any key that begins with the given text matches. When several match, which one is
            // returned depends on HashMap iteration order.
            for (String key : allTranslatorsMap.keySet()) {

                if (key.startsWith(inputType)) {
                    return allTranslatorsMap.get(key);
                }

            }

            return null;

        } else if (inputType == null && outputType != null) {

            // Likewise, the first key ending with the output type in HashMap iteration order wins.
            for (String key : allTranslatorsMap.keySet()) {

                if (key.endsWith(outputType)) {
                    return allTranslatorsMap.get(key);
                }

            }

            return null;

        }

        // Both types are given, so an exact key lookup is used.
        return allTranslatorsMap.get(generateKey(inputType, outputType));
    }

    /**
     * Return all input/output pairs, each pair in the form "input output",
     * followed by the authorized applications if any.
     *
     * @return all input/output pairs
     */
    public static String[] getTranslationPairs() {

        // A clone is returned so callers cannot change the cached array.
        if (pairsCache != null) {
            return pairsCache.clone();
        }

        Map<String, Translator> map = allTranslatorsMap;

        Set keys = map.keySet();
        if (keys == null) {
            return null;
        }
        String[] pairs = new String[keys.size()];

        int i = 0;
        for (Iterator iter = keys.iterator(); iter.hasNext();) {

            String key = (String) iter.next();
            Translator translator = map.get(key);
            String authorization = translator
                .getAuthorizedApplications();
            if (authorization == null) {
                pairs[i++] = key;
            } else {
                // Authorized applications are appended after a blank. For example, "dwg pdf appA".
                pairs[i++] = key + ' ' + authorization;
            }
        }

        pairsCache = pairs;

        return pairs.clone();

    }

    /**
     * Uses word boundaries in each pair. For "dwg pdf x" the boundaries are 0,3,4,7,8,9. The first
     * word "dwg" is the input type. Two next() calls step over the blank and the output type, and
     * the word after the following blank, "x", is looked up as a translator ID.
     */
    private static void buildFileTypeMap() {

        String[] pairs = getTranslationPairs();
        if (pairs == null) {
            return;
        }

        BreakIterator iter = BreakIterator.getWordInstance();

        String inputType;
        String id;
        for (int i = 0; i < pairs.length; i++) {

            iter.setText(pairs[i]);

            inputType = pairs[i].substring(iter.first(), iter.next());

            iter.next();
            iter.next();

            // A pair without authorized applications has no third word.
            int idStart = iter.next();
            if (idStart == BreakIterator.DONE) {
                continue;
            }
            id = pairs[i].substring(idStart, iter.next());

            Translator translator = getTranslator(id);
            if (translator != null) {
                Test test = translator.getTest();
                if (test != null) {
                    // One Test per input type; a later pair with the same input type replaces it.
                    fileTypeTestMap.put(inputType, test);
                }
            }

        }

    }

    public static String getFileType(String file, byte[] buf) {

        // The emptiness check and the build happen under one lock, so concurrent first callers
        // build the map once. An empty map triggers a rebuild, so when no translator supplies a
        // Test the build repeats on every call.
        synchronized (fileTypeTestMap) {
            if (fileTypeTestMap.isEmpty()) {
                buildFileTypeMap();
            }
        }

        for (Map.Entry<String, Test> entry : fileTypeTestMap.entrySet()) {

            // The first Test that accepts the file decides its type. When several would accept it,
            // the result depends on HashMap iteration order.
            if (entry.getValue().evaluate(file, buf)) {
                return entry.getKey();
            }

        }

        // No Test recognised the file.
        return null;

    }

    // prevent this class from being instantiated
    private Translators() {
    }

}
