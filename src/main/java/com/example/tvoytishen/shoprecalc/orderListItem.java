/*
 * Pairs a document's shown name with the guid that scans are sent under.
 */
package com.example.tvoytishen.shoprecalc;

// документ пересчета или сверки поставки
public class orderListItem {

    String ordername;
    String orderguid;

    orderListItem(String _ordername, String _orderguid) {
        ordername = _ordername;
        orderguid = _orderguid;
    }
}
