/*
 * Optional callbacks for a device-list request: success receives a DlnaGetDevicesResult, fail a
 * DlnaFail, complete any value.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSObject

open class DlnaGetDevicesOptions (
    /** 成功回调 */
    var success: ((res:DlnaGetDevicesResult) -> Unit)? = null,
    
    /** 失败回调 */
    var fail: ((res:DlnaFail) -> Unit)? = null,
    
    /** 执行结束回调 */
    var complete: ((res:Any) -> Unit)? = null
) : UTSObject()
