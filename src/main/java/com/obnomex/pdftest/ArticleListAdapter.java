/*
 * Adapts the list of changed PDF documents to grid cells, binding each cell through a
 * ThumbnailViewHolder stored as the view's tag; position 0 always gets one cached header view.
 */
package com.obnomex.pdftest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.R;
import com.obnomex.p4p.account.ChangedPdfDocument;

import java.util.List;

final class ArticleListAdapter extends BaseAdapter {
	final DownloadListFragment fragment;
	private List<ChangedPdfDocument> articles;
	private View headerView;

	public ArticleListAdapter(DownloadListFragment fragment,List iArticles) {
		this.fragment = fragment;
		articles = iArticles;
	}

	@Override
	public final int getCount() {
		return articles.size();
	}

	@Override
	public final Object getItem(int arg0) {
		return null;
	}

	@Override
	public final long getItemId(int arg0) {
		return arg0;
	}
	
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
    	ThumbnailViewHolder holder;
    	
    	// Position 0 is inflated once and kept in headerView, so the first cell keeps its view and
    	// holder for the life of this adapter.
    	if (position == 0) {
    		if (headerView == null) {   
    			headerView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.list_item, parent, false);
        		holder = new ThumbnailViewHolder(fragment, headerView);
        		headerView.setTag(holder);
    		}
    		
    		((ThumbnailViewHolder)headerView.getTag()).bind(articles.get(position));
    		return headerView;
        }
    	else {
    		// A recycled view may be the cached header; reusing it for another position would
    		// rebind the header's holder, so a fresh view is inflated instead.
    		if (convertView == null || convertView == headerView) {
        		convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.list_item, parent, false);
        		convertView.setTag(new ThumbnailViewHolder(fragment,convertView));
    		}
        		
    		((ThumbnailViewHolder)convertView.getTag()).bind(articles.get(position));
    		return convertView;
        }
   	 
    }

}
