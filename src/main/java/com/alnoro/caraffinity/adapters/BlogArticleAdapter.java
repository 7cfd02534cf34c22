/*
 * Binds a list of BlogArticle objects to article rows and opens ArticleActivity when a row is
 * tapped. getView inflates a row or reuses one along with its ViewHolder tag. It then fills in the
 * title, category, view count, date, the five rating stars, an icon chosen by blog code and a
 * photo loaded through Picasso. getItemId returns each article's id, and the listener from
 * getOnArticleClickListener passes that id and the article itself to ArticleActivity; the listener
 * must be attached to a ListView.
 */
package com.alnoro.caraffinity.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.ArticleActivity;
import com.alnoro.caraffinity.entities.BlogArticle;
import com.alnoro.caraffinity.ui.Utils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlogArticleAdapter extends ArrayAdapter<BlogArticle>{
	
	private static final String TAG = "BlogArticleAdapter";
	/**
	 * Order matters: index i is the (i+1)-th star and lights when the average is at least i + 1.
	 */
	public static final int[] STAR_IDS = new int[] {R.id.row_blog_iv_star1,
											 	    R.id.row_blog_iv_star2,
											 	    R.id.row_blog_iv_star3,
											 	    R.id.row_blog_iv_star4,
											 	    R.id.row_blog_iv_star5};
	
	
	/**
	 * Keys are the values of getBlogCode; a code that has no entry leaves the row without an icon.
	 */
	public static final Map<String, Integer> ICON_MAPPINGS;
	static{
		ICON_MAPPINGS = new HashMap<String, Integer>();
		ICON_MAPPINGS.put("car", R.drawable.blog_auto);
		ICON_MAPPINGS.put("events", R.drawable.blog_event);
		ICON_MAPPINGS.put("news", R.drawable.blog_news);
		ICON_MAPPINGS.put("carnews", R.drawable.blog_new);
		ICON_MAPPINGS.put("mycar", R.drawable.blog_test);
		ICON_MAPPINGS.put("race", R.drawable.blog_race);
	}
	/**
	 * The same list passed to the superclass; getView, getItemId and the click listener all index
	 * into it.
	 */
	private final List<BlogArticle> mList;
	private final Activity mActivity;
	private OnArticleClickListener mClickListener;


	public BlogArticleAdapter(Activity activity, List<BlogArticle> list) {
		super(activity, R.layout.list_row_article, list);
		mList = list;
		mActivity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// A holder is built only when a row is inflated, so a recycled row skips the findViewById
		// lookups and reads its holder from the tag.
		if(convertView == null){
			convertView = mActivity.getLayoutInflater().inflate(R.layout.list_row_article, parent, false);
			
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.row_blog_tv_title);
			holder.category = (TextView) convertView.findViewById(R.id.row_blog_tv_category);
			holder.viewCount = (TextView) convertView.findViewById(R.id.row_blog_tv_view_count);
			holder.date = (TextView) convertView.findViewById(R.id.row_blog_tv_date);
			holder.photo = (ImageView) convertView.findViewById(R.id.row_blog_iv_photo);
			holder.icon = (ImageView) convertView.findViewById(R.id.row_blog_iv_icon);
			
			// Sized from STAR_IDS so that each star view sits at the same index as its id.
			holder.stars = new ImageView[STAR_IDS.length];
			
			for (int i = 0; i < STAR_IDS.length; i++){
				holder.stars[i] = (ImageView) convertView.findViewById(STAR_IDS[i]);
			}
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		BlogArticle article = mList.get(position);
		holder.title.setText(article.getTitle());
		holder.category.setText(article.getCategory());
		holder.viewCount.setText(
				mActivity.getResources().getString(R.string.visite)
				+ Utils.getBulletedString(article.getViewCount()));
		
		holder.date.setText(article.getApprovationDateUTCString());
		
		// An average of 2 lights indexes 0 and 1, two stars, and 0 or none lights none.
		for (int i = 0; i < STAR_IDS.length; i++){
			// The null check comes first so that a missing average never gets unboxed; a null
			// average leaves all five stars unlit.
			if (article.getEvaluationAverage() != null && article.getEvaluationAverage() >= i + 1){
				holder.stars[i].setImageDrawable(
						mActivity.getResources().getDrawable(R.drawable.blog_value_active));
			}else{
				holder.stars[i].setImageDrawable(
						mActivity.getResources().getDrawable(R.drawable.blog_value_stand));
			}
		}
		
		Integer iconId = ICON_MAPPINGS.get(article.getBlogCode());
		// A recycled row may still show the previous article's icon, so it is cleared when the
		// code has no mapping.
		if (iconId != null){
			holder.icon.setImageDrawable(mActivity.getResources().getDrawable(iconId));
		} else {
			holder.icon.setImageDrawable(null);
		}
		
		Picasso pic = Picasso.with(mActivity);
		
		// The placeholder is shown until Picasso finishes loading the photo into this row's image
		// view.
		pic.load(article.getPhotoAndroidListRow())
			.placeholder(R.drawable.placeholder_photo)
			.into(holder.photo);
		
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// This id reaches onItemClick as its last argument.
		return mList.get(position).getId();
	}
	
	/**
	 * Created on first request and then reused, so every caller gets the same listener.
	 */
	public OnArticleClickListener getOnArticleClickListener(){
		if (mClickListener == null){
			mClickListener = new OnArticleClickListener();
		}
		return mClickListener;
	}
	
	private class OnArticleClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long articleId) {
			
			// The cast throws unless this listener is attached to a ListView.
			ListView listView = (ListView) parent;
			
			Intent intent = new Intent(mActivity, ArticleActivity.class);
			// The long row id is narrowed to int for the extra.
			intent.putExtra("articleId", (int) articleId);
			intent.putExtra("article", 
					(Parcelable) mList.get(position - listView.getHeaderViewsCount()));
			mActivity.startActivity(intent);
			
		}
		
	}
	
	/**
	 * Caches a row's child views: the text fields, the photo, the icon and one image view per
	 * star.
	 */
	static class ViewHolder{
		TextView title;
		TextView category;
		TextView viewCount;
		TextView date;
		ImageView photo;
		ImageView[] stars;
		ImageView icon;
	}

}
