/*
 * Drives the app under Robolectric as a phone would, keeping its own back stack of activity
 * controllers and a map of running services by class name. Each action (launch, tap, back, type,
 * drag, locate, scan, run) ends by pumping the main looper and calling handle(). handle() turns
 * the intents the app has started or stopped since then into created, started, destroyed or
 * resumed components. Only one activity is resumed at a time: open() pauses and stops it before
 * building the next, and handle() resumes the top one once the resumed one is gone. screen(),
 * find() and tap() all read one view tree, that of a showing dialog ahead of the front activity.
 */
package com.lanmera.wdhyk.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's part, on Robolectric: creates the services the app starts (and destroys those it
 * stops), opens the app's activities it starts, keeps the others (dialer, browser, share) in
 * {@link #outside}, runs the main looper in real time, and takes taps, drags, typing, keys, GPS fixes
 * and camera frames. With {@link #show} set it prints each screen it reaches.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents for activities outside the app's package, or that resolve to nothing, in start
     * order; they are recorded here instead of being opened.
     */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * When non-null, handle() prints each new toast, notification and changed screen here.
     */
    public PrintStream show;
    /**
     * Keyed by component class name, so starting a running service again reuses its instance and
     * only delivers another start command.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Activity controllers in launch order; the last one is the front screen.
     */
    private final List<ActivityController<?>> stack = new ArrayList<>();
    /**
     * Null between open() building an activity and resuming it, and after the resumed activity
     * finishes.
     */
    private ActivityController<?> resumed;
    /**
     * The last screen text printed, so a screen is printed only when it changes.
     */
    private String shown = "";
    /**
     * How many shown toasts have been printed so far.
     */
    private int toasts;
    /**
     * Set membership makes each notification print once.
     */
    private final Set<Notification> notifications = new HashSet<>();

    public Phone() {
        // Handles whatever the application started before the phone existed.
        handle();
    }

    public Activity launch(Class<? extends Activity> activity) {
        return launch(new Intent(app, activity));
    }

    public Activity launch(Intent intent) {
        // Drops activities started earlier and not yet handled, so only this intent and what it
        // starts in turn get opened.
        shadowOf(app).clearNextStartedActivities();
        open(intent);
        handle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The running service of that class, or null. */
    public Service service(Class<? extends Service> service) {
        ServiceController<?> c = services.get(service.getName());
        return c == null ? null : c.get();
    }

    /** Lets ms pass, in real time for the app's threads and on the main looper's clock. */
    public void run(long ms) {
        // Advances in 50 ms steps, sleeping for real so background threads progress while the
        // looper clock moves by the same amount. A partial step counts in full, so run(120) takes
        // three steps, 150 ms. run(0) skips the loop and only idles and handles, which is how the
        // actions settle.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            handle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        handle();
    }

    /** Runs until the wanted screen is on top, at most for ms. */
    public Activity await(Class<? extends Activity> activity, long ms) {
        // Polls in 100 ms slices and returns whatever is on top when time runs out, so the caller
        // must check its type.
        for (long t = 0; t < ms && !activity.isInstance(top()); t += 100) {
            run(100);
        }
        return top();
    }

    public void handle() {
        Intent i;
        // Each started intent creates its service once per component name, then is delivered as a
        // start command with start id 1.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = component(app.getPackageManager().resolveService(i, 0), i);
            ServiceController<?> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService(load(name).asSubclass(Service.class), i).create();
                services.put(name, c);
            }
            c.withIntent(i).startCommand(0, 1);
        }
        // Stopped services are destroyed and forgotten; stopping one that is not running does
        // nothing.
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> c = services.remove(component(app.getPackageManager().resolveService(i, 0), i));
            if (c != null) {
                c.destroy();
            }
        }
        // Activities started by the app are opened in start order; any that they start in turn are
        // picked up by the same loop.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            open(i);
        }
        // Iterates over a copy because finished controllers are removed during the loop. A
        // finishing resumed activity is paused and stopped before destroy, keeping the lifecycle
        // order.
        for (ActivityController<?> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                if (c == resumed) {
                    c.pause().stop();
                    resumed = null;
                }
                c.destroy();
                stack.remove(c);
            }
        }
        // With nothing resumed, the new top comes back through restart and resume, as when
        // returning to an earlier screen.
        if (resumed == null && !stack.isEmpty()) {
            resumed = stack.get(stack.size() - 1);
            resumed.restart().resume();
        }
        if (show != null) {
            List<Toast> shownToasts = shadowOf(app).getShownToasts();
            // Each toast past the printed count yields one line, and every such line shows the
            // text of the latest toast.
            for (; toasts < shownToasts.size(); toasts++) {
                show.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                if (notifications.add(n)) {
                    show.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            String screen = screen();
            if (!screen.equals(shown)) {
                show.println(shown = screen);
            }
        }
    }

    private void open(Intent i) {
        ResolveInfo info = app.getPackageManager().resolveActivity(i, 0);
        String name = component(info, i);
        // A null name (nothing resolved) or a class outside the app's package counts as another
        // app: the intent goes to outside and nothing launches.
        if (name == null || !name.startsWith(app.getPackageName())) {
            outside.add(i);
            if (show != null) {
                show.println("-> other app: " + i.toUri(0));
                // For an intent that wraps another under EXTRA_INTENT, as a chooser does, the
                // wrapped one is printed too, with escapes decoded.
                Intent inside = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (inside != null) {
                    show.println("   inside it: " + Uri.decode(inside.toUri(0)));
                }
            }
            return;
        }
        // The current screen leaves the foreground before the new one is created.
        if (resumed != null) {
            resumed.pause().stop();
        }
        ActivityController<?> c = Robolectric.buildActivity(load(name).asSubclass(Activity.class), i).create();
        stack.add(c);
        // Cleared first so that an activity finishing in onCreate is never started; handle() then
        // destroys it and resumes the one below.
        resumed = null;
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
            resumed = c;
            // Lets layout and posted work finish before the surfaces are looked at.
            shadowOf(Looper.getMainLooper()).idle();
            // Callbacks that the screen registered on each visible SurfaceView are told the
            // surface exists, with that view's own holder, so code waiting on surfaceCreated goes
            // on.
            for (View v : views(c.get().getWindow().getDecorView())) {
                if (v instanceof SurfaceView) {
                    SurfaceHolder holder = ((SurfaceView) v).getHolder();
                    for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
                        cb.surfaceCreated(holder);
                    }
                }
            }
        }
    }

    private static String component(ResolveInfo info, Intent i) {
        // An explicit component wins. Otherwise the resolved activity info, or else the service
        // info, names the class, and an implicit intent that resolves to nothing gives null.
        if (i.getComponent() != null) {
            return i.getComponent().getClassName();
        }
        if (info == null) {
            return null;
        }
        return info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name;
    }

    /**
     * Turns a missing class into an unchecked exception, so callers need no throws clause.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The dialog in front, if one is showing. */
    public Dialog dialog() {
        // The latest dialog counts only while showing; once dismissed, input goes back to the
        // activity.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The screen in front; says so where there is none. */
    private Activity front() {
        if (top() == null) {
            throw new AssertionError("no screen");
        }
        return top();
    }

    private View root() {
        return dialog() != null ? dialog().getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    /**
     * Preorder walk of the visible tree: a GONE or INVISIBLE view is left out together with all
     * its children, so hidden labels never match find().
     */
    public static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        if (v.getVisibility() == View.VISIBLE) {
            all.add(v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    all.addAll(views(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return all;
    }

    private static String label(View v) {
        // EditText is tested before TextView because it is one; a field with hint name and text
        // abc shows as <name: abc>. An empty TextView, or an ImageView with no description, gets
        // no label.
        if (v instanceof EditText) {
            return "<" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + ">";
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ImageView && v.getContentDescription() != null) {
            return "(" + v.getContentDescription() + ")";
        }
        return null;
    }

    /** The labelled views of the screen in front, in order; a tappable image with no label is "(image N)". */
    private Map<View, String> labels() {
        Map<View, String> labels = new LinkedHashMap<>();
        int images = 0;
        for (View v : views(root())) {
            String label = label(v);
            // Unlabelled clickable images are numbered in tree order from 1, so the third one is
            // "(image 3)" and can be tapped as "image 3".
            if (label == null && v instanceof ImageView && v.isClickable()) {
                label = "(image " + ++images + ")";
            }
            if (label != null) {
                labels.put(v, label);
            }
        }
        return labels;
    }

    /** What the screen in front shows: its activity, then its texts and icons in order. */
    public String screen() {
        if (top() == null) {
            return "== (no screen) ==";
        }
        // The header names the front activity and notes a showing dialog; in that case the
        // dialog's views are listed instead of the activity's.
        StringBuilder s = new StringBuilder("== " + top().getClass().getSimpleName() + (dialog() != null ? " + dialog" : "") + " ==");
        for (String label : labels().values()) {
            // Line breaks inside a label become spaces, so each label stays on one line.
            s.append("\n  ").append(label.replace("\n", " "));
        }
        return s.toString();
    }

    /** The last shown view with that text (or icon description) on the screen in front: content comes after headers. */
    public View find(String text) {
        // Idles first so views added by pending posted work are in the tree.
        shadowOf(Looper.getMainLooper()).idle();
        View found = null;
        for (Map.Entry<View, String> e : labels().entrySet()) {
            // Later matches overwrite earlier ones, so the last labelled view wins; the bare text
            // also matches an icon description in parentheses.
            if (e.getValue().equals(text) || e.getValue().equals("(" + text + ")")) {
                found = e.getKey();
            }
        }
        if (found == null) {
            throw new AssertionError("no '" + text + "' on\n" + screen());
        }
        if (!found.isClickable() && found.getParent() instanceof TableRow) {
            // a caption in a grid: its icon stands at the same place in the row above
            TableRow row = (TableRow) found.getParent();
            ViewGroup table = (ViewGroup) row.getParent();
            int at = table.indexOfChild(row);
            if (at > 0 && table.getChildAt(at - 1) instanceof TableRow) {
                // A caption at index 2 of the table's fourth row yields the child at index 2 of
                // the third row; a caption in the first row, or one below a non-row, is returned
                // as found.
                return ((TableRow) table.getChildAt(at - 1)).getChildAt(row.indexOfChild(found));
            }
        }
        return found;
    }

    /** A finger's tap at the middle of the view with that text, through the window's touch path. */
    public void tap(String text) {
        tap(find(text));
    }

    public void tap(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // The centre in window coordinates: a 100×40 view at (20, 300) is tapped at (70, 320).
        // Down and up share one timestamp.
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(now, MotionEvent.ACTION_DOWN, x, y);
        touch(now, MotionEvent.ACTION_UP, x, y);
        run(0);
    }

    private void touch(long now, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Touches go to a showing dialog in place of the activity beneath it.
        if (dialog() != null) {
            dialog().dispatchTouchEvent(e);
        } else {
            front().dispatchTouchEvent(e);
        }
    }

    /** A finger's drag down from the top of the first scrolling list on the screen in front. */
    public void drag() {
        // The first visible ScrollView in tree order is dragged: down 10 px below its top, ten
        // moves of 20 px each, and up at 210 px below the top, all with one timestamp.
        for (View v : views(root())) {
            if (v instanceof ScrollView) {
                int[] xy = new int[2];
                v.getLocationInWindow(xy);
                float x = xy[0] + v.getWidth() / 2f;
                long now = SystemClock.uptimeMillis();
                touch(now, MotionEvent.ACTION_DOWN, x, xy[1] + 10);
                for (int step = 1; step <= 10; step++) {
                    touch(now, MotionEvent.ACTION_MOVE, x, xy[1] + 10 + step * 20);
                }
                touch(now, MotionEvent.ACTION_UP, x, xy[1] + 210);
                run(0);
                return;
            }
        }
        throw new AssertionError("no scrolling list on\n" + screen());
    }

    /** Types into the text field of that resource id name, as the keyboard would. */
    public void type(String id, String text) {
        // Looks the name up among the app's id resources; the first visible EditText with that id
        // gets its text set directly, with no key events.
        int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
        for (View v : views(root())) {
            if (v.getId() == res && v instanceof EditText) {
                ((EditText) v).setText(text);
                return;
            }
        }
        throw new AssertionError("no field " + id + " on\n" + screen());
    }

    public void back() {
        // The down and then the up event of the back key go to a showing dialog or, with none, to
        // the front activity.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog() != null) {
                dialog().dispatchKeyEvent(e);
            } else {
                front().dispatchKeyEvent(e);
            }
        }
        run(0);
    }

    /** A GPS fix. */
    public void locate(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Both the wall clock and elapsed realtime are stamped, so the fix is current by either
        // clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        run(0);
    }

    /** Holds a QR code of that text before the camera of the screen in front: one preview frame. */
    public void scan(String text) throws Exception {
        Camera camera = null;
        // Only fields declared on the front activity's own class are searched, not inherited ones;
        // if several hold a Camera, the last one read wins.
        for (Field f : front().getClass().getDeclaredFields()) {
            if (f.getType() == Camera.class) {
                f.setAccessible(true);
                camera = (Camera) f.get(top());
            }
        }
        if (camera == null) {
            throw new AssertionError("no camera open on\n" + screen());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized for a YUV 4:2:0 preview: width×height luma bytes plus half as many
        // for chroma, so 640×480 gives 460800 bytes. Only the luma plane is drawn, and the chroma
        // bytes stay zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The code is square, with the preview's height as its side, and centred horizontally: for
        // 640×480 it is 480×480 starting at x = 80.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int left = (size.width - qr.getWidth()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && x - left < qr.getWidth() && y < qr.getHeight() && qr.get(x - left, y);
                // Dark modules become luma 0 and all other pixels 255.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback the app set on this camera, then settles.
        shadowOf(camera).invokePreviewCallback(frame);
        run(0);
    }
}
