// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.type;

import com.jaxfront.core.dom.Document;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A view onto one element of the bound DOM, so what is set here is what is saved.
 */
public class Type {
  protected final Document document;
  protected final Element element;

  protected Type(Document document, Element element) {
    this.document = document;
    this.element = element;
  }

  /**
   * A ComplexGroup for an element with element children, a SimpleGroup for one with attributes,
   * else a SimpleType.
   */
  public static Type of(Document document, Element element) {
    if (element.getElementsByTagName("*").getLength() > 0) {
      return new ComplexGroup(document, element);
    }
    return element.hasAttributes() ? new SimpleGroup(document, element) : new SimpleType(document, element);
  }

  public Document getDocument() {
    return document;
  }

  public String getName() {
    return element.getLocalName();
  }

  /**
   * The first child element of that name, or the element's own text for "text()"; null if none.
   */
  public Type getChild(String name) {
    if ("text()".equals(name)) {
      return new SimpleType(document, element);
    }
    return getChildren().stream().filter(child -> child.getName().equals(name)).findFirst().orElse(null);
  }

  public List<Type> getChildren() {
    List<Type> children = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.add(of(document, (Element) node));
      }
    }
    return children;
  }
}
