/*
 * Seek request that carries the target playback position as a required number.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SeekOptions(@JsonNotNull
var position: Number) : UTSObject()
