/*
 * Runs the revaluation and price-info modes against the shop service: listing departments and
 * their goods, counting and printing labels for scanned or tapped goods, sending the result, and
 * showing price rows. Revaluation tests start with mode 2 and the first department, so the three
 * sales-floor goods are listed.
 */
package com.example.tvoytishen.shoprecalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.Arrays;

/** Revaluation with printed labels, and price info, against the service stand-in. */
public class RetailJobsTest extends JobTestBase {

    static final String MILK = "4600000000011";
    static final String TEA = "4600000000042";
    static final String UNKNOWN = "4600000009999";

    /** Переоценка in the sales floor */
    void revalueSalesFloor() {
        // Mode 2 opens the department dialog, whose first entry is the sales floor.
        t.pick(2);
        t.pick(0);
    }

    @Test
    public void theDepartmentsThenItsGoodsToRelabelAreListed() {
        t.pick(2);
        assertEquals("Выбор подразделения", shadowOf(t.dialog()).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Торговый зал", "Склад"}, shadowOf(t.dialog()).getItems());
        t.pick(0);
        assertEquals(Arrays.asList("Молоко (2,5% 1 л) | 4600000000011 | количество: 12 | отсканировано: 0",
                "Хлеб Бородинский (400 г) | 4600000000028 | количество: 20 | отсканировано: 0",
                "Сыр Российский (весовой) | 4600000000035 | количество: 5 | отсканировано: 0"), t.rows());
    }

    @Test
    public void aScannedListedGoodIsCountedAndPrintedInEachLabelSize() throws Exception {
        revalueSalesFloor();
        t.scan(MILK);
        assertEquals("1", t.text(R.id.textViewAllGoodsCount));
        // The first label uses the default size's setup and carries the good name, price and
        // barcode as separate fields.
        assertTrue(t.newlyPrinted().matches("\\^XA\\^CI28\\^PW384\\^LL559.*\\^FDМолоко\\^FS.*\\^FD84\\.90\\^FS.*\\^FD4600000000011\\^FS\\^XZ"));
        t.menu("action_changeSize");
        t.pick(1);
        // Discards the setup label sent on the size change, so the next check sees only the good's
        // label.
        t.newlyPrinted();
        t.scan(MILK);
        assertEquals("SR:Переоценка(43*25)", t.activity.toolbar.getTitle().toString());
        assertEquals("2", t.text(R.id.textViewAllGoodsCount));
        // In the small size the good and its property share one field.
        assertTrue(t.newlyPrinted().matches("\\^XA\\^CI28\\^PW344\\^LL200.*\\^FDМолоко 2,5% 1 л\\^FS.*\\^FD84\\.90\\^FS.*"));
    }

    @Test
    public void aTappedRowIsCountedAndPrinted() {
        revalueSalesFloor();
        t.tap(1);
        assertEquals("Хлеб Бородинский (400 г)", t.text(R.id.textViewInfo));
        assertTrue(t.newlyPrinted().contains("^FDХлеб Бородинский^FS"));
    }

    @Test
    public void aGoodOutsideTheListIsLookedUpAndPrinted() {
        revalueSalesFloor();
        t.scan(TEA);
        assertTrue(t.newlyPrinted().contains("^FDЧай чёрный^FS"));
        // A good outside the list is printed but not added to it, so there are still three rows.
        assertEquals(3, t.rows().size());
    }

    @Test
    public void anUnknownBarcodeIsAnError() {
        revalueSalesFloor();
        t.scan(UNKNOWN);
        assertEquals("", t.newlyPrinted());
        assertEquals("[Получение этикетки товара ошибка обработки - нет по такому ШК]", t.newToasts().toString());
    }

    @Test
    public void theSentRevaluationReloadsTheListWithoutTheRelabelledGoods() throws Exception {
        revalueSalesFloor();
        t.scan(MILK);
        t.tap(2);
        t.menu("action_Send");
        // After milk is scanned and the cheese row tapped, sending reloads the list and only the
        // untouched bread remains.
        assertEquals(Arrays.asList("Хлеб Бородинский (400 г) | 4600000000028 | количество: 20 | отсканировано: 0"), t.rows());
    }

    @Test
    public void priceInfoListsTheGoodsRows() {
        t.pick(3);
        // The test expects good, property, both prices, then stock per department, in this order.
        t.scan("2000000000015");
        assertEquals(Arrays.asList("Товар | Хлеб Бородинский", "Характеристика | 400 г", "Цена | 49.00", "Цена на этикетке | 45.00",
                "Остаток: Торговый зал | 20", "Остаток: Склад | 0"), t.rows());
    }

    @Test
    public void priceInfoForAnUnknownBarcodeIsAnError() {
        t.pick(3);
        t.scan(UNKNOWN);
        assertEquals(0, t.rows().size());
        assertEquals("[Получение этикетки товара ошибка обработки - нет по такому ШК]", t.newToasts().toString());
    }
}
