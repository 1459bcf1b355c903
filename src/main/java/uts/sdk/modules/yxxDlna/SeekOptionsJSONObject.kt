/*
 * Script-facing seek options: targetSeconds is lateinit, so seekByJs throws if it was never set.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SeekOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String
    lateinit var targetSeconds: Number
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
}
