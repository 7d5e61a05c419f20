/*
 * Hashing the key first gives every lock a 32-character name, and equal keys always share one
 * lock.
 */
package kd.imc.rim.common.utils;

import kd.bos.dlock.DLock;

/**
 * Cluster locks keyed by the MD5 of a long key.
 */
public class LockUtils {

    public static DLock createDLockByMd5(String key, String description) {
        return DLock.create(MD5.md5Hex(key), description);
    }
}
