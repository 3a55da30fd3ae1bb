// Stand-in for usb-serial-for-android (not served by Maven Central; stands in for a USB serial scale): UsbSerialDriver, only what ScaleCommunicationService calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.List;

/** Stand-in for usb-serial-for-android's UsbSerialDriver (not served by Maven Central): only the members the app calls. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
