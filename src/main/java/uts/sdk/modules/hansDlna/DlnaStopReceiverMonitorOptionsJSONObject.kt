/*
 * Mirrors the receiver-monitor stop callbacks as UTSCallback fields on a UTSJSONObject; any field
 * left unset stays null.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaStopReceiverMonitorOptionsJSONObject : UTSJSONObject() {

	// 监听停止触发调用
	open var success: UTSCallback? = null

	// 调用失败触发调用
	open var fail: UTSCallback? = null

	// 投屏被动接收方监听停止调用结束触发调用
	open var complete: UTSCallback? = null
}
