/*
 * Text field with autocomplete suggestions and a button that opens the full suggestion list.
 * setDataSource fills the AutoCompleteTextView from a string list, and the text and listener
 * methods forward to that field. Opening the list through the button or DropdownTouchListener
 * first calls the completeness callback, so setDataComplishedListener must be called before either
 * is used.
 */
package com.norrinor.ui;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.List;

public class EditableSpinner extends RelativeLayout {

	private Context mContext;
	private AutoCompleteTextView mAutoTextView;
	private ArrayAdapter<String> mArrayAdapter;
	private ImageButton mBtn;
	
	private EditActivity.ToastCallBack mCallBack;
	
	public EditableSpinner(Context context,AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.editspinner, this, true);
		mAutoTextView = (AutoCompleteTextView) findViewById(R.id.autoTextview);
		mContext = context;
		mBtn = (ImageButton) findViewById(R.id.dropdownBtn);
		mBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mCallBack.isDataComplished();
				mAutoTextView.showDropDown();
			}
			
		});
	}
	
	public void setDataComplishedListener(EditActivity.ToastCallBack callBack){
		this.mCallBack = callBack;
	}
	
	public void setDataSource(List<String> list){
		// A null list keeps whatever adapter was set before.
		if(list != null){
			mArrayAdapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_list_item_1,list);
			mAutoTextView.setAdapter(mArrayAdapter);
		}
	}
	
	public String getText(){
		return mAutoTextView.getText().toString();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mAutoTextView.setOnItemClickListener(listener);
	}

	public void setOnTextListenter(TextWatcher watcher){
		mAutoTextView.addTextChangedListener(watcher);
	}
	
	public void setText(String text) {
		mAutoTextView.setText(text);
	}
	
	public class DropdownTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 抬起时若点在右侧下拉区域，则展开下拉列表
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mCallBack.isDataComplished();
				// Example: with width 400, right padding 20 and space_4_touch 40, only a release
				// beyond x 340 opens the list, but the callback runs on every release.
				if (event.getX() > mAutoTextView.getWidth() - mAutoTextView.getPaddingRight() - getResources().getDimension(R.dimen.space_4_touch)) {
					mAutoTextView.showDropDown();
				}
			}
			// Returning false lets the text field still handle the touch itself, such as cursor
			// placement and focus.
			return false;
		}
		
	}
	
}
