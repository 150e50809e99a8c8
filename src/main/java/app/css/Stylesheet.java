/*
 * Splits stylesheet text into rules and resolves the declarations that apply to a queried
 * selector. rulesMatching filters the rules, sortedRulesFor orders them by specificity, and
 * declarationsFor layers their declarations so that later rules overwrite earlier ones.
 */
package app.css;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Stylesheet {
    public List<Rule> rules = new ArrayList<>();

    public Stylesheet(String input) {
        // Splitting on '}' leaves each rule without its closing brace, as Rule.parse expects;
        // blank pieces are skipped.
        String[] contents = input.split("\\}");

        for(String text:contents){
            if(!text.trim().isEmpty()){
                Rule rule = Rule.parse(text);
                if(rule!=null)this.rules.add(rule);
            }
        }
    }

    public List<Rule> sortedRulesFor(String input){
        List<Rule> matched = rulesMatching(input);

        // Ascending order puts the most specific rule last; Collections.sort is stable, so ties
        // keep stylesheet order.
        Collections.sort(matched, new Comparator<Rule>() {
            @Override
            public int compare(Rule o1, Rule o2) {
                return o1.specificity(input)-o2.specificity(input);
            }
        });

        return matched;
    }

    public Map<String,String> declarationsFor(String input){
        Map<String, String> declarations = new HashMap<>();
        List<Rule> rules = sortedRulesFor(input);

        for(Rule rule:rules){
            for(Declaration d:rule.declarations){
                // A repeated property is overwritten, so the last rule in sorted order wins.
                declarations.put(d.property,d.value);
            }
        }

        return declarations;
    }

    public List<Rule> rulesMatching(String input){
        List<Rule> matched = new ArrayList<>();
        for(Rule rule:this.rules){
            if(rule.matches(input)){
                matched.add(rule);
            }
        }
        return matched;
    }

    @Override
    public String toString() {
        String output = "stylesheet: \n";

        for(Rule rule:this.rules){
            output+=rule.toString()+"\n";
        }

        return output;
    }
}
