/*
 * Expandable list that shows ProgressObject rows in the three groups built by ProgressAdapter.
 * addData builds a new adapter and gives each item a listener that regroups the rows, and cancels
 * uploads when the database closes, while keeping which groups were expanded. UploadAll queues all
 * not-uploaded rows the same way.
 */
package com.norrinor.ProgressButton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MyExpandableListView extends ExpandableListView{
	ProgressAdapter adapter;
	List<ProgressObject> items=new ArrayList<ProgressObject>();
	Context mContext;

	public MyExpandableListView(Context context) {
		super(context);
		mContext=context;
	}

	public MyExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}
	
	public void addData(List<ProgressObject> items)
	{
		addData(items,true);		
	}
	
	public void addData(List<ProgressObject> items,boolean isUpload)
	{
		this.items.clear();
		this.items.addAll(items);
		// The adapter is made before the listeners, which use it: its constructor may already
		// start a waiting row.
		adapter=new ProgressAdapter(mContext,items,isUpload);
		for(int i=0;i<items.size();i++)
		{
			// Each listener reads the adapter field when it fires, so it always acts on the
			// adapter from the latest addData call.
			items.get(i).SetOnStatueChangeListener(new ProgressObject.OnStatueChangeListener() {
				
				@Override
				public void StatueChangeListener(boolean isDBClose) {
					// Remember which groups are open so they can be restored after resetting the adapter
					boolean[] isExpanded=new boolean[3];
					// Three matches the adapter's fixed group count; setAdapter collapses groups,
					// so their state is saved and restored.
					for(int i=0;i<3;i++)
					{
						isExpanded[i]=isGroupExpanded(i);
					}
					if(isDBClose)
					{
						adapter.cancelUpload();
						Toast.makeText(mContext, "数据库已关闭", Toast.LENGTH_SHORT).show();
					}
					adapter.update();
					setAdapter(adapter);
					for(int i=0;i<3;i++)
					{
						if(isExpanded[i])
							expandGroup(i);
					}
				}
			});
		}
		
		setAdapter(adapter);
	}
	
	/**
	 * Queues every NOT_UPLOAD row, regroups, and restores the expanded groups after resetting the
	 * adapter.
	 */
	public void UploadAll()
	{
		boolean[] isExpanded=new boolean[3];
		for(int i=0;i<3;i++)
		{
			isExpanded[i]=isGroupExpanded(i);		
		}
		adapter.UploadAll();
		adapter.update();
		setAdapter(adapter);
		for(int i=0;i<3;i++)
		{
			if(isExpanded[i])
				expandGroup(i);
		}
	}
}
