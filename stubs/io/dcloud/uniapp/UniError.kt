// Stand-in for the host runtime's error types (served by no registry): the error a UTS API hands to
// its fail and complete callbacks.
package io.dcloud.uniapp

interface IUniError {
	var errSubject: String
	var errCode: Number
	var errMsg: String
}

open class UniError : IUniError {
	override var errSubject: String = ""
	override var errCode: Number = 0
	override var errMsg: String = ""
}
