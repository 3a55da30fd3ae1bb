// Stand-in for CameraX (not served by Maven Central; stands in for the device's camera): ImageProxy, only the members CameraCapture.kt calls.
package androidx.camera.core;

import java.nio.ByteBuffer;

/** Stand-in for CameraX (not served by Maven Central): a captured JPEG frame in one plane. */
public class ImageProxy implements AutoCloseable {
    public interface PlaneProxy {
        ByteBuffer getBuffer();
    }

    private final PlaneProxy[] planes;

    ImageProxy(byte[] jpeg) {
        ByteBuffer buffer = ByteBuffer.wrap(jpeg);
        planes = new PlaneProxy[] {() -> buffer};
    }

    public PlaneProxy[] getPlanes() {
        return planes;
    }

    @Override
    public void close() {
    }
}
