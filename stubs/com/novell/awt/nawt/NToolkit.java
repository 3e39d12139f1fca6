/*
 * Stand-in for the toolkit of the original OS's JVM, which turns an AWT image into a native X
 * pixmap. That toolkit is part of its host JVM and is not rebuilt here: this class only declares
 * the members SetBG calls (sync is Toolkit's own). No JVM here returns an NToolkit from
 * Toolkit.getDefaultToolkit(), so an image background stops at SetBG's cast to it.
 */
package com.novell.awt.nawt;

import java.awt.Image;
import java.awt.Toolkit;

public abstract class NToolkit extends Toolkit {

    public abstract int getNativePixmapFromImage( NGraphics g, Image image );

    public abstract void freeNativePixmap( int pixmap );
}
