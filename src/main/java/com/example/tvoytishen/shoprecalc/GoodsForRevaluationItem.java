package com.example.tvoytishen.shoprecalc;

// товар к переоценке с его этикетками
public class GoodsForRevaluationItem {

    public String barCode;
    public String good;
    public String property;
    /**
     * count is shown as the quantity to relabel; countScanned is shown next to it as the number
     * scanned.
     */
    public int count;
    public int countScanned;
    public String ZPL;
    public String ZPLsmall;
}
