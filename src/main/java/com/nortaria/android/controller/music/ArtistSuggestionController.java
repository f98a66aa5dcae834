/*
 * Adds artist suggestions from the device media library to an AutoCompleteTextView. Each text
 * change cancels the pending lookup and starts a new Task, which waits 250 ms, queries up to five
 * matching artists off the main thread, and then installs a fresh adapter with the results on the
 * main thread. Choosing an entry hands its Artist to the listener. Context, view and listener are
 * held weakly, so the controller never keeps them alive and does nothing once they are gone.
 */
package com.nortaria.android.controller.music;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Artists;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.models.Artist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ArtistSuggestionController implements AdapterView.OnItemSelectedListener {
	private WeakReference<Context> mContextRef;
	private WeakReference<AutoCompleteTextView> mAutoCompleteTextView;
	private WeakReference<ArtistSuggestionListener> mListener;
	
	/**
	 * At most one lookup is tracked; get replaces it each time.
	 */
	private Task mTask;
	
	public interface ArtistSuggestionListener {
		void onArtistSelected(Artist artist);
	}

	public static ArtistSuggestionController set(Context ctx, AutoCompleteTextView textView, ArtistSuggestionListener listener) {
		return new ArtistSuggestionController(ctx, textView, listener);
	}
	private ArtistSuggestionController(Context ctx, AutoCompleteTextView textView, ArtistSuggestionListener listener) {
		mContextRef = new WeakReference<Context>(ctx);
		mAutoCompleteTextView = new WeakReference<AutoCompleteTextView>(textView);
		mListener = new WeakReference<ArtistSuggestionController.ArtistSuggestionListener>(listener);
		
		textView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				get(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// Lets the dropdown open after a single typed character.
		textView.setThreshold(1);
		textView.setOnItemSelectedListener(this);
	}

	public void get(String s) {
		// cancel(false) does not interrupt the sleep; the old task sees isCancelled after waking
		// and returns null, so typing "a" then "ab" within 250 ms runs only the "ab" query.
		if (mTask != null) {
			mTask.cancel(false);
			mTask = null;
		}
		mTask = new Task();
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
	}

	
	/**
	 * Column order matters: getList reads index 0 as the id and index 1 as the name.
	 */
	static final String[] mColumns = new String[] {
		BaseColumns._ID,
		Artists.ARTIST
	};
	
	private ArrayList<Artist> getList(final String s) {
		ArrayList<Artist> list = new ArrayList<Artist>();

		// Skips blank artist names and matches the keyword anywhere in the name, ignoring case:
		// "bea" becomes "%bea%" and matches "The Beatles"; the keyword goes in as a bound
		// argument, not into the SQL text.
		StringBuilder where = new StringBuilder();
		where.append(Artists.ARTIST + " != ''");
		where.append(" and " + Artists.ARTIST + " like ? ");
		where.append(" COLLATE NOCASE");
		final String like = "%" + s + "%";


		// The sort order string carries the limit, so results are sorted by artist name and capped
		// at five.
		Cursor cursor = SharyApplication.getContext().getContentResolver().query(
							Artists.EXTERNAL_CONTENT_URI, 
							mColumns, 
							where.toString(), 
							new String[]{like}, 
							Artists.ARTIST + " limit 5" );

		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long artistID = cursor.getLong(0);
					String artistName = cursor.getString(1);
					Artist artist = new Artist(artistID, artistName, -1, -1);
					list.add(artist);				
				} while(cursor.moveToNext());
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			if (cursor != null)	cursor.close();
		}
		return list;
	}

	class Task extends AsyncTask<String, Void, ArrayList<Artist>> {

		@Override
		protected ArrayList<Artist> doInBackground(String... params) {
			try {
				// The pause debounces typing, so a burst of keystrokes costs one query.
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(isCancelled()) {
				return null;
			}
			
			String keyword = params[0];
			return getList(keyword);
		}

		@Override
		protected void onPostExecute(ArrayList<Artist> result) {
			super.onPostExecute(result);

			// Nothing is shown for a cancelled or empty-handed lookup, or once the context has
			// been collected.
			if(isCancelled() || result == null || mContextRef.get() == null) return;

			// A new adapter per result replaces the previous suggestions instead of merging into
			// them.
			final ArtistSuggestionAdapter adapter = 
					new ArtistSuggestionAdapter(mContextRef.get(), 
							android.R.layout.simple_dropdown_item_1line);

			adapter.addAll(result);
			if (mAutoCompleteTextView.get() != null)
				mAutoCompleteTextView.get().setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	private static class ArtistSuggestionAdapter extends ArrayAdapter<Artist> {

		int mLayoutRes;
		Context mContext;
		public ArtistSuggestionAdapter(Context context, int layoutRes) {
			super(context, layoutRes);
			this.mContext = context;
			this.mLayoutRes = layoutRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused; the holder saves the text1 lookup on every
			// rebind.
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(mLayoutRes, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Artist artist = getItem(position);
			holder.getTextLine1().setText(artist.mArtistName);
			
			return convertView;
		}
		
	}
	
	private static class ViewHolder {
		TextView mLineOne;
		public ViewHolder(View baseView) {
			mLineOne = (TextView) baseView.findViewById(android.R.id.text1);
		}
		public TextView getTextLine1() {
			return mLineOne;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if(mListener.get() != null) {
			// The cast holds because the adapter only ever holds Artist items.
			Artist a = (Artist) parent.getItemAtPosition(pos);
			mListener.get().onArtistSelected(a);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
