/*
 * Holds one string key with its string value, both final.
 */
package nl.solnoria.internal.manager;

class KeyValue {
    final String key;
    final String value;

    KeyValue(final String key, final String value) {
        this.key = key;
        this.value = value;
    }
}
