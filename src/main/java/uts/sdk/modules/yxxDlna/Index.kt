/*
 * Exposes DLNA search and playback control as top-level function values, and each one forwards its
 * options to the object returned by DlnaManager.getInstance(). The ByJs variants take the
 * script-side JSON-object options and copy the plain fields across. They wrap every nullable
 * UTSCallback in a non-null lambda that calls it only when it is set, then pass the built options
 * to the matching function value. No state is kept in this file.
 */
package uts.sdk.modules.yxxDlna

/**
 * Each function value calls DlnaManager.getInstance() again on every invocation rather than
 * caching the instance.
 */
val startSearch = fun(options: StartSearchOptions) {
    DlnaManager.getInstance().startSearch(options)
}

val stopSearch = fun() {
    DlnaManager.getInstance().stopSearch()
}

val play = fun(options: PlayOptions) {
    DlnaManager.getInstance().play(options)
}

val pause = fun(options: ControlOptions) {
    DlnaManager.getInstance().pause(options)
}

val resume = fun(options: ControlOptions) {
    DlnaManager.getInstance().resume(options)
}

val stop = fun(options: ControlOptions) {
    DlnaManager.getInstance().stop(options)
}

val seek = fun(options: SeekOptions) {
    DlnaManager.getInstance().seek(options)
}

val setVolume = fun(options: VolumeOptions) {
    DlnaManager.getInstance().setVolume(options)
}

/**
 * The wrapping lambdas capture options itself, so each callback field is read when the lambda
 * fires, not when this function runs; a callback assigned afterwards is still used.
 */
fun startSearchByJs(options: StartSearchOptionsJSONObject) {
    startSearch(StartSearchOptions(
        onDeviceFound = { device: DlnaDevice ->
            if (options.onDeviceFound != null) {
                // When onDeviceFound is null, every found device is dropped without notice.
                options.onDeviceFound!!(device)
            }
        },
        onStop = {
            if (options.onStop != null) {
                options.onStop!!()
            }
        },
        onError = { err: String ->
            if (options.onError != null) {
                options.onError!!(err)
            }
        }
    ))
}

/**
 * No callbacks are taken here; the end of the search is reported through the onStop passed to
 * startSearchByJs.
 */
fun stopSearchByJs() {
    stopSearch()
}

fun playByJs(options: PlayOptionsJSONObject) {
    // deviceId and url are lateinit in PlayOptionsJSONObject, so if either was never set this read
    // throws UninitializedPropertyAccessException before play is reached.
    play(PlayOptions(
        deviceId = options.deviceId,
        url = options.url,
        title = options.title,
        mimeType = options.mimeType,
        thumbnail = options.thumbnail,
        success = { res: Any ->
            if (options.success != null) {
                // The result object is handed to the script callback unchanged.
                options.success!!(res)
            }
        },
        fail = { err: Any ->
            if (options.fail != null) {
                options.fail!!(err)
            }
        }
    ))
}

fun pauseByJs(options: ControlOptionsJSONObject) {
    pause(ControlOptions(
        deviceId = options.deviceId,
        success = { res: Any ->
            if (options.success != null) {
                options.success!!(res)
            }
        },
        fail = { err: Any ->
            if (options.fail != null) {
                options.fail!!(err)
            }
        }
    ))
}

fun resumeByJs(options: ControlOptionsJSONObject) {
    resume(ControlOptions(
        deviceId = options.deviceId,
        success = { res: Any ->
            if (options.success != null) {
                options.success!!(res)
            }
        },
        fail = { err: Any ->
            if (options.fail != null) {
                options.fail!!(err)
            }
        }
    ))
}

fun stopByJs(options: ControlOptionsJSONObject) {
    stop(ControlOptions(
        deviceId = options.deviceId,
        success = { res: Any ->
            if (options.success != null) {
                options.success!!(res)
            }
        },
        fail = { err: Any ->
            if (options.fail != null) {
                options.fail!!(err)
            }
        }
    ))
}

fun seekByJs(options: SeekOptionsJSONObject) {
    // targetSeconds is also lateinit on the script side, so an unset value throws here.
    seek(SeekOptions(
        deviceId = options.deviceId,
        targetSeconds = options.targetSeconds,
        success = { res: Any ->
            if (options.success != null) {
                options.success!!(res)
            }
        },
        fail = { err: Any ->
            if (options.fail != null) {
                options.fail!!(err)
            }
        }
    ))
}

fun setVolumeByJs(options: VolumeOptionsJSONObject) {
    // The volume is copied as given; no range check is made in this file.
    setVolume(VolumeOptions(
        deviceId = options.deviceId,
        volume = options.volume,
        success = { res: Any ->
            if (options.success != null) {
                options.success!!(res)
            }
        },
        fail = { err: Any ->
            if (options.fail != null) {
                options.fail!!(err)
            }
        }
    ))
}
