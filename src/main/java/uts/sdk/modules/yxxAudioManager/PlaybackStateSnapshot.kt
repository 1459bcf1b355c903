package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 播放状态快照
open class PlaybackStateSnapshot(
  @JsonNotNull
  var sid: String,
  @JsonNotNull
  var queueSignature: String,
  @JsonNotNull
  var listenMode: String,
  @JsonNotNull
  var isLooping: Boolean = false,
  @JsonNotNull
  var isPlaying: Boolean = false,
  @JsonNotNull
  var index: Number,
  @JsonNotNull
  var position: Number,
  @JsonNotNull
  var duration: Number,
  @JsonNotNull
  var trackCourseId: Number,
  @JsonNotNull
  var trackCourseFileId: Number,
  var title: String? = null,
  var artist: String? = null,
  var cover: String? = null,
  @JsonNotNull
  var updatedAt: Number,
  var errorCode: Number? = null,
  var errorMessage: String? = null,
  @JsonNotNull
  var sleepTimerActive: Boolean = false,
  @JsonNotNull
  var sleepTimerRemainingMs: Number
) : UTSObject()
