/*
 * Renders a home-screen widget showing the estimated months left as one number, or "?" when no
 * birth date is saved, and tapping it opens MainActivity. It reads the preferences MainActivity
 * writes and repeats DashboardScreen's rule: base years, the same per-habit reductions, the female
 * bonus and a 40-year floor, minus calculateLivedMonths. The content is recomposed whenever Glance
 * updates the widget, for example through updateMonthsLeftWidget.
 */
package com.galtavan.numberthydays

import android.content.Context
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

class MonthsLeftWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Preferences are read inside the content, so each update composes with the values
            // saved at that moment.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Uses the same -1 sentinel as the app, which maps to null for "not set yet".
            val birthMillis = prefs.getLong(KEY_BIRTH_MILLIS, -1L).takeIf { it != -1L }

            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(DarkBg)
                    .clickable(actionStartActivity<MainActivity>()),
                contentAlignment = Alignment.Center
            ) {
                if (birthMillis == null) {
                    Text(
                        text = "?",
                        style = TextStyle(
                            color = ColorProvider(Gold),
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    )
                } else {
                    val isSmoker = prefs.getBoolean(KEY_IS_SMOKER, false)
                    val isOverweight = prefs.getBoolean(KEY_IS_OVERWEIGHT, false)
                    val isSedentary = prefs.getBoolean(KEY_IS_SEDENTARY, false)
                    val isHeavyDrinker = prefs.getBoolean(KEY_IS_HEAVY_DRINKER, false)
                    val isPoorDiet = prefs.getBoolean(KEY_IS_POOR_DIET, false)
                    val gender = prefs.getString(KEY_GENDER, "FEMALE") ?: "FEMALE"

                    // Must stay in step with the reductions in DashboardScreen. Example: a female
                    // sedentary heavy drinker gets 90 - 3 - 4 + 5 = 88 years, which is 1056
                    // months.
                    var years = BASE_YEARS
                    if (isSmoker) years -= 10
                    if (isOverweight) years -= 5
                    if (isSedentary) years -= 3
                    if (isHeavyDrinker) years -= 4
                    if (isPoorDiet) years -= 3
                    if (gender == "FEMALE") years += FEMALE_BONUS_YEARS

                    // Same 40-year floor as the dashboard.
                    if (years < 40) years = 40L

                    val totalMonths = years * 12
                    val livedMonths = calculateLivedMonths(birthMillis)
                    // Clamped at 0 so an age past the estimate never shows a negative number.
                    val remaining = (totalMonths - livedMonths).coerceAtLeast(0)

                    Text(
                        text = "$remaining",
                        style = TextStyle(
                            color = ColorProvider(Gold),
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    )
                }
            }
        }
    }
}
