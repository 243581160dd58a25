/*
 * Checks Sprite's loading of frames from a definition, an image and a palette, its stepping
 * through a sequence frame by frame, and its colour schemes and cue drawing, each judged by pixels
 * read back through Host.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Loading sprites from their resources, animating them, and the colour schemes. */
public class SpriteTest {

  /** Test image 250 is 4x2: its top-left pixel has palette entry 3 (red in palette 12). */
  @Test
  public void loadsFramesWithPaletteAndTransforms() {
    Host.start(null);
    // Flags 1 | 2 give four frames, plain, mirrored, flipped and both, so the red pixel at 0, 0 of
    // the 4x2 image stands at 3, 0, then 0, 1, then 3, 1.
    Sprite sprite = new Sprite(40, 250, 12, 0, true, 1 | 2);
    assertEquals(91, sprite.type);
    assertEquals(0xcc0000, Host.rgb(sprite.getFrame(0), 0, 0));
    assertEquals(0xffffff, Host.rgb(sprite.getFrame(0), 0, 1));
    assertEquals(0xcc0000, Host.rgb(sprite.getFrame(1), 3, 0));
    assertEquals(0xcc0000, Host.rgb(sprite.getFrame(2), 0, 1));
    assertEquals(0xcc0000, Host.rgb(sprite.getFrame(3), 3, 1));
    assertEquals(0xffcc00, Host.rgb(sprite.getFrame(3), 0, 0));
    // No bytes stay in Game's data table after construction, so queueResource accepts all three
    // ids again below.
    assertNull(Game.getData(40));
    assertNull(Game.getData(250));
    assertNull(Game.getData(12));

    Game.queueResource(40);
    Game.queueResource(250);
    Game.queueResource(12);
    // -1 never counts down to 0, so loadQueued empties the whole queue of three.
    Game.loadQueued(-1);
    sprite = new Sprite();
    sprite.loadFrame(40, 250, 12, 0, false, true);
    assertEquals(1, sprite.frames.length);
    assertEquals(0xcc0000, Host.rgb(sprite.getFrame(0), 3, 0));
    Game.releaseData(250);

    // Straight from getImage: the image keeps its own grey palette.
    sprite = new Sprite(40, 250);
    assertEquals(1, sprite.frames.length);
    assertEquals(0x777777, Host.rgb(sprite.getFrame(0), 0, 0));

    // Flag 48: one frame of the image as it is, the palette left unused.
    sprite = new Sprite(40, 250, 12, 0, true, 48);
    assertEquals(1, sprite.frames.length);
    assertEquals(0x777777, Host.rgb(sprite.getFrame(0), 0, 0));
  }

  /** Definition 73's only sequence: frames 0, 1, 2 with delays 4, 6, 8. */
  @Test
  public void advanceWalksTheSequenceWithItsDelays() {
    Sprite sprite = new Sprite(30, -1);
    sprite.setSequence(0);
    int[] frames = new int[16];
    for (int i = 0; i < 16; i++) {
      // Frame 1 holds for 6 advances and frame 2 for 8, their delays, before the sequence wraps to
      // frame 0.
      sprite.advance();
      frames[i] = sprite.frame;
    }
    assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0}, frames);

    sprite.frame = 2;
    assertTrue(sprite.isLastFrame());
    sprite.active = false;
    // Inactive on its last frame, the sprite stays at frame 2 through nine advances.
    for (int i = 0; i < 9; i++) {
      sprite.advance();
    }
    assertEquals(2, sprite.frame);

    sprite.nextSequence = 0;
    // A pending nextSequence is taken on the next advance, restarting at frame 0 and resetting
    // nextSequence to -1.
    sprite.advance();
    assertEquals(0, sprite.frame);
    assertEquals(-1, sprite.nextSequence);
    assertFalse(sprite.isLastFrame());
    sprite.setSequence(0);
    assertTrue(sprite.active);
  }

  @Test
  public void colourSchemesComeFromResource33() {
    Host.start(null);
    // Scheme 1 fills entry 1 of both colour tables from resource 33.
    Sprite.loadColorScheme(1);
    assertArrayEquals(new int[] {1, 0xffff00, 0x32, 0xcccccc, 1, 0xffff00, 0x14, 0x000066, 1,
        0xffff00}, Sprite.altColorTable[1]);
    assertArrayEquals(new int[] {1, 0x333333, 0x32, 0x999999, 1, 0x333333, 0x14, 0x000033, 1,
        0x333333}, Sprite.colorTable[1]);
    byte[] data = Game.colorData;
    Sprite.loadColorScheme(0);
    // Loading another scheme keeps the same colorData array rather than reading the resource
    // again.
    assertSame(data, Game.colorData);

    // The cue, at angle 0, points left from where it stands.
    Image image = Host.image(0);
    Game.stage = 0;
    // At angle 0 the cue is drawn leftwards from 64, 50: its colour shows at x 30 and nothing at
    // 90.
    new Sprite().drawCue(0, 64, 50, image.getGraphics());
    assertEquals(0x996633, Host.rgb(image, 30, 50));
    assertEquals(0, Host.rgb(image, 90, 50));
  }
}
