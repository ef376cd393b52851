/*
 * Holds the parsed definition of one survey question: its type, page and display settings, its
 * answers, and the texts, error messages, button labels and first dropdown entries that can be
 * given per key. Each keyed setter creates its map on first use, and the matching reader (textFor,
 * errorFor, dropdownFirstValueFor and the button text readers) returns the keyed value or else the
 * single default. Options and flags arrive as comma-separated strings and are split and trimmed
 * when set. sortedAnswerIds gives the answer display order, and resolveDatalistId turns the stored
 * data list reference into a numeric id through the shared survey controller.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppUtils;
import de.evmevik.explicite.AppSurveyController;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class QuestionDefinition
{ public final QuestionType type;
  public int page;
  public boolean inputSingleNumeric;
  boolean dropdown;
  final int questionId;
  Integer jump;
  Integer screenout;
  boolean autoforward;
  String sum;
  String minDisplayTime;
  Integer statusbarValue;
    boolean sorted;
  boolean columnRotation;
  boolean lastColumnFixed;
  String datalistDynamic;
  ArrayList<String> items;
  HashMap<Integer,Question> answerLookup;
  /**
   * Keeps insertion order, which is the order among answers of equal text and among sortedLast
   * answers when sorting.
   */
  public final LinkedHashMap<Integer,Question> answers = new LinkedHashMap<>();
  final ArrayList<Pseudotan> pages = new ArrayList<>();
  final LinkedHashMap<String,QuestionId> answerFields = new LinkedHashMap<>();
  Integer ratingRepeat = 0;
  Integer ratingDescriptionRepeat = 0;
  String ratingWidth = "";
  String showIf = "";
  String quantity = "";
  Double autoforwardTime = 0.0;
  Randomization switchAxes = Randomization.off;
  String condition = "";
  String pageText = "";
  String inputDatalist = "";
    boolean hasAnswerHints = false;
  int answerOrderCount = 0;
  AppConstants.DeviceClass displayType = AppConstants.DeviceClass.standard;
  LinkedHashMap<Integer,RatingDimension> ratings;
  private String backButtonText;
  private String nextButtonText;
  private String datalistId;
  private String dropdownFirstValue = "";
  private String error = "";
  private String questionText = "";
  private ArrayList<String>options;
  private ArrayList<Object>flags;   // Flag-Optionen für eine Frage
  private ArrayList<String>rankingValues;
  ArrayList<Assignment> sets;
  private ArrayList<JumpIf> jumpIfs;
  private HashMap<String,String>texts;
  private HashMap<String,ArrayList<String>>answerValues;  // Antwortwerte pro Schlüssel
  private HashMap<String,String>dropdownFirstValues;
  private HashMap<String,String>errorTexts;    // Fehlertext
  private HashMap<String,String> backButtonTexts;
  private HashMap<String,String> nextButtonTexts;
  private boolean resetButton = false;

  /**
   * The type string must match a QuestionType constant name exactly, or valueOf throws. The
   * ratings map is created only for rating and ratingmultiple and stays null for every other type.
   */
  QuestionDefinition(int qid, String type)
  { questionId = qid;
    this.type = QuestionType.valueOf(type);
    if (this.type == QuestionType.rating || this.type == QuestionType.ratingmultiple)
    { ratings = new LinkedHashMap<>();
    }
  } // QuestionDefinition(qid, type)

  boolean hasResetButton()
  { return resetButton;
  }

  void setResetButton(boolean s)
  { resetButton = s;
  }

  public int getId()
  { return questionId;
  }

  QuestionType getType()
  { return type;
  }

  void setDropdownFirstValue(String label)
  { dropdownFirstValue = label;
  }

  void putDropdownFirstValue(String key, String label)
  { if (dropdownFirstValues == null)
    { dropdownFirstValues = new HashMap<>();
    }
    dropdownFirstValues.put(key, label);
  } // putDropdownFirstValue(key, label)

  /**
   * A null is ignored, so error never becomes null and the equals check in toString and the
   * errorFor fallback keep a string.
   */
  void setError(String s)
  { if (s == null)
    { return;
    }
    error = s;
  } // setError(s)

  void putErrorText(String key, String text)
  { if (errorTexts == null)
    { errorTexts = new HashMap<>();
    }
    errorTexts.put(key, text);
  } // putErrorText(key, text)

  void setBackButtonText(String text)
  { backButtonText = text;
  }

  void putBackButtonText(String key, String text)
  { if (backButtonTexts == null)
    { backButtonTexts = new HashMap<>();
    }
    backButtonTexts.put(key, text);
  } // putBackButtonText(key, text)

  void putNextButtonText(String key, String text)
  { if (nextButtonTexts == null)
    { nextButtonTexts = new HashMap<>();
    }
    nextButtonTexts.put(key, text);
  }

  void setNextButtonText(String pt)
  { nextButtonText = pt;
  }

  /**
   * Each call replaces the previous list; a null leaves it as it was. For example "a, b" gives [a,
   * b], while an empty string gives a single empty option.
   */
  void setOptions(String categories)
  { // kommagetrennte Liste der Optionen
    if (categories == null)
    { return;
    }
    options = new ArrayList<>();
    for (String option : categories.split(","))
    { options.add(option.trim());
    }
  } // setOptions(categories)

  /**
   * Same splitting and trimming as setOptions, for the flag list.
   */
  void setFlags(String flgs)
  { if (flgs == null)
    { return;
    }
    flags = new ArrayList<>();
    for (String flg : flgs.split(","))
    { flags.add(flg.trim());
    }
  } // setFlags(flgs)

  void setQuestionText(String text)
  { questionText = text;
  }

  void putText(String key, String text)
  { if (texts == null)
    { texts = new HashMap<>();
    }
    texts.put(key, text);
  }

  void addSet(Assignment set)
  { if (sets == null)
    { sets = new ArrayList<>();
    }
    sets.add(set);
  }

  void addJumpIf(JumpIf jumpIf)
  { if (jumpIfs == null)
    { jumpIfs = new ArrayList<>();
    }
    jumpIfs.add(jumpIf);
  }

  void addRankingValue(String value)
  { if (rankingValues == null)
    { rankingValues = new ArrayList<>();
    }
    rankingValues.add(value);
  }

  /**
   * The text must not be null. Values are split but not trimmed here; getAnswerValue trims them on
   * read, so "1, 2" is stored as "1" and " 2".
   */
  void putAnswerValues(String key, String text)
  { if (answerValues == null)
    { answerValues = new HashMap<>();
    }
    String[] values = text.split(",");
    answerValues.put(key, new ArrayList<>(Arrays.asList(values)));
  } // putAnswerValues(key, text)

  /**
   * Optional parts are printed only when set: quantity, sum and the reference fields are checked
   * against null, the text fields against their empty default.
   */
  public String toString()
  { SafeStringBuilder r = new SafeStringBuilder();
    r.append("Q_ID: ").append(questionId);
    r.append("\n - Page: ").append(page);
    if (quantity != null)
    { r.append("\n - Quantity: ").append(quantity);
    }
    if (sum != null)
    { r.append("\n - Sum: ").append(sum);
    }
    if (!showIf.equals(""))
    { r.append("\n - ShowIF: ").append(showIf);
    }
    if (!condition.equals(""))
    { r.append("\n - Condition (if): ").append(condition);
    }
    if (!error.equals(""))
    { r.append("\n - Error: ").append(error);
    }
    if (jump != null)
    { r.append("\n - Jump: ").append(jump);
    }
    if (jumpIfs != null && jumpIfs.size() > 0)
    { r.append("\n - JumpIfs: ").append(jumpIfs);
    }
    if (sets != null && sets.size() > 0)
    { r.append("\n - Set: ").append(sets);
    }
    if (!pageText.equals(""))
    { r.append("\n - Page-Text: ").append(pageText);
    }
    if (!inputDatalist.equals(""))
    { r.append("\n - inputDatalist: ").append(inputDatalist);
    }
    if (datalistId != null)
    { r.append("\n - inputDatalistDL_ID: ").append(datalistId);
    }
    if (datalistDynamic != null)
    { r.append("\n - inputDatalistDynamic: ").append(datalistDynamic);
    }
    if (rankingValues != null)
    { r.append("\n - rankingValues: ").append(rankingValues);
    }
    if (statusbarValue != null)
    { r.append("\n - statusbarvalue: ").append(statusbarValue);
    }
    if (this.dropdown)
    { r.append("\n - isDropdown ");
    }
    r.append("\n - Fragetext: ").append(questionText);
    r.append("\n - defaultType: ").append(this.type.toString());
    if (this.type == QuestionType.rating)
    { r.append("\n - ratingValueRepeat: ").append(ratingRepeat);
      r.append("\n - ratingValueDescriptionRepeat: ").append(ratingDescriptionRepeat);
      r.append("\n - ratingWidth: ").append(ratingWidth);
    }
    r.append("\n - ").append(answers.size()).append(" Antwort(en)");
    r.append("\n");
    return r.toString();
  } // toString()

  /**
   * Returns 0 when no id is set. An id without % is parsed as a number, falling back to 0. An id
   * with % is a name reference: the controller substitutes its variables, then the id of the first
   * data list whose name equals the result is returned, or 0 when none matches.
   */
  public int resolveDatalistId()
  { if (datalistId == null)
    { return 0;
    }
    if (!datalistId.contains("%"))
    { return SurveyUtils.parseIntOrZero(datalistId);
    }
    // Es handelt sich um eine Namensreferenz, drum DL_ID berechnen
    AppSurveyController controller = SurveyManager.getInstance().getController();
    String listname = controller.processVariables(datalistId);
    for (Integer dl_id : controller.dataLists.keySet())
    { if (controller.dataLists.get(dl_id).name.equals(listname))
      { return dl_id;
      }
    }
    return 0;
  } // resolveDatalistId()

  void setDatalistId(String datalist_id)
  { datalistId = datalist_id;
  }

  /**
   * Uses the answer values of qid when that list is long enough for index; otherwise it falls back
   * to the ranking value at the same index. For a qid list of 2 entries, index 2 reads
   * rankingValues.get(2), which needs ranking values to exist.
   */
  String getAnswerValue(int index, String qid)
  { if (answerValues != null && answerValues.containsKey(qid) && answerValues.get(qid).size() > index)
    { return answerValues.get(qid).get(index).trim();
    }
    return rankingValues.get(index).trim();
  } // getAnswerValue(index, qid)

  /**
   * Returns the text for key when one is stored, else the question text. For ranking questions the
   * {value} placeholder is replaced by a marker comment in the returned text.
   */
  String textFor(String key)
  { if (texts != null && key != null && texts.containsKey(key))
    { if (type == QuestionType.ranking)
      { return texts.get(key).replace("{value}", "...<!--ranking_value-->");
      }
      return texts.get(key);
    }
    return questionText;
  } // textFor(key)

  /**
   * 0 when no ranking value was ever added, since the list is created lazily.
   */
  Integer getRankingCount()
  { if (rankingValues == null)
    { return 0;
    }
    return rankingValues.size();
  } // getRankingCount()

  /**
   * When sorted, the result is a new list built from every answer of this question, so page is not
   * used; otherwise the preset order of the given page is returned, and page must be a valid index
   * into pages.
   */
  ArrayList<Integer> sortedAnswerIds(int page, String lang)
  { // Liefert die Antwort-IDs in Anzeigereihenfolge
    if (sorted)
    { // alphabetisch sortieren, markierte Antworten ans Ende
      // The comparator never returns 0, so answers with equal text are never merged. New keys are
      // placed after existing equal ones, which keeps the order of answers among ties and among
      // answers sorted last. The map is read back only through keySet.
      TreeMap<Integer,Question> sorter = new TreeMap<>(new Comparator()
      { @Override
        public int compare(Object t, Object t1)
        { return compareAnswers((Integer)t, (Integer)t1);
        } // compare(t, t1)
        // Answers marked sortedLast always sort after the others. The rest are ordered by
        // normalized text using the collation of lang.
        public int compareAnswers(Integer a1, Integer a2)
        { if (answers.get(a1).sortedLast && answers.get(a2).sortedLast)
          { return 1;
          }
          if (answers.get(a1).sortedLast)
          { return 1;
          }
          if (answers.get(a2).sortedLast)
          { return -1;
          }
          String v1 = SurveyUtils.normalizeText(answers.get(a1).getTextForKey(lang), true);
          String v2 = SurveyUtils.normalizeText(answers.get(a2).getTextForKey(lang), true);
          Collator colator = Collator.getInstance(AppUtils.parseLocale(lang));
          int diff = colator.compare(v1, v2);
          if (diff == 0)
          { return 1;
          }
          return diff;
        } // compareAnswers(a1, a2)
      });
      sorter.putAll(answers);
      return new ArrayList<>(sorter.keySet());
    }
    // vorsortierte Antwort-IDs der Seite
    return pages.get(page).values;
  } // sortedAnswerIds(page, lang)

  /**
   * A keyed label overrides the default label, which starts as an empty string.
   */
  String dropdownFirstValueFor(String key)
  { if (dropdownFirstValues != null && dropdownFirstValues.containsKey(key))
    { return dropdownFirstValues.get(key);
    }
    return dropdownFirstValue;
  } // dropdownFirstValueFor(key)

  String errorFor(String key)
  { if (errorTexts != null && errorTexts.containsKey(key))
    { return errorTexts.get(key);
    }
    return error;
  } // errorFor(key)

  /**
   * jumpIfs stays null until addJumpIf is called, so callers need index below getJumpIfCount.
   */
  JumpIf getJumpIf(int index)
  { return jumpIfs.get(index);
  }

  /**
   * Matches whole trimmed options exactly; a question without options has none.
   */
  boolean hasOption(String filter)
  { if (options == null)
    { return false;
    }
    if (options.contains(filter))
    { return true;
    }
    return false;
  } // hasOption(filter)

  boolean hasFlag(String flag)
  { if (flags == null)
    { return false;
    }
    if (flags.contains(flag))
    { return true;
    }
    return false;
  } // hasFlag(flag)

  boolean hasOptions()
  { return options != null;
  }

  int getJumpIfCount()
  { if (jumpIfs == null)
    { return 0;
    }
    return jumpIfs.size();
  } // getJumpIfCount()

  /**
   * The default back text has no initial value, so it is null unless setBackButtonText was called;
   * the same holds for the next text.
   */
  String backButtonTextFor(String key)
  { if (backButtonTexts != null && backButtonTexts.containsKey(key))
    { return backButtonTexts.get(key);
    }
    return backButtonText;
  } // backButtonTextFor(key)

  String nextButtonTextFor(String key)
  { if (nextButtonTexts != null && nextButtonTexts.containsKey(key))
    { return nextButtonTexts.get(key);
    }
    return nextButtonText;
  } // nextButtonTextFor(key)

  public synchronized String getDatalistDynamic()
  { return datalistDynamic;
  }

  /**
   * The constant names are the exact type strings the constructor accepts.
   */
  public enum QuestionType
  { single,
    multiple,
    input,
    interviewer,
    rating,
    inputmultiple,
    ranking,
    ratingmultiple,
    table,
    inputsingle,

  } // enum QuestionType

  enum Randomization
  { off,
    on,
    unique
  } // enum Randomization
} // class QuestionDefinition
