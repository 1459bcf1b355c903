/*
 * Options for a volume change, with a required device id and level plus optional success and fail
 * callbacks.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VolumeOptions 
constructor(
    @JsonNotNull
    var deviceId: String,
    @JsonNotNull
    var volume: Number,
    var success: ((res: Any) -> Unit)? = null,
    var fail: ((res: Any) -> Unit)? = null,
) : UTSObject() {
}
