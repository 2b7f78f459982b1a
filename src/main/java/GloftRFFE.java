/*
 * MIDlet entry point: the first startApp builds the GameConfig canvas, makes it current and runs
 * it on its own thread, while later calls only notify that canvas; destroyApp clears the display
 * and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRFFE extends MIDlet {
	public static GameConfig canvas;
	public static GloftRFFE instance;
	public static long launchCount = 1161981756646125696L;

	public GloftRFFE() {
		GloftRFFE.instance = this;
		++GloftRFFE.launchCount;
	}

	@Override
	public final void destroyApp(final boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
		GloftRFFE.canvas = null;
	}

	@Override
	public final void pauseApp() {
	}

	@Override
	public final void startApp() {
		if (GloftRFFE.canvas == null) {
			GloftRFFE.canvas = new GameConfig(this);
			Display.getDisplay(this).setCurrent(GloftRFFE.canvas);
			new Thread(GloftRFFE.canvas).start();
		} else {
			// This branch starts no second thread and only notifies the running canvas.
			GloftRFFE.canvas.showNotify();
		}
	}
}
