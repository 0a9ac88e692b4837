// Stand-in for the Common library's CopyBufferWithoutResultComparer: compares a read block with a buffer that carries no result.
package Common;

public class CopyBufferWithoutResultComparer extends CopyBufferComparer {
}
