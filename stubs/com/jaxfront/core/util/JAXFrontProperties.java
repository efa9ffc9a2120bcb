// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.util;

import com.jaxfront.core.xui.CodeSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The engine's settings, read from a properties XML document.
 */
public final class JAXFrontProperties {
  private static String propertyDocUrl = null;

  private JAXFrontProperties() {
  }

  public static void setPROPERTY_DOC_URL(String url) {
    propertyDocUrl = url;
  }

  /**
   * Creates the code-set resolver that the settings name under "codeSetResolver".
   */
  public static CodeSet getCodeSetResolver() throws IOException, ReflectiveOperationException {
    Properties properties = new Properties();
    try (InputStream in = new URL(propertyDocUrl).openStream()) {
      properties.loadFromXML(in);
    }
    return (CodeSet) Class.forName(properties.getProperty("codeSetResolver")).getDeclaredConstructor().newInstance();
  }
}
