package app.crash;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Crash handling as the app starts it: TheApplication initialises the crash SDK, whose stand-in installs the
 * bundled app.crash handler; an uncaught exception is written to files/crash/crash.log.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlingTest {

    @After
    public void stopReportThread() {
        // CrashReportThread ends in Looper.loop() (the process is not really killed here): quit its looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread() instanceof CrashReportThread) {
                looper.quit();
            }
        }
    }

    @Test
    public void uncaughtExceptionWritesCrashLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue("crash handler installed at start", handler instanceof CrashHandler);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom-for-test"));

        // The handler writes under its own context (the app it was installed for; Robolectric keeps statics
        // such as the installed handler between tests of one sandbox).
        File log = new File(new File(((CrashHandler) handler).appContext.getFilesDir(), "crash"), "crash.log");
        String text = "";
        for (int i = 0; i < 100 && !text.contains("channel="); i++) {
            Thread.sleep(50);
            if (log.isFile()) {
                text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            }
        }
        assertTrue(text, text.contains("IllegalStateException: boom-for-test"));
        assertTrue(text, text.contains("pkg=" + app.getPackageName()));
    }
}
