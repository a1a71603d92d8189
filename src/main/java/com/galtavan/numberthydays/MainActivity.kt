package com.galtavan.numberthydays

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs about every 30 days, which matches the widget's whole-month count; WorkManager may
        // defer each run but never runs it more often than that.
        val updateWork = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(30, TimeUnit.DAYS)
            .build()
        // KEEP with a fixed unique name means later launches leave the existing schedule alone
        // instead of restarting its 30-day clock.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "widget_monthly_update",
            ExistingPeriodicWorkPolicy.KEEP,
            updateWork
        )

        setContent {
            NumberThyDaysTheme {
                NumberThyDaysApp()
            }
        }
    }
}
