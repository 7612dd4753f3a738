/*
 * A department offered for revaluation: its display name and its guid.
 */
package com.example.tvoytishen.shoprecalc;

// подразделение
public class UnitItem {

    public String name;
    public String guid;
}
