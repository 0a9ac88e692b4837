// Stand-in for the ATADevices library's ATADiskMode: the modes a disk works in.
package ATADevices.Enums;

public enum ATADiskMode {
	Standard,
	DiskToDiskCopy
}
