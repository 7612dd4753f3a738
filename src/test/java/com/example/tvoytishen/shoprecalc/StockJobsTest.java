/*
 * Runs the stock jobs through the terminal: loading the barcode base in portions, scanning into
 * the list, setting or cancelling the last good, sending to a document and getting the work back
 * after a restart. Sent lines are checked in the service's posted map, keyed by document guid and
 * then by session guid.
 */
package com.example.tvoytishen.shoprecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;

import com.google.gson.JsonArray;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

/** Barcode base, recount, delivery check and keeping the work, against the service stand-in. */
public class StockJobsTest extends JobTestBase {

    static final String MILK = "4600000000011";
    static final String BREAD = "4600000000028";
    static final String RECOUNT_41 = "d0000000-0000-4000-8000-000000000001";
    static final String DELIVERY_108 = "d0000000-0000-4000-8000-000000000004";

    /** mode, barcode base, and the milk then the bread scanned */
    void scanMilkAndBread(int mode) throws Exception {
        // The barcode base is loaded before the scans so both goods are known.
        t.pick(mode);
        t.menu("action_LoadBarcodes");
        t.scan(MILK);
        t.scan(BREAD);
    }

    @Test
    public void theBarcodeBaseLoadsInPortionsUntilAnEmptyOne() throws Exception {
        // A portion of four makes the six goods arrive in two portions before the completion
        // toast.
        t.activity.barcodePortionSize = 4;
        t.menu("action_LoadBarcodes");
        assertEquals(Arrays.asList("+4 шк  последний: 4600000000035", "+6 шк  последний: 4600000000059",
                "Штрихкоды полностью загружены"), t.newToasts());
        assertEquals(6, DatabaseUtils.queryNumEntries(t.activity.dbHelper.getReadableDatabase(), "barcodes"));
        assertEquals("a0000000-0000-4000-8000-000000000002", t.activity.barcodesInfo.get("2000000000015").guid);
    }

    @Test
    public void anUnreachableServiceHalvesThePortionAndSaysSo() throws Exception {
        t.service.stop();
        t.menu("action_LoadBarcodes");
        // With the service stopped the load fails, and the test expects the portion size to be
        // 2500 afterwards.
        assertEquals(2500, t.activity.barcodePortionSize);
        assertTrue(t.newToasts().contains("Загрузка базы штрихкодов ошибка связи"));
    }

    @Test
    public void scannedGoodsGoOnTopWithTheirCountAndTotal() throws Exception {
        scanMilkAndBread(0);
        t.scan(MILK);
        // The second screen line reads good, current count, total and document info; three scans
        // give a total of 3, with no document yet.
        assertEquals("Молоко (2,5% 1 л) | 1 | 3 | ", t.screen().split("\n")[1]);
        // Each scan adds its own row on top with count 1, even for a good already in the list.
        assertEquals(Arrays.asList("Молоко (2,5% 1 л) | 4600000000011 | 1", "Хлеб Бородинский (400 г) | 4600000000028 | 1",
                "Молоко (2,5% 1 л) | 4600000000011 | 1"), t.rows());
    }

    @Test
    public void theCountOfTheLastGoodIsSetOnlyToAWholeNumberAboveZero() throws Exception {
        scanMilkAndBread(0);
        // 5 is taken; the empty entry and 0 are refused, so the last good, bread, stays at 5 and
        // the total is 5 + 1 for milk = 6.
        for (String typed : new String[] {"5", "", "0"}) {
            t.menu("action_SetGoodCount");
            t.type(typed);
            t.button(ShopTerminal.OK);
        }
        assertEquals("5", t.text(R.id.textViewCurrentGoodCount));
        assertEquals("6", t.text(R.id.textViewAllGoodsCount));
    }

    @Test
    public void cancelRemovesTheLastGoodAndClearStartsANewSession() throws Exception {
        scanMilkAndBread(0);
        t.menu("action_CancelLastGood");
        // Cancelling drops the bread, so the info line falls back to the milk.
        assertEquals("Молоко (2,5% 1 л)", t.text(R.id.textViewInfo));
        String session = t.activity.myGUID;
        t.menu("action_Clear");
        assertEquals(0, t.rows().size());
        // Clearing starts a new session guid, so later sends are stored under a different key.
        assertNotEquals(session, t.activity.myGUID);
    }

    @Test
    public void aRecountIsSentToTheChosenDocument() throws Exception {
        scanMilkAndBread(0);
        t.menu("action_Send");
        assertEquals("00000041 от 01.12.2026 / Молочный отдел", shadowOf(t.dialog()).getItems()[0]);
        t.pick(0);
        JsonArray lines = t.service.posted.get(RECOUNT_41).get(t.activity.myGUID);
        // Lines follow the list, newest first, each with the good's guid as xmlid and its count of
        // 1.
        assertEquals("[{\"xmlid\":\"a0000000-0000-4000-8000-000000000002\",\"Количество\":1},"
                + "{\"xmlid\":\"a0000000-0000-4000-8000-000000000001\",\"Количество\":1}]", lines.toString());
        assertEquals("Записан: 00000041 от 01.12.2026 / Молочный отдел", t.text(R.id.textViewDocInfo));
    }

    @Test
    public void aDeliveryCheckIsSentToTheChosenDocument() throws Exception {
        scanMilkAndBread(1);
        // Clears earlier toasts, so the final check means the send itself showed no toast.
        t.newToasts();
        t.menu("action_Send");
        assertEquals("00000108 от 11.12.2026 / Молочный комбинат", shadowOf(t.dialog()).getItems()[1]);
        t.pick(1);
        Map<String, JsonArray> sessions = t.service.posted.get(DELIVERY_108);
        // Both scanned lines are stored under the current session.
        assertEquals(2, sessions.get(t.activity.myGUID).size());
        assertEquals(Arrays.asList(), t.newToasts());
    }

    @Test
    public void theScanListAndTheDocumentComeBackAfterARestart() throws Exception {
        scanMilkAndBread(0);
        t.menu("action_Send");
        t.pick(0);
        t.restart();
        // After the restart the mode dialog is open again; picking recount brings back the chosen
        // document and the scanned rows in their order.
        t.pick(0);
        assertEquals(RECOUNT_41, t.activity.orderguid);
        assertEquals(Arrays.asList("Хлеб Бородинский (400 г) | 4600000000028 | 1", "Молоко (2,5% 1 л) | 4600000000011 | 1"),
                t.rows());
        assertEquals("2", t.text(R.id.textViewAllGoodsCount));
    }
}
