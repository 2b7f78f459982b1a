import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game canvas: its thread loads the kit sheets and animates them. */
public class GameConfig extends Canvas implements Runnable {
	// The table that SpriteSheet reads by index; only the kit sheet names are known here.
	public static String[] names = new String[440];
	public static int defaultPalette;
	public static int paletteOffset;
	public static boolean compactScreen;
	private int tick;

	static {
		// run loads names[438 + i] for two sheets, so the kit names must stay in adjacent slots
		// 438 and 439.
		GameConfig.names[438] = "/kit1.bin";
		GameConfig.names[439] = "/kit2.bin";
	}

	public GameConfig(final GloftRFFE midlet) {
		this.setFullScreenMode(true);
		// SpriteSheet lays out for 176x208; a shorter screen gets no play-area clip.
		GameConfig.compactScreen = this.getHeight() < 208;
	}

	public final void run() {
		final SpriteSheet[] sheets = new SpriteSheet[2];
		for (int i = 0; i < sheets.length; i++) {
			sheets[i] = new SpriteSheet();
			// Set before load, which builds images by type.
			sheets[i].type = 8;
			sheets[i].load(GameConfig.names[438 + i]);
		}
		// Published only once both sheets are loaded; paint draws nothing while this is null.
		SpriteSheet.sheets = sheets;
		// Set after the sheets, so state 15 also signals that loading finished.
		GameState.state = 15;
		// destroyApp drops the canvas, which ends this thread.
		while (GloftRFFE.canvas == this) {
			this.tick++;
			this.repaint();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		final SpriteSheet[] sheets = SpriteSheet.sheets;
		for (int i = 0; sheets != null && i < sheets.length; i++) {
			final int seq = this.tick % sheets[i].seqFrameCounts.length;
			// A kit sheet is not of types 0 to 3, so drawPalette leaves its palette as set here.
			sheets[i].currentPalette = 0;
			sheets[i].drawPalette(g, 44, 80 + 60 * i, false, false, seq, 0);
			sheets[i].currentPalette = 2;
			sheets[i].drawPalette(g, 132, 80 + 60 * i, true, false, seq, 2);
		}
	}

	protected void showNotify() {
		this.repaint();
	}
}
