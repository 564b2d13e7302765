/*
 * Shim of our own (not part of the application): sun.misc.SharedSecrets, gone since Java 9.
 * LTS 1.7.0's task tracker (JobRunnerDelegate) calls getJavaLangAccess().blockedOn(currentThread, b);
 * it is forwarded to jdk.internal.access, which on Java 17 acts on the current thread. Compiled by
 * stubs/hosts.sh into stubs/shim/target/classes and patched into jdk.unsupported with
 * --patch-module jdk.unsupported=stubs/shim/target/classes
 * --add-exports java.base/jdk.internal.access=jdk.unsupported
 * --add-exports java.base/sun.nio.ch=ALL-UNNAMED,jdk.unsupported
 */
package sun.misc;

import sun.nio.ch.Interruptible;

public final class SharedSecrets implements JavaLangAccess {

	private static final SharedSecrets INSTANCE = new SharedSecrets();

	public static JavaLangAccess getJavaLangAccess() {
		return INSTANCE;
	}

	@Override
	public void blockedOn(Thread t, Interruptible b) {
		jdk.internal.access.SharedSecrets.getJavaLangAccess().blockedOn(b);
	}
}
