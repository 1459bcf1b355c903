/*
 * Device id plus optional success and failure callbacks for one control command.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ControlOptions(
	@JsonNotNull var deviceId: String,
	var success: ((res: Any) -> Unit)? = null,
	var fail: ((err: Any) -> Unit)? = null
) : UTSObject() {
}
