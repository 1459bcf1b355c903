/*
 * JSON-object form of the stop-discovery options, holding only three nullable UTSCallback fields.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaStopDiscoveryOptionsJSONObject() : UTSJSONObject() {
    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
