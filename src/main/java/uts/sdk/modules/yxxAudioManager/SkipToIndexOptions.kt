/*
 * Holds the arguments for switching to a target index: a required index, an optional position to
 * seek to, and an optional auto-play flag.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SkipToIndexOptions(
    @JsonNotNull
    /**
     * 目标索引
     */
    var index: Number,
    
    /**
     * 可选：切换到该索引后 seek 到 position
     */
    var position: Number? = null,
    
    /**
     * 切换后是否自动播放
     */
    var autoPlay: Boolean? = null,
) : UTSObject()
