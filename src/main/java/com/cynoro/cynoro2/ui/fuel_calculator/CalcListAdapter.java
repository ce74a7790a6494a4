/*
 * Shows the saved fuel-calculation entries in a RecyclerView and handles taps on them.
 * onBindViewHolder picks each row's text by whether the entry's result is empty: an empty result
 * means only the first odometer reading is stored, and a filled one means a finished calculation.
 * Tapping an unfinished entry opens alertEdit, which can reopen FuelCalculatorActivity with the
 * entry as JSON or lead on to alertDelete. Tapping a finished entry opens alertDelete, which can
 * also start an email through sendEmail. Deleting removes the entry from the in-memory list by
 * position and from the stored "calculatorArr" JSON array by id.
 */
package com.cynoro.cynoro2.ui.fuel_calculator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.ui.webview.WebViewActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalcListAdapter extends RecyclerView.Adapter<CalcListAdapter.MyViewHolder> {
    /**
     * Used for dialogs, preferences and starting activities; alertEdit casts it to
     * CalculatorListActivity, so it must be one.
     */
    private Context context;
    /**
     * The constructor keeps the caller's list reference without copying it, so removals made here
     * also change the activity's list.
     */
    private List<CalculatorModul> calculatorModulList;

    public CalcListAdapter(List<CalculatorModul> calculatorModulList, Context context) {
        this.calculatorModulList = calculatorModulList;
        this.context = context;
    }

    @NonNull
    @Override
    public CalcListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calculator_item, parent, false);
        return new CalcListAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // model and result are captured as finals here so that the click listener below acts on
        // the entry bound to this row.
        final CalculatorModul model = calculatorModulList.get(holder.getAdapterPosition());
        final String result = model.getResult();

        // An empty result marks an unfinished calculation, shown with its first odometer reading
        // and its date; otherwise the result is shown with both of its dates.
        if (result.isEmpty()) {
            String text = "מד הקילומטר על "+model.getFirstKilometraj()+"ק״מ בתידלוק הראשון.";
            holder.titleTV.setText(text);
            text  = " בתאריך "+model.getCurrentDate();
            holder.subTitleTV.setText(text);
        } else {
            String text = "התוצאה "+model.getResult()+ " ק״מ לליטר 1";
            holder.titleTV.setText(text);

            text = " בתאריכים "+model.getCalcDate()+" / "+model.getCurrentDate();
            holder.subTitleTV.setText(text);
        }

        holder.constraintLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Uses the same empty-result test as the text above; the position is read at click
                // time, so it reflects any shifts since binding.
                if (result.isEmpty()) {
                    alertEdit(model, holder.getAdapterPosition());
                } else {
                    alertDelete(model, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return calculatorModulList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView subTitleTV;
        ConstraintLayout constraintLayout;

        public MyViewHolder(@NonNull View view) {
            super(view);
            titleTV = view.findViewById(R.id.titleTV);
            subTitleTV = view.findViewById(R.id.subTitleTV);
            constraintLayout = view.findViewById(R.id.containerCL);
        }
    }

    /**
     * Asks for confirmation, then removes the entry at list index i and deletes its stored copy by
     * id. The index and the id are kept apart because the shown list is reversed relative to
     * storage, so index i does not match the stored order.
     */
    void alertDelete(final CalculatorModul model, final int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("מחיקה");
        builder.setMessage("האים את/ה בטוח/ה שברצונך למחוק את זה?");

        // Add the buttons
        builder.setPositiveButton("כן", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                calculatorModulList.remove(i);
                removeOldJsonObject(model.getId());
                notifyItemRangeRemoved(0, calculatorModulList.size());
                notifyDataSetChanged();
            }
        });

        // The email option appears only for finished calculations; when this dialog is reached
        // from alertEdit the result is empty, so the option is left out.
        if (!model.getResult().isEmpty()) {
            builder.setNeutralButton("שלח אי-מייל למוסך", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendEmail(model);
                }
            });
        }

        builder.setNegativeButton("סגור", null);

        // Set other dialog properties
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Create and show the AlertDialog
        builder.show();
    }

    /**
     * Rebuilds the stored array without any entry whose "id" equals id and writes it back, so
     * every matching entry is dropped, not only the first. If an element lacks "id" or parsing
     * fails, the JSONException is caught before the write, and storage stays unchanged.
     */
    void removeOldJsonObject(String id) {
        JSONArray dataJson = new JSONArray();
        String existingData = WebViewActivity.getDefaults("calculatorArr", context);

        try {

            // An empty stored string means nothing is saved yet; the loop then runs zero times and
            // an empty array is written back.
            if (!existingData.isEmpty()) {
                dataJson = new JSONArray(existingData);
            }

            JSONArray newArray = new JSONArray();

            for (int i = 0; i < dataJson.length(); i++) {
                JSONObject json = dataJson.getJSONObject(i);
                String mId = json.getString("id");

                if (!mId.equals(id)) {
                    newArray.put(json);
                }
            }

            WebViewActivity.setDefaults("calculatorArr",newArray.toString(),context);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to continue the unfinished calculation, close, or delete the entry through the same
     * confirmation as a direct delete.
     */
    void alertEdit(final CalculatorModul model, final int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("מחשבון דלק")
                .setMessage("המשך חישוב")
                .setPositiveButton("כן", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This Intent shadows the position parameter i; the delete button below
                        // still uses the parameter.
                        Intent i = new Intent(context, FuelCalculatorActivity.class);
                        try {
                            // The entry travels as a JSON string under the "jsonObject" key; after
                            // the calculator starts, the list activity finishes, which needs
                            // context to be a CalculatorListActivity.
                            i.putExtra("jsonObject",model.getInJsonObject().toString());
                            context.startActivity(i);
                            ((CalculatorListActivity)context).finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("סגור",null)
                .setNeutralButton("מחק", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDelete(model,i);
                    }
                })
                // Set other dialog properties
                .setIcon(android.R.drawable.ic_dialog_info)

                // Create and show the AlertDialog
                .show();
    }

    /**
     * Builds a mailto intent to a fixed address, also set as EXTRA_EMAIL, with the result, the car
     * model and type, an optional engine size and the two dates as the body, and opens a chooser.
     */
    void sendEmail(CalculatorModul modul) {
        Intent intent = new Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "garage@mail.example", null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"garage@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Green Garage");
        String text1 = "צריכת הדלק "+modul.getResult()+" ק״מ לליטר 1";
        String carModel = "";
        String text2 = " בתאריכים "+modul.getCalcDate()+" - "+modul.getCurrentDate();
        String carType = "";

        // The engine label is added only when an engine value exists; with an empty engine, the
        // car line just ends in a newline.
        if (!modul.getEngine().isEmpty()) {
            carType = " נפח מנוע ";
        }

        carModel = "סוג רכב "+modul.getModel()+" "+modul.getType() + "\n"+carType+modul.getEngine();

        intent.putExtra(Intent.EXTRA_TEXT, text1+"\n\n"+carModel + "\n\n" + text2);
        try {
            context.startActivity(Intent.createChooser(intent, "Green Garage"));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "אין אפליקציה מותקנת לשליחת דואר אלקטרוני.", Toast.LENGTH_SHORT).show();
        }
    }
}
