/*
 * Holds a reply listing goods to relabel, with an error flag and its description for failed
 * requests.
 */
package com.example.tvoytishen.shoprecalc;

import java.util.ArrayList;

// ответ retail/getGoodsForRevaluation и retail/getGoodForRevaluationByBarcode
public class GoodsForRevaluationList {

    public ArrayList<GoodsForRevaluationItem> goods;
    public boolean Error;
    public String ErrorDes;
}
