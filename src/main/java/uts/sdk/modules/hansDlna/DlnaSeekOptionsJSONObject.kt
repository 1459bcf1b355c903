/*
 * JSON-object form of the seek options; positionSec is lateinit, so reading it before it is
 * assigned throws UninitializedPropertyAccessException.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaSeekOptionsJSONObject() : UTSJSONObject() {
    open lateinit var positionSec: Number

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
