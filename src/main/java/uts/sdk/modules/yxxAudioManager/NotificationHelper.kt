/*
 * Builds the background audio playback notification. On Android O and later, createChannel must
 * run before the notification is posted, because buildNotification ties the builder to the same
 * channel ID and the system does not show a notification whose channel does not exist.
 * buildNotification creates service PendingIntents for previous, play, pause and next, plus an
 * intent that opens the app. It looks up icons by name among the app's drawables, falls back to
 * system icons, and puts everything into a MediaStyle notification.
 */
package uts.sdk.modules.yxxAudioManager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.session.MediaSession
import android.os.Build

object NotificationHelper {
  private const val CHANNEL_ID = "yxx_audio_manager_channel"
  private const val CHANNEL_NAME = "后台音频播放"

  /**
   * Public so that other code can post or replace this notification under one fixed ID.
   */
  const val NOTIFICATION_ID = 32002

  // 兼容不同版本通知渠道与前台服务行为
  fun createChannel(context: Context) {
    // Channels exist only from API 26, so older devices skip this step, and registering an
    // existing ID again does no harm.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      NotificationManager.IMPORTANCE_LOW
    )
    manager.createNotificationChannel(channel)
  }

  @Suppress("DEPRECATION")
  fun buildNotification(
    context: Context,
    sessionToken: MediaSession.Token?,
    title: String,
    artist: String,
    isPlaying: Boolean
  ): Notification {
    // Request codes 3001 to 3004, plus 3005 for the launch intent, keep each PendingIntent
    // separate.
    val prevIntent = servicePendingIntent(context, ACTION_PREV, 3001)
    val playIntent = servicePendingIntent(context, ACTION_PLAY, 3002)
    val pauseIntent = servicePendingIntent(context, ACTION_PAUSE, 3003)
    val nextIntent = servicePendingIntent(context, ACTION_NEXT, 3004)
    // This is null when the package has no launcher activity, and tapping the notification then
    // does nothing.
    val contentIntent = openAppPendingIntent(context)

    // Before API 26 only the deprecated constructor without a channel works, which is why
    // deprecation warnings are suppressed.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL_ID)
    } else {
      Notification.Builder(context)
    }

    val smallIcon = resolveActionIconRes(context, "music_notify_small", android.R.drawable.ic_media_play)
    val prevIcon = resolveActionIconRes(context, "music_notify_prev", android.R.drawable.ic_media_previous)
    val nextIcon = resolveActionIconRes(context, "music_notify_next", android.R.drawable.ic_media_next)
    val playIcon = resolveActionIconRes(context, "music_notify_play", android.R.drawable.ic_media_play)
    val pauseIcon = resolveActionIconRes(context, "music_notify_pause", android.R.drawable.ic_media_pause)
    val largeIcon = resolveLargeIcon(context)

    // A blank artist or title is replaced by fixed text, so neither line ever shows empty.
    val statusText = if (isPlaying) "正在播放" else "已暂停"
    val safeArtist = if (artist.isBlank()) "示例应用" else artist
    // Actions go in the order previous, play or pause, next, which gives the indices 0, 1, 2 used
    // by the compact view. For example, while playing, the middle action shows the pause icon and
    // sends ACTION_PAUSE. A notification that is playing is ongoing and cannot be swiped away.
    builder
      .setSmallIcon(smallIcon)
      .setContentTitle(if (title.isBlank()) "音频播放" else title)
      .setContentText(safeArtist)
      .setSubText(statusText)
      .setOnlyAlertOnce(true)
      .setOngoing(isPlaying)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .setShowWhen(false)
      .setWhen(0L)
      .setUsesChronometer(false)
      .setContentIntent(contentIntent)
      .addAction(Notification.Action.Builder(prevIcon, "上一集", prevIntent).build())
      .addAction(
        Notification.Action.Builder(
          if (isPlaying) pauseIcon else playIcon,
          if (isPlaying) "暂停" else "播放",
          if (isPlaying) pauseIntent else playIntent
        ).build()
      )
      .addAction(Notification.Action.Builder(nextIcon, "下一集", nextIntent).build())

    // Adaptive icons and other drawables that are not bitmaps leave the large icon unset.
    if (largeIcon != null) {
      builder.setLargeIcon(largeIcon)
    }

    // MediaStyle 在通知栏/锁屏展示进度条与紧凑控制按钮
    val style = Notification.MediaStyle()
      .setShowActionsInCompactView(0, 1, 2)

    if (sessionToken != null) {
      style.setMediaSession(sessionToken)
    }
    builder.setStyle(style)

    // This constant exists only from API 31 and asks the system to show the notification at once
    // instead of delaying it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // 前台服务在后台播放时可显示通知
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }

    return builder.build()
  }

  private fun servicePendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
    val intent = Intent(context, AudioService::class.java)
    intent.action = action
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
      PendingIntent.FLAG_UPDATE_CURRENT
    }
    return PendingIntent.getService(context, requestCode, intent, flags)
  }

  /**
   * getIdentifier returns 0 for a missing name, and that case and any exception both give the
   * fallback.
   */
  private fun resolveActionIconRes(context: Context, iconName: String, fallbackResId: Int): Int {
    return try {
      val resolved = context.resources.getIdentifier(iconName, "drawable", context.packageName)
      if (resolved != 0) resolved else fallbackResId
    } catch (_: Exception) {
      fallbackResId
    }
  }

  /**
   * CLEAR_TOP together with SINGLE_TOP sends the tap to an activity instance that already exists
   * instead of stacking a new one.
   */
  private fun openAppPendingIntent(context: Context): PendingIntent? {
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
    launchIntent.putExtra("open_music_detail", true)
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
      PendingIntent.FLAG_UPDATE_CURRENT
    }
    return PendingIntent.getActivity(context, 3005, launchIntent, flags)
  }

  private fun resolveLargeIcon(context: Context): Bitmap? {
    return try {
      val drawable = context.packageManager.getApplicationIcon(context.packageName)
      if (drawable is BitmapDrawable) drawable.bitmap else null
    } catch (_: Exception) {
      null
    }
  }
}
