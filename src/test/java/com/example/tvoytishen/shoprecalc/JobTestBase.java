package com.example.tvoytishen.shoprecalc;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Each job's test starts the app on a fresh terminal, against a fresh service stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    ShopTerminal t;

    @Before
    public void open() throws IOException {
        // A new terminal per test, so printed output, toasts and saved preferences never carry
        // over between tests.
        t = new ShopTerminal();
    }

    @After
    public void close() {
        // Stops the service too, so the next test starts its own.
        t.close();
    }
}
