// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.swing.ui.editor;

import com.jaxfront.core.type.ComplexGroup;
import com.jaxfront.core.type.SimpleGroup;
import com.jaxfront.core.type.SimpleType;
import com.jaxfront.core.type.Type;
import com.jaxfront.core.util.JAXFrontProperties;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The editor, a scrolling form with a heading for each group and a labelled field, named as its
 * element, for each value. What is typed or chosen reaches the type at once.
 */
public class EditorPanel extends JScrollPane {
  private final JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));

  public EditorPanel(Type root, Frame owner) {
    addType(root);
    JPanel top = new JPanel(new BorderLayout());
    top.add(form, BorderLayout.NORTH);
    setViewportView(top);
  }

  private void addType(Type type) {
    if (type instanceof ComplexGroup) {
      form.add(new JLabel(type.getName()));
      form.add(new JLabel());
      type.getChildren().forEach(this::addType);
    } else {
      SimpleType value = (SimpleType) (type instanceof SimpleGroup ? type.getChild("text()") : type);
      String codeSetName = type.getDocument().getCodeSetName(type.getName());
      JComponent field = codeSetName == null ? textField(value) : comboBox(value, readCodes(type, codeSetName));
      field.setName(type.getName());
      form.add(new JLabel(type.getName()));
      form.add(field);
    }
  }

  private static JTextField textField(SimpleType value) {
    JTextField field = new JTextField(value.getValue());
    field.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        value.setValue(field.getText());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        value.setValue(field.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // attributes only
      }
    });
    return field;
  }

  /**
   * A drop-down of the codes, shown with their descriptions; a value that is no code is offered
   * too.
   */
  private static JComboBox<String> comboBox(SimpleType value, Map<String, String> codes) {
    JComboBox<String> field = new JComboBox<>();
    if (!codes.containsKey(value.getValue())) {
      field.addItem(value.getValue());
    }
    codes.keySet().forEach(field::addItem);
    field.setSelectedItem(value.getValue());
    ListCellRenderer<? super String> renderer = field.getRenderer();
    field.setRenderer((list, code, index, selected, focus) -> renderer.getListCellRendererComponent(list,
        codes.containsKey(code) ? code + " " + codes.get(code) : code, index, selected, focus));
    field.addActionListener(e -> value.setValue((String) field.getSelectedItem()));
    return field;
  }

  /**
   * The codes and descriptions of a code set, read through the resolver that the engine's settings
   * name.
   */
  private static Map<String, String> readCodes(Type type, String codeSetName) {
    try (Reader reader = JAXFrontProperties.getCodeSetResolver().getCodeSet(type, codeSetName, null)) {
      org.w3c.dom.Document codeSets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
      NodeList codes = (NodeList) XPathFactory.newInstance().newXPath()
          .evaluate("//codeSet[@name='" + codeSetName + "']/code", codeSets, XPathConstants.NODESET);
      Map<String, String> result = new LinkedHashMap<>();
      for (int i = 0; i < codes.getLength(); i++) {
        Element code = (Element) codes.item(i);
        result.put(code.getAttribute("value"), code.getTextContent());
      }
      return result;
    } catch (Exception ex) {
      throw new IllegalStateException("Code set " + codeSetName, ex);
    }
  }
}
