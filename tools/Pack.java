// Writes the game's packed resources into src/main/resources/res from the plain files beside it.
// Run from the project root: java tools/Pack.java
// A packed file is its entries one after another, each a 4-byte big-endian length and its bytes.
// The art and the sounds are blank placeholders: flat images, silent sounds.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class Pack
{
  static final Path TOOLS = Path.of("tools"), OUT = Path.of("src/main/resources/res");

  public static void main(String[] args) throws Exception
  {
    Files.createDirectories(OUT);
    // 35 slots: 0 the player's sheet, 1 the HUD's, 2 to 9 plain pictures, and 10 to 34 kinds 1 to
    // 25 at 9 + kind. write needs every slot filled, so sprites.txt must give all 27 kinds.
    byte[][] pictures = new byte[35][];
    // t.bin 2 to 6 the splash pictures, 7 the menu background, 8 the footer, 9 the ending picture.
    int[][] plain = { { 100, 60, 0xCCCCCC }, { 152, 76, 0x99CCFF }, { 142, 40, 0x6699CC },
      { 120, 100, 0xFFCC66 }, { 176, 40, 0x336699 }, { 176, 158, 0x003366 }, { 176, 50, 0x002244 },
      { 176, 208, 0x660066 } };
    for (int i = 0; i < plain.length; i++) pictures[2 + i] = png(plain[i][0], plain[i][1], plain[i][2]);

    // sprites.txt, a line a kind (0 to 25 the actor types, 26 the HUD): colour, frame width and
    // height, bounds left, top, right, bottom, then the frame count of each action. Each kind's
    // frames follow one another on a sheet four frames wide: t.bin 0 the player's, 1 the HUD's and
    // 9 + kind the others'.
    List<byte[]> sprites = new ArrayList<>();
    for (String line : Files.readAllLines(TOOLS.resolve("sprites.txt"))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] f = line.trim().split("\\s+");
      // kind counts the lines kept so far: the first line gets sheet 0, the 27th sheet 1, and the
      // sixth, kind 5, sheet 14.
      int kind = sprites.size(), sheet = kind == 0 ? 0 : kind == 26 ? 1 : 9 + kind;
      int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]), frames = 0;
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // Each entry is the sheet, the six numbers f[1] to f[6], the action count, then each
      // action's frame count and frame indices, one byte each.
      data.write(sheet);
      // write(int) keeps only the low 8 bits, so each value must be 0 to 255.
      for (int i = 1; i < 7; i++) data.write(Integer.parseInt(f[i]));
      data.write(f.length - 7);
      for (int i = 7; i < f.length; i++) {
        int count = Integer.parseInt(f[i]);
        data.write(count);
        // Frame numbers run on across actions: counts 2 and 3 give frames 0, 1 and then 2, 3, 4.
        for (int j = 0; j < count; j++) data.write(frames++);
      }
      // Rows round up: five 16 by 16 frames make a 64 by 32 sheet. The colour column is read as
      // hex.
      pictures[sheet] = png(4 * w, (frames + 3) / 4 * h, Integer.parseInt(f[0], 16));
      sprites.add(data.toByteArray());
    }
    write("t.bin", List.of(pictures));
    write("s.bin", sprites);

    // g.bin: help, about, the ending texts for ratings 2 and 1, the story before a new game; lines
    // joined by \r\n, two bytes a character.
    List<byte[]> texts = new ArrayList<>();
    for (String name : new String[] { "help", "about", "ending2", "ending1", "story" })
      texts.add(String.join("\r\n", Files.readAllLines(TOOLS.resolve("text/" + name + ".txt")))
        .getBytes(StandardCharsets.UTF_16BE));
    write("g.bin", texts);

    // u.bin: nine silent sounds, their length in bytes. Under 256 bytes is a tone sequence, else an
    // 8 kHz 8-bit WAV.
    List<byte[]> sounds = new ArrayList<>();
    for (int length : new int[] { 32000, 150, 100, 120, 80, 8000, 120, 16000, 24000 })
      sounds.add(length < 256 ? new byte[length] : wav(length));
    write("u.bin", sounds);

    List<byte[]> levels = new ArrayList<>();
    for (int i = 0; i < 8; i++) levels.add(level(Files.readAllLines(TOOLS.resolve("levels/" + i + ".txt"))));
    write("l.bin", levels);
  }

  static byte[] png(int width, int height, int rgb) throws Exception
  {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  static byte[] wav(int length) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The header takes 44 bytes, so an 8000-byte sound carries 7956 samples.
    int samples = length - 44;
    out.writeBytes("RIFF");
    // DataOutputStream writes big-endian and WAV wants little-endian, hence reverseBytes. The RIFF
    // size counts everything after its first 8 bytes.
    out.writeInt(Integer.reverseBytes(36 + samples));
    out.writeBytes("WAVEfmt ");
    out.writeInt(Integer.reverseBytes(16));
    // PCM, one channel, 8000 samples and 8000 bytes a second, 1-byte frames of 8 bits.
    out.writeShort(Short.reverseBytes((short)1));
    out.writeShort(Short.reverseBytes((short)1));
    out.writeInt(Integer.reverseBytes(8000));
    out.writeInt(Integer.reverseBytes(8000));
    out.writeShort(Short.reverseBytes((short)1));
    out.writeShort(Short.reverseBytes((short)8));
    out.writeBytes("data");
    out.writeInt(Integer.reverseBytes(samples));
    // 0x80 is the zero level of unsigned 8-bit PCM, so every sample is silent.
    for (int i = 0; i < samples; i++) out.write(0x80);
    return bytes.toByteArray();
  }

  // A level file: the grid, a row of cells a line ('#' solid ground, '.' open, a letter a
  // placement standing on the cell below it), a blank line, then a line a letter: the letter, its
  // type and params 0 to 6 (missing ones are 0). Placements are numbered row by row.
  static byte[] level(List<String> lines) throws Exception
  {
    // The grid ends at the first empty line. Width comes from the first row, so every grid row
    // must be at least that long.
    int height = lines.indexOf(""), width = lines.get(0).length();
    ByteArrayOutputStream cells = new ByteArrayOutputStream(), placed = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(placed);
    int count = 0;
    for (int row = 0; row < height; row++)
      for (int column = 0; column < width; column++) {
        char c = lines.get(row).charAt(column);
        // One byte a cell, row by row; a placement letter's own cell counts as open.
        cells.write(c == '#' ? 1 : 0);
        if (c == '#' || c == '.') continue;
        String[] legend = null;
        // Scans every legend line and keeps the last match. A letter with no legend line leaves
        // legend null, so each letter used in the grid needs one.
        for (String line : lines.subList(height + 1, lines.size()))
          if (line.charAt(0) == c) legend = line.trim().split("\\s+");
        out.write(Integer.parseInt(legend[1]));
        // x is the cell's centre and y its bottom edge, with 8 px cells: column 3, row 2 gives 28,
        // 24.
        out.writeShort(column * 8 + 4);
        out.writeShort(row * 8 + 8);
        for (int i = 0; i < 7; i++) out.write(i + 2 < legend.length ? Integer.parseInt(legend[i + 2]) : 0);
        count++;
      }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // Width, height and count go out as single bytes, so each must stay under 256. Each placement
    // takes 12 bytes: type, x, y and seven params.
    data.write(width);
    data.write(height);
    cells.writeTo(data);
    data.write(count);
    placed.writeTo(data);
    return data.toByteArray();
  }

  static void write(String name, List<byte[]> entries) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (byte[] entry : entries) {
      out.writeInt(entry.length);
      out.write(entry);
    }
    Files.write(OUT.resolve(name), bytes.toByteArray());
  }
}
