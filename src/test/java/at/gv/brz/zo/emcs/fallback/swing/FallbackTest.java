/*
 * Runs Fallback through its main method and uses it from the test thread as a user would: it
 * clicks menu items, approves or cancels the file chooser, answers option panes, and then checks
 * the fields, dialog texts and saved files. Every read or write of a component goes through onEdt,
 * which runs the work on the Swing event thread and waits for it. waitFor polls until a frame or
 * dialog is showing. Menu clicks are only posted, which leaves the test thread free to find and
 * answer the modal dialog that a click opens.
 */
package at.gv.brz.zo.emcs.fallback.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.jdesktop.application.Application;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives Fallback as its main starts it, through the menu, the file chooser and the dialogs. Needs a
 * display, such as Xvfb's.
 */
public class FallbackTest {
  /**
   * Each test gets an empty folder that is deleted afterwards, so saved files never carry over
   * between tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private JFrame frame;

  @Before
  public void start() throws Exception {
    Fallback.main(new String[0]);
    // main may return before the frame is showing, so the first showing frame is polled for.
    frame = waitFor(() -> (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElse(null));
  }

  @After
  public void close() throws Exception {
    // Every window, dialogs included, is disposed and so stops showing; the next test's start then
    // finds only its own frame.
    onEdt(() -> {
      Arrays.stream(Window.getWindows()).forEach(Window::dispose);
      return null;
    });
  }

  @Test
  public void startShowsMaximizedFormWithFreshDefaults() throws Exception {
    assertEquals("EMCS Fallback Version 1.0.0", frame.getTitle());
    // Maximized is checked as the frame's size being equal to the full screen size.
    assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), frame.getSize());
    assertEquals(Arrays.asList("Neu", "Öffnen", "Als Xml Speichern", "Als Pdf speichern", "Beenden"),
        menuItems().stream().map(JMenuItem::getText).collect(Collectors.toList()));
    // The check passes only if the identifier parses as a UUID, because fromString throws
    // otherwise.
    UUID.fromString(text("MessageIdentifier"));
    assertEquals(LocalDate.now().toString(), text("DateOfPreparation"));
    assertEquals(LocalDate.now().toString(), text("DateOfDispatch"));
    // Only the hh:mm:ss shape is checked, since the clock moves on.
    assertTrue(text("TimeOfDispatch").matches("\\d\\d:\\d\\d:\\d\\d"));
    assertEquals("1", text("SequenceNumber"));
  }

  @Test
  public void neuRestoresTemplateEveryTime() throws Exception {
    String id = text("MessageIdentifier");
    type("SequenceNumber", "5");
    choose("Neu");
    // choose only posts the click. text then queues behind it on the event thread, so the reset is
    // done before the field is read.
    assertEquals("1", text("SequenceNumber"));
    assertNotEquals(id, text("MessageIdentifier"));

    // A second Neu after editing another field must bring back the template's empty value too, so
    // the reset happens every time and not just once.
    type("SizeOfProducer", "7");
    choose("Neu");
    assertEquals("", text("SizeOfProducer"));
  }

  @Test
  public void oeffnenShowsFileWithFreshHeader() throws Exception {
    choose("Öffnen");
    // The file's header has MessageIdentifier "alt" and SequenceNumber 7, so these checks show
    // that opening replaces both and keeps all three items.
    chooseFile(threeItems());
    assertEquals(3, texts("BodyRecordUniqueReference").size());
    assertNotEquals("alt", text("MessageIdentifier"));
    assertEquals("1", text("SequenceNumber"));

    choose("Öffnen");
    // Cancelling the chooser leaves the form as it was.
    chooseFile(null);
    assertEquals(3, texts("BodyRecordUniqueReference").size());

    File malformed = folder.newFile("malformed.xml");
    // An unclosed root element makes parsing fail. answer returns "title: message", so "Fehler: "
    // is the dialog's title.
    Files.writeString(malformed.toPath(), "<ie:FB801A>");
    choose("Öffnen");
    chooseFile(malformed);
    String message = answer(JOptionPane.OK_OPTION);
    assertTrue(message, message.startsWith("Fehler: ") && message.contains("ie:FB801A"));
    assertEquals(3, texts("BodyRecordUniqueReference").size());
  }

  @Test
  public void xmlSaveNumbersItemsAndExpandsCode() throws Exception {
    choose("Öffnen");
    chooseFile(threeItems());
    // Code 1 with a size of 50 must produce the small-distillery sentence checked below.
    select("1");
    type("SizeOfProducer", "50");
    String id = text("MessageIdentifier");
    choose("Als Xml Speichern");
    // No extension is given, so the file is expected as form.xml.
    chooseFile(new File(folder.getRoot(), "form"));

    String xml = read(new File(folder.getRoot(), "form.xml"));
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
    // The identifier shown before saving must be absent from the file, which shows that saving
    // writes a new one.
    assertFalse(xml.contains(id));
    for (int i = 1; i <= 3; i++) {
      // The three items are numbered 1, 2 and 3.
      assertTrue(xml.contains("<ie:BodyRecordUniqueReference>" + i + "<"));
    }
    assertTrue(xml.contains("von einer kleinen Brennerei mit einem Jahresausstoß - bezogen auf das Vorjahr - von 50 hl"));
  }

  @Test
  public void codeSetOffersCodesAndSavesTheChosenOne() throws Exception {
    JComboBox<?> field = onEdt(() -> find(frame, JComboBox.class, "DesignationOfOrigin").get(0));
    // The empty entry comes first: EditorPanel adds the current value in front of the codes when
    // that value is not a code.
    assertEquals(Arrays.asList("", "1", "2"), onEdt(() -> Arrays.asList(field.getItemAt(0), field.getItemAt(1), field.getItemAt(2))));
    select("2");
    choose("Als Xml Speichern");
    chooseFile(new File(folder.getRoot(), "form.xml"));
    assertTrue(read(new File(folder.getRoot(), "form.xml")).contains("<ie:DesignationOfOrigin language=\"de\">2<"));
  }

  @Test
  public void existingFileIsOverwrittenOnlyAfterQuestion() throws Exception {
    File existing = folder.newFile("form.xml");
    choose("Als Xml Speichern");
    chooseFile(existing);
    // Cancelling the overwrite question must leave the existing empty file untouched; OK then
    // writes it.
    answer(JOptionPane.CANCEL_OPTION);
    assertEquals("", read(existing));

    choose("Als Xml Speichern");
    chooseFile(existing);
    answer(JOptionPane.OK_OPTION);
    assertTrue(read(existing).contains("FB801A"));
  }

  @Test
  public void invalidFormGivesOneErrorDialogAndNoFile() throws Exception {
    // Both values are invalid, so a single dialog must name both and no file may appear.
    type("SequenceNumber", "abc");
    type("DateOfDispatch", "17.12.2026");
    choose("Als Xml Speichern");
    chooseFile(new File(folder.getRoot(), "form.xml"));
    String message = answer(JOptionPane.OK_OPTION);
    assertTrue(message, message.startsWith("Fehler: ") && message.contains("'abc'") && message.contains("'17.12.2026'"));
    assertFalse(new File(folder.getRoot(), "form.xml").exists());
  }

  @Test
  public void pdfShowsValuesItemsAndSentence() throws Exception {
    select("2");
    type("SizeOfProducer", "50");
    choose("Als Pdf speichern");
    // Asked for form.xml, the program must write form.pdf and no XML file.
    chooseFile(new File(folder.getRoot(), "form.xml"));

    assertFalse(new File(folder.getRoot(), "form.xml").exists());
    // Runs of whitespace are collapsed so the checks do not depend on how the extractor breaks
    // lines.
    String text = new PdfTextExtractor(new PdfReader(new File(folder.getRoot(), "form.pdf").getPath())).getTextFromPage(1)
        .replaceAll("\\s+", " ");
    // A field line, then the BodyEad heading, then its first field, in document order, as
    // ReportUtils lays them out.
    assertTrue(text, text.contains("SequenceNumber: 1 BodyEad BodyRecordUniqueReference: 1"));
    assertTrue(text, text.contains("von einer unabhängigen Brauerei mit einem Jahresausstoß - bezogen auf das Vorjahr - von 50 hl"));
  }

  @Test
  public void beendenAndCloseButtonEndTheProgram() throws Exception {
    List<EventObject> exits = new ArrayList<>();
    // The listener records each exit request and vetoes it. Waiting for two records shows that the
    // menu item and the close button each asked to exit.
    Application.getInstance().addExitListener(new Application.ExitListener() {
      @Override
      public boolean canExit(EventObject event) {
        exits.add(event);
        return false; // keeps this test's JVM running
      }

      @Override
      public void willExit(EventObject event) {
      }
    });
    choose("Beenden");
    // Posting WINDOW_CLOSING on the event thread acts like the frame's close button.
    SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    assertEquals(2, waitFor(() -> exits.size() == 2 ? exits : null).size());
  }

  /** A file of three goods items, with a header that opening must overwrite. */
  private File threeItems() throws IOException {
    // Triples the goods item. (?s) lets .* span lines, and the greedy match from the first
    // <ie:BodyEad> to the last </ie:BodyEad> is written three times in a row. The header
    // replacements work only if the template writes those elements exactly as empty tags.
    String template = IOUtils.toString(getClass().getResource("/xml/instance_fb801.xml"), StandardCharsets.UTF_8);
    File file = folder.newFile("three.xml");
    Files.writeString(file.toPath(), template.replaceAll("(?s)(<ie:BodyEad>.*</ie:BodyEad>)", "$1$1$1")
        .replace("<ie:MessageIdentifier/>", "<ie:MessageIdentifier>alt</ie:MessageIdentifier>")
        .replace("<ie:SequenceNumber/>", "<ie:SequenceNumber>7</ie:SequenceNumber>"));
    return file;
  }

  private static String read(File file) throws IOException {
    return Files.readString(file.toPath());
  }

  /** Chooses the menu item later, as its action may wait in a dialog. */
  private void choose(String item) throws Exception {
    // get throws if no menu item has exactly this text.
    JMenuItem menuItem = menuItems().stream().filter(i -> i.getText().equals(item)).findFirst().get();
    SwingUtilities.invokeLater(menuItem::doClick);
  }

  private List<JMenuItem> menuItems() {
    // Assumes the first menu holds only JMenuItems, as each component is cast.
    return Arrays.stream(frame.getJMenuBar().getMenu(0).getMenuComponents()).map(JMenuItem.class::cast).collect(Collectors.toList());
  }

  /** Approves that file in the file chooser that is shown, or cancels it for null. */
  private static void chooseFile(File file) throws Exception {
    JFileChooser chooser = dialog(JFileChooser.class);
    onEdt(() -> {
      if (file == null) {
        chooser.cancelSelection();
      } else {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
      return null;
    });
    onEdt(() -> null); // the action goes on once the chooser is closed
  }

  /** Answers the message or question that is shown; returns "title: message". */
  private static String answer(int option) throws Exception {
    JOptionPane pane = dialog(JOptionPane.class);
    String shown = onEdt(() -> {
      // Setting the value closes the dialog that JOptionPane built and returns this option to the
      // program. The title is read in the same task.
      pane.setValue(option);
      return ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + ": " + pane.getMessage();
    });
    // This empty task runs after the work queued once the dialog returns, so the action has gone
    // on before the test checks its result.
    onEdt(() -> null);
    return shown;
  }

  private static <T extends Component> T dialog(Class<T> type) throws Exception {
    // Searches every showing dialog for the first component of this type, whatever its name, until
    // one appears.
    return waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
        .flatMap(w -> find((Container) w, type, null).stream()).findFirst().orElse(null));
  }

  private void type(String field, String value) throws Exception {
    onEdt(() -> {
      // Fields are found by name, which EditorPanel sets to the element's local name. get(0) takes
      // the first in layout order and throws if there is none.
      find(frame, JTextField.class, field).get(0).setText(value);
      return null;
    });
  }

  private void select(String code) throws Exception {
    onEdt(() -> {
      // setSelectedItem fires the combo box's action listener, which writes the code into the
      // form.
      find(frame, JComboBox.class, "DesignationOfOrigin").get(0).setSelectedItem(code);
      return null;
    });
  }

  private String text(String field) throws Exception {
    return texts(field).get(0);
  }

  private List<String> texts(String field) throws Exception {
    return onEdt(() -> find(frame, JTextField.class, field).stream().map(JTextField::getText).collect(Collectors.toList()));
  }

  /**
   * Searches depth first through the whole component tree, so fields inside panels and scroll
   * panes are found. A null name matches any component.
   */
  private static <T extends Component> List<T> find(Container container, Class<T> type, String name) {
    List<T> found = new ArrayList<>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component) && (name == null || name.equals(component.getName()))) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        found.addAll(find((Container) component, type, name));
      }
    }
    return found;
  }

  private static <T> T onEdt(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<>(task);
    // invokeAndWait blocks until the task has run on the event thread. get then returns its
    // result, or throws its exception wrapped in an ExecutionException.
    SwingUtilities.invokeAndWait(future);
    return future.get();
  }

  private static <T> T waitFor(Callable<T> probe) throws Exception {
    // Up to 100 tries, 100 ms apart, so about ten seconds; each probe runs on the event thread.
    for (int i = 0; i < 100; i++) {
      T found = onEdt(probe);
      if (found != null) {
        return found;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("nothing shown in time");
  }
}
