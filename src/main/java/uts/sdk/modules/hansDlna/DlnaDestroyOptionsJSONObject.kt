/*
 * Holds the same three destroy callbacks as DlnaDestroyOptions, but as untyped UTSCallback fields
 * on a UTSJSONObject subclass.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaDestroyOptionsJSONObject : UTSJSONObject() {
    
    /** 成功回调 */
    var success: UTSCallback? = null
    
    /** 失败回调 */
    var fail: UTSCallback? = null
    
    /** 执行结束回调 */
    var complete: UTSCallback? = null
}
