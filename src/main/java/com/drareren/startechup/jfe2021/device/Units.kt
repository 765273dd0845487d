/*
 * Divides by system density: 300 px at density 2.0 is 150f.
 */
package com.drareren.startechup.jfe2021.device

import android.content.res.Resources

object Units {
    /** [px] pixels in density-independent pixels of this screen. */
    fun toDp(px: Int) = px / Resources.getSystem().displayMetrics.density
}
