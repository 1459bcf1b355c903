/*
 * Options for starting receiver monitoring: the polling interval, idle-state interval, volume flag
 * and subscription preference are all nullable, so an omitted setting is null rather than a
 * built-in default.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class DlnaStartReceiverMonitorOptions(
    open var intervalMs: Number? = null,
    // 可选：空闲态轮询间隔
    open var idleIntervalMs: Number? = null,
    open var includeVolume: Boolean? = null,
    // 可选：优先使用事件订阅（GENA）
    open var preferSubscribe: Boolean? = null,
    open var success: ((result: UTSJSONObject) -> Unit)? = null,

    open var fail: ((err: DlnaFail) -> Unit)? = null,

    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
