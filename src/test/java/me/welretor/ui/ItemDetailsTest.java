package me.welretor.ui;

import static me.welretor.EventDataFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.EventDataFixture;
import me.welretor.R;
import me.welretor.TestKit;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.ListType;
import me.welretor.ui.cards.SurveyCardFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 (item details by list type) and 7 (an item's surveys). */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
        EventDataFixture.seed(mContext);
    }

    @Test
    public void regularItemOpensTheTabDetailsFragment() throws Exception {
        Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent("601", mContext, "act-1");
        FragmentActivity activity = Robolectric.buildActivity(ItemDetailsFragmentActivity.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof ItemsDetailsTabFragment);
        Bundle args = activity.getSupportFragmentManager().findFragmentById(R.id.root_container).getArguments();
        assertEquals("601 act-1 " + ListType.REGULAR, args.getString("ARGS") + " " + args.getString("activity_id") + " " + args.get("list_type"));
    }

    private static void survey(String id, String name, String itemId) {
        ContentValues survey = new ContentValues();
        survey.put("survey_id", id);
        survey.put("name", name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DDProvider.contentUri("surveys"), survey);
        ContentValues reference = new ContentValues();
        reference.put("survey_id", id);
        reference.put("item_id", itemId);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DDProvider.contentUri("survey_reference"), reference);
    }

    @Test
    public void surveyCardListsTheItemsSurveysByNameOrHidesWithItsContainer() throws Exception {
        survey("s2", "Zeta feedback", "503");
        survey("s1", "alpha poll", "503");
        survey("s3", "Other item", "501");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        LinearLayout root = new LinearLayout(activity);
        FrameLayout withSurveys = new FrameLayout(activity);
        withSurveys.setId(R.id.exhibitor_profile_about_card);
        FrameLayout without = new FrameLayout(activity);
        without.setId(R.id.root_container);
        root.addView(withSurveys);
        root.addView(without);
        activity.setContentView(root);
        Fragment card = SurveyCardFragment.createInstance("503");
        activity.getSupportFragmentManager().beginTransaction().add(withSurveys.getId(), card)
                .add(without.getId(), SurveyCardFragment.createInstance("502")).commitNow();
        waitFor(() -> without.getVisibility() == View.GONE && ((ViewGroup) ((ViewGroup) card.getView()).getChildAt(0)).getChildCount() == 2);

        ViewGroup rows = (ViewGroup) ((ViewGroup) card.getView()).getChildAt(0);
        assertEquals("alpha poll, Zeta feedback", ((TextView) rows.getChildAt(0)).getText() + ", " + ((TextView) rows.getChildAt(1)).getText());
        assertEquals(View.VISIBLE, withSurveys.getVisibility());
        rows.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("StartSurveyFragmentActivity s1 503", started.getComponent().getShortClassName().substring(4) + " "
                + started.getStringExtra("survey_id") + " " + started.getStringExtra("item_id"));
        assertEquals(View.GONE, ((ViewGroup) without.getChildAt(0)).getVisibility());
    }
}
