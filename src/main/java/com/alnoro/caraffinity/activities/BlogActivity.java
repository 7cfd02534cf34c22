package com.alnoro.caraffinity.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.BlogArticleAdapter;
import com.alnoro.caraffinity.dialogs.ImageDialog;
import com.alnoro.caraffinity.dialogs.SingleChoiceListDialog;
import com.alnoro.caraffinity.entities.BlogArticle;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlogActivity extends BaseActivity {

	public static final String SEARCH_MAP = "searchMap";
	public static final String SEARCH_RETRY_ONLY_BRAND = "retryOnlyBrand";

	private static final String TAG = "BlogActivity";

	/**
	 * Shared filter map sent with every request. Keys written by a task, such as Page and OrderBy,
	 * stay for the following pages, and so does a removed IdFamily.
	 */
	private Map<String, Object> mSearchMap;

	private List<BlogArticle> mArticleList;
	private BlogArticleAdapter mAdapter;
	private Integer totalArticles;
	private Integer totalPages = 1;
	private Integer currentPage = 1;
	/**
	 * Blocks a new search, keyword change or scroll fetch while a task runs. It is set on the UI
	 * thread and cleared in onPostExecute or onCancelled.
	 */
	private boolean isCurrentlyFetching = false;
	private boolean retryOnlyWithBrand;
	private String currentKeyword = null;
	/**
	 * Cancelling the spinner before any page has arrived closes the activity; after that it only
	 * stops the task.
	 */
	private boolean onePageLoaded = false;

	private boolean noInternetAlreadyDisplayed = false;

	public BlogActivity() {
		super();
		mSearchMap = new HashMap<String, Object>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magazine);

		setUpActionBarAndDrawer();

		mArticleList = new ArrayList<BlogArticle>();
		mAdapter = new BlogArticleAdapter(this, mArticleList);

		// Extras are optional. Without a search map the empty map from the constructor is used and
		// the retry flag stays false.
		if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable(SEARCH_MAP) != null) {
			mSearchMap = (HashMap<String, Object>) getIntent().getExtras().getSerializable(SEARCH_MAP);
			retryOnlyWithBrand = getIntent().getExtras().getBoolean(SEARCH_RETRY_ONLY_BRAND, false);
		}

		// Without connectivity the activity closes before the list, header and listeners are set
		// up.
		if (!mNetHelper.isInternetAvailable()) {
			Utils.showLongToast(this, "Connettivit\u00e0 internet assente.");
			finish();
		} else {
			/* prima volta che si richiede la lista degli articoli magazine parte automatica */
			new GetLatestArticlesTask().execute(currentPage);

			final ListView articleListView = (ListView) findViewById(R.id.article_list);
			final View searchHeader = getLayoutInflater().inflate(R.layout.blog_search_header,
					null, false);
			articleListView.addHeaderView(searchHeader);

			searchHeader.findViewById(R.id.blog_iv_launch_search).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(BlogActivity.this);

					if (!isCurrentlyFetching) {
						String keyWord = ((EditText) searchHeader.findViewById(R.id.blog_et_search)).getText()
								.toString();
						if (!keyWord.trim().equals("")) {/* la ricerca testuale ignora tutti gli altri filtri */
							currentKeyword = keyWord;
							currentPage = 1;
							mArticleList.clear();
							mAdapter.notifyDataSetChanged();
							new GetLatestArticlesTask().execute(currentPage, currentKeyword);
						} else if (currentKeyword != null) {
							currentKeyword = null;
							mSearchMap.remove("TextSearch");
							currentPage = 1;
							mArticleList.clear();
							mAdapter.notifyDataSetChanged();
							new GetLatestArticlesTask().execute(currentPage);
						}
					}
				}
			});

			articleListView.setAdapter(mAdapter);
			articleListView.setOnItemClickListener(mAdapter.getOnArticleClickListener());
			articleListView.setOnScrollListener(new BlogOnScrollListener());
		}
	}

	/* task che scarica i dati relativi a degli articoli magazine */
	private class GetLatestArticlesTask extends AsyncTask<Object, Integer, Integer> {

		private static final int SUCCESS = 1;
		private static final int NO_RESULTS = 2;
		private static final int FAIL = -1;
		private static final int NO_INTERNET = -2;
		private static final int INTERRUPTED = -3;

		/* varia a seconda dell'ordinamento */
		Object order = null;

		String mErrorMessage;
		ProgressDialog mProgressDialog;

		List<BlogArticle> mList;

		public GetLatestArticlesTask() {
		}

		public GetLatestArticlesTask(Object order) {
			this.order = order;
		}

		@Override
		protected void onPreExecute() {
			isCurrentlyFetching = true;
			mProgressDialog = new ProgressDialog(BlogActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					if (!onePageLoaded) {
						finish();
					}
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			mSearchMap.put("Page", params[0]);

			if (order != null) {
				mSearchMap.put("OrderBy", order);
			}

			// A keyword search drops every other filter and keeps the chosen OrderBy, Page and
			// TextSearch.
			if (params.length == 2 && params[1] != null) {
				// setto la mappa per la ricerca testuale (cancello altri filtri)
				mSearchMap.keySet().retainAll(java.util.Collections.singleton("OrderBy"));
				mSearchMap.put("Page", params[0]);
				mSearchMap.put("TextSearch", params[1]);
				//e flaggo qual'ora fossi in modalita ricerca
				sendGoogleAnalyticsCurrentScreen("magazine_search");
			}
			try {

				if (isCancelled())// (condizione d'uscita)
					return INTERRUPTED;

				CarAffinityNetHelper.ListResult<BlogArticle> listResult = mNetHelper.searchArticle(mSearchMap);

				// An empty result with the retry flag set triggers a second search without
				// IdFamily. The key stays removed, so later pages also search by brand only.
				if ((listResult == null || listResult.getList().size() == 0) && retryOnlyWithBrand) { /* no risultati, esegui ricerca solo per marca */
					mSearchMap.remove("IdFamily");
					listResult = mNetHelper.searchArticle(mSearchMap);

					if (isCancelled())// (condizione d'uscita)
						return INTERRUPTED;
				}

				if (listResult == null || listResult.getList().size() == 0) {
					return NO_RESULTS;
				}

				mList = listResult.getList();

				// Totals are taken only from the first page; later pages keep the stored counts.
				if (currentPage == 1) {
					totalPages = listResult.getTotalPages();
					totalArticles = listResult.getTotalElements();
				}

				if (isCancelled())// (condizione d'uscita)
					return INTERRUPTED;

			} catch (Exception e) {
				// Only NoInternetException maps to NO_INTERNET; every other exception becomes
				// FAIL.
				if (e instanceof CarAffinityNetHelper.NoInternetException)
					return NO_INTERNET;
				else
					return FAIL;
			}
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			if (result == SUCCESS) {
				mArticleList.addAll(mList);
				onePageLoaded = true;
				mAdapter.notifyDataSetChanged();
			} else if (result == NO_RESULTS) {

				// An empty result keeps the activity open and shows the no-results image.
				ImageDialog imageDialog = ImageDialog.getInstance(R.drawable.nessun_risultato, false,
						new ImageDialog.ImageDialogListener() {

							@Override
							public void onClick() {
								/** nessuna azione extra al click sull immagine **/
							}
						});

				imageDialog.show(getSupportFragmentManager(), "noArticlesDialog");

			} else if (result == FAIL) {
				// Any other failure closes the activity on the first page; on a later page the
				// loaded articles stay and the page is asked for again on the next scroll.
				Utils.showToast(BlogActivity.this, Utils.Errors.GENERIC_ERROR);
				if (currentPage == 1)
					finish();
				else
					currentPage--;
			} else if (result == NO_INTERNET) {
				Utils.showToast(BlogActivity.this, "Connettivit\u00e0 internet assente.");
				// On a later page the loaded articles stay and only the toast is shown.
				if (currentPage == 1)
					finish();
				else
					currentPage--;
			}
			isCurrentlyFetching = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task skips onPostExecute, so the flag is cleared here; otherwise
			// scrolling would never fetch again.
			isCurrentlyFetching = false;
		}
	}

	/* listener dello scroll della lista articoli */
	private class BlogOnScrollListener implements AbsListView.OnScrollListener {
		int currentScrollState, currentFirstVisibleItem, currentVisibleItemCount;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			this.currentFirstVisibleItem = firstVisibleItem;
			this.currentVisibleItemCount = visibleItemCount;

			// totalItemCount includes the search header. Example: header plus 20 articles with 5
			// rows visible gives 21 - 5 - 3 = 13, so the next page is requested once row 13 is the
			// first visible one. The check needs totalPages from page 1, and totalPages starts at
			// 1, so nothing is fetched before that.
			if (!isCurrentlyFetching &&
					currentPage < totalPages && firstVisibleItem >= (totalItemCount - visibleItemCount - 3)) {
				/*
				 * quelle 3 eventuali aggiuntive celle servono ad anticipare la
				 * fetch in modo da far caricare l'alert cosi da rendere la
				 * presenza di altre celle o spinner per il loading ancora piu
				 * impercettibile
				 */
				isCurrentlyFetching = true;
				if (!mNetHelper.isInternetAvailable()) {
					if (!noInternetAlreadyDisplayed) {
						Utils.showLongToast(BlogActivity.this, "Connettivit\u00e0 internet assente.");
						noInternetAlreadyDisplayed = true;
					}
					isCurrentlyFetching = false;
				} else {
					noInternetAlreadyDisplayed = false;
					// The page is incremented before the task starts. A null keyword still gives
					// two params, and the task then skips the text-search branch.
					new GetLatestArticlesTask().execute(++currentPage, currentKeyword);
				}

			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			this.currentScrollState = scrollState;
			this.isScrollCompleted();

		}

		/**
		 * Hook for when scrolling stops with rows visible; it does nothing now.
		 */
		private void isScrollCompleted() {
			if ((this.currentVisibleItemCount > 0) && (this.currentScrollState == SCROLL_STATE_IDLE)) {
				/* inserire qui dei comportamenti del tipo ricarica gli elementi qualora si richieda il completamento totale
				* dello scroll */
			}
		}
	}

	@Override
	protected void setUpActionBarAndDrawer() {
		mDrawerLayout = Utils
				.setUpDrawer(this);

		Utils.setUpActionBar(
				this,
				mDrawerLayout,
				getResources().getString(R.string.blog));

		findViewById(R.id.action_bar_iv_first_right_action)
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.action_bar_iv_first_right_action)).setImageResource(R.drawable.sorting);
		findViewById(R.id.action_bar_iv_first_right_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						SingleChoiceListDialog.Options options = new SingleChoiceListDialog.Options(
								null,
								getResources().getString(R.string.ordina_per));

						// Sort options come from the local database list stored under
						// "orderByBlog".
						List<AbstractMap.SimpleEntry<Object, String>> keyValueList = getLocalDatabase()
								.getKeysValuesFromDb("orderByBlog");
						options.keyValueList = keyValueList;


						SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(options, new SingleChoiceListDialog.ListDialogListener() {

							@Override
							public void onItemClick(SingleChoiceListDialog dialog, int itemPos) {
								Object newKey = dialog.getKeyValueList().get(itemPos).getKey();

								// The chosen key stays in the map as OrderBy and also applies to
								// pages fetched while scrolling; the list restarts at page 1.
								mArticleList.clear();
								mAdapter.notifyDataSetChanged();
								currentPage = 1;
								if (currentKeyword != null)/* devo unirlo anche alla keyword */
									new GetLatestArticlesTask(newKey).execute(currentPage, currentKeyword);
								else
									new GetLatestArticlesTask(newKey).execute(currentPage);
							}
						});

						dialog.show(getSupportFragmentManager(), TAG);
					}
				});
	}

	@Override
	String getScreenName() {
		return "magazine_list";
	}
}
