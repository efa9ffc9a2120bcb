/*
 * Decides which entries a Swing file chooser lists under one description.
 */
package at.gv.brz.zo.emcs.fallback.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension, e.g. ".xml"; folders always pass.
 */
public class CustomFileFilter extends FileFilter {
  private final String description;
  private final String extension;

  public CustomFileFilter(String description, String extension) {
    this.description = description;
    this.extension = extension;
  }

  @Override
  public boolean accept(File file) {
    // endsWith is case sensitive, so with ".xml" the name "a.xml" passes and "A.XML" does not.
    return file.isDirectory() || file.getName().endsWith(extension);
  }

  @Override
  public String getDescription() {
    return description;
  }

  public String getExtension() {
    return extension;
  }
}
