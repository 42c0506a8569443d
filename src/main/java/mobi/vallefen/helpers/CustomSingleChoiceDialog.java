/*
 * A filterable single-choice list dialog. Text typed into the edit field filters the list through
 * the adapter's filter. Tapping an item posts a SingleChoiceEvent carrying that item's index in
 * the original array on the default EventBus, then closes the dialog. The text watcher is attached
 * in the constructor and removed in onStop.
 */
package mobi.vallefen.helpers;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.SingleChoiceEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Klasa obsługi menu select
 **/

public class CustomSingleChoiceDialog extends Dialog implements android.view.View.OnClickListener {

    private ArrayAdapter<String> adapter;
    private EditText singleChoiceEditText;
    private ListView singleChoiceList;
    /**
     * Only onTextChanged does anything: it passes each change to the adapter's filter, which
     * narrows the visible rows.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            adapter.getFilter().filter(s);
        }

    };

    /**
     * cityList is both the adapter's data and the lookup table for the posted index, so its order
     * defines the indices that receivers get.
     */
    public CustomSingleChoiceDialog(Context context, final String[] cityList) {
        super(context);
        setContentView(R.layout.dialog_single_choice);

        setTitle("Select City");

        TextView singleChoiceTitleTextView = (TextView) findViewById(R.id.singleChoiceTitleTextView);
        singleChoiceEditText = (EditText) findViewById(R.id.singleChoiceEditText);
        singleChoiceEditText.addTextChangedListener(filterTextWatcher);
        singleChoiceList = (ListView) findViewById(R.id.singleChoiceList);

        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, cityList);
        singleChoiceList.setAdapter(adapter);

        singleChoiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicked positions refer to the filtered list, so the clicked string is searched
                // for in the full array. Example: with Alpha, Beta, Gamma and a filter showing
                // only Gamma at position 0, the loop finds index 2. With duplicate strings, the
                // index of the first match is posted.
                for(int i = 0; i < cityList.length; i++){
                    if(cityList[i].equals(singleChoiceList.getItemAtPosition(position))){
                        EventBus.getDefault().post(new SingleChoiceEvent(i));
                        break;
                    }
                }
                // The dialog closes on every click, even when no entry matched and no event was
                // posted.
                dismiss();
            }
        });

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onStop() {
        // Once the dialog stops, typing in the field no longer filters the list.
        singleChoiceEditText.removeTextChangedListener(filterTextWatcher);
    }
}
