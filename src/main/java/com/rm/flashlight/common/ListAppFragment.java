/*
 * Fetches a pipe-separated list of apps from a server on a background task and shows it as a list
 * with a header, icon, title and summary per row. While the task runs, a non-cancelable progress
 * dialog is shown. The task's background step parses lines into AppInfo records and downloads
 * every icon before anything is shown. It writes headerText and icons into the fragment's fields,
 * and its completion step binds apps to an adapter that reads icons by row position. Tapping a row
 * opens that entry's link in whatever app handles the URL.
 */
package com.rm.flashlight.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rm.flashlight.revol.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ListAppFragment extends ListFragment
{
	private static final String TAG="ListAppFragment";
	/**
	 * Decoded in onCreateView before the task starts, because doInBackground adds it to the icon
	 * list whenever an icon download fails.
	 */
	private Bitmap       placeholderIcon;
	private TextView     headerView;
	private String       headerText;
	private View         rootView;
	private List<AppInfo>       apps;
	/**
	 * Filled in the order entries are parsed and read by list position in getView; entries can be
	 * null or the shared placeholder.
	 */
	private Bitmap[]             icons;
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState )
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate( R.layout.list_apps_fragment, container, false );
        
        headerView = rootView.findViewById(R.id.moreAppsHeader);
        placeholderIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_refresh_white_24dp);
        
        LoadAppsTask loadAppsTask = new LoadAppsTask(); 
        loadAppsTask.execute();
        return rootView;
    }

    @Override
    public void onDestroyView() 
    {
		super.onDestroyView();		
		// Recycling frees bitmap memory. When a download failed, the placeholder sits in this
		// array and is recycled here too, so it is dropped afterwards rather than reused.
		if (icons!=null)
		{
			for (int i=0; i<icons.length; i++)
				if (icons[i]!=null)
					icons[i].recycle();
		}
		placeholderIcon=null;
		icons=null;		
	}
	
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
    	// position indexes apps directly. Any failure, such as apps still null, a missing link or
    	// no activity able to handle the URL, is swallowed and the tap does nothing.
    	try
    	{   	    		
    		AppInfo info = apps.get(position);
    		Intent browseIntent = new Intent();
    		browseIntent.setAction( Intent.ACTION_VIEW );
    		browseIntent.addCategory( Intent.CATEGORY_BROWSABLE );
    		browseIntent.setData( Uri.parse(info.linkUrl));  
    		startActivity(browseIntent);
    	}
    	catch( Exception e )
        {        	
        }	
	}

	/**
	 * One per data line, filled from its first six pipe-separated fields in this order.
	 */
	private static class AppInfo
    {
    	String  appKey;
    	String  tag;
    	String  iconUrl;
    	String  linkUrl;
    	String  title;
    	String  summary;
    }

    private class LoadAppsTask extends AsyncTask<Void, Integer, List<AppInfo>> 
    {    
    	private ProgressDialog progressDialog;
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}
		
		@Override
		protected void onPreExecute() 
		{
	        super.onPreExecute();
	        // The dialog stays up until onPostExecute or onCancelled cancels it, and the user
	        // cannot dismiss it in between.
	        this.progressDialog = new ProgressDialog(ListAppFragment.this.getActivity());
	        this.progressDialog.setIndeterminate(true);
	        this.progressDialog.setCancelable(false);
	        this.progressDialog.show();
	    }
		
		
	    @Override
	    protected List<AppInfo> doInBackground(Void... params) 
	    {
	    	
	    	// The language part is the first two letters of the lowercased locale string, so
	    	// "en_US" gives "en"; the app's package name is sent as well.
	    	final String src = "http://featured-apps.example/listappfromexo?lang="+
						ListAppFragment.this.getResources().getConfiguration().locale.toString().toLowerCase().substring(0, 2)+
						"&src="+ListAppFragment.this.getActivity().getPackageName();
	    	List<AppInfo> appsList = new ArrayList<AppInfo>();
			HttpURLConnection urlConnection = null;
			ArrayList<Bitmap> listIcons = new ArrayList<Bitmap>();
			try {
				URL url = new URL(src);
				urlConnection = (HttpURLConnection) url.openConnection();				
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("User-Agent", "gzip");
				
				int responseCode = urlConnection.getResponseCode();
				// On any other status, no lines are read and an empty list is returned.
				if(responseCode == HttpURLConnection.HTTP_OK){
					BufferedReader in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
					String line;
					String[] words;
					int index=0;
					while ((line = in.readLine()) != null)
					{
						// The pipe is escaped because split takes a regular expression. A line
						// with fewer than six fields is skipped but still advances index.
						words=line.split("\\|");
						if (words.length<6)
						{
							index++;
							continue;
						}
						if (index==1)
						{
							headerText = words[5];
						}
						else if (index>1)
						{
							AppInfo appInfo=new AppInfo();
							appInfo.appKey  = words[0];
							appInfo.tag     = words[1];
							appInfo.iconUrl = words[2];
							appInfo.linkUrl = words[3];
							appInfo.title   = words[4];
							appInfo.summary = words[5];
							appsList.add(appInfo);

							// Each icon is fetched synchronously inside the read loop, so total
							// time grows with the number of entries; each connection is closed in
							// finally.
							HttpURLConnection urlConnectionImg = null;
							try 
							{
								url = new URL(appInfo.iconUrl);
								urlConnectionImg = (HttpURLConnection) url.openConnection();
								InputStream in2 = urlConnectionImg.getInputStream();
								if (in2 != null) 
								{
									Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in2));
									listIcons.add(bitmap);
								}
								
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
								// Adding the placeholder on failure keeps icons at the same index
								// as the entry just added to appsList.
								listIcons.add(placeholderIcon);
							} 
							finally 
							{
								if (urlConnectionImg != null)
								{
									urlConnectionImg.disconnect();
								}
							}
						}
						index++;
					}
					
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				if (urlConnection != null)
				{
					try
					{urlConnection.disconnect();}
					catch(Exception e){}
				}
			}
			// icons stays null when nothing was added. It is written on the background thread and
			// read later on the main thread by getView.
			if (listIcons.size()>0)
				icons = listIcons.toArray(new Bitmap[0]);
			
	        return appsList;
	    }

	    
	    @Override
	    protected void onPostExecute(List<AppInfo> results)
		{		
	    	// Cancelling can throw if the activity is already gone; that is ignored so the list is
	    	// still applied.
	    	try
			{progressDialog.cancel();}
	    	catch(Exception e){}
			try
	    	{				
				headerView.setText(headerText);
				
				apps=results;
				if (apps!=null)
				{
					ListAppFragment.this.setListAdapter( 
							new AppListAdapter(
									ListAppFragment.this.getActivity(),
									R.layout.moreapps_item,
									apps));
				}
	    	}
			catch(Exception e){}
		}
	    
	    /**
	     * Runs instead of onPostExecute when the task is cancelled, so only the dialog is closed
	     * and no list is bound.
	     */
	    @Override
		protected void onCancelled() 
		{					
			try
			{progressDialog.cancel();}
			catch(Exception e){}	
		}
    }
    
    /**
     * Adapter for the list of apps.
     */
    private class AppListAdapter extends ArrayAdapter<AppInfo> 
    {
    	private LayoutInflater inflater;
    	
    	/**
    	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
    	 */
    	private class ViewHolder
    	{
    		ImageView icon;
    		TextView name;
    		TextView description;    		
    	}
    	
		private AppListAdapter( Context context, int textViewResourceId, List<AppInfo> items ) 
		{
    		super( context, textViewResourceId, items );
    		inflater = LayoutInflater.from( context );
    	}

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) 
        {
        	ViewHolder holder;        	
        	if( convertView == null)
        	{
        		convertView = inflater.inflate( R.layout.moreapps_item, parent, false );
        		
        		holder = new ViewHolder();
        		holder.icon        = convertView.findViewById( R.id.ico);
        		holder.name        = convertView.findViewById(R.id.name);
        		holder.description = convertView.findViewById(R.id.description);
        		
        		convertView.setTag(holder);
        	}
        	else
        	{
        		// A recycled row always carries the holder set when it was first inflated above.
        		holder = (ViewHolder)convertView.getTag();
        	}
        	
        	AppInfo appinfo = this.getItem(position);
        	holder.name.setText( appinfo.title );        	
        	holder.description.setText( appinfo.summary );

        	// The bounds and null checks cover icons being null, shorter than the list, or holding
        	// a bitmap that failed to decode; the fallback is the same drawable used as the
        	// placeholder.
        	if (icons!=null && icons.length>position && icons[position]!=null)
        	{
            	holder.icon.setImageBitmap( icons[position]);
            	
            }
            else
            	holder.icon.setImageResource( R.drawable.ic_refresh_white_24dp );
        		
        	return convertView;
        }
    }
    
}
