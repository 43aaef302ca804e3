/*
 * Declares an empty package-private class with no fields or methods.
 */
package nl.solnoria.model;

class Marker {
}
