/*
 * Holds three optional callbacks for a device search; each stays null until assigned.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartSearchOptionsJSONObject : UTSJSONObject() {
    var onDeviceFound: UTSCallback? = null
    var onStop: UTSCallback? = null
    var onError: UTSCallback? = null
}
