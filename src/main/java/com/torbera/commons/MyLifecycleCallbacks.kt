/*
 * Counts started activities; only the changes between zero and one reach MyApplication, and the
 * other callbacks do nothing.
 */
package com.torbera.commons

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Pauses the mounted file systems while no activity of the app is started and resumes them when
 * one starts again.
 */
class MyLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        // Android starts the next activity before stopping the previous one, so switching from A
        // to B goes 1, 2, 1 and neither resumes nor pauses.
        if (started++ == 0) (activity.application as? MyApplication)?.resumeAll()
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) (activity.application as? MyApplication)?.pauseAll()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
