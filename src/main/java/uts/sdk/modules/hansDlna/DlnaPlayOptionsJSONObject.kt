/*
 * Play options as a UTSJSONObject subclass with untyped callbacks; media is lateinit, so reading
 * it before assignment throws UninitializedPropertyAccessException.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaPlayOptionsJSONObject : UTSJSONObject() {
    
    /** 播放媒体信息 */
    lateinit var media: DlnaMedia
    
    /** 成功回调 */
    var success: UTSCallback? = null
    
    /** 失败回调 */
    var fail: UTSCallback? = null
    
    /** 执行结束回调 */
    var complete: UTSCallback? = null
}
