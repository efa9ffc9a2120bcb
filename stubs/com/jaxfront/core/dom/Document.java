// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.dom;

import com.jaxfront.core.error.Error;
import com.jaxfront.core.schema.ValidationException;
import com.jaxfront.core.type.SimpleType;
import com.jaxfront.core.type.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The form's content, a DOM checked against the schema; it is its own controller and error
 * controller.
 */
public class Document {
  private final URL xsd;
  private final Map<String, String> codeSetNames;
  private final List<Error> errors = new ArrayList<>();
  private org.w3c.dom.Document dom;
  private String encoding = StandardCharsets.UTF_8.name();

  Document(URL xsd, org.w3c.dom.Document dom, Map<String, String> codeSetNames) {
    this.xsd = xsd;
    this.dom = dom;
    this.codeSetNames = codeSetNames;
  }

  public Type getRootType() {
    return Type.of(this, dom.getDocumentElement());
  }

  public SimpleType getLeafType(String xpath) {
    return (SimpleType) getTypes(xpath).get(0);
  }

  /**
   * The types of the elements that the path selects; prefixes are ignored, so "/ie:FB801A" and
   * "//BodyEad" both find the form's elements.
   */
  public List<Type> getTypes(String xpath) {
    String anyNamespace = xpath.replaceAll("(\\w+:)?(\\w+)", "*[local-name()='$2']");
    try {
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(anyNamespace, dom, XPathConstants.NODESET);
      List<Type> types = new ArrayList<>();
      for (int i = 0; i < nodes.getLength(); i++) {
        types.add(Type.of(this, (Element) nodes.item(i)));
      }
      return types;
    } catch (XPathExpressionException ex) {
      throw new IllegalArgumentException(xpath, ex);
    }
  }

  /**
   * The name of the code set that the xui gives this field, or null.
   */
  public String getCodeSetName(String fieldName) {
    return codeSetNames.get(fieldName);
  }

  /**
   * A copy of the content.
   */
  public org.w3c.dom.Document serializeToW3CDocument() {
    return (org.w3c.dom.Document) dom.cloneNode(true);
  }

  /**
   * Shows a copy of that content, so the one handed in stays as it is.
   */
  public void bind(org.w3c.dom.Document content) {
    dom = (org.w3c.dom.Document) content.cloneNode(true);
  }

  /**
   * Checks the content against the schema; each problem becomes an Error.
   */
  public void validate() throws ValidationException {
    errors.clear();
    try {
      Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator();
      validator.setErrorHandler(new DefaultHandler() {
        @Override
        public void error(SAXParseException ex) {
          errors.add(new Error(ex.getMessage()));
        }
      });
      validator.validate(new DOMSource(dom));
    } catch (SAXException | IOException ex) {
      throw new ValidationException(ex.getMessage());
    }
  }

  public boolean isValid() {
    return errors.isEmpty();
  }

  public Document getController() {
    return this;
  }

  public Document getErrorController() {
    return this;
  }

  public List<Error> getAllErrors() {
    return errors;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void saveAs(File file) throws IOException, TransformerException {
    try (OutputStream out = new FileOutputStream(file)) {
      transform(new StreamResult(out));
    }
  }

  /**
   * The content as XML.
   */
  public String serialize() throws TransformerException {
    StringWriter xml = new StringWriter();
    transform(new StreamResult(xml));
    return xml.toString();
  }

  private void transform(StreamResult result) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
    transformer.transform(new DOMSource(dom), result);
  }
}
