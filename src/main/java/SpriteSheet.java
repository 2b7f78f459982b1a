/*
 * Reads a length-prefixed binary resource and turns it into frame size tables, part lists for
 * sequences, grouped records, palettes and either compressed per-frame pixel streams or one
 * embedded image with per-layer palette bytes. After parsing, load uses `type` to choose a path:
 * prebuild images per palette, build the static color tables, or keep pixel data to decode at draw
 * time. Drawing runs from record to sequence to part to frame: draw(group, entry) resolves a
 * record, drawSequence walks the parts, drawPart applies mirroring and drawFrame picks a cached
 * image, an atlas region, DirectGraphics pixels or decoded RGB. `type` is read during parsing, so
 * it has to be set before load. The static buffers, clip fields and color maps are shared by every
 * sheet, so each decode or clip save overwrites the previous one.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Core sprite sheet loader/renderer. */
public final class SpriteSheet {
	public static SpriteSheet[] sheets;
	/**
	 * Chooses the loading and drawing path; parse, load, drawSequence and drawFrame all branch on
	 * it.
	 */
	public int type;
	/**
	 * Set from flag bit 0x1000; when set, the four bytes per sequence that fill seqExtra are
	 * absent from the stream.
	 */
	public boolean compact;
	public int frameCount;
	/**
	 * Present only when flag bit 2 is set; drawFrame uses these as the frame's position inside the
	 * atlas image.
	 */
	public byte[] offsetX;
	public byte[] offsetY;
	/**
	 * Read as unsigned bytes, so sizes run from 0 to 255, and frames with a zero side are never
	 * drawn.
	 */
	public byte[] frameWidths;
	public byte[] frameHeights;
	/**
	 * Number of parts in each sequence, read unsigned.
	 */
	public byte[] seqFrameCounts;
	/**
	 * Counted in whole parts: part i of a sequence starts at short (start + i) << 2.
	 */
	public short[] seqStarts;   // index into parts[]
	public byte[] seqExtra;     // read from input, not used in this class
	/**
	 * Without flag 0x400 each short comes from one signed byte, so x and y stay within -128..127;
	 * readers mask the frame and flag bytes with 0xff.
	 */
	public short[] parts;       // 4 shorts each: frame, x, y, flags
	public byte[] groupIds;
	public short[] recordStarts; // index into records[]
	/**
	 * Byte 4 also carries the frame's high bits in bits 6-7 and a flip mode in its low four bits.
	 */
	public byte[] records;      // 5 bytes each: frame, unused, x, y, flags
	/**
	 * One ARGB array per layer, indexed by currentPalette through getPixels.
	 */
	public int[][] palettes;
	public int layerCount;
	/**
	 * Bit 0x80 is a one-shot marker that drawSequence reads and then clears.
	 */
	public int currentPalette;

	/**
	 * True once any palette entry is not fully opaque; drawRGB uses it to decide whether to blend.
	 */
	public boolean hasAlpha;
	/**
	 * Every decode writes w*h ints here and returns this same array, so a frame fits only up to
	 * 7000 pixels and the result is valid only until the next decode.
	 */
	public static int[] pixelBuffer = new int[7000];
	public byte[] paletteData;
	public int paletteSize;

	/**
	 * Bits in use: 2 atlas offsets, 0x400 16-bit part positions, 0x1000 compact, 0x1000000 indexed
	 * pixel streams, 0x20000000 embedded image.
	 */
	public int flags;
	/**
	 * decodePixels acts on two values, 25840 and 22258.
	 */
	public short codec;
	/**
	 * Derived in parse from the palette length; for 16 colors the loop runs 4 times, giving mask
	 * 15 and shift 4.
	 */
	public int mask;
	public int shift;
	/**
	 * Holds either every frame's stream back to back (indexed mode) or the whole embedded image
	 * bytes (image mode).
	 */
	public byte[] pixelData;
	public int[] rowOffsets;
	public Image[][] imageCache;  // per palette, per frame
	/**
	 * Filled only by type 0 sheets, so the last type 0 sheet loaded decides the colors every color
	 * map is built from.
	 */
	public static int[][] colorTable; // shared expanded palette table
	/**
	 * Indexed as [frame][mode - 1], so each frame needs one slot per non-zero mode used.
	 */
	public static Image[][] rgbCache; // per frame, per mode cache -- anim type 441
	/**
	 * 256 ints hold exactly one 16x16 scratch image.
	 */
	public static int[] scratchRgb = new int[256]; // scratch for RGB rendering
	public static Image scratchImage = Image.createImage(16, 16); // reusable 16x16 image for type 441 flipped frames
	public static Graphics scratchGraphics = scratchImage.getGraphics();

	// Clip state save/restore (static, no synchronization)
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;

	// color maps filled by buildColorMap
	private static int[][] pixelMaps = new int[50][44];
	/**
	 * Static and shared by all sheets; drawFrame reads only slot 158, for type 1 sheets.
	 */
	public static Image[] frameImages; // cached per-frame images

	/**
	 * Drops the parsed tables and caches; offsets, pixel data and image palette bytes are kept,
	 * and drawing needs the nulled tables, so the sheet must be loaded again before drawing.
	 */
	public final void release() {
		this.frameWidths = null;
		this.frameHeights = null;
		this.seqFrameCounts = null;
		this.seqStarts = null;
		this.seqExtra = null;
		this.parts = null;
		this.groupIds = null;
		this.recordStarts = null;
		this.records = null;
		if (this.palettes != null) {
			int i = 0;
			while (i < this.palettes.length) {
				this.palettes[i] = null;
				i++;
			}
			this.palettes = null;
		}
		this.imageCache = null;
	}

	public final void load(String path) {
		try {
			// The resource is looked up through the String class, so a name without a leading
			// slash resolves relative to the java.lang package; any failure lands in the catch and
			// leaves the sheet partly filled.
			DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
			int size = input.readInt();
			byte[] data = new byte[size];
			input.readFully(data);
			input.close();
			parse(data, 0);
			// Type 0 keeps its pixel streams for per-draw decoding and fills the static color maps
			// from the table just parsed.
			if (type == 0) {
				initColorTables();
				return;
			}
			// Types 6 and 1 keep raw pixel data and decode frames only when drawn.
			if (type == 6 || type == 1) {
				return;
			}
			if (type == 3) {
				buildImages(GameConfig.defaultPalette, 0, -1, -1);
			} else {
				// Paths holding either configured name keep their pixel data; for type 8 only
				// palette slots 0 and 2 are prebuilt.
				if (path.indexOf(GameConfig.names[438]) != -1 || path.indexOf(GameConfig.names[439]) != -1) {
					if (type == 8) {
						buildImages(0, 0, -1, -1);
						buildImages(2, 0, -1, -1);
					}
					return;
				}
				buildImages(0, 0, -1, -1);
			}
			// Prebuilt images replace the raw data, so later getPixels calls return null and
			// drawing relies on the cache.
			clearPixels();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multi-byte values are little-endian; sections come in a fixed order (frames, parts,
	 * sequences, records, groups, then pixel blocks), and any exception silently stops parsing
	 * with whatever was filled so far.
	 */
	private void parse(byte[] data, int pos) {
		try {
			pos++; // skip magic
			pos++;
			// Four bytes little-endian: bytes 01 10 00 01 give 0x01001001.
			int flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
			this.flags = flags;
			this.compact = (flags & 0x1000) != 0;

			int n = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
			this.frameCount = n;
			if (n > 0) {
				if ((flags & 2) != 0) {
					this.offsetX = new byte[n];
					this.offsetY = new byte[n];
				}
				this.frameWidths = new byte[n];
				this.frameHeights = new byte[n];
				int i = 0;
				while (i < n) {
					if ((flags & 2) != 0) {
						this.offsetX[i] = data[pos++];
						this.offsetY[i] = data[pos++];
					}
					this.frameWidths[i] = data[pos++];
					this.frameHeights[i] = data[pos++];
					i++;
				}
			}

			int partCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
			if (partCount > 0) {
				if ((flags & 0x400) == 0) {
					this.parts = new short[partCount << 2];
					for (int i = 0; i < parts.length; i++) {
						// The signed byte is sign-extended, so a stored 200 becomes -56 here and
						// readers mask it back to 200.
						this.parts[i] = data[pos++];
					}
				} else {
					this.parts = new short[partCount << 2];
					int i = 0;
					while (i < parts.length) {
						this.parts[i] = data[pos++];
						this.parts[i + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						this.parts[i + 2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						this.parts[i + 3] = data[pos++];
						i += 4;
					}
				}
			}

			int seqCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
			if (seqCount > 0) {
				this.seqFrameCounts = new byte[seqCount];
				this.seqStarts = new short[seqCount];
				int i = 0;
				while (i < seqCount) {
					this.seqFrameCounts[i] = data[pos++];
					this.seqStarts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					i++;
				}
				// Four bytes per sequence follow only in the non-compact layout.
				if (!this.compact) {
					int n2 = seqCount << 2;
					this.seqExtra = new byte[n2];
					int j = 0;
					while (j < n2) {
						this.seqExtra[j] = data[pos++];
						j++;
					}
				}
			}

			int recordCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
			if (recordCount > 0) {
				this.records = new byte[recordCount * 5];
				System.arraycopy(data, pos, this.records, 0, this.records.length);
				pos += this.records.length;
			}

			int groupCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
			if (groupCount > 0) {
				this.groupIds = new byte[groupCount];
				this.recordStarts = new short[groupCount];
				int i = 0;
				while (i < groupCount) {
					this.groupIds[i] = data[pos++];
					this.recordStarts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					i++;
				}
			}
			// With no frames, both the indexed block and the image block are skipped.
			if (frameCount <= 0) {
				return;
			}
			if ((flags & 0x1000000) != 0) {
				short palMagic = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				this.layerCount = data[pos++] & 0xff;
				int palLen = data[pos++] & 0xff;
				if (palLen == 0) {
					palLen = 256;
				}
				// Layers for type 0 go to the static table; each non-opaque color is stored as 0,
				// fully transparent.
				if (type == 0) {
					// type 0: palettes go into the shared color table
					colorTable = new int[layerCount][palLen];
					int li = 0;
					while (li < layerCount) {
						hasAlpha = true;
						int ci = 0;
						while (ci < palLen) {
							int a = data[pos++] & 0xff;
							int b = (data[pos++] & 0xff) << 8;
							int c = (data[pos++] & 0xff) << 16;
							int d = (data[pos++] & 0xff) << 24;
							int argb = a + b + c + d;
							if ((argb & 0xFF000000) != 0xFF000000) argb = 0;
							colorTable[li][ci] = argb;
							ci++;
						}
						li++;
					}
				} else if (type == 1) {
					// Type 1 colors are skipped because type 1 frames draw through the static
					// color maps instead.
					pos += layerCount * palLen * 4;
				} else {
					palettes = new int[layerCount][];
					int li = 0;
					while (li < layerCount) {
						palettes[li] = new int[palLen];
						// Colors are read only when the magic equals -30584; otherwise the layer
						// array stays zero-filled and no color bytes are consumed.
						if (palMagic == -30584) {
							int ci = 0;
							while (ci < palLen) {
								int a = data[pos++] & 0xff;
								int b = (data[pos++] & 0xff) << 8;
								int c = (data[pos++] & 0xff) << 16;
								int d = (data[pos++] & 0xff) << 24;
								int argb = a + b + c + d;
								if ((argb & 0xFF000000) != 0xFF000000) {
									hasAlpha = true;
								}
								palettes[li][ci] = argb;
								ci++;
							}
						}
						li++;
					}
				}
				this.codec = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				// Codec 25840 packs a color index in the low `shift` bits of each token, so mask
				// and shift are the bit width of palLen - 1.
				if (this.codec == 25840) {
					int tmp = palLen - 1;
					this.mask = 1;
					this.shift = 0;
					while (tmp != 0) {
						tmp >>= 1;
						this.mask <<= 1;
						this.shift++;
					}
					this.mask--;
				}
				// Two passes: the first sums stream lengths to size pixelData and record each
				// frame's start, the second copies; lengths 10 and 6 give offsets 0 and 10 and 16
				// bytes in all.
				if (frameCount > 0) {
					this.rowOffsets = new int[frameCount];
					int totalSize = 0;
					int scan = pos;
					int i = 0;
					while (i < frameCount) {
						int rowLen = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
						this.rowOffsets[i] = totalSize;
						scan += rowLen;
						totalSize += rowLen;
						i++;
					}
					this.pixelData = new byte[totalSize];
					int i2 = 0;
					while (i2 < frameCount) {
						int rowLen = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
						System.arraycopy(data, pos, this.pixelData, this.rowOffsets[i2], rowLen);
						pos += rowLen;
						i2++;
					}
				}
			}
			// Image mode: a 2-byte length, the embedded image bytes, layer count, palette size (0
			// meaning 256), then one palette record per layer.
			if ((flags & 0x20000000) != 0) {
				int pixLen = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				this.pixelData = new byte[pixLen];
				System.arraycopy(data, pos, this.pixelData, 0, pixLen);
				pos += pixLen;
				this.layerCount = data[pos++] & 0xff;
				this.paletteSize = data[pos++] & 0xff;
				if (this.paletteSize == 0) {
					this.paletteSize = 256;
				}
				// Per layer: size*3+4 bytes followed by size+4 bytes; for 16 colors that is 52 +
				// 20 = 72 bytes.
				int paletteLen = (this.paletteSize * 3) + 4 + this.paletteSize + 4;
				this.paletteData = new byte[this.layerCount * paletteLen];
				System.arraycopy(data, pos, this.paletteData, 0, this.layerCount * paletteLen);
			}
		} catch (Exception ignored) {
		}
	}

	private void clearPixels() {
		this.pixelData = null;
		this.rowOffsets = null;
	}

	/**
	 * Frames firstFrame..lastFrame inclusive, lastFrame -1 meaning all; sourcePalette >= 0 shares
	 * another slot's images instead of decoding. The palette index must be below layerCount, the
	 * cache's outer length.
	 */
	private void buildImages(int palette, int firstFrame, int lastFrame, int sourcePalette) {
		if (frameCount == 0) {
			return;
		}
		if (lastFrame == -1) {
			lastFrame = frameCount - 1;
		}
		if (imageCache == null) {
			imageCache = new Image[layerCount][];
		}
		if ((flags & 0x1000000) != 0) { // isCompressed
			if (imageCache[palette] == null) {
				imageCache[palette] = new Image[frameCount];
			}
			if (sourcePalette >= 0) {
				// copy images from another palette
				int i = firstFrame;
				while (i <= lastFrame) {
					imageCache[palette][i] = imageCache[sourcePalette][i];
					i++;
				}
			} else {
				// getPixels reads currentPalette, so it is switched to the target slot for the
				// build and restored afterwards.
				int saved = currentPalette;
				currentPalette = palette;
				int i = firstFrame;
				while (i <= lastFrame) {
					int w = frameWidths[i] & 0xff;
					int h = frameHeights[i] & 0xff;
					if (w > 0 && h > 0) {
						int[] pixels = getPixels(i, 0);
						if (pixels != null) {
							boolean alpha = false;
							// Any pixel below full opacity makes the image keep alpha; all-opaque
							// frames are created without it.
							int n = w * h;
							int j = 0;
							while (j < n) {
								if ((pixels[j] & 0xFF000000) != 0xFF000000) {
									alpha = true;
									break;
								}
								j++;
							}
							imageCache[palette][i] = Image.createRGBImage(pixels, w, h, alpha);
						}
					}
					i++;
				}
				currentPalette = saved;
			}
		}
		// The layer's palette bytes are patched into the embedded image before decoding it as one
		// atlas in slot 0.
		if ((flags & 0x20000000) != 0) {
			try {
				if (imageCache[palette] == null) {
					imageCache[palette] = new Image[1];
				}
				int paletteLen3 = (this.paletteSize * 3) + 4;
				int paletteLen = this.paletteSize + 4;
				// For palette 1 with 16 colors: 52 bytes from offset 72 go to offset 41, then 20
				// bytes from offset 124 go to offset 101, eight bytes after the first block.
				System.arraycopy(this.paletteData, palette * (paletteLen3 + paletteLen), this.pixelData, 41, paletteLen3);
				System.arraycopy(this.paletteData, (palette * (paletteLen3 + paletteLen)) + paletteLen3, this.pixelData, 41 + paletteLen3 + 8, paletteLen);
				imageCache[palette][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
			} catch (Exception ignored) {
			}
		}
	}

	public final int getGroup(int index) {
		return this.groupIds[index] & 0xff;
	}

	// draw uses a coded record entry instead of a direct frame index.
	// The record's flags field packs the frame high bits into bits 6-7, and
	// byte 2/3 hold local X/Y offsets that are adjusted by the requested mode.
	public final void draw(Graphics g, int group, int entry, int x, int y, int mode, int originX, int originY) {
		int recordOff = (this.recordStarts[group] + entry) * 5;
		// Byte 0 is the low eight frame bits; byte 0x10 with flags 0x41 gives frame 0x10 | 0x100 =
		// 272.
		int frame = (this.records[recordOff] & 0xff) | ((this.records[recordOff + 4] & 0xc0) << 2);
		int drawX;
		// With origin 0, the final x is x + dx unmirrored and x - dx when mode bit 1 is set.
		if ((mode & 1) != 0) {
			drawX = originX + this.records[recordOff + 2];
		} else {
			drawX = originX - this.records[recordOff + 2];
		}
		int drawY;
		if ((mode & 2) != 0) {
			drawY = originY + this.records[recordOff + 3];
		} else {
			drawY = originY - this.records[recordOff + 3];
		}
		// The record's low four flag bits toggle the caller's flip mode, so a flipped record flips
		// back under a mirrored draw.
		drawSequence(g, frame, x - drawX, y - drawY
				, mode ^ (this.records[recordOff + 4] & 0x0f)
				, drawX, drawY);
	}

	// Draws every part of a sequence at the given position.
	public final void drawSequence(Graphics g, int anim, int x, int y, int mode, int unused4, int unused5) {
		// Types 1 and 0 never flip parts: any non-zero mode selects the sequence 63 or 177 entries
		// further on and draws it unflipped.
		if (type == 1) {
			if (mode != 0) {
				anim += 63;
			}
			mode = 0;
		}
		if (type == 0) {
			if (mode != 0) {
				anim += 177;
			}
			mode = 0;
		}

		int end = seqFrameCounts[anim] & 0xff;
		// Clearing bit 0x80 persists in currentPalette, so the marker applies to this one call
		// only.
		int isPalettePreview = currentPalette & 0x80;
		currentPalette &= ~0x80;
		int i = 0;
		while (i < end) {
			// The addition binds tighter than the shift, so this reads the frame byte of part
			// (start + i); on a flagged type 1 draw, parts using frame 158 are skipped.
			if (isPalettePreview == 0 || type != 1 || (this.parts[seqStarts[anim] + i << 2] & 0xff) != 158) {
				drawPart(g, anim, i, x, y, mode);
			}
			i++;
		}
	}

	private void drawPart(Graphics g, int animIndex, int partIndex, int x, int y, int mode) {
		// Same precedence: short index (seqStarts + partIndex) * 4.
		int i = seqStarts[animIndex] + partIndex << 2;
		int frameFlags = this.parts[i + 3] & 0xff;
		int frame = (this.parts[i] & 0xff) | ((frameFlags & 0xc0) << 2);
		int drawX;
		if ((mode & 1) != 0) {
			drawX = x - this.parts[i + 1];
		} else {
			drawX = x + this.parts[i + 1];
		}
		int drawY;
		if ((mode & 2) != 0) {
			drawY = y - this.parts[i + 2];
		} else {
			drawY = y + this.parts[i + 2];
		}
		// Mirroring negates the offset and also subtracts the width so the frame stays on the
		// mirrored side: x 50, offset 10, width 20 covers 60..80 normally and 20..40 mirrored.
		if ((mode & 1) != 0) {
			drawX -= frameWidths[frame] & 0xff;
		}
		if ((mode & 2) != 0) {
			drawY -= frameHeights[frame] & 0xff;
		}
		draw(g, frame, drawX, drawY, mode ^ (frameFlags & 0x0f));
	}

	/**
	 * Flips in place over a grid w wide: bit 2 swaps rows top to bottom over h rows, bit 1
	 * reverses every row across the whole array, and both give a 180-degree turn.
	 */
	private static void flipPixels(int[] pixels, int mode, int w, int h) {
		if ((mode & 2) != 0) {
			int top = 0;
			int bottom = (h - 1) * w;
			while (top < bottom) {
				int x = 0;
				while (x < w) {
					int t = pixels[top + x];
					pixels[top + x] = pixels[bottom + x];
					pixels[bottom + x] = t;
					x++;
				}
				top += w;
				bottom -= w;
			}
		}
		if ((mode & 1) != 0) {
			int row = 0;
			while (row < pixels.length) {
				int left = 0;
				int right = w - 1;
				while (left < right) {
					int t = pixels[left + row];
					pixels[left + row] = pixels[right + row];
					pixels[right + row] = t;
					left++;
					right--;
				}
				row += w;
			}
		}
	}

	private static int clamp(int v, int min, int max) {
		if (v < min) return min;
		if (v > max) return max;
		return v;
	}

	/**
	 * Saves the current clip into the static fields and intersects it with the requested
	 * rectangle; a rectangle fully outside yields a zero-size clip. A second call before
	 * restoreClip overwrites the saved clip.
	 */
	private static void setClipRect(Graphics g, int x, int y, int w, int h) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		int nx = clamp(x, clipX, clipX + clipWidth);
		int ny = clamp(y, clipY, clipY + clipHeight);
		int nx2 = clamp(x + w, clipX, clipX + clipWidth);
		int ny2 = clamp(y + h, clipY, clipY + clipHeight);
		g.setClip(nx, ny, nx2 - nx, ny2 - ny);
	}

	private static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void draw(Graphics g, int frame, int x, int y, int mode) {
		drawFrame(g, frame, x, y, mode, true);
	}

	/**
	 * Culling when clipToScreen is set uses a 176x208 screen; a frame is skipped only when it lies
	 * wholly outside.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int mode, boolean clipToScreen) {
		Image img = null;
		int w = frameWidths[frame] & 0xff;
		int h = frameHeights[frame] & 0xff;
		if (w <= 0 || h <= 0) {
			return;
		}
		if (clipToScreen) {
			if (x + w < 0 || x >= 176) {
				return;
			}
			if (y + h < 0 || y >= 208) {
				return;
			}
		}
		if ((flags & 0x20000000) != 0) { // hasImages
			// In image mode some frames of types 4 and 5 are replaced by the next frame index when
			// any flip is requested.
			if (mode != 0) {
				if (type == 4 && (frame == 9 || frame == 11)) {
					frame++;
				}
				if (type == 5 && (frame == 47 || frame == 49 || frame == 51)) {
					frame++;
				}
			}
			// The atlas is built lazily; the last argument 0 only matters to the indexed block,
			// which copies from slot 0.
			if (imageCache == null || imageCache[currentPalette] == null) {
				buildImages(currentPalette, 0, 0, 0);
			}
			Image atlas = imageCache[currentPalette][0];
			if (atlas == null) {
				return;
			}
			// Needs flag bit 2, since the offsets locate the frame inside the atlas.
			int ox = offsetX[frame] & 0xff;
			int oy = offsetY[frame] & 0xff;
			// Type 441 copies the frame's 16x16 region into the scratch image, flips it with the
			// frame height as row count and caches the result per frame and mode.
			if (type == 441 && mode > 0) {
				// type 441 with non-zero mode: check rgbCache before clipping
				if (rgbCache[frame][mode - 1] == null) {
					scratchGraphics.setClip(0, 0, 16, 16);
					scratchGraphics.drawImage(atlas, -ox, -oy, 0);
					scratchImage.getRGB(scratchRgb, 0, 16, 0, 0, 16, 16);
					flipPixels(scratchRgb, mode, 16, h);
					rgbCache[frame][mode - 1] = Image.createRGBImage(scratchRgb, 16, 16, true);
				}
				g.drawImage(rgbCache[frame][mode - 1], x, y, 0);
				return;
			}
			setClipRect(g, x, y, w, h);
			g.drawImage(atlas, x - ox, y - oy, 0);
			restoreClip(g);
			return;
		}
		// Types 0 and 1 decode through the static color maps chosen by currentPalette, except type
		// 1 frame 158, which draws the prepared image with a drawRegion transform.
		if (type == 0 || type == 1) {
			if (type == 1 && 158 == frame) {
				Assert.check(frameImages != null && frameImages[frame] != null, "gkAnim, can not use cache image...");
				g.drawRegion(frameImages[frame], 0, 0, w, h, transformOf((mode &1) != 0, (mode &2) != 0), x, y, 0);
				return;
			}
			// Type 0 and 1 frames decode through one of the shared color maps chosen by
			// currentPalette instead of the sheet's own palette, unmirrored: drawPixels flips.
			int[] pixels = decodePixels(frame, 0, pixelMaps[currentPalette]);
			// 8192: horizontal flip, 16384: vertical flip, 90: rotate 90, 8888: ARGB pixel format
			DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, w, x, y, w, h,
												     ((mode &1) != 0 ? 8192 : 0) +
												     ((mode &2) != 0 ? 16384 : 0) +
												     ((mode &4) != 0 ? 90 : 0), 8888);
			return;
		}
		// Cached images are drawn with transform 0, so mode has no effect on this path; without a
		// cached image the frame is decoded with the sheet's own palette.
		if (imageCache != null && imageCache[currentPalette] != null) {
			img = imageCache[currentPalette][frame];
		}
		if (img == null) {
			int[] pixels = getPixels(frame, 0);
			if (pixels == null) {
				return;
			}
			g.drawRGB(pixels, 0, w, x, y, w, h, hasAlpha);
			return;
		} else {
			g.drawRegion(img, 0, 0,img.getWidth(), img.getHeight(), 0, x, y, 0);
		}
	}

	/**
	 * Returns null once pixel data has been released after prebuilding.
	 */
	private int[] getPixels(int frame, int mode) {
		return decodePixels(frame, mode, palettes[currentPalette]);
	}

	/**
	 * Returns null when pixel data or colors are missing; otherwise fills and returns the shared
	 * pixelBuffer.
	 */
	private int[] decodePixels(int frame, int mode, int[] colors) {
		if (pixelData == null || rowOffsets == null) {
			return null;
		}
		int w = frameWidths[frame] & 0xff;
		int h = frameHeights[frame] & 0xff;
		int[] pixels = pixelBuffer;
		if (colors == null) {
			return null;
		}
		byte[] data = pixelData;
		int inIndex = rowOffsets[frame];
		int pixelIndex = 0;
		int total = w * h;

		// Each token writes (token >> shift) + 1 pixels of colors[token & mask]; with shift 4,
		// token 0x37 writes color 7 four times.
		if (codec == 25840) {  // 0x64F0: packed color index + run length per byte
			if ((mode & 1) == 0) {
				while (pixelIndex < total) {
					int token = data[inIndex++] & 0xff;
					int color = colors[token & mask];
					int run = token >> shift;
					while (run-- >= 0) {
						pixels[pixelIndex++] = color;
					}
				}
			} else {
				// Mode bit 1 writes each row right to left: with w 4 the first pixels land at 3,
				// 2, 1, 0, then the next row starts at 7.
				int row = w;
				while (total > 0) {
					int token = data[inIndex++] & 0xff;
					int color = colors[token & mask];
					int run = token >> shift;
					total -= run + 1;
					while (run-- >= 0) {
						row--;
						pixels[pixelIndex + row] = color;
						if (row <= 0) {
							row = w;
							pixelIndex += w;
						}
					}
				}
			}
		} else if (codec == 22258) { // 0x56F2: literal blocks and runs
			// Header above 127 is followed by header - 128 literal indices; otherwise one index
			// repeated header times, so 0x83 a b c writes three pixels and 0x05 i writes five.
			// Headers 0 and 128 write nothing.
			while (pixelIndex < total) {
				int header = data[inIndex++] & 0xff;
				if (header > 127) {
					int literal = header - 128;
					while (literal-- > 0) {
						int color = colors[data[inIndex++] & 0xff];
						pixels[pixelIndex++] = color;
					}
				} else {
					int color = colors[data[inIndex++] & 0xff];
					int run = header;
					while (run-- > 0) {
						pixels[pixelIndex++] = color;
					}
				}
			}
		}
		return pixels;
	}

	/**
	 * Needs colorTable layers up to index 20 plus layers 6 and 3 + GameConfig.paletteOffset, so a
	 * type 0 sheet with enough layers must have been parsed.
	 */
	private static void initColorTables() {
		buildColorMap(0, 19, 0, 0, 0, 0, 0, false, true, 0, 0);
		buildColorMap(1, 19, 4, 4, 4, 4, 0, false, true, 4, 0);
		buildColorMap(2, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
		buildColorMap(3, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
		buildColorMap(4, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
		buildColorMap(5, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
	}

	/**
	 * Fills slots 0..31 of one row of pixelMaps by copying fixed slot ranges from the colorTable
	 * layers named by the arguments; the 12 remaining slots of the row are left as they were.
	 */
	public static void buildColorMap(int mapIndex, int mode, int p1, int p2, int p3, int p4,
			int p5, boolean flag1, boolean flag2, int p6, int p7) {
		// Modes -1, -2 and -3 are presets: opaque black with slot 31 transparent, transparent with
		// three copied ranges, or opaque gray with slot 31 transparent.
		if (mode == -1) {
			int n = 0;
			while (n < 32) {
				pixelMaps[mapIndex][n] = 0xFF000000;
				n++;
			}
			pixelMaps[mapIndex][31] = 0;
			return;
		}
		if (mode == -2) {
			int n = 0;
			while (n < 32) {
				pixelMaps[mapIndex][n] = 0;
				n++;
			}
			System.arraycopy(colorTable[p1], 2, pixelMaps[mapIndex], 2, 8);
			System.arraycopy(colorTable[p3], 21, pixelMaps[mapIndex], 21, 3);
			System.arraycopy(colorTable[p2], 24, pixelMaps[mapIndex], 24, 6);
			return;
		}
		if (mode == -3) {
			int n = 0;
			while (n < 32) {
				pixelMaps[mapIndex][n] = 0xFF555555;
				n++;
			}
			pixelMaps[mapIndex][31] = 0;
			return;
		}
		// Otherwise mode is itself a layer index supplying slot 31; p1 gives slots 1-4, p2 5-8, p3
		// 9-11, p5 12-14 and p4 16-19.
		pixelMaps[mapIndex][23] = colorTable[p7][23];
		pixelMaps[mapIndex][20] = colorTable[p7][20];
		pixelMaps[mapIndex][22] = colorTable[p7][22];
		System.arraycopy(colorTable[p4], 16, pixelMaps[mapIndex], 16, 4);
		System.arraycopy(colorTable[p5], 12, pixelMaps[mapIndex], 12, 3);
		pixelMaps[mapIndex][15] = colorTable[p7][15];
		pixelMaps[mapIndex][31] = colorTable[mode][31];
		System.arraycopy(colorTable[p1], 1, pixelMaps[mapIndex], 1, 4);
		System.arraycopy(colorTable[p3], 9, pixelMaps[mapIndex], 9, 3);
		System.arraycopy(colorTable[p2], 5, pixelMaps[mapIndex], 5, 4);
		if (flag1) {
			pixelMaps[mapIndex][29] = colorTable[p5][14];
			pixelMaps[mapIndex][30] = colorTable[p5][13];
		} else {
			pixelMaps[mapIndex][30] = colorTable[mode][31];
			pixelMaps[mapIndex][29] = colorTable[p1][4];
		}
		if (flag2) {
			if (p6 >= 0) {
				pixelMaps[mapIndex][28] = colorTable[p6][28];
				System.arraycopy(colorTable[p6], 24, pixelMaps[mapIndex], 24, 2);
			} else {
				pixelMaps[mapIndex][28] = colorTable[p1][4];
				System.arraycopy(colorTable[p1], 3, pixelMaps[mapIndex], 24, 2);
			}
			System.arraycopy(colorTable[p1], 2, pixelMaps[mapIndex], 26, 2);
		} else {
			System.arraycopy(colorTable[p4], 17, pixelMaps[mapIndex], 26, 3);
			if (p6 >= 0) {
				System.arraycopy(colorTable[p6], 24, pixelMaps[mapIndex], 24, 2);
			} else {
				System.arraycopy(colorTable[p1], 3, pixelMaps[mapIndex], 24, 2);
			}
		}
		// This copy runs after the p7 copies, so slots 22 and 23 finish with values from layer 3 +
		// paletteOffset; moving it earlier would change the result.
		System.arraycopy(colorTable[3 + GameConfig.paletteOffset], 21, pixelMaps[mapIndex], 21, 3);
		// Maps 2 and 3 take slot 0 from layer 6 and all others from p4.
		if (mapIndex == 2 || mapIndex == 3) {
			pixelMaps[mapIndex][0] = colorTable[6][0];
		} else {
			pixelMaps[mapIndex][0] = colorTable[p4][0];
		}
	}
	// maps the flip flags to a drawRegion transform
	private static int transformOf(boolean mirror, boolean flipVertical) {
	  // Both flips together equal a 180-degree turn; a vertical flip alone is a mirror followed by
	  // a 180-degree turn.
	  if (mirror) {
	    if (flipVertical) return Sprite.TRANS_ROT180;
	    return Sprite.TRANS_MIRROR;
	  }
	  if (flipVertical) return Sprite.TRANS_MIRROR_ROT180;
	  return Sprite.TRANS_NONE;
	}
	/**
	 * In game state 15 the clip is set here and not restored afterwards.
	 */
	public final void drawPalette(Graphics g, int x, int y, boolean mirror, boolean flipVertical, int seq, int paletteIndex) {
		if (GameState.state == 15) {
			if (!GameConfig.compactScreen) {
				g.setClip(0, 24, 176, 160);
			} else {
				g.setClip(0, 0, 176, 208);
			}
		}
		// Only types 0 to 3 take the palette argument, and the change stays in currentPalette for
		// later draws.
		if (type == 0 || type == 1 || type == 2 || type == 3) {
			currentPalette = paletteIndex;
		}
		drawSequence(g, seq, x, y, (mirror ? 1 : 0) | (flipVertical ? 2 : 0), 0, 0);
	}

	/**
	 * Same as drawPalette but resolves a record from group and entry with origin 0.
	 */
	public final void drawTransformedPalette(Graphics g, int group, int entry, int x, int y, int mode, int paletteIndex) {
		if (GameState.state == 15) {
			if (!GameConfig.compactScreen) {
				g.setClip(0, 24, 176, 160);
			} else {
				g.setClip(0, 0, 176, 208);
			}
		}
		if (type == 0 || type == 1 || type == 2 || type == 3) {
			currentPalette = paletteIndex;
		}
		draw(g, group, entry, x, y, mode, 0, 0);
	}

	/**
	 * Replaces the static array for every sheet, sized by this sheet's frame count; type 1 draws
	 * of frame 158 need more than 158 frames and that slot filled.
	 */
	public final void allocateImages() {
		frameImages = new Image[frameCount];
	}
}
