// Stand-in for usb-serial-for-android (not served by Maven Central; stands in for a USB serial scale): UsbSerialProber, only what ScaleCommunicationService calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's UsbSerialProber (not served by Maven Central): only the members the app calls.
 * Every attached USB device is taken as a one-port serial device. The port reads the bytes of the file named by the
 * system property {@code stub.serial.input} (what a scale would send); with none set it reads nothing. Writes are dropped.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        if (usbManager == null) return drivers;
        for (UsbDevice device : usbManager.getDeviceList().values()) drivers.add(new StandInDriver(device));
        return drivers;
    }

    private static final class StandInDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports;

        StandInDriver(UsbDevice device) {
            this.device = device;
            this.ports = Collections.singletonList(new StandInPort());
        }

        @Override public UsbDevice getDevice() { return device; }

        @Override public List<UsbSerialPort> getPorts() { return ports; }
    }

    private static final class StandInPort implements UsbSerialPort {
        private InputStream input;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            String path = System.getProperty("stub.serial.input");
            input = path == null ? null : new FileInputStream(path);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {}

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            int n = input == null ? -1 : input.read(dest);
            if (n > 0) return n;
            try {
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }

        @Override
        public void close() throws IOException {
            if (input != null) input.close();
            input = null;
        }
    }
}
