/*
 * Host-side start code, on the test class path only: it plays the phone's part under Robolectric.
 * start() brings the device stand-in into range and starts the app as Android would: the
 * application, BTService created and its binder handed to MainActivity's bindService, then
 * MainActivity launched. play() then reads a touch script, one action a line, and after each
 * action prints the open dialog's texts and any new toast:
 *
 *   tap ID                 touch a view down and up as a finger does; ID may be PARENT/ID, ID#N
 *                          for the N-th of a repeated id, or the text of a tappable view, such as
 *                          a tab: tap Mic A
 *   slide ID PROGRESS      move a slider as a finger does
 *   hold ID MS             press a button for MS milliseconds
 *   type ID TEXT           type into a field
 *   pick ID N              pick entry N (from 0) of a spinner or a list
 *   back                   press back
 *   bluetooth allow|deny   answer the request to turn Bluetooth on
 *   wait MS                let MS milliseconds pass
 *   device drop|silent     the device drops the link or stops answering
 *   screen                 print what the screen shows
 *
 * mvn test -Dtest=Phone -Dscript=FILE [-Dbluetooth=on|off|absent] [-Dmachine=3100]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennobex.dk206_library.Ble.BTService;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_view.View.VerticalSeekBar;
import com.zennobex.dk206m_zennobex.MainActivity;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private MainActivity activity;
    private DspDevice device;
    private int toastsSeen = 0;

    /** Starts the app with the device in range; bluetooth is "on", "off" or "absent". */
    public static MainActivity start(DspDevice device, String bluetooth) {
        Application app = RuntimeEnvironment.getApplication();
        // Android grants the manifest's normal permissions when the app is installed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        if ("absent".equals(bluetooth)) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        } else {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled("on".equals(bluetooth));
        }
        device.install();
        BTService service = Robolectric.setupService(BTService.class);
        Intent bind = new Intent(app, BTService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BTService.class), service.onBind(bind));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pause(100);
        return activity;
    }

    /**
     * Lets time pass for both clocks the app runs on: its data thread sleeps in real time, and the
     * main looper's messages run on Robolectric's clock.
     */
    public static void pause(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The dialog on top of the activity, or null. */
    public static Dialog openDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Finds a shown view by id name in the top window, as "ID", "PARENT/ID" or "ID#N"; when no
     * view has that id, a tappable view may be named by its text instead, as a tab is.
     */
    public static View find(Activity activity, String target) {
        Dialog dialog = openDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        int n = 1;
        if (target.contains("#")) {
            n = Integer.parseInt(target.substring(target.indexOf('#') + 1));
            target = target.substring(0, target.indexOf('#'));
        }
        String parent = target.contains("/") ? target.substring(0, target.indexOf('/')) : null;
        String name = target.substring(target.indexOf('/') + 1);
        List<View> found = new ArrayList<>();
        collect(root, parent == null ? null : root, parent, name, found);
        if (found.isEmpty()) {
            collect(root, parent == null ? null : root, parent, "\"" + name + "\"", found);
        }
        if (found.size() < n) {
            throw new IllegalArgumentException("no view shown as " + target);
        }
        return found.get(n - 1);
    }

    private static void collect(View v, View within, String parent, String name, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        String id = idName(v);
        if (parent != null && parent.equals(id)) {
            within = null;
        }
        String text = v instanceof TextView && clickable(v) != null ? "\"" + ((TextView) v).getText() + "\"" : null;
        if (within == null && (name.equals(id) || name.equals(text))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (View child : children(v)) {
                collect(child, within, parent, name, found);
            }
        }
    }

    /** The view itself when it takes taps, else its parent when that does, else null. */
    private static View clickable(View v) {
        if (v.isClickable()) {
            return v;
        }
        return v.getParent() instanceof View && ((View) v.getParent()).isClickable() ? (View) v.getParent() : null;
    }

    /** A pager shows only its current page; the other pages are laid out beside it. */
    private static List<View> children(View v) {
        List<View> list = new ArrayList<>();
        if (v instanceof ViewPager) {
            ViewPager pager = (ViewPager) v;
            list.add(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView());
            return list;
        }
        ViewGroup group = (ViewGroup) v;
        for (int i = 0; i < group.getChildCount(); i++) {
            list.add(group.getChildAt(i));
        }
        return list;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Moves a slider to a progress the way a finger does. */
    public static void slide(View view, int progress) {
        if (view instanceof HorizontalSeekBar) {
            view = ((HorizontalSeekBar) view).getSeekBar();
        }
        SeekBar bar = (SeekBar) view;
        if (bar instanceof VerticalSeekBar) {
            float y = (bar.getMax() - progress + 0.5f) * bar.getHeight() / bar.getMax();
            touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight());
            touch(bar, MotionEvent.ACTION_MOVE, y);
            touch(bar, MotionEvent.ACTION_UP, y);
        } else {
            bar.setProgress(progress);
        }
    }

    /** Presses a button for the given time, then lifts the finger. */
    public static void hold(View button, long ms) {
        touch(button, MotionEvent.ACTION_DOWN, 1);
        pause(ms);
        touch(button, MotionEvent.ACTION_UP, 1);
    }

    public static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void play() throws Exception {
        device = new DspDevice("DSP-206", "00:11:22:33:44:55", -60, Integer.getInteger("machine", Utils.MACHINE_ID));
        activity = start(device, System.getProperty("bluetooth", "on"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("[phone] started; permission asked for: "
                + (asked == null ? "none" : String.join(", ", asked.requestedPermissions)));
        report(false);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A tap's target is the rest of the line, so a text with spaces names one view.
            String[] words = line.split("\\s+", line.startsWith("tap ") ? 2 : 3);
            try {
                act(words);
            } catch (RuntimeException e) {
                System.out.println("  ! " + e.getMessage());
            }
            pause(50);
            report("screen".equals(words[0]));
        }
        DataThread.getSingleton().stop();
    }

    private void act(String[] w) {
        switch (w[0]) {
            case "tap": {
                View view = find(activity, w[1]);
                hold(clickable(view) != null ? clickable(view) : view, 0);
                break;
            }
            case "slide":
                slide(find(activity, w[1]), Integer.parseInt(w[2]));
                break;
            case "hold":
                hold(find(activity, w[1]), Long.parseLong(w[2]));
                break;
            case "type":
                ((EditText) find(activity, w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "pick": {
                View view = find(activity, w[1]);
                int n = Integer.parseInt(w[2]);
                if (view instanceof Spinner) {
                    ((Spinner) view).setSelection(n);
                } else {
                    ListView list = (ListView) view;
                    list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
                }
                break;
            }
            case "back": {
                Dialog dialog = openDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "bluetooth": {
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                boolean allow = "allow".equals(w[1]);
                if (allow) {
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                }
                shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            }
            case "wait":
                pause(Long.parseLong(w[1]));
                break;
            case "device":
                if ("drop".equals(w[1])) {
                    device.dropLink();
                } else {
                    device.stopAnswering();
                }
                break;
            case "screen":
                break;
            default:
                throw new IllegalArgumentException("unknown action " + w[0]);
        }
    }

    private void report(boolean wholeScreen) {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        Dialog dialog = openDialog();
        if (wholeScreen) {
            System.out.println("  screen:");
            print(activity.getWindow().getDecorView(), null, "    ");
        }
        if (dialog != null) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), null, "    ");
        }
    }

    private static void print(View v, String parent, String indent) {
        if (!v.isShown()) {
            return;
        }
        String id = idName(v);
        String name = (parent == null ? "" : parent + "/") + (id == null ? v.getClass().getSimpleName() : id);
        String line = null;
        if (v instanceof SeekBar) {
            line = name + ": " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax();
        } else if (v instanceof Spinner) {
            line = name + ": " + ((Spinner) v).getSelectedItem();
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (id != null || text.length() > 0) {
                line = name + ": \"" + text.toString().replace("\n", "\\n") + "\"";
                if (v instanceof CompoundButton) {
                    line += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
                }
                if (v.isSelected()) {
                    line += " (selected)";
                }
            }
        }
        if (line != null) {
            System.out.println(indent + line);
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            String next = id != null && !id.equals("content") ? id : parent;
            for (View child : children(v)) {
                print(child, next, indent);
            }
        }
    }
}
