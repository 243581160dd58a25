import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite definition. Its file: index; the sequence count, then each sequence as its frame count
 * and frame numbers; the frame count, then each frame as delay, part count and four bytes a part
 * (dx, dy, module, flags); the module count, then three bytes a module (x in the image strip,
 * width, height).
 */
public final class SpriteData {

  public static SpriteData[] all = new SpriteData[256];
  public int index;
  public byte[][] sequences;
  public byte[] frameInfo;
  public byte[][] frameParts;
  public byte[] modules;

  public static SpriteData load(byte[] bytes) {
    SpriteData data = new SpriteData();
    // Registered in all under this index; a later load of the same index replaces it.
    data.index = bytes[0] & 0xff;
    data.sequences = new byte[bytes[1] & 0xff][];
    int p = 2;
    for (int i = 0; i < data.sequences.length; i++) {
      // Each sequence keeps its count byte first: a count of 3 takes 4 bytes.
      data.sequences[i] = copy(bytes, p, 1 + (bytes[p] & 0xff));
      p += data.sequences[i].length;
    }
    data.frameParts = new byte[bytes[p] & 0xff][];
    // Two bytes a frame: delay, then part count.
    data.frameInfo = new byte[data.frameParts.length * 2];
    p++;
    for (int i = 0; i < data.frameParts.length; i++) {
      data.frameInfo[i * 2] = bytes[p];
      data.frameInfo[i * 2 + 1] = bytes[p + 1];
      data.frameParts[i] = copy(bytes, p + 2, (bytes[p + 1] & 0xff) * 4);
      p += 2 + data.frameParts[i].length;
    }
    // p stands on the module count byte.
    data.modules = copy(bytes, p + 1, (bytes[p] & 0xff) * 3);
    all[data.index] = data;
    return data;
  }

  private static byte[] copy(byte[] bytes, int offset, int length) {
    byte[] part = new byte[length];
    System.arraycopy(bytes, offset, part, 0, length);
    return part;
  }

  /** Draws module i of the sprite's frame t, the copy mirrored (1) or flipped (2), at x, y. */
  public void drawModule(Sprite sprite, int i, int x, int y, int t, Graphics g) {
    Image image = sprite.getFrame(t);
    int w = modules[i * 3 + 1] & 0xff;
    int h = modules[i * 3 + 2] & 0xff;
    // When mirrored, the module's x counts from the strip's right edge: width 16, x 0, w 8 gives
    // mx 8.
    int mx = (t & 1) != 0 ? image.getWidth() - (modules[i * 3] & 0xff) - w : modules[i * 3] & 0xff;
    int my = (t & 2) != 0 ? image.getHeight() - h : 0;
    // The clip shows only the module's part of the strip.
    g.setClip(x, y, w, h);
    g.drawImage(image, x - mx, y - my, Graphics.TOP | Graphics.LEFT);
  }
}
