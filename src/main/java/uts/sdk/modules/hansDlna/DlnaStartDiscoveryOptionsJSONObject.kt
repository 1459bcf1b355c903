/*
 * JSON-object counterpart of the discovery options, with a nullable timeoutMs and untyped
 * UTSCallback fields for success, fail and complete.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaStartDiscoveryOptionsJSONObject() : UTSJSONObject() {
    open var timeoutMs: Number? = null

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
