package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device control API (a device: backlight, vibration). The
 * emulator has no lights, so the call is accepted and does nothing.
 */
public class DeviceControl {

   public static void setLights(int light, int level) {
   }
}
