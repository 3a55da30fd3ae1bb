/*
 * Shows a live CameraX preview inside Compose and gives the caller an ImageCapture that
 * captureBitmap can later fire. The composable checks the camera permission and requests it if
 * missing. Once it is granted, it fetches the camera provider on the main executor, binds preview
 * and capture through bindCamera, and watches the preview stream to signal the first streaming
 * frame. The provider reference is shared between the binding listener and the dispose handler, so
 * leaving composition unbinds the camera and passes null to the caller. captureBitmap takes one
 * picture and decodes it with toBitmap.
 */
package com.selvolix.weighingscale.ui.components

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 应用内摄像头组件（CameraX）
 *
 * 1. 持续显示实时预览
 * 2. 当前帧 bitmap 通过 [captureBitmap] 获取（外部调用）
 *
 * @param modifier 响应修饰符
 * @param imageCaptureRef 外部持有的 ImageCapture 引用（用于拍照）
 * @param onPreviewReady 预览首帧就绪回调
 * @param onError 错误回调（如权限未授予、摄像头初始化失败）
 */
@Composable
fun CameraCapture(
    modifier: Modifier = Modifier,
    imageCaptureRef: (ImageCapture?) -> Unit = {},
    onPreviewReady: () -> Unit = {},
    onError: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so the same view survives recomposition; AndroidView's factory returns it and
    // bindCamera attaches the preview surface to it.
    val previewView = remember { PreviewView(context) }
    // 监听 PreviewView stream-state，首帧真正 STREAMING 才触发 onPreviewReady（只触发一次）
    val previewReadyFired = remember { mutableStateOf(false) }
    // Remembered so the exact instance passed to observe can be removed in onDispose.
    // previewReadyFired keeps onPreviewReady to at most one call, even if the stream later leaves
    // and returns to STREAMING.
    val streamObserver = remember {
        androidx.lifecycle.Observer<androidx.camera.view.PreviewView.StreamState> { state ->
            if (state == androidx.camera.view.PreviewView.StreamState.STREAMING && !previewReadyFired.value) {
                previewReadyFired.value = true
                AppLogCollector.i("CameraCapture", "[摄像头] 预览首帧就绪（v1.4.403）⇒ 立即拍照")
                onPreviewReady()
            }
        }
    }
    // Read synchronously, so on a device where permission is already granted the request below is
    // skipped and binding starts on the first composition.
    val hasPermission = remember { mutableStateOf(ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    // 保存 provider 引用，dispose 时解绑相机
    val providerRef = remember { mutableStateOf<ProcessCameraProvider?>(null) }

    // Setting hasPermission re-keys the binding effect below; a denial is also reported through
    // onError.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPermission.value = granted
        if (!granted) onError("未授予摄像头权限")
    }

    // Keyed on Unit, so the request is launched only on entering composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        if (!hasPermission.value) {
            launcher.launch(android.Manifest.permission.CAMERA)
        }
    }

    // 绑定 CameraX 生命周期
    LaunchedEffect(hasPermission.value) {
        // This effect restarts whenever hasPermission changes, so a later grant triggers binding
        // without other calls.
        if (!hasPermission.value) return@LaunchedEffect
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor because bindToLifecycle and LiveData.observe both
        // require the main thread.
        providerFuture.addListener({
            val provider = providerFuture.get()
            // Stored so onDispose can unbind this provider.
            providerRef.value = provider

            bindCamera(providerFuture, previewView, lifecycleOwner, imageCaptureRef, onError)
            // 绑定后挂 stream-state 观察者，首帧就绪时通知
            previewView.previewStreamState.observe(lifecycleOwner, streamObserver)
        }, ContextCompat.getMainExecutor(context))
    }

    // dispose 时释放摄像头资源
    androidx.compose.runtime.DisposableEffect(Unit) {
        // The observer is removed and the camera unbound first, then the caller gets null so it
        // stops using a capture whose camera is released. An unbind exception is only logged.
        onDispose {
            try {
                previewView.previewStreamState.removeObserver(streamObserver)
                providerRef.value?.unbindAll()
            } catch (e: Exception) {
                AppLogCollector.e("CameraCapture", "[摄像头] 解绑失败: ${e.message}")
            }
            providerRef.value = null
            imageCaptureRef(null)
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The preview view is composed only after permission is granted; otherwise an icon and a
        // prompt are shown.
        if (hasPermission.value) {
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Default.PhotoCamera,
                    contentDescription = "需要摄像头权限",
                    modifier = Modifier.size(48.dp),
                    tint = PosColor.ink500
                )
                Text(
                    text = "请授予摄像头权限",
                    color = PosColor.ink500,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * 绑定 CameraX 到 PreviewView
 */
private fun bindCamera(
    providerFuture: com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider>,
    previewView: PreviewView,
    lifecycleOwner: LifecycleOwner,
    imageCaptureRef: (ImageCapture?) -> Unit,
    onError: (String) -> Unit,
    useFrontCamera: Boolean = false
) {
    try {
        val provider = providerFuture.get()

        // Preview and capture are bound in one bindToLifecycle call below, so both use the same
        // camera.
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }

        // Minimize-latency mode favours capture speed, and the target resolution asks for about
        // 800×600 output.
        val imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            // 低分辨率拍照
            .setTargetResolution(Size(800, 600))
            .build()

        // 先 unbind 所有，再按优先级尝试绑定
        provider.unbindAll()

        // 检测设备有无后置摄像头（check失败时按有后置处理）
        val hasBackCamera = try {
            // If the check throws, a back camera is assumed; a failed back bind then still reaches
            // the front-camera retry in the catch block.
            provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
        } catch (e: Exception) { true }

        // 按参数与设备情况选择摄像头
        val primarySelector = when {
            // Example: useFrontCamera false and no back camera gives the front selector on the
            // very first attempt.
            useFrontCamera || !hasBackCamera -> CameraSelector.DEFAULT_FRONT_CAMERA
            else -> CameraSelector.DEFAULT_BACK_CAMERA
        }

        // CameraX starts and stops the camera with this owner's lifecycle.
        provider.bindToLifecycle(
            lifecycleOwner,
            primarySelector,
            preview,
            imageCapture
        )

        // The caller receives the capture object only after a successful bind.
        imageCaptureRef(imageCapture)
        AppLogCollector.i("CameraCapture", "[摄像头] CameraX 绑定成功 (${if (useFrontCamera) "前置" else "后置"})")
    } catch (e: Exception) {
        AppLogCollector.e("CameraCapture", "[摄像头] CameraX 绑定失败(${if (useFrontCamera) "前置" else "后置"}): ${e.message}")
        // 首次失败且未尝试过前置 → 换前置重试
        if (!useFrontCamera) {
            // At most one retry: the recursive call has useFrontCamera true, so its failure goes
            // to onError. Example: back bind throws, front retry throws, onError gets the
            // init-failure message.
            bindCamera(providerFuture, previewView, lifecycleOwner, imageCaptureRef, onError, useFrontCamera = true)
        } else {
            onError("摄像头初始化失败: ${e.message}")
        }
    }
}

/**
 * 拍照并回调 Bitmap
 */
fun ImageCapture.captureBitmap(
    context: Context,
    onCaptured: (Bitmap) -> Unit,
    onError: (String) -> Unit
) {
    // Both callbacks run on the main thread, so callers can update UI state from them directly.
    val executor = ContextCompat.getMainExecutor(context)
    this.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
        override fun onCaptureSuccess(image: ImageProxy) {
            try {
                // onCaptured runs before the finally block closes the proxy, so the bitmap is
                // decoded from a copied byte array rather than the proxy's buffer.
                val bitmap = image.toBitmap()
                onCaptured(bitmap)
            } catch (e: Exception) {
                onError("图片转换失败: ${e.message}")
            } finally {
                image.close()
            }
        }

        override fun onError(exception: ImageCaptureException) {
            // Capture pipeline failures arrive here instead of onCaptureSuccess.
            onError("拍照失败: ${exception.message}")
        }
    })
}

/**
 * ImageProxy → Bitmap
 */
private fun ImageProxy.toBitmap(): Bitmap {
    // Copies the remaining bytes of the first plane into an array and decodes that array as a
    // compressed image.
    val buf = planes[0].buffer
    val bytes = ByteArray(buf.remaining())
    buf.get(bytes)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
