/*
 * Holds a price-info reply: name/value rows, an error flag and its description.
 */
package com.example.tvoytishen.shoprecalc;

import java.util.ArrayList;

// ответ retail/getGoodPriceInfo
public class GoodPriceInfo {

    public ArrayList<nameValue> info;
    public boolean Error;
    public String ErrorDes;
}
