// Stand-in for usb-serial-for-android (not served by Maven Central; stands in for a USB serial scale): UsbSerialPort, only what ScaleCommunicationService calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import java.io.IOException;

/** Stand-in for usb-serial-for-android's UsbSerialPort (not served by Maven Central): only the members the app calls. */
public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
