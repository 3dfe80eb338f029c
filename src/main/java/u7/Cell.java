package u7;

/**
 * The attributes of a teletext cell (character).
 */
/* package */ final class Cell {
  public char character;
  /**
   * 0 is normal, 1 double width, 2 double height and 3 double size.
   */
  public int size;
  public int backgroundColor;
  public int color;
  public boolean boxed;

  public Cell() {
    reset();
  }

  public void reset() {
    character = ' ';
    // Normal size, black background, white foreground.
    size = 0;
    backgroundColor = 0;
    color = 7;
    boxed = false;
  }
}
