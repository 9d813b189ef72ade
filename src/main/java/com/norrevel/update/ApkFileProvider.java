/*
 * Reuses FileProvider's behaviour unchanged under a separate class name.
 */
package com.norrevel.update;

import androidx.core.content.FileProvider;

public final class ApkFileProvider extends FileProvider {}
