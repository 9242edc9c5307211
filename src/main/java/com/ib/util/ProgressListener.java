/*
 * Receives percentages from Compressor.copyWithProgress, ending with 100.
 */
package com.ib.util;

public interface ProgressListener {
    void onProgress(int percent);
}
