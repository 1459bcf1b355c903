/*
 * JSON-object seek request, where reading position before assigning it throws.
 */
package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.UTSJSONObject

open class SeekOptionsJSONObject : UTSJSONObject() {
    lateinit var position: Number
}
