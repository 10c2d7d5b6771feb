package com.evrinex.util;

/**
 *
 * A static container for version information.
 */
public class Version {
    
    /** The major version */
    private static final int    majorVersion = 2010;

    /** The minor version */
    private static final int    minorVersion = 0;

    /** Name of the Product */
    private static final String productName = "BlueBox Server";
    
    /** Release Year */
    private static final String releaseYear = "2009";

    /** Company Name */
    private static final String companyName = "Autodesk Corp.";
    
    /**
     * The class constructor is private so clients cannot create instances of
     * this class.
     */
    private Version() {
    }

    /**
     * @return Major version number
     */
    public static int getMajorVersionNumber() {
        return majorVersion;
    }

    /**
     * @return Minor version number
     */
    public static int getMinorVersionNumber() {
        return minorVersion;
    }

    /**
     *
     * @return The composite <code>majorVersion.minorVersion</code>
     */
    public static String getVersion() {
        // With major 2010 and minor 0 this yields "2010.0".
        return Integer.toString(majorVersion)
                + '.' + Integer.toString(minorVersion);
    }

    /**
     * Return the product name.
     *
     * @return the productName
     */
    public static String getProductName() {
        return productName;
    }
    
    /**
     * Return the Company Name
     * 
     * @return Company Name
     */
    public static String getCompanyName() {
        return companyName;
    }

    /**
     * Return the release year
     * 
     * @return Release Year
     */
    public static String getReleaseYear() {
        return releaseYear;
    }
    
    /**
     * Get a copyright string for the product.
     * 
     * @return String
     */
    public static String getCopyright() {
        return getProductName() + " Version " + getVersion() + "\n"
                + "Copyright " + getCompanyName() + ", " + getReleaseYear();
    }
}
