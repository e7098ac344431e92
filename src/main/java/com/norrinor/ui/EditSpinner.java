/*
 * Compound field for entering a remark, either by picking from a spinner or by typing free text.
 * setType chooses the option list. Type 0 uses R.array.remarks, where position 6 swaps the spinner
 * for a text box and a button that swaps back. Any other type uses R.array.remarks_relocate and
 * shows the spinner. setText maps a stored string to a type and position, and getText reads it
 * back. The selection listener notifies the completeness callback and, for the relocate list,
 * reports moves between option groups to OnHouseChangeListener.
 */
package com.norrinor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

public class EditSpinner extends RelativeLayout {
	private Context mContext;

	private Spinner remarksSpinner;
	private EditText remarksText;
	private ImageButton remarksBtn;
	
	/**
	 * Called on every selection so the host can recompute completeness; it may stay null.
	 */
	private EditActivity.ToastCallBack mCallBack;
	OnHouseChangeListener listener;
	
	/**
	 * Changed only through setType; it selects the option list and how selection and getText
	 * behave.
	 */
	private int mType = 0;				// 0 原始组 1 复核组
	/**
	 * Last accepted position. In non-zero types, a move between groups is reported to the listener
	 * and this value is left unchanged, so the listener receives both the old and the new
	 * position.
	 */
	private int mSelectIndex = 0;

	/**
	 * 处理复核组中选项切换的弹窗接口
	 * 
	 */
	public interface OnHouseChangeListener {
		/**
		 * @param type
		 * 		OnhouseChange中item的类型
		 * @param selectItem
		 * 		旧的item
		 * @param nowItem
		 * 		新的item
		 * 
		 * @return void
		 */
		public void HouseChange(int type, int selectItem, int nowItem);

	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param attrs
	 * 
	 */
	public EditSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.spinneractivity, this, true);

		remarksSpinner = (Spinner) findViewById(R.id.remarksSpinner);
		remarksText = (EditText) findViewById(R.id.remarksTv);
		remarksBtn = (ImageButton) findViewById(R.id.remarksBtn);
		
		editableSpinner();
	}
	
	/**
	 * 
	 * 监听HouseChangelistener
	 * 
	 * @param l
	 * @return void
	 */
	public void setOnHouseChangeListener(OnHouseChangeListener l) {
		this.listener = l;
	}
	
	/**
	 * 
	 * 返回分级组别
	 * 
	 * @return int
	 */
	public int getType(){
		return mType;
	}
	
	public int getIndex(){
		return remarksSpinner.getSelectedItemPosition();
	}
	
	/**
	 * 
	 * 通过变量type，决定使用哪个来源表
	 * 
	 * @return void
	 */
	public void setType(int type){
		mType = type;
		// Replacing the adapter and selecting 0 comes first, so callers such as setText must
		// choose their position afterward.
		ArrayAdapter<CharSequence> adapter;
		
		switch (mType) {
		// 来源表为remarks array
		case 0:
			adapter = ArrayAdapter.createFromResource(mContext,
					R.array.remarks, android.R.layout.simple_spinner_dropdown_item);
			break;

		// 来源表为remarks_relocate array
		default:
			adapter = ArrayAdapter.createFromResource(mContext,
					R.array.remarks_relocate,
					android.R.layout.simple_spinner_dropdown_item);
			// 保证两个控件的替换，默认使用的控件为spinner
			remarksText.setVisibility(View.GONE);
			remarksBtn.setVisibility(View.GONE);
			remarksSpinner.setVisibility(View.VISIBLE);
			
			break;
		}
		remarksSpinner.setAdapter(adapter);
		remarksSpinner.setSelection(0);
	}
	
	/**
	 * 
	 * @param callBack
	 * @return void
	 */
	public void setDataComplishedListener(EditActivity.ToastCallBack callBack) {
		this.mCallBack = callBack;
	}

	/**
	 * 
	 * 根据不同的String输入，进行回显内容的判断
	 * 
	 * @return void
	 */
	public void setText(String text) {
		// Each case calls setType first, because that replaces the adapter and resets the
		// selection to 0; the position chosen afterward is the one kept.
		switch (text) {
		case "有房待拆":
			//有房待拆 对应的strings中的remarks中的第1个元素，索引为0
			setType(0);
			remarksSpinner.setSelection(0);
			break;

		case "已拆未复垦":
			//已拆未复垦 对应的strings中的remarks中的第2个元素，索引为1
			setType(0);
			remarksSpinner.setSelection(1);
			break;

		case "已复垦":
			//已复垦 对应的strings中的remarks中的第3个元素，索引为2
			setType(0);
			remarksSpinner.setSelection(2);
			break;

		case "传统村落":
			//传统村落 对应的strings中的remarks中的第四个元素，索引为3
			setType(0);
			remarksSpinner.setSelection(3);
			break;
		
		case "搬迁意愿改变":
			//第6个元素是搬迁意愿改变，索引为5
			setType(0);
			remarksSpinner.setSelection(5);
			break;

		case "无房":
			//无房 对应的strings中的remarks中的第5个元素，索引为4
			setType(0);
			remarksSpinner.setSelection(4);
			break;
		//以下是搬迁组的内容，strings中的remarks_relocate中，索引为0到4	
		case "2016已搬迁":
			setType(1);
			// setPosition also stores mSelectIndex, so when the spinner later reports the position
			// (for example 2), mSelectIndex already equals it and no HouseChange is raised.
			setPosition(0);
			break;
			
		case "2017已搬迁":
			setType(1);
			setPosition(1);
			break;
			
		case "未搬迁":
			setType(1);
			setPosition(2);
			break;
			
		case "非搬迁户":
			setType(1);
			setPosition(3);
			break;
			
		case "无房或由他人采集":
			setType(1);
			setPosition(4);
			break;
			
		// 以上其他都按照原始组中的内容显示
		default:
			//其他 对应的strings中的remarks中的第7个元素，索引为6，文字写入编辑框
			setType(0);
			// Unknown text such as "abc" selects position 6 and puts "abc" in the text box, which
			// getText then returns.
			remarksSpinner.setSelection(6);
			remarksText.setText(text);
			break;
		}
	}

	/**
	 * 
	 * 获取不同情况下的spinner text
	 * 
	 * @return String
	 */
	public String getText() {
		String text = "";
		// Any type other than 0, 1 or 2 yields the empty string.
		switch (mType) {
		case 0:
			// At position 6 the typed text is returned instead of the item label.
			if(remarksSpinner.getSelectedItemPosition() != 6){
				text = remarksSpinner.getSelectedItem().toString();
			}else{
				text = remarksText.getText().toString();
			}
			break;
			
		case 1:
		case 2:
			text = remarksSpinner.getSelectedItem().toString();
			break;
		}
		return text;
	}
	
	public void setPosition(int position) {		
		mSelectIndex = position;
		remarksSpinner.setSelection(position);
	}

	/**
	 * 
	 * 编辑spinner的点击事件
	 * 
	 * @return void
	 */
	private void editableSpinner() {
		remarksSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 每次spinner控件选项发生改变，更新采集完整度
				if (mCallBack != null)
					mCallBack.isDataComplished();
				switch (mType) {
				// 原始组
				case 0:
					switch (position) {
					//有房待拆//已拆未复垦//已复垦//传统村落//无房//搬迁意愿改变
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						// 显示spinner，隐藏EditText
						remarksText.setVisibility(View.GONE);
						remarksBtn.setVisibility(View.GONE);
						
						remarksSpinner.setVisibility(View.VISIBLE);
						break;												
						//其他，则用edittext来进行统一显示
					case 6:
						// Position 6 replaces the spinner with the text box and a reset button;
						// the button clears the text and returns the spinner to position 0.
						remarksText.setVisibility(View.VISIBLE);
						remarksSpinner.setVisibility(View.GONE);
						remarksBtn.setVisibility(View.VISIBLE);
						
						remarksBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// 隐藏EditText，显示Spinner
								remarksText.setVisibility(View.GONE);
								remarksText.setText("");
								remarksBtn.setVisibility(View.GONE);
								
								remarksSpinner.setVisibility(View.VISIBLE);
								remarksSpinner.setSelection(0);
							}
						});
						break;
					
					}
					// In type 0 every position is accepted directly.
					mSelectIndex = position;
					break;
					
				// 复核组	
				default:
					switch (position) {
					case 0:
					case 1:
						// Positions form the groups {0,1}, {2,3} and {4}, and listener must be set
						// for non-zero types. Example: previous 2, user picks 0, gives
						// HouseChange(2, 2, 0) while mSelectIndex stays 2; previous 4, user picks
						// 1, simply stores 1.
						if(mSelectIndex == 2 || mSelectIndex == 3){
							listener.HouseChange(2,mSelectIndex, position);
						}else{
							mSelectIndex = position;
						}
						break;
						
									
					case 2:
					case 3:
						// Moving into 2 or 3 from 0, 1 or 4 reports type 0; for example, previous
						// 4 and new 3 gives HouseChange(0, 4, 3).
						if(mSelectIndex == 0 || mSelectIndex == 1 || mSelectIndex == 4){
							listener.HouseChange(0,mSelectIndex, position);
						}else{
							mSelectIndex = position;
						}
					break;

					default:
						// Position 4 and beyond is always accepted without a callback.
						mSelectIndex = position;
						break;
						
					}

					break;
					
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

}
