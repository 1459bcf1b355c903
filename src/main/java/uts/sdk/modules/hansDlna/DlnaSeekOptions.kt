/*
 * Options for a seek request: a required position in seconds, plus optional success, fail and
 * complete callbacks that stay null unless supplied.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaSeekOptions(
    @JsonNotNull
    open var positionSec: Number,
    open var success: ((result: UTSJSONObject) -> Unit)? = null,

    open var fail: ((err: DlnaFail) -> Unit)? = null,

    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
