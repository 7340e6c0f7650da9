/*
 * Shows StartupReport.details for this activity as plain text in a scroll view that fills the
 * screen.
 */
package link.moqs.producer

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val report = TextView(this)
        report.text = StartupReport.details(this)
        setContentView(ScrollView(this).apply { addView(report) })
    }
}
