/*
 * One entry of the local barcode base: the barcode with its good, kind and guid, all set by the
 * constructor.
 */
package com.example.tvoytishen.shoprecalc;

// штрихкод из базы штрихкодов
public class barcodeInfo {

    String barcode;
    String good;
    String goodkind;
    String guid;

    barcodeInfo(String _barcode, String _good, String _goodkind, String _guid) {
        barcode = _barcode;
        good = _good;
        goodkind = _goodkind;
        guid = _guid;
    }
}
