/*
 * Callbacks for a device search; each may be null, and startSearchByJs always passes non-null
 * wrappers.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.UTSObject

open class StartSearchOptions(
    var onDeviceFound: ((device: DlnaDevice) -> Unit)? = null,
    var onStop: (() -> Unit)? = null,
    var onError: ((err: String) -> Unit)? = null
) : UTSObject()
