// Stand-in for the ATADevices library's ReadingState: the state of a read into the cache.
package ATADevices.Enums;

public enum ReadingState {
	IsReading,
	Finished,
	SourcePoweredOff,
	TargetPoweredOff
}
