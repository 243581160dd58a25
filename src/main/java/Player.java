/** The player's ball: its body and its sprite. */
public final class Player {

  /**
   * Set by the Game constructor to the body of colour 0.
   */
  public Body body;
  public Sprite sprite;
}
