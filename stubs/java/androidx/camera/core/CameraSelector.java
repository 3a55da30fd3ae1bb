// Stand-in for CameraX (not served by Maven Central; stands in for the device's camera): CameraSelector, only the members CameraCapture.kt calls.
package androidx.camera.core;

/** Stand-in for CameraX (not served by Maven Central): which camera to bind. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
