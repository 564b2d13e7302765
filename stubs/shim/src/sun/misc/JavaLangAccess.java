/*
 * Shim of our own (not part of the application): sun.misc.JavaLangAccess, gone since Java 9.
 * LTS 1.7.0's task tracker (JobRunnerDelegate) calls blockedOn(Thread, Interruptible) on it; this is
 * the only member. Patched into jdk.unsupported by the JVM flags (see stubs/hosts.sh).
 */
package sun.misc;

import sun.nio.ch.Interruptible;

public interface JavaLangAccess {

	void blockedOn(Thread t, Interruptible b);
}
