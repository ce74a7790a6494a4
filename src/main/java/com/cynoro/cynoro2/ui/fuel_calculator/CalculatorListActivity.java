/*
 * Lists the saved fuel calculations and links to the calculator and to a tips page. onCreate wires
 * the buttons, then getCalcList loads the "calculatorArr" JSON array from the default
 * SharedPreferences into CalculatorModul objects and hands that list to CalcListAdapter, before
 * setupRecyclerView attaches the adapter. The add button finishes this screen after starting
 * FuelCalculatorActivity, as does the adapter's continue option.
 */
package com.cynoro.cynoro2.ui.fuel_calculator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.cynoro.cynoro2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CalculatorListActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    View backBtn;
    CalcListAdapter mAdapter;
    List<CalculatorModul> modulList = new ArrayList<>();
    Button imgAdd;
    Button tipim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator_list);
        imgAdd = findViewById(R.id.imgAdd);
        tipim = findViewById(R.id.tipim);

        tipim.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The stored card and security numbers go into the URL path; if either is absent,
                // getDefaults returns "" and that path segment is empty.
                final String url = "https://tips.example/tip/" + getDefaults("card_number",CalculatorListActivity.this) + "/" + getDefaults("security_number",CalculatorListActivity.this);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        imgAdd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CalculatorListActivity.this, FuelCalculatorActivity.class));
                finish();
            }
        });

        backBtn = findViewById(R.id.web_button_left);
        backBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter must exist before setupRecyclerView attaches it, and onResume depends on
        // mAdapter being set here.
        setDataAdapter();
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only redraws the current in-memory list; it does not reload from preferences.
        mAdapter.notifyDataSetChanged();
    }

    //Adapter Setup
    private void setDataAdapter() {
        modulList = getCalcList();
        mAdapter = new CalcListAdapter(modulList, this);
        mAdapter.notifyDataSetChanged();
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * A parse error is caught, keeping the entries read before the failure. The list is then
     * reversed so the last stored entry is shown first: stored [A, B, C] displays as C, B, A.
     */
    List<CalculatorModul> getCalcList() {
        List<CalculatorModul> modulList = new ArrayList<>();
        JSONArray dataJson = new JSONArray();
        String existingData = getDefaults("calculatorArr", this);

        try {

            if (!existingData.isEmpty()) {
                dataJson = new JSONArray(existingData);
            }

            for (int i = 0; i < dataJson.length(); i++) {
                CalculatorModul modul = new CalculatorModul(dataJson.getJSONObject(i));
                modulList.add(modul);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.reverse(modulList);
        return modulList;
    }

    //Defaults
    public String getDefaults(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    public void setDefaults(String key, String value, Context context) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString(key, value);
        preferences.apply();
    }
}
