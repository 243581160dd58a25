import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  /** The host runs the MIDlet; after a tick the buffer holds the table, the balls and the aim. */
  @Test
  public void theStartDrawsTheScreen() throws Exception {
    Host.start("GameMIDlet");
    // Polls every 50 ms for at most 100 rounds, giving the game about five seconds to reach its
    // second tick.
    for (int i = 0; i < 100 && Game.tick < 2; i++) {
      Thread.sleep(50);
    }
    assertTrue(Game.tick >= 2);
    assertEquals(0x0a6b2a, Host.rgb(Game.buffer, 10, 40));
    assertEquals(0xffffff, Host.rgb(Game.buffer, 24, 76));
    assertEquals(Game.colors[0], Host.rgb(Game.buffer, 60, 76));
    assertEquals(Body.bodies[1], Game.hitBody);
    assertEquals(0, Host.rgb(Game.buffer, 10, 112));
  }
}
