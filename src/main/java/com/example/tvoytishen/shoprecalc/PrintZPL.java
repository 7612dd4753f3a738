/*
 * Sends a ZPL label string to a Bluetooth printer given by its hardware address, in the
 * background, so the caller returns at once and learns nothing of the outcome.
 */
package com.example.tvoytishen.shoprecalc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.util.UUID;

// печать ZPL на принтер этикеток по Bluetooth (SPP)
public class PrintZPL {

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public void printZPLViaBluetooth(final String zpl, final String macAddress) {
        // AsyncTask.execute queues the job on the default serial executor, so labels sent one
        // after another print in that order.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    try {
                        socket.connect();
                        OutputStream out = socket.getOutputStream();
                        // Encoded as UTF-8, so Cyrillic text reaches the printer as multi-byte
                        // sequences.
                        out.write(zpl.getBytes("UTF-8"));
                        out.flush();
                    } finally {
                        // Closed in finally so a failed connect or write still releases the socket
                        // before the error is logged.
                        socket.close();
                    }
                } catch (Exception e) {
                    Log.e("PrintZPL", "ошибка печати на " + macAddress, e);
                }
            }
        });
    }
}
