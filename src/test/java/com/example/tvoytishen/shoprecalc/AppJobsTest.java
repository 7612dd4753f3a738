/*
 * Drives MainActivity through the terminal for app-wide checks: the starting mode dialog,
 * switching modes, the printer address from a scan, label size and test prints, and the local
 * refusals on the recount screen. Each test starts with the mode dialog open, so a test either
 * picks a mode or presses back first.
 */
package com.example.tvoytishen.shoprecalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Start, modes, printer and the local checks of the recount screen. */
public class AppJobsTest extends JobTestBase {

    @Test
    public void startsOnRecountAndAsksForTheMode() {
        assertEquals("1.26 ShopRecalc:Пересчет", t.activity.toolbar.getTitle().toString());
        assertEquals("Отсканируйте товар", t.text(R.id.textViewInfo));
        assertEquals("0", t.text(R.id.textViewAllGoodsCount));
        assertEquals("Выбор режима работы", shadowOf(t.dialog()).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Пересчет", "Сверка поставки", "Переоценка", "Информация о ценах"},
                shadowOf(t.dialog()).getItems());
    }

    @Test
    public void eachModeSwitchesTitleAndScreen() throws Exception {
        String[] titles = {"1.26 ShopRecalc:Пересчет", "1.26 ShopRecalc:Сверка поставки", "SR:Переоценка(48*70)",
                "1.26 ShopRecalc:Информация о ценах"};
        // The loop reopens the mode dialog each time, first closing any dialog still open, such as
        // the starting mode dialog or the department choice that revaluation opens.
        for (int mode = 0; mode < titles.length; mode++) {
            if (t.dialog() != null) {
                t.back();
            }
            t.menu("action_documentMode");
            t.pick(mode);
            assertEquals(titles[mode], t.activity.toolbar.getTitle().toString());
            // Only the price-info mode, index 3, swaps the barcode list for the name/value list.
            assertEquals(mode == 3, t.activity.findViewById(R.id.nameValueListView) != null);
            assertEquals(mode != 3, t.activity.findViewById(R.id.barcodesListView) != null);
        }
    }

    @Test
    public void aScannedPrinterCodeSetsTheAddressAndTwelveDigitsStayABarcode() {
        t.pick(0);
        // Twelve characters that include letters are taken as a printer address and stored as
        // colon-separated pairs, while the twelve-digit code that follows is still looked up as a
        // barcode.
        t.scan("AABBCCDDEEFF");
        assertEquals("AA:BB:CC:DD:EE:FF", t.activity.printerMacAddress);
        assertEquals("[Адрес принтера изменен на : AA:BB:CC:DD:EE:FF]", t.newToasts().toString());
        t.scan("460000000099");
        assertEquals("AA:BB:CC:DD:EE:FF", t.activity.printerMacAddress);
        assertEquals("[штрихкод не найден]", t.newToasts().toString());
    }

    @Test
    public void labelSizeSendsThatSizesSetup() throws Exception {
        // Back closes the starting mode dialog so the menu can be used.
        t.back();
        t.menu("action_changeSize");
        t.pick(1);
        // Choosing a size prints that size's setup at once; newlyPrinted returns only the output
        // since its last call.
        assertTrue(t.newlyPrinted().contains("^PW344^LL200"));
        t.menu("action_changeSize");
        t.pick(0);
        assertTrue(t.newlyPrinted().contains("^PW384^LL559"));
    }

    @Test
    public void testPrintSendsTheTestLabel() throws Exception {
        t.back();
        t.menu("action_testPrint");
        String label = t.newlyPrinted();
        assertTrue(label.startsWith("^XA~TA000") && label.contains("^FD>;11225544^FS") && label.endsWith("^XZ"));
    }

    @Test
    public void countCannotBeSetOnAnEmptyList() throws Exception {
        t.pick(0);
        t.menu("action_SetGoodCount");
        assertNull(t.dialog());
        assertEquals("[сейчас нельзя изменять количество]", t.newToasts().toString());
    }

    @Test
    public void anUnknownBarcodeIsAnError() {
        t.pick(0);
        t.scan("4600000009999");
        assertEquals(0, t.activity.barcodeList.size());
        String screen = t.screen();
        // screen() reports the toast and the notification on consecutive lines; calling it also
        // consumes them for later newToasts calls.
        assertTrue(screen, screen.contains("toast: штрихкод не найден\nnotification: Ошибка: штрихкод не найден"));
    }

    @Test
    public void thePrinterAddressIsKeptAcrossARestart() {
        t.pick(0);
        t.scan("0123456789AB");
        t.restart();
        assertEquals("01:23:45:67:89:AB", t.activity.printerMacAddress);
    }

    @Test
    public void aDoubleBackLeaves() {
        t.back();
        t.back();
        // The first back closed the starting dialog; on the main screen one back keeps the
        // activity and a second one finishes it.
        assertFalse(t.activity.isFinishing());
        t.back();
        assertTrue(t.activity.isFinishing());
    }
}
