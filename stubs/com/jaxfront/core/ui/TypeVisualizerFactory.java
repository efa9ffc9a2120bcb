// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.ui;

import com.jaxfront.core.dom.Document;

/**
 * The factory of the form's visualizers.
 */
public class TypeVisualizerFactory {
  private static final TypeVisualizerFactory INSTANCE = new TypeVisualizerFactory();

  public static TypeVisualizerFactory getInstance() {
    return INSTANCE;
  }

  public void releaseCache(Document document) {
    // Nothing is cached here: each EditorPanel builds its fields anew.
  }
}
