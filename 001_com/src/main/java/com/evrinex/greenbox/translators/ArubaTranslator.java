/*
 * Builds a family of translators that all run one external executable found through Globals.
 * Instances differ only in id, authorized applications, input types and suffixes, and the
 * file-matching Test each factory assembles from SuffixTest and HeaderTest leaves joined by Tests
 * with "or" or "and". getArubaTranslators calls fifteen private factories in a fixed order and
 * keeps the non-null results. Eleven factories return null unless Globals reports Windows, so only
 * the IGES, SPF, STEP and STL translators exist everywhere. Output types and suffixes are built on
 * first request, cached, and grow by three Windows-only entries.
 */
package com.evrinex.greenbox.translators;

import com.evrinex.greenbox.translators.tests.HeaderTest;
import com.evrinex.greenbox.translators.tests.SuffixTest;
import com.evrinex.greenbox.translators.tests.Test;
import com.evrinex.greenbox.translators.tests.Tests;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Globals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of Translator that defines the
 * default behavior of all Aruba-based translators.
 */
public class ArubaTranslator
    extends Translator
{
    /**
     * Resolved once when the class loads and shared by every instance; when it is null, canExecute
     * returns false and createProcess returns null for all of them.
     */
    private static final File arubaApp = Globals.getArubaLocation();

    /**
     * Returned by getID, and the only value that tells instances apart, because getIdentity
     * returns the class name.
     */
    private final String id;

    /**
     * Either ALL or one name such as "studio" or "maui", returned unchanged by
     * getAuthorizedApplications.
     */
    private final String applications;

    private final String [] inputTypes;

    /**
     * Null until the first getOutputTypes call, which builds and stores it; later calls reuse it.
     */
    private String [] outputTypes = null;

    private final String [] inputSuffixes;

    /**
     * Null until the first getOutputSuffixes call fills it, the same way as outputTypes.
     */
    private String [] outputSuffixes = null;

    /**
     * The whole matching tree from the factory, shared rather than copied and returned as is by
     * getTest.
     */
    private final Test test;

    private static final String ALL = "all";

    /** 
     * This protected constructor contains the members common to all
     * Aruba-based translators.
     */
    protected ArubaTranslator(String id, String applications,
                              String [] inputTypes,
                              String [] inputSuffixes, Test test)
    {
        // inputTypes and inputSuffixes must not be null, because calling clone() on a null array
        // throws NullPointerException.
        this.id = id;
        this.applications = applications;
        this.inputTypes = inputTypes.clone();
        this.inputSuffixes = inputSuffixes.clone();
        this.test = test;
    }

    /**
     * Aruba translators always report a limit of 0.
     */
    @Override
    public int getLimit() {
        return 0;
    }

    @Override
    String getAuthorizedApplications() {
        return applications;
    }

    /** 
     * The common implementation of canExecute() for all Aruba
     * translators.
     *
     * @return true if this translator can potentially translate files
     * on this machine.
     */
    @Override
    public boolean canExecute() {
        if (arubaApp == null) {
            return false;
        }
        // The check runs on every call, so a file that gains or loses execute permission later
        // changes the answer.
        return FileSupport.canExecute(arubaApp.getPath());
    }

    @Override
    public String getIdentity() {
        // Every instance built by the factories here is an ArubaTranslator, so they all report the
        // same identity; use getID to tell them apart.
        return getClass().getName();
    }

    @Override
    public com.evrinex.util.Process createProcess(String [] args) {
        if (arubaApp == null)
            return null;
        // The executable path comes first, then the arguments; for example args {"-i", "a.igs"}
        // gives {path, "-i", "a.igs"}, and null args give just {path}.
        String [] commandLine =
            new String [args == null ? 1 : args.length + 1];
        commandLine[0] = arubaApp.getPath();
        if (args != null) {
            System.arraycopy(args, 0, commandLine, 1, args.length);
        }
        return new com.evrinex.util.Process(commandLine, null);
    }

    @Override
    String getID() {
        return this.id;
    }

    @Override
    String [] getInputTypes() {
        // The clone keeps callers from changing the stored types.
        return inputTypes.clone();
    }

    //This version of getOutputTypes() may return more than some translators
    //are capable of outputting.
    @Override
    String [] getOutputTypes() {
        if (outputTypes == null) {
            List<String> types = new ArrayList<String>(10);
            types.add("APF");
            types.add("SPF");
            // On Windows the list is APF, SPF, UG, DWG, JT; elsewhere it is only APF and SPF.
            if (Globals.isWindows()) {
                types.add("UG");
                types.add("DWG");
                types.add("JT");
            }
            outputTypes = types.toArray(new String[types.size()]);
        }
        // Each call returns a fresh copy, so changes made by a caller never reach the cached
        // array.
        return outputTypes.clone();
    }

    @Override
    String getInputFlag() {
        return "-i";
    }

    @Override
    String getOutputFlag() {
        return "-o";
    }

    @Override
    public String [] getInputSuffixes() {
        return inputSuffixes.clone();
    }

    @Override
    public String [] getOutputSuffixes() {
        // Built in the same order as getOutputTypes: on Windows apf, wire, g, dwg, jt, elsewhere
        // apf and wire; SPF sits beside wire, the suffix createSPFTranslator also uses.
        if (outputSuffixes == null) {
            List<String> suffixes = new ArrayList<String>(10);
            suffixes.add("apf");
            suffixes.add("wire");
            if (Globals.isWindows()) {
                suffixes.add("g");
                suffixes.add("dwg");
                suffixes.add("jt");
            }
            outputSuffixes = suffixes.toArray(new String[suffixes.size()]);
        }
        return outputSuffixes.clone();
    }

    @Override
    Test getTest() {
        return test;
    }

    static Translator [] getArubaTranslators() {
        List<Translator> translators = new ArrayList<Translator>(14);

        // Null results are dropped, so the array holds 15 translators on Windows and 4 elsewhere,
        // in the order of the calls below.
        Translator t = createDWGTranslator();
        if (t != null) translators.add(t);

        t = createGraniteTranslator();
        if (t != null) translators.add(t);

        t = createCAITranslator();
        if (t != null) translators.add(t);

        t = createCATIAV4Translator();
        if (t != null) translators.add(t);

        t = createCATIAV5Translator();
        if (t != null) translators.add(t);

        t = createCOSMOTranslator();
        if (t != null) translators.add(t);

        t = createIGESTranslator();
        if (t != null) translators.add(t);

        t = createInventorTranslator();
        if (t != null) translators.add(t);

        t = createIPTTranslator();
        if (t != null) translators.add(t);

        t = createJTTranslator();
        if (t != null) translators.add(t);

        t = createSPFTranslator();
        if (t != null) translators.add(t);

        t = createSTEPTranslator();
        if (t != null) translators.add(t);

        t = createSTLTranslator();
        if (t != null) translators.add(t);

        t = createSolidworksTranslator();
        if (t != null) translators.add(t);

        t = createUGTranslator();
        if (t != null) translators.add(t);

        return translators.toArray(new Translator[translators.size()]);
    }

    private static Translator createDWGTranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new SuffixTest("dwg", "==");
        tests.add(test);
        test = new SuffixTest("dxf", "==");
        tests.add(test);
        // Only the suffix decides, dwg or dxf, and either is enough; on other platforms null is
        // returned and the Test is discarded.
        test = new Tests(tests, "or");

        //XXX ArubaDWG currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaDWG", ALL,
                                                         new String [] { "DWG" },
                                                         new String [] { "dwg", "dxf" },
                                                         test)
            : null;
    }

    private static Translator createGraniteTranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        // Only header checks make this tree: either string at position 0 accepts the file whatever
        // its name, even though inputSuffixes lists prt.*, asm.* and g.
        Test test = new HeaderTest(("#UGC:2 PART").getBytes(), 0, "==");
        tests.add(test);
        test = new HeaderTest(("#UGC:2 ASSEMBL").getBytes(), 0, "==");
        tests.add(test);
        test = new Tests(tests, "or");

        //XXX ArubaGranite currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaGranite", ALL,
                                                         new String [] { "PTC" },
                                                         new String [] { "prt.*", "asm.*", "g" },
                                                         test)
            : null;
    }

    private static Translator createCAITranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new HeaderTest(("ISO-10303-21").getBytes(), 0, "==");
        tests.add(test);
        test = new SuffixTest("cai", "==");
        tests.add(test);
        // "and" requires both the ISO-10303-21 header and the cai suffix, so a .cai file with that
        // header matches here and not the STEP test, which demands stp or step. Only the "studio"
        // application is authorized.
        test = new Tests(tests, "and");

        //XXX ArubaCAI currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaCAI", "studio",
                                                         new String [] { "CAI" },
                                                         new String [] { "cai" },
                                                         test)
            : null;
    }

    private static Translator createCATIAV4Translator() {
        List<Test> tests = new ArrayList<Test>(7);
        Test test = new SuffixTest("model", "==");
        tests.add(test);
        test = new SuffixTest("mdl", "==");
        tests.add(test);
        test = new SuffixTest("session", "==");
        tests.add(test);
        test = new SuffixTest("exp", "==");
        tests.add(test);
        test = new SuffixTest("dlv", "==");
        tests.add(test);
        test = new SuffixTest("dlv3", "==");
        tests.add(test);
        test = new SuffixTest("dlv4", "==");
        tests.add(test);
        // Any one of the seven suffixes is enough, and they are the same seven given as
        // inputSuffixes.
        test = new Tests(tests, "or");

        //XXX ArubaCATIAV4 currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaCATIAV4", ALL,
                                                         new String [] { "CATIAV4" },
                                                         new String [] { "model", "mdl", "session", "exp", "dlv", "dlv3", "dlv4" },
                                                         test)
            : null;
    }

    private static Translator createCATIAV5Translator() {
        List<Test> tests = new ArrayList<Test>(3);
        Test test = new SuffixTest("catproduct", "==");
        tests.add(test);
        test = new SuffixTest("catpart", "==");
        tests.add(test);
        test = new SuffixTest("cgr", "==");
        tests.add(test);
        // Any one of catproduct, catpart or cgr matches; the file contents are never checked.
        test = new Tests(tests, "or");

        //XXX ArubaCATIAV5 currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaCATIAV5", ALL,
                                                         new String [] { "CATIAV5" },
                                                         new String [] { "catproduct", "catpart", "cgr" },
                                                         test)
            : null;
    }

    private static Translator createCOSMOTranslator() {
        // A single SuffixTest, so no Tests wrapper is needed.
        Test test = new SuffixTest("csb", "==");

        //XXX ArubaCOSMO currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaCOSMO", ALL,
                                                         new String [] { "CSB" },
                                                         new String [] { "csb" },
                                                         test)
            : null;
    }

    private static Translator createIGESTranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new SuffixTest("iges", "==");
        tests.add(test);
        test = new SuffixTest("igs", "==");
        tests.add(test);
        test = new Tests(tests, "or");

        // Not limited to Windows, so this translator is built on every platform; igs or iges
        // matches.
        return  new ArubaTranslator("ArubaIGES", ALL,
                                    new String [] { "IGES" },
                                    new String [] { "igs", "iges" },
                                    test);
    }

    private static Translator createInventorTranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new SuffixTest("iv", "==");
        tests.add(test);
        test = new HeaderTest(("#Inventor V").getBytes(), 2, "==");
        tests.add(test);
        // Either the iv suffix or the "#Inventor V" header at position 2 matches, so a file with
        // that header is accepted under any name.
        test = new Tests(tests, "or");

        //XXX ArubaInventor currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaInventor", ALL,
                                                         new String [] { "IV" },
                                                         new String [] { "iv" },
                                                         test)
            : null;
    }

    private static Translator createIPTTranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new SuffixTest("ipt", "==");
        tests.add(test);
        test = new SuffixTest("iam", "==");
        tests.add(test);
        // Either ipt or iam matches; the file contents are never checked.
        test = new Tests(tests, "or");

        //XXX ArubaIPT currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaIPT", ALL,
                                                         new String [] { "IPT" },
                                                         new String [] { "ipt", "iam" },
                                                         test)
            : null;
    }

    private static Translator createJTTranslator() {
        // A single suffix check; only the "maui" application is authorized.
        Test test = new SuffixTest("jt", "==");

        //XXX ArubaJT currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaJT", "maui",
                                                         new String [] { "JT" },
                                                         new String [] { "jt" },
                                                         test)
            : null;
    }

    private static Translator createSPFTranslator() {
        // The tests in the following List are combined with an "and".
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new HeaderTest(("StudioPacketFile").getBytes(), 1, "==");
        tests.add(test);
        test = new HeaderTest(("eliFtekcaPoidutS").getBytes(), 18, "==");
        tests.add(test);
        // This inner "and" needs both header strings, at positions 1 and 18; one alone fails.
        test = new Tests(tests, "and");

        //The tests in the following List are combined with an "or".
        //Effectively, this means that test will succeed if it matches
        //an SPF header or if it has an "Alias" header at offset 12.
        tests = new ArrayList<Test>(2);
        tests.add(test);
        test = new HeaderTest(("Alias").getBytes(), 12, "==");
        tests.add(test);
        test = new Tests(tests, "or");

        // No suffix check is made, so a file with a matching header is accepted under any name,
        // while inputSuffixes still lists only wire; built on every platform.
        return new ArubaTranslator("ArubaSPF", ALL,
                                   new String [] { "SPF" },
                                   new String [] { "wire" },
                                   test);
    }

    private static Translator createSTEPTranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new SuffixTest("stp", "==");
        tests.add(test);
        test = new SuffixTest("step", "==");
        tests.add(test);
        // For example, part.stp without the header fails the outer "and", and part.cai with the
        // header fails here but can still pass the CAI test on Windows.
        test = new Tests(tests, "or");

        //The outer Tests instance additionally requires the
        //ISO-10303-21 header.
        tests = new ArrayList<Test>(2);
        tests.add(test);
        test = new HeaderTest(("ISO-10303-21").getBytes(), 0, "==");
        tests.add(test);
        test = new Tests(tests, "and");

        // Built on every platform.
        return new ArubaTranslator("ArubaSTEP", ALL,
                                   new String [] { "STEP" },
                                   new String [] { "stp", "step" },
                                   test);
    }

    private static Translator createSTLTranslator() {
        List<Test> tests = new ArrayList<Test>(3);
        Test test = new SuffixTest("stl", "==");
        tests.add(test);
        test = new SuffixTest("stla", "==");
        tests.add(test);
        test = new SuffixTest("stlb", "==");
        tests.add(test);
        test = new Tests(tests, "or");

        // Built on every platform; only the "maui" application is authorized, and any of the three
        // suffixes matches.
        return new ArubaTranslator("ArubaSTL", "maui",
                                   new String [] { "STL" },
                                   new String [] { "stl", "stla", "stlb" },
                                   test);
    }

    private static Translator createSolidworksTranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new SuffixTest("sldprt", "==");
        tests.add(test);
        test = new SuffixTest("sldasm", "==");
        tests.add(test);
        // Either sldprt or sldasm matches; only the "maui" application is authorized.
        test = new Tests(tests, "or");

        //XXX ArubaSW currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaSW", "maui",
                                                         new String [] { "Solidworks" },
                                                         new String [] { "sldprt", "sldasm" },
                                                         test)
            : null;
    }

    private static Translator createUGTranslator() {
        List<Test> tests = new ArrayList<Test>(2);
        Test test = new SuffixTest("prt", "==");
        tests.add(test);
        test = new HeaderTest("UGII".getBytes(), 2, "==");
        tests.add(test);
        // Either the prt suffix or "UGII" at position 2 matches; a .prt file that also starts with
        // "#UGC:2 PART" passes both this test and the Granite test.
        test = new Tests(tests, "or");

        //XXX ArubaUG currently only works on Windows.
        return Globals.isWindows() ? new ArubaTranslator("ArubaUG", ALL,
                                                         new String [] { "UG" },
                                                         new String [] { "prt" },
                                                         test)
            : null;
    }

}
