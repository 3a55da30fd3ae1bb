// Stand-in for CameraX (not served by Maven Central; stands in for the device's camera): PreviewView, only the members CameraCapture.kt calls.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/** Stand-in for CameraX (not served by Maven Central): a dark view whose stream starts on bind. */
public class PreviewView extends FrameLayout {
    public enum StreamState { IDLE, STREAMING }

    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return () -> streamState.postValue(StreamState.STREAMING);
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return streamState;
    }
}
