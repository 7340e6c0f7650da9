/*
 * Checks the screen MainActivity builds by recording an exception, running the activity with
 * Robolectric, and reading the report text from the scroll view's only TextView.
 */
package link.moqs.producer

import android.os.Build
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The app's start: the host creates MainApplication from the manifest, then MainActivity is opened
// and the text of its screen is printed.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun screenShowsReport() {
        // The exception is recorded before the activity is built because the report text is read
        // only once, in onCreate.
        StartupReport.record(RuntimeEnvironment.getApplication(), IllegalStateException("saved for the screen"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setContentView makes the ScrollView the first child of the content frame, and the
        // ScrollView holds the report TextView.
        val scroll = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
        val text = (scroll.getChildAt(0) as TextView).text.toString()
        println(text)
        assertTrue(text, text.startsWith("Producer 0.1.14 (15)\nAndroid ${Build.VERSION.RELEASE}\n${Build.MANUFACTURER} ${Build.MODEL}\n"))
        // Robolectric creates MainApplication before the activity, so its stage line is the one
        // shown.
        assertTrue(text, text.contains(Regex("\nLast startup stage:\n.+ — Application.onCreate\n")))
        // The saved exception keeps its own shorter header, then a blank line, then the stack
        // trace.
        assertTrue(text, text.contains("\nSaved exception:\nProducer 0.1.14\nAndroid ${Build.VERSION.RELEASE}\n\njava.lang.IllegalStateException: saved for the screen\n"))
    }
}
