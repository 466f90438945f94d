/*
 * Supplies IQuickCommandSerializer instances through its single Create method.
 */
package Communication;

public interface IQuickCommandSerializerFactory {

    IQuickCommandSerializer Create();

}
