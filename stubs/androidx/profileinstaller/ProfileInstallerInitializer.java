/*
 * Stand-in for AndroidX's profile installer start-up initializer (served only as an AAR from
 * Google's repository).
 */
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
