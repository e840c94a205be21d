import javax.microedition.lcdui.Image;

// A set of Images loaded from consecutive resources.
public class ImageSequence {

	public int baseIndex;
	public Image[] images;

	/**
	 * baseIndex stays -1 until the images are filled from resources.
	 */
	public ImageSequence(int count) {
		this.images = new Image[count];
		this.baseIndex = -1;
	}
}
