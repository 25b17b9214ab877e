/*
 * Pairs a symptom JSON object with whether its checkbox is selected. patient_sign_2 keeps one per
 * row so the choice survives row rebuilds.
 */
package mobileApp.codegreen.app;

import org.json.JSONObject;

public class symptomsModel {
    JSONObject symptom;
    boolean sel;

    public symptomsModel(JSONObject symptom,boolean sel)
    {
        this.symptom=symptom;
        this.sel=sel;
    }

    public void setSymptom(JSONObject symptom){
        this.symptom=symptom;
    }

    public JSONObject getSymptom()
    {
        return symptom;
    }

    public boolean isSel() {return sel;}
    public void setSel(boolean sel){this.sel = sel;}
}
