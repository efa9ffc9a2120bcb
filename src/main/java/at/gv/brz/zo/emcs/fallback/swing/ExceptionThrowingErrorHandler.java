package at.gv.brz.zo.emcs.fallback.swing;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Throws every warning and error the parser reports, so a faulty file is not opened.
 */
public class ExceptionThrowingErrorHandler implements ErrorHandler {

  @Override
  public void warning(SAXParseException ex) throws SAXException {
    throw ex;
  }

  @Override
  public void error(SAXParseException ex) throws SAXException {
    throw ex;
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXException {
    throw ex;
  }
}
