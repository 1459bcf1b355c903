/*
 * Optional init callbacks: success gets a UTSJSONObject, fail a DlnaFail and complete any value,
 * each null by default.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaInitOptions (
    /** 成功回调 */
    var success: ((res:UTSJSONObject) -> Unit)? = null,
    
    /** 失败回调 */
    var fail: ((res:DlnaFail) -> Unit)? = null,
    
    /** 执行结束回调 */
    var complete: ((res:Any) -> Unit)? = null
) : UTSObject()
