/*
 * Carries three optional callbacks for a destroy call: success gets a UTSJSONObject, fail a
 * DlnaFail, complete any value.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaDestroyOptions (
    /** 成功回调 */
    var success: ((res:UTSJSONObject) -> Unit)? = null,
    
    /** 失败回调 */
    var fail: ((res:DlnaFail) -> Unit)? = null,
    
    /** 执行结束回调 */
    var complete: ((res:Any) -> Unit)? = null
) : UTSObject()
