// Stand-in for the Windows look and feel, which only Windows JDKs hold.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Swing's Metal look and feel under the Windows look and feel's name. On Windows the JDK's own
 * class wins.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {
}
