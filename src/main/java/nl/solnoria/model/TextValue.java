/*
 * Wraps a string and returns it unchanged from toString. The package-private constructor limits
 * creation to this package.
 */
package nl.solnoria.model;

public class TextValue {
    private final String value;
    
    TextValue(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return value;
    }
}
