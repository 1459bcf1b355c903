/*
 * Options for selecting a device by its required deviceId; success takes a DlnaDevice, fail a
 * DlnaFail and complete any value.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DlnaSelectDeviceOptions(
    @JsonNotNull
    open var deviceId: String,
    open var success: ((device: DlnaDevice) -> Unit)? = null,

    open var fail: ((err: DlnaFail) -> Unit)? = null,

    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
