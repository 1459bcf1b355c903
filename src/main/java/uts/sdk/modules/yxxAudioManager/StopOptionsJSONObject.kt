/*
 * JSON-object variant of the stop arguments, where clearQueue stays null unless set.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.UTSJSONObject

open class StopOptionsJSONObject : UTSJSONObject() {
    var clearQueue: Boolean? = null
}
