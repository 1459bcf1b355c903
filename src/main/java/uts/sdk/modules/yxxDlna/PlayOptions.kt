/*
 * Holds the Kotlin-side arguments for casting a media URL to a device: deviceId and url are
 * required, the display fields are optional, and there are success and fail lambdas.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PlayOptions (
    @JsonNotNull
    var deviceId: String,
    @JsonNotNull
    var url: String,
    var title: String? = null,
    var mimeType: String? = null,
    var thumbnail: String? = null,
    var success: ((res: Any) -> Unit)? = null,
    var fail: ((err: Any) -> Unit)? = null
) : UTSObject()
