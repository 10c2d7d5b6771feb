import com.evrinex.util.FileSupport;
import com.evrinex.util.Properties;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Calculates a checksum for all the XML files in the xml directory.
 *
 */
public class checksum
{
    private static final String XML_LOCATION = "greenbox.xml.location";
    private static final String XML_SUFFIX = ".xml";
    private static final String DEFAULT_XML_LOCATION = "xml";
    
    /**
	  * @param args The output file.
	  */
	 public static void main(String[] args)
	 {
	     System.setProperty("greenbox.debug", "true");
	     
	     if (args.length != 1)
	     {
	         System.out.println("Usage: checksum output_file");
	         System.exit(1);
	     }
	     
	     try
	     {
	         FileOutputStream fos = new FileOutputStream(args[0]);
	         PrintStream ps = new PrintStream(fos, true);
	         
	         // First process the XML definitions.
	         File[] xmlFiles = getXMLFiles();
	         // A missing XML directory yields null here, which still leaves an empty output file
	         // behind. Line order follows listFiles, which guarantees no order.
	         for (int i = 0; xmlFiles != null && i < xmlFiles.length; ++i)
	         {
	             long cs = FileSupport.checksumFile(xmlFiles[i]);
	             ps.println(xmlFiles[i].getName() + " " + Long.toString(cs));
	         }
	         ps.close();
	         fos.close();
	     } catch (IOException ioe)
	     {
	         System.out.println("Failed.\n" + ioe.getMessage());
	         System.exit(2);
	     }
	 }

	/**
     * Gets an array of all the XML files found in the xml directory.
     *  
     * @return A File[] object, or null if the xml directory can't be found.
     */
    private static File[] getXMLFiles()
    {
        String xmlLocation = Properties.get(XML_LOCATION, DEFAULT_XML_LOCATION);
        File xmlDir = FileSupport.getDirectory(xmlLocation);
        
        if (xmlDir == null) return null;
        
        // Get the files in that directory.
        File[] xmlFiles = xmlDir.listFiles(new FileFilter(){

            public boolean accept(File pathname)
            {
                return pathname.isFile() && pathname.getName().endsWith(XML_SUFFIX);
            }});
        
        return xmlFiles;
    }

    private checksum()
	{
	    super();
	}

}
