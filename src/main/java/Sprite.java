/*
 * Represents one screen element: its position, its animation state (sequence, frame and timing)
 * and the frame images built from loaded resource bytes, which can be palette-swapped and
 * transformed into up to four slots. Sprites are linked into three lists held in the static layers
 * array, and insertIntoLayer keeps each list in ascending priority. drawLayers walks these lists
 * in a fixed order. Given no Graphics, it advances animations; given one, it calls draw, which
 * picks a routine by type (cue, aim line, counter, text, bars, panel) or falls back to drawParts
 * to build the frame from SpriteData modules. Pinned sprites are handled in their own pass and are
 * drawn only when dirty or on a full redraw. Colour schemes read from resource 33 are cached in
 * the two static colour tables, which drawCue reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

  /**
   * Indexed by colour scheme id, 0 to 9. Each row stays null until loadColorScheme fills it with
   * ten ints, part of them read from the colour resource.
   */
  public static int[][] colorTable = new int[10][];
  /**
   * Same layout as colorTable, but each row takes the other value of every read pair; drawCue
   * reads slot 3 of it.
   */
  public static int[][] altColorTable = new int[10][];
  public static int maxAlpha = 0xff;
  /**
   * Heads of three singly linked lists joined through next. drawLayers walks them from index 0 to
   * 2, and each list runs from low to high priority, so later entries paint over earlier ones.
   */
  public static Sprite[] layers = new Sprite[3];
  public int posX;
  public int posY;
  /**
   * Chooses the branch in draw and whether drawLayers animates the sprite. loadFrames sets it to
   * the definition's index, and -1 draws nothing.
   */
  public int type;
  /**
   * Position within the current sequence. Several draw types reuse it as a plain value instead,
   * such as the counter's number or ball colour and the text routines' extra argument.
   */
  public short frame;
  /**
   * Row of the definition's sequences table; for the text types it indexes Game.texts instead.
   */
  public int sequence;
  /**
   * -1 means no switch is pending, and advance applies any other value on its next tick. drawTab
   * uses it as a fill colour, and drawText treats 1 as the highlight switch.
   */
  public int nextSequence = -1;
  /**
   * Sort key within the layer list. Change it through setPriority so the list is re-sorted; set
   * alone does not move the sprite.
   */
  public int priority;
  /**
   * List used by addToLayer and isInLayer; removeFromLayer ignores it and searches all three
   * lists.
   */
  public int layer;
  public SpriteData definition;
  /**
   * Bit 1 mirrors the frame horizontally and bit 2 vertically in drawParts.
   */
  public byte flags;
  /**
   * Slot index is the transform combination that loadFrames built; slots whose bit was not
   * requested stay null.
   */
  public Image[] frames;
  /**
   * Counts ticks since the last frame step and is compared against frameDelay in advance.
   */
  public byte frameTimer;
  public byte frameDelay = 1;
  /**
   * While set, the animation loops; when cleared, it holds on the last frame. Several draw
   * routines also switch their look on it.
   */
  public boolean active = true;
  /**
   * A pinned sprite is handled only by the pinned pass of drawLayers, not by the ordinary one.
   */
  public boolean pinned;
  /**
   * Set when a pinned sprite is inserted and by drawCounter while it animates; drawLayers clears
   * it when drawing the sprite.
   */
  public boolean dirty;
  /**
   * Successor in the same layer list; it is null at the tail and after removal.
   */
  private Sprite next;

  public Sprite() {
  }

  /**
   * Loads with no palette and no transforms, and releases the raw data afterwards.
   */
  public Sprite(int dataId, int imageId) {
    loadFrames(dataId, imageId, -1, 0, true, 0);
  }

  public Sprite(int dataId, int imageId, int paletteId, int l, boolean release, int transforms) {
    loadFrames(dataId, imageId, paletteId, l, release, transforms);
  }

  /**
   * The value -99 leaves type, frame, sequence, nextSequence, priority or layer unchanged, while
   * x, y and pinned are written on every call. For example, set(-99, 10, 20, -99, 3, -99, -99,
   * -99, false) moves the sprite to (10, 20), selects sequence 3 and unpins it. Type and frame are
   * cut to 16 bits.
   */
  public final void set(int type, int x, int y, int frame, int sequence, int nextSequence,
      int priority, int layer, boolean pinned) {
    if (type != -99) {
      this.type = (short) type;
    }
    posX = x;
    posY = y;
    if (frame != -99) {
      this.frame = (short) frame;
    }
    if (sequence != -99) {
      this.sequence = sequence;
    }
    if (nextSequence != -99) {
      this.nextSequence = nextSequence;
    }
    if (priority != -99) {
      this.priority = priority;
    }
    if (layer != -99) {
      this.layer = layer;
    }
    this.pinned = pinned;
  }

  /**
   * Queues up to three resources (dataId, imageId, paletteId), loads them together, then builds
   * frames from them; -1 skips a resource, but dataId is always read.
   */
  public final void loadFrames(int dataId, int imageId, int paletteId, int l, boolean release,
      int transforms) {
    // All resources are queued before the single loadQueued call, and getData is only read after
    // that call.
    if (dataId != -1) {
      Game.queueResource(dataId);
    }
    if (imageId != -1) {
      Game.queueResource(imageId);
    }
    if (paletteId != -1) {
      Game.queueResource(paletteId);
    }
    Game.loadQueued(-1);
    // type takes the index stored in the data, which draw and drawLayers then use to pick a
    // branch; a later set call can override it.
    definition = SpriteData.load(Game.getData(dataId));
    type = definition.index;
    if (imageId != -1) {
      // Each set bit of transforms adds a transformed copy of the same bytes: bit 1 gives slot 1,
      // bit 2 gives slot 2, both bits or bit 8 give slot 3.
      if (transforms != 0 && transforms != 48) {
        byte[] png = Game.getData(imageId);
        if (paletteId != -1) {
          Game.applyPalette(png, Game.getData(paletteId));
        }
        // Four slots are made whatever the bits; a slot whose bit is clear stays null, so getFrame
        // on it returns null.
        frames = new Image[4];
        frames[0] = Image.createImage(png, 0, png.length);
        if ((transforms & 1) != 0) {
          // The transforms change png in place, so each later copy starts from the bytes left
          // by the one before.
          Game.transformImageData(png, 1);
          frames[1] = Image.createImage(png, 0, png.length);
        }
        if ((transforms & 2) != 0) {
          if ((transforms & 1) != 0) {
            Game.transformImageData(png, 1);
          }
          Game.transformImageData(png, 2);
          frames[2] = Image.createImage(png, 0, png.length);
        }
        // Traced for transforms 3: slot 1 gets T1, slot 2 gets T1 then T2, and slot 3 one more T1,
        // so its bytes went through T1, T1, T2, T1. For 8 alone, slot 3 gets T1 then T2; for 9, T1
        // then T2; for 10, T2 then T1.
        if ((transforms & 3) == 3 || (transforms & 8) != 0) {
          if ((transforms & 2) != 0) {
            Game.transformImageData(png, 1);
          } else if ((transforms & 1) != 0) {
            Game.transformImageData(png, 2);
          } else {
            Game.transformImageData(png, 1);
            Game.transformImageData(png, 2);
          }
          frames[3] = Image.createImage(png, 0, png.length);
        }
      } else if (transforms == 48) {
        // Transforms 48 uses the raw image bytes and ignores any paletteId.
        byte[] png = Game.getData(imageId);
        frames = new Image[1];
        frames[0] = Image.createImage(png, 0, png.length);
      } else if (paletteId != -1) {
        // With no transforms but a palette, the palette data is applied to the bytes before the
        // single image is built.
        byte[] png = Game.getData(imageId);
        Game.applyPalette(png, Game.getData(paletteId));
        frames = new Image[1];
        frames[0] = Image.createImage(png, 0, png.length);
      } else {
        // With neither transforms nor palette, the image comes ready-made from Game.getImage
        // instead of from raw bytes.
        frames = new Image[1];
        frames[0] = Game.getImage(imageId);
      }
    }
    // When release is set the raw data is released, palette and image first and sprite data last,
    // and the queue is run again.
    if (release) {
      if (paletteId != -1) {
        Game.releaseData(paletteId);
      }
      if (imageId != -1) {
        Game.releaseData(imageId);
      }
      if (dataId != -1) {
        Game.releaseData(dataId);
      }
      Game.loadQueued(-1);
    }
  }

  /**
   * Builds a single frame, mirrored by transform 1 when mirror is set. Unlike loadFrames it never
   * calls loadQueued, so the resources must already be loaded.
   */
  public final void loadFrame(int dataId, int imageId, int paletteId, int l, boolean flag,
      boolean mirror) {
    if (dataId != -1) {
      Game.queueResource(dataId);
    }
    if (imageId != -1) {
      Game.queueResource(imageId);
    }
    if (paletteId != -1) {
      Game.queueResource(paletteId);
    }
    // Unlike in loadFrames, imageId is read here unconditionally, so -1 does not skip the image.
    definition = SpriteData.load(Game.getData(dataId));
    type = definition.index;
    byte[] png = Game.getData(imageId);
    if (paletteId != -1) {
      Game.applyPalette(png, Game.getData(paletteId));
    }
    // An existing frames array is kept, so a four-slot sprite from loadFrames keeps slots 1 to 3
    // and only slot 0 is replaced.
    if (frames == null) {
      frames = new Image[1];
    }
    if (mirror) {
      Game.transformImageData(png, 1);
    }
    frames[0] = Image.createImage(png, 0, png.length);
  }

  /**
   * drawLayers calls this once per update pass. A pending nextSequence wins and restarts that
   * sequence at frame 0, whatever the timer says. Otherwise the frame steps when the timer reaches
   * frameDelay: with 4 frames, stepping from frame 3 gives 0 if active, or stays at 3 if not. The
   * delay for the next step is then read again for the new frame.
   */
  public final void advance() {
    frameTimer++;
    if (nextSequence != -1) {
      sequence = nextSequence;
      frame = 0;
      frameTimer = 0;
      nextSequence = -1;
    } else if (frameTimer >= frameDelay) {
      frameTimer = 0;
      frame++;
      // Byte 0 of a sequence row is its frame count; the bytes from index 1 on are frame ids.
      if (frame >= (SpriteData.all[definition.index].sequences[sequence][0] & 0xff)) {
        if (active) {
          frame = 0;
        } else {
          frame--;
        }
      }
    }
    // The frame id doubled indexes the frameInfo pairs, and the low seven bits of the first byte
    // are the delay. For example, frame id 5 reads frameInfo[10], and a byte of 0x83 gives a delay
    // of 3. A delay of 0 or 1 steps the frame on every tick.
    frameDelay = (byte) (SpriteData.all[definition.index].frameInfo[(SpriteData.all[definition.index].sequences[sequence][1 + frame] & 0xff) << 1] & 0x7f);
  }

  /**
   * Also cancels a pending nextSequence and sets active, so the new sequence loops from frame 0.
   */
  public final void setSequence(int sequence) {
    this.sequence = (short) sequence;
    frame = 0;
    frameTimer = 0;
    nextSequence = -1;
    active = true;
  }

  /**
   * Both values are cut to 16 bits before they are stored.
   */
  public final void setPosition(int x, int y) {
    posX = (short) x;
    posY = (short) y;
  }

  /**
   * The index is the transform combination, 0 to 3, from loadFrames.
   */
  public final Image getFrame(int transform) {
    return frames[transform];
  }

  /**
   * Replaces slot 0 only, creating a one-slot array if none exists yet.
   */
  public final void setImage(Image image) {
    if (frames == null) {
      frames = new Image[1];
    }
    frames[0] = image;
  }

  /**
   * Searches only the list named by layer; a sprite linked into another list reports false.
   */
  public final boolean isInLayer() {
    return containsInLayer(this, layer);
  }

  public final void addToLayer() {
    insertIntoLayer(this, layer);
  }

  /**
   * Returns the index of the list the sprite was unlinked from, or -1 if it was in none.
   */
  public final int detach() {
    return removeFromLayer(this);
  }

  /**
   * Removing and reinserting keeps the list sorted. A sprite that was not listed is added now, and
   * a pinned one is marked dirty.
   */
  public final void setPriority(int priority) {
    detach();
    this.priority = priority;
    addToLayer();
  }

  /**
   * True on index count - 1 of the current sequence, read from the definition's sequence row.
   */
  public final boolean isLastFrame() {
    return frame == (SpriteData.all[definition.index].sequences[sequence][0] & 0xff) - 1;
  }

  public static final void drawBall(Graphics g, int i, int j, int k, int l) {
    // shaded ball in colour i, or an image for colours above 8
    g.setClip(0, 0, 128, 105);
    // Each channel of the inverted colour is divided by four within its own byte, so adding shade,
    // or twice shade, brightens every channel without carrying into the next. For example,
    // 0x804020 inverts to 0x7FBFDF, giving a shade of 0x1F2F37 and rings of 0x9F6F57 and 0xBE9E8E.
    int inverted = 0xffffff - Game.colors[i];
    int shade = (0xff0000 & (inverted & 0xff0000) >> 2 | 0xff00 & (inverted & 0xff00) >> 2
        | 255 & (inverted & 255) >> 2);
    if (i > 8) {
      g.setColor(Game.colors[0]);
    } else {
      g.setColor(Game.colors[i]);
    }
    if (i > 8) {
      // Image balls above y 50 are nudged down one pixel; colour 9 uses image 99, and higher
      // colours use image 100.
      if (k < 50) {
        k++;
      }
      g.drawImage(Game.getImage((i != 9 ? 100 : 99)), 1 + j, k, Graphics.TOP | Graphics.LEFT);
    } else {
      // Three filled circles of diameter l, l - 4 and l - 7, each shifted one pixel further in and
      // lighter, give the shading.
      g.fillArc(j, k, l, l, 0, 360);
      g.setColor(Game.colors[i] + shade);
      g.fillArc(1 + j, 1 + k, l - 4, l - 4, 0, 360);
      g.setColor(Game.colors[i] + (shade << 1));
      g.fillArc(2 + j, 2 + k, l - 7, l - 7, 0, 360);
    }
  }

  public final void drawCounter(int i, int j, int k, Graphics g) {
    // draw counter circle, or a ball when inactive
    g.setClip(j, k, 13, 13);
    int color;
    if (active) {
      // While counterVisible is off, an active counter draws nothing and is not marked dirty.
      if (Game.counterVisible) {
        // dirty is set again after drawLayers cleared it, so a pinned counter keeps being redrawn
        // and its fade stays animated.
        dirty = true;
        // Brightness falls with the low four bits of tick: tick 0 gives 0xFF, tick 15 gives 0x0F,
        // and the cycle repeats every 16 ticks.
        color = Game.fadeColor(0xff0000, 0xff - (Game.tick & 0xf) * 16);
        g.setClip(0, 0, 128, 116);
        g.setColor(color);
        g.drawArc(j, k, 12, 12, 0, 360);
        Game.drawString(g, Integer.toString(frame), j + 6, k + 2 + 1, 0);
      }
    } else {
      // When inactive, frame is the ball colour index, drawn at size 13.
      drawBall(g, frame, j, k, 13);
    }
  }

  public final void drawBars(Graphics g) {
    // draw top and bottom black borders
    g.setColor(0);
    g.setClip(0, 0, 128, 116);
    g.fillRect(0, 0, 128, 29);
    g.fillRect(0, 86, 128, 30);
  }

  public final void drawIndicator(int i, int j, int k, Graphics g) {
    // draw thought bubbles
    g.setColor(0xffffff);
    g.setClip(0, 0, 128, 116);
    if (sequence == 0) {
      // The cases fall through, so a larger i adds larger bubbles: 0 draws only the smallest, 1
      // adds the middle one, 2 or 3 add the big one too, and any other value draws nothing.
      switch (i) {
        default:
          break;

        case 2:
        case 3:
          g.fillArc((j - 80), (k - 30), 45, 30, 0, 360);

        case 1:
          g.fillArc((j - 90), k + 5, 10, 8, 0, 360);

        case 0:
          g.fillArc((j - 100), k + 10, 5, 4, 0, 360);
          break;
      }
      return;
    }
    if (sequence == 1) {
      g.setColor(0xffffff);
      g.fillArc((j - 80), (k - 30), 45, 30, 0, 360);
      g.fillArc((j - 90), k + 5, 10, 8, 0, 360);
      g.fillArc((j - 100), k + 10, 5, 4, 0, 360);
      g.setColor(0);
      // i % 3 gives one to three dots; drawLayers passes a rising counter, so the count cycles.
      for (int dot = 0; dot <= i % 3; dot++) {
        g.fillArc((j - 64) + (dot << 2), k - 11, 4, 4, 0, 360);
      }

    } else if (sequence == 2) {
      g.setColor(0xffffff);
      g.fillArc((j - 80), (k - 30), 45, 30, 0, 360);
      g.fillArc((j - 90), k + 5, 10, 8, 0, 360);
      g.fillArc((j - 100), k + 10, 5, 4, 0, 360);
      g.setColor(0xffffff);
      g.drawImage(Game.getImage(109), (j - 62), k - 23, Graphics.TOP | Graphics.LEFT);
    }
  }

  public static final void drawPanel(int i, int j, int k, Graphics g) {
    // draw panel with its background image
    g.setClip(j, k, 122, 68);
    g.setColor(2293868);
    g.fillRoundRect(j, k, 122, 68, 12, 12);
    g.drawImage(Game.getImage(75), j, k, Graphics.TOP | Graphics.LEFT);
    g.setColor(13684944);
    g.fillRect(j + 86, k + 5, 26, 32);
    g.setColor(0);
    // Outlines the view rectangle one pixel outside it on every side.
    g.drawRect(Game.viewRect[0] - 1, Game.viewRect[1] - 1, Game.viewRect[2] + 1, Game.viewRect[3] + 1);

  }

  public final void drawWipe(int i, int j, int k, Graphics g) {
    // draw wipe transition, wider with each step
    int width;
    // i is the step: 0 gives a width of 20, 1 gives 75, and anything else the full 128. The top
    // and bottom bands grow from the right edge, and the middle band grows from the left.
    if (i == 0) {
      width = 20;
    } else if (i == 1) {
      width = 75;
    } else {
      width = 128;
    }
    g.setColor(0xffffff);
    g.fillRect(128 - width, 14, width, 3);
    g.fillRect(128 - width, 29, width, 1);
    g.setColor(11513775);
    g.fillRect(128 - width, 17, width, 12);
    g.setColor(0xffffff);
    g.fillRect(0, 30, width, 1);
    g.fillRect(0, 71, width, 1);
    g.setColor(11513775);
    g.fillRect(0, 31, width, 40);
    g.setColor(0xffffff);
    g.fillRect(128 - width, 72, width, 1);
    g.fillRect(128 - width, 85, width, 3);
    g.setColor(11513775);
    g.fillRect(128 - width, 73, width, 12);
  }

  public final void drawBar(int i, int j, int k, Graphics g) {
    // draw bar image clipped to width i
    g.setClip(j, k, i, 6);
    g.drawImage(Game.getImage(98), j, k, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawCue(int i, int j, int k, Graphics g) {
    // draw the cue at angle i, thickened by offset copies
    int dx = 0;
    int dy = 0;
    int dx2 = 0;
    int dy2 = 0;
    boolean thick = false;

    // The angle range is split into eight sectors. Each picks a one-pixel offset for the extra
    // copies of the line, so the cue stays about two pixels thick in every direction.
    if (i < 10 || i > 245) {
      dy = 1;
    } else if (i < 52) {
      thick = true;
      dx = 1;
      dy = 1;
      dx2 = 1;
    } else if (i < 74) {
      dx = 1;
    } else if (i < 117) {
      thick = true;
      dx = 1;
      dy = -1;
      dy2 = -1;
    } else if (i < 138) {
      dy = -1;
    } else if (i < 181) {
      thick = true;
      dx = -1;
      dy = -1;
      dx2 = -1;
    } else if (i < 202) {
      dx = -1;
    } else {
      thick = true;
      dx = -1;
      dy = 1;
      dy2 = 1;
    }
    // The cue points away from the aim, 128 steps round. Cos and sin are 14-bit fixed point, so
    // >>14 scales them back to a 73-pixel length.
    i += 128;
    int endX = j + ((73 * Game.cos(i)) >> 14);
    // y is subtracted because screen y grows downward while the sine's y grows upward.
    int endY = k - ((73 * Game.sin(i)) >> 14);
    g.setClip(0, 0, 128, 116);
    // Slot 3 of the stage's alt colour table holds the cue colour; loadColorScheme must have run
    // for that scheme first.
    g.setColor(altColorTable[Game.schemeIds[Game.stage]][3]);
    g.drawLine(j + dx, k + dy, endX + dx, endY + dy);
    if (thick) {
      g.drawLine(j + dx2, k + dy2, endX + dx2, endY + dy2);
    }
    g.drawLine(j, k, endX, endY);
  }

  public final void drawText(int i, int j, int k, Graphics g) {
    // draw text
    String s = Game.texts[sequence];
    if (s != null && s.length() > 0) {
      // Here frame and nextSequence carry text parameters rather than animation state.
      if (nextSequence == 1) {
        Game.drawHighlightedText(g, s, j, k, frame);
      } else {
        Game.drawText(g, s, j, k, frame);
      }
    }
  }

  public static final void drawBottomBand(Graphics g) {
    // draw white line and black band at the bottom
    g.setClip(0, 105, 128, 11);
    g.setColor(0xffffff);
    g.fillRect(0, 105, 128, 1);
    g.setColor(0);
    g.fillRect(0, 106, 128, 10);
  }


  public final void drawWrappedText(int i, int j, int k, Graphics g) {
    // draw wrapped text
    if (Game.texts[sequence] != null && Game.texts[sequence].length() > 0) {
      Game.drawWrappedText(g, Game.texts[sequence], j, k, frame, nextSequence, 3);
    }
  }

  public static final void drawHud(int i, int j, int k, Graphics g) {
    g.setClip(0, 0, 128, 116);
    Game.drawOverlay(g, j, k);
  }

  public final void drawTag(int i, int j, int k, Graphics g) {
    Game.drawLabel(g, j, k, frame, sequence, 0);
  }

  public final void drawMarker(int i, int j, int k, Graphics g) {
    // full-width label when active, tooltip otherwise
    if (active) {
      Game.drawLabel(g, 0, k, 128, sequence, 0);
    } else {
      Game.drawTooltip(g, j, k, frame, sequence, -1, 0);
    }
  }

  public final void drawTab(Graphics g) {
    // draw colour box with arrows
    g.setClip(posX, posY - 1, 12, 8);
    // nextSequence holds the box's fill colour here.
    g.setColor(nextSequence);
    g.fillRect(posX, posY - 1 + 1, 11, 6);
    g.setColor(3355545);
    g.drawRect(posX, posY - 1 + 1, 11, 6);
    // With frame 1, the arrows blink between grey and red, switching every four ticks on bit 2 of
    // tick.
    if (frame == 1) {
      g.setColor((Game.tick & 4) != 0 ? 3355545 : 0xff0000);
    }
    drawArrows(g, posX, posY - 1 + 1);
    // active adds a white marker inside the box.
    if (active) {
      g.setClip(0, 0, 128, 116);
      g.setColor(0xffffff);
      g.fillRect(posX + 3, posY + 2 + 1, 6, 4);
      g.drawRect(posX + 4, posY - 1 + 1, 3, 4);
    }
  }
  public final void drawArrows(Graphics g, int i, int k) {
    // left arrow
    g.setClip(((i - 4) - 5) - 2 - 4, (k + 3) - 2, (i - 4) - 7, k + 3);
    // The left arrow is three vertical lines at x i - 9, i - 10 and i - 11, 5, 3 and 1 pixels
    // tall, so its tip points left.
    g.drawLine((i - 4) - 5, (k + 3) - 2, (i - 4) - 5, k + 3 + 2);
    g.drawLine((i - 4) - 5 - 1, (k + 3) - 1, (i - 4) - 6, k + 3 + 1);
    g.drawLine((i - 4) - 5 - 2, k + 3, (i - 4) - 7, k + 3);
    // right arrow
    g.setClip(((i + 2) + 11) + 5, (k + 3) - 2, ((i + 2) + 11) + 7, k + 3);
    // The right arrow mirrors it at x i + 18, i + 19 and i + 20, with its tip pointing right.
    g.drawLine(((i + 2) + 11) + 5, (k + 3) - 2, ((i + 2) + 11) + 5, k + 3 + 2);
    g.drawLine(((i + 2) + 11) + 6, (k + 3) - 1, ((i + 2) + 11) + 6, k + 3 + 1);
    g.drawLine(((i + 2) + 11) + 7, k + 3, ((i + 2) + 11) + 7, k + 3);
  }

  public static final void resetAim() {
    // reset the aim state of the player's body
    Game.aimTime = 0;
    Game.player.body.elapsed = 0;
    Game.player.body.travelled = 0;
    Game.setVector(Game.player.body.acceleration, 0, 0);
    Game.player.body.bounces = 0;
    // Power is reset to 1200 * 1024 only when it was nonzero, so a zero power stays zero.
    if (Game.player.body.power != 0) {
      Game.player.body.power = 1200 * 1024;
    }
  }

  public final void drawWedge(Graphics g) {
    // draw side triangle
    g.setClip(108, 96, 20, 20);
    g.setColor(0xffffff);
    // The triangle spans from posX - 1 to the right edge along row posY - 1, with its apex on row
    // 115 midway along that span; for example, posX 112 puts the apex at x 119.
    g.fillTriangle(posX - 1, posY - 1, 127, posY - 1, 128 - (128 - posX) / 2 - 1, 115);
    g.setColor(0);
    g.drawLine(posX - 1, posY - 1, 127, posY - 1);
    g.drawLine(posX - 1, posY - 1, 127 - (128 - posX) / 2, 115);
    g.drawLine(127, posY - 1, 127 - (128 - posX) / 2, 115);
  }

  public final void drawTarget(Graphics g) {
    // update aiming and draw the aim line
    if (Game.aiming) {
      // Bodies are reset and the player body is updated before drawAimLine, which traces from that
      // state when traceDirty is set.
      Body.resetAll();
      Game.updateBody(Game.player.body, true);
      sequence = 1;
      drawAimLine(g, active);
    }
  }

  public final void drawBand(Graphics g, int i, int j) {
    // draw band with lines above and below
    g.setClip(0, posY - 4, 128, 12);
    g.setColor(i);
    // i fills an 11-pixel band starting 3 pixels above posY, and j draws its top and bottom edge
    // lines.
    g.fillRect(0, posY - 3, 128, 11);
    g.setColor(j);
    g.drawLine(0, posY - 3, 128, posY - 3);
    g.drawLine(0, posY + 7, 128, posY + 7);
  }

  public final void drawLabelAt(Graphics g, int i) {
    // draw text with blinking arrows when active
    drawText(i, posX, posY, g);
    if (active) {
      g.setColor((Game.tick & 4) != 0 ? 3355545 : 0xff0000);
    } else {
      g.setColor(3355545);
    }
    // Shifting by 5 puts the arrow tips at posX - 16 and posX + 15, either side of the text.
    drawArrows(g, posX - 5, posY - 1 + 1);
  }

  public final void drawParts(int i, int j, int k, Graphics g) {
    // draw every part of frame i, mirrored according to flags
    int partCount = SpriteData.all[definition.index].frameInfo[(i << 1) + 1] & 0xff;
    for (int part = 0; part < partCount; part++) {
      byte dx = SpriteData.all[definition.index].frameParts[i][(part << 2) + 0];
      byte dy = SpriteData.all[definition.index].frameParts[i][(part << 2) + 1];
      int module = SpriteData.all[definition.index].frameParts[i][(part << 2) + 2] & 0xff;
      byte partFlags = SpriteData.all[definition.index].frameParts[i][(part << 2) + 3];
      int transform = 0;
      int partX;
      // When the sprite is mirrored, the offset is negated and the module width (the second of its
      // three bytes) is subtracted, and the part's own flip is inverted. For example, dx 4, width
      // 10 and j 50 give partX 36, with transform 1 unless the part was already flipped.
      if ((flags & 1) != 0) {
        partX = j - dx - (SpriteData.all[definition.index].modules[(module * 3) + 1] & 0xff);
        if ((partFlags & 1) == 0) {
          transform = 1;
        }
      } else {
        partX = j + dx;
        if ((partFlags & 1) != 0) {
          transform = 1;
        }
      }
      int partY;
      // Same for the vertical axis, using the module height and transform bit 2.
      if ((flags & 2) != 0) {
        partY = k - dy - (SpriteData.all[definition.index].modules[(module * 3) + 2] & 0xff);
        if ((partFlags & 2) == 0) {
          transform |= 2;
        }
      } else {
        partY = k + dy;
        if ((partFlags & 2) != 0) {
          transform |= 2;
        }
      }
      definition.drawModule(this, module, partX, partY, transform, g);
    }
  }

  public final void draw(int i, Graphics g) {
    // draw according to the sprite type
    switch (type) {
      case -1:
        return;

      // Types with a routine of their own return early. Any unlisted type falls to drawParts at
      // the end, and types 91 and 73 call it themselves.
      case 16:
        drawPanel(i, posX, posY, g);
        return;

      default:
        break;

      case 24:
      case 83:
        // The cue and aim preview are hidden in states 7, 6 and 69, and whenever aiming is off,
        // except in state 37.
        if (Game.states[Game.stateIndex] == 7 || (!Game.aimEnabled
                && Game.states[Game.stateIndex] != 37) || Game.states[Game.stateIndex] == 6 || Game.states[Game.stateIndex] == 69) {
          return;
        }
        if (type == 83) {
          drawTarget(g);
          return;
        }
        if (type == 24) {
          drawCue(i, posX, posY, g);
          return;
        }
        break;

      case 61:
        drawCounter(i, posX, posY, g);
        return;

      case 78:
        drawBars(g);
        return;

      case 89:
        Game.drawStatus(g, frame);
        return;

      case 60:
        drawTag(i, posX, posY, g);
        return;

      case 41:
        drawBand(g, 0x444466, 10066380);
        return;

      case 79:
        drawWrappedText(i, posX, posY, g);
        return;

      case 39:
        drawText(i, posX, posY, g);
        return;

      case 81:
        drawTab(g);
        return;

      case 27:
        drawBar(i, posX, posY, g);
        return;

      case 77:
        drawIndicator(i, posX, posY, g);
        System.out.println("Thinking");
        return;

      case 55:
        drawMarker(i, posX, posY, g);
        return;

      case 43:
        drawHud(i, posX, posY, g);
        return;

      case 91:
        // For type 91, sequence 0 forces frame id 0 and sequence 2 forces id 1; other sequences
        // keep the value drawLayers passed.
        if (sequence == 0) {
          i = 0;
        }
        if (sequence == 2) {
          i = 1;
        }
        drawParts(i, posX, posY, g);
        return;

      case 73:
        drawWipe(i, posX, posY, g);
        drawParts(i, posX, posY, g);
        return;

      case 82:
        // Image 74 is drawn twice, clipped to 10-pixel strips just above and just below the view
        // rectangle.
        g.setClip(Game.viewRect[0], Game.viewRect[1] - 10, Game.viewRect[2], 10);
        g.drawImage(Game.getImage(74), 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(Game.viewRect[0], Game.viewRect[1] + Game.viewRect[3], Game.viewRect[2], 10);
        g.drawImage(Game.getImage(74), 0, 0, Graphics.TOP | Graphics.LEFT);
        return;

      case 90:
        drawLabelAt(g, i);
        return;

      case 201:
        drawWedge(g);
        return;

      case 200:
        drawBottomBand(g);
        return;
    }
    drawParts(i, posX, posY, g);
  }

  /**
   * Identity search of list i; a null sprite gives false.
   */
  public static final boolean containsInLayer(Sprite sprite, int i) {
    if (sprite == null) {
      return false;
    }
    for (Sprite node = layers[i]; node != null; node = node.next) {
      if (sprite == node) {
        return true;
      }
    }

    return false;
  }

  public static final void insertIntoLayer(Sprite sprite, int i) {
    // keep each layer list sorted by priority
    if (sprite == null) {
      return;
    }
    // A sprite already in this list stays where it is, so reinsertion never links it twice; other
    // lists are not checked.
    for (Sprite node = layers[i]; node != null; node = node.next) {
      if (sprite == node) {
        return;
      }
    }

    // A newly inserted pinned sprite is marked dirty so the next pinned pass draws it.
    if (sprite.pinned) {
      sprite.dirty = true;
    }
    if (layers[i] == null) {
      sprite.next = null;
      layers[i] = sprite;
      return;
    }
    if (layers[i].next == null) {
      if (sprite.priority <= layers[i].priority) {
        sprite.next = layers[i];
        layers[i] = sprite;
        return;
      }
      layers[i].next = sprite;
      sprite.next = null;
      return;
    }
    // Ties go before the existing entry, so among equal priorities the newest insertion comes
    // first. For example, inserting 3 into [1, 3, 5] gives [1, 3 new, 3, 5].
    if (sprite.priority <= layers[i].priority) {
      sprite.next = layers[i];
      layers[i] = sprite;
      return;
    }
    Sprite previous = layers[i];
    Sprite node;
    for (node = layers[i].next; node != null; node = node.next) {
      if (sprite.priority <= node.priority) {
        previous.next = sprite;
        sprite.next = node;
        return;
      }
      previous = node;
    }
    // Reaching the end means every priority was lower, so the sprite is appended; node is null
    // here, so the sprite ends the list.
    previous.next = sprite;
    sprite.next = node;
  }

  /**
   * Searches all three lists in order and unlinks the first match, clearing its next.
   */
  public static final int removeFromLayer(Sprite sprite) {
    for (int i = 0; i < 3; i++) {
      Sprite node = layers[i];
      if (node == sprite) {
        layers[i] = sprite.next;
        sprite.next = null;
        return i;
      }
      for (; node != null; node = node.next) {
        if (node.next == sprite) {
          node.next = sprite.next;
          sprite.next = null;
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * With pinned false only unpinned sprites are handled. With pinned true only pinned ones are, and
   * when g is given they are drawn only if dirty or on a full redraw. A null g advances animations
   * instead of drawing.
   */
  public static final void drawLayers(Graphics g, boolean pinned) {
    // without graphics update the sprites, otherwise draw them
    for (int i = 0; i < 3; i++) {
      Sprite sprite = layers[i];
      while (sprite != null) {
        boolean handle = true;
        if (pinned) {
          if (sprite.pinned) {
            if (g != null) {
              // dirty is cleared before draw, so a routine that sets it again during draw stays
              // scheduled for the next pinned pass.
              if (Game.fullRedraw || sprite.dirty) {
                sprite.dirty = false;
              } else {
                handle = false;
              }
            }
          } else {
            handle = false;
          }
        } else if (sprite.pinned) {
          handle = false;
        }
        if (handle) {
          if (g == null) {
            // The update pass advances animation only for types not listed. Type 27 instead takes
            // its frame from progress, and the drawing-only types are left unchanged.
            switch (sprite.type) {
              case -1:
              case 16:
              case 24:
              case 39:
              case 43:
              case 55:
              case 60:
              case 61:
              case 77:
              case 78:
              case 79:
              case 81:
              case 82:
              case 83:
              case 84:
              case 89:
              case 90:
              case 91:
              case 200:
              case 201:
                break;

              default:
                sprite.advance();
                break;

              case 27:
                sprite.frame = (short) (((71 * Game.progress) >> 14));
                break;

              case 41:
                break;
            }
          } else {
            // j is the value handed to draw: the current frame id for most types, the aim angle
            // for the cue, a rising counter for the thought indicator and the bar width for type
            // 27.
            int j = 0;
            switch (sprite.type) {
              default:
                j = SpriteData.all[sprite.definition.index].sequences[sprite.sequence][1 + sprite.frame] & 0xff;
                break;

              case -1:
              case 16:
              case 39:
              case 41:
              case 43:
              case 55:
              case 60:
              case 61:
              case 78:
              case 79:
              case 81:
              case 82:
              case 83:
              case 84:
              case 89:
              case 90:
              case 91:
              case 200:
              case 201:
                break;

              case 24:
                j = Game.angle(Game.aimDirection[1], Game.aimDirection[0]);
                break;

              case 73:
                j = SpriteData.all[sprite.type].sequences[sprite.sequence][1 + sprite.frame] & 0xff;
                break;

              case 77:
                // thinkCounter goes up by one for each drawn thought indicator, which
                // drawIndicator uses to cycle its dots.
                j = Game.thinkCounter++;
                break;

              case 27:
                j = (((71 * Game.progress) >> 14));
                break;
            }
            sprite.draw(j, g);
          }
        }
        // The successor is read only after the sprite is handled; unlinking the current sprite
        // during that step clears its next and ends the walk of this list.
        sprite = sprite.next;
      }
    }
  }

  /**
   * Paints images 76 and 78 into the back buffer, 32 pixels above and 73 pixels below the view
   * origin, then the bottom band.
   */
  public static final void drawScreenFrame() {
    Game.bufferGraphics.setClip(0, 0, 128, 116);
    Image top = Game.getImage(76);
    Image bottom = Game.getImage(78);
    Game.bufferGraphics.drawImage(top, Game.viewX, Game.viewY - 32, Graphics.TOP | Graphics.LEFT);
    Game.bufferGraphics.drawImage(bottom, Game.viewX, Game.viewY + 73, Graphics.TOP | Graphics.LEFT);
    drawBottomBand(Game.bufferGraphics);
  }

  /**
   * The trace is run only when traceDirty is set, and the results are cached in Game fields. The
   * aim line itself is drawn every call when visible is set.
   */
  public static final void drawAimLine(Graphics g, boolean visible) {
    // trace the shot when needed, then draw the aim line
    if (Game.traceDirty) {
      // j starts at 1000 and takes what trace returns. The loop ends after the first contact or
      // once a pass leaves Body.pending at 0, and a negative return resets j to 1000.
      int i = 0;
      int j = 1000;
      Game.traceHit = false;
      resetAim();
      g.setClip(0, 0, 128, 116);
      Body.pending = 1;
      while (Body.pending != 0 && i < 1) {
        Body.pending = 0;
        j = Body.trace(Body.bodies, j, true);
        if (j >= 0) {
          // A kind 1 contact records the hit body and a point 15 velocity steps ahead of it,
          // shifted down 14 bits, with y negated for the screen.
          if (Body.contact.kind == 1) {
            Game.hitBody = Body.contactBody;
            Game.hitX = (Game.hitBody.x + (Game.hitBody.velocity[0] * 15)) >> 14;
            Game.hitY = (-(Game.hitBody.y + (Game.hitBody.velocity[1] * 15))) >> 14;
          } else {
            Game.hitBody = null;
          }
          // Kinds 1, 8 and 16 count as a hit. Any other kind sets i to 1 before the increment, so
          // the loop ends with no hit.
          if (Body.contact.kind == 1 || Body.contact.kind == 8 || Body.contact.kind == 16) {
            Game.traceHit = true;
          } else {
            i = 1;
          }
          i++;
        } else {
          j = 1000;
        }
      }
      Game.traceDirty = false;
      Game.aimX = Game.player.body.x >> 14;
      Game.aimY = -Game.player.body.y >> 14;
      Body body = Game.player.body;
      // Above a power of 16384, the lead point lies 15 velocity steps ahead of the player body;
      // otherwise it equals the aim point.
      if (body.power > 16384) {
        Game.leadX = (body.x + (body.velocity[0] * 15)) >> 14;
        Game.leadY = (-(body.y + (body.velocity[1] * 15))) >> 14;
      } else {
        Game.leadX = Game.aimX;
        Game.leadY = Game.aimY;
      }
    }
    if (visible) {
      g.setClip(0, 0, 128, 116);
      // k and l put the cursor circle's box 2 pixels up and to the left of the aim point on
      // screen.
      int k = -2 + Game.aimX + Game.viewX;
      int l = -2 + Game.aimY + Game.viewY;
      g.setColor(Game.colors[0]);
      g.drawLine(Game.player.sprite.posX, Game.player.sprite.posY, Game.aimX + Game.viewX, Game.aimY + Game.viewY);
      if (Game.traceHit) {
        g.setColor(Game.colors[0]);
        g.drawLine(Game.leadX + Game.viewX, Game.leadY + Game.viewY, Game.aimX + Game.viewX, Game.aimY + Game.viewY);
        if (Game.hitBody != null) {
          int color = Game.hitBody.colorIndex;
          // In gameMode 1, colour indices other than 8 collapse to 1 below 8 and to 3 above it, so
          // 5 shows as 1 and 12 as 3.
          if (Game.gameMode == 1 && color != 8) {
            color = color >= 8 ? 3 : 1;
          }
          // Only colour indices up to 15 draw the line to the hit body.
          if (color <= 15 && visible) {
            g.setColor(Game.colors[color]);
            g.drawLine(Game.hitX + Game.viewX, Game.hitY + Game.viewY, Game.hitBody.sprite.posX, Game.hitBody.sprite.posY);
          }
        }

        g.setClip(0, 0, 128, 116);
        g.setColor(Game.cursorColor);
        g.fillArc(k + 1, l + 2, Game.cursorSize - 1, Game.cursorSize - 1, 0, 360);
        g.setColor(0xffffff);
        g.drawArc(k, l + 1, Game.cursorSize, Game.cursorSize, 0, 360);
      }
    }
    // Power is cleared on every call, whether or not a trace ran, so the next resetAim leaves it
    // at 0 unless other code sets it first.
    Game.player.body.power = 0;
  }

  public static final void loadColorScheme(int i) {
    // build both colour tables of scheme i from resource 33
    if (altColorTable[i] != null && colorTable[i] != null) {
      return;
    }
    if (Game.colorData == null) {
      Game.queueResource(33);
      Game.loadQueued(-1);
      Game.colorData = Game.getData(33);
    }
    // Each scheme takes 24 bytes, six 4-byte ints, so scheme 2 starts at byte 48.
    int j = i * 24;
    int k[] = new int[6];
    for (int l = 0; l < 6; l++) {
      k[l] = Game.readInt(Game.colorData, j);
      j += 4;
    }

    // Slots 0, 4 and 8 hold 1, slot 2 holds 0x32 and slot 6 holds 0x14. Slots 1, 5 and 9 take the
    // fifth int in the alt table or the sixth in the main one, slot 3 the first or second, and
    // slot 7 the third or fourth.
    altColorTable[i] = new int[10];
    colorTable[i] = new int[10];
    altColorTable[i][0] = 1;
    colorTable[i][0] = 1;
    altColorTable[i][1] = k[4];
    colorTable[i][1] = k[5];
    altColorTable[i][2] = 0x32;
    colorTable[i][2] = 0x32;
    altColorTable[i][3] = k[0];
    colorTable[i][3] = k[1];
    altColorTable[i][4] = 1;
    colorTable[i][4] = 1;
    altColorTable[i][5] = k[4];
    colorTable[i][5] = k[5];
    altColorTable[i][6] = 0x14;
    colorTable[i][6] = 0x14;
    altColorTable[i][7] = k[2];
    colorTable[i][7] = k[3];
    altColorTable[i][8] = 1;
    colorTable[i][8] = 1;
    altColorTable[i][9] = k[4];
    colorTable[i][9] = k[5];
  }
}
