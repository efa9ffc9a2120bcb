// Stand-in for the form engine com.jaxfront, which no registry here serves.
package com.jaxfront.core.xui;

import com.jaxfront.core.type.Type;

import java.io.Reader;

/**
 * The resolver that jaxfront-properties.xml names; it serves the code sets of the form's drop-
 * downs.
 */
public interface CodeSet {

  Reader getCodeSet(Type type, String codeSetName, String versionNo);
}
