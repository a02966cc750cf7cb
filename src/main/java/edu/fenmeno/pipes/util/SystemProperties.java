package edu.fenmeno.pipes.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemProperties {

	private Properties props = new Properties();

	// Loads sys.properties from the classpath; a Java system property of the same name wins.
	public SystemProperties() throws IOException {
		try (InputStream in = SystemProperties.class.getResourceAsStream("/sys.properties")) {
			props.load(in);
		}
	}

	public String get(String key) {
		return System.getProperty(key, props.getProperty(key));
	}

}
