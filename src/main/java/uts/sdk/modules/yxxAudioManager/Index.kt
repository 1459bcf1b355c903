/*
 * Sends playback commands from the script layer to an Android service and reads its playback state
 * back as typed snapshots. Each command builds an explicit Intent that names the service class by
 * string and carries an action, attaches its options as extras with defaults filled in, and starts
 * the service. Reads and listener registration call AudioService's static methods directly and
 * parse the JSON they return into PlaybackStateSnapshot. Registering a listener returns a numeric
 * id, which offPlaybackListener takes to remove it. The ByJs functions copy JSON option objects
 * into typed options and delegate to the functions above them.
 */
package uts.sdk.modules.yxxAudioManager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Intents name the service by this string rather than by a class reference, so it has to match the
 * service's fully qualified name as declared in the manifest.
 */
val SERVICE_CLASS_NAME = "uts.sdk.modules.yxxAudioManager.AudioService"

/**
 * Action values set on each intent; apart from the extras, this value is the only thing that
 * separates one command from another.
 */
val ACTION_SET_QUEUE = "yxx.audio.manager.action.SET_QUEUE"
val ACTION_SKIP_TO_INDEX = "yxx.audio.manager.action.SKIP_TO_INDEX"
val ACTION_PLAY = "yxx.audio.manager.action.PLAY"
val ACTION_PAUSE = "yxx.audio.manager.action.PAUSE"
val ACTION_STOP = "yxx.audio.manager.action.STOP"
val ACTION_NEXT = "yxx.audio.manager.action.NEXT"
val ACTION_PREV = "yxx.audio.manager.action.PREV"
val ACTION_SEEK = "yxx.audio.manager.action.SEEK"
val ACTION_START_SLEEP_TIMER = "yxx.audio.manager.action.START_SLEEP_TIMER"
val ACTION_CANCEL_SLEEP_TIMER = "yxx.audio.manager.action.CANCEL_SLEEP_TIMER"
val ACTION_SET_LOOP_MODE = "yxx.audio.manager.action.SET_LOOP_MODE"

/**
 * The result is cast straight to Context and used for both building and dispatching intents.
 */
fun getAppContext(): Context {
    return UTSAndroid.getAppContext() as Context
}

fun getServiceIntent(action: String): Intent? {
    val context = getAppContext()
    if (context == null) {
        return null
    }
    // setClassName with a Context fills in the app's own package, which makes this an explicit
    // intent to one service.
    val intent = Intent()
    intent.setClassName(context, SERVICE_CLASS_NAME)
    intent.setAction(action)
    return intent
}

fun dispatchToService(intent: Intent?) {
    val context = getAppContext()
    if (context == null || intent == null) {
        return
    }
    // A failure to start the service, such as a refused foreground start, reaches the caller.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From Android 8.0, a service started this way must call startForeground soon after
        // starting, or the system raises an error against the app.
        context.startForegroundService(intent)
    } else {
        context.startService(intent)
    }
}

/**
 * Extras that are omitted fall back to defaults: looping on, start index 0, start position 0.0 and
 * autoplay on. For example, options that give only sid, signature, mode and tracks still send all
 * eight extras.
 */
val setQueue = fun(options: SetQueueOptions) {
    val intent = getServiceIntent(ACTION_SET_QUEUE)
    if (intent != null) {
        intent.putExtra("sid", options.sid)
        intent.putExtra("queueSignature", options.queueSignature)
        intent.putExtra("listenMode", options.listenMode)
        intent.putExtra("isLooping", options.isLooping ?: true)
        // The whole track list goes in one JSON string extra instead of structured extras, so the
        // receiver must parse it back.
        intent.putExtra("tracks", JSON.stringify(options.tracks))
        intent.putExtra("startIndex", options.startIndex ?: 0)
        intent.putExtra("startPosition", options.startPosition ?: 0.0)
        intent.putExtra("autoPlay", options.autoPlay ?: true)
    }
    dispatchToService(intent)
}

/**
 * Position defaults to 0.0 and autoplay to true. An index alone therefore starts that track from
 * its beginning and plays it.
 */
val skipToIndex = fun(options: SkipToIndexOptions) {
    val intent = getServiceIntent(ACTION_SKIP_TO_INDEX)
    if (intent != null) {
        intent.putExtra("index", options.index)
        intent.putExtra("position", options.position ?: 0.0)
        intent.putExtra("autoPlay", options.autoPlay ?: true)
    }
    dispatchToService(intent)
}

/**
 * Commands without options send only the action and no extras.
 */
val play = fun() {
    dispatchToService(getServiceIntent(ACTION_PLAY))
}

val pause = fun() {
    dispatchToService(getServiceIntent(ACTION_PAUSE))
}

/**
 * When clearQueue is not given, false is sent.
 */
val stop = fun(options: StopOptions) {
    val intent = getServiceIntent(ACTION_STOP)
    if (intent != null) {
        intent.putExtra("clearQueue", options.clearQueue ?: false)
    }
    dispatchToService(intent)
}

val next = fun() {
    dispatchToService(getServiceIntent(ACTION_NEXT))
}

val prev = fun() {
    dispatchToService(getServiceIntent(ACTION_PREV))
}

/**
 * Position is required, so it is passed through with no default.
 */
val seek = fun(options: SeekOptions) {
    val intent = getServiceIntent(ACTION_SEEK)
    if (intent != null) {
        intent.putExtra("position", options.position)
    }
    dispatchToService(intent)
}

val startSleepTimer = fun(options: StartSleepTimerOptions) {
    val intent = getServiceIntent(ACTION_START_SLEEP_TIMER)
    if (intent != null) {
        intent.putExtra("durationMs", options.durationMs)
    }
    dispatchToService(intent)
}

/**
 * Cancelling carries no extras; only the action tells it apart from starting a timer.
 */
val cancelSleepTimer = fun() {
    dispatchToService(getServiceIntent(ACTION_CANCEL_SLEEP_TIMER));
}

val setLoopMode = fun(options: SetLoopModeOptions) {
    val intent = getServiceIntent(ACTION_SET_LOOP_MODE);
    if (intent != null) {
        intent.putExtra("isLooping", options.isLooping);
    }
    dispatchToService(intent);
}

/**
 * This is the snapshot used when no real state can be read: empty ids, mode single, looping on,
 * not playing, index -1, zero times and ids, no sleep timer, and updatedAt set to the current
 * time.
 */
fun buildEmptyPlaybackState(): PlaybackStateSnapshot {
    return PlaybackStateSnapshot(
        "", "", "single", true, false, -1,
        0, 0, 0, 0, updatedAt = Date.now(), sleepTimerActive = false, sleepTimerRemainingMs = 0
    );
}

/**
 * Strings and booleans fall back to defaults, but each number is cast with as Number. A payload
 * missing any numeric key, such as errorCode, makes that cast throw, and the callers catch it and
 * use the empty snapshot instead.
 */
fun parsePlaybackState(jsonStr: String): PlaybackStateSnapshot {
    val json = JSON.parse(jsonStr) as UTSJSONObject
    return PlaybackStateSnapshot(
        json.getString("sid") ?: "",
        json.getString("queueSignature") ?: "",
        json.getString("listenMode") ?: "single",
        json.getBoolean("isLooping") ?: true,
        json.getBoolean("isPlaying") ?: false,
        json.getNumber("index") as Number,
        json.getNumber("position") as Number,
        json.getNumber("duration") as Number,
        json.getNumber("trackCourseId") as Number,
        json.getNumber("trackCourseFileId") as Number,
        json.getString("title") ?: "",
        json.getString("artist") ?: "",
        json.getString("cover") ?: "",
        json.getNumber("updatedAt") as Number,
        json.getNumber("errorCode") as Number,
        json.getString("errorMessage") ?: "",
        json.getBoolean("sleepTimerActive") ?: false,
        json.getNumber("sleepTimerRemainingMs") as Number
    )
}

/**
 * State is read synchronously from AudioService's static accessor, not through an intent. Any
 * failure, in reading or in parsing, returns the empty snapshot.
 */
val getState = fun(): PlaybackStateSnapshot {
    try {
        return parsePlaybackState(AudioService.getStateJson())
    } catch (e: Throwable) {
        return buildEmptyPlaybackState()
    }
}

/**
 * Returns the id that AudioService hands back on registration; keep it to pass to
 * offPlaybackListener.
 */
val onPlaybackStateChanged = fun(callback: (snapshot: PlaybackStateSnapshot) -> Unit): Number {
    return AudioService.onPlaybackStateChanged(fun(stateJson: String) {
        // A malformed payload still reaches the callback, as an empty snapshot, so listeners
        // are notified on every event; a callback's own failure is not taken for one.
        val snapshot = try {
            parsePlaybackState(stateJson)
        } catch (e: Throwable) {
            buildEmptyPlaybackState()
        }
        callback(snapshot)
    })
}

/**
 * Progress events get the same wrapping as state changes: each payload is parsed, with the empty
 * snapshot as the fallback, before the callback runs.
 */
val onPlaybackProgress = fun(callback: (snapshot: PlaybackStateSnapshot) -> Unit): Number {
    return AudioService.onPlaybackProgress(fun(stateJson: String) {
        val snapshot = try {
            parsePlaybackState(stateJson)
        } catch (e: Throwable) {
            buildEmptyPlaybackState()
        }
        callback(snapshot)
    })
}

/**
 * Error events use the same wrapping, so a listener receives a full snapshot and not just the
 * error fields.
 */
val onPlaybackError = fun(callback: (snapshot: PlaybackStateSnapshot) -> Unit): Number {
    return AudioService.onPlaybackError(fun(stateJson: String) {
        val snapshot = try {
            parsePlaybackState(stateJson)
        } catch (e: Throwable) {
            buildEmptyPlaybackState()
        }
        callback(snapshot)
    })
}

/**
 * The listenerId is the number returned by one of the three registration functions.
 */
val offPlaybackListener = fun(listenerId: Number) {
    AudioService.offPlaybackListener(listenerId)
}

/**
 * The app counts as active only when the uni activity exists and is neither destroyed nor
 * finishing.
 */
val isAppActive = fun(): Boolean {
    val activity = UTSAndroid.getUniActivity() ?: return false
    if (activity.isDestroyed) {
        return false
    }
    return !activity.isFinishing
}

/**
 * Fields are passed by position, so their order must match the SetQueueOptions constructor.
 */
fun setQueueByJs(options: SetQueueOptionsJSONObject) {
    setQueue(SetQueueOptions(
        options.sid,
        options.queueSignature,
        options.listenMode,
        options.isLooping,
        options.tracks,
        options.startIndex,
        options.startPosition,
        options.autoPlay
    ))
}

fun skipToIndexByJs(options: SkipToIndexOptionsJSONObject) {
    skipToIndex(SkipToIndexOptions(
        options.index,
        options.position,
        options.autoPlay
    ))
}

fun playByJs() {
    play()
}

fun pauseByJs() {
    pause()
}

fun stopByJs(options: StopOptionsJSONObject) {
    stop(StopOptions(
        options.clearQueue
    ))
}

fun nextByJs() {
    next()
}

fun prevByJs() {
    prev()
}

fun seekByJs(options: SeekOptionsJSONObject) {
    seek(SeekOptions(
        options.position
    ))
}

fun startSleepTimerByJs(options: StartSleepTimerOptionsJSONObject) {
    startSleepTimer(StartSleepTimerOptions(
        options.durationMs
    ))
}

fun cancelSleepTimerByJs() {
    cancelSleepTimer()
}

fun setLoopModeByJs(options: SetLoopModeOptionsJSONObject) {
    setLoopMode(SetLoopModeOptions(
        options.isLooping
    ))
}

fun getStateByJs(): PlaybackStateSnapshot {
    return getState()
}

// The wrapper is stored on the callback so the same function object is reused on later calls
fun onPlaybackStateChangedByJs(callback: UTSCallback): Number {
    // Whatever fnJS already holds is cast to a snapshot consumer. A function of any other type
    // stored there would fail at this cast.
    return onPlaybackStateChanged((callback.fnJS ?: run {
        callback.fnJS = fun(snapshot: PlaybackStateSnapshot) {
            callback.invoke(snapshot)
        }
        callback.fnJS
    }) as (PlaybackStateSnapshot) -> Unit)
}

/**
 * The same reuse of fnJS applies here, so one UTSCallback shares a single wrapper across all three
 * event kinds.
 */
fun onPlaybackProgressByJs(callback: UTSCallback): Number {
    return onPlaybackProgress((callback.fnJS ?: run {
        callback.fnJS = fun(snapshot: PlaybackStateSnapshot) {
            callback.invoke(snapshot)
        }
        callback.fnJS
    }) as (PlaybackStateSnapshot) -> Unit)
}

fun onPlaybackErrorByJs(callback: UTSCallback): Number {
    return onPlaybackError((callback.fnJS ?: run {
        callback.fnJS = fun(snapshot: PlaybackStateSnapshot) {
            callback.invoke(snapshot)
        }
        callback.fnJS
    }) as (PlaybackStateSnapshot) -> Unit)
}

fun offPlaybackListenerByJs(listenerId: Number) {
    offPlaybackListener(listenerId)
}

fun isAppActiveByJs(): Boolean {
    return isAppActive()
}

/**
 * Returns the raw JSON text without parsing it. The fallback string carries the same defaults as
 * buildEmptyPlaybackState, except that updatedAt is 0 instead of the current time.
 */
fun getStateJson(): String {
    try {
        return AudioService.getStateJson()
    } catch (e: Throwable) {
        return "{\"sid\":\"\",\"queueSignature\":\"\",\"listenMode\":\"single\",\"isPlaying\":false,\"index\":-1,\"position\":0,\"duration\":0,\"trackCourseId\":0,\"trackCourseFileId\":0,\"updatedAt\":0,\"sleepTimerActive\":false,\"sleepTimerRemainingMs\":0}"
    }
}

/**
 * The script-facing version of getStateJson, for callers that want the text rather than a parsed
 * snapshot.
 */
fun getStateJsonByJs(): String {
    return getStateJson()
}
