/*
 * Offers genre names from the media store as autocomplete suggestions for a text field and reports
 * the genre the user picks. Each text change cancels the pending lookup and starts a new
 * background task that waits 250 ms and then queries up to five matching genres. The task then
 * installs a new adapter on the field. The context, field and listener are held through weak
 * references so the controller does not keep them alive; the text watcher and item listener added
 * in the constructor are what link the controller to the field.
 */
package com.nortaria.android.controller.music;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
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
import com.nortaria.android.models.Genre;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Suggests genres from the media store as the user types
 */
public class GenreSuggestionController implements AdapterView.OnItemSelectedListener {

  private WeakReference<Context> mContextRef;
  private WeakReference<AutoCompleteTextView> mAutoCompleteTextViewRef;
  private WeakReference<GenreSuggestionListener> mListener;
  /**
   * Holds only the most recent lookup; each keystroke replaces it.
   */
  private Task mTask;

  /**
   * Column order matters, because getList reads index 0 as the id and index 1 as the name.
   */
  static final String[] mColumns=new String[] {
    MediaStore.Audio.Genres._ID,
    MediaStore.Audio.Genres.NAME
  };

  public static GenreSuggestionController set(Context context, AutoCompleteTextView editText, GenreSuggestionListener listener) {
    return new GenreSuggestionController(context, editText, listener);
  }

  private GenreSuggestionController(Context context, AutoCompleteTextView autoCompleteTextView,
                                    GenreSuggestionListener listener) {
    mContextRef=new WeakReference<Context>(context);
    mAutoCompleteTextViewRef =new WeakReference<AutoCompleteTextView>(autoCompleteTextView);
    mListener=new WeakReference<GenreSuggestionListener>(listener);
    // Every text change starts a lookup, including changes made by choosing a suggestion.
    autoCompleteTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        get(charSequence.toString());
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });
    // A threshold of 1 lets the dropdown appear after a single typed character.
    autoCompleteTextView.setThreshold(1);

    autoCompleteTextView.setOnItemSelectedListener(this);
  }

  public void get(String keyword) {
    if (mTask!=null) {
      // cancel(false) does not interrupt the sleeping task; it wakes, sees that it was cancelled
      // and returns null. This is how typing within 250 ms of the last keystroke drops the earlier
      // lookup.
      mTask.cancel(false);
      mTask =null;
    }
    mTask=new Task();
    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
  }

  class Task extends AsyncTask<String, Void, ArrayList<Genre>> {
    @Override
    protected ArrayList doInBackground(String... strings) {

      try {
        // The delay that makes quick typing run only one query.
        Thread.sleep(250);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if (isCancelled()) {
        return null;
      }

      String keyword = strings[0];
      ArrayList<Genre> list=getList(keyword);

      return list;

    }

    @Override
    protected void onPostExecute(ArrayList<Genre> genres) {
      super.onPostExecute(genres);

      // A cancelled task, an empty result set caused by cancellation, or a context that has been
      // collected leaves the field's current adapter in place.
      if (isCancelled() || genres==null || mContextRef.get()==null)
        return;

      // A new adapter is built for each result instead of refreshing the old one.
      GenreSuggestionAdapter adapter=
          new GenreSuggestionAdapter(mContextRef.get(), android.R.layout.simple_dropdown_item_1line);

      adapter.addAll(genres);
      mAutoCompleteTextViewRef.get().setAdapter(adapter);
      adapter.notifyDataSetChanged();

    }
  }

  private ArrayList<Genre> getList(String keyword) {

    ArrayList<Genre> list=new ArrayList<Genre>();

    StringBuilder where=new StringBuilder();
    where.append(MediaStore.Audio.Genres.NAME + " != ''");
    where.append(" and "+ MediaStore.Audio.Genres.NAME + " like ? " + " COLLATE NOCASE");
    // Matches the keyword anywhere in the name, ignoring case. For example, "ro" matches both
    // "Rock" and "Electro". A % or _ typed by the user acts as a wildcard.
    String whereArg = "%" + keyword + "%";

    // Appending " limit 5" to the sort order returns at most five genres in name order. Empty
    // names are excluded by the where clause.
    Cursor cursor=SharyApplication.getContext().getContentResolver().query(
        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
        mColumns,
        where.toString(),
        new String[] {whereArg},
        MediaStore.Audio.Genres.NAME + " limit 5");

    if (cursor!=null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            long genreId=cursor.getLong(0);
            String genreName=cursor.getString(1);
            Genre genre=new Genre(genreId, genreName);
            list.add(genre);
          } while (cursor.moveToNext());
        }
      } catch (Throwable e) {
        // Closes the cursor on any error and then rethrows, so failures still reach the caller.
        if (cursor!=null)
          cursor.close();
        throw e;
      }
    }
    if (cursor!=null)
      cursor.close();

    return list;
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    if (mListener.get()!=null) {
      // The adapter holds Genre objects, so the selected item can be cast directly.
      Genre genre=(Genre)adapterView.getItemAtPosition(position);
      mListener.get().onGenreSelected(genre);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {

  }

  /**
   * Caches the text1 view so recycled rows skip findViewById.
   */
  private static class ViewHolder {
    TextView mLineOne;

    public ViewHolder(View baseView) {
      mLineOne=(TextView) baseView.findViewById(android.R.id.text1);
    }

    public TextView getTextLine1() {
      return mLineOne;
    }
  }

  private static class GenreSuggestionAdapter extends ArrayAdapter<Genre> {
    Context mContext;
    int mLayoutRes;

    public GenreSuggestionAdapter(Context context, int resource) {
      super(context, resource);
      this.mContext=context;
      this.mLayoutRes =resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder viewHolder;
      // Inflates a row only when there is no recycled view; otherwise it reuses the holder stored
      // in the view's tag.
      if (convertView==null) {
        LayoutInflater li=LayoutInflater.from(mContext);
        convertView=li.inflate(mLayoutRes, parent, false);
        viewHolder=new ViewHolder(convertView);
        convertView.setTag(viewHolder);
      } else {
        viewHolder=(ViewHolder)convertView.getTag();
      }
      Genre genreData=this.getItem(position);
      // Only the genre name is shown; the id stays on the item for the selection callback.
      viewHolder.getTextLine1().setText(genreData.mGenreName);

      return convertView;

    }

  }



  public interface GenreSuggestionListener {
    public void onGenreSelected(Genre genre);
  }
}
