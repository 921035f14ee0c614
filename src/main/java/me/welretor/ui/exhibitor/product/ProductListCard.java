/*
 * Fills a details card with one row per product under the products heading; each row records the
 * tap and then opens that product's details screen.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import me.welretor.R;
import me.welretor.ui.exhibitor.details.DetailsCardView;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsViewModel;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

/** The exhibitor's products; a tap opens the product's details. */
public class ProductListCard extends DetailsCardView {

    public ProductListCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(List<ExhibitorDetailsViewModel.Product> products, String itemId, String exhibitorUID, String viewTracker) {
        reset(R.string.products);
        for (ExhibitorDetailsViewModel.Product product : products) {
            addRow(product.name, null, v -> {
                // The tap is tracked with the exhibitor and product ids joined by a slash, e.g.
                // exhibitor "e1" and product "p7" give "e1/p7".
                trackTap(viewTracker, itemId, "product", exhibitorUID + "/" + product.itemId);
                getContext().startActivity(ItemDetailsFragmentActivity.createItemDetailsIntent(product.itemId, getContext()));
            });
        }
    }
}
