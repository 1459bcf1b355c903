/*
 * Bundles three optional callbacks for stopping the DLNA service: success receives a
 * UTSJSONObject, fail a DlnaFail.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaStopOptions(

	// 服务停止成功触发调用
	open var success: ((value: UTSJSONObject) -> Unit)? = null,
	// 调用失败触发调用
	open var fail: ((err: DlnaFail) -> Unit)? = null,
	// 停止DLNA服务调用结束触发调用
	open var complete: ((value: Any) -> Unit)? = null
) : UTSObject()
