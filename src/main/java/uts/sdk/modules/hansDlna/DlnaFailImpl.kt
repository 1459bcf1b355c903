package uts.sdk.modules.hansDlna

/**
 * Concrete failure object handed to fail callbacks.
 */
open class DlnaFailImpl : io.dcloud.uniapp.UniError, uts.sdk.modules.hansDlna.DlnaFail {
    override lateinit var errCode: Number

    constructor(errCode: Number, errMsg: String? = null, data: Any? = null) : super() {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        var finalErrMsg: String? = errMsg
        if (finalErrMsg == null) {
            // With no explicit message, the code is looked up in DlnaErrors; an unknown code gives
            // an empty message rather than null.
            finalErrMsg = DlnaErrors[errCode] ?: ""
        }
        this.errMsg = finalErrMsg
        
        // data is only assigned when given, so the base class default is kept otherwise.
        if (data != null) {
            this.data = data
        }
    }
}
