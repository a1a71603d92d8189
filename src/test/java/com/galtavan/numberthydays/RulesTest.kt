/*
 * Checks the rules behind the months-left number. calculateLivedMonths is called directly on UTC
 * dates from Host.utcDay, while the lifespan rules are read from the dashboard text of a launched
 * MainActivity. Only the tests that launch the activity call Host.startApp.
 */
package com.galtavan.numberthydays

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun livedMonthsCountOnlyWholeMonths() {
        // Thirty whole years back is 30 × 12 = 360 months.
        assertEquals(360, calculateLivedMonths(Host.utcDay(years = -30)))
        // A day of the month not yet reached: one day short of two months is one month.
        assertEquals(1, calculateLivedMonths(Host.utcDay(months = -2, days = 1)))
        // Born later in the year on a later day: the day borrow takes a year back as well.
        assertEquals(11, calculateLivedMonths(Host.utcDay(years = -1, days = 1)))
        // A birth date of tomorrow gives 0, not a negative count.
        assertEquals(0, calculateLivedMonths(Host.utcDay(days = 1)))
    }

    @Test
    fun eachRiskTakesItsYearsAndOnlyExactlyFemaleGetsTheBonus() {
        Host.startApp()
        // A man's base is 90 years. Each risk subtracts its own years (smoker 10, overweight 5,
        // drinker 4, sedentary and poor diet 3), FEMALE adds 5, and lowercase female gets the male
        // base.
        val lifespans = listOf(
            listOf("MALE") to 90, listOf("MALE", "is_smoker") to 80, listOf("MALE", "is_overweight") to 85,
            listOf("MALE", "is_sedentary") to 87, listOf("MALE", "is_heavy_drinker") to 86, listOf("MALE", "is_poor_diet") to 87,
            listOf("FEMALE", "is_smoker", "is_overweight", "is_sedentary", "is_heavy_drinker", "is_poor_diet") to 70,
            listOf("FEMALE") to 95, listOf("female") to 90
        )
        for ((prefs, years) in lifespans) {
            Host.savePrefs(30, prefs[0], *prefs.drop(1).toTypedArray())
            // use closes each activity before the next case's prefs are saved. Months left is
            // years × 12 minus the 360 lived.
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithText("${years * 12 - 360} months left").assertExists()
            }
        }
    }

    @Test
    fun someoneOlderThanTheEstimateHasNoMonthsLeft() {
        Host.startApp()
        // At 100, the 90-year estimate is passed, and the dashboard shows 0 left and 100% rather
        // than a negative count or more than 100%.
        Host.savePrefs(100, "MALE")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("0 months left").assertExists()
        compose.onNodeWithText("100% through your adjusted life").assertExists()
    }
}
