package org.galrilor;

import java.io.IOException;

/**
 * Reads a password from the console while a background thread masks the input.
 */
public class ConsolePasswordInput {
//....Class Methods................................................................

  public static String getPassword()
    throws IOException {
    // Uses the plain asterisk mask.
    return getPassword(false);
  }

  /**
  *
  * @param useShiftingMask Whether or not to use a shifting, scrolling input mask (i.e.,
  *                "curtain")
  */
  public static String getPassword(boolean useShiftingMask)
    throws IOException {
    PasswordMaskingThread maskingThread = new PasswordMaskingThread(useShiftingMask);
    maskingThread.start();
    String password = "";
    char aChar = 0;
    do {
      int read = System.in.read();
      // Stopped after the first read returns, so the mask covers only the wait for the line; once
      // Enter is pressed the rest of the buffered line is read without masking.
      maskingThread.quit();
      if (read == -1) {
        // End of input
        break;
      }
      aChar = (char)read;

      // A line ends with "\n" or "\r\n"; a '\r' followed by anything else is dropped
      // together with that character.
      if (aChar == '\r') {
        // This second read may block or return -1; a lone '\r' at end of input is dropped and the
        // loop goes on, so the next read returns -1 and ends it.
        if (System.in.read() == '\n') {
          break;
        }
      } else if (aChar == '\n') {
        break;
      } else {
        // Builds the result one char at a time, so each byte read becomes one char; multibyte
        // input is not decoded.
        password += aChar;
      }
    } while (true);
    return password;
  }

/**
 * Reads a password with the plain mask, then one with the shifting mask, and
 * prints each of them.
 */
  public static void main(String[] args) {
    try {
      String s = getPassword(false);
      System.out.println("\nPassword is \"" + s + "\"");
    } catch(IOException ioe) {
      System.err.println("Could not read password from input");
    }
	System.out.println();
    try {
      String s = getPassword(true);
      System.out.println("\nPassword is \"" + s + "\"");
    } catch(IOException ioe) {
      System.err.println("Could not read password from input");
    }
  }

//...................................................................................
//  INNER CLASSES
//...................................................................................
/**
 * A thread to be run as a background thread and overwrite a "password" entered
 * on the same line on the console as a mask.  It writes either a row of asterisks
 * or a string of random characters over the line where the user is typing the
 * password.
 * <p>
 * Like this:<br>
 * <pre>
 * Password: **********
 * </pre>
 */
private static class PasswordMaskingThread extends Thread {
//....Property Fields..............................................................
  /**
  * Shift masks to make the password "scroll" across the field
  */
  private String[] masks;

  /** To toggle shift masks on and off */
  private boolean useShiftingMask;

  /** Internal stopping point for the thread */
  private volatile boolean stop = false;

  /** Index of current mask symbol */
  private int index;

//....Inner Class Constructors.........................................................
/**
 * Default constructor; merely sets the asterisk mask as default.
 */
  public PasswordMaskingThread() {
    useShiftingMask = false;
  }

/**
 * Constructor; takes a flag @a useShiftingMask, which tells the thread how to
 * mask what the user types.  If @a false, leaves '*' as the mask character (see
 * run method for details), otherwise, it builds twenty masks of ten random
 * characters each, which are shown in turn so the mask "shifts".
 */
public PasswordMaskingThread(boolean useShiftingMask) {
    if (useShiftingMask) {

      // A set of random masks to serve as the password overlay...
      this.masks = new String[20];

      for (int i = 0; i < masks.length; i++) {
        this.masks[i] = "";
        // Math.random()*90 + 33 lies in [33, 123), so the cast gives codes 33 through 122, '!' to
        // 'z'.
        this.masks[i] += (char) (Math.random()*90 + 33);  // Randomly sample ASCII chars from '!' to 'z'
        this.masks[i] += (char) (Math.random()*90 + 33);
        this.masks[i] += (char) (Math.random()*90 + 33);
        this.masks[i] += (char) (Math.random()*90 + 33);
        this.masks[i] += (char) (Math.random()*90 + 33);
        this.masks[i] += (char) (Math.random()*90 + 33);
        this.masks[i] += (char) (Math.random()*90 + 33);
        this.masks[i] += (char) (Math.random()*90 + 33);
        this.masks[i] += (char) (Math.random()*90 + 33);
        this.masks[i] += (char) (Math.random()*90 + 33);
      }

    }
    this.useShiftingMask = useShiftingMask;
    // Initial index into the list of mask strings
    this.index = 0;
  }

//....Threaded Method...............................................................

/**
 * Every 50 ms prints a line of mask characters followed by a carriage return,
 * which overwrites any password that got printed there, until quit() is called.
 */
  public void run() {
    while (!stop) {
      try {
        // The 50 ms pause sets how often the mask is redrawn; an interrupt only cuts one pause
        // short and the loop keeps running.
        this.sleep(50);
      } catch (InterruptedException iex) {
		;
	  }
      if (this.useShiftingMask) {
        // Checked again after the sleep so no mask is printed once quit() has been called during
        // it.
        if (!stop) {
          // The trailing space and second "\rPassword: " return the cursor to the start of the
          // field, so the next typed character lands where the mask begins.
          System.out.print("\rPassword: " + masks[index] + " \rPassword: ");
        }
        // Wraps after the twentieth mask, so the masks repeat in a cycle.
        index = (index + 1) % masks.length;
      } else if (!stop) {
        System.out.print("\rPassword: **********\rPassword: ");
      }
      System.out.flush();
    }
  }

/**
 * Kill this thread.
 */
  public void quit() {
    stop = true;
  }
}

}
