/*
 * JSON-object form of the receiver-monitor options; every setting is nullable and callbacks are
 * stored as untyped UTSCallback values.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DlnaStartReceiverMonitorOptionsJSONObject() : UTSJSONObject() {
    open var intervalMs: Number? = null

    // 可选：空闲态轮询间隔
    open var idleIntervalMs: Number? = null

    /**
     * Nullable Boolean, so an unset value (null) stays distinct from an explicit false.
     */
    open var includeVolume: Boolean? = null

    // 可选：优先使用事件订阅（GENA）
    open var preferSubscribe: Boolean? = null

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
