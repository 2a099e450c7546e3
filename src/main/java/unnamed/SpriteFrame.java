/*
 * Describes one frame of a sprite image: where it sits relative to the sprite origin, its size,
 * and its source rectangle in an image that loadFrames shares across all frames. Transforms use
 * the MIDP Sprite bit layout that drawRegion takes: bit 2 mirrors horizontally, bit 1 mirrors
 * vertically and bit 4 swaps the axes, so the offset and size getters and draw all branch on these
 * bits. draw crops the frame against the current clip itself before calling drawRegion. Static
 * helpers apply the same flips in place to int or byte pixel buffers, and rotateInts builds a new
 * buffer with the axes swapped.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends BaseSprite {
	public short offsetX;
	public short offsetY;
	public short width;
	public short height;
	public short extraA;
	public short extraB;
	public short flags;
	public short extraC;
	public byte alpha;
	short srcX;
	short srcY;
	private static int seed = 55524;
	Image image;

	static final short[] TRANSFORMS = { 0, 0x4000, 0x2000, 0x6000, 0x405a,
			0x10e, 90, 0x410e };

	/**
	 * Swaps low-bit values 1 and 2, keeps 0 and 3, and drops the higher bits: 6 gives 1, 5 gives
	 * 2, 7 gives 3.
	 */
	static int transformFlipIndex(int transform) {
		int flip = transform & 0x3;
		if (flip == 2) {
			flip = 1;
		} else if (flip == 1) {
			flip = 2;
		}
		return flip;
	}

	void copyTo(SpriteFrame target) {
		target.offsetX = this.offsetX;
		target.offsetY = this.offsetY;
		target.width = this.width;
		target.height = this.height;
		target.extraA = this.extraA;
		target.extraB = this.extraB;
		target.flags = this.flags;
		target.extraC = this.extraC;
		target.alpha = this.alpha;
	}

	public static boolean isRotated(int transform) {
		return (transform & 0x4) != 0;
	}

	/**
	 * A mirrored axis returns the far edge negated; for example offsetX 3 and width 10 with
	 * transform 2 give -13. With bit 4 set, the x offset is taken from the y data and its mirror
	 * from bit 1.
	 */
	public int getOffsetX(int transform) {
		if ((transform & 0x4) != 0) {
			if ((transform & 0x1) == 0)
				return this.offsetY;
			return -(this.offsetY + this.height);
		}
		if ((transform & 0x2) == 0)
			return this.offsetX;
		return -(this.offsetX + this.width);
	}

	public int getOffsetY(int transform) {
		if ((transform & 0x4) != 0) {
			if ((transform & 0x2) == 0)
				return this.offsetX;
			return -(this.offsetX + this.width);
		}
		if ((transform & 0x1) == 0)
			return this.offsetY;
		return -(this.offsetY + this.height);
	}

	public int getWidthFor(int transform) {
		if ((transform & 0x4) == 0)
			return this.width;
		return this.height;
	}

	public int getHeightFor(int transform) {
		if ((transform & 0x4) == 0)
			return this.height;
		return this.width;
	}

	/**
	 * Transform 3, both mirrors, is done as one full reversal of the buffer, which flips both axes
	 * at once; bit 4 is ignored here.
	 */
	static void transformInts(int[] pixels, int w, int h,
			int transform) {
		if (transform == 3) {
			reverseInts(pixels, w, h);
		} else {
			if ((transform & 0x2) != 0)
				mirrorIntsHorizontal(pixels, w, h);
			if ((transform & 0x1) != 0)
				mirrorIntsVertical(pixels, w, h);
		}
	}

	/**
	 * w and h are unused; the whole array is reversed end to end.
	 */
	static void reverseInts(int[] pixels, int w, int h) {
		int last = pixels.length - 1;
		for (int first = 0; first < last; first++) {
			int swap = pixels[first];
			pixels[first] = pixels[last];
			pixels[last] = swap;
			last--;
		}
	}

	static void mirrorIntsHorizontal(int[] pixels, int w,
			int h) {
		int rowStart = 0;
		for (int row = 0; row < h; row++) {
			int left = rowStart;
			int right = rowStart + w - 1;
			// Odd widths leave the middle pixel of each row in place.
			int half = w >>> 1;
			for (int step = 0; step < half; step++) {
				int swap = pixels[left];
				pixels[left] = pixels[right];
				pixels[right] = swap;
				left++;
				right--;
			}
			rowStart += w;
		}
	}

	static void mirrorIntsVertical(int[] pixels, int w,
			int h) {
		for (int column = 0; column < w; column++) {
			int top = column;
			// Starts at the last row of the column and walks rows inward, h/2 swaps per column.
			int bottom = column + w * (h - 1);
			int half = h >>> 1;
			for (int step = 0; step < half; step++) {
				int swap = pixels[top];
				pixels[top] = pixels[bottom];
				pixels[bottom] = swap;
				top += w;
				bottom -= w;
			}
		}
	}

	/**
	 * Returns a new h-by-w buffer. Source row r becomes destination column h-1-r, so each source
	 * row ends up as a column with the axes swapped. Example: for w = 2, h = 3, pixels[0] lands at
	 * index 2.
	 */
	static int[] rotateInts(int[] pixels, int w, int h) {
		ResourceLoader.flush();
		int[] rotated = new int[h * w];
		int rowStart = 0;
		for (int row = 0; row < h; row++) {
			int target = h - 1;
			for (int column = 0; column < w; column++) {
				// target starts at h - 1 and grows by h per column, so row r, column c goes to
				// index c * h + h - 1 - r.
				rotated[(target - row)] = pixels[(rowStart + column)];

				target += h;
			}

			rowStart += w;
		}

		return rotated;
	}

	/**
	 * Byte versions of the int transforms, with the same layout and rules.
	 */
	static void transformBytes(byte[] data, int w, int h,
			int transform) {
		if (transform == 3) {
			reverseBytes(data, w, h);
		} else {
			if ((transform & 0x2) != 0)
				mirrorBytesHorizontal(data, w, h);
			if ((transform & 0x1) != 0)
				mirrorBytesVertical(data, w, h);
		}
	}

	static void reverseBytes(byte[] data, int w, int h) {
		int last = data.length - 1;
		for (int first = 0; first < last; first++) {
			byte swap = data[first];
			data[first] = data[last];
			data[last] = swap;
			last--;
		}
	}

	static void mirrorBytesHorizontal(byte[] data, int w,
			int h) {
		int rowStart = 0;
		for (int row = 0; row < h; row++) {
			int left = rowStart;
			int right = rowStart + w - 1;
			int half = w >>> 1;
			for (int step = 0; step < half; step++) {
				byte swap = data[left];
				data[left] = data[right];
				data[right] = swap;
				left++;
				right--;
			}
			rowStart += w;
		}
	}

	static void mirrorBytesVertical(byte[] data, int w,
			int h) {
		for (int column = 0; column < w; column++) {
			int top = column;
			int bottom = column + w * (h - 1);
			int half = h >>> 1;
			for (int step = 0; step < half; step++) {
				byte swap = data[top];
				data[top] = data[bottom];
				data[bottom] = swap;
				top += w;
				bottom -= w;
			}
		}
	}

	/**
	 * mirrorFlags is a Sprite transform. A crop on one side shifts the source start only when that
	 * screen side maps to the start of the source. Unmirrored, clip x 10 with dstX 4 and width 20
	 * gives cropL 6, dstW 14, srcX + 6 and dstX 10; with bit 2 the same crop leaves srcX alone,
	 * since it trims the far end of the source.
	 */
	public void draw(Graphics g, int dstX, int dstY, int mirrorFlags) {
		int offX = getOffsetX(mirrorFlags);
		int offY = getOffsetY(mirrorFlags);

		int dstW = this.width;
		int dstH = this.height;
		int srcX = this.srcX;
		int srcY = this.srcY;

		dstX += offX;
		dstY += offY;

		if ((mirrorFlags & 4) == 0) {
			int clipLeft = g.getClipX();

			int cropL = clipLeft - dstX;
			if (cropL > 0) {
				dstW -= cropL;
				if ((mirrorFlags & 2) == 0) {
					srcX += cropL;
				}
				dstX = clipLeft;
			}
			int clipRight = clipLeft + g.getClipWidth();
			int cropR = dstX + dstW - clipRight;
			if (cropR > 0) {
				dstW -= cropR;
				if ((mirrorFlags & 2) != 0) {
					srcX += cropR;
				}
			}

			int clipTop = g.getClipY();
			int cropT = clipTop - dstY;
			if (cropT > 0) {
				dstH -= cropT;
				if ((mirrorFlags & 1) == 0) {
					srcY += cropT;
				}
				dstY = clipTop;
			}
			int clipBottom = clipTop + g.getClipHeight();
			int cropB = dstY + dstH - clipBottom;
			if (cropB > 0) {
				dstH -= cropB;
				if ((mirrorFlags & 1) != 0) {
					srcY += cropB;
				}
			}
		} else {
			// rotated: width and height swap roles on screen
			int clipLeft = g.getClipX();
			int cropL = clipLeft - dstX;
			// Screen x spans the source height here, so left and right crops trim dstH and move
			// srcY by bit 1, and top and bottom crops trim dstW and move srcX by bit 2.
			if (cropL > 0) {
				dstH -= cropL;
				if ((mirrorFlags & 1) == 0) {
					srcY += cropL;
				}
				dstX = clipLeft;
			}
			int clipRight = clipLeft + g.getClipWidth();
			int cropR = dstX + dstH - clipRight;
			if (cropR > 0) {
				dstH -= cropR;
				if ((mirrorFlags & 1) != 0) {
					srcY += cropR;
				}
			}

			int clipTop = g.getClipY();
			int cropT = clipTop - dstY;
			if (cropT > 0) {
				dstW -= cropT;
				if ((mirrorFlags & 2) == 0) {
					srcX += cropT;
				}
				dstY = clipTop;
			}
			int clipBottom = clipTop + g.getClipHeight();
			int cropB = dstY + dstW - clipBottom;
			if (cropB > 0) {
				dstW -= cropB;
				if ((mirrorFlags & 2) != 0) {
					srcX += cropB;
				}
			}
		}

		// A frame fully outside the clip ends with a zero or negative size and is skipped.
		if ((dstW > 0) && (dstH > 0))
			g.drawRegion(this.image, srcX, srcY, dstW, dstH, mirrorFlags, dstX,
					dstY, Graphics.TOP | Graphics.LEFT);
	}

	static void loadFrames(SpriteFrame[] frames, int spriteIndex,
			byte[] defData, DataInputStream dataIn) {
		// One image is loaded and set on every frame, so all frames share it; each entry must
		// already be constructed.
		Image image = ResourceLoader.loadImage(spriteIndex, defData);

		for (int i = 0; i < frames.length; i++) {
			frames[i].image = image;
		}
	}

	/**
	 * Reads ten shorts in a fixed order; index 8 packs the flags in its low 15 bits and alpha in
	 * its top bit.
	 */
	void readFrameData(short[] frameData) {
		this.offsetX = frameData[0];
		this.offsetY = frameData[1];
		this.srcX = frameData[2];
		this.srcY = frameData[3];
		this.width = frameData[4];
		this.height = frameData[5];
		this.extraA = frameData[6];
		this.extraB = frameData[7];
		this.flags = (short) (frameData[8] & 32767);
		this.extraC = frameData[9];
		// The short is sign-extended before the shift, so a set top bit gives alpha -1 and a clear
		// one gives 0.
		this.alpha = ((byte) (frameData[8] >>> 15));
	}

	public SpriteFrame createMirrored() {
		ResourceLoader.flush();
		return new MirroredFrame(this);
	}

	public boolean isSingleFrame() {
		return false;
	}

	public void onFrameChanged(int frameIndex) {
	}

	public int getAlphaLevel() {
		return 255;
	}

	/**
	 * Only the first frame is checked, and the base isSingleFrame returns false, so every slot is
	 * replaced in place by its createMirrored result; an empty array is left unchanged.
	 */
	public static void expandFrames(SpriteFrame[] frames) {
		if ((frames.length <= 0)
				|| (frames[0].isSingleFrame()))
			return;
		for (int i = 0; i < frames.length; i++)
			frames[i] = frames[i]
					.createMirrored();
	}

	SpriteFrame() {
	}
}
