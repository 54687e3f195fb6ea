/*
 * A list adapter for ShzmDataRow tracks that shows name and title, a playlist marker and a cached
 * thumbnail, and adds multi-selection and filtering. It keeps two lists: original_values, the full
 * set passed in, and values, what is displayed. A filter pass swaps values for a new list built
 * from original_values, either by a text search or by one of three "@" keywords. getCount,
 * getItem, getView and the selection methods read values, so every position means a position in
 * the current filtered list. Selection is kept in a map keyed by track id, so it survives a change
 * of filter.
 */
package gr.symevio.findthatsong.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.model.ShzmDataRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyCustomAdapter extends ArrayAdapter<ShzmDataRow> implements Filterable {
	  private final Context context;
	  private Filter myFilter;
	  private ErcCacheImpl ercCacheImpl;
	  /**
	   * These keywords must match the whole constraint exactly; any other text is treated as a
	   * name search.
	   */
	  private static final String FILTER_LOCAL="@local";//set this to pass as filter to get local tracks only
	  private static final String FILTER_REMOTE="@remote";//set this to pass as filter to get remote tracks only
	  private static final String FILTER_NO_THUMBNAIL="@nothumbnail";//set this to pass as filter to get tracks without thumbnail
	  /**
	   * Keyed by track id, so rows that share an id take up one entry and the last one put wins.
	   */
	  private HashMap<String, ShzmDataRow> selected = new HashMap<String, ShzmDataRow>();
	  private 	ArrayList<ShzmDataRow> values;
	  private   ArrayList<ShzmDataRow> original_values;
	  
	  public ErcCacheImpl getErcCacheImpl() {
		return ercCacheImpl;
	  }

	  /**
	   * Follows HashMap iteration order, so the result bears no relation to list order.
	   */
	  public ArrayList<ShzmDataRow> getAllSelected() {
		  ArrayList<ShzmDataRow> res = new ArrayList<ShzmDataRow>();
		  Iterator<Map.Entry<String, ShzmDataRow>> it = selected.entrySet().iterator();
		  while(it.hasNext()){
			  Map.Entry<String, ShzmDataRow> pairs = it.next();
			  res.add(pairs.getValue());
		  }
		  return res;
	  }
	  
	  public void unSelectAll(){
		  selected.clear();
	  }
	  
	  /**
	   * Only rows in the current, possibly filtered, values list get selected.
	   */
	  public void selectAll(){
		  unSelectAll();
		  for(int i=0;i<values.size();i++){
			  selected.put(values.get(i).getTrackid(), values.get(i));
		  }
	  }
	  
	  /**
	   * Toggles selection and toasts the new selected count. A null row at that position is
	   * ignored.
	   */
	  public void setSelected(int position){
		  if(values.get(position)!=null)
			  if(isSelected(position)){
				  selected.remove(values.get(position).getTrackid());
				  Toast.makeText(context, App.getCtx().getText(R.string.itm_unselected)+" / "+App.getCtx().getText(R.string.itm_total)+" "+selected.size(), Toast.LENGTH_SHORT).show();
			  }else{
				  selected.put(values.get(position).getTrackid(), values.get(position));
				  Toast.makeText(context, App.getCtx().getText(R.string.itm_selected)+" / "+App.getCtx().getText(R.string.itm_total)+" "+selected.size(), Toast.LENGTH_SHORT).show();
			  }
	  }
	  
	  /**
	   * The check goes by track id, so any row whose id is in the map shows as selected.
	   */
	  public boolean isSelected(int position){
		  if(values.get(position)==null)
			return false;
		  return selected.get(values.get(position).getTrackid())!=null;
	  }
	  
	  @Override
	  public Filter getFilter() {
	       // Built on first request and reused afterwards.
	       if (myFilter == null) //create the filter 
				myFilter = new Filter() {
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						FilterResults filterResults = new FilterResults();
						ArrayList<ShzmDataRow> tempList;
						// Every pass starts from original_values, so filters replace each other
						// rather than stack. A null constraint shows them all.
						filterResults.values = original_values;
						filterResults.count = original_values.size();
						if (constraint != null && original_values != null) {
							
							// Only one keyword can match at a time, so filterByLocation adds each
							// item at most once.
							if(FILTER_LOCAL.equals(constraint.toString()) || FILTER_REMOTE.equals(constraint.toString()) || FILTER_NO_THUMBNAIL.equals(constraint.toString())){
								tempList=filterByLocation(constraint);
							}else 
								tempList=filterByName(constraint);
							filterResults.values = tempList;
							filterResults.count = tempList.size();
							
						}
						return filterResults;
					}

					//constraint is the result from text you want to filter against.
					public ArrayList<ShzmDataRow> filterByLocation(CharSequence constraint) {
						ArrayList<ShzmDataRow> tempList = new ArrayList<ShzmDataRow>();
						if (constraint != null && original_values != null) {
							int length = original_values.size();
							
							int i = 0;
							while (i < length) {
								ShzmDataRow item = original_values.get(i);
								if (item != null) {
									String location = item.getInPlayListVideoId();
									String thumbnail = item.getImgUrl();
									if((location==null || "".equals(location)) && FILTER_LOCAL.equals(constraint.toString()))
										tempList.add(item);
									if(location!=null && !"".equals(location) && FILTER_REMOTE.equals(constraint.toString()))
										tempList.add(item);
									if((thumbnail==null || "".equals(thumbnail)) && FILTER_NO_THUMBNAIL.equals(constraint.toString()))
										tempList.add(item);
								}
								i++;
							}
						}
						return tempList;
					}
					//constraint is the result from text you want to filter against.
					public ArrayList<ShzmDataRow> filterByName(CharSequence constraint) {
						ArrayList<ShzmDataRow> tempList = new ArrayList<ShzmDataRow>();
						if (constraint != null && original_values != null) {
							int length = original_values.size();
							
							int i = 0;
							while (i < length) {
								ShzmDataRow item = original_values.get(i);
								if (item != null) {
									String name = item.getName()+" "+item.getTitle();
									if (name != null && name.toUpperCase().contains(constraint.toString().toUpperCase()))
										tempList.add(item);
								}
								i++;
							}
						}
						return tempList;
					}

					@SuppressWarnings("unchecked")
					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {
						// After a filter with a constraint, values points to a new list that is no
						// longer original_values.
						values = (ArrayList<ShzmDataRow>) results.values;
						// With zero results the data is invalidated, so the list shows empty.
						if (results.count > 0) {
							notifyDataSetChanged();
						} else {
							notifyDataSetInvalidated();
						}
					}
				};
			return myFilter;
	  }
	  
	  /**
	   * A fresh row is inflated on every call, so no recycled state such as the green colour needs
	   * resetting. The label reads "position. name - title" and drops the dash when the name is
	   * empty, so position 3 with an empty name and title "X" shows "3. X", and a null row shows
	   * "3. -".
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(Constants.TAG,"in get view "+position);
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.label);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	    ImageView statusIcon = (ImageView) rowView.findViewById(R.id.inListIcon);
	    String show = values.get(position)!=null ? values.get(position).getName() + ("".equals(values.get(position).getName())?"":" - ") + values.get(position).getTitle() : "-";
	    textView.setText(position+". "+show);
	    if(isSelected(position)){
	    	textView.setTextColor(Color.GREEN);
	    }
	    if(values.get(position)!=null){
		    // The marker is shown only for rows that carry a playlist video id.
		    if(values.get(position).getInPlayListVideoId()!=null && !"".equals(values.get(position).getInPlayListVideoId())){
		    	statusIcon.setVisibility(View.VISIBLE);
		    }else{
		    	statusIcon.setVisibility(View.INVISIBLE);
		    }
	    	// The thumbnail is looked up by track id; on a miss the icon keeps whatever the layout
	    	// supplies.
	    	Bitmap bmp = ercCacheImpl.getBitmapFromCache(values.get(position).getTrackid());
	    	if (bmp != null) {
	    		imageView.setImageBitmap(bmp);
	        } else System.out.println("bmp is null "+ErcCacheImpl.getCacheSize());
	    }
	    return rowView;
	  }
	  
	  /**
	   * values and original_values start as the same list object, so a removal through either one
	   * shows in both until a filter runs.
	   */
	  public MyCustomAdapter(Context context, ArrayList<ShzmDataRow> objects, ErcCacheImpl ercCacheImpl) {
		    super(context, R.layout.rowlayout, objects);
		    this.context = context;
		    this.values = objects;
		    this.original_values = objects;
		    this.ercCacheImpl = ercCacheImpl;
		  }

	  @Override
	  public int getCount() {
	      return values.size();
	  }

	  @Override
	  public ShzmDataRow getItem(int pos) {
	      return values.get(pos);
	  }
	  
	  /**
	   * Searches only the displayed list, so a row hidden by the current filter is not found.
	   */
	  public ShzmDataRow getItemByTrackId(String trackid) {
	      for(ShzmDataRow row : values){
	    	  if(row.getTrackid().equals(trackid))
	    		  return row;
	      }
	      return null;
	  }
	  /**
	   * Removes the first row in the full list whose track id matches; no match leaves the list as
	   * it is.
	   */
	  public void removeItemFromOriginalByTrackId(String trackid) {
	      int cnt = 0;
	      boolean found = false;
	      for(ShzmDataRow row : original_values){
	    	  if(row.getTrackid().equals(trackid)){
	    		  found=true;
	    		  break;
	    	  }
	    	  cnt++;
	      }
	      if(found)
	    	  original_values.remove(cnt);
	  }
	  

	  /**
	   * pos is a position in the displayed list. The row is removed from the full list by its
	   * track id first, and then from the filtered list by position.
	   */
	  public void removeItem(int pos) {
		  ShzmDataRow shzmDataRow = getItem(pos);
		  removeItemFromOriginalByTrackId(shzmDataRow.getTrackid());
		  // Before any filter both names hold the same list, which has lost the row already.
		  if (values != original_values)
			  values.remove(pos);
	  }
	  /**
	   * Same as removeItemFromOriginalByTrackId, but it works on the displayed list only.
	   */
	  public void removeItemFromValuesByTrackId(String trackid) {
	      int cnt = 0;
	      boolean found = false;
	      for(ShzmDataRow row : values){
	    	  if(row.getTrackid().equals(trackid)){
	    		  found=true;
	    		  break;
	    	  }
	    	  cnt++;
	      }
	      if(found)
	    	  values.remove(cnt);
	  }
	  
}
