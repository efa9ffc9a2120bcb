// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.type;

import com.jaxfront.core.dom.Document;

import org.w3c.dom.Element;

/**
 * An element with text and attributes; its text is the child "text()".
 */
public class SimpleGroup extends Type {

  SimpleGroup(Document document, Element element) {
    super(document, element);
  }
}
