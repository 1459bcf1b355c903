/*
 * Options for stopping discovery carry no settings, only optional success, fail and complete
 * callbacks.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaStopDiscoveryOptions(
    open var success: ((result: UTSJSONObject) -> Unit)? = null,

    open var fail: ((err: DlnaFail) -> Unit)? = null,

    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
