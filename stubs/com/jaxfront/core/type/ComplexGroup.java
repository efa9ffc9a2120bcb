// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.type;

import com.jaxfront.core.dom.Document;

import org.w3c.dom.Element;

/**
 * An element with element children.
 */
public class ComplexGroup extends Type {

  ComplexGroup(Document document, Element element) {
    super(document, element);
  }
}
