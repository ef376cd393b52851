/*
 * Holds one questionnaire's data: questions and answer fields in insertion order, plus pages,
 * headers, name and a version that starts at 0. toString gives a short summary with the number of
 * questions and answer fields.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Questionnaire
{ public final LinkedHashMap<Integer,QuestionDefinition>questions = new LinkedHashMap<>();
  public final LinkedHashMap<String, QuestionId>answerFields;
  final int id;
  int count = 0;
  final ArrayList<Pseudotan>pages = new ArrayList<>();
  final ArrayList<String>headers = new ArrayList<String>();
  String name;
  Integer version = 0;

  Questionnaire(int id)
  { this.id = id;
    answerFields = new LinkedHashMap<>();
  }

  public String getName()
  { return name;
  }

  public int getId()
  { return id;
  }

  public Integer getVersion()
  { return version;
  }

  public String toString()
  { String result = "Q: "+id;
    result += "\n- Fragebogen-Name: "+name;
    result += "\n- Version: "+version;
    result += "\n- "+questions.size() + " Frage(n)";
    result += "\n- "+answerFields.size()+" Antwortfeld(er)";
    return result;
  } // toString()
} // class Questionnaire
