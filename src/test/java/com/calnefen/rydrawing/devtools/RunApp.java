package com.calnefen.rydrawing.devtools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric (the app's host here) outside of the test suite.
 *
 * <pre>
 * mvn -q test-compile exec:exec@run-app -Dapp.args="STEP..."
 * </pre>
 *
 * Starts the Application class named in AndroidManifest.xml and the MAIN/LAUNCHER activity (or the
 * one given with --activity), then runs the steps in order and prints after each the current
 * activity, its toasts, dialogs and popups, and what it asked of other apps. Screens are started
 * as Android does (intents parcelled, launch flags and launch modes, results only to a screen that
 * asked for one). The screen is a common phone's (360x640dp, xhdpi); windows are placed and get
 * the focus as a phone's window manager does. Views are looked up in the popup or dialog in front,
 * else the screen; only a shown, enabled view is pressed, by a touch at its centre that goes to the
 * window in front there. Steps:
 * <pre>
 *   --activity CLASS        start this activity instead of the launcher (first step only)
 *   --click ID              press the view with this id name (follows startActivity)
 *   --click-text TEXT       press the shown view with this text (or its clickable parent: a
 *                           tab, a row)
 *   --click-item ID N       press the item at adapter position N of the list (RecyclerView) ID
 *   --long-click-item ID N  press and hold the item at adapter position N of the list ID
 *   --tap X,Y               a tap at X,Y of the screen in pixels (e.g. a first-use guide)
 *   --type ID TEXT          set the text of an EditText, '' for none (@code: the code last
 *                           "sent" by SMS or mail)
 *   --draw ID X,Y;X,Y;...   draw one stroke on a view (down, moves, up; view coordinates)
 *   --back                  press back (closes the popup or dialog in front, else the screen)
 *   --pick FILE.png         the gallery or camera app that the screen asked for a picture gives it
 *   --open-link URL         a browser opens the link: the app's screen that takes it starts
 *                           (@clipboard: the link last copied)
 *   --restart               close every screen and open the app again from the launcher
 *   --clear-data            the phone's "Clear storage": the app's process and data end; the
 *                           steps after it run in a new process, as a new install
 *   --sign-in-elsewhere ID  the signed-in user (phone or email) signs in on another phone
 *   --wait MS               let MS milliseconds pass (the main looper's clock and real time for
 *                           the app's background threads)
 *   --dump                  print the view tree of the current activity
 *   --screenshot FILE.png   save a PNG of the screen with its dialogs and popups
 *   --log                   print the app's log (android.util.Log) too (first step only)
 *   --qualifiers Q          Robolectric qualifiers over the screen's, e.g. zh-rCN or land
 *   --board-points X,Y,P;.. the pen on the stand-in board (board units; pressure 0 = lifted): live
 *                           to the app in real-time mode, else kept on the board's open page
 *   --board-page X,Y,P;...  a written page stored on the board (for a sync)
 *   --board-qr              the board's QR code in front of the scanning screen (ScanActivity)
 *   --board-button A|B|important  a button of the board: A sync, B new page, important page
 *   --ad pop|float          the ad server stand-in offers an ad of that kind (before the app starts)
 * </pre>
 */
public final class RunApp {
  private RunApp() {}

  public static void main(String[] args) {
    if (args.length == 0 && System.getenv("RUNAPP_ARGS") != null) {
      args = words(System.getenv("RUNAPP_ARGS")).toArray(new String[0]);
    }
    if (args.length > 0 && "--help".equals(args[0])) {
      System.out.println("usage: RunApp [--activity CLASS] [--click ID] [--click-text TEXT] [--click-item ID N] [--long-click-item ID N]"
          + " [--type ID TEXT]"
          + " [--tap X,Y] [--draw ID X,Y;X,Y...] [--back] [--pick FILE.png] [--open-link URL] [--restart] [--clear-data]"
          + " [--sign-in-elsewhere ID] [--wait MS] [--dump] [--screenshot FILE.png]"
          + " [--log] [--qualifiers Q] [--board-points X,Y,P;...] [--board-page X,Y,P;...]"
          + " [--board-qr] [--board-button A|B|important] [--ad pop|float] ...");
      System.exit(0);
    }
    List<String> steps = new ArrayList<>(Arrays.asList(args));
    for (int i = steps.indexOf("--ad"); i >= 0 && i + 1 < steps.size(); i = steps.indexOf("--ad")) {
      steps.remove(i);
      localserver.AdServer.offer("float".equals(steps.remove(i)) ? localserver.AdServer.FLOAT
          : localserver.AdServer.POP, 1, 2);
    }
    int q = steps.indexOf("--qualifiers");
    if (q >= 0 && q + 1 < steps.size()) {
      steps.remove(q);
      System.setProperty(RunAppSession.QUALIFIERS, RunAppSession.SCREEN + " +" + steps.remove(q));
    }
    // the window manager places each window by its size, gravity and offsets, on the screen
    System.setProperty("robolectric.windowManager.useRequestedSize", "true");
    // the stand-ins of the app's servers, on 127.0.0.1, before the application starts
    System.out.println("local servers: " + localserver.LocalServers.start());
    localserver.UpdateServer.install();
    localserver.StorageServer.install();

    // RobolectricTestRunner builds the Android environment (sandbox class loader, resources,
    // Application); JUnitCore is only the way to ask it for one. Each --clear-data ends the app's
    // process; the steps after it run in a new one (a new sandbox, with no data), the servers kept.
    boolean ok = true;
    for (int from = 0, to; ok && from <= steps.size(); from = to + 1) {
      to = steps.subList(from, steps.size()).indexOf("--clear-data");
      to = to < 0 ? steps.size() : from + to;
      // the new process logs as the first did
      List<String> process = new ArrayList<>(from > 0 && "--log".equals(steps.get(0)) ? List.of("--log") : List.of());
      process.addAll(steps.subList(from, to));
      System.setProperty(RunAppSession.STEPS, String.join("\n", process));
      Result result = new JUnitCore().run(Request.method(RunAppSession.class, "run"));
      for (Failure failure : result.getFailures()) {
        System.err.println(failure.getTrace());
      }
      ok = result.wasSuccessful();
      if (to < steps.size()) {
        System.out.println("after --clear-data: the app's data is cleared and the app closed");
      }
    }
    System.exit(ok ? 0 : 1);
  }

  /** The words of a command line as a shell splits them: '...' or "..." is one word, '' an empty one. */
  static List<String> words(String line) {
    List<String> words = new ArrayList<>();
    StringBuilder word = null;
    char quote = 0;
    for (char c : line.toCharArray()) {
      if (quote != 0 && c != quote) {
        word.append(c);
      } else if (quote != 0) {
        quote = 0;
      } else if (c == '\'' || c == '"') {
        quote = c;
        word = word == null ? new StringBuilder() : word;
      } else if (Character.isWhitespace(c)) {
        if (word != null) {
          words.add(word.toString());
        }
        word = null;
      } else {
        word = word == null ? new StringBuilder() : word;
        word.append(c);
      }
    }
    if (word != null) {
      words.add(word.toString());
    }
    return words;
  }
}
