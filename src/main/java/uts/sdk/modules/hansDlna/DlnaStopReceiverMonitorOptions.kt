/*
 * Bundles optional success, fail and complete callbacks for stopping the receiver monitor; each
 * defaults to null, so callers may omit any.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaStopReceiverMonitorOptions(

	// 监听停止触发调用
	open var success: ((value: UTSJSONObject) -> Unit)? = null,
	// 调用失败触发调用
	open var fail: ((err: DlnaFail) -> Unit)? = null,
	// 投屏被动接收方监听停止调用结束触发调用
	open var complete: ((value: Any) -> Unit)? = null
) : UTSObject()
