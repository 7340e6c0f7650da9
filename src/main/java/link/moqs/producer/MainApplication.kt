/*
 * Installs StartupReport at process start, then records Application.onCreate as the startup stage.
 */
package link.moqs.producer

import android.app.Application

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StartupReport.install(this)
        StartupReport.stage(this, "Application.onCreate")
    }
}
