// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.type;

import com.jaxfront.core.dom.Document;

import org.w3c.dom.Element;

/**
 * A value, the text of its element.
 */
public class SimpleType extends Type {

  SimpleType(Document document, Element element) {
    super(document, element);
  }

  public String getValue() {
    return element.getTextContent();
  }

  public void setValue(String value) {
    element.setTextContent(value);
  }
}
