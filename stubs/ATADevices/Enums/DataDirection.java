// Stand-in for the ATADevices library's DataDirection: the data phase of a raw ATA command.
package ATADevices.Enums;

public enum DataDirection {
	ddIn,
	ddOut,
	ddNone
}
