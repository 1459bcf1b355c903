/*
 * Holds one optional stop argument, whether to also clear the queue.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.UTSObject

open class StopOptions(
    /**
     * 是否同时清空队列
     */
    var clearQueue: Boolean? = null,
) : UTSObject()
