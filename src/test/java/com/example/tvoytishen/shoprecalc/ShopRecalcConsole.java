/*
 * Lets a person run the app by hand: it starts a terminal and prints the service address, the
 * command help and the screen. It then turns each standard-input line into one terminal action and
 * prints the screen again, until quit or end of input.
 */
package com.example.tvoytishen.shoprecalc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: the app on its terminal, driven by one action a line on standard input
 * (see README.md). Surefire's own run skips it; `exec:exec@start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopRecalcConsole {

    static final String HELP = "scan <code> | menu <action_…> | pick <n> | tap <n> | type <text> | ok | cancel | back | restart | quit";

    @Test
    public void run() throws Exception {
        ShopTerminal terminal = new ShopTerminal();
        System.out.println("service stand-in at " + terminal.service.basePath());
        System.out.println(HELP);
        System.out.print(terminal.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // Splitting into at most two parts keeps spaces inside the argument, so "type 3 шт"
            // types "3 шт".
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "scan": terminal.scan(arg); break;
                    case "menu": terminal.menu(arg); break;
                    case "pick": terminal.pick(Integer.parseInt(arg)); break;
                    case "tap": terminal.tap(Integer.parseInt(arg)); break;
                    case "type": terminal.type(arg); break;
                    case "ok": terminal.button(ShopTerminal.OK); break;
                    case "cancel": terminal.button(ShopTerminal.CANCEL); break;
                    case "back": terminal.back(); break;
                    case "restart": terminal.restart(); break;
                    // A blank line does nothing but reprint the screen.
                    case "": break;
                    default: System.out.println(HELP);
                }
            } catch (Exception e) {
                System.out.println("cannot do that now: " + e);
            }
            System.out.print(terminal.screen());
        }
        // Quit or end of input stops the activity and the service.
        terminal.close();
    }
}
