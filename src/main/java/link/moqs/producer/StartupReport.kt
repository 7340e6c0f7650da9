package link.moqs.producer

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.util.Date

/**
 * Keeps startup diagnostics in two files under filesDir: a stage marker and a saved exception.
 * details later reads both back into one text report. Every write and read catches its own
 * exceptions, so a failed report does not add a new crash.
 */
object StartupReport {
    fun file(context: Context) = File(context.filesDir, "producer-startup-error.txt")

    /**
     * Each call overwrites the file, so only the latest stage name and its time remain.
     */
    fun stage(context: Context, name: String) {
        try {
            File(context.filesDir, "producer-startup-stage.txt")
                .writeText(Date().toString() + " — " + name)
        } catch (_: Exception) {}
    }

    /**
     * Replaces any earlier saved exception and keeps only the first 24000 characters of the stack
     * trace.
     */
    fun record(context: Context, error: Throwable) {
        try {
            file(context).writeText(
                "Producer 0.1.14" + "\n" +
                    "Android " + Build.VERSION.RELEASE + "\n\n" +
                    error.stackTraceToString().take(24000),
            )
        } catch (_: Exception) {}
    }

    /**
     * A file that is missing or fails to read just drops its section. The finished text is cut to
     * 60000 characters.
     */
    fun details(context: Context): String {
        val out = StringBuilder()
        out.appendLine("Producer 0.1.14 (15)")
        out.appendLine("Android ${Build.VERSION.RELEASE}")
        out.appendLine("${Build.MANUFACTURER} ${Build.MODEL}")
        try {
            out.appendLine("\nLast startup stage:\n" + File(context.filesDir, "producer-startup-stage.txt").readText())
        } catch (_: Exception) {}
        try {
            out.appendLine("\nSaved exception:\n" + file(context).readText())
        } catch (_: Exception) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
            val manager = context.getSystemService(ActivityManager::class.java)
            // Passing pid 0 asks for exits of any process of this package, and at most 3 of the
            // most recent are returned.
            for (exit in manager.getHistoricalProcessExitReasons(context.packageName, 0, 3)) {
                out.appendLine("\nProcess exit: reason=${exit.reason}; status=${exit.status}; time=${Date(exit.timestamp)}")
                out.appendLine("${exit.description}")
                try {
                    exit.traceInputStream?.use { input ->
                        // Native crash traces are tombstones; TombstoneSummary condenses them.
                        if (exit.reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE) {
                            out.append(TombstoneSummary.read(input))
                        } else {
                            val buffer = CharArray(16_000)
                            // This is a single read, so it may return fewer than 16000 characters.
                            // On an empty stream it returns -1, and nothing is appended.
                            val count = input.bufferedReader().use { it.read(buffer) }
                            if (count > 0) out.append(String(buffer, 0, count))
                        }
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        return out.toString().take(60000)
    }

    fun install(app: Application) {
        // Records the error first, then hands it to whichever handler was set before install, so
        // that handler still runs. Only crashes after install are caught.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            record(app, error)
            previous?.uncaughtException(thread, error)
        }
    }
}
