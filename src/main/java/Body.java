/**
 * A ball on the table. Positions and velocities are 14-bit fixed point in table coordinates, y
 * pointing up; table point 0,0 stands on screen at Game.viewX, Game.viewY.
 */
public final class Body {

  public static Body[] bodies;
  /** Set to 1 by trace when the moving body is still moving after its steps ran out. */
  public static int pending;
  public static Contact contact = new Contact();
  public static Body contactBody;
  public int x;
  public int y;
  public int[] velocity = new int[2];
  public int[] acceleration = new int[2];
  public int power;
  public int elapsed;
  public int travelled;
  public int bounces;
  public int colorIndex;
  public Sprite sprite;

  /** Puts every body back at rest where its sprite stands. */
  public static void resetAll() {
    for (int i = 0; i < bodies.length; i++) {
      Body body = bodies[i];
      // Screen y grows downward while table y grows upward, hence the swapped subtraction. A
      // sprite at screen y 60 with viewY 30 gives table y -30 << 14.
      body.x = (body.sprite.posX - Game.viewX) << 14;
      body.y = (Game.viewY - body.sprite.posY) << 14;
      Game.setVector(body.velocity, 0, 0);
      Game.setVector(body.acceleration, 0, 0);
      body.power = 0;
    }
  }

  /**
   * Moves the first moving body at most steps times, until its first contact: a ball (1) takes the
   * velocity along the line of centres and the mover keeps the rest, a cushion (8) reflects the
   * mover, a pocket (16) takes it. The mover stops just short of what it meets. Returns the steps
   * left after the contact, or -1 when there was none.
   */
  public static int trace(Body[] bodies, int steps, boolean preview) {
    // Only the first body with a nonzero velocity moves; every other body can only be met.
    Body m = null;
    for (int j = 0; j < bodies.length && m == null; j++) {
      if (bodies[j].velocity[0] != 0 || bodies[j].velocity[1] != 0) {
        m = bodies[j];
      }
    }
    if (m == null) {
      return -1;
    }
    // Balls touch when their centres are less than one diameter, cursorSize pixels, apart.
    int d = Game.cursorSize << 14;
    // With viewRect 4, 30, 120, 56 and view 4, 30, the table runs from x 0 to 120 and from y 0
    // down to -56.
    int left = (Game.viewRect[0] - Game.viewX) << 14;
    int right = left + (Game.viewRect[2] << 14);
    int top = (Game.viewY - Game.viewRect[1]) << 14;
    int bottom = top - (Game.viewRect[3] << 14);
    // Cleared first so that the cushion test below sees only what this trace met.
    contact.kind = 0;
    while (steps > 0) {
      steps--;
      int nx = m.x + m.velocity[0];
      int ny = m.y + m.velocity[1];
      // Pockets at the corners and the middles of the long sides, top and bottom.
      for (int p = 0; p < 6; p++) {
        // p % 3 picks the left end, the middle or the right end; p < 3 picks the top side.
        if (near(left + (right - left) / 2 * (p % 3) - nx, (p < 3 ? top : bottom) - ny, d)) {
          contact.kind = 16;
          Game.setVector(m.velocity, 0, 0);
          m.power = 0;
          return steps;
        }
      }
      for (int j = 0; j < bodies.length; j++) {
        Body o = bodies[j];
        if (o != m && near(o.x - nx, o.y - ny, d)) {
          // Centres come from the mover's last position, not from the step that touched. Long
          // keeps velocity times distance from overflowing.
          long dx = o.x - m.x;
          long dy = o.y - m.y;
          long vn = m.velocity[0] * dx + m.velocity[1] * dy;
          // Head-on along x (dy 0): the ball takes the whole velocity and the mover keeps 0.
          Game.setVector(o.velocity, (int) (vn * dx / (dx * dx + dy * dy)),
              (int) (vn * dy / (dx * dx + dy * dy)));
          Game.setVector(m.velocity, m.velocity[0] - o.velocity[0], m.velocity[1] - o.velocity[1]);
          contact.kind = 1;
          contactBody = o;
          return steps;
        }
      }
      // Both axes are tested, so a corner reverses both components. The mover does not move on
      // this step.
      if (nx - d / 2 < left || nx + d / 2 > right) {
        m.velocity[0] = -m.velocity[0];
        contact.kind = 8;
      }
      if (ny + d / 2 > top || ny - d / 2 < bottom) {
        m.velocity[1] = -m.velocity[1];
        contact.kind = 8;
      }
      if (contact.kind == 8) {
        m.bounces++;
        return steps;
      }
      m.x = nx;
      m.y = ny;
      // Acceleration changes the velocity after the move, so it first shows on the next step.
      Game.setVector(m.velocity, m.velocity[0] + m.acceleration[0],
          m.velocity[1] + m.acceleration[1]);
      int speed = (int) Math.sqrt((double) m.velocity[0] * m.velocity[0]
          + (double) m.velocity[1] * m.velocity[1]);
      // Each step spends its speed from power; the shot ends once the distance run reaches it.
      m.power -= speed;
      m.travelled += speed;
      m.elapsed++;
      if (m.power <= 0) {
        Game.setVector(m.velocity, 0, 0);
        return -1;
      }
    }
    // Only ever set here; callers clear it themselves.
    pending = 1;
    return -1;
  }

  private static boolean near(int dx, int dy, int d) {
    // Squares go in long: a 120 pixel span is about 2^21 in fixed point, and its square exceeds
    // int.
    return (long) dx * dx + (long) dy * dy < (long) d * d;
  }
}
