// Stand-in for CameraX (not served by Maven Central; stands in for the device's camera): Preview, only the members CameraCapture.kt calls.
package androidx.camera.core;

/** Stand-in for CameraX (not served by Maven Central): the preview use case. */
public final class Preview extends UseCase {
    /** Receives the camera stream; PreviewView's provider marks its stream state. */
    public interface SurfaceProvider {
        void onSurfaceRequested();
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    /** Called by ProcessCameraProvider when a camera is bound. */
    public void start() {
        if (surfaceProvider != null) surfaceProvider.onSurfaceRequested();
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
