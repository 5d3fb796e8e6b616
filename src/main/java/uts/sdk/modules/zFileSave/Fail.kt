/*
 * Error type passed to fail callbacks, carrying a numeric errCode listed in myAPIErrors.
 */
package uts.sdk.modules.zFileSave

import io.dcloud.uniapp.IUniError

interface Fail : IUniError {

	override var errCode: Number

}
