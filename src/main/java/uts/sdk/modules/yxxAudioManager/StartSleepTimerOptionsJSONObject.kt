/*
 * JSON-object variant of the sleep-timer arguments.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.UTSJSONObject

open class StartSleepTimerOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading durationMs before it is assigned throws, because it is lateinit.
     */
    lateinit var durationMs: Number
}
