// Stand-in for the Common library's FillType: how a fill or erase writes its sectors. The order goes on the wire.
package Common.Enums;

public enum FillType {
	Pattern,
	NIST,
	LBANumber,
	DoD3,
	DoD7
}
