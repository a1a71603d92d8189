/*
 * Asks Glance to redraw every placed MonthsLeftWidget with the current preferences.
 */
package com.galtavan.numberthydays

import android.content.Context
import androidx.glance.appwidget.updateAll

suspend fun updateMonthsLeftWidget(context: Context) {
    MonthsLeftWidget().updateAll(context)
}
