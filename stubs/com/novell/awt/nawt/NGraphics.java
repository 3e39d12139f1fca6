/*
 * Stand-in for the graphics class of the original OS's JVM toolkit (see NToolkit). SetBG only
 * casts a canvas's graphics to it and hands it to NToolkit.getNativePixmapFromImage.
 */
package com.novell.awt.nawt;

import java.awt.Graphics;

public abstract class NGraphics extends Graphics {
}
