/*
 * A Swing desktop application that lets a user fill in one FB801A form built by JAXFront from a
 * bundled schema, instance and UI definition, then save it as XML or render it as PDF. initialize
 * resolves the resource URLs and reads the application name and version for the title. startup
 * sets up a non-validating parser, the window and menu, and the JAXFront Document, and keeps a W3C
 * copy of the bundled instance for resetting. Every menu item reports to actionPerformed, which
 * rebinds the shared document for new and open, or fills derived fields, validates and writes it
 * for save and PDF. setDefaults stamps the header again after each rebind.
 */
package at.gv.brz.zo.emcs.fallback.swing;

import at.gv.brz.zo.emcs.fallback.report.ReportUtils;

import com.jaxfront.core.dom.DOMBuilder;
import com.jaxfront.core.dom.Document;
import com.jaxfront.core.schema.ValidationException;
import com.jaxfront.core.type.ComplexGroup;
import com.jaxfront.core.type.SimpleGroup;
import com.jaxfront.core.type.SimpleType;
import com.jaxfront.core.type.Type;
import com.jaxfront.core.ui.TypeVisualizerFactory;
import com.jaxfront.core.util.JAXFrontProperties;
import com.jaxfront.swing.ui.editor.EditorPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class Fallback extends SingleFrameApplication implements ActionListener {
  /**
   * Applied in startup. Where this look and feel is unsupported, setLookAndFeel throws and
   * startup's catch shuts the application down.
   */
  private static final String LOOK_AND_FEEL_NAME = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

  private static final String ERROR_TITLE = "Fehler";

  private static final String OVERWRITE_TITLE = "Überschreiben bestätigen";

  private static final String OVERWRITE_TEXT = "Vorhandenes File überschreiben?";

  private static final String MISSING_FIELD_TITLE = "Bitte rot markierte Felder ausfüllen!";

  /**
   * Codes a user may enter in DesignationOfOrigin. setJahresausstoss replaces them with the
   * matching confirmation sentence.
   */
  private static final String BRENNEREI = "1";
  private static final String BRAUEREI = "2";

  /**
   * The %s receives the SizeOfProducer value, so "500" yields "... von 500 hl ...".
   */
  private static final String BRENNEREI_TEXT = "Hiermit wird bestätigt, dass das genannte Erzeugnis von einer kleinen Brennerei mit einem Jahresausstoß - bezogen auf das Vorjahr - von %s hl (reinem Alkohol) erzeugt wurde.";
  private static final String BRAUEREI_TEXT = "Hiermit wird bestätigt, dass das genannte Erzeugnis von einer unabhängigen Brauerei mit einem Jahresausstoß - bezogen auf das Vorjahr - von %s hl (reinem Alkohol) erzeugt wurde.";

  /**
   * Root element passed to DOMBuilder; every XPath in setDefaults starts with it.
   */
  private static final String ROOT_NAME = "FB801A";

  private static final Log LOG = LogFactory.getLog(Fallback.class);

  private JFrame mainFrame = null;
  private JMenuBar menuBar = null;
  private JMenuItem open = null;
  private JMenuItem save = null;
  private JMenuItem exit = null;
  private JMenuItem pdf = null;
  private JMenuItem neu = null;
  private JFileChooser fc = null;
  private CustomFileFilter xmlFileFilter = null;
  private CustomFileFilter pdfFileFilter = null;

  private EditorPanel editorPanel = null;

  private URL xmlURL = null;
  private URL xsdURL = null;
  private URL xuiURL = null;

  private ErrorHandler errorHandler = null;
  private DocumentBuilderFactory dbf = null;
  private DocumentBuilder db = null;

  /**
   * JAXFront model shown in the editor and shared by all menu actions; new and open rebind it in
   * place rather than replacing it.
   */
  private Document document = null;
  /**
   * Snapshot of the bundled instance that "Neu" rebinds to, discarding the user's edits.
   */
  private org.w3c.dom.Document intDocument = null;
  /**
   * Both are read from about.properties and shown in the frame title. If loading fails they stay
   * null, and the title reads "null Version null".
   */
  private String application = null;
  private String version = null;

  @Override
  protected void initialize(String[] args) {
    super.initialize(args);

    // getResource returns null for a missing resource; the URL is only logged here and used later
    // by DOMBuilder in startup.
    xmlURL = getClass().getResource("/xml/instance_fb801.xml");
    LOG.info(String.format("xmlURL: %s", xmlURL));
    xsdURL = getClass().getResource("/xsd/fallback/fb801.xsd");
    LOG.info(String.format("xsdURL: %s", xsdURL));
    xuiURL = getClass().getResource("/xui/emcs.xui");
    LOG.info(String.format("xuiURL: %s", xuiURL));

    Properties about = new Properties();
    try (InputStream aboutStream = ClassLoader.getSystemResourceAsStream("about.properties")) {
      about.load(aboutStream);
      version = about.getProperty("version");
      application = about.getProperty("application");
    } catch (IOException ex) {
      // version and application stay unset
    }
  }

  @Override
  protected void startup() {
    // Any exception during setup is logged, after which the application shuts down and exits.
    try {
      dbf = DocumentBuilderFactory.newInstance();
      dbf.setValidating(false);
      dbf.setNamespaceAware(true);
      // External entities, external DTDs, XInclude and entity expansion are turned off, so opening
      // a file does not make the parser load further resources.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setXIncludeAware(false);
      dbf.setExpandEntityReferences(false);
      db = dbf.newDocumentBuilder();

      /* Setting up our own error handler. */
      errorHandler = new ExceptionThrowingErrorHandler();

      /* Install our own error handler on the parser instead of the default one. */
      db.setErrorHandler(errorHandler);

      // Look and Feel for Swing UI
      UIManager.setLookAndFeel(LOOK_AND_FEEL_NAME);

      // Swing UI Ctrl
      mainFrame = new JFrame(String.format("%s Version %s", application, version));
      mainFrame.addWindowListener(new MainFrameListener());
      // The title-bar close does nothing by itself; MainFrameListener forwards it to the
      // framework's exit handling.
      mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

      // build menu
      menuBar = new JMenuBar();
      mainFrame.setJMenuBar(menuBar);
      JMenu menu = new JMenu("Datei");
      menuBar.add(menu);
      menu.add(getNewItem());
      menu.add(getOpenItem());
      menu.add(getSaveItem());
      menu.add(getPdfItem());
      menu.add(getExitItem());

      mainFrame.pack();

      // Size the frame to the whole screen and maximize it
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      mainFrame.setSize(screenSize);
      mainFrame.setLocation(0, 0);
      mainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);

      URL jaxfrontProperties = ClassLoader.getSystemResource("jaxfront-properties.xml");
      // getSystemResource returns null if the file is absent; toString then throws into startup's
      // catch.
      System.out.println(jaxfrontProperties.toString());
      JAXFrontProperties.setPROPERTY_DOC_URL(jaxfrontProperties.toString());

      // document from xsd to work with
      document = DOMBuilder.getInstance().build("default-context", xsdURL, xmlURL, xuiURL, ROOT_NAME);
      // Serialized before setDefaults, so the snapshot holds the bundled instance without the
      // generated UUID and timestamps.
      intDocument = document.serializeToW3CDocument();

      // set values for document
      setDefaults();

      // init editor and start form
      editorPanel = new EditorPanel(document.getRootType(), null);
      mainFrame.add(editorPanel);

      fc = new JFileChooser();
      // Only the XML and PDF filters are offered. The open handler and saveFile select the right
      // one before each dialog.
      fc.setAcceptAllFileFilterUsed(false);
      xmlFileFilter = new CustomFileFilter("XML Dateien (*.xml)", ".xml");
      fc.addChoosableFileFilter(xmlFileFilter);
      pdfFileFilter = new CustomFileFilter("PDF Dateien (*.pdf)", ".pdf");
      fc.addChoosableFileFilter(pdfFileFilter);

      mainFrame.setLocationRelativeTo(null);
      mainFrame.setVisible(true);
    } catch (Exception ex) {
      LOG.error(ex);
      shutdown();
      Application.getInstance().exit();
    }
  }

  /**
   * Stamps the header with a fresh UUID, preparation and dispatch date and time, and sequence
   * number 1. It runs after every bind, so an opened file's values in these fields are overwritten
   * too.
   */
  private void setDefaults() {
    SimpleType type = document.getLeafType("/ie:FB801A/ie:Header/ie:MessageIdentifier");
    type.setValue(UUID.randomUUID().toString());
    LOG.debug(String.format("UUID=%s", type.getValue()));

    type = document.getLeafType("/ie:FB801A/ie:Header/ie:DateOfPreparation");
    // A single Calendar feeds all four date and time fields, so preparation and dispatch carry the
    // same instant.
    Calendar now = Calendar.getInstance();
    // ISO_DATE_FORMAT uses the pattern yyyy-MM-dd and ISO_TIME_NO_T_FORMAT uses HH:mm:ss.
    type.setValue(DateFormatUtils.ISO_DATE_FORMAT.format(now));
    LOG.debug(String.format("DateOfPreparation=%s", type.getValue()));

    type = document.getLeafType("/ie:FB801A/ie:Header/ie:TimeOfPreparation");
    type.setValue(DateFormatUtils.ISO_TIME_NO_T_FORMAT.format(now));
    LOG.debug(String.format("TimeOfPreparation=%s", type.getValue()));

    type = document.getLeafType("/ie:FB801A/ie:Body/ie:EADContainer/ie:Ead/ie:DateOfDispatch");
    type.setValue(DateFormatUtils.ISO_DATE_FORMAT.format(now));
    LOG.debug(String.format("DateOfDispatch=%s", type.getValue()));

    type = document.getLeafType("/ie:FB801A/ie:Body/ie:EADContainer/ie:Ead/ie:TimeOfDispatch");
    type.setValue(DateFormatUtils.ISO_TIME_NO_T_FORMAT.format(now));
    LOG.debug(String.format("TimeOfDispatch=%s", type.getValue()));

    type = document.getLeafType("/ie:FB801A/ie:Body/ie:EADContainer/ie:HeaderEad/ie:SequenceNumber");
    type.setValue("1");
    LOG.debug(String.format("SequenceNumber=%s", type.getValue()));
  }

  /**
   *
   * Handles actions and events
   *
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // Sources are compared by identity with the items created once by the get*Item methods.
    if (e.getSource() == neu) {
      // Cached visualizers of the old content are released before rebinding. The panel is then
      // rebuilt from scratch so the form reflects the new tree.
      TypeVisualizerFactory.getInstance().releaseCache(document);
      // Rebinding to the startup snapshot discards current edits without asking.
      document.bind(intDocument);
      setDefaults();
      mainFrame.getContentPane().removeAll();
      editorPanel = new EditorPanel(document.getRootType(), mainFrame);
      mainFrame.getContentPane().add(editorPanel, BorderLayout.CENTER);
      mainFrame.validate();
      mainFrame.repaint();

    } else if (e.getSource() == open) {
      // Normalises the last chosen path so the dialog proposes an XML name; for example,
      // "form.pdf" becomes "form.xml".
      fc.setSelectedFile(fixFileExtension(fc.getSelectedFile(), xmlFileFilter, pdfFileFilter));
      fc.setFileFilter(xmlFileFilter);
      int returnVal = fc.showOpenDialog(mainFrame);

      if (returnVal == JFileChooser.APPROVE_OPTION) {
        // Normalised again, so a name typed without an extension gets ".xml" appended before
        // parsing.
        File file = fixFileExtension(fc.getSelectedFile(), xmlFileFilter, pdfFileFilter);
        try {
          // Parsing happens before the cache is released and the document is rebound, so a
          // malformed file leaves the current form untouched.
          org.w3c.dom.Document dom = parseXmlFile(file);
          TypeVisualizerFactory.getInstance().releaseCache(document);
          document.bind(dom);
          setDefaults();
          mainFrame.getContentPane().removeAll();
          editorPanel = new EditorPanel(document.getRootType(), mainFrame);
          mainFrame.getContentPane().add(editorPanel, BorderLayout.CENTER);
          mainFrame.validate();
          mainFrame.repaint();
        } catch (SAXException ex) {
          LOG.error(ex);
          JOptionPane.showMessageDialog(mainFrame, ex.getMessage(), ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
          LOG.error(ex);
          JOptionPane.showMessageDialog(mainFrame, ex.getMessage(), ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
        }
      } else {
        LOG.info("Open command cancelled by user.");
      }
    } else if (e.getSource() == save) {
      // A new MessageIdentifier is set before the dialog appears, so even a cancelled save changes
      // the form's UUID.
      SimpleType type = document.getLeafType("/ie:FB801A/ie:Header/ie:MessageIdentifier");
      type.setValue(UUID.randomUUID().toString());
      LOG.debug(String.format("UUID=%s", type.getValue()));

      File fFile = saveFile(xmlFileFilter, pdfFileFilter);
      if (fFile != null) {
        try {
          // set Warenposition
          setWarenposition();

          // set Jahresausstoß
          setJahresausstoss();

          // validate fills JAXFront's error controller, which showValidationErrors reads when
          // isValid is false. A thrown ValidationException is reported under the missing-field
          // title instead.
          document.validate();
          if (document.isValid()) {
            document.setEncoding(StandardCharsets.UTF_8.name());
            document.saveAs(fFile);
            LOG.info("Saving: " + fFile.getName() + ".");
          } else {
            showValidationErrors(document);
          }
        } catch (ValidationException ex) {
          LOG.error(ex);
          JOptionPane.showMessageDialog(mainFrame, ex.getMessage(), MISSING_FIELD_TITLE, JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
          LOG.error(ex);
          JOptionPane.showMessageDialog(mainFrame, ex.getMessage(), ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
        }
      } else {
        LOG.info("Save command cancelled by user.");
      }
    } else if (e.getSource() == this.pdf) {
      // The filter arguments are swapped relative to the XML save, so the chosen name is forced to
      // ".pdf".
      File fFile = saveFile(pdfFileFilter, xmlFileFilter);
      if (fFile != null) {
        try {
          // set Warenposition
          setWarenposition();

          // set Jahresausstoß
          setJahresausstoss();

          document.validate();
          if (document.isValid()) {
            document.setEncoding(StandardCharsets.UTF_8.name());
            // The PDF is built from the serialized XML of the current document, and no XML file is
            // written. The local byte array shadows the menu item field of the same name.
            byte[] pdf = ReportUtils.generate(document.serialize().toString());
            ReportUtils.writeToFile(pdf, fFile);
          } else {
            showValidationErrors(document);
          }
        } catch (ValidationException ex) {
          LOG.error("Error", ex);
          JOptionPane.showMessageDialog(mainFrame, ex.getMessage(), MISSING_FIELD_TITLE, JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
          LOG.error("Error", ex);
          JOptionPane.showMessageDialog(mainFrame, ex.getMessage(), ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
        }
      } else {
        LOG.info("Save command cancelled by user.");
      }
    } else if (e.getSource() == exit) {
      LOG.info("Exit command by user.");
      shutdown();
      exit();
    }
  }

  /**
   * Numbers the BodyRecordUniqueReference of each BodyEad in document order, overwriting any user
   * entry; for example, three items get 1, 2 and 3.
   */
  private void setWarenposition() {
    List<Type> types = document.getTypes("//BodyEad");
    int i = 1;
    for (Object object : types) {
      ComplexGroup body = (ComplexGroup) object;
      SimpleType warenposition = (SimpleType) body.getChild("BodyRecordUniqueReference");
      warenposition.setValue(String.valueOf(i));
      LOG.debug(String.format("Warenposition=%s", warenposition.getValue()));

      i++;
    }
  }

  /**
   * For a BodyEad whose DesignationOfOrigin text and SizeOfProducer are both non-blank, code "1"
   * or "2" is replaced by the full sentence, and any other text is kept. For example, "1" with
   * size "12" becomes BRENNEREI_TEXT filled with "12". After replacement the text no longer equals
   * a code, so a second save leaves it as it is.
   */
  private void setJahresausstoss() {
    List<Type> types = document.getTypes("//BodyEad");
    for (Object object : types) {
      ComplexGroup body = (ComplexGroup) object;
      SimpleType sizeOfProducer = (SimpleType) body.getChild("SizeOfProducer");
      SimpleGroup designationOfOrigin = (SimpleGroup) body.getChild("DesignationOfOrigin");

      // check for valid entries
      if (designationOfOrigin != null) {
        SimpleType designationOfOriginText = (SimpleType) designationOfOrigin.getChild("text()");
        if (StringUtils.isNotBlank(designationOfOriginText.getValue()) && StringUtils.isNotBlank(sizeOfProducer.getValue())) {

          if (designationOfOriginText.getValue().equals(BRENNEREI)) {
            designationOfOriginText.setValue(String.format(BRENNEREI_TEXT, sizeOfProducer.getValue()));
          } else if (designationOfOriginText.getValue().equals(BRAUEREI)) {
            designationOfOriginText.setValue(String.format(BRAUEREI_TEXT, sizeOfProducer.getValue()));
          }
          LOG.debug(String.format("DesignationOfOrigin=%s", designationOfOriginText.getValue()));
        }
      }
    }
  }

  /**
   * Returns the chosen file with its extension forced to thisFileFilter's. It returns null for any
   * dialog result other than approval, or when overwriting is declined.
   */
  private File saveFile(CustomFileFilter thisFileFilter, CustomFileFilter otherFileFilter) {
    fc.setSelectedFile(fixFileExtension(fc.getSelectedFile(), thisFileFilter, otherFileFilter));
    fc.setFileFilter(thisFileFilter);
    int result = fc.showSaveDialog(mainFrame);
    if (result == JFileChooser.CANCEL_OPTION) {
      return null;
    } else if (result == JFileChooser.APPROVE_OPTION) {
      File fFile = fixFileExtension(fc.getSelectedFile(), thisFileFilter, otherFileFilter);
      if (fFile.exists()) {
        // The confirm dialog has no parent frame. Only an explicit Cancel aborts; closing the
        // dialog returns CLOSED_OPTION, and the file is overwritten.
        int response = JOptionPane.showConfirmDialog(null, OVERWRITE_TEXT, OVERWRITE_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (response == JOptionPane.CANCEL_OPTION) {
          return null;
        }
      }

      return fFile;
    }

    return null;
  }

  /**
   * Strips the other filter's extension, then appends this one if it is missing. With this=.xml
   * and other=.pdf, "a.pdf" gives "a.xml", "a" gives "a.xml", and "a.xml" is unchanged. The match
   * is case-sensitive, so "A.PDF" gives "A.PDF.xml". A null input, when nothing was selected
   * before, stays null.
   */
  private File fixFileExtension(File original, CustomFileFilter thisFileFilter, CustomFileFilter otherFileFilter) {
    if (original == null) {
      return null;
    }

    String filename = original.getAbsolutePath();

    if (filename.endsWith(otherFileFilter.getExtension())) {
      filename = filename.substring(0, filename.length() - otherFileFilter.getExtension().length());
    }

    if (!filename.endsWith(thisFileFilter.getExtension())) {
      filename = filename + thisFileFilter.getExtension();
    }

    return new File(filename);
  }

  /**
   * Collects every error text from the document's error controller, one per line, into a single
   * dialog.
   */
  private void showValidationErrors(Document adoc) {
    StringBuilder errorMessage = new StringBuilder();
    Collection<com.jaxfront.core.error.Error> errors = adoc.getController().getErrorController().getAllErrors();
    for (com.jaxfront.core.error.Error error : errors) {
      errorMessage.append(error.getMessageText());
      errorMessage.append("\n");
    }
    JOptionPane.showMessageDialog(mainFrame, errorMessage.toString(), ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Created lazily and only once; actionPerformed relies on these exact instances for its identity
   * checks.
   */
  private JMenuItem getOpenItem() {
    if (open == null) {
      open = new JMenuItem("Öffnen");
      open.addActionListener(this);
    }
    return open;
  }

  private JMenuItem getSaveItem() {
    if (save == null) {
      save = new JMenuItem("Als Xml Speichern");
      save.addActionListener(this);
    }
    return save;
  }

  private JMenuItem getExitItem() {
    if (exit == null) {
      exit = new JMenuItem("Beenden");
      exit.addActionListener(this);
    }
    return exit;
  }

  private JMenuItem getNewItem() {
    if (neu == null) {
      neu = new JMenuItem("Neu");
      neu.addActionListener(this);
    }
    return neu;
  }

  private JMenuItem getPdfItem() {
    if (pdf == null) {
      pdf = new JMenuItem("Als Pdf speichern");
      pdf.addActionListener(this);
    }
    return pdf;
  }

  /**
   * Uses the parser built in startup, with external loading off and the custom error handler
   * installed.
   */
  private org.w3c.dom.Document parseXmlFile(File file) throws SAXException, IOException {
    return db.parse(file);
  }

  /**
   * Hands the window-closing event to the framework's exit handling rather than disposing the
   * frame directly.
   */
  private class MainFrameListener extends WindowAdapter {
    /**
     * Exits main program.
     * <p>
     * @param e the <code>WindowEvent</code>
     */
    @Override
    public void windowClosing(WindowEvent e) {
      exit(e);
    }
  }

  public static void main(String[] args) {
    // The framework creates the instance and then calls initialize followed by startup.
    Fallback.launch(Fallback.class, args);
  }

}
