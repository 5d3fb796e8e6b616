/*
 * Builds a Fail error with subject "z-file-save" and an errMsg looked up from myAPIErrors by code,
 * or an empty string for an unknown code.
 */
package uts.sdk.modules.zFileSave

import io.dcloud.uniapp.UniError

open class FailImpl(errCode: Number) : UniError(), Fail {

	init {
		this.errSubject = uniErrorSubject
		this.errCode = errCode
		val myerrMsg = myAPIErrors.get(errCode)
		if (myerrMsg != null) {
			this.errMsg = myerrMsg
		} else {
			this.errMsg = ""
		}
	}

}
