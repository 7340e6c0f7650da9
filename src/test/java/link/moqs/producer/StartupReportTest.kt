/*
 * Tests StartupReport against Robolectric's application in three areas: the crash handler that
 * MainApplication.onCreate installs, the single stage it keeps, and the past process exits read
 * from a shadowed ActivityManager. The exit test builds native-crash traces with the protobuf
 * helpers from TombstoneSummaryTest, so the report shows their decoded summary lines instead of
 * raw bytes.
 */
package link.moqs.producer

import android.app.ActivityManager
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
import android.app.ApplicationExitInfo.REASON_EXIT_SELF
import android.os.Build
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class StartupReportTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun uncaughtExceptionIsSavedAndPassedOn() {
        val passedOn = mutableListOf<Throwable>()
        // This is set before app.onCreate, so the handler that StartupReport installs finds it as
        // the previous handler and must pass each error on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> passedOn.add(error) }
        app.onCreate()
        val error = IllegalStateException("startup failed")
        // join waits until the handler has written the file and passed the error on, so the read
        // below sees the result.
        Thread { throw error }.apply { start(); join() }
        val saved = StartupReport.file(app).readText()
        assertTrue(saved, saved.startsWith("Producer 0.1.14\nAndroid ${Build.VERSION.RELEASE}\n\njava.lang.IllegalStateException: startup failed\n\tat "))
        assertEquals(listOf(error), passedOn)
    }

    @Test
    fun keepsOnlyLatestStageWithItsTime() {
        StartupReport.stage(app, "MainActivity.onCreate")
        val stage = StartupReport.details(app).substringAfter("\nLast startup stage:\n")
        // The time is in Date.toString form, and the section must end after this one line, so the
        // earlier Application.onCreate stage is gone.
        assertTrue(stage, stage.matches(Regex("\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4} — MainActivity.onCreate\n")))
    }

    @Test
    fun listsThreeLatestExitsWithinCap() {
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(reason: Int, trace: ByteArray) = manager.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setStatus(6).setTimestamp(0)
                .setDescription("exit $reason").setTraceInputStream(trace.inputStream()).build(),
        )
        exit(REASON_EXIT_SELF, "oldest".toByteArray())
        // Field 14 is the abort message that TombstoneSummary keeps, made 70,000 bytes long here.
        exit(REASON_CRASH_NATIVE, field(14, ByteArray(70_000) { 'x'.code.toByte() }))
        exit(REASON_ANR, ByteArray(20_000) { 'y'.code.toByte() })
        exit(REASON_CRASH_NATIVE, field(14, "abort".toByteArray()) + field(15, field(1, "null pointer".toByteArray())))
        val report = StartupReport.details(app)
        // The newest native crash shows its description, then its abort message and the cause's
        // field 1, each on its own line.
        assertTrue(report.contains("\nProcess exit: reason=$REASON_CRASH_NATIVE; status=6; time=${Date(0)}\nexit $REASON_CRASH_NATIVE\nabort\nnull pointer\n\n"))
        assertTrue(report.contains("y".repeat(16_000) + "\nProcess exit: reason=$REASON_CRASH_NATIVE;"))
        assertFalse(report.contains("oldest"))
        assertEquals(3, report.split("\nProcess exit: ").size - 1)
        // The 70,000-byte abort message alone is past the cap, yet the whole report comes out at
        // exactly 60,000 characters.
        assertEquals(60_000, report.length)
    }
}
