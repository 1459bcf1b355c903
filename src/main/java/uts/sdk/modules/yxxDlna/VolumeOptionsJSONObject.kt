/*
 * JSON-object form of the volume options; deviceId and volume must be assigned before they are
 * read.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class VolumeOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String
    lateinit var volume: Number
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
}
