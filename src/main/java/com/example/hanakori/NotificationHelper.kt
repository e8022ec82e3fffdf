/*
 * Builds and posts the app's notifications, with each show method first making sure both channels
 * exist. The download notification always uses one fixed id, so every progress call replaces the
 * previous one and cancelDownloadNotification removes it. Episode notifications use the slug's
 * hash as their id, so each title keeps at most one notification and a later one for the same
 * title replaces it.
 */
package com.example.hanakori

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Owns the notification channels, the app-update download notification and the new-episode
 * notifications of favourites.
 */
object NotificationHelper {
    private const val UPDATE_CHANNEL_ID = "app_update"
    private const val EPISODE_CHANNEL_ID = "favorite_episodes"
    /**
     * One fixed id, so the progress notification is updated in place instead of adding a new entry
     * on every call.
     */
    private const val DOWNLOAD_NOTIFICATION_ID = 1001

    /**
     * Channels exist only from Android O, so older versions return at once. Creating a channel
     * whose id already exists does not add a second one, which lets this run before every
     * notification.
     */
    private fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                UPDATE_CHANNEL_ID,
                context.getString(R.string.update_download_title),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                EPISODE_CHANNEL_ID,
                context.getString(R.string.title_latest_episode),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }

    fun showDownloadProgress(context: Context, fileName: String, downloaded: Long, total: Long) {
        ensureChannels(context)
        // The percent is clamped to 0..100 and is 0 when the size is unknown. Multiplying before
        // dividing keeps precision in integer maths: 3 MB of 12 MB gives 3 * 100 / 12 = 25.
        val percent = if (total > 0L) (downloaded * 100 / total).toInt().coerceIn(0, 100) else 0
        // With a known total, the text gets the downloaded size, the total size and the percent.
        // Without one, it gets only the downloaded size.
        val progress = if (total > 0L) {
            context.getString(
                R.string.update_download_progress,
                Formatter.formatShortFileSize(context, downloaded),
                Formatter.formatShortFileSize(context, total),
                percent,
            )
        } else {
            context.getString(
                R.string.update_download_progress_unknown,
                Formatter.formatShortFileSize(context, downloaded),
            )
        }
        // An unknown total makes the bar indeterminate. Ongoing keeps the notification from being
        // swiped away, and alerting only once keeps the frequent updates silent.
        val notification = NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.update_download_notification_body, fileName))
            .setContentText(progress)
            .setProgress(100, percent, total <= 0L)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        NotificationManagerCompat.from(context).notify(DOWNLOAD_NOTIFICATION_ID, notification)
    }

    fun cancelDownloadNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(DOWNLOAD_NOTIFICATION_ID)
    }

    /**
     * Tapping the notification opens the title through its hanakori://title/<slug> link.
     */
    fun showEpisodeNotification(context: Context, slug: String, titleName: String, episodeCount: Int) {
        ensureChannels(context)
        // setPackage limits the link to this app, so MainActivity receives it as a deep link.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("hanakori://title/$slug")).setPackage(context.packageName)
        // The slug's hash is both the PendingIntent request code and the notification id, so each
        // title has its own tap target.
        val notification = NotificationCompat.Builder(context, EPISODE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(titleName)
            .setContentText(context.getString(R.string.ui_episode_count, episodeCount))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    slug.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        NotificationManagerCompat.from(context).notify(slug.hashCode(), notification)
    }
}
