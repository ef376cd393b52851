/*
 * Holds one named list of items keyed by item id, in insertion order. It hands the items out
 * either as stored or, for a question that asks for sorting, in a sorted order that is built once
 * and then cached. It can also check whether any item matches a given id or value. The sorted view
 * puts items the question marks as option or flag after all other items, and sorts the others by
 * their normalized text.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import de.evmevik.explicite.AppUtils;

public class Datalist {

    /**
     * Keyed by item id; LinkedHashMap keeps the order in which items were added, which is the
     * order returned for unsorted questions.
     */
    final LinkedHashMap<String, DatalistItem> items = new LinkedHashMap<>();
    int id;
    String name;
    /**
     * Built lazily by getItems on the first call with a sorted question and returned unchanged on
     * every later sorted call, whichever question is passed.
     */
    private LinkedHashMap<String, DatalistItem> sortedItems;

    @Override
    public String toString() {
        return "Datalist{" +
                "DL_ID=" + id +
                ", name='" + name + '\'' +
                ", items=" + items +
                '}';
    }

    public Map<String, DatalistItem> getItems(final QuestionDefinition question) {
        if (question == null || !question.sorted) {
            return items;
        }

        // Later calls with a sorted question reuse the cached map, even if that question has
        // different options or flags.
        if (sortedItems != null) return sortedItems;

        sortedItems = new LinkedHashMap<>();

        final ArrayList<DatalistItem> values = new ArrayList<>(items.values());

        Collections.sort(values, new Comparator<DatalistItem>() {
            @Override
            public int compare(DatalistItem dli1, DatalistItem dli2) {

                // An item counts as flagged when the question lists its id as an option or as a
                // flag.
                boolean f1 = question.hasOption(dli1.getId()) || question.hasFlag(dli1.getId());
                boolean f2 = question.hasOption(dli2.getId()) || question.hasFlag(dli2.getId());

                // When both are flagged, AppUtils decides their relative order. When only one is
                // flagged, that one goes last: f2 only gives -1, so dli1 comes first.
                if (f1 && f2) {
                    return AppUtils.getFlaggedSortOrder();
                } else if (f2) {
                    return -1;
                } else if (f1) {
                    return 1;
                } else {
                    // Neither is flagged, so items compare by normalized value text, for example
                    // "Apple" before "Banana".
                    int result = SurveyUtils.normalizeText(dli1.getValue(), true).compareTo(SurveyUtils.normalizeText(dli2.getValue(), true));
                    return result;
                }
            }
        });

        for (DatalistItem value : values) {
            sortedItems.put(value.getId(), value);
        }

        return sortedItems;

    }

    public boolean containsItemValue(String descriptor, String text) {

        // Lowercasing makes "ID" and "Name" match too; any other descriptor never matches and the
        // method returns false, as it does for an empty list.
        descriptor = descriptor.toLowerCase(Locale.US);

        for (String key : items.keySet()) {
            if ("id".equals(descriptor) && text.equals(key)) return true;
            DatalistItem item = items.get(key);
            if ("name".equals(descriptor) && text.equals(item.getValue())) return true;
        }
        return false;
    }
}
