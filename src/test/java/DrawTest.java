/*
 * Checks Sprite's layer lists and its two passes over them: sprites kept in priority order in
 * Sprite.layers, an update pass (null Graphics) that advances them, a draw pass into an image, and
 * what each sprite type paints. Layers and texts are static, so each test starts from empty layers
 * and fixed texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The layer lists, the update and draw passes, and the element each type draws. */
public class DrawTest {

  @Before
  public void clearLayers() {
    Sprite.layers = new Sprite[3];
    Game.texts = new String[] {"Hi", "aaaa bbbb cccc"};
  }

  private static Sprite sprite(int type, int x, int y, int priority, boolean pinned) {
    Sprite sprite = new Sprite();
    // Arguments in the order of Game's layout lines: type, x, y, frame, sequence, next sequence,
    // priority, layer 0, pinned.
    sprite.set(type, x, y, 0, 0, -1, priority, 0, pinned);
    return sprite;
  }

  @Test
  public void layersStayInPriorityOrder() {
    Sprite a = sprite(41, 0, 0, 2, false);
    Sprite b = sprite(41, 0, 0, 1, false);
    Sprite c = sprite(41, 0, 0, 2, false);
    a.addToLayer();
    b.addToLayer();
    c.addToLayer();
    // Adding a sprite already in a layer leaves one entry: the pops in assertOrder end with the
    // layer empty.
    a.addToLayer();
    assertTrue(c.isInLayer());
    // After a moves to priority 0, detaching c gives 0; detaching it again gives -1 and isInLayer
    // turns false.
    a.setPriority(0);
    assertEquals(0, c.detach());
    assertEquals(-1, c.detach());
    assertFalse(c.isInLayer());
    c.addToLayer();
    // Lower priority numbers come first: a at 0, b at 1, c at 2.
    assertOrder(a, b, c);
  }

  @Test
  public void newestOfEqualPriorityComesFirst() {
    Sprite a = sprite(41, 0, 0, 1, false);
    Sprite b = sprite(41, 0, 0, 2, false);
    Sprite c = sprite(41, 0, 0, 2, false);
    a.addToLayer();
    b.addToLayer();
    c.addToLayer();
    // c, added after b at the same priority 2, goes ahead of it, and a at 1 heads both.
    assertOrder(a, c, b);
  }

  /** Layer 0 holds these sprites in this order: popping its head gives each in turn. */
  private static void assertOrder(Sprite... order) {
    for (int i = 0; i < order.length; i++) {
      assertEquals(order[i], Sprite.layers[0]);
      Sprite.removeFromLayer(Sprite.layers[0]);
    }
    assertEquals(null, Sprite.layers[0]);
  }

  /** Bands (type 41) show which sprites a pass draws. */
  @Test
  public void passesUpdateAndDrawTheirOwnKind() {
    Sprite moving = new Sprite(30, -1);
    moving.addToLayer();
    Sprite still = new Sprite(30, -1);
    still.pinned = true;
    still.addToLayer();
    Sprite bar = sprite(27, 0, 0, 0, false);
    bar.addToLayer();
    Game.progress = 8192;
    // The update pass with false advances only the unpinned sprite and the one with true only the
    // pinned one; type 27 takes frame 35 here, with progress at 8192.
    Sprite.drawLayers(null, false);
    assertEquals(1, moving.frame);
    assertEquals(0, still.frame);
    assertEquals(35, bar.frame);
    Sprite.drawLayers(null, true);
    assertEquals(1, still.frame);
    Sprite.layers = new Sprite[3];

    Sprite unpinned = sprite(41, 0, 10, 0, false);
    Sprite dirty = sprite(41, 0, 30, 0, true);
    Sprite clean = sprite(41, 0, 50, 0, true);
    unpinned.addToLayer();
    dirty.addToLayer();
    clean.addToLayer();
    // Of the two pinned bands, only the one still marked dirty is drawn while fullRedraw is off.
    clean.dirty = false;
    Image image = Host.image(0);
    Game.fullRedraw = false;
    Sprite.drawLayers(image.getGraphics(), false);
    // The false draw pass paints only the unpinned band at y 10; the pinned band at 30 waits for
    // the true pass, which then clears its dirty mark.
    assertEquals(0x444466, Host.rgb(image, 5, 10));
    assertEquals(0, Host.rgb(image, 5, 30));
    Sprite.drawLayers(image.getGraphics(), true);
    assertEquals(0x444466, Host.rgb(image, 5, 30));
    assertEquals(0, Host.rgb(image, 5, 50));
    assertFalse(dirty.dirty);
    Game.fullRedraw = true;
    // With fullRedraw set, the true pass draws the clean band at y 50 as well.
    Sprite.drawLayers(image.getGraphics(), true);
    assertEquals(0x444466, Host.rgb(image, 5, 50));
  }

  /**
   * One row an element: type, x, y, frame, sequence, nextSequence, active, the i it is drawn
   * with, then a rectangle (x, y, w, h) and the colour that must stand in it.
   */
  private static final int[][] ELEMENTS = {
    {16, 3, 20, 0, 0, -1, 1, 0, 10, 30, 1, 1, 0x336699},
    {16, 3, 20, 0, 0, -1, 1, 0, 95, 30, 1, 1, 0xd0d0d0},
    {27, 10, 50, 0, 0, -1, 1, 30, 20, 52, 1, 1, 0xcc0000},
    {27, 10, 50, 0, 0, -1, 1, 30, 45, 52, 1, 1, 0x123456},
    {39, 10, 50, 0, 0, -1, 1, 0, 10, 50, 20, 14, 0xffffff},
    {39, 10, 50, 0, 0, 1, 1, 0, 10, 50, 20, 14, 0xffcc00},
    {41, 0, 50, 0, 0, -1, 1, 0, 64, 50, 1, 1, 0x444466},
    {43, 20, 50, 0, 0, -1, 1, 0, 25, 55, 1, 1, 0x222222},
    {55, 40, 50, 0, 0, -1, 1, 0, 2, 51, 1, 1, 0x333399},
    {55, 40, 50, 30, 0, -1, 0, 0, 41, 40, 1, 1, 0xffffcc},
    {60, 40, 50, 30, 0, -1, 1, 0, 41, 51, 1, 1, 0x333399},
    {60, 40, 50, 30, 0, -1, 1, 0, 72, 51, 1, 1, 0x123456},
    {61, 40, 50, 7, 0, -1, 1, 0, 40, 50, 13, 13, 0xff0000},
    {61, 40, 50, 3, 0, -1, 0, 0, 40, 50, 13, 13, 0xcc0000},
    {77, 100, 60, 0, 0, -1, 1, 3, 43, 45, 1, 1, 0xffffff},
    {77, 100, 60, 0, 0, -1, 1, 0, 43, 45, 1, 1, 0x123456},
    {77, 100, 60, 0, 2, -1, 1, 0, 40, 39, 1, 1, 0x888888},
    {78, 0, 0, 0, 0, -1, 1, 0, 64, 10, 1, 1, 0},
    {79, 80, 50, 0, 1, -1, 1, 0, 80, 64, 48, 14, 0xffffff},
    {81, 40, 50, 1, 0, 0xff00ff, 1, 0, 41, 51, 1, 1, 0xff00ff},
    {81, 40, 50, 1, 0, 0xff00ff, 1, 0, 44, 53, 1, 1, 0xffffff},
    {82, 0, 0, 0, 0, -1, 1, 0, 10, 25, 1, 1, 0x663300},
    {82, 0, 0, 0, 0, -1, 1, 0, 10, 40, 1, 1, 0x123456},
    {89, 0, 0, 0, 0, -1, 1, 0, 0, 105, 128, 11, 0xffffff},
    {90, 40, 50, 0, 0, -1, 0, 0, 24, 50, 4, 8, 0x333399},
    {200, 0, 0, 0, 0, -1, 1, 0, 64, 110, 1, 1, 0},
    {201, 108, 96, 0, 0, -1, 1, 0, 117, 100, 1, 1, 0xffffff},
    {-1, 40, 50, 0, 0, -1, 1, 0, 0, 0, 128, 116, 0x123456},
  };

  @Test
  public void eachTypeDrawsItsElementWhereItStands() {
    for (int i = 0; i < ELEMENTS.length; i++) {
      int[] e = ELEMENTS[i];
      Image image = Host.image(0x123456);
      Sprite sprite = new Sprite();
      // The row's i goes to draw rather than set; the remaining set arguments are priority 0,
      // layer 0 and unpinned.
      sprite.set(e[0], e[1], e[2], e[3], e[4], e[5], 0, 0, false);
      sprite.active = e[6] != 0;
      sprite.draw(e[7], image.getGraphics());
      // A row passes when at least one pixel of its rectangle has its colour, so rows that name
      // the background 0x123456 check that the element leaves part of that rectangle unpainted.
      assertTrue("row " + i + " " + Integer.toHexString(Host.rgb(image, e[8], e[9])), Host.count(image, e[8], e[9], e[10], e[11], e[12]) > 0);
    }
  }

  /** Parts of type 91 (frame 0: module 0, then module 1 eight pixels right), and the wipe. */
  @Test
  public void partsFollowFlagsAndTheWipeWidens() {
    // Started here because the sprite's constructor loads images before any Host.image call would
    // start the host.
    Host.start(null);
    Sprite sprite = new Sprite(40, 41, 12, 0, true, 1 | 2);
    sprite.set(-99, 40, 50, 0, 0, -1, 0, 0, false);
    // Rows are sequence, flags, x, y, colour. At 40, 50, module 0 shows at x 41 and module 1 at
    // 49; flag 1 mirrors them to 37 and 29, 8 pixels left instead of right; flag 2 moves module 0
    // from y 51 to 45; sequence 2 puts module 1 where module 0 stood.
    int[][] cases = {{0, 0, 41, 51, 0xcc66cc}, {0, 0, 49, 51, 0x66cc66}, {2, 0, 41, 51, 0x66cc66},
        {0, 1, 37, 51, 0xcc66cc}, {0, 1, 29, 51, 0x66cc66}, {0, 2, 41, 45, 0xcc66cc}};
    for (int i = 0; i < cases.length; i++) {
      Image image = Host.image(0);
      sprite.sequence = cases[i][0];
      sprite.flags = (byte) cases[i][1];
      sprite.draw(5, image.getGraphics());
      assertEquals("case " + i, cases[i][4], Host.rgb(image, cases[i][2], cases[i][3]));
    }

    Sprite wipe = new Sprite(30, -1);
    Image image = Host.image(0);
    Graphics g = image.getGraphics();
    wipe.draw(0, g);
    // With i 0 the wipe covers x 120 but not 100; with i 2, on the same image, it reaches x 10.
    assertEquals(0xafafaf, Host.rgb(image, 120, 20));
    assertEquals(0, Host.rgb(image, 100, 20));
    wipe.draw(2, g);
    assertEquals(0xafafaf, Host.rgb(image, 10, 20));
  }
}
