/*
 * Holds one CSS property and value, split at the first colon and trimmed; the text must contain a
 * colon.
 */
package app.css;

class Declaration{
    public String property;
    public String value;

    public Declaration(String text) {
        String[] vals = text.split("\\:",2);
        this.property = vals[0].trim();
        this.value = vals[1].trim();
    }

    @Override
    public String toString() {
        return this.property+": "+this.value;
    }
}
