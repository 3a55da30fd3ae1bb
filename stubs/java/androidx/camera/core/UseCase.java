// Stand-in for CameraX (not served by Maven Central; stands in for the device's camera): UseCase, only the members CameraCapture.kt calls.
package androidx.camera.core;

/** Stand-in for CameraX (not served by Maven Central): base of Preview and ImageCapture. */
public abstract class UseCase {
}
