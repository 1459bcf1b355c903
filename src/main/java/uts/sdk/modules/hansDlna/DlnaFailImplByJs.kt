/*
 * Subclass of DlnaFailImpl that adds nothing, so an omitted errMsg still comes from DlnaErrors.
 */
package uts.sdk.modules.hansDlna

open class DlnaFailImplByJs : uts.sdk.modules.hansDlna.DlnaFailImpl {
  constructor(errCode: Number, errMsg: String? = null, data: Any? = null) : super(errCode, errMsg, data) {}
}
