package util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out one shared lock per path, so threads working on the same file serialize on it.
 */
public class FileLockMap {
	private Map<String, ReentrantLock> lockMap = new HashMap<String, ReentrantLock>();
	
	// how many threads took the lock of each path and have not handed it back yet
	private Map<String, Integer> holderCounts = new HashMap<String, Integer>();
	
	/**
	 * The first lock registered for a path wins. Callers must lock the returned lock, not the one
	 * they passed in.
	 */
	public synchronized ReentrantLock putIfAbsent(String path, ReentrantLock lock) {
		ReentrantLock existingLock = lockMap.get(path);
		Integer holderCount = holderCounts.get(path);
		holderCounts.put(path, holderCount == null ? 1 : holderCount + 1);
		if (existingLock == null) {
			lockMap.put(path, lock);
			return lock;
		}
		else {
			return existingLock;
		}
	}
		
	
	// removes the entry only when every thread that took the lock has handed it back
	public synchronized void remove(String path, ReentrantLock lock) {
		int holderCount = holderCounts.get(path) - 1;
		if (holderCount == 0) {
			holderCounts.remove(path);
			lockMap.remove(path);
		}
		else {
			holderCounts.put(path, holderCount);
		}
	}

}
