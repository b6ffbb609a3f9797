/*
 * Binds a query field and a result list to a SearchProvider. Each text edit cancels a job whose
 * query differs and posts a QueryUpdater, which may start a new job. The job's callbacks arrive on
 * its own thread, update state under this object's lock, and post CountUpdater to refresh the
 * count. Callbacks from any job other than currentTask are ignored. The list shows one row per
 * result plus a trailing status row.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.obnomex.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends BaseAdapter implements TextWatcher,AdapterView.OnItemClickListener,SearchListener 
{
	protected SearchProvider provider;
	protected EditText queryField;
	protected ListView resultList;
	/**
	 * Holds the results reported so far; row positions index into this list, and position
	 * results.size() is the status row.
	 */
	protected List<SearchResult> results = new ArrayList<SearchResult>();
	protected SearchResult selected;
	/**
	 * Is the job whose callbacks are accepted; it is cleared when that job finishes.
	 */
	protected SearchJob currentTask;
	protected int minQueryLength = 3;
	public String searchHint; 
	protected boolean searchDone = false;
	/**
	 * Is the row count shown by the list; only the UI-thread runnables update it, so it can lag
	 * behind results.
	 */
	protected int resultCount = 0;
	
	/**
	 * Gives the logical pages being searched now, or null once the search has finished or a query
	 * change cancelled it; null makes the status row show the count.
	 */
	public int[] pageNumbers;
	/**
	 * One shared runnable, posted after each search callback.
	 */
	protected Runnable refreshRunnable = new CountUpdater( this );
	
	public SearchResultsAdapter(SearchProvider provider)
	{
		this.provider = provider;
		this.minQueryLength = PdfReaderActivity.getInstance().getResources().getInteger( R.integer.search_min_query_length );
		this.searchHint =  PdfReaderActivity.getInstance().getResources().getString( R.string.search_result_count );
	}

	private synchronized void clearSelection()
	{
		this.selected = null;
	}
	
	public final int getMinQueryLength() 
	{
		return minQueryLength;
	}

	protected ResultViewHolder createHolder( View v )
	{
		return new ResultViewHolder( this, v );
	}
	
	/**
	 * Restores the running job's query before the listener is added, so this setText does not
	 * itself trigger afterTextChanged.
	 */
	public final synchronized void attachQueryField(EditText field) 
	{
		queryField = field;
		
		if( currentTask != null )
			field.setText( currentTask.getQuery() );
		
		this.queryField.addTextChangedListener( this );
	}

	public final synchronized void attachResultList(ListView list) 
	{
		resultList = list;
		resultList.setAdapter( this );
		resultList.setOnItemClickListener( this );
	}
	
	//listeners
	@Override
	public final synchronized void onPageStarted(SearchJob job,PageView page)
	{
		try
		{
			// Drops progress reported by a job that has been replaced.
			if( job != this.currentTask ) return;
			pageNumbers = page.getLogicalPageNumbers();
			// The count refresh is posted to the main looper because this runs on the search
			// thread; the delayed invalidate redraws the list.
			new Handler( Looper.getMainLooper() ).post( refreshRunnable );
			resultList.postInvalidateDelayed( 500 );
		}
		catch (Throwable e) 
		{
			
		}
	}
	
	@Override
	public synchronized void onSearchFinished( SearchJob job,List<SearchResult> results) 
	{
		try
		{
			if( job != this.currentTask ) return;
			
			// The final list replaces the incremental one, so results already added by
			// onPageResults are not duplicated.
			this.results.clear();
			this.results.addAll( results );
			
			// Clearing currentTask drops any later callbacks, and with pageNumbers null the status
			// row shows the count.
			this.currentTask = null;
			searchDone = true;
			pageNumbers = null;
			
			new Handler( Looper.getMainLooper() ).post( refreshRunnable );
			resultList.postInvalidateDelayed( 500 );
		}
		catch (Throwable e)
		{
			
		}
	}
	
	@Override
	public synchronized void onPageResults(SearchJob job,List<SearchResult> pageResults,List<SearchResult> allResults) 
	{
		try
		{
			if( job != this.currentTask ) return;
				
			results.addAll( pageResults );
			new Handler( Looper.getMainLooper() ).post( refreshRunnable );
			resultList.postInvalidateDelayed( 500 );
		}
		catch (Throwable e)
		{
			
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) 
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		
	}

	@Override
	public synchronized void afterTextChanged(Editable s) 
	{
		try
		{
			clearSelection();
			this.searchDone = false;
			
			String query = s.toString();
			
			// Only a change beyond letter case cancels the job here, and QueryUpdater is still
			// posted for every edit.
			if( this.currentTask != null && !this.currentTask.getQuery().equalsIgnoreCase( query ) )
			{
				currentTask.cancelSearch();
				this.pageNumbers = null;
			}
			
			PdfReaderActivity.getInstance().runOnUiThread( new QueryUpdater( this, query ) );
		}
		catch (Throwable e)
		{
			
		}
	}
	
	public final void cancelSearch()
	{
		try{provider.cancel();}
		catch (Throwable e){}
	}
	
	
	
	//BaseAdapter implementations
	
	public final synchronized SearchResult getSelected() 
	{
		return selected;
	}
	
	@Override
	public synchronized int getCount() 
	{
		// Returns resultCount rather than results.size(), so new rows appear only after an updater
		// runs on the UI thread.
		return resultCount;
	}

	@Override
	public synchronized Object getItem(int position) 
	{
		// Rows are not exposed as items, and click handling reads the row's holder instead.
		return null;
	}

	@Override
	public synchronized long getItemId(int position) 
	{
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView == null) 
		{
			convertView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.search_result_item , parent , false );
			// The holder is kept in the view's tag so that recycled rows reuse it.
			convertView.setTag( createHolder( convertView ) );
		}
		
		ResultViewHolder holder = (ResultViewHolder)convertView.getTag();
		
		// Position results.size() is the extra status row: it shows progress while pageNumbers is
		// set and the final count otherwise.
		if(position == results.size())//is end of results -> show "Loading / Search Complete, xx results found"
		{
			if( pageNumbers == null )
				holder.showCount( results.size() );
			else
				holder.showLoading();
		}
		else//show result
			holder.bind( results.get( position ) );
				
		return convertView;
	}
	
	//onItemClickListener implementation
	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View view,int position, long id) 
	{
		ResultViewHolder holder = (ResultViewHolder)view.getTag();
		
		// A holder that was never bound to a result ignores the click.
		if( holder == null || holder.result == null ) return;
		
		// Stops any running search before navigating; failures are ignored.
		try {provider.cancel();}
		catch (Throwable e)
		{
			
		}
		
		new Handler(Looper.getMainLooper()).post( new ResultClickAction( this, holder ) );
		parent.postInvalidateDelayed( 200 );
	}

	
}
