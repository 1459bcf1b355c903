/*
 * Kotlin-side seek arguments: the target device, the position in seconds as a Number, and optional
 * result callbacks.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SeekOptions (
    @JsonNotNull
    var deviceId: String,
    @JsonNotNull
    var targetSeconds: Number, // 跳转到的时间（秒）
    var success: ((res: Any) -> Unit)? = null,
    var fail: ((err: Any) -> Unit)? = null
) : UTSObject()
