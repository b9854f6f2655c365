/*
 * Sets the public killing flag, then ends this app's own process at once.
 */
package com.rentalix.rvpd.data;

public class ProcessKiller {

    public static boolean killing = false;

    public static void killProcess() {
        killing = true;
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
