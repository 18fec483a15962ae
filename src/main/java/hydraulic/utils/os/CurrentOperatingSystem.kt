/*
 * Tells whether the JVM's os.name names a Windows system.
 */
package hydraulic.utils.os

object CurrentOperatingSystem {
  fun isRunningOnWindows() = System.getProperty("os.name").startsWith("Windows")
}
