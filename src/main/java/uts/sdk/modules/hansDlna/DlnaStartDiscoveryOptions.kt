/*
 * Options for starting discovery: timeoutMs is optional and stays null when omitted, and the three
 * callbacks are optional and typed.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaStartDiscoveryOptions(
    open var timeoutMs: Number? = null,
    open var success: ((result: UTSJSONObject) -> Unit)? = null,

    open var fail: ((err: DlnaFail) -> Unit)? = null,

    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
