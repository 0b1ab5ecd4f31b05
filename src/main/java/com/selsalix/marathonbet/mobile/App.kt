/*
 * Initializes Fabric with Crashlytics when the application process starts.
 */
package com.selsalix.marathonbet.mobile

import android.app.Application

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())
    }
}
