/*
 * JSON-object loop-mode request, where isLooping is false unless it is assigned.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.UTSJSONObject

open class SetLoopModeOptionsJSONObject : UTSJSONObject() {
    var isLooping: Boolean = false
}
