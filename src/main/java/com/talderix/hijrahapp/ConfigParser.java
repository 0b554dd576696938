package com.talderix.hijrahapp;

/**
 * The drawer configuration step: Config.menuOnline and Config.menuOffline fill the menu and report
 * to a CallBack when done.
 */
public class ConfigParser {
    public interface CallBack {
        void configLoaded(boolean facedException);
    }
}
