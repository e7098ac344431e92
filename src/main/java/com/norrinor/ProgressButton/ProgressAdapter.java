/*
 * Groups ProgressObject rows by status into three lists: waiting or uploading, succeeded, and not
 * uploaded or failed. update rebuilds these lists from allItems and, when no row is IS_UPLOAD,
 * calls upload on the first waiting one, so rows are uploaded one at a time. That upload changes a
 * status, which through the item's listener runs update again; the rows themselves serve as the
 * child views.
 */
package com.norrinor.ProgressButton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norrinor.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ProgressAdapter extends BaseExpandableListAdapter{

	/**
	 * The caller's list is stored, not copied, so addSingleData also adds to it.
	 */
	List<ProgressObject> allItems;
	List<ProgressObject> mSuccess=new ArrayList<ProgressObject>();
	List<ProgressObject> mNot=new ArrayList<ProgressObject>();
	List<ProgressObject> mUpload=new ArrayList<ProgressObject>();
	String[] groupName={"正在上传","上传成功","未上传"};
	// True while cancelUpload runs, so that update starts no row
	boolean isCancel=false;
	
	Context mContext;
	
	public ProgressAdapter(Context context,List<ProgressObject> items)
	{
		mContext=context;
		allItems=items;
		// Grouping in the constructor can already start the first waiting row.
		update();
	}
	
	public ProgressAdapter(Context context,List<ProgressObject> items,boolean isUpload)
	{
		mContext=context;
		allItems=items;
		update();
		// The labels only change the group titles; grouping does not depend on them.
		if(isUpload)
			groupName=new String[]{"正在上传","上传成功","未上传"};
		else
			groupName=new String[]{"正在下载","下载成功","未下载"};
	}
	
	public void addSingleData(ProgressObject item)
	{
		allItems.add(item);
		update();
		notifyDataSetInvalidated();
	}
	
	/**
	 * Each setStatue fires the item's listener, which runs update again. isCancel keeps those
	 * updates from starting a waiting row that is about to be cancelled.
	 */
	public void cancelUpload()
	{
		isCancel=true;
		for(int i=0;i<allItems.size();i++)
		{
			if(allItems.get(i).getStatue()==DetailsItem.IS_UPLOAD||allItems.get(i).getStatue()==DetailsItem.WAITE_UPLOAD)
			{
				allItems.get(i).setStatue(DetailsItem.FAILED_UPLOAD);
			}
		}
		isCancel=false;
	}
	
	/**
	 * Only NOT_UPLOAD rows are queued; FAILED_UPLOAD rows stay where they are. Each setStatue can
	 * start the first queued row through the listener.
	 */
	public void UploadAll()
	{
		for(int i=0;i<allItems.size();i++)
		{
			if(allItems.get(i).getStatue()==DetailsItem.NOT_UPLOAD)
			{
				allItems.get(i).setStatue(DetailsItem.WAITE_UPLOAD);
			}
		}
	}
	
	/**
	 * With statuses SUCCESS, WAITE, WAITE, FAILED the groups hold 2, 1 and 1 rows; none is
	 * IS_UPLOAD, so the first WAITE row's upload runs. A code outside the five constants falls
	 * into no group.
	 */
	public void update()
	{
		mSuccess.clear();
		mNot.clear();
		mUpload.clear();
		boolean isOneUpload=false;
		for(int i=0;i<allItems.size();i++)
		{
			switch(allItems.get(i).getStatue())
			{
			case DetailsItem.IS_UPLOAD:
				mUpload.add(allItems.get(i));
				isOneUpload=true;
				break;
			case DetailsItem.WAITE_UPLOAD:
				mUpload.add(allItems.get(i));
				break;
			case DetailsItem.SUCCESS_UPLOAD:
				mSuccess.add(allItems.get(i));
				break;
			case DetailsItem.FAILED_UPLOAD:
				mNot.add(allItems.get(i));
				break;
			case DetailsItem.NOT_UPLOAD:
				mNot.add(allItems.get(i));
				break;
			}
		}
		// Start the next waiting item when nothing is uploading and no cancel is running
		if(!isOneUpload&&!isCancel)
			if(mUpload.size()!=0)
				mUpload.get(0).upload();
	}
	
	@Override
	public int getGroupCount() {
		return 3;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count=0;
		switch(groupPosition)
		{
		case 0:
			count=mUpload.size();
			break;
		case 1:
			count=mSuccess.size();
			break;
		case 2:
			count=mNot.size();
			break;
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		List<ProgressObject> item=null;
		switch(groupPosition)
		{
		case 0:
			item=mUpload;
			break;
		case 1:
			item=mSuccess;
			break;
		case 2:
			item=mNot;
			break;
		}
		return item;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ProgressObject child = null;
		switch(groupPosition)
		{
		case 0:
			child=mUpload.get(childPosition);
			break;
		case 1:
			child=mSuccess.get(childPosition);
			break;
		case 2:
			child=mNot.get(childPosition);
			break;
		}
		return child;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// IDs are only unique within a group, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// convertView is ignored, so a new group header is inflated on each call.
		View mContentView=LayoutInflater.from(mContext).inflate(R.layout.progress_group, null);
		TextView tv=(TextView) mContentView.findViewById(R.id.progress_title);
		String title="";
		switch(groupPosition)
		{
		case 0:
			title=groupName[0];
			break;
		case 1:
			title=groupName[1];
			break;
		case 2:
			title=groupName[2];
			break;
		}
		tv.setText(title);
		return mContentView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		// The ProgressObject itself is returned as the row, so convertView is never reused.
		View view=null;
		switch(groupPosition)
		{
		case 0:
			view=mUpload.get(childPosition);
			break;
		case 1:
			view=mSuccess.get(childPosition);
			break;
		case 2:
			view=mNot.get(childPosition);
			break;
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable; clicks are handled by each row's own button.
		return false;
	}

}
