/*
 * Parses one level from l.bin into a grid of cells and a table of placements for Game.create.
 * isSolid answers the solid-cell questions from Battle's collision and Game's drawing.
 */
package game;

/**
 * One level's data, entry level of /res/l.bin: byte 0 the width and byte 1 the height in 8-pixel
 * cells, then a byte a cell row by row (nonzero is solid ground), then the number of placements and
 * for each 12 bytes: its type, x and y in pixels (2 bytes each, the bottom centre) and params 0 to
 * 6.
 */
public final class Stage
{
  public int width, height;
  public byte[] cells;
  /** Each placement: type, x, y, then params 0 to 6. */
  public int[][] placements;

  public Stage(int level)
  {
    byte[] data = GameMIDlet.readResource("/res/l.bin", level);
    this.width = GameMIDlet.readNumber(data, 0, 1);
    this.height = GameMIDlet.readNumber(data, 1, 1);
    this.cells = new byte[this.width * this.height];
    System.arraycopy(data, 2, this.cells, 0, this.cells.length);
    int at = 2 + this.cells.length;
    // The count is one byte, so a level holds at most 255 placements. Each placement takes 12
    // bytes, 1 + 2 + 2 + 7, and is stored as 10 ints.
    this.placements = new int[GameMIDlet.readNumber(data, at++, 1)][10];
    for (int i = 0; i < this.placements.length; i++) {
      int[] p = this.placements[i];
      p[0] = GameMIDlet.readNumber(data, at, 1);
      p[1] = GameMIDlet.readNumber(data, at + 1, 2);
      p[2] = GameMIDlet.readNumber(data, at + 3, 2);
      for (int j = 0; j < 7; j++)
        p[3 + j] = GameMIDlet.readNumber(data, at + 5 + j, 1);
      at += 12;
    }
  }

  /** Beyond the level's sides is wall; above and below it is open. */
  public boolean isSolid(int column, int row)
  {
    // Columns outside the level are wall, which stops the player at the sides. Rows above and
    // below are open, so the player can fall out of the bottom and be lost.
    if (column < 0 || column >= this.width) return true;
    if (row < 0 || row >= this.height) return false;
    // Cells are stored row by row: cell (3, 2) in a level 22 cells wide is cells[47].
    return this.cells[row * this.width + column] != 0;
  }
}
