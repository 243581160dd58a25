/** What a trace met first: 1 a ball (Body.contactBody), 8 a cushion, 16 a pocket. */
public final class Contact {

  /**
   * 0 until a trace meets something. Each trace clears it when it starts.
   */
  public int kind;
}
