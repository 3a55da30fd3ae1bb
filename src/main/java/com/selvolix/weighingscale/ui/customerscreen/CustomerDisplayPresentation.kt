/*
 * Shows the customer display layout on a secondary screen. onCreate inflates the layout and adds a
 * scrollable vertical container for the cart rows. onStart registers this instance as
 * CustomerDisplayService.presentation and draws the service's current data, or an empty
 * CustomerDisplayData when there is none. updateDisplay needs onCreate to have run first, because
 * binding and cartRows are lateinit.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.widget.LinearLayout
import android.widget.ScrollView
import com.selvolix.weighingscale.databinding.ActivityCustomerDisplayBinding
import com.selvolix.weighingscale.ui.main.CustomerDisplayData

/** 副屏 Presentation：与客显 Activity 同一布局，随客显服务收到的每次广播更新。 */
class CustomerDisplayPresentation(context: Context, display: Display) : Presentation(context, display) {
    private lateinit var binding: ActivityCustomerDisplayBinding
    private lateinit var cartRows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomerDisplayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Cart rows go into a vertical LinearLayout wrapped in a ScrollView, so long carts scroll
        // inside contentContainer.
        cartRows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        binding.contentContainer.addView(ScrollView(context).apply { addView(cartRows) })
    }

    // 显示期间挂到客显服务上：先画服务当前的数据，之后每次广播更新都画到副屏
    override fun onStart() {
        super.onStart()
        CustomerDisplayService.presentation = this
        updateDisplay(CustomerDisplayService.getCurrentDisplayData() ?: CustomerDisplayData())
    }

    override fun onStop() {
        // The identity check clears the field only when it still points at this instance, so a
        // presentation registered later is left in place.
        if (CustomerDisplayService.presentation === this) CustomerDisplayService.presentation = null
        super.onStop()
    }

    fun updateDisplay(data: CustomerDisplayData) {
        binding.show(data)
        cartRows.showCartRows(data.cartItems)
    }
}
