/*
 * Checks the home-screen widget's text and click through Host, which places each widget with a new
 * id and reads the first TextView it draws. A new session draws from the saved prefs. For an open
 * session, tests first end it with Host.endWidgetSession, so that a later redraw, whether from a
 * save or from WidgetUpdateWorker, runs the widget content again.
 */
package com.galtavan.numberthydays

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun start() = Host.startApp()

    @Test
    fun showsQuestionMarkWhileNoBirthDateIsSaved() {
        assertEquals("?", Host.widgetText(Host.placeWidget()))
    }

    @Test
    fun showsTheMonthsLeftForTheSavedPrefs() {
        Host.savePrefs(30, "MALE", "is_smoker", "is_overweight")
        // With 30 years lived, 75 years give 540 left, and FEMALE's 95 years give 1140 minus 360,
        // that is 780. The second widget has a new id, so it draws the new prefs.
        assertEquals("540", Host.widgetText(Host.placeWidget()))
        Host.savePrefs(30, "FEMALE")
        assertEquals("780", Host.widgetText(Host.placeWidget()))
    }

    @Test
    fun redrawsAtOnceWhenTheEntryScreenSaves() {
        val widget = Host.placeWidget()
        ActivityScenario.launch(MainActivity::class.java)
        // The launch's periodic work redraws the widget first; its session closes before a save.
        Host.endWidgetSession(widget)
        // Only the date is picked, yet the widget then shows 780, the same as the saved FEMALE
        // case.
        compose.pickDate(Host.pickerDigits(Host.utcDay(years = -30)))
        compose.onNodeWithText("Number My Days").performScrollTo().performClick()
        compose.waitForIdle()
        Host.settle()
        assertEquals("780", Host.widgetText(widget))
    }

    @Test
    fun periodicWorkerRedrawsTheWidget() {
        Host.savePrefs(30, "MALE", "is_smoker", "is_overweight")
        val widget = Host.placeWidget()
        Host.endWidgetSession(widget)
        Host.savePrefs(30, "FEMALE")
        // The worker runs directly rather than through WorkManager, and Host.settle waits for the
        // redraw it starts.
        val result = runBlocking { TestListenableWorkerBuilder<WidgetUpdateWorker>(Host.context).build().doWork() }
        Host.settle()
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals("780", Host.widgetText(widget))
    }

    @Test
    fun clickOpensMainActivity() {
        clickable(Host.widgetView(Host.placeWidget())!!)!!.performClick()
        val started = shadowOf(Host.context as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
    }

    /**
     * Searches depth-first and returns the first view with a click listener, or null if none has
     * one.
     */
    private fun clickable(view: View): View? = if (view.hasOnClickListeners()) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { clickable(group.getChildAt(it)) } }
}
