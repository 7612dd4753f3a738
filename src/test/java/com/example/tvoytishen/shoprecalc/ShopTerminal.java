/*
 * Runs MainActivity under Robolectric and plays its surroundings: user actions go in through menu
 * items, dialogs, list rows and the back key; scans arrive as broadcasts; labels are read from the
 * shadow Bluetooth socket. Each action ends with settle(), so its results are visible right after.
 * Printed text, toasts and notifications are kept with read cursors that newlyPrinted, newToasts
 * and screen() each move, so one call consumes what another would have seen.
 */
package com.example.tvoytishen.shoprecalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.ShopService;

/**
 * The terminal that MainActivity runs on, inside Robolectric: it plays the user (menu, dialogs,
 * list, back key), the scanner (its broadcast) and the Bluetooth label printer (what was written
 * to the shared RFCOMM socket), against the service stand-in. The start and the tests use it.
 */
class ShopTerminal {

    /**
     * Created once per terminal and kept across restart; only close() stops it.
     */
    final ShopService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** what the printer received since the terminal started */
    final StringBuilder printed = new StringBuilder();
    /**
     * Length of printed already handed out by newlyPrinted.
     */
    int printedShown;
    /**
     * Index of the first toast not yet returned by newToasts.
     */
    int toastsShown;
    /**
     * Notifications already written by screen(), so each appears once.
     */
    final List<Notification> notificationsShown = new ArrayList<>();

    ShopTerminal() throws IOException {
        service = new ShopService("stubs/shop.json");
        open();
    }

    void open() {
        // The service's base path is written with commit, which is synchronous, so it is stored
        // before the activity is built.
        context().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.APP_PREFERENCES_BASE_PATH, service.basePath()).commit();
        // setup() takes the activity through creation to resumed and visible; settle then lets its
        // first background work finish.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** the app is closed: pause, stop, destroy */
    void closeApp() {
        // Guards against driving an already destroyed activity through its lifecycle again.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    void restart() {
        // Shared preferences stay in the same application, so what the app stored carries over
        // into the new activity.
        closeApp();
        open();
    }

    void close() {
        closeApp();
        service.stop();
    }

    void scan(String code) {
        // The code goes into the extra the activity reads for scanner data, under its broadcast
        // action.
        activity.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION).putExtra("com.symbol.datawedge.data_string", code));
        settle();
    }

    void menu(String name) throws ReflectiveOperationException {
        // The action is looked up by its R.id field name; an unknown name throws
        // NoSuchFieldException.
        shadowOf(activity).clickMenuItem(R.id.class.getField(name).getInt(null));
        settle();
    }

    AlertDialog dialog() {
        // Only the latest alert dialog counts, and only while it is showing; a dismissed one gives
        // null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        settle();
    }

    ListView list() {
        ListView list = (ListView) activity.findViewById(R.id.barcodesListView);
        // The barcode list is preferred, the name/value list is the fallback, and null comes back
        // when neither is in the layout.
        return list != null ? list : (ListView) activity.findViewById(R.id.nameValueListView);
    }

    void tap(int row) {
        ListView list = list();
        // A fresh row view is built for the click, and the row index is passed as both position
        // and id, matching the adapters' getItemId.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    /**
     * Only fills the input field; nothing runs until button() is pressed, so there is no settle
     * here.
     */
    void type(String text) {
        ((EditText) dialog().findViewById(R.id.input_text)).setText(text);
    }

    void button(int which) {
        dialog().getButton(which).performClick();
        settle();
    }

    void back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else {
            activity.onBackPressed();
        }
        settle();
    }

    /** Lets the main looper run until the app's background tasks (HTTP, printing) are done. */
    void settle() {
        int printedBefore = printed.length();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // The loop ends after three quiet passes in a row, about 60 ms with the 20 ms sleep, or at
        // the 30 s deadline; a busy pass resets the count, so a pool busy on pass 4 sets quiet to
        // 0 and passes 5 to 7 then end it.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            readPrinter();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        readPrinter();
        if (printed.length() > printedBefore) {
            ShadowBluetoothDevice.reset();  // the next print gets a fresh socket
        }
    }

    void readPrinter() {
        try {
            // The shadow device's static socket field holds the socket the app wrote to; it is
            // read by reflection.
            BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
            if (socket == null) {
                return;  // nothing printed since the last reset
            }
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            int n = sink.available();
            if (n > 0) {
                byte[] bytes = new byte[n];
                n = sink.read(bytes);
                // Decoded as UTF-8 to match how PrintZPL encodes the label.
                printed.append(new String(bytes, 0, n, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** What was printed since the last call. */
    String newlyPrinted() {
        // Runs from the cursor to the end, then moves the cursor to the end, so a second call
        // right away returns an empty string.
        String text = printed.substring(printedShown);
        printedShown = printed.length();
        return text;
    }

    String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A view missing from the current layout gives an empty string instead of failing.
        return view == null ? "" : view.getText().toString();
    }

    static void texts(View view, List<String> into) {
        // Walks depth-first in child order and collects only visible TextViews, so hidden fields
        // are left out and EditTexts, being TextViews, are included.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        // Each row is rendered anew through the adapter rather than read from the screen, so rows
        // off-screen are included too; with no list or adapter the result is empty.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), texts);
            // For example, a scan row of good, barcode and count becomes "Молоко (2,5% 1 л) |
            // 4600000000011 | 1".
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** The toasts shown since the last call. */
    List<String> newToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (; toastsShown < toasts.size(); toastsShown++) {
            texts.add(ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        return texts;
    }

    /** What the screen shows now, with the toasts, notifications and printing since the last call. */
    String screen() {
        StringBuilder s = new StringBuilder();
        // The first line is the title, marked closed once the activity is finishing; the second
        // joins info, current count, total and document info with " | ".
        s.append("== ").append(activity.toolbar.getTitle()).append(activity.isFinishing() ? " (closed)" : "").append('\n');
        s.append(text(R.id.textViewInfo)).append(" | ").append(text(R.id.textViewCurrentGoodCount)).append(" | ")
                .append(text(R.id.textViewAllGoodsCount)).append(" | ").append(text(R.id.textViewDocInfo)).append('\n');
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            s.append("  ").append(i).append(": ").append(rows.get(i)).append('\n');
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            s.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                s.append("  [").append(i).append("] ").append(items[i]).append('\n');
            }
            EditText field = (EditText) dialog.findViewById(R.id.input_text);
            if (field != null) {
                s.append("  field: ").append(field.getText()).append("  (ok / cancel)\n");
            }
        }
        for (String toast : newToasts()) {
            s.append("toast: ").append(toast).append('\n');
        }
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Notifications are remembered by instance, so one already shown is not printed again.
            if (!notificationsShown.contains(n)) {
                notificationsShown.add(n);
                s.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                        .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        // Consumes the new printer output, so a later newlyPrinted will not return it.
        String print = newlyPrinted();
        if (!print.isEmpty()) {
            s.append("printer: ").append(print).append('\n');
        }
        return s.toString();
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
