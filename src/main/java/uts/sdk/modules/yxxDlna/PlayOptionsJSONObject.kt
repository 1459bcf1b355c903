/*
 * Script-facing form of PlayOptions: its required fields are lateinit, so reading one that was
 * never set throws, and its callbacks are UTSCallbacks that playByJs wraps.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PlayOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String
    lateinit var url: String
    var title: String? = null
    var mimeType: String? = null
    var thumbnail: String? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
}
