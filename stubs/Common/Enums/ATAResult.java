// Stand-in for the Common library's ATAResult: the outcome of an ATA command.
package Common.Enums;

public enum ATAResult {
	ataOk,
	ataERR,
	ataRDYTimeout,
	ataHangUp,
	ataUserAborted
}
