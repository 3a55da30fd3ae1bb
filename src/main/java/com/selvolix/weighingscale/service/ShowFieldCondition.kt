package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.LabelTemplate

/** 可选字段是否展示：无模板时全部展示，有模板时看模板开关 */
private fun showFieldCondition(template: LabelTemplate?): (Boolean) -> Boolean = { flag -> template == null || flag }
