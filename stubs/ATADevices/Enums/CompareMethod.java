// Stand-in for the ATADevices library's CompareMethod: what a compare job compares the source with.
package ATADevices.Enums;

public enum CompareMethod {
	Device,
	Pattern,
	LBANumber
}
