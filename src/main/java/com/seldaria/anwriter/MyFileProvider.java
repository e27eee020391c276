package com.seldaria.anwriter;

import androidx.core.content.FileProvider;

/**
 * Adds nothing and inherits all behavior from FileProvider.
 */
public class MyFileProvider extends FileProvider {}
