/*
 * Optional callbacks for a receiver-status query: success gets a DlnaReceiverStatus, fail a
 * DlnaFail, complete any value.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSObject

open class DlnaGetReceiverStatusOptions (
    /** 成功回调 */
    var success: ((res:DlnaReceiverStatus) -> Unit)? = null,
    
    /** 失败回调 */
    var fail: ((res:DlnaFail) -> Unit)? = null,
    
    /** 执行结束回调 */
    var complete: ((res:Any) -> Unit)? = null
) : UTSObject()
