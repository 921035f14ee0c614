/*
 * Adds a contact row for each non-blank field in the order e-mail, phone, website, address. Each
 * row opens mailto, tel, the website itself or a geo search.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import me.welretor.R;

import org.apache.commons.lang3.repacked.StringUtils;

/** E-mail, phone, website and address of the exhibitor; a tap opens the matching app. */
public class ExhibitorContactCard extends DetailsCardView {

    public ExhibitorContactCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ExhibitorDetailsViewModel data) {
        reset(R.string.contact);
        add(data.email, Intent.ACTION_SENDTO, "mailto:" + data.email);
        add(data.phone, Intent.ACTION_DIAL, "tel:" + data.phone);
        add(data.website, Intent.ACTION_VIEW, data.website);
        // The URI is built before add checks the value, so defaultString turns a null address into
        // an empty query; 1 Main St becomes geo:0,0?q=1%20Main%20St.
        add(data.address, Intent.ACTION_VIEW, "geo:0,0?q=" + Uri.encode(StringUtils.defaultString(data.address)));
    }

    private void add(String value, String action, String uri) {
        if (StringUtils.isNotBlank(value)) {
            addRow(value, null, v -> getContext().startActivity(new Intent(action, Uri.parse(uri))));
        }
    }
}
