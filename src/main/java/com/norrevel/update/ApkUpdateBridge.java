/*
 * Checks a downloaded APK against the running app and hands it to the system package installer.
 * install first resolves the file's real path and requires it to sit directly in the ApkUpdates
 * folder with a version-hash name. It then compares package name, version and signing certificates
 * with the installed package, and requires the unknown-sources grant. The install view and
 * openPermission's settings page are both started on the UI thread, so their failures never reach
 * the caller and are only kept for error() to return.
 */
package com.norrevel.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;

/**
 * Installs only APKs inside the application's ApkUpdates directory that match the
 * installed package, a newer expected version and the same signing identity.
 */
public final class ApkUpdateBridge {
	/**
	 * Volatile because UI-thread lambdas write it while other threads read it through error();
	 * cleared before each posted launch.
	 */
	private static volatile String lastError = "";

	public static int installedVersion(final Activity activity) throws Exception {
		final PackageManager pm = activity.getPackageManager();
		final PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
		return info.versionCode;
	}

	public static boolean canInstall(final Activity activity) {
		return activity.getPackageManager().canRequestPackageInstalls();
	}

	public static String error() {
		return lastError;
	}

	/**
	 * Returns before the settings page opens; a launch failure shows up later only through
	 * error().
	 */
	public static void openPermission(final Activity activity) {
		lastError = "";
		activity.runOnUiThread(() -> {
			try {
				activity.startActivity(new Intent(
					Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + activity.getPackageName())));
			} catch (final Exception error) {
				lastError = error.toString();
			}
		});
	}

	/**
	 * Must be given a PackageInfo fetched with the flag chosen in install for the same API level,
	 * or the field read here is not filled.
	 */
	private static Signature[] signers(final PackageInfo packageInfo) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return packageInfo.signingInfo == null
				? null
				: packageInfo.signingInfo.getApkContentsSigners();
		}
		return packageInfo.signatures;
	}

	public static void install(
		final Activity activity,
		final String path,
		final int expectedVersion) throws Exception {
		// Canonical form resolves ".." and symlinks, so a path like ApkUpdates/../other/1-x.apk is
		// compared by its real parent and rejected.
		final File apk = new File(path).getCanonicalFile();
		final File updates = new File(activity.getExternalFilesDir(null), "ApkUpdates").getCanonicalFile();
		// Accepts for example "42-" plus 64 lowercase hex digits plus ".apk"; a leading zero or
		// uppercase hex fails.
		if (!apk.getParentFile().equals(updates)
				|| !apk.getName().matches("[1-9][0-9]*-[a-f0-9]{64}\\.apk")) {
			throw new SecurityException("APK is outside the update cache");
		}
		final PackageManager pm = activity.getPackageManager();
		final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
			? PackageManager.GET_SIGNING_CERTIFICATES
			: PackageManager.GET_SIGNATURES;
		final PackageInfo current = pm.getPackageInfo(activity.getPackageName(), flags);
		final PackageInfo candidate = pm.getPackageArchiveInfo(apk.getPath(), flags);
		// With installed version 41 and expected 42, only a candidate reporting exactly 42 passes;
		// 41 or 43 is rejected.
		if (candidate == null
				|| !current.packageName.equals(candidate.packageName)
				|| candidate.versionCode != expectedVersion
				|| candidate.versionCode <= current.versionCode) {
			throw new SecurityException("APK package/version mismatch");
		}
		final Signature[] currentSigners = signers(current);
		final Signature[] candidateSigners = signers(candidate);
		// Equal lengths plus the containment loop below require the same signer set; zero length
		// is refused so two empty arrays cannot pass vacuously.
		if (currentSigners == null
				|| candidateSigners == null
				|| currentSigners.length != candidateSigners.length
				|| currentSigners.length == 0) {
			throw new SecurityException("APK signer missing");
		}
		for (final Signature signer : currentSigners) {
			if (!Arrays.asList(candidateSigners).contains(signer)) {
				throw new SecurityException("APK signing identity changed");
			}
		}
		if (!canInstall(activity)) {
			throw new SecurityException("Allow installation from this app first");
		}
		// Throws if the provider for this authority has no configured path covering the file.
		final Uri contentUri = FileProvider.getUriForFile(
			activity,
			activity.getPackageName() + ".apkupdates",
			apk);
		lastError = "";
		// install returns before this runs, so an installer launch failure is reported only
		// through error().
		activity.runOnUiThread(() -> {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				// Lets the installer read the content URI without file access of its own.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			} catch (final Exception error) {
				lastError = error.toString();
			}
		});
	}
}
