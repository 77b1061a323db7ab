package util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out one shared lock per path, so threads working on the same file serialize on it.
 */
public class FileLockMap {
	private Map<String, ReentrantLock> lockMap = new HashMap<String, ReentrantLock>();
	
	/**
	 * The first lock registered for a path wins. Callers must lock the returned lock, not the one
	 * they passed in.
	 */
	public synchronized ReentrantLock putIfAbsent(String path, ReentrantLock lock) {
		ReentrantLock existingLock = lockMap.get(path);
		if (existingLock == null) {
			lockMap.put(path, lock);
			return lock;
		}
		else {
			return existingLock;
		}
	}
		
	
	// removes the entry only when no thread is waiting for the lock
	public synchronized void remove(String path, ReentrantLock lock) {
		// The queue length is an estimate, so a thread arriving right after this check can still
		// find the entry gone.
		if (lock.getQueueLength()==0) {
			lockMap.remove(path);
		}
	}

}
