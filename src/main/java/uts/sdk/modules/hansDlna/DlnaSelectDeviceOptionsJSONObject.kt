/*
 * JSON-object form of device selection; deviceId is lateinit and throws if read unset, and
 * callbacks are untyped UTSCallback values.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaSelectDeviceOptionsJSONObject() : UTSJSONObject() {
    open lateinit var deviceId: String

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
