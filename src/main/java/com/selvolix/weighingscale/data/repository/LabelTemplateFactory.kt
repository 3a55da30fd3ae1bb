/*
 * A function object that builds a LabelTemplate of a fixed type from an id, a name, a width and a
 * height.
 */
package com.selvolix.weighingscale.data.repository

import com.selvolix.weighingscale.data.model.BarcodeType
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.LabelTemplateType

class LabelTemplateFactory(val type: LabelTemplateType) : (String, String, Int, Int, Boolean) -> LabelTemplate {
  // The last argument is accepted but not used when building the template.
  override fun invoke(id: String, name: String, width: Int, height: Int, flag: Boolean): LabelTemplate {
    // The unnamed booleans are matched to LabelTemplate constructor parameters by position, so
    // reordering that constructor silently changes which flags are set. The named arguments show
    // the barcode text, give weights three decimals and use CODE128.
    return LabelTemplate(
      id, name, true, type, width, height,
      true, true, true, true, false, true, false, false, true, false,
      showBarcodeText = true,
      weightDecimals = 3,
      barcodeType = BarcodeType.CODE128
    )
  }
}
