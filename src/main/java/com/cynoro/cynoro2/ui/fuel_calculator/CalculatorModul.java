/*
 * Holds one fuel-calculation entry as ten strings and converts it to and from a JSONObject that
 * uses the same keys. The list screen builds entries from stored JSON through the JSON
 * constructor. getInJsonObject produces the object passed to the calculator screen when an
 * unfinished entry is continued. An empty result marks an entry that so far has only its first
 * odometer reading.
 */
package com.cynoro.cynoro2.ui.fuel_calculator;

import org.json.JSONException;
import org.json.JSONObject;

public class CalculatorModul {
    private String id;
    private  String currentDate;
    private  String model;
    private  String type;
    private  String engine;
    private  String firstKilometraj;
    /**
     * The second odometer reading is only stored and serialized here; the list adapter never reads
     * it.
     */
    private  String seccendKilometraj;
    private String fuel;
    /**
     * Paired with currentDate when the adapter shows a finished result or puts one in an email.
     */
    private String calcDate;
    /**
     * Empty until the calculation is finished; the adapter chooses both its row text and its
     * dialogs by testing this for emptiness.
     */
    private String result;

    //General
    public CalculatorModul(String id, String currentDate, String model, String type, String engine, String firstKilometraj, String seccendKilometraj, String fuel, String calcDate, String result) {
        this.id = id;
        this.currentDate = currentDate;
        this.model = model;
        this.type = type;
        this.engine = engine;
        this.firstKilometraj = firstKilometraj;
        this.seccendKilometraj = seccendKilometraj;
        this.fuel = fuel;
        this.calcDate = calcDate;
        this.result = result;
    }

    /**
     * A missing key makes that getString throw; the exception is caught, so that field and every
     * later one stay null while the earlier ones keep their values.
     */
    public CalculatorModul(JSONObject json) {
        try {
            this.id = json.getString("id");
            this.currentDate = json.getString("currentDate");
            this.model = json.getString("model");
            this.type = json.getString("type");
            this.engine = json.getString("engine");
            this.firstKilometraj = json.getString("firstKilometraj");
            this.seccendKilometraj = json.getString("seccendKilometraj");
            this.fuel = json.getString("fuel");
            this.calcDate = json.getString("calcDate");
            this.result = json.getString("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //JSON Methods
    JSONObject getInJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("currentDate", this.currentDate);
        jsonObject.put("model", this.model);
        jsonObject.put("type", this.type);
        jsonObject.put("engine", this.engine);
        jsonObject.put("firstKilometraj",this.firstKilometraj);
        jsonObject.put("seccendKilometraj", this.seccendKilometraj);
        jsonObject.put("fuel",this.fuel);
        jsonObject.put("calcDate", this.calcDate);
        jsonObject.put("result",this.result);
        return jsonObject;
    }

    //Getters and Setters
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(String calcDate) {
        this.calcDate = calcDate;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getFirstKilometraj() {
        return firstKilometraj;
    }

    public void setFirstKilometraj(String firstKilometraj) {
        this.firstKilometraj = firstKilometraj;
    }

    public String getSeccendKilometraj() {
        return seccendKilometraj;
    }

    public void setSeccendKilometraj(String seccendKilometraj) {
        this.seccendKilometraj = seccendKilometraj;
    }

    public String getFuel() {
        return fuel;
    }

    public void setFuel(String fuel) {
        this.fuel = fuel;
    }
}
