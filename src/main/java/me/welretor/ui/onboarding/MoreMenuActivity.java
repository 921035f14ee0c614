package me.welretor.ui.onboarding;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import java.util.List;

import me.welretor.EventConfigManager;
import me.welretor.model.Grid;

/** The event home's More entry: the grid entries after it, opened as the home's rows are. */
public class MoreMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        List<Grid> grids = EventConfigManager.getInstance(this).getEventConfig().getConfiguration().getGrid();
        OnboardingFlowActivity.showGridEntries(this, list, grids.subList(OnboardingFlowActivity.moreMenuEnd(grids), grids.size()));
    }
}
