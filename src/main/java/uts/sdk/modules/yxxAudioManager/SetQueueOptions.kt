/*
 * Queue request in which sid, queueSignature, listenMode and tracks are required, while isLooping,
 * startIndex, startPosition and autoPlay are optional and default to null.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class SetQueueOptions(
  @JsonNotNull
  var sid: String,
  @JsonNotNull
  var queueSignature: String,
  @JsonNotNull
  var listenMode: String,
  var isLooping: Boolean? = null,
  @JsonNotNull
  var tracks: UTSArray<AudioTrack>,
  var startIndex: Number? = null,
  var startPosition: Number? = null,
  var autoPlay: Boolean? = null
) : UTSObject()
