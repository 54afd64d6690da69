/*
 * A Processing sketch for measuring points on images. It opens one image file, or each image in a
 * chosen folder in turn, and records the pixel position and color of each left click. It writes
 * the points to a tab-separated text file beside the image. draw, the mouse and key handlers, and
 * the chooser callbacks all share one CurrentImage, which holds the image, its scale, the point
 * list, the folder position and the filter choice. Points are exported when an image with points
 * is closed through flush_data, when the point limit is reached, or on exit. A ShortMessage shows
 * the latest status in a strip below the image.
 */
import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PImage;

public class gokuraku_measure extends PApplet {
  /**
   * Shared by draw, the input handlers and the chooser callbacks, which run on another thread.
   */
  CurrentImage ci;
  ShortMessage shortMessage;
  final int Scr_w = 600;
  final int Scr_h = 600;

  public void setup() {
    ci = new CurrentImage();
    shortMessage = new ShortMessage();
    surface.setResizable(true);
    // The animation thread draws every frame. Repaints asked by the window system would race it
    // for the canvas buffers after a resize and stop the sketch, so they are ignored.
    ((java.awt.Component) surface.getNative()).setIgnoreRepaint(true);
  }

  public void draw() {
    // Gray fill for the background rectangle drawn next.
    fill(72.0f, 72.0f, 72.0f);
    // The choosers' callbacks run on the event thread and may clear ci.img while a frame is drawn.
    PImage shown = ci.img;
    if (shown != null) {
      int cnt = 0;
      //display
      rect(0f, 0f, width, height);
      image(shown, 0f, 0f);
      // The filter runs after the image is drawn and before the markers, so it changes the picture
      // but not the markers.
      ci.apply_filter();
      
      //plot data point
      for (cnt = 0; cnt < ci._counter; cnt++) {
        ci.target.plot(ci.measured[cnt].px, ci.measured[cnt].py);
      }
    } else {
      //display version & usage if no data
      int x = 16;
      int y = 32;
      int dx = 150;
      int dy = 40;
      noStroke();
      fill(72.0f, 72.0f, 72.0f);
      // While no image is open, the window is forced back to 600x600 on every frame.
      surface.setSize(Scr_w, Scr_h);
      rect(0f, 0f, Scr_w - 1f, Scr_h - 1);
      fill(Target_color[0][0], Target_color[0][1], Target_color[0][2]);
      textSize(28);
      text("Gokuraku measure (@example_user) Ver." + Version,x,y);
      y += dy;
      textSize(24);
      // The usage text takes the currently chosen marker color.
      fill(Target_color[ci.target.t_color][0], Target_color[ci.target.t_color][1], Target_color[ci.target.t_color][2]);
      text("(Left click)", x, y);
      text(": measure", x+dx, y);
      y += dy;
      text("Shift+(left)", x, y);
      text(": back", x+dx, y);
      y += dy;
      text("(Right clisk)", x,y);
      text(": end / select file", x+dx, y);
      y += dy;
      text("[ESC]", x,y);
      text(": end / exit", x+dx, y);
      y += dy;
      text("[p]", x,y);
      text(": change plot type", x+dx, y);
      y += dy;
      text("[c]", x,y);
      text(": change plot color", x+dx, y);
      y += dy;
      text("[+][-][0]", x,y);
      text(": scale up, down, reset", x+dx, y);
      y += dy;
      text("[g]", x,y);
      text(": Gray,Invert", x+dx, y);
      y += dy;
      text("[s]", x,y);
      text(": show settings (Console)", x+dx, y);
      y += dy;
      text("[d]", x,y);
      text(": show data (Console)", x+dx, y);
      y += dy;
      text("[f]", x , y);
      text(": select folder (folder mode)", x+dx, y);
      y += dy;
    }
    shortMessage.display_short_message();
  }


  public void mousePressed() {
    if (mouseButton == RIGHT) {
      // flush_data exports any points and clears the image. In folder mode the next image opens,
      // and folder mode ends when none is left.
      ci.flush_data();
      if (ci.folder_mode) {
        if (ci.next_image() == null) ci.quit_folder_mode();
      } else {
        open_fileselector();
      }
    } else if (mouseButton == LEFT) {
      if (ci.img != null) {
        // Shift held while left-clicking removes the last point instead of adding one.
        if (keyPressed && keyCode == SHIFT) {
          ci.back();
        } else {
          ci.measure(mouseX, mouseY);
        }
      }
    }
  }
 
  /***************
   * keyboard event
   ***************/
  public void keyPressed() {
    // Each group of case labels lists several key codes that trigger the same action.
    switch(keyCode) {
    case ESC:
      if (ci.img == null) {
        terminate();
      } else {
        ci.flush_data();
        if (ci.folder_mode) ci.quit_folder_mode();
        key = 0; //keep ESC from closing the sketch
      }
      break;    
    case 59:
    case 107:
    case 43:
      // With Scale_rate 1.5, a scale of 1.0 becomes 1.5, and minus turns 1.5 back into 1.0.
      ci.rescale(Scale_rate);
      break;
    case 109:
    case 45:
      ci.rescale(1.0f/Scale_rate);
      break;
    case 96:
    case 48:
      // A rate of 0 makes rescale reset the scale to 1.0.
      ci.rescale(0);
      break;
    case 67:
    case 99:
      ci.target.change_color();
      shortMessage.set_message("Change target color");
      break;
    case 68:
    case 100:
      show_alldata();
      break;
    case 115:
    case 83:
      show_settings();
      break;
    case 102:
    case 70:
      File fp = new File(ci.folder_mode_folder);
      // The chooser calls folderSelected by name, so that method must keep its name.
      selectFolder("Select a folder to process:", "folderSelected", fp);
      break;
    case 80:
    case 112:
      ci.target.change_shape();
      shortMessage.set_message("Change target shape");
      break;
    case 71:
    case 103:
      ci.change_filter();
      shortMessage.set_message("Change filter");
      break;
    }
  }

  public void open_fileselector() {
    // The chooser calls fileSelected by name once the user picks a file or cancels.
    selectInput("Select a file to process:", "fileSelected");
  }

  public void fileSelected(File selection) {
    ci.flush_data();
    if (selection == null) {
      // Cancelling leaves no image, so draw shows the usage screen again.
      ci.img = null;
    } else {
      ci.load(selection.getAbsolutePath());
    }
  }

  public void folderSelected(File selection) {
    if (selection == null) {
      return;
    } else {
      ci.flush_data();
      // Remembered so the next [f] starts the folder chooser here.
      ci.folder_mode_folder = selection.getAbsolutePath();
      shortMessage.set_message("User select folder = " + ci.folder_mode_folder);
      ci.open_folder(selection.listFiles());
    }
  }

  public void terminate() {
    if (ci.img != null) {
      // This export writes the header line even when no point was taken.
      ci.export_data();
    }
    println("Exit program.");
    exit();
  }

  public void show_settings() {
    println("[Settings]");
    println("Max_measure = " + Max_measure);
    println("Target_size = " + Target_size);
    println("Target_color = " + Target_color[ci.target.t_color][0] + ", " + Target_color[ci.target.t_color][1] + ", " + Target_color[ci.target.t_color][2]);
    println("Scale = " + ci.scale);
  }

  public void show_alldata() {
    if (ci.img == null) return;
    if (ci._counter <= 0) println("no data");
    println("[Data]");
    for (int n = 0; n < ci._counter; n++) {
      println(n + " : "+ci.measured[n].px+" , "+ci.measured[n].py);
    }
  }

  /******************
   *Class
   ******************/
  /*CurrentImage
   * Class that manages the data being measured.   
   */
  class CurrentImage {
    /**
     * Null means no image is open. draw then shows the usage screen, and clicks are ignored.
     */
    PImage img;
    String fullpathname;
    /**
     * Factor applied to each loaded image. Points are stored in scaled coordinates.
     */
    double scale;
    /**
     * Unscaled size, written to the export header.
     */
    int org_width;
    int org_height;
    boolean folder_mode;
    File[] files;
    /**
     * Index in files of the image being shown.
     */
    int f_no;
    /**
     * -1 means no filter. 0 and 1 index filter_type.
     */
    int filter_no;
    String folder_mode_folder;
    /**
     * Number of valid entries in measured. Entries past it are reused by later clicks.
     */
    int _counter;
    PointData measured[];
    TargetMarker target;

    CurrentImage() {
      img = null;
      fullpathname = null;
      // Every slot gets a PointData object up front, so measure only overwrites fields.
      measured = new PointData[Max_measure];
      _counter = 0;
      scale = Initial_scale;
      org_height = -1;
      org_width = -1;
      folder_mode = false;
      files = null;
      f_no = 0;
      filter_no = -1;
      folder_mode_folder = "";

      _counter = 0;
      while (_counter < Max_measure) {
        measured[_counter] = new PointData();
        _counter++;
      }
      target = new TargetMarker();
    }

    /**
     * A null path reloads the current file, for example after a rescale, and keeps the points.
     */
    public PImage load(String path) {
      boolean reload = false;
      if (path == null)  reload = true;
      if (!reload) {
        fullpathname = path;
      }     
      // Reading from disk each time means resizing always starts from the original pixels, so
      // scaling loss does not build up.
      PImage loaded = loadImage(fullpathname);
      if (loaded == null) {
        return null;
      }
      img = loaded;
      println("Loaded image: "+fullpathname);
      org_width = img.width;
      org_height = img.height;
      if (scale != 1.0f) {
        // At scale 1.5, an 800x600 image becomes 1200x900.
        img.resize((int)(img.width*scale), (int)(img.height*scale));
      }
      // The window gets 40 extra pixels of height for the message strip.
      surface.setSize(img.width, 40 + img.height);
      if (!reload) {
        // Only a newly chosen file starts a fresh point list.
        _counter = 0;
      }
      return img;
    }
    public PImage reload() {
      if (fullpathname == null) return null;
      return load(null);
    }

    public int measure(int x, int y) { //click event
      if (_counter >= Max_measure) return _counter;
      // Clicks off the image (the message strip below it, or a window enlarged by hand) have no
      // pixel to read and are not measured.
      if (x >= img.width || y >= img.height) return _counter;
      measured[_counter].px = x;
      measured[_counter].py = y;
      // The color comes from the displayed, scaled image.
      measured[_counter].get_color(img);
      shortMessage.set_message((_counter + 1)+" : (" + x +", "+ y +")");
      _counter++;      
      // When the last slot is filled, the points are exported and a new file is requested.
      if (_counter >= Max_measure) {
        ci.export_data();
        open_fileselector();
      }
      return _counter;
    }
    public int back() { //[shift]+(左クリック)
      // The point is not erased. The next click overwrites that slot.
      if (--_counter < 0) _counter = 0;
      shortMessage.set_message("Back to " + _counter);
      return _counter;
    }
    public void export_data(){
      int cnt = 0;
      // For example, photo.jpg is exported as photo.jpg.txt.
      String dest_filename = fullpathname + Export_ext;
      PrintWriter output = createWriter(dest_filename);
      if (output != null) {
        File fp = new File(fullpathname);
        // The header holds scale, original width, original height and file name. Each row holds
        // index, x, y, red, green and blue in scaled coordinates.
        output.println(""+scale+"\t"+org_width+"\t"+org_height+"\t"+fp.getName());
        for (cnt = 0; cnt < ci._counter; cnt++) {
          output.print(""+cnt+"\t"+ci.measured[cnt].px+"\t"+ci.measured[cnt].py);
          // red, green and blue take the 0-255 channels out of the ARGB color.
          output.println("\t"+(int)red(ci.measured[cnt].c)+"\t"+(int)green(ci.measured[cnt].c)+"\t"+(int)blue(ci.measured[cnt].c));
        }
        output.flush();
        output.close();
        shortMessage.set_message("Completed exporting all data to " + dest_filename);
      } else {
        println("Error: Can't open file ="+dest_filename);
      }    
    }
    public void flush_data() {
      // Points are exported only if an image is open and has at least one point. The image is
      // cleared in every case.
      if (ci.img != null) {
        if (ci._counter > 0) {
          export_data();
        }
      }
      ci.img = null;
    }    
    public void open_folder(File[] f) {
      files = f;
      f_no = 0;
      folder_mode = true;
      shortMessage.set_message("[Folder mode]:Start");
      // Passing true checks files[0] itself instead of moving past it.
      if (next_image(true) == null) quit_folder_mode();
    }
    public PImage next_image() {
      return next_image(false);
    }
    public PImage next_image(boolean first) {
      PImage ret = null;
      if (!first) f_no++;
      // Skips exported .txt files, directories and files that fail to load. For a.txt, sub, b.png,
      // the loop stops with f_no at 2.
      while (f_no < files.length && (files[f_no].getPath().endsWith(".txt") || files[f_no].isDirectory() || (ret = loadImage(files[f_no].getAbsolutePath())) == null)) {
        f_no++;
      }
      // A null ret means the list ran out without a loadable image.
      if (ret == null) return null;
      // The probe image is discarded. load reads the file again so scale, window size and counter
      // are set.
      ret = load(files[f_no].getAbsolutePath());
      return ret;
    }
    public void quit_folder_mode() {
      folder_mode = false;
      img = null;
      shortMessage.set_message("[Folder mode]:Quit");
    }

    public void rescale(double rate) {
      double pre_scale = scale;
      if (rate == 0) { //scale reset
        if (scale == 1.0) return;
        scale = 1.0;
      } else {
        scale = scale * rate;
      }
      if (_counter > 0) {
        for (int n = 0; n < _counter; n++) {
          // A point at x 300 at scale 1.5, reset to 1.0, becomes 300 / 1.5 * 1.0 = 200. Fractions
          // are truncated.
          measured[n].px = (int)(measured[n].px / pre_scale * scale);
          measured[n].py = (int)(measured[n].py / pre_scale * scale);
        }
      }
      shortMessage.set_message("Change scale "+pre_scale+" -> "+scale);
      // Reloads the file at the new scale. Without a file, reload does nothing.
      reload();
    }

    public void change_filter(){
      // Cycles through -1, 0, 1 and back to -1.
      if(++filter_no >1) filter_no = -1;
    }

    public void apply_filter(){
      // filter works on the whole canvas drawn so far, not on the stored image.
      if(filter_no >=0) filter(filter_type[filter_no]);
    }
  }

  /******************
   * Class: PointData
   */
  class PointData {
    int px;
    int py;
    int c; //pixel color (ARGB)

    PointData() {
      py = -1;
      px = -1;
    }

    public void get_color(PImage img) {
      // Pixels are stored row by row. x 10, y 2 in a 100-wide image is index 210.
      c = img.pixels[px+py*img.width];
    }
  }

  /******************
   * Class: ShortMessage
   */
  class ShortMessage {
    /**
     * millis time of the last message. The message shows for Delay_message ms after it.
     */
    private int start;
    private String message;

    ShortMessage() {
      start = millis();
      message = "";
    }
    public void set_message(String str) {
      message = str;
      println(str);
      start = millis();
    }
    public void display_short_message() {
      if (millis() - start < Delay_message) {
        fill(255.0f, 255.0f, 255.0f);
        textSize(16);
        // Drawn inside the strip that load adds below the image.
        text(message, 8, height-24);
      }
    }
  }

  /******************
   * Class: TargetMarker : mark on data point
   */

  class TargetMarker {
    char mode;
    int size;
    int t_color;
    TargetMarker() {
      // 0 draws nothing, 1 a plus, 2 a circle and 3 a square.
      mode = 1;
      size = Target_size;
      t_color = 0;
    }

    public void change_shape() {
      if (++mode > 3) mode = 0;
    }

    public void change_color() {
      // Wraps to 0 after the last row of Target_color.
      if (++t_color > Target_color.length-1) t_color = 0;
    }

    public void plot(int x, int y) {
      stroke(Target_color[t_color][0], Target_color[t_color][1], Target_color[t_color][2]);
      noFill();
      switch(mode) {
      case 0:
        break;
      case 1:
        //Plus mark
        line(x-size, y, x+size, y);
        line(x, y-size, x, y+size);
        break;
      case 2:
        // A diameter of size*2 gives a circle of radius size.
        ellipse(x, y, size*2, size*2);
        break;
      case 3:
        // CENTER mode centers the square on the point. Restoring CORNER keeps the background
        // rectangles in draw anchored at the top left.
        rectMode(CENTER);
        // With Target_size 5, each side is 3 pixels.
        rect(x, y, size*0.6f, size*0.6f);
        rectMode(CORNER);
        break;
      default:
        // Any mode outside 0 to 3 falls back to drawing nothing.
        mode = 0;
        break;
      }
    }
  }

  /******************
   * parms
   ******************/
  final int Max_measure = 32;
  final int Target_size = 5;
  final int[][] Target_color = {{255, 80, 80}, {255, 255, 255}, {0, 0, 0}};
  final double Initial_scale = 1.0f;
  final double Scale_rate = 1.5f;
  final String Export_ext = ".txt";
  /**
   * Indexed by filter_no, which change_filter keeps at 0 or 1 when a filter is active.
   */
  final int[] filter_type = {GRAY, INVERT};
  final int Delay_message = 2000;
  final String Version = "2.0";

  public static void main(String[] passedArgs) {
    // PApplet.main starts the sketch by this class name and appends any command-line arguments.
    String[] appletArgs = new String[] { "gokuraku_measure" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
