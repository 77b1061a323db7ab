package util;

import static org.junit.Assert.assertSame;

import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

/**
 * The one lock of a path, shared by every thread that works on the file.
 */
public class FileLockMapTest {

    @Test
    public void threadThatTookTheLockKeepsItsPathAfterTheHolderHandsItBack() {
        FileLockMap fileLockMap = new FileLockMap();
        ReentrantLock holder = fileLockMap.putIfAbsent("/a.txt", new ReentrantLock());
        holder.lock();
        // a second thread took the lock but has not locked it yet
        ReentrantLock second = fileLockMap.putIfAbsent("/a.txt", new ReentrantLock());
        holder.unlock();
        fileLockMap.remove("/a.txt", holder);
        // a third thread must get the lock the second one waits on
        assertSame(second, fileLockMap.putIfAbsent("/a.txt", new ReentrantLock()));
    }
}
