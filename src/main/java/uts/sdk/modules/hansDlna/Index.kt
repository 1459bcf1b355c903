/*
 * Implements a DLNA cast controller on top of HansDlnaBridge. The exported dlna* functions check
 * that dlnaInit has run, pass discovery, device selection, play, pause, stop and seek to the
 * bridge, and answer through success, fail and complete callbacks. All state lives in the
 * top-level variables below and is shared by every call, so dlnaInit must come first,
 * dlnaSelectDevice must come before transport commands, and dlnaDestroy resets everything.
 * Receiver status arrives from the bridge as JSON and is parsed and merged in applyReceiverStatus,
 * which turns it into receiver events for listeners registered through the on* functions. A
 * failure counter and a token-guarded delayed re-query decide when repeated errors or an
 * unexpected stop mean the receiver is gone.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toLowerCase

val UniErrorSubject = "hans-dlna"
/**
 * Maps each error code to a short English message. Every code passed to failWith or emitError in
 * this file is a key here.
 */
val DlnaErrors: Map<Number, String> = Map<Number, String>(_uA(
	_uA(90010001, "invalid params"),
	_uA(90010002, "dlna not initialized"),
	_uA(90010003, "device not selected"),
	_uA(90010004, "discovery failed"),
	_uA(90010005, "soap request failed"),
	_uA(90010006, "network unavailable"),
	_uA(90010007, "request timeout"),
	_uA(90010008, "platform not supported")
))
/**
 * Set only by a successful dlnaInit and cleared by dlnaDestroy. Most public calls check it through
 * ensureInited and fail with 90010002 while it is false.
 */
var inited = false
var _logEnabled = false
var receiverIncludeVolume = false
var receiverMonitoring = false
/**
 * Last status stored by applyReceiverStatus or by a disconnect decision. It is null until the
 * first status arrives, after a device is selected, and after destroy. Readers hand out copies,
 * never this object.
 */
var receiverStatus: DlnaReceiverStatus? = null
var selectedDeviceId: String? = null
/**
 * One-shot flag that the next applyReceiverStatus reads and clears. The disconnect check sets it
 * so that the STOPPED status it applies does not schedule yet another check.
 */
var suppressDisconnectVerificationOnce = false
/**
 * Devices seen by discovery or selection, unique by id. Each dlnaStartDiscovery empties it.
 */
var devices = UTSArray<DlnaDevice>()
/**
 * Counter shared by all three listener kinds, so an id names one listener across every list. It
 * restarts at 1 after dlnaDestroy.
 */
var nextListenerId: Number = 1
/**
 * Parallel to deviceFoundCallbacks: the id at index i belongs to the callback at index i, and
 * removeListener splices both at the same index. The error and receiver-event pairs below follow
 * the same rule.
 */
var deviceFoundListenerIds = UTSArray<Number>()
var deviceFoundCallbacks = UTSArray<(DlnaDevice) -> Unit>()
var errorListenerIds = UTSArray<Number>()
var errorCallbacks = UTSArray<(DlnaFail) -> Unit>()
var receiverEventListenerIds = UTSArray<Number>()
var receiverEventCallbacks = UTSArray<(DlnaReceiverEvent) -> Unit>()
/**
 * Mode stamped onto parsed statuses. It stays "poll" until an applied status reports "subscribe".
 */
var receiverMonitorMode = "poll"
/**
 * Consecutive monitor failures. The third one marks the receiver disconnected, and every applied
 * status resets the count to 0.
 */
var receiverFailureCount: Number = 0
/**
 * Time in ms of the last successful dlnaStop, 0 otherwise. STOPPED states within 5000 ms of it are
 * not treated as an end or a possible disconnect. With 0 the gap to now is far above 5000, so the
 * guard never blocks.
 */
var userInitiatedStopAt: Number = 0
/**
 * Time of the last SEEKED event. A value of 0 means there is no recent one, so the next detected
 * jump is emitted without the 1800 ms throttle.
 */
var lastSeekEventAt: Number = 0
/**
 * Generation counter for delayed disconnect checks. A check only acts if the value it captured
 * still matches, so every increment cancels the pending ones.
 */
var disconnectVerifyToken: Number = 0
/**
 * Time of the last DISCONNECTED event. For 2500 ms after it, an empty connected status is not
 * accepted as a reconnect.
 */
var lastDisconnectedAt: Number = 0
/**
 * Stores the flag before calling the bridge, so isDlnaLogEnabled reports the requested value even
 * if the bridge throws.
 */
val setDlnaLogEnabled = fun(enabled: Boolean) {
	_logEnabled = enabled;
	try {
		HansDlnaBridge.setLogEnabled(enabled)
	} catch (_: Throwable) {}
}

val isDlnaLogEnabled = fun(): Boolean {
	return _logEnabled
}

/**
 * Does not check inited, so every call reaches the bridge. If the bridge throws, inited keeps its
 * old value and the caller gets 90010006.
 */
val dlnaInit = fun(options: DlnaInitOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	try {
		HansDlnaBridge.initialize()
		inited = true
	} catch (error: Throwable) {
		failWith(fail, complete, 90010006, error.toString())
		return
	}
	successWithJSONObject(success, complete, createBooleanResult("ok", true))
}

val dlnaDestroy = fun(options: DlnaDestroyOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	// Destroying while not initialised reports success without calling the bridge.
	if (!inited) {
		successWithJSONObject(success, complete, createBooleanResult("ok", true))
		return
	}
	try {
		// State is cleared only after the bridge returns. A throw keeps all state, including
		// registered listeners, and reports 90010006.
		HansDlnaBridge.destroy()
		inited = false
		selectedDeviceId = null
		devices = UTSArray()
		nextListenerId = 1
		deviceFoundListenerIds = UTSArray()
		deviceFoundCallbacks = UTSArray()
		errorListenerIds = UTSArray()
		errorCallbacks = UTSArray()
		receiverEventListenerIds = UTSArray()
		receiverEventCallbacks = UTSArray()
		receiverStatus = null
		receiverMonitoring = false
		receiverIncludeVolume = false
		receiverMonitorMode = "poll"
		receiverFailureCount = 0
		userInitiatedStopAt = 0
		lastSeekEventAt = 0
		disconnectVerifyToken = 0
		lastDisconnectedAt = 0
		successWithJSONObject(success, complete, createBooleanResult("ok", true))
	} catch (error: Throwable) {
		failWith(fail, complete, 90010006, error.toString())
	}
}

val dlnaStartDiscovery = fun(options: DlnaStartDiscoveryOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	try {
		// Cleared first so the list holds only devices from this run.
		devices = UTSArray()
		// Defaults to 5000 ms. toInt truncates, so 2500.7 becomes 2500.
		val timeoutMs = (options.timeoutMs ?: 5000).toInt()
		// Each parsed device is stored and then announced. Malformed payloads and bridge errors
		// during discovery reach error listeners as 90010004, never the fail callback of this
		// call.
		HansDlnaBridge.startDiscovery(timeoutMs, { deviceJson ->
			val device = parseDeviceJson(deviceJson)
			if (device != null) {
				upsertDevice(device)
				emitDeviceFound(device)
			} else {
				emitError(DlnaFailImpl(90010004, "invalid device payload"))
			}
		}, { errMsg ->
			emitError(DlnaFailImpl(90010004, errMsg))
		})
		// Success is reported as soon as the start call returns, not when discovery finishes.
		successWithJSONObject(success, complete, createBooleanResult("discovering", true))
	} catch (error: Throwable) {
		failWith(fail, complete, 90010004, error.toString())
	}
}

val dlnaStopDiscovery = fun(options: DlnaStopDiscoveryOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	try {
		HansDlnaBridge.stopDiscovery()
		successWithJSONObject(success, complete, createBooleanResult("discovering", false))
	} catch (error: Throwable) {
		failWith(fail, complete, 90010004, error.toString())
	}
}

val dlnaGetDevices = fun(options: DlnaGetDevicesOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	// Answers from the list built by discovery and selection without asking the bridge.
	successWithDevices(success, complete, DlnaGetDevicesResult(devices))
}

val dlnaSelectDevice = fun(options: DlnaSelectDeviceOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	// An empty id is rejected before the bridge is asked.
	if (options.deviceId.length == 0) {
		failWith(fail, complete, 90010001, "deviceId is required")
		return
	}
	try {
		val deviceJson = HansDlnaBridge.selectDevice(options.deviceId)
		// A payload the bridge returns but that cannot be parsed is reported as device not found,
		// with code 90010001.
		val device = parseDeviceJson(deviceJson)
		if (device == null) {
			failWith(fail, complete, 90010001, "device not found")
			return
		}
		// Switching device clears the cached status, the failure count, the stop and seek stamps
		// and any pending disconnect check, so data from the old device cannot feed events for the
		// new one.
		selectedDeviceId = device.id
		receiverStatus = null
		receiverFailureCount = 0
		userInitiatedStopAt = 0
		lastSeekEventAt = 0
		cancelDisconnectVerification()
		resetReconnectConfirmation()
		lastDisconnectedAt = 0
		upsertDevice(device)
		successWithDevice(success, complete, device)
		// When monitoring is on, a fresh status is fetched right after success is reported.
		if (receiverMonitoring) {
			requestReceiverStatusInternal(false)
		}
	} catch (error: Throwable) {
		val errMsg = error.toString()
		// Matched case-insensitively: a thrown message containing "device not found" maps to
		// 90010001, and any other failure maps to 90010003.
		if (errMsg.toLowerCase().indexOf("device not found") >= 0) {
			failWith(fail, complete, 90010001, errMsg)
			return
		}
		failWith(fail, complete, 90010003, errMsg)
	}
}

val dlnaPlay = fun(options: DlnaPlayOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	// Transport commands need a selected device and fail with 90010003 and no message otherwise.
	if (selectedDeviceId == null) {
		failWith(fail, complete, 90010003)
		return
	}
	if (options.media == null) {
		failWith(fail, complete, 90010001, "media is required")
		return
	}

	// A missing url or title becomes empty, and an empty url is rejected below.
	val url = options.media?.url ?: ""
	val title = options.media?.title ?: ""

	if (url.length == 0) {
		failWith(fail, complete, 90010001, "media.url is required")
		return
	}
	val mimeType = options.media?.mimeType ?: "video/mp4"
	// On success the user-stop stamp is cleared, so a later STOPPED can count as an end, and the
	// status is refreshed if monitoring is on or a status is cached. Error text is mapped to a
	// code by resolveControlErrCode.
	HansDlnaBridge.playAsync(url, title, mimeType, {
		userInitiatedStopAt = 0
		successWithJSONObject(success, complete, createStateResult("PLAYING"))
		if (receiverMonitoring || receiverStatus != null) {
			requestReceiverStatusInternal(false)
		}
	}, { errMsg ->
		failWith(fail, complete, resolveControlErrCode(errMsg), errMsg)
	})
}

val dlnaPause = fun(options: DlnaPauseOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	if (selectedDeviceId == null) {
		failWith(fail, complete, 90010003)
		return
	}
	// Same flow as dlnaPlay. Success also clears the user-stop stamp.
	HansDlnaBridge.pauseAsync({
		userInitiatedStopAt = 0
		successWithJSONObject(success, complete, createStateResult("PAUSED_PLAYBACK"))
		if (receiverMonitoring || receiverStatus != null) {
			requestReceiverStatusInternal(false)
		}
	}, { errMsg ->
		failWith(fail, complete, resolveControlErrCode(errMsg), errMsg)
	})
}

val dlnaStop = fun(options: DlnaStopOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	if (selectedDeviceId == null) {
		failWith(fail, complete, 90010003)
		return
	}
	HansDlnaBridge.stopAsync({
		// Stamping the stop time makes shouldEmitEnded, shouldVerifyDisconnectSoon and
		// shouldTreatUnexpectedStopAsDisconnected ignore the STOPPED state this causes for 5000
		// ms.
		userInitiatedStopAt = currentTimestamp()
		successWithJSONObject(success, complete, createStateResult("STOPPED"))
		if (receiverMonitoring || receiverStatus != null) {
			requestReceiverStatusInternal(false)
		}
	}, { errMsg ->
		failWith(fail, complete, resolveControlErrCode(errMsg), errMsg)
	})
}

val dlnaSeek = fun(options: DlnaSeekOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	if (selectedDeviceId == null) {
		failWith(fail, complete, 90010003)
		return
	}
	// A missing position fails with 90010001, and the run block returns from dlnaSeek.
	val positionSec = options.positionSec ?: run {
		failWith(fail, complete, 90010001, "positionSec is required")
		return
	}

	// The self-comparison rejects NaN
	if (positionSec < 0 || !numberEquals(positionSec, positionSec)) {
		failWith(fail, complete, 90010001, "positionSec must be a non-negative number")
		return
	}

	// On success lastSeekEventAt is cleared, so the next detected jump emits SEEKED at once. The
	// result echoes the requested position, not one reported by the receiver.
	HansDlnaBridge.seekAsync(positionSec.toDouble(), {
		userInitiatedStopAt = 0
		lastSeekEventAt = 0
		successWithJSONObject(success, complete, createSeekResult(positionSec))
		if (receiverMonitoring || receiverStatus != null) {
			requestReceiverStatusInternal(false)
		}
	}, { errMsg ->
		failWith(fail, complete, resolveControlErrCode(errMsg), errMsg)
	})
}

val dlnaStartReceiverMonitor = fun(options: DlnaStartReceiverMonitorOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	if (selectedDeviceId == null) {
		failWith(fail, complete, 90010003, "device not selected")
		return
	}
	// Each start resets the failure count, the monitor mode, the seek stamp and any pending
	// disconnect check. Volume is only requested when includeVolume is true.
	receiverIncludeVolume = options.includeVolume ?: false
	receiverFailureCount = 0
	receiverMonitoring = true
	receiverMonitorMode = "poll"
	lastSeekEventAt = 0
	cancelDisconnectVerification()
	resetReconnectConfirmation()
	lastDisconnectedAt = 0
	// Defaults: 1000 ms interval, 3000 ms idle interval, no subscribe preference. toInt truncates
	// fractions.
	val intervalMs = (options.intervalMs ?: 1000).toInt()
	val idleIntervalMs = (options.idleIntervalMs ?: 3000).toInt()
	val preferSubscribe = options.preferSubscribe ?: false

	try {
		// Updates that arrive after monitoring stopped or after destroy are dropped. A malformed
		// payload counts as a failure just like a bridge error. Neither is passed to error
		// listeners.
		HansDlnaBridge.startReceiverMonitor(intervalMs, idleIntervalMs, receiverIncludeVolume, preferSubscribe, { statusJson ->
			if (!receiverMonitoring || !inited) {
				return@startReceiverMonitor
			}
			val status = parseReceiverStatusJson(statusJson)
			if (status == null) {
				handleReceiverMonitorError("invalid receiver status payload", false)
				return@startReceiverMonitor
			}
			applyReceiverStatus(status)
		}, { errMsg ->
			if (!receiverMonitoring) {
				return@startReceiverMonitor
			}
			handleReceiverMonitorError(errMsg, false)
		})
		// Reports receiverMonitorMode as it stands when the bridge call returns. It was set to
		// "poll" above and changes only as statuses are applied.
		successWithJSONObject(success, complete, createMonitorResult(true, receiverMonitorMode))
	} catch (error: Throwable) {
		// A throw turns the monitoring flag back off. includeVolume and the other resets stay as
		// set above.
		receiverMonitoring = false
		failWith(fail, complete, 90010005, error.toString())
	}
}

val dlnaStopReceiverMonitor = fun(options: DlnaStopReceiverMonitorOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	try {
		// Flags are cleared before the bridge call, so callbacks that arrive late are ignored even
		// if stopping throws. The cached status is kept, so dlnaGetReceiverStatus still answers
		// from it.
		receiverMonitoring = false
		receiverFailureCount = 0
		cancelDisconnectVerification()
		resetReconnectConfirmation()
		HansDlnaBridge.stopReceiverMonitor()
		successWithJSONObject(success, complete, createMonitorResult(false))
	} catch (error: Throwable) {
		failWith(fail, complete, 90010005, error.toString())
	}
}

val dlnaGetReceiverStatus = fun(options: DlnaGetReceiverStatusOptions) {
	val success = options.success
	val fail = options.fail
	val complete = options.complete
	if (!ensureInited(fail, complete)) {
		return
	}
	if (selectedDeviceId == null) {
		failWith(fail, complete, 90010003, "device not selected")
		return
	}
	// A cached status is returned as a copy at once. The bridge is only queried when nothing has
	// been stored yet.
	val currentStatus = receiverStatus
	if (currentStatus != null) {
		successWithReceiverStatus(success, complete, copyReceiverStatus(currentStatus))
		return
	}
	// The one-off result goes through applyReceiverStatus, so listeners get the same events as
	// from monitoring before the caller receives its copy.
	HansDlnaBridge.queryReceiverStatusAsync(receiverIncludeVolume, { statusJson ->
		val status = parseReceiverStatusJson(statusJson)
		if (status == null) {
			failWith(fail, complete, 90010005, "invalid receiver status payload")
			return@queryReceiverStatusAsync
		}
		applyReceiverStatus(status)
		successWithReceiverStatus(success, complete, copyReceiverStatus(receiverStatus!!))
	}, { errMsg ->
		failWith(fail, complete, resolveControlErrCode(errMsg), errMsg)
	})
}

/**
 * Ids that match no listener are ignored.
 */
val offDlnaListener = fun(listenerId: Number) {
	removeListener(listenerId)
}

fun currentTimestamp(): Number {
	return Date().getTime()
}

/**
 * Hands out 1, 2, 3 and so on across all listener kinds.
 */
fun allocateListenerId(): Number {
	val id = nextListenerId
	nextListenerId += 1
	return id
}

fun addDeviceFoundListener(callback: (DlnaDevice) -> Unit): Number {
	val listenerId = allocateListenerId()
	deviceFoundListenerIds.push(listenerId)
	deviceFoundCallbacks.push(callback)
	return listenerId
}

fun addErrorListener(callback: (DlnaFail) -> Unit): Number {
	val listenerId = allocateListenerId()
	errorListenerIds.push(listenerId)
	errorCallbacks.push(callback)
	return listenerId
}

fun addReceiverEventListener(callback: (DlnaReceiverEvent) -> Unit): Number {
	val listenerId = allocateListenerId()
	receiverEventListenerIds.push(listenerId)
	receiverEventCallbacks.push(callback)
	return listenerId
}

/**
 * Searches the device-found, error and receiver-event lists in that order and stops at the first
 * match. Because ids are unique, at most one pair is removed.
 */
fun removeListener(listenerId: Number) {
	var idx: Number = 0
	while (idx < deviceFoundListenerIds.length) {
		if (numberEquals(deviceFoundListenerIds.get(idx), listenerId)) {
			deviceFoundListenerIds.splice(idx, 1)
			deviceFoundCallbacks.splice(idx, 1)
			return
		}
		idx += 1
	}
	idx = 0
	while (idx < errorListenerIds.length) {
		if (numberEquals(errorListenerIds.get(idx), listenerId)) {
			errorListenerIds.splice(idx, 1)
			errorCallbacks.splice(idx, 1)
			return
		}
		idx += 1
	}
	idx = 0
	while (idx < receiverEventListenerIds.length) {
		if (numberEquals(receiverEventListenerIds.get(idx), listenerId)) {
			receiverEventListenerIds.splice(idx, 1)
			receiverEventCallbacks.splice(idx, 1)
			return
		}
		idx += 1
	}
}

/**
 * Builds one failure object and passes it to fail and then complete. Either callback may be null.
 */
fun failWith(
	failCb: ((DlnaFail) -> Unit)? = null,
	completeCb: ((Any) -> Unit)? = null,
	errCode: Number,
	errMsg: String? = null,
	data: Any? = null
) {
	val fail: DlnaFail = DlnaFailImpl(errCode, errMsg, data)
	if (failCb != null) {
		failCb(fail)
	}
	if (completeCb != null) {
		completeCb(fail)
	}
}

/**
 * Without a result, complete receives an empty JSON object.
 */
fun completeWith(completeCb: ((Any) -> Unit)? = null, res: Any = UTSJSONObject()) {
	if (completeCb != null) {
		completeCb(res)
	}
}

/**
 * success and complete receive the same object, in that order.
 */
fun successWithJSONObject(
	successCb: ((UTSJSONObject) -> Unit)? = null,
	completeCb: ((Any) -> Unit)? = null,
	res: UTSJSONObject = UTSJSONObject()
) {
	if (successCb != null) {
		successCb(res)
	}
	completeWith(completeCb, res)
}

fun successWithDevices(
	successCb: ((DlnaGetDevicesResult) -> Unit)? = null,
	completeCb: ((Any) -> Unit)? = null,
	res: DlnaGetDevicesResult
) {
	if (successCb != null) {
		successCb(res)
	}
	completeWith(completeCb, res)
}

fun successWithDevice(
	successCb: ((DlnaDevice) -> Unit)? = null,
	completeCb: ((Any) -> Unit)? = null,
	res: DlnaDevice
) {
	if (successCb != null) {
		successCb(res)
	}
	completeWith(completeCb, res)
}

fun successWithReceiverStatus(
	successCb: ((DlnaReceiverStatus) -> Unit)? = null,
	completeCb: ((Any) -> Unit)? = null,
	res: DlnaReceiverStatus
) {
	if (successCb != null) {
		successCb(res)
	}
	completeWith(completeCb, res)
}

/**
 * For example, ("ok", true) yields {"ok": true}.
 */
fun createBooleanResult(key: String, value: Boolean): UTSJSONObject {
	val res = UTSJSONObject()
	res.set(key, value)
	return res
}

fun createStateResult(state: String): UTSJSONObject {
	val res = UTSJSONObject()
	res.set("state", state)
	return res
}

fun createSeekResult(positionSec: Number): UTSJSONObject {
	val res = UTSJSONObject()
	res.set("positionSec", positionSec)
	return res
}

/**
 * The mode key is left out when mode is null, as in the stop result.
 */
fun createMonitorResult(monitoring: Boolean, mode: String? = null): UTSJSONObject {
	val res = UTSJSONObject()
	res.set("monitoring", monitoring)
	if (mode != null) {
		res.set("mode", mode)
	}
	return res
}

/**
 * Fails with 90010002 and returns false when not initialised. Callers must return on false.
 */
fun ensureInited(
	failCb: ((DlnaFail) -> Unit)? = null,
	completeCb: ((Any) -> Unit)? = null
): Boolean {
	if (!inited) {
		failWith(failCb, completeCb, 90010002)
		return false
	}
	return true
}

/**
 * Iterates over a snapshot, so a callback that adds or removes listeners does not disturb the
 * loop.
 */
fun emitDeviceFound(device: DlnaDevice) {
	for (callback in deviceFoundCallbacks.toList()) {
		callback(device)
	}
}

fun emitError(err: DlnaFailImpl) {
	for (callback in errorCallbacks.toList()) {
		callback(err)
	}
}

fun emitReceiverEvent(event: DlnaReceiverEvent) {
	for (callback in receiverEventCallbacks.toList()) {
		callback(event)
	}
}

/**
 * Replaces a device with the same id in place, keeping its position, or appends a new one.
 */
fun upsertDevice(device: DlnaDevice) {
	var existingIndex: Number = -1
	var idx: Number = 0
	while (idx < devices.length) {
		if (devices.get(idx).id == device.id) {
			existingIndex = idx
			break
		}
		idx += 1
	}
	if (existingIndex >= 0) {
		devices.set(existingIndex, device)
		return
	}
	devices.push(device)
}

/**
 * Any value outside the five known states, including null, becomes "UNKNOWN".
 */
fun sanitizeTransportState(state: String?): String {
	if (state == "STOPPED") return "STOPPED"
	if (state == "PLAYING") return "PLAYING"
	if (state == "PAUSED_PLAYBACK") return "PAUSED_PLAYBACK"
	if (state == "TRANSITIONING") return "TRANSITIONING"
	if (state == "NO_MEDIA_PRESENT") return "NO_MEDIA_PRESENT"
	return "UNKNOWN"
}

/**
 * Optional fields are copied only when set, so an absent field stays absent in the copy.
 */
fun copyReceiverStatus(status: DlnaReceiverStatus): DlnaReceiverStatus {
	val copy = DlnaReceiverStatus(
		deviceId = status.deviceId,
		connected = status.connected,
		mode = status.mode,
		transportState = status.transportState,
		updatedAt = status.updatedAt
	)
	if (status.positionSec != null) copy.positionSec = status.positionSec
	if (status.durationSec != null) copy.durationSec = status.durationSec
	if (status.volume != null) copy.volume = status.volume
	if (status.muted != null) copy.muted = status.muted
	if (status.ended != null) copy.ended = status.ended
	return copy
}

/**
 * Values from the new status win, and missing position, duration, volume and muted are filled from
 * the previous one. For example, a previous position of 42 is kept when the new status has none.
 * ended is never carried over.
 */
fun mergeReceiverStatus(prevStatus: DlnaReceiverStatus?, nextStatus: DlnaReceiverStatus): DlnaReceiverStatus {
	val merged = copyReceiverStatus(nextStatus)
	if (prevStatus != null) {
		if (merged.positionSec == null && prevStatus.positionSec != null) merged.positionSec = prevStatus.positionSec
		if (merged.durationSec == null && prevStatus.durationSec != null) merged.durationSec = prevStatus.durationSec
		if (merged.volume == null && prevStatus.volume != null) merged.volume = prevStatus.volume
		if (merged.muted == null && prevStatus.muted != null) merged.muted = prevStatus.muted
	}
	return merged
}

/**
 * Statuses are copied, so a listener that changes the event cannot alter receiverStatus. An empty
 * message is dropped.
 */
fun buildReceiverEvent(
	type: String,
	status: DlnaReceiverStatus,
	prevStatus: DlnaReceiverStatus? = null,
	message: String? = null
): DlnaReceiverEvent {
	val event = DlnaReceiverEvent(type = type, status = copyReceiverStatus(status))
	if (prevStatus != null) event.prevStatus = copyReceiverStatus(prevStatus)
	if (message != null && message.length > 0) event.message = message
	return event
}

/**
 * Changes the token so that any scheduled check sees a mismatch and does nothing.
 */
fun cancelDisconnectVerification() {
	disconnectVerifyToken += 1
}

/**
 * Reports a natural end: the previous state was PLAYING, the receiver is still connected and now
 * STOPPED or NO_MEDIA_PRESENT, no user stop happened in the last 5000 ms, and the position was
 * within 2 s of the duration.
 */
fun shouldEmitEnded(prevStatus: DlnaReceiverStatus?, nextStatus: DlnaReceiverStatus): Boolean {
	if (prevStatus == null || !nextStatus.connected) {
		return false
	}
	if (prevStatus.transportState != "PLAYING") {
		return false
	}
	if (nextStatus.transportState != "STOPPED" && nextStatus.transportState != "NO_MEDIA_PRESENT") {
		return false
	}
	if ((currentTimestamp() - userInitiatedStopAt) < 5000) {
		return false
	}
	// The status here was already merged, so null means neither status had a value. The fallback
	// mainly covers a receiver that reports 0 once it stops. The comparison reads as (value ?: 0)
	// <= 0.
	val durationSec = if (((nextStatus.durationSec == null || nextStatus.durationSec ?: 0 <= 0) && prevStatus.durationSec != null && prevStatus.durationSec!! > 0)) prevStatus.durationSec else nextStatus.durationSec
	val positionSec = if (((nextStatus.positionSec == null || nextStatus.positionSec ?: 0 <= 0) && prevStatus.positionSec != null && prevStatus.positionSec!! > 0)) prevStatus.positionSec else nextStatus.positionSec
	if (positionSec == null || durationSec == null) {
		return false
	}
	// Example: duration 120 and a reported position of 0 fall back to the previous 118.5, and
	// 118.5 + 2 = 120.5 >= 120, so the result is true. A last position of 100 gives 102 < 120, so
	// it is false.
	return durationSec > 0 && positionSec > 0 && (positionSec + 2) >= durationSec
}

/**
 * Detects a jump in position that normal playback cannot explain, while playing, paused or
 * transitioning, with both positions known.
 */
fun shouldEmitSeeked(prevStatus: DlnaReceiverStatus?, nextStatus: DlnaReceiverStatus): Boolean {
	if (prevStatus == null || !nextStatus.connected) {
		return false
	}
	if (nextStatus.transportState != "PLAYING"
		&& nextStatus.transportState != "PAUSED_PLAYBACK"
		&& nextStatus.transportState != "TRANSITIONING") {
		return false
	}
	if (prevStatus.positionSec == null || nextStatus.positionSec == null) {
		return false
	}
	if (prevStatus.transportState == "STOPPED" || prevStatus.transportState == "NO_MEDIA_PRESENT") {
		return false
	}
	// A duration of zero or less rules out a seek. A null duration is allowed.
	if (nextStatus.durationSec != null && nextStatus.durationSec ?: 0 <= 0) {
		return false
	}
	val prevPositionSec = prevStatus.positionSec!!
	val nextPositionSec = nextStatus.positionSec!!
	val positionDelta = if (nextPositionSec >= prevPositionSec) nextPositionSec - prevPositionSec else prevPositionSec - nextPositionSec
	if (positionDelta < 4) {
		return false
	}
	// If the previous state was paused, any jump of at least 4 s counts. Example for PLAYING:
	// position 10 at t=0 and position 30 at t=3000 ms give a delta of 20 and an allowance of
	// floor(3) + 2 = 5, so 20 > 5 is a seek.
	var maxExpectedDelta: Number = 1
	if (prevStatus.transportState == "PLAYING") {
		val elapsedMs = nextStatus.updatedAt - prevStatus.updatedAt
		maxExpectedDelta = if (elapsedMs > 0) Math.floor(elapsedMs / 1000) + 2 else 2
	}
	// Any backward move of 4 s or more counts as a seek, whatever time has passed.
	return nextPositionSec <= prevPositionSec || positionDelta > maxExpectedDelta
}

/**
 * Asks for a delayed re-check when an active state turns into STOPPED or NO_MEDIA_PRESENT without
 * a recent user stop and without it being an end.
 */
fun shouldVerifyDisconnectSoon(prevStatus: DlnaReceiverStatus?, nextStatus: DlnaReceiverStatus, willEmitEnded: Boolean): Boolean {
	if (prevStatus == null || willEmitEnded) {
		return false
	}
	if (!nextStatus.connected) {
		return false
	}
	if (prevStatus.transportState == "STOPPED" || prevStatus.transportState == "NO_MEDIA_PRESENT") {
		return false
	}
	if (nextStatus.transportState != "STOPPED" && nextStatus.transportState != "NO_MEDIA_PRESENT") {
		return false
	}
	return (currentTimestamp() - userInitiatedStopAt) >= 5000
}

/**
 * Decides from the re-queried status whether a stop means the receiver was lost. Missing values
 * count as 0.
 */
fun shouldTreatUnexpectedStopAsDisconnected(prevStatus: DlnaReceiverStatus, nextStatus: DlnaReceiverStatus): Boolean {
	if (!nextStatus.connected) {
		return false
	}
	if (nextStatus.transportState != "STOPPED" && nextStatus.transportState != "NO_MEDIA_PRESENT") {
		return false
	}
	if ((currentTimestamp() - userInitiatedStopAt) < 5000) {
		return false
	}
	val nextDurationSec = nextStatus.durationSec ?: 0
	val nextPositionSec = nextStatus.positionSec ?: 0
	val prevDurationSec = prevStatus.durationSec ?: 0
	val prevPositionSec = prevStatus.positionSec ?: 0
	// Example: previous position 60 and duration 120, re-query reports 0 and 0, which is treated
	// as disconnected.
	if (nextDurationSec <= 0 && nextPositionSec <= 0 && (prevDurationSec > 0 || prevPositionSec > 0)) {
		return true
	}
	// Example: a previous position of 60 and a new one of 50 give 55 < 60, which is disconnected.
	// A new position of 58 gives 63, which is not.
	return prevPositionSec > 0 && (nextPositionSec + 5) < prevPositionSec
}

/**
 * True for a connected status in an idle or unknown state that reports no duration and no
 * position. Such a status carries too little to prove the receiver is back.
 */
fun needsReconnectConfirmation(status: DlnaReceiverStatus): Boolean {
	if (!status.connected) {
		return false
	}
	if (status.transportState == "PLAYING"
		|| status.transportState == "PAUSED_PLAYBACK"
		|| status.transportState == "TRANSITIONING") {
		return false
	}
	return (status.durationSec ?: 0) <= 0 && (status.positionSec ?: 0) <= 0
}

/**
 * After 800 ms, if nothing has cancelled the check and the stored status is still a connected
 * stop, the status is queried again and compared with the status from before the stop. The outcome
 * is either DISCONNECTED or a normal apply.
 */
fun scheduleDisconnectVerification(prevStatus: DlnaReceiverStatus) {
	disconnectVerifyToken += 1
	val token = disconnectVerifyToken
	val prevStatusCopy = copyReceiverStatus(prevStatus)
	setTimeout(fun() {
		if (!numberEquals(token, disconnectVerifyToken)) {
			return
		}
		if (!receiverMonitoring || !inited || selectedDeviceId == null) {
			return
		}
		// Returns if another path has changed state since scheduling, for example monitoring
		// stopped or playback resumed.
		val currentStatus = receiverStatus ?: return
		if (!currentStatus.connected
			|| (currentStatus.transportState != "STOPPED" && currentStatus.transportState != "NO_MEDIA_PRESENT")) {
			return
		}
		HansDlnaBridge.queryReceiverStatusAsync(receiverIncludeVolume, { statusJson ->
			if (!numberEquals(token, disconnectVerifyToken)) {
				return@queryReceiverStatusAsync
			}
			val status = parseReceiverStatusJson(statusJson)
			if (status == null) {
				cancelDisconnectVerification()
				handleReceiverMonitorError("invalid receiver status payload", false)
				return@queryReceiverStatusAsync
			}
			if (shouldTreatUnexpectedStopAsDisconnected(prevStatusCopy, status)) {
				// The event's previous status is the stored one at this moment, falling back to
				// the copy captured when the check was scheduled.
				val realPrevStatus = if (receiverStatus != null) copyReceiverStatus(receiverStatus!!) else copyReceiverStatus(prevStatusCopy)
				val disconnectedStatus = buildDisconnectedStatus(status)
				receiverStatus = disconnectedStatus
				// The status is now disconnected, and handleReceiverMonitorError only emits for a
				// connected previous status, so further errors do not repeat the event.
				receiverFailureCount = 3
				resetReconnectConfirmation()
				lastDisconnectedAt = currentTimestamp()
				cancelDisconnectVerification()
				emitReceiverEvent(buildReceiverEvent("DISCONNECTED", disconnectedStatus, realPrevStatus, "receiver unreachable after unexpected stop"))
				return@queryReceiverStatusAsync
			}
			// The suppress flag stops this apply from scheduling a new check for the same stop,
			// and the cancel drops this check's token.
			suppressDisconnectVerificationOnce = true
			cancelDisconnectVerification()
			applyReceiverStatus(status)
		}, { errMsg ->
			if (!numberEquals(token, disconnectVerifyToken)) {
				return@queryReceiverStatusAsync
			}
			cancelDisconnectVerification()
			handleReceiverMonitorError(errMsg, false)
		})
	}, 800)
}

/**
 * Requires id, usn, st, location and friendlyName as strings and returns null otherwise. A field
 * of the wrong type makes the cast throw, which is caught, so the result is null. Empty optional
 * fields are left unset.
 */
fun parseDeviceJson(deviceJson: String): DlnaDevice? {
	try {
		val json = UTSJSONObject(JSON.parse(deviceJson))
		val id = (json.getAny("id") as String?)
		val usn = (json.getAny("usn") as String?)
		val st = (json.getAny("st") as String?)
		val location = (json.getAny("location") as String?)
		val friendlyName = (json.getAny("friendlyName") as String?)
		if (id == null || usn == null || st == null || location == null || friendlyName == null) {
			return null
		}
		val device = DlnaDevice(
			id = id,
			usn = usn,
			st = st,
			location = location,
			friendlyName = friendlyName
		)
		val manufacturer = (json.getAny("manufacturer") as String?)
		if (manufacturer != null && manufacturer.length > 0) {
			device.manufacturer = manufacturer
		}
		val modelName = (json.getAny("modelName") as String?)
		if (modelName != null && modelName.length > 0) {
			device.modelName = modelName
		}
		val avTransportControlURL = (json.getAny("avTransportControlURL") as String?)
		if (avTransportControlURL != null && avTransportControlURL.length > 0) {
			device.avTransportControlURL = avTransportControlURL
		}
		val renderingControlURL = (json.getAny("renderingControlURL") as String?)
		if (renderingControlURL != null && renderingControlURL.length > 0) {
			device.renderingControlURL = renderingControlURL
		}
		return device
	} catch (_: Throwable) {}
	return null
}

/**
 * Fills defaults first: connected true, the current monitor mode, ended false, and now as
 * updatedAt. A missing or empty deviceId falls back to the selected device. A value of the wrong
 * type makes the cast throw, so the result is null.
 */
fun parseReceiverStatusJson(statusJson: String): DlnaReceiverStatus? {
	try {
		val json = UTSJSONObject(JSON.parse(statusJson))
		val deviceId = (json.getAny("deviceId") as String?)
		val status = DlnaReceiverStatus(
			deviceId = ((if (deviceId == null || deviceId.length == 0) selectedDeviceId else deviceId) ?: ""),
			connected = true,
			mode = receiverMonitorMode,
			transportState = sanitizeTransportState((json.getAny("transportState") as String?)),
			ended = false,
			updatedAt = currentTimestamp()
		)
		// Without a usable id from either source, the payload is rejected.
		if (status.deviceId.length == 0) {
			return null
		}
		val connected = (json.getAny("connected") as Boolean?)
		if (connected != null) status.connected = connected
		val mode = (json.getAny("mode") as String?)
		// Other mode values are ignored and the current mode is kept.
		if (mode == "subscribe" || mode == "poll") {
			status.mode = mode
		}
		val positionSec = (json.getAny("positionSec") as Number?)
		if (positionSec != null) status.positionSec = positionSec
		val durationSec = (json.getAny("durationSec") as Number?)
		if (durationSec != null) status.durationSec = durationSec
		val volume = (json.getAny("volume") as Number?)
		if (volume != null) status.volume = volume
		val muted = (json.getAny("muted") as Boolean?)
		if (muted != null) status.muted = muted
		return status
	} catch (_: Throwable) {}
	return null
}

/**
 * Matches on lower-cased text, so "Request Timeout" maps to 90010007. Timeout is checked before
 * device not selected, and anything else maps to 90010005.
 */
fun resolveControlErrCode(errMsg: String): Number {
	val normalized = errMsg.toLowerCase()
	if (normalized.indexOf("timeout") >= 0) {
		return 90010007
	}
	if (normalized.indexOf("device not selected") >= 0) {
		return 90010003
	}
	return 90010005
}

/**
 * Central status pipeline. It merges the new status into the cached one, stores it, and emits
 * events in a fixed order: RECONNECTED, STATUS_CHANGED, SEEKED, PROGRESS, then ENDED. It may also
 * schedule a disconnect check.
 */
fun applyReceiverStatus(nextStatus: DlnaReceiverStatus) {
	val prevStatus = if (receiverStatus != null) copyReceiverStatus(receiverStatus!!) else null
	val status = mergeReceiverStatus(prevStatus, nextStatus)
	status.ended = false
	// Computed from the merged status before the stored status changes, so it compares against the
	// last stored state.
	val willEmitEnded = shouldEmitEnded(prevStatus, status)
	val skipDisconnectVerification = suppressDisconnectVerificationOnce
	suppressDisconnectVerificationOnce = false

	if (prevStatus != null && !prevStatus.connected && status.connected) {
		// Example: disconnected at t=10000 ms. At 11500 a connected STOPPED status with no
		// position or duration is not stored and emits nothing, and only the failure count and
		// mode are updated. At 13000 the same status is accepted and RECONNECTED is emitted.
		if (needsReconnectConfirmation(status) && (currentTimestamp() - lastDisconnectedAt) < 2500) {
			receiverFailureCount = 0
			receiverMonitorMode = status.mode
			return
		}
		resetReconnectConfirmation()
	} else if (!status.connected) {
		resetReconnectConfirmation()
	} else {
		resetReconnectConfirmation()
	}

	receiverStatus = status
	receiverFailureCount = 0
	receiverMonitorMode = status.mode
	// Leaving a stopped state means playback went on, so any pending disconnect check is dropped.
	if (status.transportState != "STOPPED" && status.transportState != "NO_MEDIA_PRESENT") {
		cancelDisconnectVerification()
	}
	if (prevStatus != null && !prevStatus.connected && status.connected) {
		emitReceiverEvent(buildReceiverEvent("RECONNECTED", status, prevStatus))
	}
	// Fires for the first status or when connected, transportState or mode changes. A change in
	// position alone does not fire it.
	if (prevStatus == null
		|| prevStatus.connected != status.connected
		|| prevStatus.transportState != status.transportState
		|| prevStatus.mode != status.mode) {
		emitReceiverEvent(buildReceiverEvent("STATUS_CHANGED", status, prevStatus))
	}
	if (shouldEmitSeeked(prevStatus, status)
		&& (numberEquals(lastSeekEventAt, 0) || (status.updatedAt - lastSeekEventAt) >= 1800)) {
		lastSeekEventAt = status.updatedAt
		emitReceiverEvent(buildReceiverEvent("SEEKED", status, prevStatus))
	}
	// While PLAYING, every change in position emits PROGRESS, including alongside SEEKED.
	if (prevStatus != null
		&& status.connected
		&& status.transportState == "PLAYING"
		&& status.positionSec != null
		&& (prevStatus.positionSec == null || !numberEquals(prevStatus.positionSec, status.positionSec))) {
		emitReceiverEvent(buildReceiverEvent("PROGRESS", status, prevStatus))
	}
	if (!skipDisconnectVerification && shouldVerifyDisconnectSoon(prevStatus, status, willEmitEnded)) {
		// prevStatus is non-null here because shouldVerifyDisconnectSoon returns false for null.
		scheduleDisconnectVerification(prevStatus!!)
	}
	if (willEmitEnded) {
		// The stored status is marked ended. The next applied status clears the flag again,
		// because ended is forced to false above.
		val endedStatus = copyReceiverStatus(status)
		endedStatus.ended = true
		receiverStatus = endedStatus
		resetReconnectConfirmation()
		cancelDisconnectVerification()
		emitReceiverEvent(buildReceiverEvent("ENDED", endedStatus, prevStatus))
	}
}

/**
 * Keeps the last known transport state, position, duration, volume and muted, and only sets
 * connected false with a fresh timestamp. The id prefers the selected device.
 */
fun buildDisconnectedStatus(prevStatus: DlnaReceiverStatus?): DlnaReceiverStatus {
	val status = DlnaReceiverStatus(
		deviceId = (selectedDeviceId ?: (if (prevStatus != null) prevStatus.deviceId else "")),
		connected = false,
		mode = receiverMonitorMode,
		transportState = (if (prevStatus != null) prevStatus.transportState else "UNKNOWN"),
		ended = false,
		updatedAt = currentTimestamp()
	)
	if (prevStatus != null) {
		if (prevStatus.positionSec != null) status.positionSec = prevStatus.positionSec
		if (prevStatus.durationSec != null) status.durationSec = prevStatus.durationSec
		if (prevStatus.volume != null) status.volume = prevStatus.volume
		if (prevStatus.muted != null) status.muted = prevStatus.muted
	}
	return status
}

/**
 * Counts the failure and emits DISCONNECTED on the third consecutive one, only if there was no
 * status or the status was still connected. A fourth or later failure therefore does not repeat
 * the event. Errors are passed to error listeners only on request.
 */
fun handleReceiverMonitorError(errText: String, emitPluginErrorEvent: Boolean = false) {
	if (!inited || selectedDeviceId == null) {
		return
	}
	if (emitPluginErrorEvent) {
		emitError(DlnaFailImpl(resolveControlErrCode(errText), errText))
	}
	receiverFailureCount += 1
	if (receiverFailureCount >= 3) {
		val prevStatus = if (receiverStatus != null) copyReceiverStatus(receiverStatus!!) else null
		if (prevStatus == null || prevStatus.connected) {
			val status = buildDisconnectedStatus(prevStatus)
			receiverStatus = status
			resetReconnectConfirmation()
			lastDisconnectedAt = currentTimestamp()
			emitReceiverEvent(buildReceiverEvent("DISCONNECTED", status, prevStatus, errText))
		}
	}
}

/**
 * One-off query used after selection and control commands. Results and errors go through the same
 * paths as monitoring updates.
 */
fun requestReceiverStatusInternal(emitPluginErrorEvent: Boolean = false) {
	if (!inited || selectedDeviceId == null) {
		return
	}
	HansDlnaBridge.queryReceiverStatusAsync(receiverIncludeVolume, { statusJson ->
		if (!inited) {
			return@queryReceiverStatusAsync
		}
		val status = parseReceiverStatusJson(statusJson)
		if (status == null) {
			handleReceiverMonitorError("invalid receiver status payload", emitPluginErrorEvent)
			return@queryReceiverStatusAsync
		}
		applyReceiverStatus(status)
	}, { errMsg ->
		handleReceiverMonitorError(errMsg, emitPluginErrorEvent)
	})
}

/**
 * The returned id is what offDlnaListener takes.
 */
fun onDlnaDeviceFound(callback: (DlnaDevice) -> Unit): Number {
	return addDeviceFoundListener(callback)
}

fun onDlnaError(callback: (DlnaFail) -> Unit): Number {
	return addErrorListener(callback)
}

fun onDlnaReceiverEvent(callback: (DlnaReceiverEvent) -> Unit): Number {
	return addReceiverEventListener(callback)
}

/** JS Interface **/



@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("setDlnaLogEnabledByJs")
fun setDlnaLogEnabledByJs(enabled: Boolean): Unit {
	setDlnaLogEnabled(enabled)
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("isDlnaLogEnabledByJs")
fun isDlnaLogEnabledByJs(): Boolean {
	return isDlnaLogEnabled()
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaInitByJs")
fun dlnaInitByJs(options: DlnaInitOptionsJSONObject): Unit {
	// The JSON object's optional callbacks are wrapped in non-null functions, so a missing
	// callback is skipped at call time. The other *ByJs option adapters follow the same pattern.
	dlnaInit(DlnaInitOptions(fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaDestroyByJs")
fun dlnaDestroyByJs(options: DlnaDestroyOptionsJSONObject): Unit {
	dlnaDestroy(DlnaDestroyOptions(fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaStartDiscoveryByJs")
fun dlnaStartDiscoveryByJs(options: DlnaStartDiscoveryOptionsJSONObject): Unit {
	dlnaStartDiscovery(DlnaStartDiscoveryOptions(options.timeoutMs, fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaStopDiscoveryByJs")
fun dlnaStopDiscoveryByJs(options: DlnaStopDiscoveryOptionsJSONObject): Unit {
	dlnaStopDiscovery(DlnaStopDiscoveryOptions(fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaGetDevicesByJs")
fun dlnaGetDevicesByJs(options: DlnaGetDevicesOptionsJSONObject): Unit {
	dlnaGetDevices(DlnaGetDevicesOptions(fun(result: DlnaGetDevicesResult){
		options.success?.invoke(result)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaSelectDeviceByJs")
fun dlnaSelectDeviceByJs(options: DlnaSelectDeviceOptionsJSONObject): Unit {
	dlnaSelectDevice(DlnaSelectDeviceOptions(options.deviceId, fun(device: DlnaDevice){
		options.success?.invoke(device)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaPlayByJs")
fun dlnaPlayByJs(options: DlnaPlayOptionsJSONObject): Unit {
	dlnaPlay(DlnaPlayOptions(options.media, fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaPauseByJs")
fun dlnaPauseByJs(options: DlnaPauseOptionsJSONObject): Unit {
	dlnaPause(DlnaPauseOptions(fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaStopByJs")
fun dlnaStopByJs(options: DlnaStopOptionsJSONObject): Unit {
	dlnaStop(DlnaStopOptions(fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaSeekByJs")
fun dlnaSeekByJs(options: DlnaSeekOptionsJSONObject): Unit {
	dlnaSeek(DlnaSeekOptions(options.positionSec, fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaStartReceiverMonitorByJs")
fun dlnaStartReceiverMonitorByJs(options: DlnaStartReceiverMonitorOptionsJSONObject): Unit {
	dlnaStartReceiverMonitor(DlnaStartReceiverMonitorOptions(options.intervalMs, options.idleIntervalMs, options.includeVolume, options.preferSubscribe, fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaStopReceiverMonitorByJs")
fun dlnaStopReceiverMonitorByJs(options: DlnaStopReceiverMonitorOptionsJSONObject): Unit {
	dlnaStopReceiverMonitor(DlnaStopReceiverMonitorOptions(fun(res: UTSJSONObject){
		options.success?.invoke(res)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("dlnaGetReceiverStatusByJs")
fun dlnaGetReceiverStatusByJs(options: DlnaGetReceiverStatusOptionsJSONObject): Unit {
	dlnaGetReceiverStatus(DlnaGetReceiverStatusOptions(fun(status: DlnaReceiverStatus){
		options.success?.invoke(status)
	}, fun(err: DlnaFail){
		options.fail?.invoke(err)
	}, fun(res: Any){
		options.complete?.invoke(res)
	}))
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("onDlnaDeviceFoundByJs")
fun onDlnaDeviceFoundByJs(callback: UTSCallback): Number {
	val cb = fun (device: DlnaDevice) {
		callback.invoke(device)
	};
	// The wrapper is stored on the callback the first time and reused afterwards, so the same JS
	// callback always registers the same function object. Each registration still gets a new id.
	if (callback.fnJS == null) {
		callback.fnJS = cb
	}
	return onDlnaDeviceFound(callback.fnJS as (device: DlnaDevice) -> Unit)
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("onDlnaErrorByJs")
fun onDlnaErrorByJs(callback: UTSCallback): Number {
	val cb = fun (err: DlnaFail) {
		callback.invoke(err)
	};
	if (callback.fnJS == null) {
		callback.fnJS = cb
	}
	return onDlnaError(callback.fnJS as (err: DlnaFail) -> Unit)
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("onDlnaReceiverEventByJs")
fun onDlnaReceiverEventByJs(callback: UTSCallback): Number {
	val cb = fun (event: DlnaReceiverEvent) {
		callback.invoke(event)
	};
	if (callback.fnJS == null) {
		callback.fnJS = cb
	}
	return onDlnaReceiverEvent(callback.fnJS as (event: DlnaReceiverEvent) -> Unit)
}

@Suppress("INAPPLICABLE_JVM_NAME")
@JvmName("offDlnaListenerByJs")
fun offDlnaListenerByJs(listenerId: Number): Unit {
	offDlnaListener(listenerId)
}

// Reconnect confirmation keeps no state of its own, so there is nothing to reset
fun resetReconnectConfirmation() {}
