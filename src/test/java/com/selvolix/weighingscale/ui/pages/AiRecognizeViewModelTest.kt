/*
 * Tests AiRecognizeViewModel against a StandInServer that each test starts on a port from start(0)
 * and that is stopped after every test. NetworkClient's shared instance is pointed at that server
 * before the view model is built. One test teaches two solid-colour photos as products p1 and p2,
 * then expects a yellow photo to rank p2 first. The other checks that a remote manual search fills
 * manualRemoteResults from the server.
 */
package com.selvolix.weighingscale.ui.pages

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiRecognizeViewModelTest {
    private val server = StandInServer()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    @Test
    fun recognizesThePhotoAsTheProductLearnedFromIt() {
        // The number start(0) returns becomes the port in the base URL.
        NetworkClient.getInstance(app).baseUrl = "http://127.0.0.1:${server.start(0)}"
        val vm = AiRecognizeViewModel(app)
        // A 16x16 bitmap filled with one colour, so the taught photos and the query differ only in
        // colour.
        fun photo(c: Int) = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }
        for ((c, p) in listOf(Color.RED to Product(id = "p1", name = "红富士苹果"), Color.YELLOW to Product(id = "p2", name = "香蕉"))) {
            vm.onImageCaptured(photo(c))
            vm.selectManualProduct(p)
            vm.learnSelected("1")
            // Waits for the learn reply before the next onImageCaptured replaces the photo being
            // taught.
            waitFor { vm.state.value.learnMessage != null }
        }
        vm.onImageCaptured(photo(Color.YELLOW))
        vm.recognize(app)
        waitFor { vm.state.value.candidates.isNotEmpty() }
        // Only the top candidate is checked: the yellow query must lie nearest the yellow sample
        // taught for p2.
        assertEquals("p2", vm.state.value.candidates.first().productId)
    }

    @Test
    fun manualSearchReadsTheServerProductList() {
        NetworkClient.getInstance(app).baseUrl = "http://127.0.0.1:${server.start(0)}"
        val vm = AiRecognizeViewModel(app)
        vm.searchManualProductsRemote("香蕉")
        waitFor { vm.state.value.manualRemoteResults.isNotEmpty() }
        assertEquals("香蕉", vm.state.value.manualRemoteResults.single().name)
    }
}
