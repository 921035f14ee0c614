/*
 * Lists users ranked by score, highest first. Each row shows a rank label for the top twenty, the
 * user's name and title, and a shaded bar whose width is proportional to the score. The loader
 * reads either the whole leaderboard or one group's leaderboard, depending on the bundle the list
 * base class passes to restartListLoader. The bar scale comes from two values. onActivityCreated
 * fixes the widest bar from the screen width, and the top row's score then turns that width into
 * pixels per point, so the leader's bar fills it. triggerDataSync asks the server for the
 * leaderboard and the logged-in user, and tapping a row opens that user's profile.
 */
package me.welretor.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;
import me.welretor.views.UserGroupsNavigationCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class LeaderBoardFragment extends CUsersListFragment  {

	private Context mContext;
	private ListView mListView;
	/**
	 * Widest bar in pixels; it stays 0, and so do all bar widths, unless the list view is a
	 * ListView.
	 */
	private float mMaxWidth = 0;
	/**
	 * Zero until the first row is bound; getViewImpl then uses the first row to set the scale.
	 */
	private int mRowId = 0;
	/**
	 * Bar pixels per score point, derived from the top score.
	 */
	private float mPixelPerPoint = 0;
	private int mLinkColor;
	private String mLoggedInUserId;

	private static final int USER_POINTS_LIST_LOADER_ID = 205;
	private static final int ALL_GROUP_ID = 1;

	
	public static LeaderBoardFragment createFragment() {
		return new LeaderBoardFragment();
	}
	
	@Override
	protected int getLoaderIdentifier() {
		return USER_POINTS_LIST_LOADER_ID;
	}

	
	@Override
	protected void triggerDataSync() {
		ServerApi.getLeaderboard();
		// Refreshes the logged-in user with no receiver, so no result is reported back here.
		ServerApi.getUserById(mLoggedInUserId, (ResultReceiver) null);
	}

	
	


	@Override
	public String getViewTrackerConstant() {
		return "leaderboard";
	}

	




	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (this.getAbsListView() instanceof ListView) {
			mListView = (ListView) this.getAbsListView();
			
			mListView.setCacheColorHint(0);
			mListView.setDivider(getResources().getDrawable(R.drawable.transparent_color));

			mListView.setFastScrollEnabled(false);
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int screenWidth = displayMetrics.widthPixels;
			// Leaves 90dp for the avatar and text. Example: 1080px at density 3 gives 1080 - 270 =
			// 810px.
			mMaxWidth = ((float) screenWidth - displayMetrics.density * 90);
			mLinkColor = UIUtils.getPrimaryColor(mContext);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MetricBuilder.create().setMetricType("view")
				.setIdentifier("leaderboard").track();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();
		// The logged-in id is used both to refresh that user and to highlight their row.
		mLoggedInUserId = StateManager.getUserId(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	
	
	@Override
	public boolean isSectionEnabled() {
		return false;
	}

	@Override
	protected void restartListLoader(Bundle bundle) {
		getLoaderManager().restartLoader(USER_POINTS_LIST_LOADER_ID, bundle, this);
		
	}

	@Override
	protected CursorLoader createCursorLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// specific loader for this.
		if (id == USER_POINTS_LIST_LOADER_ID) {
			Uri uriChosen = Uri.EMPTY;
			// A null or empty bundle, or an id of "All" in any case, selects the full leaderboard;
			// any other id selects that group's leaderboard.
			if (args != null && !args.isEmpty()) {
				
				String groupid = args.getString("id");
				 
				if ("All".equalsIgnoreCase(groupid)) {
					uriChosen =  UserTable.LEADERBOARD_URI;
				} else {
					uriChosen =  UserTable.buildLeaderboardForUserGroupUri(groupid+"");
				}
			 } else {
				uriChosen =  UserTable.LEADERBOARD_URI;
			 }
			// Sorting by "score DESC" puts the top score at position 0, which both the rank labels
			// and the bar scale rely on.
			loader = new CursorLoader(getActivity(), uriChosen,
			    		UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "score DESC");
		 } else {
				loader = super.createCursorLoader(id, args);
		 }
		
      return loader;
	}



	@Override
	protected Cursor createNavigationCursor(Cursor cursor) {
		return new UserGroupsNavigationCursor(cursor, true,false);
	}

	
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		super.onLoadFinished(cursorLoader, cursor);
		
		if (cursorLoader.getId() == USER_POINTS_LIST_LOADER_ID) {
			if (cursor != null) {
			
				if (getAbstractAdapter() != null) {
					getAbstractAdapter().swapCursor(cursor);
					if (cursor.getCount() > 0) {
						// The scale is recomputed from the first row on every load. Example: an
						// 810px width and a top score of 405 give 2 pixels per point.
						if (cursor.moveToFirst()) {
							calculatePixelPerPoint(cursor.getInt(cursor.getColumnIndex("score")));
						}
					}
				}
			}
		}
	}
	
	@Override
	protected View newViewImpl(Context context, Cursor c, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(
				R.layout.leaderboard_list_item, parent, false);
	}

	@Override
	protected void getViewImpl(View root, Context context, Cursor c) {
		User user = User.createUserFromCursor(c);
		CircularPersonView personView = root.findViewById(R.id.user_icon);

		personView.setUserData(user, 1, getViewTrackerConstant());
		
		// Rank comes from the cursor position, so equal scores get different ranks; INVISIBLE
		// hides ranks above 20 but keeps their space in the row.
		int rank = c.getPosition() + 1;
		TextView userRankView = root.findViewById(R.id.userRank);
		
		if (rank > 20) {
			userRankView.setVisibility(View.INVISIBLE);
		} else {
			userRankView.setText(this.getString(R.string.leaderboard_user_rank, rank));
			userRankView.setVisibility(View.VISIBLE);
		}
		

		TextView userNameView = root.findViewById(R.id.user_name_text);
		userNameView.setText(user.getFirstName() + " " + user.getLastName());
		
		TextView userTitleView = root.findViewById(R.id.user_title_text);
		if (StringUtils.isNotBlank(user.getTitle())) {
			userTitleView.setVisibility(View.VISIBLE);
			userTitleView.setText(user.getTitle());
		} else {
			userTitleView.setVisibility(View.GONE);
		}

		

		TextView points = root.findViewById(R.id.user_point_text);
		int userPoints = user.getScore();

		ImageView pointShade = root.findViewById(R.id.point_shade);
		pointShade.setBackgroundColor(UIUtils.getMediumOpacityPrimaryColor(mContext));
		pointShade.setVisibility(View.VISIBLE);
	
	
		points.setText(userPoints + "");
		// The scale is computed only on the first bind in this fragment's life; later changes come
		// from onLoadFinished.
		if (mRowId == 0) {
			calculatePixelPerPoint(userPoints);
			mRowId++;
		}

		setShadeWidth(pointShade, userPoints);
		
		
		// Colors are set in both branches because rows are reused, so a reused row would otherwise
		// keep the highlight.
		if( user.getId().equals( mLoggedInUserId)) {
			userNameView.setTextColor(mLinkColor);
			userTitleView.setTextColor(mLinkColor);
		
		} else {
			userNameView.setTextColor(getResources().getColor(android.R.color.black));
			userTitleView.setTextColor(getResources().getColor(android.R.color.black));
		
		}
		
	
		
		
		
	}

	

	@Override
	protected void onItemSelection(AbsListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) getAbstractAdapter().getItem(position);
		// Column 1 of the projection is read as the user id.
		String userId = cursor.getString(1);

		startActivity(ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, mContext));

	}

	private void calculatePixelPerPoint(int maxPoint) {
		// A zero top score leaves the old scale in place instead of dividing by zero.
		if (maxPoint != 0) {
			mPixelPerPoint = (mMaxWidth / maxPoint);
		}
	}

	private void setShadeWidth(ImageView pointShade, float userPoint) {
		ViewGroup.LayoutParams param = pointShade.getLayoutParams();
		// Example: 2 pixels per point and 150 points give a bar 300 pixels wide.
		param.width = (int) (mPixelPerPoint * userPoint);
		pointShade.setLayoutParams(param);
	}
}
