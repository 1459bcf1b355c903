/*
 * Holds the same three stop callbacks as untyped UTSCallback fields on a UTSJSONObject, each null
 * until set.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaStopOptionsJSONObject : UTSJSONObject() {

	// 服务停止成功触发调用
	open var success: UTSCallback? = null

	// 调用失败触发调用
	open var fail: UTSCallback? = null

	// 停止DLNA服务调用结束触发调用
	open var complete: UTSCallback? = null
}
