package com.galtavan.numberthydays

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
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
        assertEquals(360, calculateLivedMonths(Host.utcDay(years = -30)))
        // A day of the month not yet reached: one day short of two months is one month.
        assertEquals(1, calculateLivedMonths(Host.utcDay(months = -2, days = 1)))
        // Born later in the year on a later day: the day borrow takes a year back as well.
        assertEquals(11, calculateLivedMonths(Host.utcDay(years = -1, days = 1)))
        assertEquals(0, calculateLivedMonths(Host.utcDay(days = 1)))
    }

    @Test
    fun eachRiskTakesItsYearsAndOnlyExactlyFemaleGetsTheBonus() {
        Host.startApp()
        val risks = mutableStateOf(emptySet<Int>())
        val gender = mutableStateOf("MALE")
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent {
                val r = risks.value
                DashboardScreen(Host.utcDay(years = -30), 0 in r, 1 in r, 2 in r, 3 in r, 4 in r, gender.value) {}
            }
        }
        val years = listOf(setOf<Int>() to 90, setOf(0) to 80, setOf(1) to 85, setOf(2) to 87, setOf(3) to 86, setOf(4) to 87, (0..4).toSet() to 65)
        for ((flags, lifespan) in years) {
            risks.value = flags
            compose.onNodeWithText("${lifespan * 12 - 360} months left").assertExists()
        }
        risks.value = emptySet()
        gender.value = "FEMALE"
        compose.onNodeWithText("${95 * 12 - 360} months left").assertExists()
        gender.value = "female"
        compose.onNodeWithText("${90 * 12 - 360} months left").assertExists()
    }

    @Test
    fun someoneOlderThanTheEstimateHasNoMonthsLeft() {
        Host.startApp()
        Host.savePrefs(100, "MALE")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("0 months left").assertExists()
        compose.onNodeWithText("100% through your adjusted life").assertExists()
    }
}
