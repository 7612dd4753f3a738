/*
 * Holds the department list reply with an error flag and description.
 */
package com.example.tvoytishen.shoprecalc;

import java.util.ArrayList;

// ответ retail/getUnitsList
public class UnitsList {

    public ArrayList<UnitItem> units;
    public boolean Error;
    public String ErrorDes;
}
