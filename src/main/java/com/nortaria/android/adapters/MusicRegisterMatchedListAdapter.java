/*
 * Renders each JSON object held by the array adapter as a list row with title, artist and artwork,
 * and checks the radio button only on the row whose position equals getSelectedIndex(). A
 * ListCellWrapper is created once per inflated view and kept in its tag, so recycled rows reuse
 * it.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.BaseArrayAdapter;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.listitem.ListCellWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicRegisterMatchedListAdapter extends BaseArrayAdapter  {
	
	/**
	 * Layout inflated for new rows; it is the same id passed to the superclass constructor.
	 */
	private int mLayoutRes=0;
	
    public MusicRegisterMatchedListAdapter(final Context context, 
            final int textViewResourceId) {
        super(context, textViewResourceId);
        mLayoutRes=textViewResourceId;
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        
        ListCellWrapper wrapper;
        if(convertView==null){
            final LayoutInflater layoutInflater=LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(mLayoutRes, parent, false);
            wrapper = new ListCellWrapper(convertView);	
            convertView.setTag(wrapper);
        }else{
            wrapper = (ListCellWrapper) convertView.getTag();
        }
        
        final JSONObject item = (JSONObject)getItem(position);
        
        try {
        	
        	final String artist = item.getString("artist");
        	final String song = item.getString("title");
        	final String artwork = item.getString("artwork");
    	
        	// Both branches set the state explicitly because a recycled row may still show the
        	// check from its previous position.
        	if(getSelectedIndex()==position){
        		wrapper.getRadioButton().setChecked(true);
        	}
        	else{
        		wrapper.getRadioButton().setChecked(false);
        	}
        	
            wrapper.getTitleView().setText(song);
            wrapper.getSubTitleView().setText(artist);
            ImageLoadController.load(getContext(), artwork, R.drawable.default_artwork_small, wrapper.getPicView());
            
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return convertView;
    }
}
