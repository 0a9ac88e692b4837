// Stand-in for the ATADevices library's IDERegister: the task-file registers, by offset (read name / write name).
package ATADevices.Enums;

public enum IDERegister {
	Data,
	ErrorFeatures,
	SectorCount,
	LBALow,
	LBAMid,
	LBAHigh,
	Device,
	StatusCommand,
	AltStatusControl
}
