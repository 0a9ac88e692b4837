// Stand-in for the Common library's IVarLogMessagesParser: takes lines of the system log.
package Common;

public interface IVarLogMessagesParser {

	void Parse(String stringToParse);
}
