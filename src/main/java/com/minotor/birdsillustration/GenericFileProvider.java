/*
 * Subclasses FileProvider without changes, so all file-sharing behaviour comes from the androidx
 * base class.
 */
package com.minotor.birdsillustration;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
