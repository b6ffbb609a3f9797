/*
 * Describes one purchase of a product tied to a document, and converts it to and from a single
 * '&'-separated text line. The payment-based constructor gathers the fields from the product, the
 * document and the payment, then builds that line. The parsing constructor splits a stored line
 * back into fields; the slot after the order kind holds either an offline id or a product id,
 * depending on the purchase type. Name, description, amount and transaction id come from the live
 * payment when one is attached, and from stored values otherwise. getOrder and getProduct resolve
 * missing references lazily from the app's library and archive, and cache what they find.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.ProductType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A purchase record, serialized as '&'-separated values:
 *
 * format_version, flags, client_version, type, date, order_id, store_id, order_ref, order_kind, product_id, product_code,
 * amount, transaction_id, device_id, device_name, account_id
 */
public final class PurchaseRecord
{
	/**
	 * Purchase type codes written into the line. TYPE_OFFLINE changes how the field after the
	 * order kind is read back.
	 */
	public static int	TYPE_NONE				= 0;
	public static int	TYPE_ONLINE			= 1;
	public static int	TYPE_OFFLINE		= 2;
	public static int	TYPE_STORE			= 3;

	/**
	 * Shared formatter for the date field: zero-padded day, month and four-digit year, with no
	 * separators. SimpleDateFormat is not thread-safe, so every use in this class locks on it.
	 */
	protected static SimpleDateFormat	DATE_FORMAT		= new SimpleDateFormat("ddMMyyyy");

	public Bookmark	product;
	public PdfDocument					order;
	public ProductItem		payment;

	protected int				formatVersion;
	protected int				flags;
	protected int				clientVersion;
	protected int				purchaseType;
	protected Date			purchaseDate;
	protected String		purchaseDateText;
	protected int				orderId;
	protected int				storeId;
	protected int				orderRef;
	protected int				orderKind;
	protected int				productId;
	protected String		productCode;
	protected String		transactionId;
	protected String		deviceId;
	protected String		deviceName;
	protected String		accountId;

	protected String		fallbackName;
	protected String		fallbackDescription;
	/**
	 * NaN marks an amount that was never set; in that case getAmountText returns null when no
	 * payment is attached.
	 */
	protected double		amount			= Double.NaN;
	protected int				offlineId;

	/**
	 * The serialized line, returned by toString. It stays null after the name-and-description
	 * constructor, or when building the line throws.
	 */
	protected String		serialized;
	/**
	 * Storage key; only the parsing constructor sets it.
	 */
	protected String		key;

	// --- Construction ---

	public PurchaseRecord(Bookmark product, PdfDocument order, ProductItem payment)
	{
		this.product = product;
		this.order = order;
		this.payment = payment;

		// Any failure while reading the fields or encoding them is swallowed. The record is then
		// only partly filled, and serialized stays null.
		try
		{
			flags = 0;

			clientVersion	= App.getInstance().getLazyHelper().getVersionCode();
			// Store payments become TYPE_STORE. Other payments become TYPE_ONLINE for periodic
			// products and TYPE_NONE otherwise.
			purchaseType	= payment.getPurchaseState() == ProductType.STORE ? TYPE_STORE : (product.isPeriodic() ? TYPE_ONLINE : TYPE_NONE);
			purchaseDate	= this.order.getReleaseDateFull();
			synchronized(DATE_FORMAT)
				{
					purchaseDateText = DATE_FORMAT.format(purchaseDate);
				}
			orderId				= this.order.getGroupId();
			storeId				= this.order.getGroup().getParentId();
			orderRef			= this.order.getId();
			orderKind			= this.order.getParentId();
			productId			= this.product.getSubscriptionPeriod();
			productCode		= this.product.getProductId();
			amount				= this.payment.getPrice();
			transactionId	= this.payment.getTitle();

			final StringBuilder sb = new StringBuilder();
			// The leading '1' is read back as formatVersion. Text fields are URL-encoded so that
			// an '&' inside them cannot split the line. Null transaction, device and account
			// values are written as empty fields.
			sb.append('1')
				.append('&')
				.append(flags)				// 0
				.append('&')
				.append(clientVersion)
				.append('&')
				.append(purchaseType)
				.append('&')
				.append(purchaseDateText)
				.append('&')
				.append(orderId)
				.append('&')
				.append(storeId)
				.append('&')
				.append(orderRef)
				.append('&')
				.append(orderKind)
				.append('&')
				.append(productId)
				.append('&')
				.append(URLEncoder.encode(productCode, "utf-8"))
				.append('&')
				.append(Double.toString(amount))
				.append('&')
				.append(transactionId == null ? "" : URLEncoder.encode(transactionId, "utf-8"))
				.append('&')
				.append((deviceId = DeviceSettings.getCurrentAndroidId())  		== null ? "" : URLEncoder.encode(deviceId, "utf-8"))
				.append('&')
				.append((deviceName = com.obnomex.base.AppConfig.getDeviceName()) 	== null ? "" : URLEncoder.encode(deviceName, "utf-8"))
				.append('&')
				.append((accountId = DeviceSettings.getInstance().getStableDeviceId())		== null ? "" : URLEncoder.encode(accountId, "utf-8"));
			serialized = sb.toString();
		}
		catch(Throwable ex) {}
	}

	public PurchaseRecord(Bookmark product, PdfDocument order, String name, String description)
	{
		// With no payment and no serialized line, the given name and description are what getName
		// and getDescription return.
		this.product = product;
		this.order = order;
		payment = null;

		fallbackName				= name;
		fallbackDescription	= description;
	}

	public static PurchaseRecord parse(String key, String name, String description, String serialized)
	{
		// Returns null instead of throwing for a malformed line, such as one with too few fields,
		// a non-numeric number or an unparsable date.
		PurchaseRecord out = null;
		try
			{
				out = new PurchaseRecord(key, name, description, serialized);
			}
		catch(Throwable ex)
			{
			}

		return out;
	}

	private PurchaseRecord(String key, String name, String description, String serialized)
		throws UnsupportedEncodingException, ParseException
	{
		// strip the description prefix and the separator that follows it
		if(serialized.startsWith(description))
			serialized = serialized.substring(description.length() + 1);
		this.serialized = serialized;

		// Fields are read strictly in sequence, with i as the cursor. The order must match the
		// builder in the payment constructor.
		String[] parts = serialized.split("&");
		int i = 0;
		formatVersion	= Integer.parseInt(parts[i++]);
		flags					= Integer.parseInt(parts[i++]);
		clientVersion	= Integer.parseInt(parts[i++]);
		purchaseType	= Integer.parseInt(parts[i++]);
		purchaseDateText= parts[i++];
		synchronized(DATE_FORMAT)
			{
				purchaseDate = DATE_FORMAT.parse(purchaseDateText);
			}
		orderId = Integer.parseInt(parts[i++]);
		storeId = Integer.parseInt(parts[i++]);
		orderRef= Integer.parseInt(parts[i++]);
		orderKind=Integer.parseInt(parts[i++]);
		// An offline purchase puts its offline id in the slot where other types keep the product
		// id, so only one of the two is filled.
		if(purchaseType == TYPE_OFFLINE)
			offlineId = Integer.parseInt(parts[i++]);
		else
			productId = Integer.parseInt(parts[i++]);
		productCode		= URLDecoder.decode(parts[i++], "utf-8");
		amount				= Double.parseDouble(parts[i++]);
		transactionId	= URLDecoder.decode(parts[i++], "utf-8");
		deviceId			= URLDecoder.decode(parts[i++], "utf-8");
		deviceName		= URLDecoder.decode(parts[i++], "utf-8");
		accountId			= URLDecoder.decode(parts[i++], "utf-8");

		// Parsed records have no payment, so the getters fall back to the stored fields.
		payment = null;

		fallbackName				= name;
		fallbackDescription	= description;
		this.key						= key;
	}

	public final String getName()
	{
		return payment != null ? payment.getTrialPeriod() : fallbackName;
	}

	public final String getDescription()
	{
		return payment != null ? payment.getIntroductoryPrice() : fallbackDescription;
	}

	public final String getAmountText()
	{
		// The payment's price comes first, then the stored amount if it was set; otherwise the
		// result is null.
		return payment != null ? Double.toString(payment.getPrice()) : !Double.isNaN(amount) ? Double.toString(amount) : null;
	}

	public final String getTransactionId()
	{
		return payment != null ? payment.getTitle() : transactionId;
	}

	public final String getKey()
	{
		return key;
	}

	public final PdfDocument getOrder()
	{
		// Lookup order: the cached document, then the library by orderRef, then the archive store
		// by orderRef, then the catalog's document for a one-off product. A hit is cached in
		// order.
		if(order != null)
			return order;

		// While the library is not loaded, nothing is resolved or cached, so a later call can try
		// again.
		if(App.getInstance().getLibraryManager() == null || App.getInstance().getLibraryManager().getLibrary() == null)
			return null;

		order = App.getInstance().getLibraryManager().getLibrary().getDocumentById(orderRef);
		if(order == null)
			order = App.getInstance().getArchStore().getIssue(orderRef);

		if(order == null)
			{
				final ProductGroup g = getCatalog();
				final Bookmark p = getProduct();
				// Only non-periodic products are matched to a single document in the catalog.
				if(g != null && p != null && p.isPeriodic() == false)
					order = g.findDocumentForProduct(p);
			}

		return order;
	}

	public final ProductGroup getCatalog()
	{
		// A known order supplies its own group. Otherwise the group is looked up by the stored
		// orderId on every call, without caching.
		if(order != null)
			return order.getGroup();

		if(App.getInstance().getLibraryManager() == null || App.getInstance().getLibraryManager().getLibrary() == null)
			return null;

		return App.getInstance().getLibraryManager().getLibrary().getGroupById(orderId);
	}

	public final Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public final int getPurchaseType()
	{
		return purchaseType;
	}

	public final int getOfflineId()
	{
		return offlineId;
	}

	public final String getProductCode()
	{
		return productCode;
	}

	public final double getAmount()
	{
		return amount;
	}

	public final String getStoredTransactionId()
	{
		return transactionId;
	}

	public final Bookmark getProduct()
	{
		if(product != null)
			return product;

		// The product is resolved from the catalog by product code and cached; it stays null when
		// there is no catalog.
		ProductGroup g = getCatalog();
		if(g != null)
			product = g.getProductByKey(productCode);

		return product;
	}

	@Override
	public final String toString()
	{
		return serialized;
	}

	public final boolean isSamePurchase(PurchaseRecord p)
	{
		if(p == null)
			return false;

		// Two records match on type, purchase date, store (or order) and product code. Amounts,
		// transaction ids and device fields are ignored.
		if(purchaseType != p.purchaseType)
			return false;
		if(purchaseDate.equals(p.purchaseDate) == false)
			return false;
		// A negative storeId switches the comparison to orderId. For example, storeId -1 on both
		// records with orderId 7 on both passes this check.
		if(storeId < 0)
			{
				if(orderId != p.orderId)
					return false;
			}
		else
			{
				if(storeId != p.storeId)
					return false;
			}

		return productCode.equals(p.productCode);
	}
}
