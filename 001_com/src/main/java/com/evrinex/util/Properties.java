package com.evrinex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * "java.util.Properties" reads values from the the corresponding Java
 * properties [System.getProperty(String)] and from a file, both of which require
 * specific knowledge of the implementation. This encapsulates the file
 * properties so that only the property values are exposed.
 */
public class Properties {
	/**
	 * The name of the property file.
	 */
	private static final String propertiesFilename = "support/GreenBox.properties";

	/**
	 * The properties read from the properties filename.
	 */
	private static final java.util.Properties props = new java.util.Properties();

	/**
	 * Static initializer used to load the input stream from the
	 * (hard-coded) properties file.
	 */
	static {
		// Any IOException, whether from opening or from reading, leaves props empty. The class
		// still loads, and lookups then come only from system properties.
		try {
			/*
			 * Get the filename that points to the
			 * GreenBox.properties.
			 */
			File file = FileSupport.getFile(propertiesFilename);

			/*
			 * Did we get the filename for the properties file?
			 */
			if (file == null) {
				// A missing file is reported but is not fatal. Every get then falls through to
				// null or to the caller's default.
				System.err.println("Failed to find properties file.");
			} else {
				/*
				 * Open the file for reading.
				 */
				try (FileInputStream fis = new FileInputStream(file)) {

					/*
					 * Now read the properties from the file.
					 */
					props.load(fis);

					/*
					 * And no longer need the file open.
					 */
					fis.close();
				}
			}
		}
		catch (IOException e) {
			System.err.println("Failed to load properties file.");
		}
	}

	/**
	 * Returns the value of the property found for the specified property name.
	 * The system properties have precedence over the local file properties if a
	 * name is defined in both places.
	 * 
	 * @param key
	 *            The name of the property, which must not be null.
	 * @return The value for the matching property. If no property is found, then
	 *         null is returned.
	 */
	public static String get(String key) {
		/*
		 * Get the property from the system first.
		 */
		String ret = System.getProperty(key, null);
		// Only null falls through to the file. A system property set to an empty string still
		// overrides the file value.
		if (ret != null) {
			return ret;
		}

		/*
		 * Then get the property from the file.
		 */
		return props.getProperty(key, null);
	}

	/**
	 * Returns the value of the property found for the specified property name,
	 * or the default value if the property cannot be found. The system
	 * properties have precedence over the local file properties if a name is
	 * defined in both places.
	 * 
	 * @param key
	 *            The requested property name.
	 * @param defaultValue
	 *            A string to return if no property found.
	 * @return The value for the matching property or the default value.
	 */
	public static String get(String key, String defaultValue) {
		// defaultValue is used only when neither source defines the key. A null defaultValue
		// behaves exactly like get(key).
		String ret = Properties.get(key);
		return ((ret == null) ? defaultValue : ret);
	}

	/**
	 * This iterator is used to go through all of the property names related to
	 * the system and the local file. No guarantees are made about their
	 * ordering.
	 */
	private static class PropertiesIterator implements Iterator {
		/**
		 * Current position when iterating over the System property names.
		 */
		private final Enumeration systemNames;

		/**
		 * Current position when iterating over the Properties property names.
		 */
		private final Enumeration localNames;

		/**
		 * Construct a PropertiesIterator that will walk across the property
		 * names.
		 */
		public PropertiesIterator() {
			/*
			 * Mark the beginning of the enumerations at both datasets.
			 */
			systemNames = System.getProperties().propertyNames();
			// The iterator holds live enumerations over both sources. It does not merge the two
			// sets of names.
			localNames = props.propertyNames();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			// A name defined in both sources is returned twice, once from each enumeration.
			return systemNames.hasMoreElements() || localNames.hasMoreElements();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		public Object next() {
			// All system names come before any file name. Calling next after both are exhausted
			// throws NoSuchElementException from the file enumeration.
			return systemNames.hasMoreElements() ? systemNames.nextElement() : localNames
					.nextElement();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException(
					"PropertiesIterator does not support the removal of property names.");
		}
	}

	/**
	 * Returns an iterator for the set of matching property names.
	 * 
	 * @return An iterator for the matching property names. The ordering of the
	 *         names is not guaranteed. This will never return null.
	 */
	public static Iterator propertyNames() {
		// Each call starts a fresh walk from the first system name.
		return new PropertiesIterator();
	}

	/**
	 * The constructor is protected because all methods are static, so
	 * clients do not need to create instances of this class.
	 */
	protected Properties() {
	}
}
