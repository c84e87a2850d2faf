// Stand-in for the platform's distributed lock information: that a lock of that name is held.
package kd.bos.dlock;

public class DLockInfo {
}
