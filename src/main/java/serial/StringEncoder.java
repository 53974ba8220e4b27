/*
 * Encodes a value to a string with a given Serializer; getNode supplies the module.
 */
package serial;

public interface StringEncoder extends NodeProvider {

    String encodeToString(Serializer serializer, Object value);
}
