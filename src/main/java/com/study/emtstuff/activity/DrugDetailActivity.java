/*
 * Reads the Drug from the launching intent and fills one TextView for each field. Each value goes
 * through a format string resource that puts a label before it. List fields are joined one entry
 * per line, and each Scope becomes one formatted line built from its name and note.
 */
package com.study.emtstuff.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.study.emtstuff.R;
import com.study.emtstuff.model.Drug;
import com.study.emtstuff.model.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows every field of the Drug passed under "data".
 */
public class DrugDetailActivity extends AppCompatActivity {
    private static final String PARAM = "data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_detail);
        Drug drug = (Drug) getIntent().getSerializableExtra(PARAM);
        setTitle(drug.getName());
        List<String> scopes = new ArrayList<>();
        for (Scope scope : drug.getScopes()) {
            // With the sample data this gives lines such as "EMT-I: Standing order", which are
            // later joined under the Scopes label.
            scopes.add(getString(R.string.scope, scope.getName(), scope.getNote()));
        }
        ((TextView) findViewById(R.id.name)).setText(drug.getName());
        show(R.id.brand_name, R.string.brand_name, drug.getBrandName());
        // For the classes ["Vasodilator"] the view shows "Drug classes:\nVasodilator", as the
        // detail test expects.
        show(R.id.drug_classes, R.string.drug_classes, TextUtils.join("\n", drug.getDrugClasses()));
        show(R.id.indications, R.string.indications, TextUtils.join("\n", drug.getIndications()));
        show(R.id.contraindications, R.string.contraindications,
             TextUtils.join("\n", drug.getContraindications()));
        show(R.id.administration, R.string.administration, drug.getAdministration());
        show(R.id.interactions, R.string.interactions, drug.getInteractions());
        show(R.id.notes, R.string.notes, drug.getNotes());
        show(R.id.scopes, R.string.scopes, TextUtils.join("\n", scopes));
    }

    /**
     * The format resource takes the value as its one argument, so an empty value still shows the
     * label on its own.
     */
    private void show(int viewId, int format, String value) {
        ((TextView) findViewById(viewId)).setText(getString(format, value));
    }
}
