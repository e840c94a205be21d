// Sequential read cursor over a single resource blob.
public class ByteCursor {

	public int resourceIndex;
	public byte[] data;
	public int pos;

	/**
	 * The cursor starts at byte 0; callers advance pos themselves and nothing checks it against
	 * data.length.
	 */
	public ByteCursor(byte[] data, int resourceIndex) {
		this.data = data;
		this.resourceIndex = resourceIndex;
		this.pos = 0;
	}
}
