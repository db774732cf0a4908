/*
 * Callback for progress, reported either as a percent or as current out of total.
 */
package com.aldevex;

public interface ProgressCallback {
    void onProgress(int percent);
    void onProgressDetail(int currentProgress, int total);
}
