/*
 * Keeps the runtime state of one step in a survey flow, identified by fid: the previous and next
 * references, column masks and values, start and end times, a running sum and quantity, a pending
 * jump and screenout, and the conditions, assignments and error answers gathered while the step is
 * processed. reset clears the per-pass values before a new pass, while mergeJump and setScreenout
 * fold several candidate values into one.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowStep
{ Integer previous;
  Integer next;
  public HashMap<Integer,Integer> columnMasks;
  String errorMessage;
  public final ArrayList<String> values = new ArrayList<>();
  public int visibleColumns = 0;
  /**
   * A start time of 0 means not started yet; markStart tests for exactly that value.
   */
  Long startTime = 0L;
  Long endTime = 0L;
  Double sum = 0.0;
  Integer quantity = 0;
  final ArrayList<Integer> shownAnswers = new ArrayList<>();
  Integer jump = null;
  Integer exclusiveAnswer = null;
  final ArrayList<Integer> errorAnswers = new ArrayList<>();
  final ArrayList<KeyedIndex> conditions = new ArrayList<>();
  final ArrayList<Assignment> assignments = new ArrayList<>();
  Integer screenout = null;
  final ArrayList<String> ratingValues = new ArrayList<>();
  final Integer fid;

  FlowStep(int fid)
  { this.fid = fid;
  }

  /**
   * Clears only the state collected in one pass. Links, column masks, values, visibleColumns,
   * timestamps and shown answers are kept.
   */
  void reset()
  { sum = 0.0;
    quantity = 0;
    exclusiveAnswer = null;
    errorMessage = "";
    errorAnswers.clear();
    conditions.clear();
    assignments.clear();
    clearJump();
    ratingValues.clear();
    screenout = null;
  } // reset()

  /**
   * A null value is ignored; otherwise the larger of the stored and the new jump wins, so the call
   * order does not matter: merging 5 then 3 keeps 5, and merging 3 then 7 gives 7.
   */
  void mergeJump(Integer value)
  { if (value == null)
    { return;
    }
    if (jump == null)
    { jump = value;
      return;
    }
    jump = Math.max(value, jump);
  } // mergeJump(value)

  void clearJump()
  { jump = null;

  }
  /**
   * The first non-null screenout wins and later ones are ignored until reset sets the field back
   * to null.
   */
  void setScreenout(Integer screenout)
  { if (screenout == null)
    { return;
    }
    if (this.screenout != null)
    { return;
    }
    this.screenout= screenout;
  } // setScreenout(screenout)

  public String toString()
  { StringBuilder result = new StringBuilder("\nFID: "+fid);
    result.append("\n Previous: ").append(previous);
    result.append("\n Next: ").append(next);
    result.append("\n Jump: ").append(jump);
      result.append("\n Screenout: ").append(screenout);
    result.append("\n Sum: ").append(sum);
    result.append("\n Quantity: ").append(quantity);
    result.append("\n Start: ").append(startTime);
    result.append("\n Ende: ").append(endTime);
    result.append("\n Set: ").append(assignments);
      result.append("\n");
    return result.toString();
  } // toString()

  /**
   * Only the first call records a time, because reset leaves startTime alone, so revisiting the
   * step keeps the original start.
   */
  void markStart()
  { if (startTime == 0)
    { startTime = System.currentTimeMillis();
    }
  } // markStart()

  /**
   * Overwritten on each call, so it holds the time of the latest end.
   */
  void markEnd()
  { endTime = System.currentTimeMillis();
  } // markEnd()
} // class FlowStep
