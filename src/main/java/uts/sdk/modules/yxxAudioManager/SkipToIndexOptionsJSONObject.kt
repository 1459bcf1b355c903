/*
 * JSON-object variant of the skip-to-index arguments.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.UTSJSONObject

open class SkipToIndexOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading index before it is assigned throws, because it is lateinit.
     */
    lateinit var index: Number
    
    var position: Number? = null
    
    var autoPlay: Boolean? = null
}
