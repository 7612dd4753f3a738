/*
 * Runs a handheld scanning app for shop stock work in four modes picked from a dialog: recount,
 * delivery check, revaluation with label printing, and price lookup. Scanner broadcasts arrive
 * through a receiver and go to barcodeScanned. Depending on documentMode, it sets the printer
 * address, adds a row to the scan list from the cached barcode table, prints a price label, or
 * asks the server for price info. AsyncTask inner classes call an HTTP service with Basic
 * authorization on a background thread, then apply the JSON answer on the UI thread, often
 * chaining into a dialog or another task. The scan list, chosen order and session id live in
 * SQLite through DBHelper. They are saved when the activity stops or a send succeeds, while the
 * printer address and service settings come from shared preferences.
 */
package com.example.tvoytishen.shoprecalc;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every piece of state as activity fields shared by the dialogs, the scanner receiver and
 * the AsyncTask inner classes, so a task started in one mode reads whatever those fields hold when
 * it runs.
 */
public class MainActivity extends AppCompatActivity {

    SoundPool sp;
    /**
     * Sample id returned by SoundPool.load in onCreate and replayed by playOk as the success
     * sound.
     */
    int soundIdShot;
    BroadcastReceiver br;
    DBHelper dbHelper;
    myAdapter adapter;
    MyAdapterRevaluation adapterRevaluation;
    public myAdapterNameValue myAdapterNameValue;

    TextView textViewInfo;
    TextView textViewCurrentGoodCount;
    TextView textViewAllGoodsCount;
    TextView textViewDocInfo;
    ListView barcodesListView;
    public ListView nameValueListView;

    /**
     * Rows scanned in recount or delivery-check mode, newest first: barcodeScanned inserts at
     * index 0, and updateViews, cancel and set-count all act on row 0.
     */
    ArrayList<scanListItem> barcodeList;
    public ArrayList<nameValue> nameValueList = null;
    /**
     * Lookup table from barcode to good, kind and guid, filled from the local barcodes table at
     * start and extended by each bulk-loaded portion; a scan not in this map is rejected.
     */
    Map<String, barcodeInfo> barcodesInfo = new HashMap<String, barcodeInfo>();
    public Toolbar toolbar;
    /**
     * Set while a bulk barcode load chain is running so the menu item cannot start a second chain
     * alongside it.
     */
    public boolean isGetAllBarcodesTask = false;

    /**
     * Selects the branch taken by the scan handler, updateViews, the Send menu item and the
     * layout; its value is always one of the four strings put into documentModeArr.
     */
    public String documentMode = "Пересчет";
    public String documentModeArr[];
    /**
     * Position in goodsForRevaluationList.goods of the last scanned good, or -1 when the scan
     * matched none; updateViews shows that good's counts only when it is 0 or more.
     */
    public int goodsForRevaluationIndex = -1;
    /**
     * Last barcode stored by the bulk load; it is sent with the next request, and an empty string
     * starts the load from the beginning.
     */
    String lastBarcodeLoading = "";

    public GoodsForRevaluationItem goodsForRevaluationItem;
    public GoodsForRevaluationList goodsForRevaluationList;
    /**
     * Holds the one-good answer from the barcode lookup; it is kept apart so the unit's
     * revaluation list and its scan counts stay untouched.
     */
    public GoodsForRevaluationList goodsForRevaluationListOneGood;
    public GoodPriceInfo goodPriceInfo = null;
    public UnitsList unitsList;
    public UnitItem unitItem;

    /**
     * Label size chosen in selectPriceSize; "48*70" prints a good's ZPL field and "43*25" its
     * ZPLsmall field.
     */
    public String priceSize;

    public String currBarcode;

    /**
     * Set only after a recount post succeeds and cleared when Send starts a new one; it controls
     * the saved-order line under the counters.
     */
    public boolean documentSent = false;

    /**
     * Number of barcodes asked for per bulk request; it halves after each failed portion, so 5000
     * becomes 2500, then 1250.
     */
    public int barcodePortionSize = 5000;
    /**
     * Running total of barcodes received across all portions since the activity was created, shown
     * in the progress toast.
     */
    public int barcodeLoadCount = 0;
    public String printerMacAddress;

    /**
     * Shared preferences handle assigned in loadSettings; saveSettings writes through it, so
     * loadSettings must have run first.
     */
    SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_MAC_ADDRESS = "mac_address";
    public static final String APP_PREFERENCES_BASE_PATH = "base_path";
    public static final String APP_PREFERENCES_USER_PASSWORD = "user_password";
    /**
     * Intent action the scanner broadcasts to; the receiver registered in onCreate filters on it.
     */
    public static final String BROADCAST_ACTION = "scan.rcv.message";

    /**
     * Makes a random UUID string used as myGUID, the id sent with each recount or delivery-check
     * post; Clear replaces it so the next post carries a new id.
     */
    public String getNewGuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Plays the loaded sample at full left and right volume, priority 0, no loop and normal rate.
     */
    public void playOk() {
        sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }

    /**
     * Builds one ZPL label between the ^XA and ^XZ format markers that holds a barcode field and a
     * text field, both carrying codeValue, and sends it to the printer at printerMacAddress.
     */
    void print(String codeValue) {
        String ZPLCommand = "^XA";
        ZPLCommand += "^FO50,200";
        ZPLCommand += "^BY2";
        ZPLCommand += "^BCN,100,N,N,N";
        ZPLCommand += "^FD" + codeValue;
        ZPLCommand += "^FS";
        ZPLCommand += "^ASN,100,100";
        ZPLCommand += "^FO50,75";
        ZPLCommand += "^FD";
        ZPLCommand += codeValue;
        ZPLCommand += "^FS";
        ZPLCommand += "^XZ";

        PrintZPL send = new PrintZPL();
        send.printZPLViaBluetooth(ZPLCommand, printerMacAddress);
    }

    /**
     * Sends a ready ZPL string unchanged to the Bluetooth printer whose address is in
     * printerMacAddress.
     */
    void printZPL(String ZPLCommand) {
        PrintZPL send = new PrintZPL();
        send.printZPLViaBluetooth(ZPLCommand, printerMacAddress);
    }


    /**
     * Fixed notification id, so each new error replaces the previous error notification instead of
     * stacking.
     */
    private static final int NOTIFY_ID = 101;
    /**
     * Reports an error twice, as a notification with vibration and sound and as a short toast; it
     * is called from both UI-thread and background code.
     */
    public void sayErr(final String textErr) {

        // Wraps an empty Intent; together with setAutoCancel the notification goes away when
        // tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка") // Заголовок уведомления
                .setContentText(textErr) // Текст уведомления
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();

        // Vibration and sound are added to the built notification's defaults, keeping any defaults
        // already set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;

        notificationManager.notify(NOTIFY_ID, notification);

        // может вызываться из фоновых задач, а Toast требует поток интерфейса
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), textErr, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        priceSize = "48*70";

        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = sp.load(this, R.raw.shot, 1);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A failure here leaves dbHelper null, so the later loads throw too and each reports its
        // own error through its catch.
        try {
            dbHelper = new DBHelper(this);
        } catch (Exception e) {
            sayErr("ошибка инициализации базы данных - ");
        }

        // Each scanner broadcast carries the decoded text in the DataWedge data_string extra and
        // is handled on the UI thread.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strbarcode = intent.getStringExtra("com.symbol.datawedge.data_string");
                // Clears any error notification left by the previous scan before the new code is
                // processed.
                NotificationManager notific = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);notific.cancelAll();
                barcodeScanned(strbarcode);
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        // Receiver stays registered for the whole activity life and is unregistered in onDestroy.
        registerReceiver(br, filter);

        // The list must exist before loadScanList appends the saved rows to it.
        barcodeList = new ArrayList<scanListItem>();

        try {
            loadLocalBarcodes();
        } catch (Exception e) {
            sayErr("ошибка загрузки штрихкодов");
        }

        try {
            loadScanList();
        } catch (Exception e) {
            sayErr("ошибка загрузки насканированного");
        }

        // Restores order, session id, printer address and service settings; it runs after the scan
        // list load, and mSettings stays null if it fails.
        try {
            loadSettings();
        } catch (Exception e) {
            sayErr("ошибка загрузки настроек");
        }

        // SQLiteStatement.bindString rejects null, and saveSettings binds these values, so a
        // missing stored value becomes an empty string.
        if (orderguid == null)
            orderguid = "";

        if (ordername == null)
            ordername = "";

        textViewInfo = findViewById(R.id.textViewInfo);
        textViewCurrentGoodCount = findViewById(R.id.textViewCurrentGoodCount);
        textViewAllGoodsCount = findViewById(R.id.textViewAllGoodsCount);
        textViewDocInfo = findViewById(R.id.textViewDocInfo);

        // A first run has no stored session id, so a new one is made here and saved on the next
        // stop.
        if (myGUID == null)
            myGUID = getNewGuid();

        barcodesListView = findViewById(R.id.barcodesListView);
        adapter = new myAdapter(MainActivity.this, barcodeList);
        barcodesListView.setAdapter(adapter);

        // Starts empty; getInvListTask or getDeliveryCheckListTask refill it before selectOrder
        // shows its entries.
        orderList = new ArrayList<orderListItem>();

        updateViews();

        // The mode dialog opens on every start; until a choice is made the activity stays in the
        // default recount mode.
        selectDocumentMode();
    }

    /**
     * Lets the user pick one of the four modes; the pick replaces the layout, then updates the
     * title and counters.
     */
    protected void selectDocumentMode() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Выбор режима работы");
        documentModeArr = new String[4];
        documentModeArr[0] = "Пересчет";
        documentModeArr[1] = "Сверка поставки";
        documentModeArr[2] = "Переоценка";
        documentModeArr[3] = "Информация о ценах";
        builder.setItems(documentModeArr, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                if ((item>=0)) {
                    documentMode = documentModeArr[item];
                    // Must run before updateViews because it swaps the layout, and updateViews
                    // looks its text views up again afterwards.
                    changeDocumentMode();
                    playOk();
                    updateViews();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Lets the user pick a label size and sends the printer a fixed setup command for that size,
     * so the later label prints match the chosen format.
     */
    protected void selectPriceSize() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Выбор размера этикетки");
        final String[] priceSizeArr = {"48*70", "43*25"};
        builder.setItems(priceSizeArr, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                if ((item>=0)) {
                    priceSize = priceSizeArr[item];

                    // Any choice other than "48*70" gets the setup command for the smaller size,
                    // since the array holds only those two values.
                    if (priceSize.equals("48*70"))
                    {
                        String forSet = "~JC~SD10~TA000~JSO^XA^SZ2^PW384^LL559^PON^PR5,5^PMN^MNY^LS0^MTD^MMR,N^MPE^XZ^XA^JUS^XZ";
                        printZPL(forSet);
                    }
                    else
                    {
                        String forSet = "~JC~SD10~TA000~JSN^XA^SZ2^PW344^LL200^PON^PR3,3^PMN^MNY^LS0^MTD^MMT,N^MPE^XZ^XA^JUS^XZ";
                        printZPL(forSet);
                    }

                    playOk();
                    updateViews();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Sets up the layout and list adapter for documentMode; price info uses its own layout and
     * toolbar, and every other mode shares the main one.
     */
    protected void changeDocumentMode() {

        if ( documentMode.equals("Информация о ценах") ) {
            setContentView(R.layout.activity_main_info);
            toolbar = findViewById(R.id.toolbarInfo);
            setSupportActionBar(toolbar);
        } else {
            setContentView(R.layout.activity_main);
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }

        if ( documentMode.equals("Переоценка") ) {
            // Revaluation begins a chain: fetch units, pick a unit in selectUnit, fetch its goods,
            // then show them through changeDocumentModeRevaluation.
            new getUnitsListTask().execute();

            barcodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                    if (documentMode.equals("Переоценка")) {
                        // Tapping a row acts like scanning that good's barcode: its scan count
                        // goes up by one and its label is printed.
                        barcodeScanned(goodsForRevaluationList.goods.get(index).barCode);
                    }
                }
            });
        } else if ( documentMode.equals("Информация о ценах")) {
            nameValueListView = findViewById(R.id.nameValueListView);
            // Starts empty; getGoodPriceInfoTask later points the adapter at the server's
            // name/value list.
            nameValueList = new ArrayList<nameValue>();
            myAdapterNameValue = new myAdapterNameValue(MainActivity.this, nameValueList);
            nameValueListView.setAdapter(myAdapterNameValue);
        } else {
            barcodesListView = findViewById(R.id.barcodesListView);
            // The saved scan rows are copied into a new list for the fresh adapter, so earlier
            // scans survive a mode change back to recount or delivery check.
            barcodeList = new ArrayList<scanListItem>(barcodeList);
            adapter = new myAdapter(MainActivity.this, barcodeList);
            barcodesListView.setAdapter(adapter);
            orderList = new ArrayList<orderListItem>();
        }
    }

    /**
     * Shows the unit's goods after a successful goods fetch; the adapter works on
     * goodsForRevaluationList.goods directly, so changes to countScanned appear on the next
     * notify.
     */
    protected void changeDocumentModeRevaluation() {

            setContentView(R.layout.activity_main);
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            barcodesListView = findViewById(R.id.barcodesListView);
            adapterRevaluation = new MyAdapterRevaluation(MainActivity.this, goodsForRevaluationList.goods);
            barcodesListView.setAdapter(adapterRevaluation);
            adapterRevaluation.notifyDataSetChanged();
            barcodesListView.invalidate();

            barcodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                    if (documentMode.equals("Переоценка")) {
                        barcodeScanned(goodsForRevaluationList.goods.get(index).barCode);
                    }
                }
            });

    }

    /**
     * Builds a dialog from unitsList.units names, and a pick starts the goods fetch for that unit;
     * unitsList must already be filled by getUnitsListTask.
     */
    protected void selectUnit() {

        // Cleared first so a stale unit is never used if the dialog is dismissed without a pick.
        unitItem = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Выбор подразделения");
        String[] arr = new String[unitsList.units.size()];
        for (int i = 0; i < unitsList.units.size(); i++) {
            arr[i] = unitsList.units.get(i).name;
        }
        builder.setItems(arr, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                if ((item >= 0)) {
                    unitItem = unitsList.units.get(item);
                    if (unitItem != null) {
                        new getGoodsForRevaluationTask().execute();
                    }
                    playOk();
                    updateViews();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sums the count of every row; rows with counts 3, 1 and 2 give 6.
     */
    int getAllGoodsCount(ArrayList<scanListItem> barcodeList) {
        int i;
        int resultCount = 0;
        for (i = 0; i < barcodeList.size(); i++) {
            resultCount = resultCount + barcodeList.get(i).count;
        }
        return resultCount;
    }

    /**
     * Refreshes the title, counters and list for documentMode; it runs after nearly every scan,
     * menu pick and server answer.
     */
    protected void updateViews() {

        // Views are looked up again on each call because changeDocumentMode may have swapped the
        // content view.
        textViewInfo = findViewById(R.id.textViewInfo);
        textViewCurrentGoodCount = findViewById(R.id.textViewCurrentGoodCount);
        textViewAllGoodsCount = findViewById(R.id.textViewAllGoodsCount);
        textViewDocInfo = findViewById(R.id.textViewDocInfo);

        textViewDocInfo.setText("");

        setTitle("1.26 ShopRecalc:" + documentMode);

        if ( documentMode.equals("Переоценка") ) {
            // In revaluation the title carries the label size, for example "SR:Переоценка(48*70)".
            setTitle("SR:" + documentMode + "("+ priceSize +")");

            if (goodsForRevaluationList != null) {
                if (goodsForRevaluationList.goods.size() > 0) {
                    if (goodsForRevaluationIndex >= 0) {
                        // Shows the matched good with its property, the count it came with and how
                        // many times it was scanned in this session.
                        textViewInfo.setText(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).good + " ("+goodsForRevaluationList.goods.get(goodsForRevaluationIndex).property+")");
                        textViewCurrentGoodCount.setText(Integer.toString(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).count));
                        textViewAllGoodsCount.setText(Integer.toString(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).countScanned));
                    } else {
                        textViewInfo.setText("Отсканируйте товар");
                        textViewCurrentGoodCount.setText("0");
                        textViewAllGoodsCount.setText("0");
                    }
                } else {
                    textViewInfo.setText("Отсканируйте товар");
                    textViewCurrentGoodCount.setText("0");
                    textViewAllGoodsCount.setText("0");
                }
                // adapterRevaluation exists only after a goods list arrived without error, so it
                // can still be null here; the catch absorbs that.
                try {
                    adapterRevaluation.notifyDataSetChanged();
                    barcodesListView.invalidate();
                } catch (Exception e) {
                }
            }

        } else if ( documentMode.equals("Информация о ценах")) {
            // Before any lookup answer the adapter is left alone; once goodPriceInfo is set, the
            // list shows the latest name/value pairs.
            if ( goodPriceInfo != null ) {
                myAdapterNameValue.notifyDataSetChanged();
                nameValueListView.invalidate();
            }
        } else {
            if (barcodeList.size() > 0) {
                // Row 0 is the newest scan, so the header always describes the last scanned good
                // and its own count.
                textViewInfo.setText(barcodeList.get(0).good + " ("+barcodeList.get(0).goodkind+")");
                textViewCurrentGoodCount.setText(Integer.toString(barcodeList.get(0).count));
                textViewAllGoodsCount.setText(Integer.toString(getAllGoodsCount(barcodeList)));
            } else {
                textViewInfo.setText("Отсканируйте товар");
                textViewCurrentGoodCount.setText("0");
                textViewAllGoodsCount.setText("0");
            }

            // The order name is shown only after a recount post succeeded; delivery-check posts do
            // not set documentSent.
            if (documentSent == true) {
                textViewDocInfo.setText("Записан: " + ordername);
            } else {
                textViewDocInfo.setText("");
            }

            adapter.notifyDataSetChanged();
            barcodesListView.invalidate();
            if (barcodeList.size() > 0) {
                // Scrolls back to the top, where new rows are inserted.
                barcodesListView.smoothScrollToPosition(0);
            }

            try {
                adapter.notifyDataSetChanged();
                barcodesListView.invalidate();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves state before unregistering the receiver and releasing the sound pool, then lets the
     * platform finish.
     */
    @Override
    protected void onDestroy() {
        onStopActions();
        unregisterReceiver(br);
        sp.release();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Saving on every stop keeps scans across the app being hidden or killed, not just on
        // destroy.
        onStopActions();
        super.onStop();
    }

    /**
     * Persists the scan list and the order/session/printer settings; each save swallows its own
     * exception, so a failure in one does not skip the other.
     */
    void onStopActions() {
        try
        {
            saveScanList();
        }
        catch ( Exception e ) {
        }
        try
        {
            saveSettings();
        }
        catch ( Exception e ) {
        }
    }

    /**
     * Reads the saved order guid, order name and session id from curr_val, then the printer
     * address and service settings from shared preferences.
     */
    protected void loadSettings() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String tableName = "curr_val";

        db.beginTransactionNonExclusive();
        Cursor c = db.rawQuery("SELECT orderguid, ordername, myGUID FROM "+tableName, null);

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {

            // saveSettings keeps one row, but if the table held several, the last one read would
            // win.
            do {
                orderguid=c.getString(0);
                ordername=c.getString(1);
                myGUID = c.getString(2);
            } while (c.moveToNext());
        }
        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Получаем настройки, сохраненные ранее
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Проверяем, есть ли такая настройка
        if (mSettings.contains(APP_PREFERENCES_MAC_ADDRESS)) {
                    // A saved address, which can be changed by scanning a printer code, overrides
                    // the built-in default.
                    printerMacAddress = mSettings.getString(APP_PREFERENCES_MAC_ADDRESS, "");
            } else {
                printerMacAddress = "CC:78:AB:8D:00:11";
            }
        // The current static values serve as defaults, so a key missing from preferences leaves
        // the value unchanged.
        base_path = mSettings.getString(APP_PREFERENCES_BASE_PATH, base_path);
        user_password = mSettings.getString(APP_PREFERENCES_USER_PASSWORD, user_password);

    }

    /**
     * Replaces the single curr_val row with the current order and session id, then stores the
     * printer address in preferences.
     */
    protected void saveSettings() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = "curr_val";
        // Удаляем все записи
        db.execSQL("delete from "+tableName+";");

        // The delete above runs before the transaction, and the single insert runs inside it.
        db.beginTransactionNonExclusive();

        String sql = "INSERT OR REPLACE INTO " + tableName + " " + " ( orderguid, ordername, myGUID  ) " + " VALUES " + " ( ? , ? , ?)";
        SQLiteStatement statement = db.compileStatement(sql);

        // bindString throws on null, which is why onCreate replaces null order fields and session
        // id with values first.
        statement.bindString(1, orderguid);
        statement.bindString(2, ordername);
        statement.bindString(3, myGUID);
        statement.execute();
        statement.clearBindings();

        // и закрываем транзакцию
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Запоминаем адрес принтера
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_MAC_ADDRESS, printerMacAddress);
        // apply writes the preference in the background without blocking the UI thread.
        editor.apply();

    }

    /**
     * Fills barcodesInfo from the local barcodes table at start, so scans work without the network
     * once a bulk load has been done.
     */
    protected void loadLocalBarcodes() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String tableName = "barcodes";

        db.beginTransactionNonExclusive();
        Cursor c = db.rawQuery("SELECT barcode, good, goodkind, guid FROM "+tableName, null);

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {

            do {
                String barcode = c.getString(0);
                String good = c.getString(1);
                String goodkind = c.getString(2);
                String guid = c.getString(3);
                // barcode is the table's primary key, so each barcode appears once and maps to a
                // single entry.
                barcodesInfo.put(barcode, new barcodeInfo(barcode,good,goodkind,guid));
            } while (c.moveToNext());
        }
        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // The success sound signals that the cached barcodes are ready.
        playOk();
    }

    /**
     * Appends the saved scan rows in stored order; saveScanList writes them from index 0 upward,
     * so the newest-first order survives a restart.
     */
    protected void loadScanList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String tableName = "scanlist";

        db.beginTransactionNonExclusive();
        Cursor c = db.rawQuery("SELECT barcode, guid, count, good, goodkind FROM "+tableName, null);

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {

            do {
            String barcode = c.getString(0);
            String guid = c.getString(1);
            int count = c.getInt(2);
            String good = c.getString(3);
            String goodkind = c.getString(4);
            barcodeList.add(new scanListItem(barcode,guid,count,good,goodkind));
            } while (c.moveToNext());
        }
        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Rewrites the scanlist table from barcodeList; the table has no key, so all rows are deleted
     * first to keep duplicates from piling up.
     */
    protected void saveScanList() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = "scanlist";

        // Удаляем все записи
        db.execSQL("delete from "+tableName+";");

        db.beginTransactionNonExclusive();

        String sql = "INSERT OR REPLACE INTO " + tableName + " " + " ( barcode, guid, count, good, goodkind ) " + " VALUES " + " ( ? , ? , ? , ? , ? )";
        SQLiteStatement statement = db.compileStatement(sql);

        // Each list row becomes one table row with its count; several scans of one barcode stay
        // separate rows.
        for (int i = 0; i < barcodeList.size(); i++) {

            scanListItem c = barcodeList.get(i);
            String barcode = c.barcode;
            String guid = c.guid;
            int count = c.count;
            String good = c.good;
            String goodkind = c.goodkind;

            // Apostrophes are removed from names before storing, so a saved name can differ from
            // the server's text.
            String goodStr = good.replace("'", "");
            String goodkindStr = goodkind.replace("'", "");

            statement.bindString(1, barcode);
            statement.bindString(2, guid);
            statement.bindLong(3, count);
            statement.bindString(4, goodStr);
            statement.bindString(5, goodkindStr);

            statement.execute(); // Выполняем.
            statement.clearBindings(); // Очистим предыдущие привязки.
        }

        // и закрываем транзакцию
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Empties the scan list and refreshes the screen; the stored table is not touched until the
     * next save.
     */
    protected void clearBarcodesList() {
        barcodeList.clear();
        adapter.notifyDataSetChanged();
        barcodesListView.invalidate();
        updateViews();
    }

    /**
     * Shows the order names fetched from the server; picking one records its name and guid and
     * posts the scans to that order.
     */
    protected void selectOrder() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Выбор:" + documentMode);
        String[] arr = new String[orderList.size()];
        for (int i = 0; i < orderList.size(); i++) {
            arr[i] = orderList.get(i).ordername;
        }

        builder.setItems(arr, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                if ((item>=0)) {
                    orderListItem selOrderList = orderList.get(item);
                    ordername = selOrderList.ordername;
                    orderguid = selOrderList.orderguid;
                    // Only recount posts through postInvListTask; every other mode that reaches
                    // here posts through postDeliveryCheckListTask.
                    if (documentMode.equals("Пересчет")) {
                        new postInvListTask().execute();
                    } else {
                        new postDeliveryCheckListTask().execute();
                    }

                    playOk();
                    updateViews();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Handles the toolbar menu; every choice ends with updateViews, and only choices that set
     * itemHandled skip the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean itemHandled = false;

        switch (item.getItemId()) {

            case R.id.action_documentMode :
                selectDocumentMode();
                break;

            // Settings only marks the item handled; nothing else is done here.
            case R.id.action_settings :
                itemHandled = true;
                break;

            case R.id.action_changeSize :
                selectPriceSize();
                break;

            case R.id.action_testPrint :
                // Fixed test label sent to the printer to check the connection and layout.
                String forPrint = "^XA~TA000~JSN^LT0^MNW^MTD^PON^PMN^LH0,0^JMA^PR5,5~SD10^JUS^LRN^CI0^XZ\n" +
                        "^XA\n" +
                        "^MMT\n" +
                        "^PW400\n" +
                        "^LL0559\n" +
                        "^LS0\n" +
                        "^FT317,431^A@I,28,36,SWI000.FNT\n" +
                        "^FH\\\n" +
                        "^FH\\^CI17^F8^FDфффыыыввы^FS^CI0\n" +
                        "^FT284,182^A@I,28,36,SWI000.FNT\n" +
                        "^FH\\\n" +
                        "^FH\\^CI17^F8^FDззаааввычсмпа^FS^CI0\n" +
                        "^BY3,3,76^FT323,288^BCI,,Y,N\n" +
                        "^FD>;11225544^FS\n" +
                        "^PQ1,0,1,Y^XZ";
                printZPL( forPrint );
                break;

            case R.id.action_LoadBarcodes :
                // Ignored while a load chain is running; otherwise the load restarts from the
                // first barcode with the current portion size.
                if ( isGetAllBarcodesTask == false ) {
                    lastBarcodeLoading = "";
                    new getAllBarcodesCountTask().execute();
                    itemHandled = true;
                }
                break;

            // Clear empties the list, saves that empty state, then makes a new session id; the new
            // id reaches the database on the next stop.
            case R.id.action_Clear :
                clearBarcodesList();
                onStopActions();
                myGUID = getNewGuid();
                itemHandled = true;
                break;

            case R.id.action_Send :
                // Send starts a fetch of order lists in recount and delivery-check modes, or posts
                // the scanned goods in revaluation; price-info mode also takes the delivery-check
                // path.
                if ( documentMode.equals("Пересчет") ) {
                    // Cleared before the new send so the saved-order line disappears until
                    // postInvListTask succeeds.
                    documentSent = false;
                    new getInvListTask().execute();
                } else if ( documentMode.equals("Переоценка")) {
                    new postRevaluatedGoodsTask().execute();
                } else {
                    new getDeliveryCheckListTask().execute();
                }
                itemHandled = true;
                break;

            case R.id.action_CancelLastGood :
                if (barcodeList.size() > 0) {
                    // Removes the newest scan, which sits at index 0.
                    barcodeList.remove(0);
                }
                itemHandled = true;
                break;

            case R.id.action_SetGoodCount :

                if (barcodeList.size() > 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder( this );
                    LayoutInflater inflater = LayoutInflater.from( this );
                    final View dialogView = inflater.inflate(R.layout.prompt, null);
                    alert.setView(dialogView);

                    final EditText userInput = dialogView.findViewById(R.id.input_text);

                    // The prompt opens holding the newest row's current count.
                    userInput.setText(Integer.toString(barcodeList.get(0).count));

                    alert
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    int valueCount;
                                    try {
                                        // Text that is not a number closes the dialog with no
                                        // change.
                                        valueCount = Integer.parseInt(userInput.getText().toString());
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                    // Zero or negative counts are ignored; entering 5 sets the
                                    // newest row's count to 5, while 0 leaves it as it was.
                                    if ((barcodeList.size() > 0) && (valueCount > 0)) {
                                        barcodeList.get(0).count = valueCount;
                                        updateViews();
                                    }
                                }
                            })
                            .setNegativeButton("Отмена",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    });

                    // создаем диалоговое окно
                    AlertDialog alertDialog = alert.create();
                    // отображаем диалоговое окно
                    alertDialog.show();
                } else {
                    sayErr("сейчас нельзя изменять количество");
                }
                itemHandled = true;
                break;

        }

        updateViews();

        if ( itemHandled) {
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Reports whether the whole string parses as a long, so a code of digits only passes and any
     * letter or sign makes it fail.
     */
    boolean tryParseInt(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void sayAnything(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Routes one scanned code; a 12-character code that is not all digits is taken as a printer
     * address, and any other code is handled by documentMode.
     */
    private void barcodeScanned(String barcode) {

        // Such a code is split into six two-character pairs joined by colons, so "ABCDEF123456"
        // becomes "AB:CD:EF:12:34:56"; a 12-digit code goes on to the product path.
        if ( (barcode.length() == 12) && (!tryParseInt(barcode))  ) {
            printerMacAddress = barcode.substring(0, 2) + ":" + barcode.substring(2, 4) + ":" + barcode.substring(4, 6) + ":" +
                                barcode.substring(6, 8) + ":" + barcode.substring(8, 10) + ":" + barcode.substring(10, 12);
            playOk();

            sayAnything("Адрес принтера изменен на : "+printerMacAddress);
        } else {
            currBarcode = barcode;

            // Reset first so updateViews shows no good when the scan matches nothing in the
            // revaluation list.
            goodsForRevaluationIndex = -1;
            if ( documentMode.equals("Переоценка") ) {
                if (goodsForRevaluationList != null) {
                    // Linear search by exact barcode; the first matching good wins.
                    for (int i=0; i < goodsForRevaluationList.goods.size(); i++)
                    {
                        if ( currBarcode.equals(goodsForRevaluationList.goods.get(i).barCode) ) {
                            goodsForRevaluationIndex = i;
                            break;
                        }
                    }

                    if ( goodsForRevaluationIndex >= 0 ) {
                        // Each scan of a listed good adds one to its countScanned, which
                        // postRevaluatedGoodsTask later sends, and prints its label in the chosen
                        // size.
                        goodsForRevaluationList.goods.get(goodsForRevaluationIndex).countScanned++;
                        if ( priceSize.equals("48*70") )
                        {
                            printZPL(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).ZPL);
                        }
                        if ( priceSize.equals("43*25") )
                        {
                            printZPL(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).ZPLsmall);
                        }
                        playOk();
                    } else {
                        // A good not in the unit's list is looked up on the server, and its label
                        // is printed without being added to the list.
                        new getGoodForRevaluationByBarcodeTask().execute(barcode);
                    }
                } else {
                    new getGoodForRevaluationByBarcodeTask().execute(barcode);
                }

            } else if ( documentMode.equals("Информация о ценах") ) {
                // Price-info mode always asks the server; nothing is cached locally.
                new getGoodPriceInfoTask().execute(barcode);

            } else {
                try {
                    barcodeInfo selBarcodeInfo;
                    // Recount and delivery check accept only barcodes already in the local cache.
                    selBarcodeInfo = barcodesInfo.get(barcode);
                    if ( selBarcodeInfo != null )
                    {
                        String guid = selBarcodeInfo.guid;
                        String good = selBarcodeInfo.good;
                        String goodkind = selBarcodeInfo.goodkind;
                        // Missing fields become empty strings because saveScanList binds them with
                        // bindString.
                        if (guid == null) {
                            guid = "";
                        }
                        if (good == null) {
                            good = "";
                        }
                        if (goodkind == null) {
                            goodkind = "";
                        }
                        // Every accepted scan adds a new row with count 1 at the top, even when
                        // the same barcode was scanned before.
                        barcodeList.add(0,new scanListItem(barcode,guid,1,good,goodkind));
                        adapter.notifyDataSetChanged();
                        barcodesListView.invalidate();
                        barcodesListView.smoothScrollToPosition(0);
                        playOk();
                    } else {
                        sayErr("штрихкод не найден");
                    }
                }
                catch ( Exception e ) {
                    sayErr("ошибка обработки штрихкода");
                }
            }
        }
        updateViews();
    }

    /**
     * Time of the last back press that did not exit; static, so it starts at 0.
     */
    private static long back_pressed;
    @Override
    public void onBackPressed() {

        // Exits only on a second press within 500 ms; a press at 1000 ms is stored, a press at
        // 1400 exits, while a press at 1600 would only be stored.
        if (back_pressed + 500 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            back_pressed = System.currentTimeMillis();
        }

        goBack();
    }

    private void goBack(){
    }

    /**
     * Filled by the order-list tasks and read by selectOrder's dialog.
     */
    public ArrayList<orderListItem> orderList;
    /**
     * Name and guid of the order picked in selectOrder, posted with the scans and saved in
     * curr_val.
     */
    public String ordername;
    public String orderguid;
    /**
     * Session id sent as "Ид" with each post and saved in curr_val.
     */
    public String myGUID;

    /**
     * Static defaults for the Basic credentials and service prefix; loadSettings replaces them
     * with values from preferences when present.
     */
    static String user_password = "<user>:<password>";
    static String base_path = "http://shop.example:82/sm.ut/hs/";

    /**
     * Fetches a label from its own fixed service path and prints the answer as ZPL.
     */
    public class getTestZPLTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                String base_path_local = "http://203.0.113.10:85/dev1/hs/retail/";
                String user_password_local = "<user>:<password>";

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(base_path_local + "getTestZPL");
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password_local.getBytes(), Base64.NO_WRAP));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpGet, responseHandler);
            } catch (Exception e) {
                sayErr("http://203.0.113.10:85/dev1/hs/retail/getTestZPL - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // doInBackground returns an empty string on any failure, so empty means the request
            // failed.
            if (result.equals("")) {
                sayErr("Отсылка товаров ошибка связи");
            } else {
                try {
                    super.onPostExecute(result);

                    printZPL(result);

                    updateViews();

                } catch (Exception e) {
                    sayErr("Отсылка товаров ошибка обработки");
                }
            }
        }
    }

    /**
     * Fetches the units list and, on success, opens selectUnit; it runs when revaluation mode is
     * chosen.
     */
    public class getUnitsListTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(base_path + "retail/getUnitsList");
                // Credentials are sent as a Basic header with the user:password string
                // Base64-encoded without line breaks.
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpGet, responseHandler);
            } catch (Exception e) {
                sayErr("getUnitsList - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result means the request threw; the error was already reported from the
            // background thread.
            if (result.equals("")) {
                sayErr("Получение списка отделов ошибка связи");
            } else {
                try {
                    super.onPostExecute(result);

                    Type typeUnitsList = new TypeToken<UnitsList>(){}.getType();
                    unitsList = new Gson().fromJson(result, typeUnitsList);

                    // The server reports failure in the body through Error and ErrorDes, which
                    // Gson maps into UnitsList.
                    if (unitsList.Error != true) {
                        // Saves the current state before the unit dialog opens.
                        onStopActions();
                        playOk();
                        selectUnit();
                    } else {
                        sayErr(unitsList.ErrorDes+"/Не получилось получить список подразделений");
                    }
                    updateViews();

                } catch (Exception e) {
                    sayErr("Получение списка подразделений ошибка обработки");
                }
            }
        }
    }

    /**
     * Posts the chosen unit's guid and receives the goods to revalue, then shows them in the list.
     */
    public class getGoodsForRevaluationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "retail/getGoodsForRevaluation");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                JSONObject jsonObject = new JSONObject();
                // unitItem must have been set by selectUnit; a null unit throws here and the
                // request is reported as failed.
                jsonObject.put("guid", unitItem.guid);
                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpPost, responseHandler);
            } catch (Exception e) {
                sayErr("getGoodsForRevaluation - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Получение списка товаров к переоценке ошибка связи");
            } else {
                try {
                    super.onPostExecute(result);

                    Type typeGoodsForRevaluationList = new TypeToken<GoodsForRevaluationList>(){}.getType();
                    goodsForRevaluationList = new Gson().fromJson(result, typeGoodsForRevaluationList);

                    int i;
                    // Local scan counts start at 0 for each fetch, so a refetch after a post
                    // starts the session count over.
                    for(i=0;i<goodsForRevaluationList.goods.size();i++){
                        goodsForRevaluationList.goods.get(i).countScanned = 0;
                    }

                    if (goodsForRevaluationList.Error != true) {
                        onStopActions();
                        playOk();
                        // The list view switches to the revaluation adapter only on success; on
                        // failure the old list stays on screen.
                        changeDocumentModeRevaluation();
                    } else {
                        sayErr(goodsForRevaluationList.ErrorDes+"/Не получилось получить товары к переоценке");
                    }
                    updateViews();

                } catch (Exception e) {
                    sayErr("Получение товаров к переоценке ошибка обработки");
                }
            }
        }
    }

    /**
     * Posts one barcode and shows the answer's name/value pairs in the price-info list.
     */
    public class getGoodPriceInfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "retail/getGoodPriceInfo");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("barcode", params[0]);
                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpPost, responseHandler);
            } catch (Exception e) {
                sayErr("getGoodPriceInfo - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Получение информации о ценах товара ошибка связи");
            } else {
                try {
                    super.onPostExecute(result);

                    Type typeGoodPriceInfo = new TypeToken<GoodPriceInfo>(){}.getType();
                    goodPriceInfo = new Gson().fromJson(result, typeGoodPriceInfo);

                    if (goodPriceInfo.Error != true) {

                        if ( goodPriceInfo.info.size() > 0 ) {
                            // The adapter is pointed at the new list, and updateViews then
                            // notifies it to redraw.
                            nameValueList = goodPriceInfo.info;
                            myAdapterNameValue.objects = nameValueList;
                            updateViews();
                            playOk();
                        } else {
                            sayErr("Получение этикетки товара ошибка обработки - нет по такому ШК");
                        }

                    } else {
                        sayErr(goodPriceInfo.ErrorDes+"/Не получилось получить этикетку товара к переоценке");
                    }

                } catch (Exception e) {
                    sayErr("Получение этикетки товара ошибка обработки");
                }
            }
        }
    }

    /**
     * Posts one barcode that is not in the unit's list and prints the first good returned in the
     * label size in use.
     */
    public class getGoodForRevaluationByBarcodeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "retail/getGoodForRevaluationByBarcode");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("barcode", params[0]);
                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpPost, responseHandler);
            } catch (Exception e) {
                sayErr("getGoodForRevaluationByBarcode - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Получение этикетки товара ошибка связи");
            } else {
                try {
                    super.onPostExecute(result);

                    Type typeGoodsForRevaluationList = new TypeToken<GoodsForRevaluationList>(){}.getType();
                    goodsForRevaluationListOneGood = new Gson().fromJson(result, typeGoodsForRevaluationList);

                    if (goodsForRevaluationListOneGood.Error != true) {

                        // An empty goods list means the server knows no good for that barcode.
                        if ( goodsForRevaluationListOneGood.goods.size() > 0 ) {
                            if ( priceSize.equals("48*70") )
                            {
                                printZPL(goodsForRevaluationListOneGood.goods.get(0).ZPL);
                            }
                            if ( priceSize.equals("43*25") )
                            {
                                printZPL(goodsForRevaluationListOneGood.goods.get(0).ZPLsmall);
                            }
                            playOk();
                        } else {
                            sayErr("Получение этикетки товара ошибка обработки - нет по такому ШК");
                        }

                    } else {
                        sayErr(goodsForRevaluationListOneGood.ErrorDes+"/Не получилось получить этикетку товара к переоценке");
                    }

                } catch (Exception e) {
                    sayErr("Получение этикетки товара ошибка обработки");
                }
            }
        }
    }

    /**
     * Posts the chosen unit and each good with a nonzero countScanned; goods never scanned are
     * left out.
     */
    public class postRevaluatedGoodsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "retail/postRevaluatedGoods");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("unitname", unitItem.name);
                jsonObject.put("unitguid", unitItem.guid);
                JSONArray jsonArray = new JSONArray();
                int i;
                // Needs a fetched goods list and a chosen unit; without them the request throws
                // and is reported as failed.
                for(i=0; i < goodsForRevaluationList.goods.size(); i++){

                    GoodsForRevaluationItem selGoodsForRevaluationItem = goodsForRevaluationList.goods.get(i);
                    if ( selGoodsForRevaluationItem.countScanned != 0 ) {
                        JSONObject goodJSON = new JSONObject();
                        goodJSON.put("barCode", selGoodsForRevaluationItem.barCode );
                        goodJSON.put("countScanned", selGoodsForRevaluationItem.countScanned );

                        jsonArray.put(goodJSON);
                    }

                }
                jsonObject.put("goods", jsonArray);

                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpPost, responseHandler);
            } catch (Exception e) {
                sayErr("postRevaluatedGoods - ошибка отправки запроса");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Отправка списка товаров к переоценке ошибка связи");
            } else {
                try {
                    super.onPostExecute(result);

                    JSONObject jsonObject = new JSONObject(result);
                    // On success the unit's goods are fetched again, which also resets every
                    // countScanned to 0.
                    if (jsonObject.getBoolean("Error") != true) {
                        onStopActions();
                        playOk();
                        new getGoodsForRevaluationTask().execute();
                    } else {
                        sayErr(jsonObject.optString("ErrorDes")+"/Не получилось отправить товары к переоценке");
                    }
                    updateViews();

                } catch (Exception e) {
                    sayErr("Получение товаров к переоценке ошибка обработки");
                }
            }
        }
    }

    /**
     * Fetches the open delivery-check orders, then opens selectOrder so the user can pick one.
     */
    public class getDeliveryCheckListTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(base_path + "stock/getDeliveryCheckList");
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpGet, responseHandler);
            } catch (Exception e) {
                sayErr("getDeliveryCheckList - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Загрузка списка приказов ошибка связи");
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // The list is cleared only after the answer parsed as a JSON array, so a bad
                    // answer leaves the old entries.
                    orderList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonobject = jsonArray.getJSONObject(i);
                        String order = jsonobject.getString("Представление");
                        String orderguid = jsonobject.getString("xmlid");
                        String kommentari = jsonobject.getString("Комментарий");
                        // The order prefix is removed and the comment appended; "Сверка поставки
                        // 15" with comment "зал" becomes "15 / зал".
                        String orderForAdd = order.replace("Сверка поставки ", "")+" / "+kommentari;
                        orderList.add(new orderListItem(orderForAdd, orderguid));
                    }
                    playOk();
                    selectOrder();
                } catch (Exception e) {
                    sayErr("Загрузка списка сверки поставки ошибка обработки");
                }
            }
        }
    }

    /**
     * Posts the session id, the chosen order guid and every scan row's guid and count to the
     * delivery-check endpoint.
     */
    public class postDeliveryCheckListTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "stock/postDeliveryCheckList");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Ид", myGUID);
                jsonObject.put("Пересчет", orderguid);
                JSONArray jsonArray = new JSONArray();
                int i;
                // Rows go in list order, newest first; repeated scans of a barcode are sent as
                // separate entries.
                for(i=0; i<barcodeList.size(); i++){

                    scanListItem c = barcodeList.get(i);
                    JSONObject one = new JSONObject();
                    one.put("xmlid", c.guid);
                    one.put("Количество", c.count);

                    jsonArray.put(one);
                }
                jsonObject.put("товары", jsonArray);

                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpPost, responseHandler);
            } catch (Exception e) {
                sayErr("postDeliveryCheckList - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Отсылка товаров ошибка связи");
            } else {
                try {
                    super.onPostExecute(result);

                    JSONObject jsonObject = new JSONObject(result);
                    // This service uses the Russian keys "Ошибка" and "ТекстОшибки" for its error
                    // flag and text; a missing key throws and ends in the catch.
                    if (jsonObject.getBoolean("Ошибка") != true) {
                        onStopActions();
                        playOk();
                    } else {
                        sayErr(jsonObject.getString("ТекстОшибки")+"/Не получилось передать отсканированное");
                    }
                    updateViews();

                } catch (Exception e) {
                    sayErr("Отсылка товаров ошибка обработки");
                }
            }
        }
    }

    /**
     * Fetches the recount orders, then opens selectOrder so the user can pick one.
     */
    public class getInvListTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(base_path + "stock/getInvList");
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpGet, responseHandler);
            } catch (Exception e) {
                sayErr("getInvList - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Загрузка списка приказов ошибка связи");
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    orderList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonobject = jsonArray.getJSONObject(i);
                        String order = jsonobject.getString("Представление");
                        String orderguid = jsonobject.getString("xmlid");
                        String kommentari = jsonobject.getString("Комментарий");
                        // Same as the delivery-check list, but the recount prefix is removed from
                        // each name.
                        String orderForAdd = order.replace("Пересчет товаров ", "")+" / "+kommentari;
                        orderList.add(new orderListItem(orderForAdd, orderguid));
                    }
                    playOk();
                    selectOrder();
                } catch (Exception e) {
                    sayErr("Загрузка списка приказов ошибка обработки");
                }
            }
        }
    }

    /**
     * Posts the session id, the chosen order guid and every scan row to the recount endpoint; a
     * success marks the document as sent.
     */
    public class postInvListTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "stock/postInvList");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Ид", myGUID);
                jsonObject.put("Пересчет", orderguid);
                JSONArray jsonArray = new JSONArray();
                int i;
                for(i=0; i<barcodeList.size(); i++){

                    scanListItem c = barcodeList.get(i);
                    JSONObject one = new JSONObject();
                    one.put("xmlid", c.guid);
                    one.put("Количество", c.count);

                    jsonArray.put(one);
                }
                jsonObject.put("товары", jsonArray);

                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                result = httpClient.execute(httpPost, responseHandler);
            } catch (Exception e) {
                sayErr("postInvList - ошибка отправки");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Отсылка товаров ошибка связи");
            } else {
                try {
                    super.onPostExecute(result);

                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("Ошибка") != true) {
                        onStopActions();
                        playOk();
                        // Makes updateViews show the saved order name under the counters.
                        documentSent = true;
                    } else {
                        sayErr(jsonObject.getString("ТекстОшибки")+"/Не получилось передать отсканированное");
                    }
                    updateViews();

                } catch (Exception e) {
                    sayErr("Отсылка товаров ошибка обработки");
                }
            }
        }
    }

    /**
     * Loads the server's barcode table in portions; each successful portion is stored and starts
     * the next request, until an empty portion ends the chain.
     */
    public class getAllBarcodesCountTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute, so the flag is set again before the next
            // chained request starts.
            isGetAllBarcodesTask = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Reports an error only when the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            sayErr("getAllBarcodesCount - ошибка отправки");
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "stock/getAllBarcodesCount");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                JSONObject jsonObject = new JSONObject();
                // Each request carries the last barcode stored and the portion size; the first one
                // sends an empty string and 5000.
                jsonObject.put("barcode", lastBarcodeLoading);
                jsonObject.put("count", barcodePortionSize);
                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // Any failure leaves result empty, which onPostExecute treats as a connection
                // error.
                result = httpClient.execute(httpPost, responseHandler);

            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            isGetAllBarcodesTask = false;
            if (result.equals("")) {
                // A failed request halves the portion size; the next load started from the menu
                // uses the smaller size.
                barcodePortionSize = barcodePortionSize/2;
                sayErr("Загрузка базы штрихкодов ошибка связи");
            } else
            {
                // Kept so a failed portion can be undone and the position rolled back.
                String lastBarcodeLoadingOld = lastBarcodeLoading;
                SQLiteDatabase db = null;
                try {
                    Type typeBarcodeList = new TypeToken<ArrayList<barcodeInfo>>(){}.getType();
                    ArrayList<barcodeInfo> barcodeListLocal = new Gson().fromJson(result, typeBarcodeList);

                    db = dbHelper.getWritableDatabase();
                    String tableName = "barcodes";
                    // The whole portion goes into one transaction, so a failure inside it rolls
                    // back the rows written to the table.
                    db.beginTransactionNonExclusive();

                    String sql = "INSERT OR REPLACE INTO " + tableName + " " + " ( barcode, good, goodkind, guid ) " + " VALUES " + " ( ?, ? , ? ,? )";
                    SQLiteStatement statement = db.compileStatement(sql);

                    for (int i = 0; i < barcodeListLocal.size(); i++) {

                        barcodeInfo c = barcodeListLocal.get(i);
                        String barcode = c.barcode;
                        String good = c.good;
                        String goodkind = c.goodkind;
                        String guid = c.guid;

                        // A null name or kind makes replace throw, which sends the whole portion
                        // to the catch below.
                        String goodStr = good.replace("'", "");
                        String goodkindStr = goodkind.replace("'", "");

                        statement.bindString(1, barcode);
                        statement.bindString(2, goodStr);
                        statement.bindString(3, goodkindStr);
                        statement.bindString(4, guid);

                        statement.execute(); // Выполняем.
                        statement.clearBindings(); // Очистим предыдущие привязки.

                        // The in-memory map is updated row by row, so entries added before a
                        // failure stay there even though the table write is rolled back.
                        barcodesInfo.put(barcode,new barcodeInfo(barcode,goodStr,goodkindStr,guid));
                        // After the loop this holds the last barcode of the portion, which the
                        // next request sends.
                        lastBarcodeLoading = barcode;
                    }

                    // и закрываем транзакцию
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.close();

                    // An empty portion ends the chain and reports that all barcodes are loaded.
                    if ( barcodeListLocal.size() == 0 ) {
                        Toast.makeText(getApplicationContext(), "Штрихкоды полностью загружены" , Toast.LENGTH_LONG).show();
                        playOk();
                    } else
                    {
                        barcodeLoadCount = barcodeLoadCount+barcodeListLocal.size();
                        Toast.makeText(getApplicationContext(), "+"+barcodeLoadCount+" шк  последний: "+lastBarcodeLoading , Toast.LENGTH_SHORT).show();
                        // Starts the next portion at once; each call returns before the next
                        // request runs.
                        new getAllBarcodesCountTask().execute();
                    }
                } catch (Exception e) {
                    // Ending the transaction without marking it successful discards the partial
                    // portion.
                    if (db != null && db.isOpen() && db.inTransaction()) {
                        db.endTransaction();
                        db.close();
                    }
                    // The position returns to where this portion began, and the portion size
                    // halves, for example from 5000 to 2500.
                    lastBarcodeLoading = lastBarcodeLoadingOld;
                    barcodePortionSize = barcodePortionSize/2;
                    sayErr("Загрузка базы штрихкодов ошибка обработки");
                }
            }
        }
    }

    /**
     * Opens the local database that holds the cached barcodes, the saved scan list and the current
     * order values.
     */
    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "myDB", null, 1);
        }

        /**
         * Creates the three tables on first open; only barcodes has a key, so INSERT OR REPLACE
         * overwrites rows by barcode there.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists barcodes (" + "barcode text primary key" + ","
                    + "good text" + ","
                    + "goodkind text" + ","
                    + "guid text" + ");");

            // No key, so the same barcode can appear in several rows, matching the scan list.
            db.execSQL("create table if not exists scanlist (" + "barcode text " + ","
                    + "guid text " + ","
                    + "count int" + ","
                    + "good text" + ","
                    + "goodkind text" + ");");

            // Holds one row written by saveSettings with the chosen order and the session id.
            db.execSQL("create table if not exists curr_val (" + "orderguid text" + ","
                    + "ordername text" + ","
                    + "myGUID text" + ");");
        }

        /**
         * Called only when the version passed to the constructor is higher than the stored one;
         * with it at 1, the tables stay as onCreate built them.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
