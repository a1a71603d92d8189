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
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The parts that Android and the launcher play on a device, played here under Robolectric. */
object Host {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs the manifest's startup provider as Android does at process start, which sets up
     * WorkManager. Robolectric gives each test a new application but keeps WorkManager's singleton,
     * so the one from an earlier test is let go first.
     */
    fun startApp() {
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galtavan.numberthydays.androidx-startup")
    }

    /** Places a MonthsLeftWidget on the home screen through its receiver, as a launcher does. */
    fun placeWidget(): Int {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(context, MonthsLeftWidgetReceiver::class.java)
            initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
        }
        manager.addInstalledProvider(info)
        val id = manager.createWidget(MonthsLeftWidgetReceiver::class.java, info.initialLayout)
        manager.putWidgetInfo(id, info)
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        settle()
        return id
    }

    fun widgetView(id: Int): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    fun widgetText(id: Int): String? = texts(widgetView(id)).firstOrNull()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lets Glance's session, which runs on WorkManager's threads, finish drawing. */
    fun settle(seconds: Int = 2) {
        repeat(seconds * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Saves what a view shows to target/screenshots/[name]. */
    fun screenshot(view: View, name: String, width: Int = 1080, height: Int = 2400) {
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
