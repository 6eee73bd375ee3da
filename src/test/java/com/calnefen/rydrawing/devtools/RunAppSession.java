package com.calnefen.rydrawing.devtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.scan.core.AbstractQRCodeView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
@RunWith(RunAppSession.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = PhoneMediaMuxer.class)
public class RunAppSession {
  static final String STEPS = "runapp.steps";
  static final String QUALIFIERS = "runapp.qualifiers";
  /** A common phone's screen: 360x640dp at xhdpi (720x1280 pixels). */
  static final String SCREEN = "w360dp-h640dp-xhdpi";

  /**
   * The phone: each run is a new process of the app (a new sandbox, its data directory empty), with
   * the screen and the --qualifiers in force before the application is created.
   */
  public static final class Phone extends RobolectricTestRunner {
    public Phone(Class<?> type) throws org.junit.runners.model.InitializationError {
      super(type, defaultInjector().bind(org.robolectric.pluginapi.config.GlobalConfigProvider.class,
          () -> new org.robolectric.annotation.Config.Builder()
              .setQualifiers(System.getProperty(QUALIFIERS, SCREEN)).build()).build());
    }
  }

  /**
   * A screen of the back stack; a request to another app (a gallery, a camera) has no controller.
   * The result of a screen started for one goes to its caller.
   */
  private static final class Screen {
    final ActivityController<? extends Activity> controller;
    final Activity caller;
    final int requestCode;
    final Intent asked;
    boolean resumed = true;

    Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode,
        Intent asked) {
      this.controller = controller;
      this.caller = caller;
      this.requestCode = requestCode;
      this.asked = asked;
    }

    Activity get() {
      return controller.get();
    }
  }

  private final Deque<Screen> stack = new ArrayDeque<>();
  private Screen otherApp;
  private PhoneMediaStore mediaStore;
  private final Set<File> filesSaved = new HashSet<>();
  private int toastsSeen;
  private final Set<Dialog> dialogsSeen = new HashSet<>();
  private final java.util.Set<String> pagesSeen = new java.util.HashSet<>();
  private View focused;

  @Test
  public void run() throws Exception {
    String steps = System.getProperty(STEPS, "");
    Deque<String> args = new ArrayDeque<>(steps.isEmpty() ? List.of() : Arrays.asList(steps.split("\n", -1)));
    if ("--log".equals(args.peekFirst())) {
      args.pollFirst();
      org.robolectric.shadows.ShadowLog.stream = System.out;
    }
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("application: " + app.getClass().getName());
    // Bluetooth is off under Robolectric; the board is found only with the adapter on
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // the phone's H.264 encoder (the video export), as large as the app's frames, and its media store
    PhoneAvcEncoder.install(1080, 1920);
    mediaStore = Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);

    Intent launch;
    if ("--activity".equals(args.peekFirst())) {
      args.pollFirst();
      launch = new Intent().setClassName(app, args.pollFirst());
    } else {
      launch = launcher();
    }
    start(launch, -1);
    focus();
    report("start");

    while (!args.isEmpty()) {
      String step = args.pollFirst();
      switch (step) {
        case "--click":
          press(view(args.pollFirst()), 0);
          break;
        case "--click-text":
          press(clickable(viewWithText(args.pollFirst())), 0);
          break;
        case "--click-item":
        case "--long-click-item":
          press(((androidx.recyclerview.widget.RecyclerView) view(args.pollFirst()))
              .findViewHolderForAdapterPosition(Integer.parseInt(args.pollFirst())).itemView,
              step.startsWith("--long") ? android.view.ViewConfiguration.getLongPressTimeout() + 100 : 0);
          break;
        case "--tap":
          String[] xy = args.pollFirst().split(",");
          touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
          break;
        case "--type":
          View field = view(args.pollFirst());
          String text = args.pollFirst();
          // @code: the code the account server stand-in last "sent" by SMS or mail
          ((TextView) field).setText("@code".equals(text) ? accountServer("lastCodeSent") : text);
          break;
        case "--draw":
          draw(view(args.pollFirst()), args.pollFirst());
          break;
        case "--back":
          // the back key goes to the window in front: a popup or dialog closes, else the screen
          View front = windows().get(0);
          front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
          front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
          break;
        case "--wait":
          waitFor(Long.parseLong(args.pollFirst()));
          break;
        case "--restart":
          // the user closes every screen and opens the app again; its data stays
          while (!stack.isEmpty()) {
            close(stack.pop());
          }
          otherApp = null;
          start(launcher(), -1);
          break;
        case "--open-link":
          // a browser hands the link to the app whose intent filter takes it (@clipboard: the
          // link the user copied)
          String link = args.pollFirst();
          if ("@clipboard".equals(link)) {
            link = ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
          }
          start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
              .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
          break;
        case "--pick":
          pick(new File(args.pollFirst()));
          break;
        case "--sign-in-elsewhere":
          // the same user signs in on another phone: the app's session there ends
          accountServer("signInElsewhere", args.pollFirst());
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
          for (View window : windows()) {
            dump(window, "");
          }
          continue;
        case "--screenshot":
          screenshot(windows(), new File(args.pollFirst()));
          continue;
        default:
          throw new IllegalArgumentException("unknown step: " + step + " (see RunApp --help)");
      }
      idle();
      followStartedActivities();
      frame();
      focus();
      report(step);
    }
  }

  private static Intent launcher() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (launch == null) {
      throw new IllegalStateException("no MAIN/LAUNCHER activity in AndroidManifest.xml");
    }
    return launch;
  }

  private Activity current() {
    if (stack.isEmpty()) {
      throw new IllegalStateException("no activity is running");
    }
    return stack.peek().get();
  }

  /**
   * The windows of the current screen, the one in front first: its popups and dialogs (the
   * windows added on its token or on one of theirs), then the screen itself.
   */
  private List<View> windows() {
    Activity activity = current();
    View decor = activity.getWindow().getDecorView();
    Set<IBinder> tokens = new HashSet<>();
    tokens.add(activity.getWindow().getAttributes().token);
    tokens.add(decor.getWindowToken());
    List<View> windows = new ArrayList<>();
    List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    for (View root : roots) {
      if (root != decor && root.isShown() && root.getLayoutParams() instanceof WindowManager.LayoutParams
          && tokens.contains(((WindowManager.LayoutParams) root.getLayoutParams()).token)) {
        windows.add(0, root);
        tokens.add(root.getWindowToken());
      }
    }
    windows.add(decor);
    return windows;
  }

  /**
   * The windows a user can press, the one in front first: down to the first that takes all
   * touches (a dialog, a focusable popup), or the screen.
   */
  private List<View> pressable() {
    List<View> windows = windows();
    for (int i = 0; i < windows.size(); i++) {
      int flags = ((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags;
      if ((flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) {
        return windows.subList(0, i + 1);
      }
    }
    return windows;
  }

  /** The shown view with this id, in the window in front that has one. */
  private View view(String idName) {
    Activity activity = current();
    int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
    for (View window : pressable()) {
      View view = find(window, v -> id != 0 && v.getId() == id);
      if (view != null) {
        return view;
      }
    }
    throw new IllegalArgumentException("no shown view with id '" + idName + "' in "
        + activity.getClass().getName());
  }

  /** The shown view with this text, in the window in front that has one. */
  private View viewWithText(String text) {
    for (View window : pressable()) {
      View found = find(window, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
      if (found != null) {
        return found;
      }
    }
    throw new IllegalArgumentException("no view shows '" + text + "' in "
        + current().getClass().getName());
  }

  /**
   * The first shown view of the tree that matches: one on the screen, else one the user can scroll
   * to (not one paged or scrolled out of sight when another is in sight).
   */
  private static View find(View root, java.util.function.Predicate<View> matches) {
    View shown = null;
    Deque<View> views = new ArrayDeque<>(List.of(root));
    while (!views.isEmpty()) {
      View view = views.pop();
      if (matches.test(view) && view.isShown()) {
        if (onScreen(view)) {
          return view;
        }
        shown = shown == null ? view : shown;
      }
      for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
        views.push(((ViewGroup) view).getChildAt(i));
      }
    }
    return shown;
  }

  /** Shown, and not scrolled or paged out of its parents' bounds. */
  private static boolean onScreen(View view) {
    return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
  }

  /** A user presses only what is shown and enabled, scrolling a list to it first. */
  private static View pressed(View view) {
    if (view.isShown() && !onScreen(view)) {
      view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
    }
    if (!onScreen(view) || !view.isEnabled()) {
      throw new IllegalStateException("cannot press " + view.getClass().getSimpleName() + " "
          + (view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()))
          + ": it is " + (onScreen(view) ? "disabled" : "not shown"));
    }
    return view;
  }

  /** A finger on the centre of the view's shown part, held HOLD ms, through the window in front. */
  private void press(View view, long hold) {
    android.graphics.Rect shown = new android.graphics.Rect();
    pressed(view).getGlobalVisibleRect(shown);
    int[] at = new int[2];
    view.getRootView().getLocationOnScreen(at);
    touch(at[0] + shown.exactCenterX(), at[1] + shown.exactCenterY(), hold);
  }

  /**
   * A finger down at X,Y of the screen (pixels), held HOLD ms, and up, as the phone hands it on: to
   * the window in front where it lands, or to one that takes all touches (a dialog, a focusable
   * popup) even outside it; a window it passes that watches outside touches is told.
   */
  private void touch(float x, float y, long hold) {
    for (View window : windows()) {
      int[] at = new int[2];
      window.getLocationOnScreen(at);
      int flags = ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
      if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
        continue;
      }
      if (new android.graphics.Rect(at[0], at[1], at[0] + window.getWidth(), at[1] + window.getHeight())
          .contains((int) x, (int) y) || (flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) {
        long down = SystemClock.uptimeMillis();
        send(window, down, MotionEvent.ACTION_DOWN, x - at[0], y - at[1]);
        ShadowLooper.idleMainLooper(Math.max(hold, 50), java.util.concurrent.TimeUnit.MILLISECONDS);
        send(window, down, MotionEvent.ACTION_UP, x - at[0], y - at[1]);
        return;
      }
      if ((flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
        send(window, SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 0, 0);
      }
    }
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

  /**
   * Starts a screen as Android does: the intent reaches it through a parcel, and its flags and
   * the manifest's launch mode decide whether a screen of the stack takes it (onNewIntent) and
   * which screens finish first. An intent for another app is printed, and a request that the
   * user answers there (--pick) is kept.
   */
  private void start(Intent sent, int requestCode) throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = parcelled(sent);
    ComponentName component = intent.getComponent() != null ? intent.getComponent()
        : intent.resolveActivity(app.getPackageManager());
    if (component == null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())
        && !stack.isEmpty()) {
      allowPermissions(current());
      return;
    }
    if (component == null || !app.getPackageName().equals(component.getPackageName())) {
      System.out.println("  to another app: " + describe(intent));
      if (requestCode >= 0 && !stack.isEmpty()) {
        otherApp = new Screen(null, current(), requestCode, sent);
      }
      return;
    }
    ActivityInfo info;
    try {
      info = app.getPackageManager().getActivityInfo(component, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("not in AndroidManifest.xml: " + component.getClassName(), e);
    }
    int flags = intent.getFlags();
    boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
        || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
    if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
      while (!stack.isEmpty()) {
        close(stack.pop());
      }
    } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      Screen existing = null;
      for (Screen screen : stack) {
        if (existing == null && screen.get().getClass().getName().equals(component.getClassName())) {
          existing = screen;
        }
      }
      while (existing != null && stack.peek() != existing) {
        close(stack.pop());
      }
      if (existing != null && !singleTop) {
        close(stack.pop());
      }
    }
    Screen top = stack.peek();
    if (singleTop && top != null && top.get().getClass().getName().equals(component.getClassName())) {
      if (top.resumed) {
        top.controller.pause().newIntent(intent).resume();
      } else {
        top.controller.restart().newIntent(intent).resume();
        top.resumed = true;
      }
      idle();
      return;
    }
    Class<? extends Activity> type =
        Class.forName(component.getClassName()).asSubclass(Activity.class);
    if (top != null && top.resumed) {
      top.controller.pause().stop();
      top.resumed = false;
    }
    stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(),
        top == null ? null : top.get(), requestCode, sent));
    idle();
  }

  /** The intent as the system hands it on: written to a parcel and read back. */
  private static Intent parcelled(Intent intent) {
    Parcel parcel = Parcel.obtain();
    try {
      intent.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      Intent copy = Intent.CREATOR.createFromParcel(parcel);
      copy.setExtrasClassLoader(RunAppSession.class.getClassLoader());
      return copy;
    } finally {
      parcel.recycle();
    }
  }

  /** What an intent for another app asks for: its action, type, target and the file or text. */
  private static String describe(Intent intent) {
    if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
      return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for "
          + describe(intent.getParcelableExtra(Intent.EXTRA_INTENT));
    }
    StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
    if (intent.getPackage() != null) {
      out.append(" to ").append(intent.getPackage());
    }
    if (intent.getType() != null) {
      out.append(" type ").append(intent.getType());
    }
    if (intent.getData() != null) {
      out.append(" ").append(intent.getData());
    }
    for (String file : new String[]{Intent.EXTRA_STREAM, MediaStore.EXTRA_OUTPUT}) {
      if (intent.getExtras() != null && intent.getExtras().get(file) != null) {
        out.append(" file ").append(intent.getExtras().get(file));
      }
    }
    if (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) {
      out.append(" text \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)).append('"');
    }
    return out.toString();
  }

  /** The gallery or camera app that a screen asked for a picture hands it this one. */
  private void pick(File picture) throws Exception {
    if (otherApp == null || otherApp.caller.isDestroyed()) {
      throw new IllegalStateException("no screen asked another app for a picture");
    }
    Screen request = otherApp;
    otherApp = null;
    android.content.ContentResolver resolver = request.caller.getContentResolver();
    boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(request.asked.getAction());
    Uri picked;
    if (camera) {
      // the camera writes the photo where the screen asked it to
      picked = request.asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    } else {
      // the gallery hands back the picture's item in the phone's media store
      android.content.ContentValues values = new android.content.ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, picture.getName());
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES);
      picked = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    try (OutputStream out = resolver.openOutputStream(picked)) {
      Files.copy(picture.toPath(), out);
    }
    Intent data = camera ? null : new Intent().setData(picked);
    shadowOf(request.caller).receiveResult(request.asked, Activity.RESULT_OK, data);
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

  /** Finishes a screen (if it did not) and destroys it. */
  private static void close(Screen screen) {
    if (!screen.get().isFinishing()) {
      screen.get().finish();
    }
    if (screen.resumed) {
      screen.controller.pause().stop();
      screen.resumed = false;
    }
    if (!screen.get().isDestroyed()) {
      screen.controller.destroy();
    }
  }

  /**
   * Starts what the app asked for, destroys the screens that finished (anywhere in the stack),
   * hands each one's result to the screen that started it for one, and resumes the top screen.
   */
  private void followStartedActivities() throws ClassNotFoundException {
    while (!stack.isEmpty()) {
      ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
      if (next != null) {
        start(next.intent, next.requestCode);
        continue;
      }
      Screen done = null;
      for (Screen screen : stack) {
        if (done == null && (screen.get().isFinishing() || screen.get().isDestroyed())) {
          done = screen;
        }
      }
      if (done == null) {
        Screen top = stack.peek();
        if (!top.resumed) {
          top.controller.restart().resume();
          top.resumed = true;
          idle();
          continue;
        }
        return;
      }
      stack.remove(done);
      Intent data = shadowOf(done.get()).getResultIntent();
      int resultCode = shadowOf(done.get()).getResultCode();
      System.out.println("  finished: " + done.get().getClass().getName() + " result " + resultCode
          + (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
      close(done);
      if (done.requestCode >= 0 && done.caller != null && !done.caller.isDestroyed()) {
        // to the screen that started it for a result, before that screen resumes
        shadowOf(done.caller).receiveResult(done.asked, resultCode, data == null ? null : parcelled(data));
      }
      idle();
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
    for (File file : mediaStore.files()) {
      if (file.length() > 0 && filesSaved.add(file)) {
        System.out.println("  saved on the phone: " + file + " (" + file.length() + " bytes)");
      }
    }
    // the screen's dialogs and popups, the one in front first
    List<View> windows = stack.isEmpty() ? List.of() : windows();
    for (View window : windows.subList(0, Math.max(0, windows.size() - 1))) {
      Dialog dialog = null;
      for (Dialog shown : ShadowDialog.getShownDialogs()) {
        dialog = shown.getWindow().getDecorView() == window ? shown : dialog;
      }
      System.out.println(dialog == null ? "  popup:" + texts(window, true)
          : "  dialog" + (dialogsSeen.add(dialog) ? " (new)" : "") + ": "
          + dialog.getClass().getName() + texts(window, true));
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
   * Calls the account server stand-in (lastCodeSent: the code it last "sent"; signInElsewhere).
   * The servers run outside Robolectric's sandbox (RunApp starts them), so their class is the
   * system class loader's.
   */
  private static String accountServer(String method, String... args) throws ReflectiveOperationException {
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    return (String) ClassLoader.getSystemClassLoader().loadClass("localserver.AccountServer")
        .getMethod(method, types).invoke(null, (Object[]) args);
  }

  private static void draw(View view, String points) {
    String[] xy = points.split(";");
    long down = SystemClock.uptimeMillis();
    for (int i = 0; i < xy.length; i++) {
      String[] p = xy[i].split(",");
      ShadowLooper.idleMainLooper(i == 0 ? 0 : 16, java.util.concurrent.TimeUnit.MILLISECONDS);
      send(view, down, i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 1 ? MotionEvent.ACTION_UP
          : MotionEvent.ACTION_MOVE, Float.parseFloat(p[0]), Float.parseFloat(p[1]));
    }
  }

  /** A touch event of the gesture that went down at DOWN, now. */
  private static void send(View view, long down, int action, float x, float y) {
    MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /**
   * Lets MS milliseconds pass on the main looper's clock and as much real time for the app's
   * background threads (database, network, Rx schedulers), in steps, so that their results reach
   * the main thread in between and the screens they start come up while the time passes.
   */
  private void waitFor(long ms) throws Exception {
    for (long passed = 0; passed < ms; passed += 50) {
      ShadowLooper.idleMainLooper(Math.min(50, ms - passed), java.util.concurrent.TimeUnit.MILLISECONDS);
      Thread.sleep(Math.min(50, ms - passed));
      followStartedActivities();
      frame();
      focus();
    }
  }

  /** A frame of the display: the windows are drawn, which moves their scroll animations on. */
  private void frame() {
    for (View window : stack.isEmpty() ? List.<View>of() : windows()) {
      android.graphics.Picture picture = new android.graphics.Picture();
      window.draw(picture.beginRecording(Math.max(1, window.getWidth()), Math.max(1, window.getHeight())));
      picture.endRecording();
    }
  }

  /**
   * The window focus, as the phone gives it: to the window in front that takes it (not a popup that
   * is not focusable); the window that had it loses it (onWindowFocusChanged).
   */
  private void focus() {
    View front = null;
    for (View window : stack.isEmpty() ? List.<View>of() : windows()) {
      if (front == null && (((WindowManager.LayoutParams) window.getLayoutParams()).flags
          & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
        front = window;
      }
    }
    if (front != focused) {
      for (View window : new View[]{focused, front}) {
        if (window != null && window.getViewRootImpl() != null) {
          org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowViewRootImpl>extract(
              window.getViewRootImpl()).callWindowFocusChanged(window == front);
        }
      }
      focused = front;
      idle();
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The screen with its dialogs and popups over it, each at its place (what they dim dimmed). */
  private static void screenshot(List<View> windows, File file) throws Exception {
    View root = windows.get(windows.size() - 1);
    if (root.getWidth() == 0 || root.getHeight() == 0) {
      throw new IllegalStateException("window has no size yet");
    }
    // the whole screen: a dialog-themed screen's window is smaller than it and placed on it
    android.util.DisplayMetrics screen = root.getResources().getDisplayMetrics();
    Bitmap bitmap =
        Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // a phone's views draw on a hardware canvas, which leaves bitmaps at their own pixel size
    canvas.setDensity(Bitmap.DENSITY_NONE);
    for (int i = windows.size() - 1; i >= 0; i--) {
      int[] at = new int[2];
      windows.get(i).getLocationOnScreen(at);
      WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows.get(i).getLayoutParams();
      if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
        // the phone dims what is behind a dialog
        canvas.drawColor(android.graphics.Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
      }
      canvas.save();
      canvas.translate(at[0], at[1]);
      windows.get(i).draw(canvas);
      canvas.restore();
    }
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
