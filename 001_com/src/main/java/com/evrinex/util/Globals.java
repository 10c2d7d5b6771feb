/*
 * Holds process-wide settings and locates installed tools for the rest of the utility package.
 * Operating-system flags are fixed once at class load. Each locator (Aruba, Maya, Showcase) checks
 * fixed relative paths, environment variables, system properties and, on Windows, the
 * HKEY_LOCAL_MACHINE registry through awRegistry. Only the Aruba lookup is cached and guarded by
 * the class lock. The quitting flag is also locked, while the main class and locale are plain
 * unguarded statics.
 */
package com.evrinex.util;

import com.evrinex.util.jni.JNImisc;
import com.evrinex.util.jni.awRegistry;
import com.evrinex.util.jni.awRegistryValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 A helper class for storing global variable.
 */
public class Globals {
    /** The registry hive searched for install locations. */
    private static final String HKLM = "HKEY_LOCAL_MACHINE";
    /**
     * Log's static initializer reads this to name its logger, so setMainClass has to run before
     * Log is first loaded or the name comes from the greenbox.logname property instead.
     */
    private static Class mainClass = null;
    private static boolean isService = false;
    private static boolean isQuitting = false;
    private static boolean isWindows = false;
    private static boolean isMacOSX = false;
    private static Locale locale = Locale.getDefault();
    /**
     * Cached Aruba executable; once set it is never searched for again, but while it is null every
     * getter call repeats the whole search.
     */
    private static File Aruba = null;

    static {
	// Lowercasing makes both prefix checks case-insensitive; a system matching neither leaves both
	// flags false.
	String osName = System.getProperty("os.name").toLowerCase();
	isWindows = osName.startsWith("windows");
	isMacOSX = osName.startsWith("mac os x");
    }

    // *****************************************************************
    /** Set the main Class used for bundles and preferences etc. */
    public static void setMainClass(Class clazz) {
	mainClass = clazz;
    }

    // *****************************************************************
    /** Get the main Class used for bundles and preferences etc. */
    public static Class getMainClass() {
	return mainClass;
    }

    // *****************************************************************
    /** Returns true of the current OS is Windows. */
    public static boolean isWindows() {
	return isWindows;
    }

    // *****************************************************************
    /** Returns true of the current OS is Mac OS X. */
    public static boolean isMacOSX() {
	return isMacOSX;
    }

    // *****************************************************************
    /**
     Set the service flag to <code>is</code>.
     @param is The flag value to set.
     */
    public static void setIsService(boolean is) {
	isService = is;
    }

    // *****************************************************************
    /** Is this BlueBox running as a service? */
    public static boolean isService() {
	return isService;
    }

    // *****************************************************************
    /** Set whether or not we are quitting. */
    public static boolean setIsQuitting(boolean is) {
	boolean tmp;
	// Reading the old value and writing the new one under one lock makes this an atomic swap, so
	// exactly one of two racing callers passing true sees false returned. Each Process constructor
	// shown resets the flag to false here.
	synchronized(Globals.class) {
	    tmp = isQuitting;
	    isQuitting = is;
	}
	return tmp;
    }

    // *****************************************************************
    /** Is the application quitting? */
    public static boolean isQuitting() {
	synchronized(Globals.class) {
	    return isQuitting;
	}
    }

    // *****************************************************************
    /** Text bundle name. */
    public static String getTextBundleName() {
	return "GreenBoxText";
    }
    
    // *****************************************************************
    // *****************************************************************
    // Aruba
    
    private static File findAruba(String base) {
	// A null or empty base, such as an unset environment variable, yields null rather than a path
	// relative to the working directory.
	if(base == null || base.length() == 0) return null;
	// The six candidates are tried in this fixed order and the first one that exists wins, so a
	// bare "bin/aruba" is only used when none of the Aruba subdirectory layouts is present.
	File command = new File(base, "bin/Aruba/aruba");
	if(command.exists()) return command;
	command = new File(base, "bin/Aruba/aruba.exe");
	if(command.exists()) return command;
	command = new File(base, "bin/Aruba/bin/aruba");
	if(command.exists()) return command;
	command = new File(base, "bin/Aruba/bin/aruba.exe");
	if(command.exists()) return command;
	command = new File(base, "bin/aruba.exe");
	if(command.exists()) return command;
	command = new File(base, "bin/aruba");
	if(command.exists()) return command;
	return null;
    }
    
    private static void findAruba() {
	// Java locks are reentrant, so the getters can call this while already holding the same class
	// lock.
	synchronized(Globals.class) {
	    if(Aruba != null) return;
	    String commandBase = "bin/Aruba/aruba";
	    File command = FileSupport.getFile(commandBase);
	    if(command == null) command = FileSupport.getFile(commandBase + ".exe");
	    commandBase = "bin/Aruba/bin/aruba";
	    if(command == null) command = FileSupport.getFile(commandBase);
	    if(command == null) command = FileSupport.getFile(commandBase + ".exe");
	    // Search order after the four FileSupport lookups: the ARUBA_LOCATION environment
	    // variable, then the greenbox.home property, then (Windows only) each registry root's
	    // Location value.
	    if(command == null) command = findAruba(System.getenv("ARUBA_LOCATION"));
	    if(command == null) command = findAruba(System.getProperty("greenbox.home"));
	    if(command == null && isWindows()) {
		String[] roots = {
		    "SOFTWARE\\Alias\\Common\\DirectConnect\\2.0",
		    "SOFTWARE\\Autodesk\\Common\\DirectConnect\\2.0"
		};
		for(String root : roots) {
		    try {
			awRegistry reg = new awRegistry(HKLM, true);
			if(reg == null) continue;
			if(reg.openKey(root)) {
			    awRegistryValue value = reg.getValue("Location");
			    if(value != null && value.getData() != null) {
				command = findAruba(value.getData());
				if(command != null) break;
			    }
			}
		    } catch (Exception ex) {
			Debug.debug.severe("Got exception querying registry.");
			Debug.debug.info(ex.toString());
			if(ex.getCause() != null) Debug.debug.info(ex.getCause().toString());
		    } catch(Error err) {
			Debug.debug.severe("Got error querying registry.");
			Debug.debug.info(err.toString());
			if(err.getCause() != null) Debug.debug.info(err.getCause().toString());
		    }
		}
	    }
	    if(command != null) {
		Aruba = command.getAbsoluteFile();
	    } else if(FileSupport.canExecute("aruba")) {
		Aruba = new File("aruba");
	    }
	}
    }

    public static File getArubaLocation() {
	synchronized(Globals.class) {
	    if(Aruba == null) findAruba();
	    return Aruba;
	}
    }

    public static File getArubaLibLocation() {
	synchronized(Globals.class) {
	    if(Aruba == null) findAruba();
	    if(Aruba == null) return null;
	}
	// On Windows the library directory is the executable's own directory. Elsewhere it is a "lib"
	// sibling of that directory, e.g. /x/bin/Aruba/bin/aruba gives /x/bin/Aruba/lib, and only if
	// it exists. The bare "aruba" fallback has no parent, so it yields null here.
	if(isWindows()) {
	    return Aruba.getParentFile();
	} else {
	    File binDir = Aruba.getParentFile();
	    if(binDir == null) return null;
	    File arubaLocation  = binDir.getParentFile();
	    if(arubaLocation == null) return null;
	    File libDir = new File(arubaLocation, "lib");
	    if(libDir.exists()) return libDir;
	    return null;
	}
    }
    
    // *****************************************************************
    // *****************************************************************
    // Maya

    /** Maya registry root keys. */
    private static final String mayaRoots[] = {
	"SOFTWARE\\Autodesk\\Maya",
	"SOFTWARE\\Alias\\Maya"
    };

    /**
     * Collects the subkey names directly under each root as version strings, in root order.
     * Duplicates across roots are kept and non-String entries are skipped. A root that fails is
     * logged and skipped, so the result is never null, only possibly empty.
     */
    public static String[] findRegistryVersions(String[] roots) {
	ArrayList<String> list = new ArrayList<String>();
	for (String root : roots) {
	    try {
		awRegistry reg = new awRegistry(HKLM, true);
		if (reg != null && reg.openKey(root)) {
		    java.util.List subkeys = reg.getSubkeys();
		    if (subkeys != null) {
			for (Object key : subkeys) {
			    if (key instanceof java.lang.String) {
				list.add((String) key);
			    }
			}
		    }
		}
	    } catch (Exception ex) {
		Debug.debug.severe("Got exception querying registry.");
		Debug.debug.info(ex.toString());
		if (ex.getCause() != null) {
		    Debug.debug.info(ex.getCause().toString());
		}
	    } catch (Error err) {
		Debug.debug.severe("Got error querying registry.");
		Debug.debug.info(err.toString());
		if (err.getCause() != null) {
		    Debug.debug.info(err.getCause().toString());
		}
	    }
	}
	return list.toArray(new String[list.size()]);
    }

    public static String[] findMayaVersions() {
	if(isWindows()) {
	    return findRegistryVersions(mayaRoots);
	} else {
	    Debug.debug.severe("Globals.findMayaVersions() not implemented on this OS.");
	    // Callers must handle null here, unlike findRegistryVersions, which returns an empty
	    // array.
	    return null;
	}
    }
    
    /**
     * Compares version components from index onward: -1 when left is newer, 1 when right is newer,
     * 0 when equal. A longer version with an equal prefix counts as newer, e.g. [8,5] against
     * [8,5,1] is equal at indices 0 and 1 and then returns 1.
     */
    private static int compareValues(int[] left, int[] right, int index) {
	int i = index;
	if(left[i] > right[i]) return -1;
	if(left[i] < right[i]) return 1;
	i++;
	if(left.length == i && right.length == i) return 0;
	if(left.length == i && right.length > i) return 1;
	if(left.length > i && right.length == i) return -1;
	return compareValues(left, right, i);
    }

    /**
     * Splits on dots and maps any non-numeric component to 0, e.g. "8.5a" gives [8, 0].
     */
    private static int[] getValues(String version) {
	String[] components = version.split("\\.");
	int[] values = new int[components.length];
	for(int i = 0; i < components.length; i++) {
	    try {
		values[i] = Integer.parseInt(components[i]);
	    } catch(NumberFormatException nfe) {
		values[i] = 0;
	    }
	}
	return values;
    }
    
    /** Find the newest Maya version. */
    private static String findNewestMayaVersion() {
	String[] versions = findMayaVersions();
	if(versions == null || versions.length == 0) return null;
	if(versions.length == 1) return versions[0];
	String version = versions[0];
	int[] versionNum = getValues(version);
	for(int i = 1; i < versions.length; i++) {
	    int[] tmp = getValues(versions[i]);
	    // A positive result means the candidate is newer, so it replaces the current best; among
	    // equal versions the first one listed is kept.
	    if(compareValues(versionNum, tmp, 0) > 0) {
		versionNum = tmp;
		version = versions[i];
	    }
	}
	return version;
    }

    private static File findMaya(String v) {
	if(isWindows()) {
	    awRegistry reg = null;
	    try {
		reg = new awRegistry(HKLM, true);
		if(reg == null) return null;
	    } catch(ClassNotFoundException cnfe) {
		Debug.debug.severe(cnfe.toString());
		return null;
	    }
	    // A null version means the newest registry version is used; the returned install directory
	    // is not checked for existence.
	    String version = v == null ? findNewestMayaVersion() : v;
	    if(version == null) return null;
	    for(String root : mayaRoots) {
		String key = root + '\\' + version + "\\Setup\\InstallPath";
		if(reg.openKey(key)) {
		    awRegistryValue val = reg.getValue("MAYA_INSTALL_LOCATION");
		    if(val != null) {
			// A value that exists but has null data moves on to the next root rather than ending
			// the search.
			if(val.getData() == null) continue;
			return new File(val.getData());
		    }
		}
	    }
	} else if(isMacOSX()) {
	    Debug.debug.severe("Globals.findMaya() is incomplete on OS X.");
	    File cmd = new File("/Applications/Alias/maya" + v + "/Maya.app/Contents/bin/maya");
	    if(cmd.canRead()) return cmd.getAbsoluteFile();
	}
	return null;
    }
    
    /** Return the (optionally version-specific) Maya location. */
    public static File getMayaLocation(String version) {
	return findMaya(version);
    }

    // *****************************************************************
    // *****************************************************************
    // Showcase

    /** Showcase registry root keys. */
    private static final String showcaseRoots[] = {
	"SOFTWARE\\Autodesk\\Showcase"
    };
    
    
    public static String[] findShowcaseVersions() {
	if(isWindows()) {
	    return findRegistryVersions(showcaseRoots);
	} else {
	    Debug.debug.severe("Globals.findShowcaseVersions() not implemented on this OS.");
	    return null;
	}
    }
    
    /** Find the newest Showcase version. */
    private static String findNewestShowcaseVersion() {
	String[] versions = findShowcaseVersions();
	if(versions == null || versions.length == 0) return null;
	if(versions.length == 1) return versions[0];
	// Showcase versions must parse as whole integers. Keys that do not parse are logged and
	// skipped, and only values above 0 can win, so the result is null when none qualify. A single
	// key is returned unparsed by the check above.
	String version = null;
	int versionNum = 0;
	for(int i = 0; i < versions.length; i++) {
	    try {
		int tmp = Integer.parseInt(versions[i]);
		if(tmp > versionNum) {
		    versionNum = tmp;
		    version = versions[i];
		}
	    } catch(NumberFormatException nfe) {
		Debug.debug.warning("Globals.findNewestShowcaseVersion() failed to convert \"" +
		    versions[i] + "\"");
	    }
	}
	return version;
    }
    
    /** Showcase location types. */
    public enum Showcase {
	/** Location in the current user's documents directory. */
	USER {
	    // Resolves the versioned folder under the home directory's documents folder. It returns
	    // null unless both the home directory and that folder exist, are readable and are
	    // directories.
	    File getLocation(String v) {
		if(!Globals.isWindows()) return null;
		String version = v == null ? Globals.findNewestShowcaseVersion() : v;
		if(version == null) return null;
		File home = new File(System.getProperty("user.home"));
		if(!home.exists() || !home.canRead() || !home.isDirectory()) return null;
		File root = new File(home, "My Documents\\Autodesk Showcase " + version);
		if(!root.exists() || !root.canRead() || !root.isDirectory()) return null;
		return root;
	    }
	},
	/** Location in the shared documents directory. */
	SHARED {
	    File getLocation(String v) {
		if(!Globals.isWindows()) return null;
		String version = v == null ? Globals.findNewestShowcaseVersion() : v;
		if(version == null) return null;
		File base = null;
		try {
		    // Any Exception or Error from the native shared-documents call gives null instead of
		    // propagating.
		    base = new File(JNImisc.getSharedDocumentsDirectory());
		} catch(Exception e) {
		    Debug.debug.severe("Failed to get shared documents directory.");
		    return null;
		} catch(Error er) {
		    Debug.debug.severe("Failed to get shared documents directory.");
		    return null;
		}
		if(!base.exists() || !base.canRead() || !base.isDirectory()) return null;
		File root = new File(base, "Autodesk Showcase " + version);
		if(!root.exists() || !root.canRead() || !root.isDirectory()) return null;
		return root;
	    }
	},
	/** The global install location. */
	GLOBAL {
	    File getLocation(String v) {
		if(!Globals.isWindows()) return null;
		// A non-empty MAUI_LOCATION overrides everything, with no version lookup and no existence
		// check.
		String loc = System.getenv("MAUI_LOCATION");
		if(loc != null && loc.length() > 0) {
		    return new File(loc);
		}
		awRegistry reg = null;
		try {
		    reg = new awRegistry(Globals.HKLM, true);
		    if(reg == null) return null;
		} catch(ClassNotFoundException cnfe) {
		    Debug.debug.severe(cnfe.toString());
		    return null;
		}
		String version = v == null ? Globals.findNewestShowcaseVersion() : v;
		if(version == null) return null;
		for(String root : Globals.showcaseRoots) {
		    String key = root + '\\' + version + "\\Setup\\InstallPath";
		    if(reg.openKey(key)) {
			// Same lookup scheme as findMaya, but it reads MAUI_INSTALL_LOCATION under the
			// Showcase roots.
			awRegistryValue val = reg.getValue("MAUI_INSTALL_LOCATION");
			if(val != null) {
			    if(val.getData() == null) continue;
			    return new File(val.getData());
			}
		    }
		}
		return null;
	    }
	};
	
	/** Return the Showcase location for this. */
	abstract File getLocation(String version);
    };

    /** Return the Showcase location for the specified version. */
    public static File getShowcaseLocation(String v, Showcase type) {
	// Dispatches to the constant's own getLocation override; a null type throws
	// NullPointerException.
	return type.getLocation(v);
    }

    // *****************************************************************
    // *****************************************************************
    // Locale
    
    /** Set the default locale.  returns the old default locale. */
    public static Locale setLocale(Locale locale) {
	// The swap is not synchronized, so concurrent callers may both get the same old locale back.
	Locale oldLocale = Globals.locale;
	Globals.locale = locale;
	return oldLocale;
    }
    
    /** Get the current default locale. */
    public static Locale getLocale() {
	// Until setLocale is called this is the JVM default captured when Globals was loaded, and
	// later changes to the JVM default are not reflected.
	return locale;
    }
    

    // *****************************************************************
    /** Prevent this from being instantiated. */
    private Globals() { }
}
