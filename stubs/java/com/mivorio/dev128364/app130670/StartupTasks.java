package com.mivorio.dev128364.app130670;

/** Stand-in for the outside SDKs' start-up work (push, ads, analytics), which is not rebuilt: it does nothing. */
public class StartupTasks {
    public static void run() {
    }
}
