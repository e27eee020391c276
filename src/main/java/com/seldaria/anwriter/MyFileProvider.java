package com.seldaria.anwriter;

import provider.SharedFileProvider;

/**
 * Adds nothing and inherits all behavior from SharedFileProvider.
 */
public class MyFileProvider extends SharedFileProvider {}
