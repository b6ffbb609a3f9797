/*
 * A mutable holder for one store product: the id, type and owned flag are fixed by the
 * constructor, and store details and purchase results are filled in later by setters. Several
 * setters are alias pairs that write the same field (setTitle and setDeveloperPayload, setOrderId
 * and setSubscriptionPeriod, setPrice and setPriceInfo), so whichever runs last wins. getStoreSku
 * works out the store id on every call from PayLib's current sku mapper. The price stays NaN until
 * a setter supplies an amount.
 */
package com.obnomex.paylib;

/**
 * One store product with its store details (title, price) and, after a purchase, the store's order
 * id and token.
 *
 * The accessors keep the names their callers use: the order id is also read and written as
 * "subscription period" (it becomes the key of the processed purchase), the token is read as
 * "trial period" and the store sku of a started purchase as "introductory price", which is how
 * PurchaseRecord reads them back as name and description.
 */
public final class ProductItem
{
	private final String	productId;
	private final int		type;
	private final boolean	owned;

	private String		title;
	private String		description;
	private String		priceText;
	private String		currency;
	/**
	 * NaN rather than 0 marks an unknown price, so a product with amount 0 can still be told
	 * apart.
	 */
	private double		price	= Double.NaN;

	private String		orderId;
	private String		token;
	private String		purchaseSku;

	/**
	 * @param productId the product id of the app
	 * @param type one of the ProductType values
	 * @param owned whether the product is already owned
	 */
	public ProductItem(String productId, int type, boolean owned)
	{
		this.productId = productId;
		this.type = type;
		this.owned = owned;
	}

	public final String getProductId()
	{
		return productId;
	}

	/**
	 * The ProductType of this product.
	 */
	public final int getPurchaseState()
	{
		return type;
	}

	/**
	 * The product id as the store knows it: mapped by the sku mapper if one is set, else the
	 * product id in lower case.
	 */
	public final String getStoreSku()
	{
		// The mapper is read on every call, so an init with a different mapper changes later
		// results.
		if (PayLib.getSkuMapper() == null)
		{
			// For example, "ABO.Monat" becomes "abo.monat".
			return productId.toLowerCase();
		}
		return PayLib.getSkuMapper().toStoreSku(productId);
	}

	public final String getTitle()
	{
		return title;
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Same as setTitle.
	 */
	public final void setDeveloperPayload(String title)
	{
		this.title = title;
	}

	public final void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The store's formatted price, e.g. "1,99 €".
	 */
	public final String getPriceText()
	{
		return priceText;
	}

	/**
	 * The price amount; NaN while unknown.
	 */
	public final double getPrice()
	{
		return price;
	}

	public final void setPrice(String priceText, String currency, double amount)
	{
		this.priceText = priceText;
		this.currency = currency;
		this.price = amount;
	}

	/**
	 * Same as setPrice.
	 */
	public final void setPriceInfo(String priceText, String currency, double amount)
	{
		setPrice(priceText, currency, amount);
	}

	/**
	 * Like setPrice, with the amount given in millionths of the currency unit as text; an amount
	 * that is no number leaves the price unknown (NaN).
	 */
	public final void setPriceFromMicros(String priceText, String currency, String micros)
	{
		double amount;
		try
		{
			// For example, "1990000" gives 1.99; null or "abc" throws and ends as NaN.
			amount = Double.parseDouble(micros) / 1000000.0;
		}
		catch (Throwable t)
		{
			amount = Double.NaN;
		}
		setPrice(priceText, currency, amount);
	}

	/**
	 * Same as setPriceFromMicros.
	 */
	public final void setPriceInfoParsed(String priceText, String currency, String micros)
	{
		setPriceFromMicros(priceText, currency, micros);
	}

	public final void setOrderId(String orderId)
	{
		// finishPurchase sets this and the token even on failure, to null when the store gave
		// none.
		this.orderId = orderId;
	}

	/**
	 * Same as setOrderId.
	 */
	public final void setSubscriptionPeriod(String orderId)
	{
		this.orderId = orderId;
	}

	/**
	 * The store order id of the purchase.
	 */
	public final String getSubscriptionPeriod()
	{
		return orderId;
	}

	public final void setToken(String token)
	{
		this.token = token;
	}

	/**
	 * The store token of the purchase.
	 */
	public final String getTrialPeriod()
	{
		return token;
	}

	/**
	 * Sets the store sku a purchase was started with.
	 */
	public final void setIntroductoryPrice(String purchaseSku)
	{
		// startPurchase stores the suffixed subscription id here when one applies, so it can
		// differ from getStoreSku.
		this.purchaseSku = purchaseSku;
	}

	/**
	 * The store sku the purchase was started with.
	 */
	public final String getIntroductoryPrice()
	{
		return purchaseSku;
	}
}
