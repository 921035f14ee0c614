/*
 * Shows a card listing the surveys linked to one item id, loaded in the background from a content
 * provider. createInstance stores the id in the arguments under "ARGS", and onCreate reads it
 * back. onCreateView builds the card and keeps its container, and onActivityCreated starts the
 * loader only when the id is not blank. onLoadFinished turns each cursor row into a Survey tagged
 * with the id and shows the card and its container, or hides both when there are no rows.
 */
package me.welretor.ui.cards;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.tables.SurveyTable;
import me.welretor.model.Survey;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class SurveyCardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = "SurveyCardFragment";
  /**
   * Loader id within this fragment's LoaderManager; initLoader reuses a running loader with this
   * id when the fragment is re-created instead of querying again.
   */
  private static final int SURVEY_LOADER_ID = 404;

  private String mItemId;
  private SurveyCardView mSurveyCard;

  @Nullable
  private ViewGroup mContainer;

  public SurveyCardFragment() {}

  public static SurveyCardFragment createInstance(String itemId) {
    SurveyCardFragment surveyCardFragment = new SurveyCardFragment();

    Bundle args = new Bundle();
    args.putString("ARGS", itemId);
    surveyCardFragment.setArguments(args);

    return surveyCardFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mItemId = getArguments().getString("ARGS");
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    mSurveyCard = new SurveyCardView(getContext());
    // container is null when the view has no parent, so the card only copies the container's
    // layout params when there is one.
    if (container != null) {
      mSurveyCard.setLayoutParams(container.getLayoutParams());
    }
    // Kept so onLoadFinished can show or hide the whole container, not just the card inside it.
    mContainer = container;
    return mSurveyCard;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // With a blank id no loader starts, so the card keeps its initial visibility and no load
    // callbacks arrive.
    if(StringUtils.isNotBlank(mItemId)){
      getLoaderManager().initLoader(SURVEY_LOADER_ID, null, this);
    }
  }

  @Override
  @NonNull
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Surveys come back ordered by name without regard to case, so "alpha" and "Beta" sort as
    // alpha, Beta.
    return new CursorLoader(getContext(), SurveyTable.buildSurveysForItemIdUri(mItemId),
        UtilCursor.ISurveysQuery.PROJECTION, null, null, "surveys.name COLLATE NOCASE ASC");
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
    // A null cursor is only logged; card and container visibility stay as they were.
    if(cursor == null) {
      DDLog.d(TAG, "cursor is null");
    } else if(cursor.moveToFirst()){
      List<Survey> surveys = new ArrayList<>();
      // do-while because moveToFirst already sits on row one; testing moveToNext first would skip
      // that row.
      do {
        Survey survey = new Survey(cursor);
        survey.setItemId(mItemId);
        surveys.add(survey);
      } while (cursor.moveToNext());
      mSurveyCard.setVisibility(View.VISIBLE);
      mSurveyCard.setSurveys(surveys);
      if(mContainer != null) {
        mContainer.setVisibility(View.VISIBLE);
      }
    } else {
      // An empty result hides both card and container so no blank card takes up space.
      mSurveyCard.setVisibility(View.GONE);
      if(mContainer != null) {
        mContainer.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {

  }
}
