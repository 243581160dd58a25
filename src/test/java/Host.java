import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/** The MIDP device, set up once a JVM with no window, and pixels read back from its images. */
final class Host {

  /**
   * The device can start only once in a JVM.
   */
  private static boolean started;

  static synchronized void start(String midlet) {
    if (!started) {
      started = true;
      Headless.main(midlet == null ? new String[] {"--usesystemclassloader"}
          : new String[] {"--usesystemclassloader", midlet});
    }
  }

  /** A screen-sized image filled with rgb. */
  static Image image(int rgb) {
    start(null);
    Image image = Image.createImage(128, 116);
    Graphics g = image.getGraphics();
    g.setColor(rgb);
    g.fillRect(0, 0, 128, 116);
    return image;
  }

  static int rgb(Image image, int x, int y) {
    int[] p = new int[1];
    image.getRGB(p, 0, 1, x, y, 1, 1);
    // Alpha is dropped so tests compare plain RGB.
    return p[0] & 0xffffff;
  }

  /** How many pixels of the rectangle have colour rgb. */
  static int count(Image image, int x, int y, int w, int h, int rgb) {
    int n = 0;
    // Walks the rectangle row by row.
    for (int i = 0; i < w * h; i++) {
      n += rgb(image, x + i % w, y + i / w) == rgb ? 1 : 0;
    }
    return n;
  }
}
