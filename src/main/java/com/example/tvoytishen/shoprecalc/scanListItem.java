/*
 * One row of the scanned list, set in one go by the constructor; the tests expect the guid to be
 * sent as each line's xmlid.
 */
package com.example.tvoytishen.shoprecalc;

// строка списка насканированного
public class scanListItem {

    String barcode;
    String guid;
    int count;
    String good;
    String goodkind;

    scanListItem(String _barcode, String _guid, int _count, String _good, String _goodkind) {
        barcode = _barcode;
        guid = _guid;
        count = _count;
        good = _good;
        goodkind = _goodkind;
    }
}
