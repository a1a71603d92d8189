package com.galtavan.numberthydays

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The parts that Android and the launcher play on a device, played here under Robolectric. */
object Host {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    // Glance keeps its sessions by widget id across tests, so each test's widgets get new ids.
    private var nextWidgetId = 1

    /**
     * Runs the manifest's startup provider as Android does at process start, which sets up
     * WorkManager. Robolectric gives each test a new application but keeps the libraries'
     * singletons, so those of an earlier test are stopped and let go first.
     */
    fun startApp() {
        // Checked first because getInstance throws before WorkManager is set up. The cancel is
        // awaited so an earlier test's sessions and periodic work stop before their instance is
        // dropped.
        if (WorkManager.isInitialized()) WorkManager.getInstance(context).cancelAllWork().result.get()
        WorkManagerImpl.setDelegate(null)
        // These singletons are nulled so the provider below builds a new WorkManager and
        // AppInitializer for this test's application.
        clear(WorkManagerImpl::class.java, "sDefaultInstance")
        clear(AppInitializer::class.java, "sInstance")
        // The authority must match the manifest's startup provider, or the setup below finds no
        // provider to run.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galtavan.numberthydays.androidx-startup")
    }

    private fun clear(type: Class<*>, field: String) = type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /** Places a MonthsLeftWidget on the home screen through its receiver, as a launcher does. */
    fun placeWidget(): Int {
        val manager = AppWidgetManager.getInstance(context)
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(context, MonthsLeftWidgetReceiver::class.java)
            // Robolectric inflates this layout for the host view before Glance's first update
            // replaces it.
            initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
        }
        // Ids keep growing across tests and are never reused.
        val id = nextWidgetId++
        shadowOf(manager).addBoundWidget(id, info)
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // Polls up to 50 times at about one second each, so it waits at most about 50 s. The id is
        // returned even if nothing was drawn, and callers then see a null view.
        repeat(50) { if (widgetView(id) == null) settle(1) }
        return id
    }

    fun widgetView(id: Int): View? = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    /**
     * Returns the first TextView found depth-first. Throws if the widget has no view yet.
     */
    fun widgetText(id: Int): String? = texts(widgetView(id)!!).firstOrNull()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Ends the widget's Glance session, as time does on a phone. While it is open, an update does not
     * run MonthsLeftWidget's content again.
     */
    fun endWidgetSession(id: Int) {
        // Settles first so a pending draw finishes before the session is ended.
        settle()
        // The cancel targets the unique work named appWidget-<id>, the session this test means to
        // end.
        WorkManager.getInstance(context).cancelUniqueWork("appWidget-$id").result.get()
        settle()
    }

    /** Saves the prefs that the entry screen writes: a birth [yearsAgo] today, in UTC. */
    fun savePrefs(yearsAgo: Int, gender: String, vararg risks: String) {
        // clear() drops keys from an earlier call, so only the listed risks are true. commit()
        // writes at once, so the next read sees them.
        context.getSharedPreferences("NumberThyDaysPrefs", Context.MODE_PRIVATE).edit().clear()
            .putLong("birth_millis", utcDay(years = -yearsAgo))
            .putString("gender", gender)
            .apply { risks.forEach { putBoolean(it, true) } }
            .commit()
    }

    /** UTC midnight of today's local date moved by the given amounts, as the date picker gives. */
    fun utcDay(years: Int = 0, months: Int = 0, days: Int = 0): Long {
        // The date is read in the default zone and then rebuilt at UTC midnight, so the local and
        // UTC calendar days match.
        val today = Calendar.getInstance()
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
            // Fields are added as years, then months, then days. Calendar clamps the day, so a
            // 31st moved back one month lands on that month's last day.
            add(Calendar.YEAR, years)
            add(Calendar.MONTH, months)
            add(Calendar.DAY_OF_MONTH, days)
        }.timeInMillis
    }

    /** What the date picker's text field takes for [utcMillis]. */
    fun pickerDigits(utcMillis: Long): String =
        SimpleDateFormat("MMddyyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(utcMillis))

    /** Lets Glance's session, which runs on WorkManager's threads, finish drawing. */
    fun settle(seconds: Int = 2) {
        // Sleeps real time for WorkManager's threads and advances the paused main looper by the
        // same amount. With seconds = 2 this runs 20 rounds of 100 ms.
        repeat(seconds * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Saves what a view shows to target/screenshots/[name]; one not laid out yet gets [size] px square. */
    fun screenshot(view: View, name: String, size: Int = 300) {
        // A width of 0 means the view was never laid out. Measuring EXACTLY at size in both
        // directions makes it square.
        if (view.width == 0) {
            val spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
            view.measure(spec, spec)
            view.layout(0, 0, size, size)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        // The quality value of 100 does not matter here, because PNG is lossless.
        File("target/screenshots/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Picks a birth date on the entry screen through the date picker's text field ([digits] as MMddyyyy). */
fun ComposeTestRule.pickDate(digits: String) {
    onNodeWithText("Select your birthday").performClick()
    onNodeWithContentDescription("Switch to text input mode").performClick()
    // [digits] must be in MMddyyyy order, which is what pickerDigits writes in Locale.US.
    onNodeWithText("Date").performTextInput(digits)
    onNodeWithText("OK").performClick()
}
