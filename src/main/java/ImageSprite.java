/*
 * Builds an AnimatedSprite from either one Image or a FrameSet, passing it to the matching
 * superclass constructor.
 */
import javax.microedition.lcdui.Image;

public final class ImageSprite extends AnimatedSprite {

    byte flags = 0;

    public ImageSprite(Image image, int x, int y, byte kind, int frame) {
        super(image, 0, 0, 0);
    }

    public ImageSprite(FrameSet frames, int x, int y, byte kind, int frame) {
        super(frames, 0, 0, 0);
    }
}
