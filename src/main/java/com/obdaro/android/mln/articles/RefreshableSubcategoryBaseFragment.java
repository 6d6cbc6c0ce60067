package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.newscycle.android.mln.streams.adapter.StreamData;
import com.newscycle.android.mln.streams.adapter.StreamDataListAdapter;
import com.newscycle.android.mln.streams.util.EmptiableListContainer;
import com.newscycle.android.mln.streams.util.EmptyRecyclerViewWatcher;

import java.util.List;

import timber.log.Timber;

/**
 * Subclasses configure their refreshable view through {@link #setupRefreshableView(RecyclerView)}.
 *
 * Starting point for handling pull to refresh functionality and also updating the
 * content.
 */
public abstract class RefreshableSubcategoryBaseFragment
		extends SubcategoryContentBaseFragment
		implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout mRefreshLayout;
    private EmptiableListContainer mEmptyListContainer;
    private EmptyRecyclerViewWatcher mEmptyWatcher;
	private RecyclerView mBaseRefreshableView;
	private ScrollMetric scrollMetric;

	// Tracks the state of content updates between onContentUpdated and the completion of the view creation
	// in the fragment to allow for publishing content that arrived in the mean time.
	private boolean isContentLoaded = false;
	private boolean isContentFailed = false;
	private boolean isViewCreated = false;

	/**
	 *
	 * @return the refreshable content view specific to the base article fragment or this class
	 */
	protected RecyclerView getRefreshableView() {
		return mBaseRefreshableView;
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flags are reset on create so a reused fragment instance does not carry over state
		// from an earlier lifecycle.
		isContentLoaded = false;
		isContentFailed = false;
		isViewCreated = false;
		super.onCreate(savedInstanceState);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// root view contains the swipe layout and an empty list container
		final ViewGroup rootView = (ViewGroup) inflater
				.inflate(R.layout.swipe_refresh_layout, container, false);
		mRefreshLayout = rootView.findViewById(R.id.refreshLayout);
		mEmptyListContainer = rootView.findViewById(R.id.emptyListContainer);
        mEmptyWatcher = new EmptyRecyclerViewWatcher(mEmptyListContainer);

		// Get the base refreshable view from the sub-view
		mBaseRefreshableView = (RecyclerView)
				inflater.inflate(getRefreshableViewLayoutId(), mRefreshLayout, false);
		mEmptyListContainer.setContentView(mBaseRefreshableView);
		// The list shows the empty view until the first content update replaces it.
		mEmptyListContainer.onEmpty(true);// start with the empty view until first update
		mRefreshLayout.setOnRefreshListener(this);

		// apply the tinter to the refresh layout
		mRefreshLayout.setColorSchemeColors(MobileLocalNews.getAppThemeTinter().getColor());

		// give the subclass an oppty to configure the base article view
		setupRefreshableView(mBaseRefreshableView);

        // Must follow setupRefreshableView, which is where the subclass can attach the adapter;
        // before that the adapter may be null.
        mEmptyWatcher.setAdapter(mBaseRefreshableView.getAdapter());
		final Subcategory subcategory = getSubcategory();
		if (subcategory != null) {
			// scrollMetric stays null when there is no subcategory; onContentUpdated logs that
			// case.
			scrollMetric = new ScrollMetric(subcategory, mBaseRefreshableView);
		}
		// The refresh indicator shows from view creation until the update completes or fails.
		startRefresh();

		// Set before the check below so the replayed onContentUpdated call is not deferred again.
		isViewCreated = true;
		// Content or a failure that arrived before the views existed was only flagged; it is
		// published now, and the update it ended stops the indicator.
		if (isContentLoaded) {
			Timber.i("Content loaded before the view was initialized... calling onContentUpdated manually " +
			                 "to publish the content");
			onContentUpdated();
			completeRefresh();
		} else if (isContentFailed) {
			onContentUpdateError();
		}
		return rootView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(scrollMetric != null) {
			scrollMetric.clear();
			scrollMetric = null;
		}
		// Drains the stream adapter one item at a time from the front, destroying each destroyable
		// item so its resources are released with the view.
		RecyclerView.Adapter adapter = mBaseRefreshableView.getAdapter();
		if (adapter instanceof StreamDataListAdapter) {
			while (adapter.getItemCount() > 0) {
				StreamData data = ((StreamDataListAdapter)adapter).removeData(0);
				if (data instanceof StreamData.Destroyable) {
					((StreamData.Destroyable)data).destroy();
				}
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRefresh() {
		requestSubcategoryUpdate();
	}

	/*
	 * Helper Methods
	 */

	/**
	 * Start the Swipe Refresh
	 */
	private void startRefresh() {
		mRefreshLayout.setRefreshing(true);
	}

	/**
	 * Complete the Swipe Refresh
	 */
	private void completeRefresh() {
		mRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onContentUpdated() {
		isContentLoaded = true;
		// Before the view exists, only the flag is set; onCreateView publishes the content later.
		if (!isViewCreated) {
			Timber.i("Defer content update because the views aren't initialized yet");
			return;
		}
		final List<Article> contentItems = getContentArticles();

		if(scrollMetric != null) {
			scrollMetric.sendMetric();
		} else {
			Timber.e(new Throwable(), "ScrollMetric was null when content updated which can't happen unless subcategory is null");
		}
		updateRefreshableData(contentItems);
		// An empty result shows a content error; the message is hidden only for slideshow and
		// video subcategories, so it shows without a subcategory.
		if (contentItems.isEmpty()) {
			Boolean hideErrorMessage = false;
			if (getSubcategory() != null && (getSubcategory().getSubcategoryType() == SubcategoryType.SLIDESHOW
			    || getSubcategory().getSubcategoryType() == SubcategoryType.VIDEO)) {
				hideErrorMessage = true;
			}
			setError(EmptiableListContainer.ErrorType.CONTENT, hideErrorMessage);
		}
	}

	@Override
	public void onContentUpdateComplete() {
		super.onContentUpdateComplete();
		// Before the view exists there is no indicator yet; onCreateView stops the one it starts.
		if (isViewCreated) {
			completeRefresh();
		}
	}

	@Override
	public void onContentUpdateError() {
		// Before the view exists only the flag is set; onCreateView shows the error later.
		if (!isViewCreated) {
			isContentFailed = true;
			return;
		}
		// The indicator stops on error as well as on completion, so it never spins indefinitely.
		completeRefresh();
		Boolean hideErrorMessage = false;

		if (getSubcategory() != null && (getSubcategory().getSubcategoryType() == SubcategoryType.SLIDESHOW
		    || getSubcategory().getSubcategoryType() == SubcategoryType.VIDEO)) {
			hideErrorMessage = true;
		}
		setError(EmptiableListContainer.ErrorType.INTERNET, hideErrorMessage);
	}

	/**
	 * specifically used to set a standard status message in the base content fragment
	 * like "setStatusMessageTo("Share me maybe?")"
	 */
	protected void setStatusMessageTo(String statusMessage) {
		mEmptyListContainer.setMessage(statusMessage);
	}

	public void setError(EmptiableListContainer.ErrorType error, Boolean hideMessage){
		mEmptyListContainer.setError(error, MobileLocalNews.getAppThemeTinter().getColor(), hideMessage);
	}

	public String getEmptyContentMessage(){
		return getString(R.string.no_content_available_message);
	}

	public abstract int getRefreshableViewLayoutId();

	/**
	 * Allows the sub-classes of this class to configure subclass specific details about the view
	 * like the layout style and margins for example.
	 */
	public abstract void setupRefreshableView(RecyclerView refreshable);

	/**
	 * Subclasses should implements this method in order to populate their
	 * {@code refreshableView} with the data from the {@code contentItems}.
	 */
	public abstract void updateRefreshableData(List<Article> contentItems);
}
