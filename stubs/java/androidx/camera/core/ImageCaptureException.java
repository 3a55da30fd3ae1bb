// Stand-in for CameraX (not served by Maven Central; stands in for the device's camera): ImageCaptureException, only the members CameraCapture.kt calls.
package androidx.camera.core;

/** Stand-in for CameraX (not served by Maven Central): a failed capture. */
public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
