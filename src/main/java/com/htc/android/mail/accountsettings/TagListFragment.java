/*
 * Lists the tags for one id taken from the launching intent. TagQueryTask fills a list on a worker
 * thread and then, back on the UI thread, installs a TagAdapter and sends a tag count title to the
 * host activity. The lifecycle order matters: onAttach stores the activity as the TitleCallback,
 * and onCreateView finds the empty view that onActivityCreated later fills with loading text.
 * After that, onActivityCreated starts the query.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentUris;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.widget.SimpleListItem;
import com.htc.lib1.popup.widget.HtcEmptyView;
import com.htc.lib1.popup.widget.HtcListView;
import com.htc.lib1.popup.widget.ItemViewTypeProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TagListFragment extends ListFragment {
    
    private static final String TAG = "TagListFragment";
    
    private Context context;
    private HtcEmptyView mEmptyView;
    /**
     * Stays -1 until onActivityCreated parses it from the intent URI.
     */
    private long tagId = -1;
    
    private TitleCallback callback;
    public interface TitleCallback {
    	 public void setTitle(String tag_name);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(DebugFlags.debugLog) {
            Logger.debug(TAG, "onAttach()");
        }
        // The host activity must implement TitleCallback, or this cast throws ClassCastException.
        callback = (TitleCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DebugFlags.debugLog) {
            Logger.debug(TAG, "onCreate()");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context outlives the activity, so the background task can hold it.
        context = this.getActivity().getApplicationContext();
        // The loading text stays until the query finishes and an adapter is set.
        mEmptyView.setText(getResources().getString(R.string.loading));
      // The intent's data URI must end in a numeric segment; a URI ending in /42 gives tagId 42.
      tagId = ContentUris.parseId(getActivity().getIntent().getData());
      // A weak reference lets the fragment be collected while the query runs; onPostExecute checks
      // for this.
      new TagQueryTask(context,tagId,new WeakReference<TagListFragment>(this)).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if(DebugFlags.debugLog) {
            Logger.debug(TAG, "onCreateView()");
        }
        View view = inflater.inflate(R.layout.main_read_screen_detail_fragment, container, false);
        mEmptyView = (HtcEmptyView) view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(DebugFlags.debugLog) {
            Logger.debug(TAG, "onResume()");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(DebugFlags.debugLog) {
            Logger.debug(TAG, "onPause()");
        }
    }

    @Override
    public void onDestroyView() {
        if(DebugFlags.debugLog) {
            Logger.debug(TAG, "onDestroyView()");
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(DebugFlags.debugLog) {
            Logger.debug(TAG, "onDestroy()");
        }
    }
    
    public void onListItemClick (ListView l, View v, int position, long id){
        super.onListItemClick (l, v, position, id);
    }

    /**
     * Uses no backing array in ArrayAdapter; it overrides getCount, getItem and getView so rows
     * are read straight from the tags list.
     */
    static class TagAdapter extends ArrayAdapter {
        
        /**
         * This is a snapshot of the list size at construction, so later changes to the list do not
         * change the row count.
         */
        private int count = 0;
        private ArrayList<HUXUTIL.SncTag> tags;
        private Context context;
        
        /**
         * Field initializers run before the constructor body, so the controller already exists
         * when the constructor installs it.
         */
        private ItemViewTypeProvider dividerController = new TagDividerController(this);
        
        public Object getItem(int position) {
            return getTag(position);
        };

        public TagAdapter(Context context, ArrayList<HUXUTIL.SncTag> tags, ListView listView) {
            // The resource and field ids are 0 because getView builds its own rows.
            super(context, 0, 0);
            this.context = context.getApplicationContext();
            this.tags = tags;
            this.count = this.tags.size();
            // Only an HtcListView takes a divider controller; a plain ListView keeps its default
            // dividers.
            if (listView instanceof HtcListView) {
                ((HtcListView)listView).setDividerController(dividerController);
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleListItem item;
                // Recycled views are cast back to SimpleListItem, which holds because this adapter
                // creates only SimpleListItem rows.
                if (null == convertView) {
                    item = new SimpleListItem(context);
                    // The secondary text is hidden once, when a row is created, and recycled rows
                    // keep that state.
                    item.hideSecondaryText();
                } else {
                    item = (SimpleListItem) convertView;
                }
                HUXUTIL.SncTag tag = getTag(position);
                item.setPrimaryOnly(tag.tagName);

            return item;
        }

        /**
         * The position must lie in the range 0 to count minus one, or the list throws
         * IndexOutOfBoundsException.
         */
        public HUXUTIL.SncTag getTag(int position) {
            return tags.get(position);
        }

        public int getCount() {
          return count;
        }

    }
    
    /**
     * Results pass from doInBackground to onPostExecute only through the shared tags list.
     * AsyncTask runs the second method after the first one finishes.
     */
    private static class TagQueryTask extends AsyncTask<Void, Void, Void> {

      private ArrayList<HUXUTIL.SncTag> tags = new ArrayList<HUXUTIL.SncTag>();
      private Context context;
      private long tagId;
      private WeakReference<TagListFragment> fragmentRef;
      public TagQueryTask(Context context, long id,WeakReference<TagListFragment> ref) {
          this.context = context;
          this.tagId = id;
          this.fragmentRef = ref;
      }
      
      @Override
      protected void onPostExecute(Void result) {
          if (DebugFlags.debugLog) {
              Logger.debug(TAG, "TagQueryTask,onPostExecute");
          }
          if(null != fragmentRef) {
              TagListFragment fragment = fragmentRef.get();
              // Nothing is shown if the fragment was collected, detached, or has already lost its
              // view.
              if(null != fragment && null != fragment.getActivity() && null != fragment.getView()) {
                  // An empty result finishes the activity, but the adapter and title below are
                  // still set.
                  if(tags.isEmpty()) {
                      fragment.getActivity().finish();
                  }
                  fragment.setListAdapter(new TagAdapter(context, tags,fragment.getListView()));
                  // The title is the count followed by a singular or plural word: 1 gives "1 "
                  // plus tag_single, and 3 gives "3 " plus tags.
                  StringBuilder subTitle = new StringBuilder();
                  subTitle.append(tags.size()).append(" ");
                if(tags.size() == 1){
              	  subTitle.append(context.getText(R.string.tag_single));
                }else{
              	  subTitle.append(context.getText(R.string.tags));
                }
	                  fragment.callback.setTitle(subTitle.toString());
                  super.onPostExecute(result);
              }
          }
      }
      
      @Override
      protected Void doInBackground(Void... paramVarArgs) {
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "TagQueryTask,doInBackground");
        }
        // No value is returned here, so the query's results reach the UI only through the tags
        // list passed in.
        ReadScreenUtil.queryTags( context, tagId, tags);
        return null;
      }

      @Override
      protected void onCancelled(Void result) {
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "TagQueryTask,onCancelled");
        }
      }

    }
}
