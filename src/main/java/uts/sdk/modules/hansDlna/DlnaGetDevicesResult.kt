/*
 * Result handed to a device-list success callback; devices must be supplied at construction.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DlnaGetDevicesResult (
    /** 设备列表 */
    @JsonNotNull
    var devices: UTSArray<DlnaDevice>
) : UTSObject()
