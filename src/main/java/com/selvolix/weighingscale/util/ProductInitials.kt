package com.selvolix.weighingscale.util

/** 商品占位图文字：名称拼音首字母前两位（大写） */
fun productInitials(name: String): String = PinyinUtils.getPinyinInitials(name).take(2).uppercase()
