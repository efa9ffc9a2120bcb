/*
 * Supplies JAXFront with code sets from one bundled file, read once into a static string shared by
 * all instances. Every call returns a reader over that same text, whatever type, code set name or
 * version is asked for.
 */
package at.gv.brz.zo.emcs.fallback.swing;

import com.jaxfront.core.type.Type;
import com.jaxfront.core.xui.CodeSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class OwnCodeSetResolverImpl implements CodeSet {

  private static String xmlContent = null;

  @Override
  public Reader getCodeSet(Type type, String codeSetName, String versionNo) {
    if (xmlContent == null) {
      String fileName = "/xsd/fallback/fb801.codes";
      InputStream fis = this.getClass().getResourceAsStream(fileName);
      try {
        xmlContent = IOUtils.toString(fis, StandardCharsets.UTF_8);
      } catch (IOException ex) {
        throw new RuntimeException("Unable to open file: " + fileName);
      } finally {
        IOUtils.closeQuietly(fis);
      }
    }

    // A new reader on each call lets every caller read from the start.
    return new StringReader(xmlContent);
  }

}
