/*
 * Error type the typed fail callbacks receive, with a mutable numeric errCode.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uniapp.IUniError

interface DlnaFail : IUniError {
    override var errCode: Number
}
