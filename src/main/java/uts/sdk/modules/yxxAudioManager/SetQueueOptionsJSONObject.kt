/*
 * JSON-object queue request whose lateinit fields throw if read before they are assigned, while
 * the optional fields default to null.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class SetQueueOptionsJSONObject : UTSJSONObject() {
    lateinit var sid: String
    lateinit var queueSignature: String
    lateinit var listenMode: String
    var isLooping: Boolean? = null
    lateinit var tracks: UTSArray<AudioTrack>
    var startIndex: Number? = null
    var startPosition: Number? = null
    var autoPlay: Boolean? = null
}
