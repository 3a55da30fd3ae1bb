/*
 * Maps a list index to the content type of that element.
 */
package com.selvolix.weighingscale.ui.pages

private fun <T> ItemContentType(contentType: (T) -> Any, items: List<T>): (Int) -> Any = { index -> contentType(items[index]) }
