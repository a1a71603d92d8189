package com.galtavan.numberthydays

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would: `mvn test -Dtest=StartApp`. Launches MainActivity, places the
 * home-screen widget, and saves what each shows to target/screenshots/main.png and widget.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class StartApp {
    @Test
    fun start() {
        Host.startApp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains posted work so the first frame is composed before the screenshot.
        shadowOf(Looper.getMainLooper()).idle()
        Host.screenshot(activity.window.decorView, "main.png")
        val widget = Host.placeWidget()
        // The host view has not been laid out, so screenshot sizes it to 300 px square.
        Host.screenshot(Host.widgetView(widget)!!, "widget.png")
        println("Started MainActivity and placed widget $widget (shows \"${Host.widgetText(widget)}\"): see target/screenshots/")
    }
}
