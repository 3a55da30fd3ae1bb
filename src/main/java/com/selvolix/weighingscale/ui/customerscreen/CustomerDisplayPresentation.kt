package com.selvolix.weighingscale.ui.customerscreen

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import com.selvolix.weighingscale.databinding.ActivityCustomerDisplayBinding
import com.selvolix.weighingscale.ui.main.CustomerDisplayData

/** 副屏 Presentation：与客显 Activity 同一布局，打开时显示欢迎页。 */
class CustomerDisplayPresentation(context: Context, display: Display) : Presentation(context, display) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityCustomerDisplayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.show(CustomerDisplayData())
    }
}
