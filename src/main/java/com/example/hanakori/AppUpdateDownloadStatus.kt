/*
 * Declares four states: idle, downloading, ready to install and failed.
 */
package com.example.hanakori

enum class AppUpdateDownloadStatus {
    Idle,
    Downloading,
    ReadyToInstall,
    Failed,
}
