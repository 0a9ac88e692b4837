// Stand-in for the ATADevices library's ATAIdentifyStatus: the outcome of an identify.
package ATADevices.Enums;

public enum ATAIdentifyStatus {
	idsDiskDetected,
	idsCDROMDetected,
	idsTimeoutOrAbort,
	idsNotDetected
}
