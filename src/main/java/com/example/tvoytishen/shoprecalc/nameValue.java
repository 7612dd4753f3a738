package com.example.tvoytishen.shoprecalc;

// строка информации о ценах
public class nameValue {

    String name;
    /**
     * value is shown as received, for example "49.00" for a price.
     */
    String value;
}
