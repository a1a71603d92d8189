/*
 * Connects MonthsLeftWidget to the home screen by handing it to Glance's app widget receiver.
 */
package com.galtavan.numberthydays

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Registers MonthsLeftWidget with Android's home screen. */
class MonthsLeftWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MonthsLeftWidget()
}
