/*
 * Holds the one required argument for starting a sleep timer, its duration.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartSleepTimerOptions(
    /**
     * 持续时间（毫秒）
     */
    @JsonNotNull
    var durationMs: Number,
) : UTSObject()
