// Stand-in for the Common library's SCSIResult: the outcome of a read or write. The order goes on the wire.
package Common.Enums;

public enum SCSIResult {
	scsiOk,
	scsiError,
	scsiTimeout,
	scsiAborted,
	scsiLinuxDeviceDisabled,
	sourcePowerOff,
	targetPowerOff,
	Postponed
}
