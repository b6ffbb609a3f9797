/*
 * Shows one purchasable bookmark as a clickable row in the fragment's purchase options container.
 * matchPurchase links the row to the store item with the same product id and copies that item's
 * price text into the bookmark's note, which getView then shows as the price. A click passes the
 * bookmark, the matched item and a new purchase record for the fragment's issue to
 * App.startPurchase.
 */
package com.obnomex.munchenmerkur;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PurchaseRecord;
import com.obnomex.p4p.account.Bookmark;
import com.obnomex.paylib.ProductItem;

import de.wr.epaper.android.R;

import java.util.Iterator;
import java.util.List;

final class BuyItemHolder implements View.OnClickListener {
    private View buyItemView;
    private TextView nameView;
    private ProductItem purchase;
    private TextView priceView;
    private Bookmark product;
    final BuyReadFragment owner;

    public BuyItemHolder(final BuyReadFragment owner, final Bookmark p) {
        super();

        this.owner = owner;
        this.product = p;
    }

    public final View getView() {
        // The row is inflated only once and then reused, but every call sets both texts again, so
        // a price set by matchPurchase shows on the next getView call.
        if (buyItemView == null) {
            // The container is given only so the row gets its layout params; attachToRoot is
            // false, so the caller must add the returned view itself.
            this.buyItemView = (LayoutInflater.from(((MainActivity) owner.getActivity())).inflate(R.layout.buy_item, owner.purchaseOptionsContainer, false));
            this.buyItemView.setOnClickListener(this);

            this.nameView = ((TextView)this.buyItemView.findViewById(R.id.buyItemName));
            this.priceView = ((TextView)this.buyItemView.findViewById(R.id.buyItemPrice));
        }

        this.nameView.setText(this.product.getLabel());
        this.priceView.setText(this.product.getNote());

        return (this.buyItemView);
    }

    /**
     * Takes the first item whose product id equals the bookmark's id, ignoring case. An empty list
     * or no match returns false and leaves purchase and note as they were.
     */
    public final boolean matchPurchase(final List<ProductItem> items) {
        final Iterator<ProductItem> iterator = items.iterator();

        ProductItem item;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            item = iterator.next();
        } while (!item.getProductId().equalsIgnoreCase(this.product.getProductId()));

        this.purchase = item;
        this.product.setNote(item.getPriceText());
        return true;
    }

    @Override
    public final void onClick(final View view) {
        App.getInstance();
        MainActivity mainAct = (MainActivity)owner.getActivity();
        // purchase is the item from the last successful matchPurchase, or null if nothing has
        // matched yet.
        App.startPurchase(mainAct, owner, this.product, this.purchase, new PurchaseRecord(this.product, owner.issue, this.purchase));
    }
}
