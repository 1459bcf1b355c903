/*
 * JSON-object form of a control request, with a device id and optional success and failure
 * callbacks.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ControlOptionsJSONObject : UTSJSONObject() {
	lateinit var deviceId: String
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
}
