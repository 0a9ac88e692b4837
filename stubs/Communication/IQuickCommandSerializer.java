// Stand-in for the Communication library's IQuickCommandSerializer: the type of a command serializer.
package Communication;

public interface IQuickCommandSerializer {
}
