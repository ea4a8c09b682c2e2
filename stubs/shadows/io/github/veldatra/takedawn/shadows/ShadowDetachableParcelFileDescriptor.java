/*
 * Stand-in for ParcelFileDescriptor.detachFd(), which Robolectric's
 * ParcelFileDescriptor lacks: it hands the descriptor over without closing it,
 * as the phone does, and whoever takes it closes it. Named in
 * robolectric.properties.
 */
package io.github.veldatra.takedawn.shadows;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        int fd = getFd();
        // The file object no longer owns the descriptor: neither its close nor the
        // garbage collector closes it.
        FileDescriptor held = getFileDescriptor();
        Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregister.setAccessible(true);
        unregister.invoke(held);
        Field number = FileDescriptor.class.getDeclaredField("fd");
        number.setAccessible(true);
        number.setInt(held, -1);
        return fd;
    }
}
