/*
 * Starts itself only when a confirmation has at least one card, passing the Confirmation as a
 * serializable extra. It then lists the cards one per row and closes on any tap.
 */
package me.welretor.ui.confirmationcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import me.welretor.R;
import me.welretor.model.Confirmation;

/** Shows the cards the server confirmed a post with (e.g. points earned); a tap closes them. */
public class ConfirmationCardFragmentActivity extends AppCompatActivity {

    /**
     * Intent key shared by showConfirmationCards, which writes the extra, and onCreate, which
     * reads it.
     */
    public static final String EXTRA_CONFIRMATION = "confirmation";

    /** Nothing is shown without cards, or without a screen to show them from. */
    public static void showConfirmationCards(Confirmation confirmation, Activity activity) {
        if (activity != null && confirmation != null && confirmation.getCards() != null && !confirmation.getCards().isEmpty()) {
            activity.startActivity(new Intent(activity, ConfirmationCardFragmentActivity.class)
                    .putExtra(EXTRA_CONFIRMATION, confirmation));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.posted);
        Confirmation confirmation = (Confirmation) getIntent().getSerializableExtra(EXTRA_CONFIRMATION);
        ListView cards = new ListView(this);
        // ArrayAdapter shows each card as its toString() text in the single text view of
        // simple_list_item_1.
        cards.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, confirmation.getCards()));
        // Every row closes the screen; which card was tapped does not matter.
        cards.setOnItemClickListener((parent, view, position, id) -> finish());
        setContentView(cards);
    }
}
