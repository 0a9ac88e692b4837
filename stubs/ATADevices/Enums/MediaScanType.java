// Stand-in for the ATADevices library's MediaScanType: the order a media scan verifies in.
package ATADevices.Enums;

public enum MediaScanType {
	Linear,
	Backward,
	Fast
}
