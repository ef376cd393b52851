/*
 * Evaluates one script function, chosen by the name in countRatingValue, over the string arguments
 * in args, and reads survey data through the controller from SurveyManager. evaluate dispatches to
 * in_datalist (whether a named datalist holds a value for an item), count_rating_value (how many
 * fields under a key prefix hold a value) or get_item_sorted (score, order and filter items, then
 * pick one by position). Every result is a string, and a wrong argument count gives "0" or an
 * empty string.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppSurveyController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

class ScriptFunction {
    final ArrayList<String> args = new ArrayList<>();
    String inDatalist;
    String countRatingValue;
    /**
     * Starts as null and is passed unchanged to testCondition, together with each item's
     * condition, in get_item_sorted.
     */
    Integer getItemSorted = null;


    String evaluate() {
        if ("get_item_sorted".equals(countRatingValue)) {
            return evaluateGetItemSorted();
        } else if ("count_rating_value".equals(countRatingValue)) {
            return evaluateCountRatingValue();
        } else if ("in_datalist".equals(countRatingValue)) {
            return evaluateInDatalist();
        } else {
            SurveyUtils.logDebug("Script.calculate: unsupported Script");
            return "unsupported Script";
        }
    }

    private String evaluateInDatalist() {
        if (args.size() != 3) {
            return "0";
        }
        AppSurveyController st = SurveyManager.getInstance().getController();
        String list = args.get(0);
        String item = args.get(1);
        String value = args.get(2);

        // Only the item argument goes through processVariables; the list name and the value are
        // used literally.
        item = st.processVariables(item);

        Datalist datalist = null;
        // Keeps the last datalist whose name matches, in keySet order. If none matches, datalist
        // stays null and the result is "0".
        for (int dId : st.dataLists.keySet()) {
            if (st.dataLists.get(dId).name.equals(list)) {
                datalist = st.dataLists.get(dId);
            }
        }
        if (datalist != null && datalist.containsItemValue(value, item)) {
            return "1";
        }
        return "0";
    }


    private String evaluateCountRatingValue() {
        if (args.size() != 2) {
            return "0";
        }
        AppSurveyController st = SurveyManager.getInstance().getController();
        String prefix = args.get(0);
        String value = args.get(1);
        int ctr = 0;

        // Example: prefix "q1_" and value "3" with fields q1_a=3, q1_b=3 and q2_a=3 count 2. Both
        // tests are exact and case-sensitive.
        for (String key : st.state.fieldValues.keySet()) {
            if (key.startsWith(prefix) && st.state.fieldValues.get(key).equals(value)) {
                ctr += 1;
            }
        }
        return String.valueOf(ctr);
    }


    // arguments: index, sort order, then triples of (value, score expression, condition)
    private String evaluateGetItemSorted() {
        // Two leading arguments plus whole triples are required: sizes 2, 5 and 8 pass, while 4 or
        // 6 leave a partial triple and return an empty string.
        if (args.size() % 3 != 2) {
            return "";
        }
        int index = SurveyUtils.parseIntOrZero(args.get(0));
        String sortType = args.get(1);

        // Plain asc and desc become their rand_equal forms, so equal scores end up in shuffled
        // order instead of value order.
        if ("asc".equals(sortType)) {
            sortType = "asc_rand_equal";
        }
        if ("desc".equals(sortType)) {
            sortType = "desc_rand_equal";
        }

        // Flags are read from substrings: any type containing desc puts high scores first, and any
        // containing rand shuffles. Only the exact type "rand" also skips sorting.
        boolean descending = sortType.contains("desc");
        boolean randomizeItems = sortType.contains("rand");
        boolean preserveOrder = false;
        if ("rand".equals(sortType)) {
            randomizeItems = true;
            preserveOrder = true;
        }

        ArrayList<ScoredItem> items = new ArrayList<>();
        ExpressionEvaluator evaluator = new ExpressionEvaluator();
        evaluator.setOptimize(true);
        AppSurveyController st = SurveyManager.getInstance().getController();
        for (int i = 2; i < args.size(); i += 3) {
            ScoredItem it = new ScoredItem();
            it.value = args.get(i);
            evaluator.setExpression(args.get(i + 1));
            // The score expression is converted by toSql and run by the controller's evaluator. A
            // failed run, or text that is not a number, scores 0.
            ScriptResult result = st.evaluator.evaluate(evaluator.toSql());
            if (!result.success) {
                it.score = 0;
            } else {
                it.score = SurveyUtils.parseDoubleOrZero(result.text);
            }
            it.label = args.get(i + 2);
            items.add(it);
        }

        if (randomizeItems) {
            // Seeding from the controller's random seed makes the shuffle give the same order for
            // the same seed and the same items.
            Collections.shuffle(items, new Random(st.getRandomSeed()));
        }
        if (!preserveOrder) {
            Collections.sort(items, new ItemComparator(descending, randomizeItems));
        }

        // listIndex counts every item and is handed to the condition check; visibleIndex counts
        // only items that pass. index is 1-based over the passing items, so 0, or a number past
        // the visible count, returns an empty string.
        int listIndex = 0;
        int visibleIndex = 0;
        for (ScoredItem item : items) {
            listIndex += 1;
            if (!st.testCondition(item.label, getItemSorted, CommandType.get_item_sorted, String.valueOf(listIndex))) {
                continue;
            }
            visibleIndex += 1;
            if (visibleIndex == index) {
                // Double quotes are doubled, e.g. a"b becomes a""b.
                return item.value.replace("\"","\"\"");
            }
        }
        return "";
    }


    private class ScoredItem {
        String value;
        String label;
        double score;

        @Override
        public String toString() {
            return value + " " + label + " " + score;
        }
    }


    private class ItemComparator implements Comparator {
        private final boolean descending;
        private final boolean randomized;

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((ScoredItem) o1, (ScoredItem) o2);
        }

        ItemComparator(boolean descending, boolean randomized) {
            this.descending = descending;
            this.randomized = randomized;
        }

        public int compareItems(ScoredItem a, ScoredItem b) {
            // Example: scores 3 and 5 give -2 ascending, so a comes first, and 2 descending.
            double diff = a.score - b.score;
            if (descending) {
                diff *= -1;
            }
            if (diff == 0 && !randomized) {
                // if the items are not randomized, we break ties by sorting by value as a secondary criterion
                diff = a.value.compareTo(b.value);
            }
            // Only the sign is returned, so a score gap like 0.25 still orders the items instead
            // of truncating to 0.
            if (diff == 0) {
                return 0;
            }
            return diff > 0 ? 1 : -1;
        }
    }

}
