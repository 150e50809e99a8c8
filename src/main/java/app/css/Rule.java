/*
 * Parses one CSS rule block into selectors and declarations, then answers whether a queried
 * selector matches it and how specific that match is. Both matches and specificity go through
 * matchesSelector, which compares the tag and classes that SelectorParts.parse yields for each
 * side. specificity then counts the classes the two sides share.
 */
package app.css;

import java.util.ArrayList;
import java.util.List;

class Rule{
    public List<Selector> selectors = new ArrayList<>();
    public List<Declaration> declarations = new ArrayList<>();

    public Rule() {
    }

    public static Rule parse(String input){
        String content = input.replaceAll("/\\*+[^*]*\\*+(?:[^/*][^*]*\\*+)*/","").trim();

        String[] selectors_declarations = content.split("\\{");

        // Only text with exactly one '{' forms a rule; no brace, or more than one, gives null,
        // which Stylesheet drops.
        if(selectors_declarations.length==2){
            Rule rule = new Rule();

            // Each comma-separated selector has its whitespace runs collapsed to one space; empty
            // ones, as from a trailing comma, are dropped.
            String[] selectors = selectors_declarations[0].split(",");
            for(String selectorText : selectors){
                String text = selectorText.replaceAll("\\s+"," ").trim();
                if(!text.isEmpty()){
                    Selector s = new Selector();
                    s.text = text;
                    rule.selectors.add(s);
                }

            }

            // The last declaration may lack its semicolon. Empty pieces between semicolons, and
            // pieces without a colon, are skipped.
            String[] declarations = selectors_declarations[1].split(";");
            for(String declarationText : declarations){
                String text = declarationText.replaceAll("\\s+"," ").trim();
                if(text.contains(":")){
                    Declaration d = new Declaration(text);
                    rule.declarations.add(d);
                }
            }

            return rule;
        }

        return null;
    }

    public Boolean matches(String selectorText){
        for(Selector selector:this.selectors){
            if(this.matchesSelector(selector.text,selectorText)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the largest number of classes a matching selector shares with the query, or 0 when
     * none match; e.g. rule classes {a} and {a,b} against query classes {a,b,c} give 2.
     */
    public int specificity(String selectorText){
        int spec = 0;
        for(Selector selector:this.selectors){
            if(this.matchesSelector(selector.text,selectorText)){
                SelectorParts selectorInfo = SelectorParts.parse(selectorText);
                SelectorParts r = SelectorParts.parse(selector.text);

                selectorInfo.classes.retainAll(r.classes);

                int current = selectorInfo.classes.size();
                if(current>spec)spec = current;
            }
        }
        return spec;
    }

    /**
     * The rule's tag must equal the input's, or be empty or '*', and every rule class must be in
     * the input; a rule with tag div and no classes matches any input with tag div.
     */
    public Boolean matchesSelector(String selector,String selectorText){

        Boolean match = false;

        SelectorParts rule = SelectorParts.parse(selector);
        SelectorParts input = SelectorParts.parse(selectorText);

        if(rule.tag.equals(input.tag)){
            match = true;
        }else if(rule.tag.isEmpty()){
            match = true;
        }else if(rule.tag.equals("*")){
            match = true;
        }else return false;

        for(String clazz : rule.classes){
            if(input.classes.contains(clazz)){
                match = true;
            }else return false;
        }

        return match;
    }

    @Override
    public String toString() {
        String output = "";

        for(Selector selector:this.selectors)
            output+=selector.text+", ";

        output+="{";
        for (Declaration declaration:this.declarations)
            output+=declaration.toString()+"; ";

        return output+"}";
    }
}
