/*
 * Keeps purchase entitlements and decides whether a document is unlocked, and which product codes
 * grant access to it. There are four kinds of entitlement: time-limited entries and pending
 * entries, per-document records keyed by the root document id, and reminders that are confirmed
 * again through the payment service. accepts and getValues read all of these and also ask
 * registered Resolver listeners. Each collection except the pending ones and the excluded dates is
 * written to numbered blocks of the underlying BlockStore by save and read back by load.
 * ensureLoaded must run first, because records stays null until it does, and every public method
 * is synchronized on the cache.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.AppContext;
import com.obnomex.base.AppState;
import com.obnomex.base.DeviceSettings;
import com.obnomex.base.PaymentApi;
import com.obnomex.base.Result;
import com.obnomex.base.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ScheduleCache extends com.obnomex.util.BlockStore implements Resolver {
    public static final Comparator<ProductTransaction> startComparator = new DateOrderComparator();
    public static final Comparator<ProductTransaction> endComparator = new NewestFirstComparator();
    public static final Date FOREVER = new Date(Long.MAX_VALUE);
    /**
     * Time-limited entitlements; each one matches a catalog group and is valid over its own date
     * span.
     */
    protected Vector<ExpiringTransaction> entries = new Vector();
    /**
     * Reminder entitlements; refreshReminders confirms them again and drops those that fail to
     * confirm.
     */
    protected Vector<SignedTransaction> reminders = new Vector();
    /**
     * Pending entries count for isSuppressed, getValues and itemsOn, but save never writes them,
     * so they last only for the session.
     */
    protected Vector<ExpiringTransaction> pendingEntries = new Vector();
    protected HashSet<Date> excludedDates = new HashSet();
    /**
     * Stays null until ensureLoaded creates it, so methods that read records need ensureLoaded to
     * have run first. Keys are root document ids, meaning the parent id, or the document's own id
     * when the parent id is negative.
     */
    protected HashMap<Integer, ProductTransaction> records = null;
    /**
     * Checked against a document's root id in isSuppressed. clearPending empties it, and save does
     * not write it.
     */
    protected HashMap<Integer, ProductTransaction> taggedRecords = new HashMap();
    protected HashSet<Integer> excludedIds = new HashSet();
    protected ArrayList<Resolver> listeners = new ArrayList();
    /**
     * Product codes of every held transaction, kept so hasKey can answer quickly. Each add or load
     * inserts into it, and the prune methods rebuild it.
     */
    protected HashSet<String> usedKeys = new HashSet();

    /**
     * Finds the difference in milliseconds, divides by 86,400,000 (one day) and rounds, so a
     * one-hour clock shift still gives whole days. For example, 49 hours gives 49/24 = 2.04, which
     * rounds to 2.
     */
    public static int daysBetween(Date start, Date end) {
        double dist = (double)(end.getTime() - start.getTime());
        return (int)Math.round(dist / (double)8.64E7F);
    }

    /**
     * The range ends at midnight of the receipt day plus the subscription period, and starts at
     * the earlier of the receipt day and the document's release date. For example, a receipt 5
     * days after release with a 30-day period gives start = release day, end = receipt + 30, and
     * days = 35.
     */
    public static DateRange rangeFor(Bookmark query, Date receiptDate, PdfDocument document) {
        int days = 1;
        Calendar end = Calendar.getInstance();
        end.setTime(receiptDate);
        clearTime(end);
        // the period type is looked up in its switch map before choosing the calendar step
        switch (PeriodSwitchMap.MAP[query.getState() - 1]) {
            case 1:
                // Calendar field 6 is DAY_OF_YEAR, so cases 1 to 3 add days, while field 2 (MONTH)
                // and field 1 (YEAR) are used below.
                end.add(6, document.getGroup().getProperties().getProbeAboDays());
                break;
            case 2:
                end.add(6, 1);
                break;
            case 3:
                end.add(6, query.getSubscriptionPeriod());
                break;
            case 4:
                end.add(2, 1);
                break;
            case 5:
                end.add(2, 2);
                break;
            case 6:
                end.add(2, 3);
                break;
            case 7:
                end.add(2, 6);
                break;
            case 8:
                end.add(1, 1);
                break;
            // Any other period leaves the end at midnight of the receipt day.
            default:
        }

        Calendar start = Calendar.getInstance();
        start.setTime(receiptDate.after(document.getReleaseDateFull()) ? document.getReleaseDateFull() : receiptDate);
        clearTime(start);
        // A single-day period keeps days at 1 whatever the start and end dates are.
        if (query.getState() != PeriodType.SINGLE_DAY) {
            days = daysBetween(start.getTime(), end.getTime());
        }

        return new DateRange(start.getTime(), end.getTime(), days);
    }

    private synchronized void removeReminder(SignedTransaction epd) {
        this.reminders.remove(epd);
    }

    /**
     * Sets hour of day, minute, second and millisecond (Calendar fields 11 to 14) to zero, so that
     * ranges compare whole days.
     */
    private static void clearTime(Calendar date) {
        date.set(11, 0);
        date.set(12, 0);
        date.set(13, 0);
        date.set(14, 0);
    }

    /**
     * An entry counts only when the payment library is inactive or the entry is consumed. It
     * matches through a publication product that contains this catalog id, through the same
     * purchase type, or through a product held by the parent group, and in each case it must be
     * valid on the usage date.
     */
    private synchronized boolean matchesEntry(ProductGroup group, Date usage) {
        int y = group.getCatalogId();

        for(ExpiringTransaction et : this.entries) {
            if (!AppConfig.isPaylibActive() || et.isConsumed()) {
                // When publication products are enabled, an entry whose code names a subscription
                // product also covers every place that product contains. If that check fails, the
                // plain catalog check below still runs.
                if (AppConfig.publicationProductsEnabled && App.getInstance().getAppState() != null && App.getInstance().getAppState().getSubscription() != null && App.getInstance().getAppState().getSubscription().hasItemMatching(et.getProductCode())) {
                    PublicationProduct itemType = App.getInstance().getAppState().getSubscription().findByName(et.getProductCode());
                    if (itemType != null && itemType.containsPlace(y) && et.isValidAt(usage)) {
                        return true;
                    }
                }

                if (et.isValidAt(usage) && (et.getPurchaseType() == y || group.getParentOrSelf().hasProduct(et.getProductCode()))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike matchesEntry, this checks only the purchase type and the date, with no consumed
     * check.
     */
    private synchronized boolean hasPending(ProductGroup group, Date usage) {
        int y = group.getCatalogId();

        for(ExpiringTransaction et : this.pendingEntries) {
            if (et.getPurchaseType() == y && et.isValidAt(usage)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first entry in insertion order that has the same catalog id and is valid on the
     * date; null if none.
     */
    private synchronized ExpiringTransaction findEntry(ProductGroup group, Date usage) {
        int y = group.getCatalogId();

        for(ExpiringTransaction et : this.entries) {
            if (et.getPurchaseType() == y && et.isValidAt(usage)) {
                return et;
            }
        }

        return null;
    }

    private synchronized ExpiringTransaction findPending(ProductGroup group, Date usage) {
        int y = group.getCatalogId();

        for(ExpiringTransaction et : this.pendingEntries) {
            if (et.getPurchaseType() == y && et.isValidAt(usage)) {
                return et;
            }
        }

        return null;
    }

    /**
     * A record grants access only while it is consumed if the payment library is active; otherwise
     * any record stored under the root id grants access.
     */
    private synchronized boolean isRecordActive(PdfDocument document) {
        int x = document.getParentId() < 0 ? document.getId() : document.getParentId();
        ProductTransaction et = (ProductTransaction)this.records.get(x);
        return et != null ? (AppConfig.isPaylibActive() ? et.isConsumed() : true) : false;
    }

    private synchronized SignedTransaction findReminder(ProductGroup group, Date usage) {
        int y = group.getCatalogId();

        for(SignedTransaction et : this.reminders) {
            if (et.getPurchaseType() == y && et.isFresh(usage)) {
                return et;
            }
        }

        return null;
    }

    /**
     * The parent id is checked only when it is positive, whereas the root-id lookups elsewhere
     * treat only negative parent ids as having no parent.
     */
    private synchronized boolean isIdExcluded(PdfDocument document) {
        if (this.excludedIds.contains(document.getId())) {
            return true;
        } else {
            return document.getParentId() > 0 ? this.excludedIds.contains(document.getParentId()) : false;
        }
    }

    /**
     * Builds a separate vector of the reminders whose isExpired is true, so refreshReminders can
     * remove from the live list while it walks this copy.
     */
    private synchronized Vector<SignedTransaction> activeReminders() {
        Vector<SignedTransaction> vec = new Vector();

        for(SignedTransaction epd : this.reminders) {
            if (epd.isExpired()) {
                vec.add(epd);
            }
        }

        return vec;
    }

    /**
     * Hands off to addTimedEntry, so the new entry is marked consumed and nothing is saved.
     */
    public final synchronized ExpiringTransaction addEntry(ProductGroup group, Bookmark query, Date transDate, Date usage, String label, String quantity, String type) {
        return this.addTimedEntry(group, query.getProductId(), query.getSubscriptionPeriod(), transDate, usage, label, quantity, type);
    }

    /**
     * The entry stays in memory even when save fails; the null return only signals that the store
     * was not written.
     */
    public final synchronized ExpiringTransaction addEntryFull(ProductGroup group, Bookmark query, Date transDate, Date usage, String label, String quantity, String type, String token, String transId) {
        int x = group.getCatalogId();
        ExpiringTransaction et = new ExpiringTransaction(x, query.getProductId(), query.getSubscriptionPeriod(), transDate, usage, label, quantity, type, token, transId);
        this.entries.add(et);
        this.usedKeys.add(et.productCode);
        return this.save() ? et : null;
    }

    /**
     * Marked consumed at once, so it counts under an active payment library, and it is not saved
     * until a later save call.
     */
    public final synchronized ExpiringTransaction addTimedEntry(ProductGroup group, String sku, int days, Date transDate, Date usage, String quantity, String label, String type) {
        int x = group.getCatalogId();
        ExpiringTransaction et = new ExpiringTransaction(x, sku, days, transDate, usage, quantity, label, type, (String)null, (String)null);
        this.entries.add(et);
        this.usedKeys.add(et.productCode);
        et.markConsumed();
        return et;
    }

    public final synchronized ProductTransaction addScheduledRecord(Publication publication, String label, String quantity, String type, String token, String sku) {
        PdfDocument document = publication.getDocument();
        int x = document.getParentId() < 0 ? document.getId() : document.getParentId();
        int y = document.getGroup().getCatalogId();

        ProductTransaction et = new ProductTransaction(y, x, document.getReleaseDateFull(), publication.getProductId(), label, quantity, type, token, sku);
        this.records.put(x, et);
        this.usedKeys.add(et.productCode);
        return this.save() ? et : null;
    }

    /**
     * Replaces any record under the same root id; the consumed state of the old record is carried
     * over to the new one.
     */
    public final synchronized ProductTransaction addRecord(PdfDocument document, Bookmark query, String label, String quantity, String type, String token, String sku) {
        int x = document.getParentId() < 0 ? document.getId() : document.getParentId();
        int y = document.getGroup().getCatalogId();

        ProductTransaction et = new ProductTransaction(y, x, document.getReleaseDateFull(), query.getProductId(), label, quantity, type, token, sku);
        ProductTransaction old = (ProductTransaction)this.records.get(x);
        if (old != null && old.isConsumed()) {
            et.markConsumed();
        }

        this.records.put(x, et);
        this.usedKeys.add(et.productCode);
        return this.save() ? et : null;
    }

    /**
     * Needs an exact Date match, to the millisecond, and a case-insensitive product code match;
     * entries are searched before records.
     */
    public final synchronized Transaction findItem(String sku, Date date) {
        for(ExpiringTransaction item : this.entries) {
            if (item.getDate().equals(date) && item.getProductCode().equalsIgnoreCase(sku)) {
                return item;
            }
        }

        for(ProductTransaction item : this.records.values()) {
            if (item.getDate().equals(date) && item.getProductCode().equalsIgnoreCase(sku)) {
                return item;
            }
        }

        return null;
    }

    public final synchronized SignedTransaction findReminderByName(String coord) {
        return this.findReminderIn(coord, this.reminders);
    }

    public final synchronized SignedTransaction findReminderIn(String coord, List<SignedTransaction> list) {
        for(SignedTransaction reminder : list) {
            if (reminder.getProductCode().equals(coord)) {
                return reminder;
            }
        }

        return null;
    }

    /**
     * Builds one label per distinct expiring transaction valid on dt by passing the group name and
     * the expiry formatted with fmt into format. The list is empty when there is no app state, no
     * catalog or a null format.
     */
    public final synchronized List<String> formatLabels(Date dt, String format, String single, String multiple, String fmt) {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        ArrayList<String> items = new ArrayList();
        AppState state = App.getInstance().getAppState();
        if (state == null) {
            return items;
        } else {
            ProductCatalog catalog = state.getBundle();
            if (catalog == null) {
                return items;
            } else {
                for(Transaction trans : this.itemsOn(dt)) {
                    ProductGroup type = catalog.getGroupById(trans.getPurchaseType());
                    // Reminders and records are skipped because only ExpiringTransaction carries
                    // an expiry date.
                    if (type != null && format != null && trans instanceof ExpiringTransaction) {
                        ExpiringTransaction et = (ExpiringTransaction)trans;
                        String text = String.format(format, type.getName(), sdf.format(et.getExpiryDate()));
                        if (!items.contains(text)) {
                            items.add(text);
                        }
                    }
                }

                return items;
            }
        }
    }

    /**
     * Entries, pending entries and reminders are filtered by date, but every record and tagged
     * record is included whatever dt is.
     */
    public final synchronized Vector<Transaction> itemsOn(Date dt) {
        Vector<Transaction> vec = new Vector();

        for(ExpiringTransaction et : this.entries) {
            if (et.isValidAt(dt)) {
                vec.add(et);
            }
        }

        for(ExpiringTransaction et : this.pendingEntries) {
            if (et.isValidAt(dt)) {
                vec.add(et);
            }
        }

        for(SignedTransaction epd : this.reminders) {
            if (epd.isFresh(dt)) {
                vec.add(epd);
            }
        }

        for(int key : this.records.keySet()) {
            vec.add((ProductTransaction)this.records.get(key));
        }

        for(int key : this.taggedRecords.keySet()) {
            vec.add((ProductTransaction)this.taggedRecords.get(key));
        }

        return vec;
    }

    public final synchronized void setRecordByItem(PdfDocument query, Bookmark item, String token, String quantity, String label) {
        this.setRecordFor(query, item.getProductId(), token, quantity, label);
    }

    public final synchronized void setRecordFor(PdfDocument document, String sku, String token, String quantity, String label) {
        int x = document.getParentId() < 0 ? document.getId() : document.getParentId();
        this.setRecordAt(document.getGroup(), x, document.getReleaseDateFull(), sku, token, quantity, label);
    }

    /**
     * Overwrites any record at x and marks it consumed without saving.
     */
    public final synchronized void setRecordAt(ProductGroup query, int x, Date date, String sku, String token, String quantity, String label) {
        int y = query.getCatalogId();
        ProductTransaction et = new ProductTransaction(y, x, date, sku, token, quantity, label, (String)null, (String)null);
        this.records.put(x, et);
        this.usedKeys.add(et.productCode);
        et.markConsumed();
    }

    /**
     * The reminder is tied to the group's latest document id and marked consumed; it is not saved
     * until a later save.
     */
    public final synchronized void addReminder(ProductGroup group, String sku, String token, Date date) {
        SignedTransaction epd = new SignedTransaction(group.getCatalogId(), group.getLatestDocument().getId(), sku, token, date);
        this.reminders.add(epd);
        this.usedKeys.add(epd.productCode);
        epd.markConsumed();
    }

    /**
     * Each expired reminder is checked again against the group's print product ids, trying the
     * first two languages in the device's language order. A confirmed, enabled purchase moves its
     * purchase date to today; a missing group or no confirmation removes the reminder.
     */
    public final synchronized void refreshReminders(AppState state) {
        Vector<SignedTransaction> vec = this.activeReminders();
        ProductGroup pd = null;

        for(int i = 0; i < vec.size(); ++i) {
            SignedTransaction epd = (SignedTransaction)vec.get(i);
            // The group looked up last is reused while consecutive reminders have the same
            // purchase type, which avoids repeated catalog lookups.
            if (pd == null || pd.getId() != epd.getPurchaseType()) {
                pd = state.getBundle().getGroupById(epd.getPurchaseType());
            }

            if (pd != null) {
                String[] productIds = pd.getProperties().getPrintAboIdList();
                DeviceSettings device = DeviceSettings.getInstance();
                String[] languages = device.getLanguageOrder(pd);
                boolean enabled = false;

                // Reads languages[0] and languages[1] outside the try, so the language order needs
                // at least two entries.
                for(int k = 0; !enabled && k < 2; ++k) {
                    String language = languages[k];

                    try {
                        for(int j = 0; j < productIds.length; ++j) {
                            Result result = PaymentApi.confirmPurchase(epd.getSku(), epd.getToken(), productIds[j], language);
                            // A failed call ends the product loop for this language, and the next
                            // language is tried.
                            if (!result.success) {
                                break;
                            }

                            Status status = (Status)result.payload;
                            if (status.enabled) {
                                enabled = true;
                                break;
                            }
                        }
                    } catch (Throwable error) {
                        // a failed check moves on to the next language
                    }
                }

                if (enabled) {
                    epd.setPurchaseDate(DeviceSettings.getInstance().getCurrentDate());
                } else {
                    this.removeReminder(epd);
                }
            } else {
                this.removeReminder(epd);
            }
        }

        // Saves only when at least one reminder was checked, since nothing changes otherwise.
        if (vec.size() > 0) {
            this.save();
        }

    }

    @Override
    public final synchronized boolean save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeInt(this.excludedIds.size());

            for(int y : this.excludedIds) {
                os.writeInt(y);
            }

            this.putBlock(4, baos.toByteArray());
        } catch (Throwable ignored) {
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeInt(this.records.size());

            for(ProductTransaction et : this.records.values()) {
                et.write(os);
            }

            this.putBlock(1, baos.toByteArray());
            baos = new ByteArrayOutputStream();
            os = new DataOutputStream(baos);
            os.writeInt(this.entries.size());

            for(ExpiringTransaction et : this.entries) {
                et.write(os);
            }

            this.putBlock(2, baos.toByteArray());
            baos = new ByteArrayOutputStream();
            os = new DataOutputStream(baos);
            os.writeInt(this.reminders.size());

            for(SignedTransaction epd : this.reminders) {
                epd.write(os);
            }

            this.putBlock(3, baos.toByteArray());
            return super.save();
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * True when the whole span from startDate to endDate falls inside an entry's span, counting
     * both ends, for an entry with this exact product code. For example, an entry from day 1 to
     * day 30 covers a request for days 1 to 30 but not days 1 to 31.
     */
    public final synchronized boolean isCovered(ProductGroup group, Bookmark query, Date startDate, Date endDate) {
        int y = group.getCatalogId();

        for(ExpiringTransaction et : this.entries) {
            if (et.getProductCode().equals(query.getProductId()) && (!AppConfig.isPaylibActive() || et.isConsumed())) {
                if (AppConfig.publicationProductsEnabled && App.getInstance().getAppState() != null && App.getInstance().getAppState().getSubscription() != null && App.getInstance().getAppState().getSubscription().hasItemMatching(et.getProductCode())) {
                    PublicationProduct itemType = App.getInstance().getAppState().getSubscription().findByName(et.getProductCode());
                    if (itemType != null && itemType.containsPlace(y) && !startDate.before(et.getDate()) && !endDate.after(et.getExpiryDate())) {
                        return true;
                    }
                }

                if (!startDate.before(et.getDate()) && !endDate.after(et.getExpiryDate()) && (et.getPurchaseType() == y || group.getParentOrSelf().hasProduct(et.getProductCode()))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A reminder counts when it has the same catalog id and is fresh on the given day.
     */
    public final synchronized boolean hasReminderAt(ProductGroup group, Date day) {
        int x = group.getCatalogId();

        for(SignedTransaction epd : this.reminders) {
            if (epd.getPurchaseType() == x && epd.isFresh(day)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Duplicates are detected with equals, so adding a listener twice returns false.
     */
    public final synchronized boolean addListener(Resolver r) {
        if (!this.listeners.contains(r)) {
            this.listeners.add(r);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves only when at least one id was actually removed; otherwise it returns false without
     * touching the store.
     */
    public final synchronized boolean removeIds(Collection<PdfDocument> documents) {
        boolean save = false;

        for(PdfDocument document : documents) {
            if (this.excludedIds.remove(document.getId())) {
                save = true;
            }
        }

        return save ? this.save() : false;
    }

    @Override
    public final synchronized boolean accepts(PdfDocument document) {
        if (this.isRecordActive(document)) {
            return true;
        } else {
            ProductGroup pd = document.getGroup();
            DeviceSettings device = DeviceSettings.getInstance();
            if (this.hasReminderAt(pd, device.getCurrentDate())) {
                return true;
            } else if (this.matchesEntry(document.getGroup(), document.getReleaseDateFull())) {
                return true;
            } else if (this.isSuppressed(document)) {
                return true;
            } else {
                return this.isIdExcluded(document) ? true : false;
            }
        }
    }

    @Override
    public final synchronized boolean load() {
        this.records.clear();
        // Continues when the base load succeeds. When it fails, the records an older version kept
        // in its store are taken over; false only when neither is there.
        if (!super.load() && !this.copyRecords(AppContext.getInstance().loadAmCache())) {
            return false;
        } else {
            try {
                byte[] tmp = this.getBlock(4);
                if (tmp != null) {
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(tmp));
                    int num = is.readInt();

                    for(int i = 0; i < num; ++i) {
                        int y = is.readInt();
                        this.excludedIds.add(y);
                    }
                }
            } catch (Throwable ignored) {
            }

            try {
                byte[] tmp = this.getBlock(1);
                int num;
                DataInputStream is;
                ProductTransaction pt;
                if (tmp != null) {
                    is = new DataInputStream(new ByteArrayInputStream(tmp));
                    num = is.readInt();

                    for(int i = 0; i < num; ++i) {
                        pt = new ProductTransaction(is);
                        // Loaded records are keyed by their quantity field.
                        this.records.put(pt.quantity, pt);
                        this.usedKeys.add(pt.productCode);
                    }
                }

                tmp = this.getBlock(2);
                if (tmp != null) {
                    is = new DataInputStream(new ByteArrayInputStream(tmp));
                    num = is.readInt();

                    for(int i = 0; i < num; ++i) {
                        ExpiringTransaction et = new ExpiringTransaction(is);
                        this.entries.add(et);
                        this.usedKeys.add(et.productCode);
                    }
                }

                tmp = this.getBlock(3);
                if (tmp != null) {
                    is = new DataInputStream(new ByteArrayInputStream(tmp));
                    num = is.readInt();

                    for(int i = 0; i < num; ++i) {
                        SignedTransaction epd = new SignedTransaction(is);
                        this.reminders.add(epd);
                        this.usedKeys.add(epd.productCode);
                    }
                }

                return true;
            } catch (Throwable error) {
                return false;
            }
        }
    }

    public final synchronized boolean removeListener(Resolver r) {
        return this.listeners.remove(r);
    }

    public final synchronized boolean hasKey(String x) {
        return this.usedKeys.contains(x);
    }

    @Override
    public final synchronized String[] getValues(PdfDocument document) {
        List<String> values = new ArrayList();
        int x = document.getParentId() < 0 ? document.getId() : document.getParentId();
        ProductTransaction pt = (ProductTransaction)this.records.get(x);
        if (pt != null && !values.contains(pt.getProductCode())) {
            values.add(pt.getProductCode());
        }

        ExpiringTransaction et = this.findEntry(document.getGroup(), document.getReleaseDateFull());
        if (et != null && !values.contains(et.getProductCode())) {
            values.add(et.getProductCode());
        }

        et = this.findPending(document.getGroup(), document.getReleaseDateFull());
        if (et != null && !values.contains(et.getProductCode())) {
            values.add(et.getProductCode());
        }

        ProductGroup pd = document.getGroup();
        DeviceSettings device = DeviceSettings.getInstance();
        SignedTransaction epd = this.findReminder(pd, device.getCurrentDate());
        if (epd != null && !values.contains(epd.getProductCode())) {
            values.add(epd.getProductCode());
        }

        for(Resolver r : this.listeners) {
            if (r.accepts(document)) {
                String[] resolved = r.getValues(document);

                for(int i = 0; i < resolved.length; ++i) {
                    if (!values.contains(resolved[i])) {
                        values.add(resolved[i]);
                    }
                }
            }
        }

        String[] result = new String[values.size()];
        values.toArray(result);
        return result;
    }

    /**
     * Compares the given string with each transaction id; entries are searched before records.
     */
    public final synchronized Transaction findByDescription(String description) {
        for(ExpiringTransaction item : this.entries) {
            if (item.getTransactionId().equals(description)) {
                return item;
            }
        }

        for(ProductTransaction item : this.records.values()) {
            if (item.getTransactionId().equals(description)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns every unconsumed record, entry and reminder; pending entries are left out.
     */
    public final synchronized Vector<Transaction> activeItems() {
        Vector<Transaction> vec = new Vector();

        for(ProductTransaction item : this.records.values()) {
            if (!item.isConsumed()) {
                vec.add(item);
            }
        }

        for(ExpiringTransaction et : this.entries) {
            if (!et.isConsumed()) {
                vec.add(et);
            }
        }

        for(SignedTransaction epd : this.reminders) {
            if (!epd.isConsumed()) {
                vec.add(epd);
            }
        }

        return vec;
    }

    /**
     * Adding the document id makes isIdExcluded, and so accepts, return true for it and its
     * children. The set is saved right away.
     */
    public final synchronized boolean excludeId(PdfDocument query) {
        this.excludedIds.add(query.getId());
        return this.save();
    }

    /**
     * A null records map means not yet loaded, so the map is created before load, which clears it
     * and fills it. Later calls do nothing.
     */
    public final synchronized void ensureLoaded() {
        if (this.records == null) {
            this.records = new HashMap();
            this.load();
        }

    }

    /**
     * The document counts as suppressed through an excluded release date, a tagged record for its
     * root id, a valid pending entry, or any listener that accepts it.
     */
    public final synchronized boolean isSuppressed(PdfDocument document) {
        if (this.excludedDates.contains(document.getReleaseDateFull())) {
            return true;
        } else if (this.taggedRecords.containsKey(document.getRootId())) {
            return true;
        } else if (this.hasPending(document.getGroup(), document.getReleaseDateFull())) {
            return true;
        } else {
            for(Resolver r : this.listeners) {
                if (r.accepts(document)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Consumed entries are removed along with their codes. The codes of the remaining entries are
     * then added back, because a removed entry may have shared its code with one that was kept.
     */
    public final synchronized void pruneEntries() {
        Iterator<ExpiringTransaction> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            ExpiringTransaction et = iterator.next();
            if (et.isConsumed()) {
                iterator.remove();
                this.usedKeys.remove(et.getProductCode());
            }
        }

        for(ExpiringTransaction et : this.entries) {
            this.usedKeys.add(et.getProductCode());
        }

    }

    public final synchronized void clearReminders() {
        this.reminders.clear();
    }

    /**
     * Pending entries and tagged records are cleared together, because isSuppressed relies on
     * both.
     */
    public final synchronized void clearPending() {
        this.pendingEntries.clear();
        this.taggedRecords.clear();
    }

    public final synchronized void clearListeners() {
        this.listeners.clear();
    }

    public final synchronized void clearExcludedDates() {
        this.excludedDates.clear();
    }

    /**
     * Works like pruneEntries but for records: consumed records go, and the remaining record codes
     * are added back to usedKeys.
     */
    public final synchronized void pruneRecords() {
        Iterator<ProductTransaction> iterator = this.records.values().iterator();
        while (iterator.hasNext()) {
            ProductTransaction et = iterator.next();
            if (et.isConsumed()) {
                iterator.remove();
                this.usedKeys.remove(et.getProductCode());
            }
        }

        for(ProductTransaction et : this.records.values()) {
            this.usedKeys.add(et.getProductCode());
        }

    }

    /**
     * Tagged records are left out here, although itemsOn includes them.
     */
    public final synchronized Vector<Transaction> allItems() {
        Vector<Transaction> vec = new Vector();
        vec.addAll(this.entries);
        vec.addAll(this.pendingEntries);
        vec.addAll(this.reminders);
        vec.addAll(this.records.values());
        return vec;
    }

    /**
     * Returns a new list, so callers can change it without affecting the map.
     */
    public final synchronized List<ProductTransaction> getRecords() {
        List<ProductTransaction> values = new ArrayList();
        values.addAll(this.records.values());
        return values;
    }

    /**
     * Returns the live vector itself, so changes a caller makes also change the cache.
     */
    public final synchronized List<SignedTransaction> getReminders() {
        return this.reminders;
    }

    public ScheduleCache(String filePrefix, byte[] filePostfix) {
        super(filePrefix, filePostfix);
        // Auto-load is turned off, so the store is read only when ensureLoaded calls load.
        this.setAutoLoad(false);
    }
}
