package jp.melvalia.speaker.util

import android.content.Context

/** The application context, as AppContext holds it. */
val appContext: Context
    get() = AppContext.getApplicationContext()
