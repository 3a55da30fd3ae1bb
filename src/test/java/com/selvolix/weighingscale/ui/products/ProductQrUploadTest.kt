/*
 * Runs the phone-upload flow end to end. startQrUpload, launched in this test's coroutine scope,
 * publishes a QR bitmap and raises the show flag. The test plays the phone: it decodes the URL
 * from the QR pixels with ZXing and posts a multipart file to it. It then waits for show to drop,
 * and expects the image state to hold an uploads path ending in the sent file name. withTimeout
 * bounds both polling loops at 30 seconds.
 */
package com.selvolix.weighingscale.ui.products

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.server.StandInServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductQrUploadTest {
    private val server = StandInServer()

    @After fun stop() = server.stop()

    @Test
    fun photoSentFromThePhoneBecomesTheProductImage() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        NetworkClient.getInstance(context).baseUrl = "http://127.0.0.1:${server.start(0)}"
        val show = mutableStateOf(false)
        val qr = mutableStateOf<Bitmap?>(null)
        val image = mutableStateOf("")
        withTimeout(30_000) {
            // The two plain mutableStateOf("") arguments are not read afterwards. Only show, qr
            // and image are checked.
            startQrUpload(this, show, qr, mutableStateOf(""), mutableStateOf(""), context, image)
            while (qr.value == null) delay(50)
            // The phone scans the code and posts a photo to the page it names.
            val bmp = qr.value!!
            // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource expects.
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            val url = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
            // The part is named "file" and carries three bytes. Only its file name is asserted on
            // later.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "apple.jpg", byteArrayOf(1, 2, 3).toRequestBody()).build()
            OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().close()
            // show going false is the signal that the upload was received.
            while (show.value) delay(100)
        }
        ShadowLooper.idleMainLooper() // lets Compose's snapshot dispatcher handle these state writes before the next test
        // The message argument prints the actual value if the check fails.
        assertTrue(image.value, image.value.contains("/uploads/") && image.value.endsWith("apple.jpg"))
    }
}
