// Stand-in for the phone's Nokia UI API, which no registry serves: only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics(g);
	}
}
