package unnamed;

/**
 * A frame that expandFrames has already prepared for every transform. drawRegion applies the
 * transforms, so it shares its source's image and rectangle.
 */
public class MirroredFrame extends SpriteFrame {

	MirroredFrame(SpriteFrame frame) {
		// copyTo runs first, then the source's image and rectangle are reused, so no pixels are
		// cut again.
		frame.copyTo(this);
		srcX = frame.srcX;
		srcY = frame.srcY;
		image = frame.image;
	}

	public boolean isSingleFrame() {
		return true;
	}
}
