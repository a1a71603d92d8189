/*
 * Drives MainActivity under Robolectric and checks its entry screen, its dashboard and the prefs
 * it writes to NumberThyDaysPrefs. Each test starts from Host.startApp, so WorkManager and the
 * startup singletons are new. Prefs are either seeded by Host.savePrefs or written through the
 * screen, using pickDate, the gender chips (selectable nodes) and the risk switches (toggleable
 * nodes). For a man born 30 years ago who smokes and is overweight, the tests expect 75 years: 900
 * months, of which 360 are lived and 540 are left.
 */
package com.galtavan.numberthydays

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule launches nothing itself; each test starts MainActivity through
     * ActivityScenario and the rule then finds its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Mode 0 is MODE_PRIVATE, the same file that Host.savePrefs writes; the getter reads it again
     * at each use.
     */
    private val prefs get() = Host.context.getSharedPreferences("NumberThyDaysPrefs", 0)

    @Before
    fun start() = Host.startApp()

    @Test
    fun launchSchedulesTheMonthlyWidgetUpdateOnceAndShowsTheEntryScreen() {
        val work = WorkManager.getInstance(Host.context)
        ActivityScenario.launch(MainActivity::class.java).close()
        // Closing the first activity and launching it again must not add a second periodic
        // request: the unique work keeps one entry with the same id, repeating every 30 days.
        val first = work.getWorkInfosForUniqueWork("widget_monthly_update").get().single()
        ActivityScenario.launch(MainActivity::class.java)
        val second = work.getWorkInfosForUniqueWork("widget_monthly_update").get().single()
        assertEquals(first.id, second.id)
        assertEquals(TimeUnit.DAYS.toMillis(30), second.periodicityInfo!!.repeatIntervalMillis)
        compose.onNodeWithText("NUMBER THY DAYS").assertIsDisplayed()
    }

    @Test
    fun firstLaunchCannotSaveWithoutABirthDateOrCancel() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Number My Days").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").assertDoesNotExist()
    }

    @Test
    fun datePickerShowsTheConfirmedDayAndCancelKeepsIt() {
        ActivityScenario.launch(MainActivity::class.java)
        // 01151990 is MMddyyyy for January 15, 1990. Clicking the shown date reopens the picker,
        // and Cancel must leave the confirmed day unchanged.
        compose.pickDate("01151990")
        compose.onNodeWithText("January 15, 1990").performClick()
        compose.onNodeWithText("Date").performTextClearance()
        compose.onNodeWithText("Date").performTextInput("02201985")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("January 15, 1990").assertIsDisplayed()
    }

    @Test
    fun saveWritesThePrefsAndShowsTheDashboard() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.pickDate(Host.pickerDigits(Host.utcDay(years = -30)))
        // The first selectable node is the MALE gender choice, and the first two toggles are the
        // smoker and overweight risks, as the prefs map below shows.
        compose.onAllNodes(isSelectable())[0].performScrollTo().performClick()
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.onNodeWithText("Number My Days").performScrollTo().performClick()
        compose.onNodeWithText("540 months left").assertExists()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // Unchecked risks are still written, as false, so the map holds all five risk keys besides
        // the birth date and gender.
        assertEquals(
            mapOf("birth_millis" to Host.utcDay(years = -30), "gender" to "MALE", "is_smoker" to true, "is_overweight" to true,
                "is_sedentary" to false, "is_heavy_drinker" to false, "is_poor_diet" to false),
            prefs.all
        )
    }

    @Test
    fun relaunchOpensTheDashboardWithTheSavedNumbers() {
        Host.savePrefs(30, "MALE", "is_smoker", "is_overweight")
        ActivityScenario.launch(MainActivity::class.java)
        // The birth year is taken in UTC, like the saved millis; with a 75-year estimate, the
        // dashboard shows the year the estimate ends.
        val birthYear = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = Host.utcDay(years = -30) }.get(Calendar.YEAR)
        // 360 of 900 months lived is 40%.
        for (text in listOf("360 months", "540 months left", "${birthYear + 75}", "40% through your adjusted life", "YOUR LIFE IN MONTHS")) {
            compose.onNodeWithText(text).assertExists()
        }
        val parable = compose.onNodeWithText("The Parable of the Rich Fool (Luke", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single()
        // Each span in the 0xFFB22222 colour must begin with an opening quotation mark, and the
        // parable must have seven of them.
        val red = parable.spanStyles.filter { it.item.color == Color(0xFFB22222) }.map { parable.text.substring(it.start, it.end) }
        assertEquals(7, red.size)
        red.forEach { assert(it[0] in "“‘") { it } }
    }

    @Test
    fun editIsPrefilledCancelKeepsTheDashboardAndSaveUpdatesIt() {
        Host.savePrefs(30, "MALE", "is_smoker", "is_overweight")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Edit birthday").performClick()
        // The picker label uses the default locale's long month name in UTC, so the expected text
        // is formatted the same way.
        val day = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        compose.onNodeWithText(day.format(Date(Host.utcDay(years = -30)))).assertExists()
        compose.onAllNodes(isSelectable())[0].assertIsSelected()
        val toggles = compose.onAllNodes(isToggleable())
        toggles[0].assertIsOn()
        toggles[1].assertIsOn()
        (2..4).forEach { toggles[it].assertIsOff() }
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        compose.onNodeWithText("540 months left").assertExists()

        compose.onNodeWithContentDescription("Edit birthday").performClick()
        // Turning the smoker switch off gives back its 10 years: 85 years is 1020 months, and 1020
        // minus 360 lived leaves 660.
        toggles[0].performScrollTo().performClick()
        compose.onNodeWithText("Number My Days").performScrollTo().performClick()
        compose.onNodeWithText("660 months left").assertExists()
        assertEquals(false, prefs.getBoolean("is_smoker", true))
    }
}
