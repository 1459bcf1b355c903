/*
 * Options for a play request. Media is required, non-null with no default, and the three callbacks
 * that follow are optional and default to null.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaPlayOptions (
    /** 播放媒体信息 */
    @JsonNotNull
    var media: DlnaMedia,
    
    /** 成功回调 */
    var success: ((res:UTSJSONObject) -> Unit)? = null,
    
    /** 失败回调 */
    var fail: ((res:DlnaFail) -> Unit)? = null,
    
    /** 执行结束回调 */
    var complete: ((res:Any) -> Unit)? = null
) : UTSObject()
