// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.dom;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds the document of a form.
 */
public class DOMBuilder {
  private static final DOMBuilder INSTANCE = new DOMBuilder();

  public static DOMBuilder getInstance() {
    return INSTANCE;
  }

  /**
   * The document of the template xml, checked against xsd on validate(), with the code sets that
   * xui gives its fields; context and rootName are not needed here.
   */
  public Document build(String context, URL xsd, URL xml, URL xui, String rootName)
      throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    DocumentBuilder db = dbf.newDocumentBuilder();
    Map<String, String> codeSetNames = new HashMap<>();
    NodeList fields = db.parse(xui.toString()).getElementsByTagName("field");
    for (int i = 0; i < fields.getLength(); i++) {
      Element field = (Element) fields.item(i);
      codeSetNames.put(field.getAttribute("name"), field.getAttribute("codeSet"));
    }
    return new Document(xsd, db.parse(xml.toString()), codeSetNames);
  }
}
