// Stand-in for CameraX (not served by Maven Central; stands in for the device's camera): ImageCapture, only the members CameraCapture.kt calls.
package androidx.camera.core;

import android.util.Size;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX (not served by Maven Central). The "camera" delivers the image file named
 * by the system property stub.camera.image; without it there is no camera.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    private ImageCapture() {
    }

    /** File the stand-in camera delivers, or null when there is no camera. */
    public static File cameraImage() {
        String path = System.getProperty("stub.camera.image");
        return path == null || path.isEmpty() ? null : new File(path);
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> {
            try {
                File file = cameraImage();
                if (file == null) throw new IllegalStateException("No camera");
                callback.onCaptureSuccess(new ImageProxy(Files.readAllBytes(file.toPath())));
            } catch (Exception e) {
                callback.onError(new ImageCaptureException(e.getMessage(), e));
            }
        });
    }

    public static final class Builder {
        public Builder setCaptureMode(int mode) {
            return this;
        }

        public Builder setTargetResolution(Size size) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
