package com.belvoto;

import android.graphics.BitmapFactory;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.util.inject.Supersedes;

/**
 * Robolectric's native runtime looks up its JNI classes (FileDescriptor, the NIO buffers) on their
 * first use, with the JNIEnv of whichever thread asked last: when the image loaders' threads
 * decode their first pictures at once, one looks them up with another thread's JNIEnv and the JVM
 * aborts ("JniConstants: Class not found: java/nio/ShortBuffer"). With native graphics this
 * loader makes that first use on the sandbox's main thread, before the program starts a thread.
 * Registered in META-INF/services; tests and the start runner share it.
 */
@Supersedes(DefaultNativeRuntimeLoader.class)
public class MainThreadNativeRuntimeLoader extends DefaultNativeRuntimeLoader {

    @Override
    public synchronized void ensureLoaded() {
        super.ensureLoaded();
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            BitmapFactory.decodeFile("/dev/null");
        }
    }
}
