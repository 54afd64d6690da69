/*
 * End-to-end tests that run the measuring sketch in a real window and drive it only through its
 * event queue. Each test starts a fresh Sketch, posts synthetic mouse and key events with
 * postEvent, and waits a couple of frames so the queued events are handled and a new frame is
 * drawn. It then checks three things: the frame captured in draw, the text teed from System.out
 * since the test's mark, and the .txt files written next to the images. File and folder dialogs
 * never open; answer() plays the dialog's reply by calling PApplet.selectCallback on the AWT event
 * thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/*
 * Runs the real sketch in its window (under Xvfb) and reads what a user sees: the window, its
 * pixels, the console and the exported files.
 */
class GokurakuMeasureTest {
  /**
   * Shared by every test in the JVM and never cleared, so each test reads only the bytes after its
   * own mark.
   */
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();
  /**
   * Colour the tests expect for the default marker and the help title; 's' reports the same
   * Target_color.
   */
  static final int[] MARK_RED = {255, 80, 80};
  static final int LEFT = PApplet.LEFT, RIGHT = PApplet.RIGHT;
  /**
   * A fresh folder for each test; generated images and their exported .txt files land here.
   */
  @TempDir Path dir;
  Sketch sketch;
  int mark;

  /* The sketch as main starts it; the host's choosers and the JVM exit are only recorded. */
  public static class Sketch extends gokuraku_measure {
    /**
     * Volatile because the sketch's threads write these fields while the JUnit thread polls them.
     */
    volatile int inputs, exits;
    volatile File folder_start;
    volatile PImage shot;

    /**
     * Counts file-chooser requests instead of showing a dialog; answer() supplies the callback
     * name itself.
     */
    @Override public void selectInput(String prompt, String callback) { inputs++; }
    @Override public void selectFolder(String prompt, String callback, File file) { folder_start = file; }
    /**
     * Replacing the real exit keeps the test JVM alive and lets the ESC test count exit requests.
     */
    @Override public void exitActual() { exits++; }
    /**
     * Grabs a frame only after super.draw has drawn markers and messages, and only when shot() has
     * cleared the field, so the image is always newer than the last event.
     */
    @Override public void draw() {
      super.draw();
      if (shot == null) shot = get();
    }
  }

  static { // once a JVM, as Surefire reruns a failed test in the same one
    PrintStream out = System.out;
    // Autoflush plus writing each byte to both streams keeps the captured text in step with the
    // real console.
    System.setOut(new PrintStream(new OutputStream() {
      @Override public void write(int b) { console.write(b); out.write(b); }
    }, true));
  }

  @BeforeEach void start() throws Exception {
    // The mark is taken before the sketch starts, so start-up output also counts as this test's
    // console.
    mark = console.size();
    sketch = new Sketch();
    PApplet.runSketch(new String[] {"gokuraku_measure"}, sketch);
    // 600 wide after more than two frames means the help-screen size is applied.
    until(() -> sketch.frameCount > 2 && sketch.width == 600);
  }

  @AfterEach void stop() {
    sketch.exit();
    sketch.getSurface().setVisible(false);
  }

  @Test void start_shows_help_screen() throws Exception {
    PImage s = shot();
    assertEquals(600, sketch.width);
    assertEquals(600, sketch.height);
    // The sketch's native surface sits inside a Frame, and the test requires that Frame to be
    // resizable.
    assertTrue(((Frame) SwingUtilities.getWindowAncestor((Component) sketch.getSurface().getNative())).isResizable());
    assertTrue(help_screen(), "title");
    assertTrue(count(s, 0, 40, 600, 480, MARK_RED) > 500, "key list");
  }

  @Test void right_click_opens_image_and_cancel_or_non_image_leaves_help() throws Exception {
    mouse(300, 300, RIGHT, 0);
    assertEquals(1, sketch.inputs);
    // A 200x100 image gives a 200x140 window: the image height plus a 40-pixel band, the same band
    // that holds the message at y 560 to 600 in a 600x560 image.
    answer("fileSelected", image("a.png", 200, 100));
    assertEquals(200, sketch.width);
    assertEquals(140, sketch.height);
    PImage s = shot();
    // x 50 lies in the red left half (x < 100); x 150 lies in the blue right half.
    assertArrayEquals(new int[] {255, 0, 0}, rgb(s, 50, 50));
    assertArrayEquals(new int[] {0, 0, 255}, rgb(s, 150, 50));
    mouse(10, 10, RIGHT, 0);
    answer("fileSelected", null);
    assertEquals(600, sketch.width);
    assertTrue(help_screen());
    open(Files.writeString(dir.resolve("notes.md"), "not an image").toFile());
    assertEquals(600, sketch.height);
    assertTrue(help_screen());
  }

  @Test void left_click_measures_and_marks_point() throws Exception {
    mouse(50, 50, LEFT, 0);
    // With no image open, a left click must not print a numbered point.
    assertFalse(console().contains(" : ("), "no image, no point");
    open(image("a.png", 600, 560));
    mouse(50, 50, LEFT, 0);
    assertTrue(console().contains("1 : (50, 50)\n"));
    PImage s = shot();
    assertArrayEquals(MARK_RED, rgb(s, 50, 50));
    // Four pixels below the centre is still marked, which fits the default plus shape of size 5.
    assertArrayEquals(MARK_RED, rgb(s, 50, 54));
    assertTrue(count(s, 0, 560, 600, 600, new int[] {255, 255, 255}) > 10, "message below the image");
    // The click at y 580 falls in the message band, and after the resize x 650 lies past the
    // 600-wide image. Neither click may be counted, so the next point is number 2.
    mouse(50, 580, LEFT, 0);
    EventQueue.invokeAndWait(() -> sketch.getSurface().setSize(700, 600)); // enlarged by hand
    until(() -> sketch.width == 700);
    mouse(650, 50, LEFT, 0);
    mouse(60, 60, LEFT, 0);
    assertTrue(console().endsWith("2 : (60, 60)\n"), "clicks off the image are not measured");
  }

  @Test void shift_click_drops_last_point_never_below_zero() throws Exception {
    File img = open(image("a.png", 600, 560));
    // Shift is posted as held before the click, with zero points, and the count must stop at 0.
    shift_click();
    assertTrue(console().endsWith("Back to 0\n"));
    mouse(10, 10, LEFT, 0);
    mouse(20, 20, LEFT, 0);
    shift_click();
    assertTrue(console().endsWith("1 : (10, 10)\n2 : (20, 20)\nBack to 1\n"));
    mouse(10, 10, RIGHT, 0);
    // One header line plus the single point left after the shift-click drop.
    assertEquals(2, Files.readAllLines(txt(img)).size());
  }

  @Test void ending_image_exports_its_points_and_nothing_without_points() throws Exception {
    File img = open(image("a.png", 600, 560));
    mouse(10, 10, RIGHT, 0);
    assertFalse(Files.exists(txt(img)));
    open(img);
    mouse(10, 10, LEFT, 0);
    mouse(450, 60, LEFT, 0);
    mouse(10, 10, RIGHT, 0);
    // Header is scale, image width, height and name; each row is a 0-based index, x, y and the
    // image's RGB there. So (10,10) is red, and (450,60) is blue because 450 >= 300.
    assertEquals(List.of("1.0\t600\t560\ta.png", "0\t10\t10\t255\t0\t0", "1\t450\t60\t0\t0\t255"),
        Files.readAllLines(txt(img)));
    assertTrue(console().contains("Completed exporting all data to " + img + ".txt\n"));
  }

  @Test void thirty_second_point_exports_and_asks_for_next_file() throws Exception {
    File img = open(image("a.png", 600, 560));
    // Thirty-one presses without releases, at (0,0) to (30,30), are not yet enough to export.
    for (int n = 0; n < 31; n++) sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, n, n, LEFT, 1));
    frames(2);
    assertFalse(Files.exists(txt(img)));
    mouse(99, 99, LEFT, 0);
    // The 32nd point triggers the export: a header plus 32 rows gives 33 lines. It also makes a
    // second file request, the first being from open().
    assertEquals(33, Files.readAllLines(txt(img)).size());
    assertEquals(2, sketch.inputs);
    mouse(5, 5, LEFT, 0);
    press('d', 68);
    // The click at (5,5) is refused, so 'd' still ends with index 31.
    assertTrue(console().endsWith("\n31 : 99 , 99\n"), "no 33rd point");
  }

  @Test void esc_ends_image_then_exits() throws Exception {
    File img = open(image("a.png", 600, 560));
    mouse(10, 10, LEFT, 0);
    // With an image open, the first ESC ends that image (exporting it) and returns to help without
    // exiting.
    press(PApplet.ESC, PApplet.ESC);
    assertTrue(Files.exists(txt(img)));
    assertTrue(help_screen());
    assertEquals(0, sketch.exits);
    assertFalse(console().contains("Exit program."));
    // Posted without a release and awaited by the exit count rather than by frames.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, PApplet.ESC, PApplet.ESC));
    until(() -> sketch.exits == 1);
    assertTrue(console().contains("Exit program.\n"));
  }

  @Test void p_cycles_marker_shape() throws Exception {
    open(image("a.png", 600, 560));
    mouse(50, 50, LEFT, 0);
    List<String> shapes = new ArrayList<>();
    for (int n = 0; n < 5; n++) {
      PImage s = shot();
      // Marked or not: the centre (plus), the top (circle), the corner at -2, -2 (square).
      String shape = "";
      // Probes the centre, 5 above the centre and (-2,-2), giving one bit each, so the expected
      // cycle reads plus, circle, square, hidden, plus.
      for (int[] at : new int[][] {{50, 50}, {50, 45}, {48, 48}}) shape += Arrays.equals(MARK_RED, rgb(s, at[0], at[1])) ? 1 : 0;
      // An empty 21x21 box around the point means the marker is hidden.
      shapes.add(count(s, 40, 40, 61, 61, MARK_RED) == 0 ? "none" : shape);
      press('p', 80);
    }
    assertEquals(List.of("100", "010", "001", "none", "100"), shapes);
  }

  @Test void c_cycles_marker_colour() throws Exception {
    open(image("a.png", 600, 560));
    mouse(50, 50, LEFT, 0);
    for (int[] c : new int[][] {{255, 255, 255}, {0, 0, 0}, MARK_RED}) {
      press('c', 67);
      // (50,54) lies on the plus arm, so it shows the marker colour: white, then black, then back
      // to red.
      assertArrayEquals(c, rgb(shot(), 50, 54));
    }
    assertTrue(console().contains("Change target color\n"));
  }

  @Test void plus_minus_zero_rescale_image_and_points() throws Exception {
    File img = open(image("a.png", 200, 100));
    press('0', 48);
    assertFalse(console().contains("Change scale"), "reset at 1.0 does nothing");
    mouse(61, 41, LEFT, 0);
    // Scale 1.5 makes the window 300 wide and 150+40 high. The point (61,41) becomes (91,61), and
    // its arm pixel at +4 is (91,65).
    press('+', 107);
    assertTrue(console().endsWith("Change scale 1.0 -> 1.5\nLoaded image: " + img + "\n"));
    assertEquals(300, sketch.width);
    assertEquals(190, sketch.height);
    assertArrayEquals(MARK_RED, rgb(shot(), 91, 65));
    // Key code 59 zooms again: 200*2.25 = 450.
    press(';', 59);
    assertEquals(450, sketch.width);
    press('-', 45);
    press('d', 68);
    // The expected numbers match truncating at every rescale: 91*1.5→136, 61*1.5→91, then
    // 136/1.5→90 and 91/1.5→60. Back at 1.0 this gives 60,40, not the clicked 61,41.
    assertTrue(console().endsWith("0 : 90 , 60\n"));
    press('0', 48);
    assertEquals(200, sketch.width);
    press('d', 68);
    assertTrue(console().endsWith("0 : 60 , 40\n"));
    press('+', 43);
    mouse(10, 10, RIGHT, 0);
    // Export uses the current scale and scaled points, but the original image size.
    assertEquals(List.of("1.5\t200\t100\ta.png", "0\t90\t60\t255\t0\t0"), Files.readAllLines(txt(img)));
  }

  @Test void g_cycles_filter_under_markers() throws Exception {
    open(image("a.png", 600, 560));
    mouse(50, 50, LEFT, 0);
    press('g', 71);
    PImage s = shot();
    int[] gray = rgb(s, 20, 20);
    // Gray turns red into equal non-zero channels, while the marker drawn over it stays red.
    assertTrue(gray[0] == gray[1] && gray[1] == gray[2] && gray[0] > 0, "gray");
    assertArrayEquals(MARK_RED, rgb(s, 50, 54));
    press('g', 71);
    s = shot();
    // Inverting red gives cyan.
    assertArrayEquals(new int[] {0, 255, 255}, rgb(s, 20, 20), "invert");
    assertArrayEquals(MARK_RED, rgb(s, 50, 54));
    press('g', 71);
    assertArrayEquals(new int[] {255, 0, 0}, rgb(shot(), 20, 20), "no filter");
  }

  @Test void s_prints_settings() throws Exception {
    press('s', 83);
    assertTrue(console().contains(
        "[Settings]\nMax_measure = 32\nTarget_size = 5\nTarget_color = 255, 80, 80\nScale = 1.0\n"));
  }

  @Test void d_prints_data() throws Exception {
    press('d', 68);
    assertFalse(console().contains("[Data]"), "no image");
    open(image("a.png", 600, 560));
    press('d', 68);
    // With an image but no points, "no data" is printed before the header.
    assertTrue(console().endsWith("no data\n[Data]\n"));
    mouse(10, 20, LEFT, 0);
    mouse(30, 40, LEFT, 0);
    press('d', 68);
    assertTrue(console().endsWith("[Data]\n0 : 10 , 20\n1 : 30 , 40\n"));
  }

  @Test void folder_mode_walks_images_only_and_esc_leaves_it() throws Exception {
    image("a.png", 200, 100);
    image("b.jpg", 160, 80);
    Files.writeString(dir.resolve("old.txt"), "data");
    Files.writeString(dir.resolve("notes.md"), "not an image");
    Files.createDirectory(dir.resolve("sub"));
    press('f', 70);
    // The first folder request starts at an empty path; the second starts at the folder chosen
    // before.
    assertEquals(new File(""), sketch.folder_start);
    answer("folderSelected", null);
    assertFalse(console().contains("Folder mode"), "cancel does nothing");
    answer("folderSelected", dir.toFile());
    for (int n = 0; n < 2; n++) {
      assertTrue(sketch.width == 200 || sketch.width == 160, "an image is open");
      mouse(10, 10, LEFT, 0);
      mouse(10, 10, RIGHT, 0);
    }
    assertTrue(console().endsWith("[Folder mode]:Quit\n"));
    assertEquals(600, sketch.width);
    // A split with limit -1 counts every occurrence, one per image; old.txt, notes.md and sub must
    // be skipped.
    assertEquals(2, console().split("Loaded image: ", -1).length - 1);
    assertTrue(Files.exists(dir.resolve("a.png.txt")) && Files.exists(dir.resolve("b.jpg.txt")));
    press('f', 70);
    assertEquals(dir.toFile(), sketch.folder_start);
    answer("folderSelected", dir.toFile());
    press(PApplet.ESC, PApplet.ESC);
    assertTrue(console().endsWith("[Folder mode]:Quit\n"));
    mouse(10, 10, RIGHT, 0);
    // Folder mode moved between images without a file request, so after quitting, the right click
    // makes the first one.
    assertEquals(1, sketch.inputs, "right click asks for a file again");
  }

  String console() {
    // Assumes single-byte text, since the mark is a byte count used as a character index.
    return console.toString().substring(mark);
  }

  static void until(BooleanSupplier ok) throws InterruptedException {
    // A 10-second deadline turns a stuck sketch into a failed assertion instead of a hung build.
    long end = System.currentTimeMillis() + 10000;
    while (!ok.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(5);
    }
  }

  void frames(int n) throws InterruptedException {
    // The target is computed from a snapshot, so the wait is relative to now.
    int end = sketch.frameCount + n;
    until(() -> sketch.frameCount >= end);
  }

  void mouse(int x, int y, int button, int modifiers) throws InterruptedException {
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, modifiers, x, y, button, 1));
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, modifiers, x, y, button, 1));
    // Two frames: one to handle the queued events and one drawn after them.
    frames(2);
  }

  void shift_click() throws InterruptedException {
    // The shift key event comes before the click and the mouse event carries the SHIFT modifier,
    // so either way of checking shift sees it held.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, Event.SHIFT, (char) PApplet.CODED, PApplet.SHIFT));
    mouse(10, 10, LEFT, Event.SHIFT);
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.RELEASE, 0, (char) PApplet.CODED, PApplet.SHIFT));
  }

  void press(char key, int code) throws InterruptedException {
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, code));
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.RELEASE, 0, key, code));
    frames(2);
  }

  /* Answers a chooser as the host's dialog does, on the event thread. */
  void answer(String callback, File f) throws Exception {
    // selectCallback calls the named method on the sketch with the file, or with null for cancel,
    // just as a closed dialog would.
    EventQueue.invokeAndWait(() -> PApplet.selectCallback(f, callback, sketch));
    frames(2);
  }

  File open(File img) throws Exception {
    mouse(300, 300, RIGHT, 0);
    answer("fileSelected", img);
    return img;
  }

  static Path txt(File img) {
    return Path.of(img + ".txt");
  }

  PImage shot() throws InterruptedException {
    sketch.shot = null;
    until(() -> sketch.shot != null);
    return sketch.shot;
  }

  /* The title, drawn in the first marker colour, shows only on the help screen. */
  boolean help_screen() throws InterruptedException {
    // More than 50 red pixels in the top 40 rows means the title is showing.
    return count(shot(), 0, 0, 600, 40, MARK_RED) > 50;
  }

  static int[] rgb(PImage s, int x, int y) {
    int c = s.get(x, y);
    // Unpacks the ARGB int and drops alpha.
    return new int[] {c >> 16 & 255, c >> 8 & 255, c & 255};
  }

  /**
   * The box is half-open: x0 <= x < x1 and y0 <= y < y1.
   */
  static int count(PImage s, int x0, int y0, int x1, int y1, int[] c) {
    int n = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) n += Arrays.equals(c, rgb(s, x, y)) ? 1 : 0;
    }
    return n;
  }

  /* Red on the left half, blue on the right. At 600x560 the window keeps the help screen's size. */
  File image(String name, int w, int h) throws Exception {
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) b.setRGB(x, y, x < w / 2 ? 0xFF0000 : 0x0000FF);
    }
    File f = dir.resolve(name).toFile();
    // The last three characters of the name serve as the ImageIO format, for example png or jpg.
    ImageIO.write(b, name.substring(name.length() - 3), f);
    return f;
  }
}
