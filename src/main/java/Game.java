import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and loop, with the resources, drawing state, text routines, maths and aim
 * state that Sprite reads. Angles take 256 steps a turn; vectors are 14-bit fixed point.
 */
public final class Game extends Canvas implements Runnable {

  /** Resource ids of the texts (one a line) and of the screen's layout (one sprite a line). */
  private static final int TEXTS = 1;
  /**
   * Resource ids double as file names in the jar; see read.
   */
  private static final int LAYOUT = 2;

  public static byte[] colorData;
  /**
   * Indexed by stage.
   */
  public static int[] schemeIds = {0, 1};
  public static int stage;
  public static Image buffer;
  public static Graphics bufferGraphics;
  public static boolean fullRedraw = true;
  public static int tick;
  /**
   * Screen pixel of table point 0,0. viewRect is the table's screen x, y, width, height.
   */
  public static int viewX = 4;
  public static int viewY = 30;
  public static int[] viewRect = {4, 30, 120, 56};
  public static int[] colors = {0xffffff, 0xffcc00, 0x0033cc, 0xcc0000, 0x660099, 0xff6600,
    0x008833, 0x660000, 0x000000, 0xffcc00, 0x0033cc, 0xcc0000, 0x660099, 0xff6600, 0x008833,
    0x660000};
  public static String[] texts;
  public static boolean counterVisible = true;
  /**
   * Shot power from 0 to 16384, moved in steps of 1024 by the keys.
   */
  public static int progress = 8192;
  public static int thinkCounter;
  public static int[] states = {0};
  public static int stateIndex;
  public static boolean aimEnabled = true;
  public static boolean aiming = true;
  public static int gameMode;
  public static int cursorColor = 0xcccccc;
  public static int cursorSize = 5;
  public static Player player = new Player();
  /**
   * A unit vector: 16384 is 1.0 in 14-bit fixed point, so this aims along +x.
   */
  public static int[] aimDirection = {16384, 0};
  public static int aimTime;
  public static boolean traceDirty = true;
  public static boolean traceHit;
  public static Body hitBody;
  public static int hitX;
  public static int hitY;
  public static int aimX;
  public static int aimY;
  public static int leadX;
  public static int leadY;

  /**
   * Caches indexed by resource id, so ids must lie in 0..255.
   */
  private static byte[][] data = new byte[256][];
  private static Image[] images = new Image[256];
  /**
   * Holds at most 16 pending ids.
   */
  private static int[] queue = new int[16];
  private static int queued;
  private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /** Loads the texts and the colour scheme, then builds the screen from the layout resource. */
  public Game() {
    setFullScreenMode(true);
    // 128 x 116 is the screen size that every clip and fill below assumes.
    buffer = Image.createImage(128, 116);
    bufferGraphics = buffer.getGraphics();
    texts = lines(read(TEXTS));
    Sprite.loadColorScheme(schemeIds[stage]);
    String[] layout = lines(read(LAYOUT));
    Vector bodies = new Vector();
    for (int i = 0; i < layout.length; i++) {
      // Blank lines and lines starting with '#' are skipped.
      if (layout[i].length() == 0 || layout[i].charAt(0) == '#') {
        continue;
      }
      // type x y frame sequence next priority layer pinned active flags data image palette
      // transforms ball; data -1 is a sprite with no definition, ball -1 one with no body.
      int[] v = new int[16];
      int p = 0;
      // Exactly 16 fields split by single spaces, the last running to the end of the line. lines()
      // keeps any '\r', so the layout needs plain '\n' endings for parseInt.
      for (int j = 0; j < 16; j++) {
        int q = layout[i].indexOf(' ', p);
        v[j] = Integer.parseInt(layout[i].substring(p, q < 0 ? layout[i].length() : q));
        p = q + 1;
      }
      Sprite sprite = v[11] == -1 ? new Sprite() : new Sprite(v[11], v[12], v[13], 0, true, v[14]);
      sprite.set(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8] != 0);
      sprite.active = v[9] != 0;
      sprite.flags = (byte) v[10];
      sprite.addToLayer();
      if (v[15] != -1) {
        Body body = new Body();
        body.sprite = sprite;
        body.colorIndex = v[15];
        bodies.addElement(body);
        // The player's ball is the cue ball, colour 0.
        if (v[15] == 0) {
          player.body = body;
          player.sprite = sprite;
        }
      }
    }
    // Body order follows layout order, which decides the mover trace picks.
    Body.bodies = new Body[bodies.size()];
    bodies.copyInto(Body.bodies);
  }

  /** Each tick: the update pass, then the draw pass into the buffer, then the buffer is shown. */
  public void run() {
    while (true) {
      // Keys come on another thread: a tick and a key do not interleave.
      synchronized (this) {
        tick++;
        // Null graphics means the update pass; false takes unpinned sprites, true pinned ones.
        Sprite.drawLayers(null, false);
        Sprite.drawLayers(null, true);
        // Only a full redraw clears the screen; otherwise only what the passes redraw changes.
        if (fullRedraw) {
          bufferGraphics.setClip(0, 0, 128, 116);
          bufferGraphics.setColor(0);
          bufferGraphics.fillRect(0, 0, 128, 116);
          Sprite.drawScreenFrame();
        }
        Sprite.drawLayers(bufferGraphics, false);
        Sprite.drawLayers(bufferGraphics, true);
        // Cleared only after the pinned pass has seen it.
        fullRedraw = false;
      }
      // Kept outside the lock: serviceRepaints waits on the event thread, which may be waiting in
      // keyPressed for this lock.
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(80);
      } catch (InterruptedException e) {
        // An interrupt ends the loop for good.
        return;
      }
    }
  }

  protected void paint(Graphics g) {
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /** Left and right turn the aim a step, up and down change the power. */
  protected synchronized void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    if (action == LEFT || action == RIGHT) {
      // angle takes y first. Going through angle snaps the aim to the nearest of 256 directions;
      // LEFT adds a step, counter-clockwise with y up.
      int a = angle(aimDirection[1], aimDirection[0]) + (action == LEFT ? 1 : -1);
      setVector(aimDirection, cos(a), sin(a));
      traceDirty = true;
    } else if (action == UP || action == DOWN) {
      // Clamped to 0..16384, which gives 17 levels.
      progress = Math.max(0, Math.min(16384, progress + (action == UP ? 1024 : -1024)));
    }
    // Any key, even one not handled, forces a full redraw.
    fullRedraw = true;
  }

  public static void queueResource(int i) {
    // Only loaded data is checked: an id queued twice before loading is read twice.
    if (data[i] == null) {
      queue[queued++] = i;
    }
  }

  /** Loads up to i queued resources; -1 loads all of them. */
  public static void loadQueued(int i) {
    // Pops the newest id first. i = -1 never reaches 0, so the loop runs until the queue is empty.
    for (; queued > 0 && i != 0; i--) {
      int id = queue[--queued];
      data[id] = read(id);
    }
  }

  public static byte[] getData(int i) {
    return data[i];
  }

  public static void releaseData(int i) {
    data[i] = null;
  }

  public static Image getImage(int i) {
    if (images[i] == null) {
      // Queued data is used if it has been loaded; the image stays cached after releaseData.
      byte[] bytes = data[i] != null ? data[i] : read(i);
      images[i] = Image.createImage(bytes, 0, bytes.length);
    }
    return images[i];
  }

  /** Reads resource i, shipped in the jar as a file named by its id. */
  private static byte[] read(int i) {
    try {
      // A missing resource gives a null stream here.
      InputStream in = Game.class.getResourceAsStream("/" + i);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b = in.read(); b != -1; b = in.read()) {
        out.write(b);
      }
      in.close();
      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  private static String[] lines(byte[] bytes) {
    Vector v = new Vector();
    // Decoded in the platform's default encoding.
    String s = new String(bytes);
    // A final '\n' adds no empty last line; empty lines in between are kept.
    for (int p = 0; p < s.length(); ) {
      int q = s.indexOf('\n', p);
      q = q < 0 ? s.length() : q;
      v.addElement(s.substring(p, q));
      p = q + 1;
    }
    String[] array = new String[v.size()];
    v.copyInto(array);
    return array;
  }

  /** Puts the palette's RGB triples into the PNG's PLTE chunk, in place. */
  public static void applyPalette(byte[] png, byte[] palette) {
    int p = findChunk(png, 0x504c5445);
    // p + 8 skips the chunk's length and type. Copies as many bytes as PLTE holds, so palette must
    // be at least that long.
    System.arraycopy(palette, 0, png, p + 8, readInt(png, p));
    // Any change to the chunk data must be followed by a new CRC.
    writeCrc(png, p);
  }

  /**
   * Mirrors (1) or flips (2) an 8-bit PNG, in place. Its IDAT holds one zlib stored block, so the
   * rows, each a filter byte and one byte a pixel, stand in it as they are.
   */
  public static void transformImageData(byte[] png, int t) {
    // IHDR width and height sit after the 8-byte signature and the IHDR length and type.
    int w = readInt(png, 16);
    int h = readInt(png, 20);
    int p = findChunk(png, 0x49444154);
    // Skips the chunk's length and type, the 2-byte zlib header and the 5-byte stored block
    // header.
    int d = p + 8 + 2 + 5;
    // One filter byte plus w pixel bytes a row: a 4 x 2 image gives 10 bytes.
    int size = (w + 1) * h;
    for (int i = 0; i < size; i++) {
      int x = i % (w + 1);
      int y = i / (w + 1);
      // Mirror: with w 4, x 1 pairs with 4 and 2 with 3. Any t other than 1 flips, pairing row y
      // with row h-1-y.
      int j = t == 1 ? y * (w + 1) + w + 1 - x : (h - 1 - y) * (w + 1) + x;
      // x > 0 keeps filter bytes in place; i < j swaps each pair only once.
      if (x > 0 && i < j) {
        byte b = png[d + i];
        png[d + i] = png[d + j];
        png[d + j] = b;
      }
    }
    // Adler-32 of the stored bytes, written right after them.
    int a = 1;
    int b = 0;
    for (int i = 0; i < size; i++) {
      a = (a + (png[d + i] & 0xff)) % 65521;
      b = (b + a) % 65521;
    }
    writeInt(png, d + size, b << 16 | a);
    writeCrc(png, p);
  }

  /**
   * Starts after the 8-byte signature. A chunk takes 12 bytes (length, type, CRC) plus its data,
   * and the sought type must be present.
   */
  private static int findChunk(byte[] png, int type) {
    int p = 8;
    while (readInt(png, p + 4) != type) {
      p += 12 + readInt(png, p);
    }
    return p;
  }

  /** Mends the CRC of the chunk at p. */
  private static void writeCrc(byte[] png, int p) {
    // The CRC-32 covers the type and the data but not the length.
    int end = p + 8 + readInt(png, p);
    int c = -1;
    for (int i = p + 4; i < end; i++) {
      c ^= png[i] & 0xff;
      for (int k = 0; k < 8; k++) {
        // -(c & 1) is all ones when the low bit is set, applying the polynomial only then.
        c = (c >>> 1) ^ (0xedb88320 & -(c & 1));
      }
    }
    writeInt(png, end, ~c);
  }

  public static int readInt(byte[] bytes, int offset) {
    // & 0xff stops the sign extension of bytes.
    return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
        | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
  }

  private static void writeInt(byte[] bytes, int offset, int value) {
    bytes[offset] = (byte) (value >> 24);
    bytes[offset + 1] = (byte) (value >> 16);
    bytes[offset + 2] = (byte) (value >> 8);
    bytes[offset + 3] = (byte) value;
  }

  /** Draws s in the current colour, centred on x. */
  public static void drawString(Graphics g, String s, int x, int y, int i) {
    g.setFont(font);
    g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
  }

  public static void drawText(Graphics g, String s, int x, int y, int i) {
    // The clip is reset because drawModule leaves it narrowed to a module.
    g.setClip(0, 0, 128, 116);
    drawLeft(g, s, x, y, 0xffffff);
  }

  public static void drawHighlightedText(Graphics g, String s, int x, int y, int i) {
    g.setClip(0, 0, 128, 116);
    g.setColor(0xffcc00);
    g.fillRect(x - 1, y, font.stringWidth(s) + 2, font.getHeight());
    drawLeft(g, s, x, y, 0);
  }

  private static void drawLeft(Graphics g, String s, int x, int y, int rgb) {
    g.setColor(rgb);
    g.setFont(font);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Draws s a line at a time, broken between words at the right edge of the screen. */
  public static void drawWrappedText(Graphics g, String s, int x, int y, int i, int j, int k) {
    // Each pass draws one line and moves y down one font height.
    for (int p = 0; p < s.length(); y += font.getHeight()) {
      int q = s.length();
      // Backs up to the previous space while the line is too wide. A single word wider than the
      // screen is drawn whole.
      while (font.substringWidth(s, p, q - p) > 128 - x && s.lastIndexOf(' ', q - 1) > p) {
        q = s.lastIndexOf(' ', q - 1);
      }
      if (j == 1) {
        drawHighlightedText(g, s.substring(p, q), x, y, i);
      } else {
        drawText(g, s.substring(p, q), x, y, i);
      }
      // + 1 skips the space that ended the line.
      p = q + 1;
    }
  }

  /** A box of the given width with text i centred in it. */
  public static void drawLabel(Graphics g, int x, int y, int width, int i, int j) {
    g.setClip(0, 0, 128, 116);
    g.setColor(0x333399);
    g.fillRect(x, y, width, font.getHeight());
    g.setColor(0xffffff);
    drawString(g, texts[i], x + width / 2, y, 0);
  }

  /** A pale box of the given width with text i, pointing down at y. */
  public static void drawTooltip(Graphics g, int x, int y, int width, int i, int j, int k) {
    int h = font.getHeight();
    g.setClip(0, 0, 128, 116);
    g.setColor(0xffffcc);
    // The box sits 4 pixels above y, and the triangle points down to x + 4, y.
    g.fillRect(x, y - h - 4, width, h);
    g.fillTriangle(x + 4, y - 5, x + 10, y - 5, x + 4, y);
    g.setColor(0);
    drawString(g, texts[i], x + width / 2, y - h - 4, 0);
  }

  public static void drawOverlay(Graphics g, int x, int y) {
    g.setColor(0x222222);
    g.fillRect(x, y, 30, 12);
    g.setColor(0xffffff);
    g.drawRect(x, y, 30, 12);
  }

  /** Status text i in the bottom band. */
  public static void drawStatus(Graphics g, int i) {
    g.setClip(0, 0, 128, 116);
    g.setColor(0xffffff);
    // 64 centres text on the 128-wide screen; 105 is the top of the bottom band.
    drawString(g, texts[i], 64, 105, 0);
  }

  /** Scales each channel of rgb by level / 255. */
  public static int fadeColor(int rgb, int level) {
    // Level 255 keeps rgb and 0 gives black; channel 0xff at level 128 gives 0x80.
    return ((rgb >> 16 & 0xff) * level / 255) << 16 | ((rgb >> 8 & 0xff) * level / 255) << 8
        | (rgb & 0xff) * level / 255;
  }

  public static int sin(int a) {
    // 128 steps make pi. The result is scaled by 16384 and truncated toward zero: sin(64) is
    // 16384.
    return (int) (Math.sin(a * Math.PI / 128) * 16384);
  }

  public static int cos(int a) {
    // A quarter turn is 64 steps.
    return sin(a + 64);
  }

  /** The angle 0..255 of the direction x, y: the one whose unit vector lies closest to it. */
  public static int angle(int y, int x) {
    // Tests all 256 directions. Ties keep the lower angle, and a zero vector gives 0.
    int best = 0;
    long most = (long) x * cos(0);
    for (int a = 1; a < 256; a++) {
      long dot = (long) x * cos(a) + (long) y * sin(a);
      if (dot > most) {
        best = a;
        most = dot;
      }
    }
    return best;
  }

  public static void setVector(int[] v, int x, int y) {
    v[0] = x;
    v[1] = y;
  }

  /** Gives the body its shot along aimDirection, a pixel a step, with power. */
  public static void updateBody(Body body, boolean preview) {
    setVector(body.velocity, aimDirection[0], aimDirection[1]);
    // + 1 gives even power 0 a first step before trace stops the ball.
    body.power = progress + 1;
  }
}
