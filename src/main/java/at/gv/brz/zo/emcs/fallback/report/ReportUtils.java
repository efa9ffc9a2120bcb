/*
 * Turns an XML string into an A4 PDF held in memory. generate parses the XML with namespaces on,
 * and add walks the element tree depth first, writing one paragraph per element indented by its
 * depth. writeToFile only stores bytes that generate returned. An element with element descendants
 * prints as a bold heading, and any other element prints as a "name: value" line.
 */
package at.gv.brz.zo.emcs.fallback.report;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Renders the form's XML as a PDF: each section as a heading, each field as "name: value" below
 * it.
 */
public final class ReportUtils {
  private static final Font SECTION_FONT = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12);
  private static final Font FIELD_FONT = FontFactory.getFont(FontFactory.HELVETICA, 10);
  private static final float INDENT = 12;

  private ReportUtils() {
  }

  public static byte[] generate(String xml) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Element root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Document pdf = new Document(PageSize.A4);
    PdfWriter.getInstance(pdf, out);
    pdf.open();
    add(pdf, root, 0);
    // Closing the document writes the end of the PDF into out, so the bytes are taken only after
    // this line; taken earlier, the file would be incomplete.
    pdf.close();
    return out.toByteArray();
  }

  public static void writeToFile(byte[] pdf, File file) throws IOException {
    FileUtils.writeByteArrayToFile(file, pdf);
  }

  private static void add(Document pdf, Element element, int depth) {
    Paragraph paragraph;
    // Any element descendant makes this element a section. An element with only text, or nothing,
    // is a field: <SequenceNumber>1</SequenceNumber> prints "SequenceNumber: 1", and an empty
    // element prints "SequenceNumber: ".
    if (element.getElementsByTagName("*").getLength() == 0) {
      paragraph = new Paragraph(element.getLocalName() + ": " + element.getTextContent(), FIELD_FONT);
    } else {
      paragraph = new Paragraph(element.getLocalName(), SECTION_FONT);
      paragraph.setSpacingBefore(INDENT / 2);
    }
    // The root has depth 0, so a field two levels below it is indented 2 * 12 = 24 points.
    paragraph.setIndentationLeft(depth * INDENT);
    pdf.add(paragraph);

    // Only element children recurse. Text lying directly inside a section, beside its child
    // elements, is never printed.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        add(pdf, (Element) child, depth + 1);
      }
    }
  }
}
