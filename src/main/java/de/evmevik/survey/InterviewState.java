/*
 * Holds one interview's working state: answer values by field, a FlowStep per question with its
 * times and neighbour links, the chosen question order and its grouping by page, attached files
 * and a comment. setup() builds a fresh interview from the controller's questionnaire, and
 * fromRecord() rebuilds one from a stored database record. In both, the FlowSteps must exist
 * before an order is set, because setQuestionOrder() links them by id. rebuildGroups() must come
 * after the order, because it reads questionOrder.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppSurveyController;


public class InterviewState {

	/**
	 * Id of the first question in the current order; set by setQuestionOrder() and left as it was
	 * when that order is empty.
	 */
	Integer firstQuestionId;

	public final LinkedHashMap<String, String> fieldValues = new LinkedHashMap<>();
	/**
	 * One FlowStep per questionnaire question id, holding its start and end times and its
	 * previous/next links in the current order.
	 */
	public final LinkedHashMap<Integer, FlowStep> questions = new LinkedHashMap<>();
	public final LinkedHashMap<String, String> files = new LinkedHashMap<>();
	/**
	 * Page id to the ids of its questions in question order; rebuilt from questionOrder by
	 * rebuildGroups().
	 */
	public final LinkedHashMap<Integer, ArrayList<Integer>> groupedQuestionIds = new LinkedHashMap<>();
	final LinkedHashMap<String, String> orderKeys = new LinkedHashMap<>();
	final ArrayList<String> orderTokens = new ArrayList<>();
	ArrayList<Integer> questionOrder = new ArrayList<>();
	ArrayList<Integer> allQuestionOrder = new ArrayList<>();
	/**
	 * -1 means nothing is selected, and getSelectedId() then gives an empty string.
	 */
	Integer selectedId = -1;
	private String comment = "";

	public InterviewState setup() {
		fillFieldValues();
		fillOrderKeys();
		createQuestions();
		// Must follow createQuestions(), since setQuestionOrder() looks up each FlowStep by id.
		chooseQOrder();
		rebuildGroups();
		return this;
	}

	@SuppressWarnings({"ReturnValueOfMethodAL", "UnusedDeclaration"})
	InterviewState parseAnswers(String jsonResult) {
		// FlowSteps must exist before parsing, because parseQuestions() writes the times into
		// them.
		createQuestions();
		try {
			parseQuestions(jsonResult);
		} catch (JSONException e) {
			// Malformed answer JSON stops the load with an unchecked exception, while bad extra
			// JSON is only logged.
			throw new RuntimeException(e);
		}
		return this;
	}


	InterviewState fromRecord(Object record) {
		AppDatabase DAO = AppDatabase.getInstance();
		parseAnswers(DAO.getField(record, "json_data"));
		parseExtraJson(DAO.getField(record, "json_data_extra"));

		comment = DAO.getField(record, "comment");

		fillOrderKeys();

		Pseudotan qOrder = new Pseudotan(0);
		qOrder.setValues(DAO.getField(record, "q_order_start"));
		// The parsed values become the order and relink the FlowSteps that parseAnswers() created
		// above.
		setQuestionOrder(qOrder.values);

		Pseudotan qQOrderAll = new Pseudotan(0);
		qQOrderAll.setValues(DAO.getField(record, "q_order_all"));
		allQuestionOrder = qQOrderAll.values;

		// Empty pieces are skipped, so the leading ';' that orderTokensString() writes adds no
		// empty token: ";a;b" gives a and b.
		for (String o : DAO.getField(record, "q_order").split(";")) {
			if (!"".equals(o)) {
				orderTokens.add(o);
			}
		}

		rebuildGroups();
		return this;
	}


	private void parseExtraJson(String json) {
		try {
			// Only a "files" object is read; on a parse error, entries copied before it stay and
			// the error is only logged.
			JSONObject o = new JSONObject(json);
			if (o.has("files")) {
				JSONObject files = o.getJSONObject("files");
				for (Iterator<String> it = files.keys(); it.hasNext(); ) {
					String key = it.next();
					this.files.put(key, files.getString(key));
				}
			}
		} catch (JSONException e) {
			SurveyUtils.logError("setupJsonExtra", e);
		}
	}

	private void parseQuestions(String json) throws JSONException {
		JSONArray array = new JSONArray(json);

		for (int i = 0; i < array.length(); i++) {
			JSONObject ans = array.getJSONObject(i);
			for (Iterator<String> it = ans.keys(); it.hasNext(); ) {
				String key = it.next();
				// Every key except FID and the timing keys becomes an answer value. For example,
				// {"FID":3,"Q3A1":"Bob","Q3_start":100,"Q3_end":200} stores Q3A1=Bob and gives
				// FlowStep 3 the times 100 and 200.
				if (!key.equals("FID") && !key.endsWith("_start") && !key.endsWith("_end")) {
					fieldValues.put(key, ans.getString(key));
				}
			}
			// FID must be a question id of the questionnaire, so that createQuestions() made its
			// FlowStep.
			int id = ans.getInt("FID");
			questions.get(id).startTime = ans.getLong("Q" + id + "_start");
			questions.get(id).endTime = ans.getLong("Q" + id + "_end");
		}
	}

	private void fillFieldValues() {
		for (String s : SurveyManager.getInstance().getController().questionnaire.answerFields.keySet()) {
			fieldValues.put(s, "");
		}
	}

	private void fillOrderKeys() {
		Questionnaire questionnaire = SurveyManager.getInstance().getController().questionnaire;
		for (int i = 0; i < questionnaire.headers.size(); i++) {
			orderKeys.put(questionnaire.headers.get(i), "");
		}
	}

	private void createQuestions() {
		for (int qId : SurveyManager.getInstance().getController().questionnaire.questions.keySet()) {
			questions.put(qId, new FlowStep(qId));
		}
	}

	void setQuestionOrder(ArrayList<Integer> qOrder) {
		questionOrder = qOrder;

		// All links are cleared first, so questions left out of the new order keep no old
		// neighbours.
		for (int id : questions.keySet()) {
			questions.get(id).previous = null;
			questions.get(id).next = null;
		}

		// For [4,2,7]: 4 becomes first, then 4.next=2 and 2.previous=4, then 2.next=7 and
		// 7.previous=2; 7.next stays null.
		Integer lastId = 0;
		for (int i = 0; i < questionOrder.size(); i++) {
			int thisId = questionOrder.get(i);
			if (i == 0) {
				firstQuestionId = thisId;
			} else {
				questions.get(thisId).previous = lastId;
				questions.get(lastId).next = thisId;
			}
			lastId = thisId;
		}
	}

	private void chooseQOrder() {

		SurveyManager appState = SurveyManager.getInstance();
		AppSurveyController controller = appState.getController();
		Questionnaire q = controller.questionnaire;
		int qNr;

		// With several orders, the pick is (tan + session id) mod count. For example, tan 10 and
		// session 3 with 4 orders give #1. A single order always uses #0.
		if (q.count > 1) {
			qNr = (controller.getTan() + appState.getSessionId()) % q.count;
			appState.log("using qOrder #" + qNr);
		} else {
			qNr = 0;
		}

		setQuestionOrder(q.pages.get(qNr).values);
	}

	void rebuildGroups() {
		AppSurveyController controller = SurveyManager.getInstance().getController();
		Questionnaire q = controller.questionnaire;

		// Cleared first because addToGroup() appends to existing lists. Order [4,2,7] on pages
		// 1,2,1 gives {1:[4,7], 2:[2]}, with pages in first-seen order.
		groupedQuestionIds.clear();
		for (int i = 0; i < questionOrder.size(); i++) {
			int id = questionOrder.get(i);
			QuestionDefinition p = q.questions.get(id);
			addToGroup(p.page, id);
		}
	}

	private void addToGroup(Integer pageId, int questionId) {
		ArrayList<Integer> ids = groupedQuestionIds.get(pageId) == null
				? (new ArrayList<Integer>(0))
				: groupedQuestionIds.get(pageId);
		ids.add(questionId);
		groupedQuestionIds.put(pageId, ids);
	}

	@SuppressWarnings("BooleanVariableAlwaysNegated")
	void saveQuotationCounts() {
		AppDatabase DAO = AppDatabase.getInstance();
		AppSurveyController controller = SurveyManager.getInstance().getController();
		boolean dirty = false;

		for (int qk : controller.quotas.keySet()) {
			Quota q = controller.quotas.get(qk);
			// A quota once marked erroneous is skipped in every later call.
			if (q.isErroneous) {
				continue;
			}

			boolean isMatch = controller.testCondition(q.command, null, CommandType.whatever, null);

			// A non-empty evalDebugInfo after the test marks the quota erroneous with that text,
			// but a match is still counted this time.
			if (!"".equals(controller.evalDebugInfo)) {
				q.isErroneous = true;
				q.error = controller.evalDebugInfo;
			}

			if (isMatch) {
				q.localCount++;
				// OR IGNORE drops the insert, instead of failing, when the row would break a table
				// constraint.
				DAO.execute("INSERT OR IGNORE INTO quotation_count (id, tan) VALUES (%s, %s)", q.quotationId, controller.getTan());
				dirty = true;
			}
		}

		// One flush after the loop covers all inserts of this call.
		if (dirty) {
			DAO.flush();
		}
	}


	StringBuilder questionOrderString() {
		StringBuilder sbd = new StringBuilder();

		// Joined with commas and no leading separator: [4,2,7] gives "4,2,7".
		for (int i = 0; i < questionOrder.size(); i++) {
			if (i > 0) {
				sbd.append(",");
			}
			sbd.append(questionOrder.get(i));
		}

		return sbd;
	}


	StringBuilder allQuestionOrderString() {
		// Unlike questionOrderString(), this starts with a comma: [4,2,7] gives ",4,2,7", and an
		// empty list gives ",".
		StringBuilder sbd = new StringBuilder(",");


		for (int i = 0; i < allQuestionOrder.size(); i++) {
			if (i > 0) {
				sbd.append(",");
			}
			sbd.append(allQuestionOrder.get(i));
		}

		return sbd;
	}

	StringBuilder orderTokensString() {
		// A leading ';' and then ';'-joined: tokens a and b give ";a;b".
		StringBuilder sbd = new StringBuilder(";");
		for (int i = 0; i < orderTokens.size(); i++) {
			if (i > 0) {
				sbd.append(";");
			}
			sbd.append(orderTokens.get(i));
		}
		return sbd;
	}

	String getSelectedId() {
		return (selectedId > -1) ? String.valueOf(selectedId) : "";
	}

	public String getComment() {
		return comment;
	}

	void setComment(String comment) {
		this.comment = comment;
	}

	/** Adds a line to the interview's comment. */
	void appendNote(String note) {
		// An empty comment takes the note alone, so there is no leading line break; notes a then b
		// give a, a newline, then b.
		comment = comment.isEmpty() ? note : comment + "\n" + note;
	}

}
