/*
 * Exposes the BinaryDataFormatter that a quick command serializer uses.
 */
package Communication;

public interface IQuickCommandSerializer {
    BinaryDataFormatter Formatter();
}
