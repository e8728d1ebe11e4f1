/*
 * Provides a minus/plus stepper around a text view that works in one of two modes: an integer
 * between inclusive bounds, or an index into labels built from SpinnerValue entries. Both buttons
 * share one listener, which changes the value only within bounds. After a real change it sends an
 * Enter key down and up through dispatchKeyEvent, so code that watches key events learns of the
 * change. The selected getters read codedValues at the current index.
 */
package fentenix.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import fentenix.R;

public class Spinner extends LinearLayout{

	private TextView text;
	public int rangeValue;
	private int rangeFrom;
	private int rangeTo;
	public List<String> labels;
	public List<SpinnerValue> codedValues;
	private int selectedIndex;
	/**
	 * Once setRange sets this, nothing clears it, so range stepping wins even if setValues is
	 * called later.
	 */
	private boolean isRange = false;
	private ImageButton minus;
	private ImageButton plus;
	private OnClickListener onClick;
	
	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.spinner, this);
        initComponents();
	}
	
	private void initComponents() {
		text = (TextView)findViewById(R.id._spinner_text);
		
		// This runs in the constructor, before setRange or setValues can be called, so at that
		// point the text stays as the layout defines it.
		if (isRange)
			text.setText("" + rangeValue);
		else if (labels!=null)
			text.setText(labels.get(selectedIndex));

		minus = (ImageButton)findViewById(R.id._spinner_minus);
		minus.setOnClickListener(getOnClick());
		
		plus = (ImageButton)findViewById(R.id._spinner_plus);
		plus.setOnClickListener(getOnClick());
	}

	private OnClickListener getOnClick() {
		if (onClick == null){
			onClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The key events are only sent when the value actually changed
					step: {
						// At a bound the step is abandoned, and no key events are sent. For
						// example, with a range of 0 to 10 and a value of 0, minus does nothing;
						// with three labels at index 2, plus does nothing.
						if (v.getId() == R.id._spinner_minus) {
							if (isRange) {
								if (rangeValue<=rangeFrom)
									break step;
								
								rangeValue--;
								text.setText("" + rangeValue);
							}
							else {
								if (selectedIndex<=0)
									break step;
								
								selectedIndex--;
								text.setText(labels.get(selectedIndex));
							}
						} else {
							if (v.getId() != R.id._spinner_plus)
								break step;
							
							if (isRange) {
								if (rangeValue>=rangeTo)
									break step;
								
								rangeValue++;
								text.setText("" + rangeValue);
							}
							else {
								if (selectedIndex>=labels.size()-1)
									break step;
								
								selectedIndex++;
								text.setText(labels.get(selectedIndex));
							}
						}
						
						// Sent only after a real change, as a down and up pair that imitates a
						// full Enter press.
						Spinner.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent. KEYCODE_ENTER));
						Spinner.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent. KEYCODE_ENTER));
					}
					
					v.setTag(null);
				}
			};
		}
		return onClick;
	}

	public boolean isRange() {
		return isRange;
	}
	
	public void setValues(SpinnerValue[] values, String selectedCode){
		setValues(Arrays.asList(values), selectedCode);
	}
	
	/**
	 * The last value whose code matches wins. If none matches, selectedIndex keeps its previous
	 * value, which is 0 initially, or becomes 0 when that is past the end of the new list. An
	 * empty list shows no text.
	 */
	public void setValues(List<SpinnerValue> values, String selectedCode) {
		codedValues = values;
		labels = new LinkedList<String>();
		for (SpinnerValue v : values) {
			labels.add(v.label);
			if (v.strCode.equals(selectedCode))
				selectedIndex = labels.size()-1;
		}
		if (selectedIndex >= labels.size())
			selectedIndex = 0;
		text.setText(labels.isEmpty() ? "" : labels.get(selectedIndex));
	}
	
	public void setValues(SpinnerValue[] values, int selectedCode){
		setValues(Arrays.asList(values), selectedCode);
	}
	
	public void setValues(List<SpinnerValue> values, int selectedCode) {
		codedValues = values;
		labels = new LinkedList<String>();
		for (SpinnerValue v : values) {
			labels.add(v.label);
			// Matches intCode with ==, and otherwise follows the same rules as the string
			// overload. For example, codes 1, 2, 2 with selectedCode 2 select index 2.
			if (v.intCode == selectedCode)
				selectedIndex = labels.size()-1;
		}
		if (selectedIndex >= labels.size())
			selectedIndex = 0;
		text.setText(labels.isEmpty() ? "" : labels.get(selectedIndex));
	}
	
	/**
	 * Requires setValues to have been called with a non-empty list. With an empty list, get(0)
	 * throws.
	 */
	public int getSelectedInt() {
		return codedValues.get(selectedIndex).intCode;
	}
	
	public String getSelectedString() {
		return codedValues.get(selectedIndex).strCode;
	}
	
	public Object getSelectedObject() {
		return codedValues.get(selectedIndex).object;
	}
	
	public void setRange(int from, int to, int actual){
		// Stores the bounds and value but does not update the text; the shown number changes on
		// the next step. The actual value is not checked against the bounds.
		isRange = true;
		rangeFrom = from;
		rangeTo = to;
		rangeValue = actual;
	}
	
}
