/*
 * Builds a labelled form row: a vertical LinearLayout that inflates either an editable or a
 * read-only name/value layout, optionally followed by a divider. XML attributes set editability,
 * label, hint, input type, initial value, divider margins and label weight. The row keeps the text
 * shown in its value view apart from a real value object passed to setFieldValue, plus a key
 * chosen by the caller. Only one of the EditText or TextView value fields is set, chosen once in
 * init.
 */
package com.alnoro.caraffinity.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.caraffinity.R;

public class CarAffinityFormItem extends LinearLayout {
 
	/**
	 * Read in the XML constructor before init(), because init() picks the layout and the value
	 * view from it. The context-only constructor leaves it false, which gives a read-only row.
	 */
	private boolean mValueIsEditable = false;
	private EditText mFieldEditableValue;
	private TextView mFieldValueTextView;
    private AutoCompleteTextView mFieldNameAutocompleteView;
	private TextView mFieldNameTextView;
	/**
	 * Holds the object passed to setFieldValue. Typing into the editable field does not change it,
	 * so it can differ from getFieldValue.
	 */
	private Object mFieldValue; 
    private String mFieldKey;
	
	public CarAffinityFormItem(Context context) {
        super(context);
        init();
	}
	
	public CarAffinityFormItem(Context context, AttributeSet attrs) {
	    super(context, attrs);
        TypedArray a=context.getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.CarAffinityFormItem,
            0, 0
        );
        try {
            // Must be set before init() so that the editable layout is inflated and
            // mFieldEditableValue exists for the hint and input type below.
            mValueIsEditable = a.getBoolean(R.styleable.CarAffinityFormItem_form_item_is_editable, false);
            init();
            mFieldNameTextView.setText(a.getString(R.styleable.CarAffinityFormItem_form_item_name));
            if (mValueIsEditable) {
                mFieldEditableValue.setHint(a.getString(R.styleable.CarAffinityFormItem_form_item_hint));
                Integer inputType = a.getInteger(R.styleable.CarAffinityFormItem_form_item_inputType, InputType.TYPE_CLASS_TEXT);
                // For a password only the mask is applied and the layout's input type is left
                // unchanged.
                if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    mFieldEditableValue.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mFieldEditableValue.setInputType(inputType);
                }
            }
            // An XML value is a plain string, so it serves as both the real value and the
            // displayed value.
            if (a.getString(R.styleable.CarAffinityFormItem_form_item_value) != null) {
                setFieldValue(a.getString(R.styleable.CarAffinityFormItem_form_item_value), a.getString(R.styleable.CarAffinityFormItem_form_item_value));
            }
            if (a.getBoolean(R.styleable.CarAffinityFormItem_form_item_show_divider, false)) {
                // The divider is added after the inner layout, so in this vertical layout it sits
                // below the row. Its height comes from R.dimen.divider_height and its side margins
                // from the attributes.
                View divider = new View(context);
                divider.setBackgroundColor(getResources().getColor(R.color.very_light_grey));
                LinearLayout.LayoutParams params = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.divider_height));
                int marginLeft = a.getDimensionPixelSize(R.styleable.CarAffinityFormItem_form_item_divider_margin_left, 0);
                int marginRight = a.getDimensionPixelSize(R.styleable.CarAffinityFormItem_form_item_divider_margin_right, 0);
                params.setMargins(marginLeft, 0, marginRight, 0);
                addView(divider, params);
            }
            float nameWeight = a.getFloat(R.styleable.CarAffinityFormItem_form_item_name_weight, 1);
            // A weight of 1 keeps the inflated layout's own params. Any other weight, say 2,
            // replaces the label's params with width 0 and weight 2. In the editable layout the
            // weight goes to the view with id form_item_l_name.
            if (nameWeight != 1) {
                if (!mValueIsEditable) {
                    findViewById(R.id.form_item_name).setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, nameWeight));
                } else {
                    findViewById(R.id.form_item_l_name).setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, nameWeight));
                }
            }
        } finally {
            // Recycling in finally releases the TypedArray even when inflation or a lookup above
            // throws.
            a.recycle();
        }
	}

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        LinearLayout innerLayout;
        if (mValueIsEditable) {
            // Inflated without a parent, so addView gives it default params from this
            // LinearLayout.
            innerLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_item_editable, null);
        } else {
            innerLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_item, null);
        }
        addView(innerLayout);
        mFieldNameTextView = (TextView) innerLayout.findViewById(R.id.form_item_name);
        if( mValueIsEditable) {
            mFieldEditableValue = (EditText) innerLayout.findViewById(R.id.form_item_value);
        } else {
            mFieldValueTextView = (TextView) innerLayout.findViewById(R.id.form_item_value);
        }
    }
	
	public void setFieldValue(Object fieldValue, String displayedValue) {
        mFieldValue = fieldValue; // Real value
        if( mValueIsEditable){
            mFieldEditableValue.setText(displayedValue);
        }else{
            mFieldValueTextView.setText(displayedValue);
        }
	}

    public void clearFieldValue() {
        mFieldValue = null;
        if(mValueIsEditable){
            mFieldEditableValue.setText("");
        }else{
            mFieldValueTextView.setText("");
        }
    }
	
	/**
	 * Returns the text currently on screen, not the real value; for an editable row this includes
	 * whatever the user has typed.
	 */
	public String getFieldValue() {
	    return (mValueIsEditable) 
	    		? mFieldEditableValue.getText().toString()
	    		: mFieldValueTextView.getText().toString();
	}
	
	public Object getFieldRealValue() {
	    return mFieldValue;
	}

    @Override
    public void clearFocus() {
        // Only the value view loses focus; the name view is left as it is and LinearLayout's own
        // clearFocus is not called.
        if(mValueIsEditable){
            mFieldEditableValue.clearFocus();
        }else{
            mFieldValueTextView.clearFocus();
        }
    }

    public String getFieldKey() {
        return mFieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.mFieldKey = fieldKey;
    }

    public void setFieldName(String fieldName) {
        mFieldNameTextView.setText(fieldName);
    }

    /**
     * Does nothing on a read-only row, where mFieldEditableValue is null. The key-listener setter
     * below behaves the same way.
     */
    public void setEditableOnFocusChangeListener(OnFocusChangeListener listener){
        if(mFieldEditableValue != null) {
            mFieldEditableValue.setOnFocusChangeListener(listener);
        }
    }

    public void setEditableOnKeyListener(OnKeyListener listener){
        if(mFieldEditableValue != null) {
            mFieldEditableValue.setOnKeyListener(listener);
        }
    }
}
