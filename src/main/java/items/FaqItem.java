package items;

/**
 * One question and its answer. Stored with Gson under these field names.
 */
public class FaqItem {

    /**
     * Renaming these fields changes their Gson keys, so items stored earlier would not read back.
     */
    private String question;
    private String answer;

    public FaqItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
