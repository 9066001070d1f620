/*
 * Holds an optional direct and indirect OutcomeBody and writes them as one JSON object, leaving
 * out whichever is null.
 */
package app.outcome;

import org.json.JSONException;
import org.json.JSONObject;

public final class OutcomeSource {

    private OutcomeBody directBody;

    private OutcomeBody indirectBody;

    /**
     * Either body may be null; toJson then skips its key.
     */
    public OutcomeSource(OutcomeBody outcomeBody, OutcomeBody outcomeBody2) {
        this.directBody = outcomeBody;
        this.indirectBody = outcomeBody2;
    }

    public final OutcomeBody getDirectBody() {
        return this.directBody;
    }

    public final OutcomeBody getIndirectBody() {
        return this.indirectBody;
    }

    /**
     * The setters return this so calls can be chained.
     */
    public final OutcomeSource setDirectBody(OutcomeBody outcomeBody) {
        this.directBody = outcomeBody;
        return this;
    }

    public final OutcomeSource setIndirectBody(OutcomeBody outcomeBody) {
        this.indirectBody = outcomeBody;
        return this;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        // With only a direct body the result is {"direct": …}; with neither body it is an empty
        // object.
        if (this.directBody != null) {
            jSONObject.put("direct", this.directBody.toJson());
        }
        if (this.indirectBody != null) {
            jSONObject.put("indirect", this.indirectBody.toJson());
        }
        return jSONObject;
    }

    @Override
    public String toString() {
        return "OSOutcomeSource{directBody=" + this.directBody + ", indirectBody=" + this.indirectBody + '}';
    }
}
