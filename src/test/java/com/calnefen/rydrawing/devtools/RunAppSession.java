package com.calnefen.rydrawing.devtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.scan.core.AbstractQRCodeView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Not a test: the body of {@link RunApp}, run inside Robolectric's Android environment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunAppSession {
  static final String STEPS = "runapp.steps";

  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private int toastsSeen;
  private Dialog dialogSeen;
  private final java.util.Set<String> pagesSeen = new java.util.HashSet<>();

  @Test
  public void run() throws Exception {
    Deque<String> args = new ArrayDeque<>(Arrays.asList(System.getProperty(STEPS, "").split("\n")));
    args.removeIf(String::isEmpty);
    if ("--log".equals(args.peekFirst())) {
      args.pollFirst();
      org.robolectric.shadows.ShadowLog.stream = System.out;
    }
    if ("--qualifiers".equals(args.peekFirst())) {
      args.pollFirst();
      RuntimeEnvironment.setQualifiers(args.pollFirst());
    }
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("application: " + app.getClass().getName());
    // Bluetooth is off under Robolectric; the board is found only with the adapter on
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

    Intent launch;
    if ("--activity".equals(args.peekFirst())) {
      args.pollFirst();
      launch = new Intent().setClassName(app, args.pollFirst());
    } else {
      launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      if (launch == null) {
        throw new IllegalStateException("no MAIN/LAUNCHER activity in AndroidManifest.xml");
      }
    }
    start(launch);
    report("start");

    while (!args.isEmpty()) {
      String step = args.pollFirst();
      switch (step) {
        case "--click":
          view(args.pollFirst()).performClick();
          break;
        case "--click-text":
          clickable(viewWithText(args.pollFirst())).performClick();
          break;
        case "--click-item":
          ((androidx.recyclerview.widget.RecyclerView) view(args.pollFirst()))
              .findViewHolderForAdapterPosition(Integer.parseInt(args.pollFirst())).itemView.performClick();
          break;
        case "--tap":
          // a touch down and up at one point of the window
          String touched = args.pollFirst();
          draw(current().getWindow().getDecorView(), touched + ";" + touched);
          break;
        case "--type":
          View field = view(args.pollFirst());
          String text = args.pollFirst();
          // @code: the code the account server stand-in last "sent" by SMS or mail
          ((TextView) field).setText("@code".equals(text) ? lastCodeSent() : text);
          break;
        case "--draw":
          draw(view(args.pollFirst()), args.pollFirst());
          break;
        case "--back":
          current().onBackPressed();
          break;
        case "--wait":
          waitFor(Long.parseLong(args.pollFirst()));
          break;
        case "--board-points":
          // the pen on the stand-in board: X,Y,P;... (pressure 0 = lifted)
          for (int[] point : boardPoints(args.pollFirst())) {
            RyDrawingManager.getInstance().penPoint(point[0], point[1], point[2]);
          }
          ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
          break;
        case "--board-qr":
          // the board's QR code in front of the scanning screen's camera
          ((AbstractQRCodeView.Delegate) current()).onScanQRCodeSuccess(RyDrawingManager.BOARD_NAME);
          break;
        case "--board-page":
          RyDrawingManager.getInstance().storePage(boardPoints(args.pollFirst()), false);
          break;
        case "--board-button":
          String button = args.pollFirst();
          if ("A".equals(button)) {
            RyDrawingManager.getInstance().pressButtonA();
          } else if ("B".equals(button)) {
            RyDrawingManager.getInstance().pressButtonB();
          } else if ("important".equals(button)) {
            RyDrawingManager.getInstance().pressImportantButton();
          } else {
            throw new IllegalArgumentException("--board-button A|B|important, not " + button);
          }
          ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
          break;
        case "--dump":
          dump(current().getWindow().getDecorView(), "");
          continue;
        case "--screenshot":
          screenshot(current().getWindow().getDecorView(), new File(args.pollFirst()));
          continue;
        default:
          throw new IllegalArgumentException("unknown step: " + step + " (see RunApp --help)");
      }
      idle();
      followStartedActivities();
      report(step);
    }
  }

  private Activity current() {
    if (stack.isEmpty()) {
      throw new IllegalStateException("no activity is running");
    }
    return stack.peek().get();
  }

  private View view(String idName) {
    Activity activity = current();
    int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
    View view = id == 0 ? null : activity.findViewById(id);
    if (view == null) {
      throw new IllegalArgumentException("no view with id '" + idName + "' in "
          + activity.getClass().getName());
    }
    return view;
  }

  /** The shown view with this text, in the dialog in front or else in the current activity. */
  private View viewWithText(String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View found = dialog != null && dialog.isShowing()
        ? withText(dialog.getWindow().getDecorView(), text) : null;
    if (found == null) {
      found = withText(current().getWindow().getDecorView(), text);
    }
    if (found == null) {
      throw new IllegalArgumentException("no view shows '" + text + "' in "
          + current().getClass().getName());
    }
    return found;
  }

  private static View withText(View view, String text) {
    if (view instanceof TextView && view.isShown()
        && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = withText(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The view or the nearest of its parents that takes clicks (a row, a tab). */
  private static View clickable(View view) {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v.isClickable()) {
        return v;
      }
    }
    return view;
  }

  private void start(Intent intent) throws ClassNotFoundException {
    ComponentName component = intent.getComponent();
    if (component == null) {
      component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
    }
    if (component == null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())
        && !stack.isEmpty()) {
      allowPermissions(current());
      return;
    }
    if (component == null) {
      System.out.println("  not started (no activity of the app): " + intent.getAction());
      return;
    }
    Class<? extends Activity> type =
        Class.forName(component.getClassName()).asSubclass(Activity.class);
    if (!stack.isEmpty()) {
      stack.peek().pause().stop();
    }
    stack.push(Robolectric.buildActivity(type, intent).setup());
    idle();
  }

  /** The system's permission dialog: the user allows what the screen asked for. */
  private static void allowPermissions(Activity activity) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    System.out.println("  permissions allowed: " + String.join(", ", request.requestedPermissions));
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[request.requestedPermissions.length]);
    idle();
  }

  /** Starts what the current activity asked for and drops the activities that finished. */
  private void followStartedActivities() throws ClassNotFoundException {
    while (!stack.isEmpty()) {
      Intent next = shadowOf(current()).getNextStartedActivity();
      if (next != null) {
        start(next);
        continue;
      }
      if (current().isFinishing() || current().isDestroyed()) {
        ActivityController<? extends Activity> done = stack.pop();
        Intent data = shadowOf(done.get()).getResultIntent();
        System.out.println("  finished: " + done.get().getClass().getName() + " result "
            + shadowOf(done.get()).getResultCode()
            + (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
        if (!done.get().isDestroyed()) {
          done.pause().stop().destroy();
        }
        if (!stack.isEmpty()) {
          try {
            // to the screen that started it for a result, before that screen resumes
            shadowOf(stack.peek().get()).receiveResult(done.getIntent(),
                shadowOf(done.get()).getResultCode(), data);
          } catch (RuntimeException notStartedForResult) {
            // started with startActivity
          }
          stack.peek().restart().resume();
        }
        idle();
        continue;
      }
      return;
    }
  }

  private void report(String step) {
    System.out.println("after " + step + ": "
        + (stack.isEmpty() ? "no activity" : current().getClass().getName()));
    List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (int i = toastsSeen; i < toasts.size(); i++) {
      Object text = ReflectionHelpers.getField(shadowOf(toasts.get(i)), "text");
      System.out.println("  toast: " + (text != null ? text : texts(toasts.get(i).getView(), false)));
    }
    toastsSeen = toasts.size();
    if (!stack.isEmpty()) {
      reportWebPages(current().getWindow().getDecorView());
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("  dialog" + (dialog == dialogSeen ? "" : " (new)") + ": "
          + dialog.getClass().getName() + texts(dialog.getWindow().getDecorView(), true));
      dialogSeen = dialog;
    }
  }

  /** The page each shown WebView of the screen was last asked to load (once per page). */
  private void reportWebPages(View view) {
    if (view instanceof WebView && view.isShown()) {
      String url = shadowOf((WebView) view).getLastLoadedUrl();
      if (url != null && pagesSeen.add(url)) {
        System.out.println("  web page: " + url);
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        reportWebPages(group.getChildAt(i));
      }
    }
  }

  private static String texts(View view, boolean shownOnly) {
    StringBuilder out = new StringBuilder();
    if (view == null) {
      return "";
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0
        && (!shownOnly || view.isShown())) {
      out.append(" \"").append(((TextView) view).getText()).append('"');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        out.append(texts(group.getChildAt(i), shownOnly));
      }
    }
    return out.toString();
  }

  /** "X,Y,P;X,Y,P;..." as rows {x, y, pressure}. */
  private static int[][] boardPoints(String points) {
    String[] xyp = points.split(";");
    int[][] rows = new int[xyp.length][];
    for (int i = 0; i < xyp.length; i++) {
      String[] p = xyp[i].split(",");
      rows[i] = new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
          Integer.parseInt(p[2].trim())};
    }
    return rows;
  }

  /**
   * The code the account server stand-in last "sent". The servers run outside Robolectric's
   * sandbox (RunApp starts them), so their class is the system class loader's.
   */
  private static String lastCodeSent() throws ReflectiveOperationException {
    return (String) ClassLoader.getSystemClassLoader().loadClass("localserver.AccountServer")
        .getMethod("lastCodeSent").invoke(null);
  }

  private static void draw(View view, String points) {
    String[] xy = points.split(";");
    long down = SystemClock.uptimeMillis();
    for (int i = 0; i < xy.length; i++) {
      String[] p = xy[i].split(",");
      int action = i == 0 ? MotionEvent.ACTION_DOWN
          : i == xy.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      MotionEvent event = MotionEvent.obtain(down, down + 16L * i, action,
          Float.parseFloat(p[0]), Float.parseFloat(p[1]), 0);
      view.dispatchTouchEvent(event);
      event.recycle();
    }
  }

  /**
   * Lets MS milliseconds pass on the main looper's clock and as much real time for the app's
   * background threads (database, network, Rx schedulers), in steps, so that their results reach
   * the main thread in between.
   */
  private static void waitFor(long ms) throws InterruptedException {
    for (long passed = 0; passed < ms; passed += 50) {
      ShadowLooper.idleMainLooper(Math.min(50, ms - passed), java.util.concurrent.TimeUnit.MILLISECONDS);
      Thread.sleep(Math.min(50, ms - passed));
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void screenshot(View root, File file) throws Exception {
    if (root.getWidth() == 0 || root.getHeight() == 0) {
      throw new IllegalStateException("window has no size yet");
    }
    Bitmap bitmap =
        Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null) {
      dir.mkdirs();
    }
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  screenshot: " + file.getAbsolutePath()
        + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
  }

  private static void dump(View view, String indent) {
    String id = "";
    if (view.getId() != View.NO_ID) {
      try {
        id = " @id/" + view.getResources().getResourceEntryName(view.getId());
      } catch (RuntimeException ignored) {
        id = " #" + Integer.toHexString(view.getId());
      }
    }
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + text
        + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x"
        + view.getHeight() + "]" + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        dump(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
