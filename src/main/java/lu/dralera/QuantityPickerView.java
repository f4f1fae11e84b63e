/*
 * Lets the user pick a quantity as a packaging label, a whole-number part and a thousandths part,
 * each stepped by its own plus and minus buttons that wrap around at the ends. setValues must run
 * first, since the click handlers and setDefaultValues index into the packaging and decimal lists
 * it stores; setDefaultValues then places the three indices and refreshes the texts. Each click
 * handler changes an index, rewrites the texts and calls fireValueChanged; some also call
 * performClick on another button to avoid a zero quantity, so one tap can notify listeners more
 * than once. getQuantity reads the result back from the shown texts.
 */
package lu.dralera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class QuantityPickerView extends FrameLayout{
	
	/**
	 * The listeners of this picker only, which go with it.
	 */
	private final ArrayList<ValueChangedListener> mListListener=new ArrayList<ValueChangedListener>();
	private Button				plusPackaging;
	private Button				plusUnity;
	private Button				plusDecimal;
	private Button				minusPackaging;
	private Button				minusUnity;
	private Button				minusDecimal;
	
	private TextView			textPackaging;
	private TextView			textUnity;
	public TextView			textDecimal;
	
	/**
	 * Packaging values handed to ToolsClass to build the label; indexed by currentPackagingId.
	 */
	private List<Integer>		mPackagingList;
	/**
	 * Thousandths values; each is shown as three digits, so 5 shows as 005 and 250 as 250.
	 */
	private List<Integer>		mDecimalList;
	
	private int 				currentPackagingId;
	/**
	 * Unlike the other two, this is the whole-number count itself, not a list index.
	 */
	private int 				currentUnityId;
	private int 				currentDecimalId;

	public QuantityPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QuantityPickerView(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context) 
	{
		LayoutInflater inflater=LayoutInflater.from(context);

		// Inflated with a null parent, so the params passed here make it match this view's width
		// and wrap its content's height.
		addView(inflater.inflate(R.layout.quantity_picker_view, null),new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		plusPackaging 	= (Button) findViewById(R.id.plus_button_packagingLayout);
		plusUnity		= (Button) findViewById(R.id.plus_button_unityLayout);
		plusDecimal 	= (Button) findViewById(R.id.plus_button_decimalLayout);
		minusPackaging 	= (Button) findViewById(R.id.minus_button_packagingLayout);
		minusUnity 		= (Button) findViewById(R.id.minus_button_unityLayout);
		minusDecimal 	= (Button) findViewById(R.id.minus_button_decimalLayout);
		
		textPackaging 	= (TextView) findViewById(R.id.text_value_packagingLayout);
		textUnity		= (TextView) findViewById(R.id.text_value_unityLayout);
		textDecimal 	= (TextView) findViewById(R.id.text_value_decimalLayout);
				
		plusUnity.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				// From the limit, or any negative value, the count is set to -1 so the
				// pre-increment below yields 0.
				if(currentUnityId < 0 || currentUnityId >= Constants.PRODUCTS_LIMIT_QUANTITY){
					currentUnityId = -1;
				}
				textUnity.setText(Integer.toString(++currentUnityId));
				updateTextPackaging();
				// A zero whole part stays only when decimals carry the amount: with decimals
				// enabled and at index 0 the decimal steps up, so 0.000 becomes 0 plus the second
				// decimal value; with decimals disabled the count steps again to 1.
				if (currentUnityId == 0)
					if(textDecimal.isEnabled() && currentDecimalId == 0)
						plusDecimal.performClick();
					else if(!textDecimal.isEnabled())
						plusUnity.performClick();
				
				fireValueChanged();
			}
		});
		
		plusDecimal.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				// Past the last decimal, the index is set to -1 so the pre-increment wraps it to
				// 0.
				if(currentDecimalId == mDecimalList.size()-1){
					currentDecimalId = -1;
				}
				DecimalFormat df = new DecimalFormat("000");
				textDecimal.setText(""+df.format(mDecimalList.get(++currentDecimalId)));
				// If this lands on 0.000, the whole part is stepped up to 1.
				if (currentDecimalId == 0 && currentUnityId == 0)
				plusUnity.performClick();
				
				fireValueChanged();
			}
		});
		
		plusPackaging.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				// Past the last packaging, the index is set to -1 so the increment wraps it to 0.
				if(currentPackagingId == mPackagingList.size()-1){
					currentPackagingId = -1;
				}
				currentPackagingId++;
				updateTextPackaging();

                String newTextPackaging = textPackaging.getText().toString();

				// When the new label matches one of these resource strings, plurals chosen by the
				// current count, the decimal column is locked at index 0 and a zero whole part is
				// pushed to 1; any other label re-enables the decimal column.
				if(newTextPackaging.equals(getResources().getString(R.string.PcKey))
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.boiteKey, currentUnityId))
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.bouteilleKey, currentUnityId)) 
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.paquetKey, currentUnityId))
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.potKey, currentUnityId))
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.sachetKey, currentUnityId))){
					plusDecimal.setEnabled(false);
					minusDecimal.setEnabled(false);
					DecimalFormat df = new DecimalFormat("000");
					textDecimal.setText(""+df.format(mDecimalList.get(0)));
					currentDecimalId = 0;
					if (currentUnityId == 0)
				    	plusUnity.performClick();
					textDecimal.setEnabled(false);
				}
				else {
					plusDecimal.setEnabled(true);
					minusDecimal.setEnabled(true);
					textDecimal.setEnabled(true);
				}
				fireValueChanged();
			}
		});
		
		minusUnity.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				// From 0, or out of range, the count is set to the limit plus one so the
				// pre-decrement yields the limit.
				if(currentUnityId <= 0 || currentUnityId > Constants.PRODUCTS_LIMIT_QUANTITY){
					currentUnityId = (int) Constants.PRODUCTS_LIMIT_QUANTITY + 1;
				}
				textUnity.setText(Integer.toString(--currentUnityId));
				updateTextPackaging();
				
				// Same zero guard as in plusUnity, except that with decimals disabled the count
				// steps down again, so going below 1 lands on the limit.
				if (currentUnityId == 0)
				if(textDecimal.isEnabled() && currentDecimalId == 0)
					plusDecimal.performClick();
				else if(!textDecimal.isEnabled())
					minusUnity.performClick();
				
				fireValueChanged();
			}
		});
		
		minusDecimal.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				// From index 0, the index is set to the list size so the pre-decrement wraps it to
				// the last decimal.
				if(currentDecimalId == 0){
					currentDecimalId = mDecimalList.size();
				}
				DecimalFormat df = new DecimalFormat("000");
				textDecimal.setText(""+df.format(mDecimalList.get(--currentDecimalId)));
				if (currentDecimalId == 0 && currentUnityId == 0)
				plusUnity.performClick();
				
				fireValueChanged();
			}
		});
		
		minusPackaging.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				// Steps packaging backward, wrapping from 0 to the last entry, then runs the same
				// label check as plusPackaging.
				if(currentPackagingId == 0){
					currentPackagingId = mPackagingList.size();
				}
				currentPackagingId--;
				updateTextPackaging();

                String newTextPackaging = textPackaging.getText().toString();

				if(newTextPackaging.equals(getResources().getString(R.string.PcKey))
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.boiteKey, currentUnityId)) 
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.bouteilleKey, currentUnityId)) 
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.paquetKey, currentUnityId)) 
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.potKey, currentUnityId)) 
				||newTextPackaging.equals(getResources().getQuantityString(R.plurals.sachetKey, currentUnityId))){

					plusDecimal.setEnabled(false);
					minusDecimal.setEnabled(false);
					DecimalFormat df = new DecimalFormat("000");
					textDecimal.setText(""+df.format(mDecimalList.get(0)));
					currentDecimalId = 0;
					if (currentUnityId == 0)
				    	plusUnity.performClick();
					textDecimal.setEnabled(false);
				}
				else {
					plusDecimal.setEnabled(true);
					minusDecimal.setEnabled(true);
					textDecimal.setEnabled(true);
				}
				fireValueChanged();
			}
		});
		
	}
	
	public void setValues(List<Integer> packagingList,List<Integer> decimalList)
	{
		mPackagingList=packagingList;
		mDecimalList=decimalList;

		// With a single packaging choice there is nothing to cycle, so both packaging buttons are
		// disabled.
		if (mPackagingList.size() == 1) {
			plusPackaging.setEnabled(false);
			minusPackaging.setEnabled(false);
		} else {
			plusPackaging.setEnabled(true);
			minusPackaging.setEnabled(true);
		}
	}
	
	/**
	 * Sets all three indices at once without firing listeners; aDecimalId must be a valid index
	 * into the list from setValues. A matched label resets the decimal to index 0, but unlike the
	 * click handlers a zero whole part is left as it is.
	 */
	public void setDefaultValues(int aPackagingId,int aUnityId,int aDecimalId)
	{
		currentPackagingId=aPackagingId;
		currentUnityId=aUnityId;
		currentDecimalId=aDecimalId;
		updateTextPackaging();
		textUnity.setText(Integer.toString(currentUnityId));
		DecimalFormat df = new DecimalFormat("000");
		textDecimal.setText(df.format(mDecimalList.get(currentDecimalId)));
		
		String newTextPackaging = textPackaging.getText().toString();
		
		if(newTextPackaging.equals(getResources().getString(R.string.PcKey))
		||newTextPackaging.equals(getResources().getQuantityString(R.plurals.boiteKey, currentUnityId)) 
		||newTextPackaging.equals(getResources().getQuantityString(R.plurals.bouteilleKey, currentUnityId)) 
		||newTextPackaging.equals(getResources().getQuantityString(R.plurals.paquetKey, currentUnityId)) 
		||newTextPackaging.equals(getResources().getQuantityString(R.plurals.potKey, currentUnityId)) 
		||newTextPackaging.equals(getResources().getQuantityString(R.plurals.sachetKey, currentUnityId))){

			plusDecimal.setEnabled(false);
			minusDecimal.setEnabled(false);
			textDecimal.setText(""+df.format(mDecimalList.get(0)));
			currentDecimalId = 0;
			textDecimal.setEnabled(false);
		}
		else {
			plusDecimal.setEnabled(true);
			minusDecimal.setEnabled(true);
			textDecimal.setEnabled(true);
		}
	}
	
	private void updateTextPackaging()
	{
		int packagingIndex = currentPackagingId;
		// An index beyond the list is clamped to the last entry, e.g. index 5 with three
		// packagings shows the third.
		if(currentPackagingId >= mPackagingList.size())
			packagingIndex = mPackagingList.size()-1;
		// The label also depends on the count, which is why the unity handlers call this after
		// each change.
		textPackaging.setText(ToolsClass.getStringFromContext(getContext(), mPackagingList.get(packagingIndex),currentUnityId));
	}
	
	public QuantityPickerView getView() 
	{
		return this;
	}
	
	public String getPackagingValue()
	{
		return textPackaging.getText().toString();
	}
	
	public String getUnityValue()
	{
		return textUnity.getText().toString();
	}
	
	public String getDecimalValue()
	{
		return textDecimal.getText().toString();
	}
	
	public float getQuantity()
	{
		// Combines the two shown texts, e.g. 2 and 250 give 2 + 250/1000.0 = 2.25, then narrows to
		// float.
		return (float) ( Integer.parseInt( textUnity.getText().toString() ) + ( Integer.parseInt( textDecimal.getText().toString() ) / 1000.0 ) );
	}
	
	public void setOnValueChangedListener(ValueChangedListener aListener)
	{
		// Each call adds another listener; none is replaced or removed.
		mListListener.add(aListener);
	}
	
	private void fireValueChanged()
	{
		// Notifies in reverse registration order, newest listener first.
		for(int i = mListListener.size()-1 ; i>=0;i--)
			mListListener.get(i).onValuesChanged(currentPackagingId, currentUnityId, currentDecimalId);
	}
	
	public static interface ValueChangedListener 
	{
		public void onValuesChanged(int aPackagingId,int aUnityId,int aDecimalId);
	}

}
