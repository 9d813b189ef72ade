/*
 * Tests ApkUpdateBridge under Robolectric against a shadowed package manager. setUp records the
 * running package as installed version 1 signed by "aa", writes a three-byte file into an
 * ApkUpdates folder under external files, and registers archive info for that path as version 2
 * with the same signer. Each test calls one bridge method and checks its return value, the intent
 * it starts, the error text it keeps, or the SecurityException message it throws.
 */
package com.norrevel.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateBridgeTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());
	private File apk;

	@Before
	public void setUp() throws Exception {
		// Installed: version 1, signer "aa", provider kept; candidate: version 2, same signer.
		final PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
			PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		current.versionCode = 1;
		current.signingInfo = signed("aa");
		packages.installPackage(current);
		// The name is the version 2, a dash and 64 hex characters; installRefuses shows that a
		// differently named file in the same folder is refused.
		apk = new File(activity.getExternalFilesDir(null), "ApkUpdates/2-" + "ab".repeat(32) + ".apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] {1, 2, 3});
		candidate(signed("aa"));
		// Installs start out permitted, so canInstall and installRefuses can flip this off on
		// their own.
		packages.setCanRequestPackageInstalls(true);
	}

	private static SigningInfo signed(final String signer) {
		final SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
		shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
		return info;
	}

	private void candidate(final SigningInfo signingInfo) throws Exception {
		final PackageInfo info = new PackageInfo();
		info.packageName = activity.getPackageName();
		info.versionCode = 2;
		info.signingInfo = signingInfo;
		// Archive info is keyed by canonical path, so the bridge's lookup must resolve the file to
		// that same path.
		packages.setPackageArchiveInfo(apk.getCanonicalPath(), info);
	}

	@Test
	public void installedVersion() throws Exception {
		assertEquals(1, ApkUpdateBridge.installedVersion(activity));
	}

	@Test
	public void canInstall() {
		assertTrue(ApkUpdateBridge.canInstall(activity));
		packages.setCanRequestPackageInstalls(false);
		assertFalse(ApkUpdateBridge.canInstall(activity));
	}

	@Test
	public void openPermission() {
		ApkUpdateBridge.openPermission(activity);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
		assertEquals("package:com.norrevel.update", intent.getDataString());
		// A successful start leaves the error text empty.
		assertEquals("", ApkUpdateBridge.error());
		// From here startActivity throws when no activity resolves the intent, so the second call
		// must record ActivityNotFoundException.
		shadowOf(activity.getApplication()).checkActivities(true);
		ApkUpdateBridge.openPermission(activity);
		assertTrue(ApkUpdateBridge.error().contains("ActivityNotFoundException"));
	}

	@Test
	public void installServesApk() throws Exception {
		ApkUpdateBridge.install(activity, apk.getPath(), 2);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The read grant lets the installer open the content URI.
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("com.norrevel.update.apkupdates", intent.getData().getAuthority());
		// Reading through the resolver proves the provider serves the cached file's exact bytes.
		try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
			assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
		}
	}

	/**
	 * Passes only if install throws SecurityException with exactly this message.
	 */
	private void refused(final File file, final int version, final String message) {
		assertEquals(message, assertThrows(SecurityException.class,
			() -> ApkUpdateBridge.install(activity, file.getPath(), version)).getMessage());
	}

	@Test
	public void installRefuses() throws Exception {
		// Each step corrects the previous failure, so the checks are met in order: location,
		// version, missing signer, changed signer, permission.
		refused(new File(apk.getParentFile(), "update.apk"), 2, "APK is outside the update cache");
		// Version 3 differs from the archive's version 2.
		refused(apk, 3, "APK package/version mismatch");
		candidate(null);
		refused(apk, 2, "APK signer missing");
		candidate(signed("bb"));
		refused(apk, 2, "APK signing identity changed");
		candidate(signed("aa"));
		// With the signer matching again, only the missing permission is left to refuse.
		packages.setCanRequestPackageInstalls(false);
		refused(apk, 2, "Allow installation from this app first");
	}
}
