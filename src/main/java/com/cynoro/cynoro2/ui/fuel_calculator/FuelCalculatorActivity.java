/*
 * Runs a three-step form that collects a vehicle's model, type and engine, then a first and second
 * odometer reading and the fuel used, and turns them into kilometres per litre. Each record is
 * kept as one JSON object inside a JSON array string stored under "calculatorArr" in the default
 * SharedPreferences, where saving first removes any entry with the same id and then appends the
 * new one. When the activity is started with a "jsonObject" extra it loads that record and opens
 * on the last step, so the record is edited and keeps its id. Saving, closing the result dialog
 * and returning from the email chooser all go back to CalculatorListActivity and finish this
 * activity.
 */
package com.cynoro.cynoro2.ui.fuel_calculator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cynoro.cynoro2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelCalculatorActivity extends AppCompatActivity {

    /**
     * id and startDate come from the loaded record or are generated in onCreate; calcDate and
     * result stay empty until a successful calculation.
     */
    String id = "", startDate = "", calcDate = "", result = "";
    /**
     * Cleared only when a record arrives in the intent, which makes onCreate open on step 3
     * instead of step 1.
     */
    boolean isNewCalc = true;
    /**
     * Passed to the email chooser so that onActivityResult can tell that return apart from any
     * other.
     */
    private final int EMAIL_REQUEST_CODE = 32417;

    ConstraintLayout stage1, stage2, stage3;
    Button next1, next2, back2, back3, save3, calculate3;
    EditText kilometraj2, kilometraj3, fuel3, modelET, engineET, typeEt;
    View backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_calculator);

        stage1 = findViewById(R.id.stage1);
        stage2 = findViewById(R.id.stage2);
        stage3 = findViewById(R.id.stage3);

        next1 = findViewById(R.id.stage1NextBtn);
        next2 = findViewById(R.id.stage2NextBtn);
        back2 = findViewById(R.id.stage2BackBtn);
        back3 = findViewById(R.id.stage3BackBtn);
        save3 = findViewById(R.id.stage3SaveBtn);
        calculate3 = findViewById(R.id.stage3CalculateBtn);

        modelET = findViewById(R.id.modelET);
        typeEt = findViewById(R.id.typeET);
        engineET = findViewById(R.id.engineET);
        kilometraj2 = findViewById(R.id.stage2kilometrajET);
        kilometraj3 = findViewById(R.id.stage3KilometrajET);
        fuel3 = findViewById(R.id.stage3FuelET);

        backBtn = findViewById(R.id.web_button_left);

        // Leaves without storing anything, so any input not yet saved is dropped.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FuelCalculatorActivity.this, CalculatorListActivity.class));
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String jsonObject = extras.getString("jsonObject");
            if (jsonObject != null){
                isNewCalc = false;

                // Fields are read in order, so a missing key or a malformed string stops at that
                // point and leaves the earlier fields filled and the later ones at their defaults.
                try {
                    JSONObject object = new JSONObject(jsonObject);
                    id = object.getString("id");
                    startDate = object.getString("currentDate");

                    modelET.setText(object.getString("model"));
                    typeEt.setText(object.getString("type"));
                    engineET.setText(object.getString("engine"));
                    kilometraj2.setText(object.getString("firstKilometraj"));
                    kilometraj3.setText(object.getString("seccendKilometraj"));
                    fuel3.setText(object.getString("fuel"));
                    calcDate = object.getString("calcDate");
                    result = object.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs for a new record, and also when the extra could not supply an id, so every stored
        // entry gets a non-empty id. The id is the current time in milliseconds and the start date
        // uses the day-month-year pattern.
        if (id.isEmpty()){
            id = String.valueOf(System.currentTimeMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            startDate = sdf.format(new Date());

        }

        next1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectStage(2);
                kilometraj2.setFocusableInTouchMode(true);
                kilometraj2.requestFocus();
            }
        });

        next2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               String kilo1 =  kilometraj2.getText().toString();

               // Only the first odometer reading must be filled before moving on; the vehicle
               // fields on step 1 are not checked.
               if (kilo1.isEmpty()){
                   Toast.makeText(FuelCalculatorActivity.this, "יש למלא את כל השדות", Toast.LENGTH_LONG).show();
               } else{
                   selectStage(3);
                   kilometraj3.setFocusableInTouchMode(true);
                   kilometraj3.requestFocus();
               }

            }
        });

        back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectStage(1);
            }
        });

        back3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectStage(2);
            }
        });

        // Stores the record without calculating or checking any field, with empty calcDate and
        // result, so a half-filled entry can be kept and completed later.
        save3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String model = modelET.getText().toString();
                String type = typeEt.getText().toString();
                String engine = engineET.getText().toString();
                String firstKilo = kilometraj2.getText().toString();
                String secondKilo = kilometraj3.getText().toString();
                String fuel = fuel3.getText().toString();

                CalculatorModul calc = new CalculatorModul(id, startDate, model, type, engine, firstKilo, secondKilo, fuel, "", "");

                addCalculatorObjToList(calc);

                startActivity(new Intent(FuelCalculatorActivity.this, CalculatorListActivity.class));
                finish();
            }
        });

        calculate3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String kilo2 =  kilometraj3.getText().toString();
                String fuel =  fuel3.getText().toString();

                // Checks that both fields are filled, but the numbers are parsed only after this
                // point.
                if (kilo2.isEmpty() || fuel.isEmpty()){
                    Toast.makeText(FuelCalculatorActivity.this, "יש למלא את כל השדות", Toast.LENGTH_LONG).show();
                } else{
                    String kilo1 =  kilometraj2.getText().toString();

                    double kilo2Double = Double.valueOf(kilo2);
                    double kilo1Double = Double.valueOf(kilo1);
                    double fuelDouble = Double.valueOf(fuel);

                    // Distance driven is the second reading minus the first. For example 12000 and
                    // 12450 give 450 km.
                    double resultDouble = kilo2Double - kilo1Double;

                    // Rejects a distance under 1 km, which includes a second reading equal to or
                    // lower than the first.
                    if (resultDouble < 1){
                        Toast.makeText(FuelCalculatorActivity.this, "נתון הק״מ שמוזן שגוי", Toast.LENGTH_LONG).show();
                    } else if (fuelDouble < 1){
                        Toast.makeText(FuelCalculatorActivity.this, "נתון הדלק שמוזן שגוי", Toast.LENGTH_LONG).show();
                    } else{
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        calcDate = sdf.format(new Date());

                        // Kilometres driven per litre of fuel
                        result = String.format(Locale.getDefault(), "%.2f", (resultDouble / fuelDouble));

                        String model = modelET.getText().toString();
                        String type = typeEt.getText().toString();
                        String engine = engineET.getText().toString();
                        String firstKilo = kilometraj2.getText().toString();
                        String secondKilo = kilometraj3.getText().toString();
                        String fuel3Str = fuel3.getText().toString();


                        final CalculatorModul calc = new CalculatorModul(id, startDate, model, type, engine, firstKilo, secondKilo, fuel3Str, calcDate, result);

                        // The record is stored before the dialog appears, so it is kept even if
                        // the user never presses a dialog button.
                        addCalculatorObjToList(calc);

                        alertEnd(calc);
                    }

                }

            }
        });

        if (isNewCalc){
            selectStage(1);
        } else{
            selectStage(3);
        }

    }

    /**
     * Builds an email about the calculation and hands it to the chooser, which lists only apps
     * that accept a mailto address.
     */
    void sendEmail(CalculatorModul calc) {

        String to = "garage@mail.example";
        String subject = "Green Garage";
        String model = calc.getModel();
        String type = calc.getType();
        String engine = calc.getEngine();
        // Reads as calculation date, then start date, joined by a dash.
        String currentDate = calc.getCalcDate() + " - " + calc.getCurrentDate();
        String result = calc.getResult();

        String msg = "צריכת הדלק " + result + " ק״מ לליטר 1";
        String msg1 = " בתאריכים " + currentDate;
        // The engine label is added only when an engine was entered, so an empty engine leaves no
        // stray label.
        String engine2 = engine.isEmpty() ? "" : " נפח מנוע ";
        String msg2 = "סוג רכב " + model + " " + type + "\n" + engine2 + engine;

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));

        // The address is given both in the mailto URI and as EXTRA_EMAIL, since receiving apps may
        // read either.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + msg2 + "\n\n" + msg1);

        try {
            startActivityForResult(Intent.createChooser(emailIntent, "Green Garage"), EMAIL_REQUEST_CODE);
        }catch (ActivityNotFoundException e){
            Toast.makeText(this, "אין אפליקציה מותקנת לשליחת דואר אלקטרוני.", Toast.LENGTH_SHORT).show();
        }



    }

    /**
     * Shows the computed figure with the vehicle details and offers to email it or go back to the
     * list. The record passed in has already been stored by the caller.
     */
    void alertEnd(final CalculatorModul calc) {
        String model = calc.getModel();
        String type = calc.getType();
        String result = calc.getResult();

        String msg = result + " ק״מ לליטר 1 ";
        String engine2 = calc.getEngine().isEmpty() ? "" : " נפח מנוע ";
        // Vehicle model and type on the first line, the engine line, which may be empty, then the
        // result.
        String msg2 = model + " " + type + "\n" + engine2 + calc.getEngine() + "\n" + msg;


        new AlertDialog.Builder(this)
                .setTitle("מחשבון דלק")
                .setMessage(msg2)
                .setPositiveButton("שלח אי-מייל למוסך", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendEmail(calc);
                    }
                })
                .setNeutralButton("סגור", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(FuelCalculatorActivity.this, CalculatorListActivity.class));
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code returns to the list, whether or not an email was actually sent.
        if (requestCode == EMAIL_REQUEST_CODE){
            startActivity(new Intent(FuelCalculatorActivity.this, CalculatorListActivity.class));
            finish();
        }
    }

    /**
     * Shows exactly one of the three step layouts; any number other than 1, 2 or 3 leaves
     * visibility unchanged.
     */
    void selectStage(int num) {
        switch (num){
            case 1:
                stage1.setVisibility(View.VISIBLE);
                stage2.setVisibility(View.GONE);
                stage3.setVisibility(View.GONE);
                break;

            case 2:
                stage1.setVisibility(View.GONE);
                stage2.setVisibility(View.VISIBLE);
                stage3.setVisibility(View.GONE);
                break;

            case 3:
                stage1.setVisibility(View.GONE);
                stage2.setVisibility(View.GONE);
                stage3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Removing first means an edited record is never stored twice; it is appended to the end of
     * the array instead of staying at its old position.
     */
    void addCalculatorObjToList(CalculatorModul calc){

        // Replace any earlier entry with the same id
        removeOldJsonObject(calc.getId());

        JSONArray jsonArray = new JSONArray();

        // Read again after removeOldJsonObject has written. SharedPreferences applies changes to
        // its in-memory copy at once, so this read already lacks the old entry even though apply
        // writes to disk later.
        String arr = getDefaults("calculatorArr", FuelCalculatorActivity.this);

        try {
            // An empty string means nothing has been stored yet, and the array starts empty.
            if (!arr.isEmpty()){
                jsonArray = new JSONArray(arr);
            }

            JSONObject jsonObject = calc.getInJsonObject();
            jsonArray.put(jsonObject);

            setDefaults("calculatorArr", jsonArray.toString(), FuelCalculatorActivity.this);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rewrites the stored array without any entry whose id equals the given one. The write happens
     * even when no entry matched.
     */
    void removeOldJsonObject(String id){

        JSONArray jsonArray = new JSONArray();

        String arr = getDefaults("calculatorArr", FuelCalculatorActivity.this);

        try {
            if (!arr.isEmpty()){
                jsonArray = new JSONArray(arr);
            }

            JSONArray newArr = new JSONArray();

            for (int x = 0; x < jsonArray.length(); x++){
                JSONObject jsonObject = jsonArray.getJSONObject(x);

                // getString throws if an entry has no id, which aborts the whole pass before
                // anything is written.
                if (!jsonObject.getString("id").equals(id)){
                    newArr.put(jsonObject);
                }

            }

            setDefaults("calculatorArr", newArr.toString(), FuelCalculatorActivity.this);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty string when the key is absent, and the callers rely on that to detect that
     * no array exists.
     */
    public String getDefaults(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, "");
    }

    /**
     * apply saves in the background and does not report whether the disk write succeeded.
     */
    public void setDefaults(String key, String value, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
