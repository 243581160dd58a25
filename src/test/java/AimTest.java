/*
 * Checks the aim preview that drawing a sprite of type 83 produces: the helper rebuilds the shared
 * static bodies, player and aimDirection for each shot, draws, and the tests read back the
 * contact, hit body and velocities the trace left. Table points are screen points less 4, 30, with
 * y negated.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The aim preview on the game's table: view 4, 30, 120 x 56, table point 0,0 at screen 4, 30,
 * balls 5 pixels across.
 */
public class AimTest {

  private static Body body(int x, int y, int color) {
    Body body = new Body();
    body.sprite = new Sprite();
    body.sprite.setPosition(x, y);
    body.colorIndex = color;
    return body;
  }

  /** Player at screen px, py, the other ball at 64, 60; draws the aim sprite aiming along x, y. */
  private static Image aim(int px, int py, int x, int y) {
    Body.bodies = new Body[] {body(px, py, 0), body(64, 60, 3)};
    Game.player.body = Body.bodies[0];
    Game.player.sprite = Body.bodies[0].sprite;
    Game.setVector(Game.aimDirection, x, y);
    Game.traceDirty = true;
    Image image = Host.image(0x0a6b2a);
    Sprite sprite = new Sprite();
    sprite.type = 83;
    sprite.draw(0, image.getGraphics());
    return image;
  }

  @Test
  public void aBallStraightAheadIsHit() {
    // Player at table x 20 and ball at 60, both at y -30, moving a pixel a step: the step to x 56
    // comes within 5 of the ball, so the mover stops at 55 and, the line of centres lying along x,
    // hands all 16384 to the ball and keeps 0.
    Image image = aim(24, 60, 16384, 0);
    Body ball = Body.bodies[1];
    assertEquals(ball, Game.hitBody);
    assertEquals(1, Body.contact.kind);
    assertEquals(55, Game.aimX);
    assertEquals(30, Game.aimY);
    assertEquals(16384, ball.velocity[0]);
    assertEquals(0, ball.velocity[1]);
    assertEquals(0, Game.player.body.velocity[0]);
    assertEquals(75, Game.hitX);
    assertEquals(0xffffff, Host.rgb(image, 40, 60));
    assertEquals(0xcc0000, Host.rgb(image, 72, 60));

    // Game mode 1 folds colour 3 to 1.
    Game.gameMode = 1;
    image = aim(24, 60, 16384, 0);
    Game.gameMode = 0;
    assertEquals(Game.colors[1], Host.rgb(image, 72, 60));
  }

  @Test
  public void cushionsReflectAndPocketsTake() {
    // Straight up from table 20, -30: the step to y -2 crosses the top cushion, 2.5 pixels below y
    // 0, while the pockets at x 0 and 60 stay 20 or more away.
    aim(24, 60, 0, 16384);
    assertEquals(8, Body.contact.kind);
    assertEquals(1, Game.player.body.bounces);
    assertNull(Game.hitBody);
    assertTrue(Game.traceHit);
    assertEquals(Game.aimY + 15, Game.leadY);

    // From table 60, -15 straight up, the middle top pocket at 60, 0 is within 5 at y -4, and
    // pockets are checked before cushions.
    aim(64, 45, 0, 16384);
    assertEquals(16, Body.contact.kind);
    assertEquals(Game.aimY, Game.leadY);

    Body.resetAll();
    Game.updateBody(Game.player.body, true);
    Sprite.resetAim();
    // Only trace sets pending, and nothing here clears it, so it is zeroed before the three steps,
    // which meet nothing.
    Body.pending = 0;
    assertEquals(-1, Body.trace(Body.bodies, 3, true));
    assertEquals(1, Body.pending);
    assertEquals(3, Game.player.body.elapsed);
  }
}
