/*
 * A callback that takes two integers and a string and ignores all three.
 */
package com.selvolix.weighingscale.service

private val NoOpDrawerCommandCallback: (Int, Int, String) -> Unit = { _, _, _ -> }
