/*
 * Shows photos in a ViewFlow with page numbers, using a placeholder adapter until refreshView gets
 * a photo path. Each refresh recycles the old adapter's bitmaps and installs a new ImageAdapter.
 * Results for request codes 100 and 104 also trigger refreshes. Hosts pass their photo-change
 * callback and auto-flow setting straight through to the ViewFlow.
 */
package com.norrinor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrinor.database.BaseApplication;

public class ImageFlowFragment extends Fragment {
	private ViewFlow viewFlow;
	private ImageAdapter	mImageAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.imageflow,container,false);
		viewFlow = (ViewFlow) rootview.findViewById(R.id.viewflow);
		// An empty path gives the single placeholder item.
		mImageAdapter = new ImageAdapter(getActivity(), 672, 375, "");
		viewFlow.setAdapter(mImageAdapter);
		viewFlow.setmSideBuffer(mImageAdapter.getCount());
		TextView textview = (TextView) rootview.findViewById(R.id.pageNum);
		viewFlow.setTextView(textview);
		viewFlow.setTimeSpan(4500);
		viewFlow.setSelection(0);
		return rootview;
	}
	
	public void refreshView(String path){
		mImageAdapter.clear();
		mImageAdapter = new ImageAdapter(getActivity(), 672, 375, path);
		viewFlow.setmSideBuffer(mImageAdapter.getCount());
		viewFlow.setAdapter(mImageAdapter);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 100:
			if( resultCode == Activity.RESULT_OK){
				Bundle bundle = data.getExtras();
				refreshView(bundle.getString("path"));
			}
			break;
		case 104:
			if( resultCode == 105){
				Bundle bundle = data.getExtras();
				String path = bundle.getString("path");
				// The files sharing the returned path's base name are listed again, then the
				// multimedia row for that path is removed.
				refreshView(path);
				BaseApplication.getDb().delete("multimediaInfo","path=?", new String[]{path});
			}
			break;
		}
		
	}
	public int getPhotoCount(){
		int count = mImageAdapter.getCount();
		// A single item with a null path is the placeholder, so it counts as no photos.
		if(count == 1){
			ImageItem item = mImageAdapter.getPhotoList().get(0);
			if(item.getPathString() == null)
				count = 0;
		}
		return count;
	}
	public void setResetPhotoInfoCallBack(HistoryRecordManagement.ResetPhotoInfoCallBack callBack) {
		viewFlow.setResetPhotoInfoCallBack(callBack);
	}
	public void setIsAutoFlow(boolean isautoflow){
		if(isautoflow){
			viewFlow.startAutoFlowTimer();
		}else{
			viewFlow.stopAutoFlowTimer();
		}
	}
}
