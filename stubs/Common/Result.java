// Stand-in for the Common library's Result: success, a text and a number from a device command.
package Common;

public class Result {

	private final boolean __OK;
	private final String __Text;
	private final long __Number;

	public Result(boolean ok, String text, long number) {
		__OK = ok;
		__Text = text;
		__Number = number;
	}

	public boolean OK() {
		return __OK;
	}

	public String Text() {
		return __Text;
	}

	public long Number() {
		return __Number;
	}
}
