/*
 * Turns a JSON response body into a list of Drug objects that the serializer holds until getData
 * reads it. decode must run first, and each call replaces the list. getData hands back that same
 * list, cast to whatever type the caller asks for. Each element of the top-level "data" array
 * becomes one Drug, and its nested arrays are flattened into that Drug's lists.
 */
package com.study.emtstuff.io;

import com.google.firebase.crash.FirebaseCrash;
import com.study.emtstuff.model.Drug;
import com.study.emtstuff.model.Scope;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonSerializer implements Serializer {
    
    private static final String TAG = "JsonSerializer";
    /**
     * Null until decode runs; after that, an empty list whenever the body's status is not 200.
     */
    private ArrayList<Drug> drugs;
    
    public JsonSerializer() {}
    
    /**
     * The cast is unchecked, so the caller's target type decides the result. An ArrayList<Drug>
     * target works, while something like a String target fails with a ClassCastException at the
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) drugs;
    }
    
    public void decode(byte[] data) {
        // A fresh list on every call, so the results of an earlier decode are dropped even if this
        // one fails.
        drugs = new ArrayList<>();
        JSONTokener tokener = new JSONTokener(new String(data));
        try {
            JSONObject root = (JSONObject) tokener.nextValue();
            // Only a status of 200 fills the list; any other status leaves it empty and logs
            // nothing.
            if (root.getInt("status") == 200) {
                JSONArray array = root.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    Drug drug = new Drug();
                    JSONObject object = (JSONObject) array.get(i);
                    drug.setName(object.getString("name"));
                    drug.setBrandName(object.getString("brand_name"));
                    drug.setNotes(object.getString("notes"));
                    drug.setInteractions(object.getString("interactions"));
                    drug.setAdministration(object.getString("administration"));
                    
                    JSONArray scopes = object.getJSONArray("scopes");
                    for (int j = 0; j < scopes.length(); j++) {
                        JSONObject scope = (JSONObject) scopes.get(j);
                        // Each scope entry adds to both of the Drug's scope lists in one pass, so
                        // the integer at index j of the filter list and the Scope at index j
                        // describe the same entry.
                        Scope drugScope = new Scope().setName(scope.getString("full-name"))
                                                     .setNote(scope.getString("note"));
                        int scopeInt = scope.getInt("name");
                        drug.addScopes(scopeInt);
                        drug.addScopes(drugScope);
                    }
                    
                    JSONArray contraindications = object.getJSONArray("contraindications");
                    for (int j = 0; j < contraindications.length(); j++) {
                        JSONObject contraindication = (JSONObject) contraindications.get(j);
                        drug.addContraindications(contraindication.getString("text"));
                    }
                    
                    JSONArray indications = object.getJSONArray("indications");
                    for (int j = 0; j < indications.length(); j++) {
                        JSONObject indication = (JSONObject) indications.get(j);
                        drug.addIndications(indication.getString("text"));
                    }
                    
                    JSONArray classes = object.getJSONArray("drug_classes");
                    for (int j = 0; j < classes.length(); j++) {
                        JSONObject drugClass = (JSONObject) classes.get(j);
                        drug.addDrugClass(drugClass.getString("text"));
                    }
                    
                    drugs.add(drug);
                }
            }
        } catch (JSONException e) {
            FirebaseCrash.log("Error decoding JSON from disk");
        }
    }
    
}
