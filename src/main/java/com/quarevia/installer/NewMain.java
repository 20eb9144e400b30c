package com.quarevia.installer;

/**
 * Launcher that delegates to MainApp
 *
 */
public class NewMain {
    /**
     * Only forwards the arguments to MainApp.main.
     */
    public static void main(String[] args) {
        MainApp.main(args);
    }

}
