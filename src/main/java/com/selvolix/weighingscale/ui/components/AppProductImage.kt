/*
 * Loads a product picture with Coil into a box with rounded corners and center-crop scaling, first
 * turning a relative path into a full one by joining it to the given base address.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.selvolix.weighingscale.ui.theme.PosRadius

// 商品图片：完整地址（http、content://、file://）原样加载，相对路径拼上服务器地址。
@Composable
fun AppProductImage(imageUrl: String, baseUrl: String, modifier: Modifier = Modifier) {
    // Any string containing "://" is used unchanged. Otherwise exactly one slash joins the two
    // parts, so base "B/" with path "/img/a.png" gives "B/img/a.png".
    val url = if (imageUrl.contains("://")) imageUrl else baseUrl.removeSuffix("/") + "/" + imageUrl.removePrefix("/")
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(PosRadius.md)),
        contentScale = ContentScale.Crop,
    )
}
