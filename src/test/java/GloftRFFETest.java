/*
 * Starts the game's MIDlet in a headless MicroEmulator host and checks SpriteSheet's loading and
 * drawing against sheet files built byte by byte. startHost launches the host once, and the job
 * tests then act on that one running game, each reading the canvas the one before left behind. The
 * remaining tests build a sheet with Sheet, write it to a fresh numbered folder on the MIDlet's
 * class path through load, and then read fields and call methods by reflection. Pixels are checked
 * by drawing on a white image and reading rows back with alpha masked off. Static fields of
 * SpriteSheet, GameState and GameConfig are shared by all tests; several tests reset what they
 * change, and screen() resets the game state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host and reaches its classes through the MIDlet's class
 * loader, the only one that lets SpriteSheet.load find resources. The jobs run first, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftRFFETest {
	/**
	 * WHITE is both the mask that strips alpha from read pixels and the colour of every pixel a
	 * draw left untouched.
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF;
	/**
	 * Lies on the MIDlet's class path, so a resource path "/3/name" resolves to the file 3/name
	 * inside it.
	 */
	private static File sheets;
	/**
	 * Raised by each load so every sheet gets its own numbered subfolder, and two tests using the
	 * same name never read each other's file.
	 */
	private static int sheetCount;
	/**
	 * job3 leaves this pointing at the first, destroyed instance, so later tests keep using that
	 * instance's class loader.
	 */
	private static MIDlet midlet;

	@BeforeClass
	public static void startHost() throws Exception {
		// Test sheets are written to a folder on the MIDlet's class path.
		sheets = new File("target/test-sheets");
		sheets.mkdirs();
		// Two class path entries: the compiled game classes and the sheet folder, so the game
		// finds resources in both.
		Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(),
				"--appclasspath", sheets.getAbsolutePath(), "GloftRFFE"});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void job1StartLoadsAndPaintsTheKits() throws Throwable {
		// Read by reflection because the canvas is a static field of the MIDlet class.
		final Object canvas = get(cls("GloftRFFE"), "canvas");
		// The game thread sets the match screen once both kit sheets are loaded.
		await(() -> Display.getDisplay(midlet).getCurrent() == canvas && get(cls("GameState"), "state").equals(15));
		final Object[] kits = (Object[]) get(cls("SpriteSheet"), "sheets");
		assertEquals(2, kits.length);
		final Image image = screen();
		// paint is called on the test image rather than read from the display. For k = 0 and 1 it
		// draws at rows 80 and 140.
		call(canvas, "paint", image.getGraphics());
		for (int k = 0; k < 2; k++) {
			final int[][] palettes = (int[][]) get(kits[k], "palettes");
			// Palettes hold ARGB, so colour 0 is masked before it is compared with the read RGB.
			assertEquals(palettes[0][0] & WHITE, rgb(image, 44, 80 + 60 * k));
			assertEquals(palettes[2][0] & WHITE, rgb(image, 132, 80 + 60 * k));
		}
	}

	@Test
	public void job2PauseAndResumeKeepOneGame() throws Throwable {
		final Object canvas = get(cls("GloftRFFE"), "canvas");
		// Pause followed by start must reuse the canvas and must not start a second run loop.
		call(midlet, "pauseApp");
		call(midlet, "startApp");
		// Gives a wrongly started second thread time to enter run, where gameThreads would count
		// it.
		Thread.sleep(200);
		assertSame(canvas, get(cls("GloftRFFE"), "canvas"));
		assertEquals(1, gameThreads());
	}

	@Test
	public void job3ExitEndsTheGameAndStartBuildsANewOne() throws Throwable {
		final Object canvas = get(cls("GloftRFFE"), "canvas");
		// Clearing the canvas ends GameConfig.run, whose loop only continues while the canvas is
		// its own.
		call(midlet, "destroyApp", true);
		assertNull(get(cls("GloftRFFE"), "canvas"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// state is set to 0 only once the old thread is gone, so the state 15 awaited below can
		// only come from the new game's thread.
		await(() -> gameThreads() == 0);
		set(cls("GameState"), "state", 0);
		// As the host does, a new instance of the MIDlet is started.
		MIDletBridge.getMIDletAccess((MIDlet) cls("GloftRFFE").newInstance()).startApp();
		assertNotNull(get(cls("GloftRFFE"), "canvas"));
		assertNotSame(canvas, get(cls("GloftRFFE"), "canvas"));
		await(() -> get(cls("GameState"), "state").equals(15));
	}

	@Test
	public void job4LoadReadsEverySection() throws Throwable {
		// From full(): two parts of four shorts, 257 sequences of which only 0 and 256 hold a
		// part, 257 × 4 extra bytes, one 5-byte record, one group 200 and two palettes of two
		// colours.
		final Object sheet = load(6, "full", full());
		assertEquals(2, ((byte[]) get(sheet, "offsetY"))[0]);
		assertEquals(4, ((byte[]) get(sheet, "frameWidths"))[0]);
		assertArrayEquals(new short[] {0, 10, 20, 0, 0, -30, 5, 0}, (short[]) get(sheet, "parts"));
		assertEquals(1, ((byte[]) get(sheet, "seqFrameCounts"))[256]);
		assertEquals(1, ((short[]) get(sheet, "seqStarts"))[256]);
		assertEquals(257 * 4, ((byte[]) get(sheet, "seqExtra")).length);
		assertArrayEquals(new byte[] {0, 0, 5, 6, 0x41}, (byte[]) get(sheet, "records"));
		assertEquals(0, ((short[]) get(sheet, "recordStarts"))[0]);
		assertArrayEquals(new int[] {0xFF000000 | BLUE, 0xFF000000 | YELLOW}, ((int[][]) get(sheet, "palettes"))[1]);
		assertEquals(8, ((byte[]) get(sheet, "pixelData")).length);
	}

	@Test
	public void job5DrawSequencePlacesAndFlipsParts() throws Throwable {
		final Object sheet = load(6, "sequence", full());
		set(sheet, "currentPalette", 1);
		final Image image = screen();
		// Unmirrored, part 0 sits at 50 + 10 = 60. Mirrored and flipped, its position is negated:
		// 50 − 10 − 4 = 36 across and 50 − 20 − 2 = 28 down, so the read from x 35 finds white at
		// 35 and 40.
		call(sheet, "drawPalette", image.getGraphics(), 50, 50, false, false, 0, 0);
		call(sheet, "drawPalette", image.getGraphics(), 50, 50, true, true, 0, 0);
		assertArrayEquals(new int[] {BLUE, BLUE, YELLOW, YELLOW}, row(image, 60, 71, 4));
		// Mirrored and flipped, the part is anchored at its far edges.
		assertArrayEquals(new int[] {WHITE, BLUE, BLUE, YELLOW, YELLOW, WHITE}, row(image, 35, 28, 6));
	}

	@Test
	public void job6DrawRecordEntryUsesItsFrameOffsetAndFlags() throws Throwable {
		final Object sheet = load(6, "record", full());
		set(sheet, "currentPalette", 1);
		final Image image = screen();
		// The record names sequence 256 and is mirror-flagged, which a mirrored draw cancels.
		call(sheet, "drawTransformedPalette", image.getGraphics(), 0, 0, 100, 100, 0, 0);
		// Both reads are 11 rows below their origins, 100 and 150, so only the horizontal
		// placement changes with the sixth argument.
		call(sheet, "drawTransformedPalette", image.getGraphics(), 0, 0, 100, 150, 1, 0);
		assertArrayEquals(new int[] {WHITE, BLUE, BLUE, YELLOW}, row(image, 130, 111, 4));
		assertArrayEquals(new int[] {WHITE, BLUE, BLUE, YELLOW}, row(image, 64, 161, 4));
	}

	@Test
	public void job7Type0LoadBuildsTheColourMaps() throws Throwable {
		set(cls("GameConfig"), "paletteOffset", 1);
		load(0, "maps", mapped(177, 0x64F0, 0x61, 0x69, 0xE2));
		set(cls("GameConfig"), "paletteOffset", 0);
		final int[][] table = (int[][]) get(cls("SpriteSheet"), "colorTable");
		final int[][] maps = (int[][]) get(cls("SpriteSheet"), "pixelMaps");
		// Each assertion pairs one pixel map entry with the table entry that load put there, so it
		// checks which layer feeds each map.
		assertEquals(table[19][31], maps[0][31]);
		assertEquals(table[4][1], maps[1][1]);
		assertEquals(table[6][0], maps[2][0]);
		assertEquals(table[20][16], maps[5][16]);
		assertEquals(table[4][21], maps[3][21]);
	}

	@Test
	public void job8GroupsAndRelease() throws Throwable {
		final Object sheet = load(6, "groups", full());
		// 200 is the single id in the group section of full().
		assertEquals(200, call(sheet, "getGroup", 0));
		call(sheet, "release");
		// After release each of these arrays is null.
		for (final String name : new String[] {"frameWidths", "parts", "seqStarts", "records", "groupIds", "palettes"}) {
			assertNull(name, get(sheet, name));
		}
	}

	@Test
	public void rulesCodecsDecodeRunsAndLiterals() throws Throwable {
		final Image image = screen();
		// The same pixels go through two codecs onto rows 0 and 1. colours() turns the expected
		// indices into palette 0's RGB.
		call(load(6, "runs", plain(0x8888, 0x64F0, 0x31, 0x12, 0x03, 0x04)), "drawPalette", image.getGraphics(), 0, 0, false, false, 0, 0);
		call(load(6, "literals", plain(0x8888, 0x56F2, 0x83, 1, 2, 3, 5, 4)), "drawPalette", image.getGraphics(), 0, 1, false, false, 0, 0);
		assertArrayEquals(colours(1, 1, 1, 1, 2, 2, 3, 4), row(image, 0, 0, 8));
		assertArrayEquals(colours(1, 2, 3, 4, 4, 4, 4, 4), row(image, 0, 1, 8));
	}

	@Test
	public void rulesLoadKeepsPixelsOrBuildsImagesByType() throws Throwable {
		set(cls("GameConfig"), "defaultPalette", 1);
		final Object type3 = load(3, "type3", plain(0x8888, 0x56F2, 8, 1));
		set(cls("GameConfig"), "defaultPalette", 0);
		assertTrue(built(type3, 1) && !built(type3, 0) && get(type3, "pixelData") == null);
		final Object other = load(2, "type2", plain(0x8888, 0x56F2, 8, 1));
		assertTrue(built(other, 0) && get(other, "pixelData") == null);
		// A type 8 sheet under a kit name builds palettes 0 and 2 yet keeps its pixels. A type 2
		// sheet under the other kit name builds nothing, unlike the type 2 sheet above.
		final Object kit = load(8, "home/kit1.bin", plain(0x8888, 0x56F2, 8, 1));
		assertTrue(built(kit, 0) && !built(kit, 1) && built(kit, 2) && get(kit, "pixelData") != null);
		final Object otherKit = load(2, "away/kit2.bin", plain(0x8888, 0x56F2, 8, 1));
		assertTrue(get(otherKit, "imageCache") == null && get(otherKit, "pixelData") != null);
		// Types 1 and 6 keep their pixels and build no image cache.
		for (final int type : new int[] {1, 6}) {
			final Object kept = load(type, "kept" + type, plain(0x8888, 0x56F2, 8, 1));
			assertTrue(get(kept, "imageCache") == null && get(kept, "pixelData") != null);
		}
	}

	@Test
	public void rulesPaletteMarkerAndOpaqueType0Colours() throws Throwable {
		// Without the marker no colour is read, so the codec follows the palette header.
		final Object unmarked = load(6, "unmarked", plain(0x1234, 0x56F2, 8, 1));
		// Palette 2, colour 15 is the last of 48 slots; with no colours read, it stays 0.
		assertEquals(0, ((int[][]) get(unmarked, "palettes"))[2][15]);
		assertEquals(Short.valueOf((short) 0x56F2), get(unmarked, "codec"));
		load(0, "opaque", mapped(177, 0x64F0, 0x61, 0x69, 0xE2));
		final int[][] table = (int[][]) get(cls("SpriteSheet"), "colorTable");
		// mapped() writes the last of its 21 × 32 colours as 0x7F000000, which is not opaque, and
		// the table holds 0 there.
		assertEquals(0, table[20][31]);
		// Colour index c = 20 × 32 + 30 = 670 was written as 0xFF000000 | 670 << 4, and the table
		// keeps it unchanged.
		assertEquals(0xFF000000 | (20 * 32 + 30) << 4, table[20][30]);
	}

	@Test
	public void rulesAtlasFramesClipTheOverlaidAtlas() throws Throwable {
		final Image image = screen();
		final Object sheet = load(6, "atlas6", atlas());
		// Frame 1 takes atlas x 1, so palette 0 draws green at x 10 with white on both sides;
		// palette 1 draws yellow at x 20.
		call(sheet, "draw", image.getGraphics(), 1, 10, 10, 0);
		set(sheet, "currentPalette", 1);
		call(sheet, "draw", image.getGraphics(), 1, 20, 10, 0);
		assertArrayEquals(new int[] {WHITE, GREEN, WHITE}, row(image, 9, 10, 3));
		assertEquals(YELLOW, rgb(image, 20, 10));
		// Type 4 draws a flipped frame 9 from its own slot, frame 10.
		call(load(4, "atlas4", atlas()), "draw", image.getGraphics(), 9, 30, 10, 1);
		assertEquals(RED, rgb(image, 30, 10));
		// Type 441 mirrors a frame across the 16x16 scratch image and caches it.
		set(cls("SpriteSheet"), "rgbCache", new Image[12][3]);
		final Object type441 = load(441, "atlas441", atlas());
		call(type441, "draw", image.getGraphics(), 0, 40, 20, 1);
		// Drawn at x 40 and mirrored across the 16-pixel scratch width, the red pixel lands at 55.
		assertEquals(RED, rgb(image, 55, 20));
		assertNotNull(((Image[][]) get(cls("SpriteSheet"), "rgbCache"))[0][0]);
	}

	@Test
	public void rulesCullingAndThePlayAreaClip() throws Throwable {
		// The host's drawRGB ignores the clip, so this sheet draws its cached image.
		final Object sheet = load(2, "cull", plain(0x8888, 0x56F2, 8, 1));
		final Image image = screen();
		final Graphics g = image.getGraphics();
		// A draw at 175 shows; at x 176 or y 208 it leaves white, the edges of the 176 × 208
		// layout.
		call(sheet, "drawPalette", g, 175, 50, false, false, 0, 0);
		call(sheet, "drawPalette", g, 176, 60, false, false, 0, 0);
		call(sheet, "drawPalette", g, 10, 208, false, false, 0, 0);
		assertArrayEquals(colours(1, 1, 1), row(image, 175, 50, 3));
		assertEquals(WHITE, rgb(image, 176, 60));
		assertEquals(WHITE, rgb(image, 10, 208));
		set(cls("GameState"), "state", 15);
		call(sheet, "drawPalette", g, 10, 20, false, false, 0, 0);
		assertEquals(WHITE, rgb(image, 10, 20));
		set(cls("GameConfig"), "compactScreen", true);
		// Widens g's clip so that only the sheet's own clipping can hide the draw.
		g.setClip(0, 0, 240, 240);
		call(sheet, "drawPalette", g, 10, 20, false, false, 0, 0);
		set(cls("GameConfig"), "compactScreen", false);
		assertArrayEquals(colours(1), row(image, 10, 20, 1));
	}

	@Test
	public void rulesColourMapTypesFlipThroughTheNokiaStandIn() throws Throwable {
		final Object type0 = load(0, "map0", mapped(177, 0x64F0, 0x61, 0x69, 0xE2));
		final Object type1 = load(1, "map1", mapped(63, 0x56F2, 4, 1, 4, 9, 8, 2));
		final int[][] table = (int[][]) get(cls("SpriteSheet"), "colorTable");
		// Colours 1, 2 and 9 of layer 0, masked to RGB, are what the mapped pixels should show.
		final int one = table[0][1] & WHITE, two = table[0][2] & WHITE, nine = table[0][9] & WHITE;
		for (final Object sheet : new Object[] {type0, type1}) {
			final Image image = screen();
			// Sequence 1 holds the mirror-flagged part 1 and sequence 2 the flip-flagged part 2.
			call(sheet, "drawPalette", image.getGraphics(), 10, 10, false, false, 1, 0);
			call(sheet, "drawPalette", image.getGraphics(), 10, 20, false, false, 2, 0);
			// A mirrored sequence draws its stored mirror (+177 or +63), a part at x 20.
			call(sheet, "drawPalette", image.getGraphics(), 10, 30, true, false, 0, 0);
			assertArrayEquals(new int[] {nine, nine, one, one}, row(image, 12, 10, 4));
			assertArrayEquals(new int[] {two, one}, new int[] {rgb(image, 10, 20), rgb(image, 10, 21)});
			assertArrayEquals(new int[] {one, one, nine, nine}, row(image, 32, 30, 4));
		}
	}

	@Test
	public void rulesType1Frame158NeedsTheCachedImage() throws Throwable {
		final Object sheet = load(1, "frame158", mapped(63, 0x56F2, 4, 1, 4, 9, 8, 2));
		final Image image = screen();
		set(cls("SpriteSheet"), "frameImages", null);
		try {
			call(sheet, "drawPalette", image.getGraphics(), 10, 10, false, false, 3, 0);
			fail();
		} catch (RuntimeException e) {
			assertEquals("gkAnim, can not use cache image...", e.getMessage());
		}
		call(sheet, "allocateImages");
		final int yellow = 0xFF000000 | YELLOW;
		((Image[]) get(cls("SpriteSheet"), "frameImages"))[158] = Image.createRGBImage(new int[] {yellow, yellow, yellow, yellow}, 2, 2, false);
		// Palette marker 0x80 skips the part on frame 158 once.
		call(sheet, "drawPalette", image.getGraphics(), 10, 10, false, false, 3, 0x80);
		assertEquals(WHITE, rgb(image, 11, 11));
		call(sheet, "drawPalette", image.getGraphics(), 10, 10, false, false, 3, 0);
		assertEquals(YELLOW, rgb(image, 11, 11));
	}

	@Test
	public void rulesBuildColorMapPresetsAndFlag2WithoutARow() throws Throwable {
		load(0, "presets", mapped(177, 0x64F0, 0x61, 0x69, 0xE2));
		final Class<?> spriteSheet = cls("SpriteSheet");
		final int[][] table = (int[][]) get(spriteSheet, "colorTable");
		// Fetched once, so every buildColorMap call below must refill this same array for its
		// assertions to hold.
		final int[] map = ((int[][]) get(spriteSheet, "pixelMaps"))[7];
		// The first argument 7 selects pixelMaps[7]; the presets −1 and −3 fill entry 30 with a
		// grey and leave 31 at 0.
		call(spriteSheet, "buildColorMap", 7, -1, 0, 0, 0, 0, 0, false, false, 0, 0);
		assertArrayEquals(new int[] {0xFF000000, 0}, new int[] {map[30], map[31]});
		call(spriteSheet, "buildColorMap", 7, -3, 0, 0, 0, 0, 0, false, false, 0, 0);
		assertArrayEquals(new int[] {0xFF555555, 0}, new int[] {map[30], map[31]});
		call(spriteSheet, "buildColorMap", 7, -2, 1, 2, 3, 0, 0, false, false, 0, 0);
		assertArrayEquals(new int[] {0, table[1][2], table[3][21], table[2][29], 0}, new int[] {map[0], map[2], map[21], map[29], map[31]});
		// With the flag set and −1 in the next argument, entries 24 to 28 come from row 1 of the
		// table.
		call(spriteSheet, "buildColorMap", 7, 19, 1, 2, 3, 4, 5, false, true, -1, 0);
		assertArrayEquals(new int[] {table[1][3], table[1][4], table[1][4]}, new int[] {map[24], map[25], map[28]});
	}

	/** A type 6 sheet through every section; sequence 256 is reached only by the 10-bit frame of its record. */
	private static Sheet full() {
		// The frame bytes 1, 2, 4, 2 are what job4 reads back as offsetY 2 and width 4.
		final Sheet s = new Sheet().b(0, 0).i(0x1000402).s(1).b(1, 2, 4, 2);
		s.s(2).b(0).s(10, 20).b(0, 0).s(-30, 5).b(0).s(257);
		for (int q = 0; q < 257; q++) {
			// Only q = 0 and q = 256 get one part, and q / 256 makes sequence 256 start at part 1
			// while the others start at 0.
			s.b(q % 256 == 0 ? 1 : 0).s(q / 256);
		}
		for (int q = 0; q < 257 * 4; q++) {
			// write keeps only the low byte, so q wraps past 255.
			s.b(q);
		}
		s.s(1).b(0, 0, 5, 6, 0x41).s(1).b(200).s(0);
		s.s(0x8888).b(2, 2).i(0xFF000000 | RED, 0xFF000000 | GREEN, 0xFF000000 | BLUE, 0xFF000000 | YELLOW);
		// Eight pixel bytes under the codec; job5 reads them as 4-pixel rows of palette indices 0
		// and 1.
		return s.s(0x56F2, 8).b(2, 0, 2, 1, 2, 0, 2, 1);
	}

	/** One 8x1 frame on one part in one sequence, with three palettes of 16 colours behind the marker. */
	private static Sheet plain(final int marker, final int codec, final int... pixels) {
		final Sheet s = new Sheet().b(0, 0).i(0x1001000).s(1).b(8, 1).s(1).b(0, 0, 0, 0).s(1).b(1).s(0, 0, 0, marker).b(3, 16);
		// Colours are written only after the marker. Colour c is 0xFF000000 | c << 16 | c, which
		// colours() rebuilds from c.
		for (int c = 0; marker == 0x8888 && c < 48; c++) {
			s.i(0xFF000000 | c << 16 | c);
		}
		return s.s(codec, pixels.length).b(pixels);
	}

	/**
	 * A sheet for types 0 and 1: 21 layers of 32 colours, the last not opaque; 159 frames, frame 0 of
	 * 8x2 and frame 158 of 2x2; parts 0 plain, 1 mirror-flagged, 2 flip-flagged, 3 at x 20, 4 on frame
	 * 158; sequences 1 to 3 hold parts 1, 2 and 4, and sequence `mirror` part 3.
	 */
	private static Sheet mapped(final int mirror, final int codec, final int... pixels) {
		final Sheet s = new Sheet().b(0, 0).i(0x1001000).s(159).b(8, 2);
		for (int f = 1; f < 159; f++) {
			// f / 158 × 2 is 0 for frames 1 to 157 and 2 for frame 158, so only that frame is 2 ×
			// 2.
			s.b(f / 158 * 2, f / 158 * 2);
		}
		s.s(5).b(0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 20, 0, 0, 158, 0, 0, 0).s(mirror + 1);
		for (int q = 0; q <= mirror; q++) {
			// Sequences 0 to 3 and `mirror` each hold one part. The start is q, except that
			// sequence 3 starts at part 4 and `mirror` at part 3.
			s.b(q < 4 || q == mirror ? 1 : 0).s(q == mirror ? 3 : q == 3 ? 4 : q);
		}
		s.s(0, 0, 0x8888).b(21, 32);
		for (int c = 0; c < 21 * 32; c++) {
			// 21 × 32 = 672 colours. Colour c is opaque 0xFF000000 | c << 4, and the last one is
			// 0x7F000000.
			s.i(c == 21 * 32 - 1 ? 0x7F000000 : 0xFF000000 | c << 4);
		}
		s.s(codec, pixels.length).b(pixels);
		for (int f = 1; f < 159; f++) {
			// A zero short for each frame after frame 0.
			s.s(0);
		}
		return s;
	}

	/** Twelve 1x1 frames over a 2x1 PNG atlas, at x 0 or 1; palette 0 is red and green, palette 1 blue and yellow. */
	private static Sheet atlas() throws IOException {
		final Sheet s = new Sheet().b(0, 0).i(0x20000002).s(12);
		for (int f = 0; f < 12; f++) {
			s.b(f % 2, 0, 1, 1);
		}
		final Sheet pixels = new Sheet();
		final DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		// In the PNG standard each scanline begins with a filter byte, here 0, followed by the
		// palette indices 0 and 1.
		deflater.write(new byte[] {0, 0, 1});
		deflater.close();
		// The standard PNG signature and an IHDR for a 2 × 1 image at 8 bits with indexed colour.
		final Sheet png = new Sheet().b(137, 80, 78, 71, 13, 10, 26, 10).chunk("IHDR", new Sheet().b(0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0))
				.chunk("PLTE", new Sheet().b(255, 0, 0, 0, 255, 0)).chunk("tRNS", new Sheet().b(255, 255))
				.chunk("IDAT", pixels).chunk("IEND", new Sheet());
		s.s(0, 0, 0, 0, png.size());
		png.writeTo(s);
		s.b(2, 2);
		// Each palette is the data and CRC of a PLTE chunk, then those of a tRNS chunk.
		for (final Sheet colours : new Sheet[] {new Sheet().b(255, 0, 0, 0, 255, 0), new Sheet().b(0, 0, 255, 255, 255, 0)}) {
			final byte[] palette = new Sheet().chunk("PLTE", colours).chunk("tRNS", new Sheet().b(255, 255)).toByteArray();
			// A PLTE chunk is 4 + 4 + 6 + 4 = 18 bytes, so offset 8 takes its 6 data bytes and
			// CRC. The tRNS chunk then starts at 18, and offset 26 takes its 2 data bytes and CRC.
			s.write(palette, 8, 10);
			s.write(palette, 26, 6);
		}
		return s;
	}

	/** Bytes in SpriteSheet's little-endian format: b writes bytes, s 16-bit and i 32-bit values. */
	private static final class Sheet extends ByteArrayOutputStream {
		Sheet b(final int... values) {
			for (final int v : values) {
				// ByteArrayOutputStream.write keeps the low 8 bits of v.
				write(v);
			}
			return this;
		}

		Sheet s(final int... values) {
			for (final int v : values) {
				// Low byte first. s(−30) writes 0xE2, 0xFF.
				b(v, v >> 8);
			}
			return this;
		}

		Sheet i(final int... values) {
			for (final int v : values) {
				// Low 16 bits first. i(0x1000402) writes 02 04 00 01.
				s(v, v >> 16);
			}
			return this;
		}

		/** A PNG chunk: big-endian length, type, data and CRC. */
		Sheet chunk(final String type, final Sheet data) throws IOException {
			final Sheet chunk = new Sheet();
			final DataOutputStream out = new DataOutputStream(chunk);
			out.writeInt(data.size());
			out.writeBytes(type);
			data.writeTo(out);
			final CRC32 crc = new CRC32();
			// In the PNG standard the CRC covers type and data, so the 4 length bytes are skipped.
			crc.update(chunk.toByteArray(), 4, chunk.size() - 4);
			out.writeInt((int) crc.getValue());
			chunk.writeTo(this);
			return this;
		}
	}

	/** Writes the sheet behind its 4-byte length where the MIDlet finds it, and loads it as type. */
	private static Object load(final int type, final String name, final Sheet data) throws Throwable {
		final File file = new File(sheets, ++sheetCount + "/" + name);
		file.getParentFile().mkdirs();
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// The length prefix is big-endian, as DataOutputStream writes it, while the sheet inside
		// is little-endian.
		out.writeInt(data.size());
		data.writeTo(out);
		out.close();
		// Created through the MIDlet's loader, so it shares the game's static tables and its load
		// finds the file.
		final Object sheet = cls("SpriteSheet").newInstance();
		set(sheet, "type", type);
		call(sheet, "load", "/" + sheetCount + "/" + name);
		return sheet;
	}

	private static boolean built(final Object sheet, final int palette) throws Exception {
		final Image[][] cache = (Image[][]) get(sheet, "imageCache");
		// A palette counts as built when its image array exists and holds a first image.
		return cache[palette] != null && cache[palette][0] != null;
	}

	/** A white image to draw on, off the match screen so that no play-area clip applies. */
	private static Image screen() throws Exception {
		set(cls("GameState"), "state", 0);
		// A mutable MIDP image starts all white.
		return Image.createImage(240, 240);
	}

	private static int[] row(final Image image, final int x, final int y, final int width) {
		final int[] pixels = new int[width];
		image.getRGB(pixels, 0, width, x, y, width, 1);
		for (int i = 0; i < width; i++) {
			// The read values are ARGB; masking leaves RGB so they compare with the colour
			// constants.
			pixels[i] &= WHITE;
		}
		return pixels;
	}

	private static int rgb(final Image image, final int x, final int y) {
		return row(image, x, y, 1)[0];
	}

	/** The RGB of colour indices in palette 0 of plain(). */
	private static int[] colours(final int... indices) {
		for (int i = 0; i < indices.length; i++) {
			// Overwrites the varargs array in place. Index 3 becomes 0x030003.
			indices[i] = indices[i] << 16 | indices[i];
		}
		return indices;
	}

	private static int gameThreads() {
		int count = 0;
		// Counts stack frames of GameConfig.run across all live threads, so each running game loop
		// adds one.
		for (final StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (final StackTraceElement frame : stack) {
				if (frame.getClassName().equals("GameConfig") && frame.getMethodName().equals("run")) {
					count++;
				}
			}
		}
		return count;
	}

	private static void await(final Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 40 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		// Checks once more after the last wait, so a condition that never held fails the test.
		assertTrue(condition.call());
	}

	private static Class<?> cls(final String name) throws ClassNotFoundException {
		// A class of the same name from another loader would be a distinct class with its own
		// static fields.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(final Object target, final String name) throws Exception {
		// For a Class target the field is static, and get and set ignore the object passed.
		final Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(final Object target, final String name) throws Exception {
		return field(target, name).get(target);
	}

	private static void set(final Object target, final String name, final Object value) throws Exception {
		field(target, name).set(target, value);
	}

	/** Calls the method of that name and arity, on a class for a static one, and rethrows what it throws. */
	private static Object call(final Object target, final String name, final Object... args) throws Throwable {
		for (final Method method : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
			// Matches on name and argument count only; invoke unboxes the wrapped arguments.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					// Unwrapped so that tests see the game's own exception, as
					// rulesType1Frame158NeedsTheCachedImage checks its message.
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
