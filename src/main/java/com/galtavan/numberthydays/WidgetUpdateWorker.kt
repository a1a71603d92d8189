package com.galtavan.numberthydays

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The periodic work that MainActivity schedules: redraws the placed months-left widgets. */
class WidgetUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        updateMonthsLeftWidget(applicationContext)
        // Reports success whenever the redraw returns, so WorkManager does not retry; the next
        // period redraws again.
        return Result.success()
    }
}
