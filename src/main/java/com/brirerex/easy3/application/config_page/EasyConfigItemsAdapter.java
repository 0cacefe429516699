/*
 * Turns a list of EasyConfigItem objects into list rows and picks a layout for each item by its
 * Type: a header, a plain value, a value with a write button, a counter with a reset button, or an
 * action button. Each row shows the item name, and every row except headers and actions also shows
 * its value text. Button clicks go back to the item's own write, reset or action listener.
 * Editable rows open a numeric input dialog whose parsed value is passed to writeValue.
 */
package com.brirerex.easy3.application.config_page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.brirerex.easy3.R;

import java.util.ArrayList;

public class EasyConfigItemsAdapter extends BaseAdapter
{
	/**
	 * The caller's own list object is stored here and read by position on every call, so changes
	 * to it appear after notifyDataSetChanged.
	 */
	private ArrayList<EasyConfigItem> 	mData;
	private final Activity 				mContext;

	public boolean currentlyHasFocus = false;


	public EasyConfigItemsAdapter(Activity context, ArrayList<EasyConfigItem> data)
	{
		this.mContext = context;
		this.mData = data;

		notifyDataSetChanged();
	}


	@Override public int 		getCount()	{	return (mData.size()); }

	/**
	 * The framework expects view types from 0 to this count minus one, and the five row types use
	 * 0 to 4.
	 */
	@Override public int 		getViewTypeCount() { return(5); }

	/**
	 * The item's Type is used directly as the view type, so the list only recycles a row into a
	 * row of the same layout.
	 */
	@Override public int 		getItemViewType(int position)  { 	return (mData.get(position).Type); }

	@Override public EasyConfigItem getItem(int position) {	return (mData.get(position)); }

	/**
	 * The position doubles as the id, so an item's id changes whenever items are inserted or
	 * removed before it.
	 */
	@Override public long 		getItemId(int position)	{ return position;}


	public @Override View 		getView(int position, View previousView, ViewGroup parent)
	{
		// A non-null previousView comes from a row of the same view type, so it already has this
		// type's layout and only needs rebinding.
		int itemType = getItemViewType(position);
		final EasyConfigItem item = mData.get(position);
		View view = previousView;
		LayoutInflater inflater = mContext.getLayoutInflater();
		
		switch(itemType) {

			// Header rows bind nothing here, only the shared name text below.
			case EasyConfigItem.eItemType.headerItem:
				if (view == null) {
					view = inflater.inflate(R.layout.easy_config_header, parent, false);
				}
			break;

			case EasyConfigItem.eItemType.simpleItem:
				if (view == null) {
					view = inflater.inflate(R.layout.easy_config_simple_value, parent, false);
				}

				// The value text shows n/a when the item has no value string yet.
				TextView textView = view.findViewById(R.id.itemValueTextView);
				textView.setText(item.getValueAsString());
			break;

			case EasyConfigItem.eItemType.editableItem:
				if (view == null)
				{
					view = inflater.inflate(R.layout.easy_config_editable_value, parent, false);
				}
				// Listeners are set on every bind, so a recycled row acts for the item it shows.
				View editButton = view.findViewById(R.id.itemWriteButton);
				editButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

							// set title
							alertDialogBuilder.setTitle("Enter new value");
							// create text input
							final EditText input = new EditText(mContext);
							input.setInputType(InputType.TYPE_CLASS_NUMBER);
							// The dialog opens with the current value text, which may be n/a, and
							// pressing OK on that unchanged text fails to parse and writes
							// nothing.
							input.setText(item.getValueAsString());
							alertDialogBuilder.setView(input);
							input.requestFocus();
							
							// set dialog message
							alertDialogBuilder
									.setPositiveButton("OK",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											// parse and write the new value, invalid input is ignored
											try{
												// For example, input 42 calls writeValue(42), while
												// an empty field or a number beyond int range throws
												// NumberFormatException and writes nothing.
												int value =  Integer.parseInt(input.getText().toString()); // get new value
												item.writeValue(value);
											} catch(Exception e){
											}
										}
									})
									.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											// if this button is clicked, just close
											// the dialog box and do nothing
											dialog.cancel();
										}
									});

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();

							// show it
							alertDialog.show();
						}
					}
				);

				TextView writeTextView = view.findViewById(R.id.itemValueTextView);
				writeTextView.setText(item.getValueAsString());
				// A disabled item keeps its value visible, but its write button cannot be pressed.
				editButton.setEnabled(item.isEnabled());
			break;

			case EasyConfigItem.eItemType.counterItem:
				if (view == null) {
					view = inflater.inflate(R.layout.easy_config_counter, parent, false);
				}
				View resetButton = view.findViewById(R.id.itemResetButton);
				resetButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									// resetValue does nothing when the item has no reset listener.
									item.resetValue();
							}
						}
				);

				// The counter layout shows its value in this view rather than in
				// itemValueTextView.
				TextView counterTextView = view.findViewById(R.id.itemSignalStrengthTextView);
				counterTextView.setText(item.getValueAsString());
				resetButton.setEnabled(item.isEnabled());
				break;

			case EasyConfigItem.eItemType.actionItem:
				if (view == null)
				{
					view = inflater.inflate(R.layout.easy_config_action, parent, false);
				}

				// Action rows show no value text, only the name and the button.
				View actionButton = view.findViewById(R.id.itemActionButton);
				actionButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								item.doAction();
							}
						}
				);
				actionButton.setEnabled(item.isEnabled());
			break;

			default:
				// Any other Type, including unknown, gets no row view at all.
				return (null);
		}

		// Every inflated layout must contain itemNameTextView, since all five handled row types
		// reach this shared step.
		TextView nameTextView = view.findViewById(R.id.itemNameTextView);
		nameTextView.setText(item.getName());
							
		return view;
	}
	
	
}
