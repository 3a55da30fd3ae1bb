// Stand-in for CameraX (not served by Maven Central; stands in for the device's camera): ProcessCameraProvider, only the members CameraCapture.kt calls.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Stand-in for CameraX (not served by Maven Central): one camera, present only when the system
 * property stub.camera.image names an image file.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    public boolean hasCamera(CameraSelector selector) {
        return ImageCapture.cameraImage() != null;
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No available camera");
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) ((Preview) useCase).start();
        }
    }

    public void unbindAll() {
    }
}
