/*
 * Holds one selector's text, whitespace-collapsed by Rule.parse.
 */
package app.css;

class Selector {
    public String text;

    public Selector() {}
}
