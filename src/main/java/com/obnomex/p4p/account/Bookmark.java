/*
 * Builds a purchasable product entry, either a subscription or a single-issue purchase, from
 * constructor arguments or a JSON object. It maps the subscription period, counted in days, to a
 * ProductType state, a periodic flag and a display label. The label text comes from
 * AppConfig.Messages. For probe products the number of days comes from the owning ProductGroup's
 * properties. Instances are written to a DataOutput stream in format version 1 and read back in
 * that format. The static labelsEnabled flag, shared by all instances, decides whether getLabel
 * rebuilds the label on each call.
 */
package com.obnomex.p4p.account;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import com.obnomex.base.AppConfig;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements StreamWritable {

    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Turns the date file-name pattern into a regex by replacing each y, M and d with a digit
     * class, so a pattern like yyyyMMdd becomes eight [0-9] classes. The chained replaces can't
     * disturb each other because "[0-9]" contains none of those letters.
     */
    private static final String idPattern = AppConfig.fileNamePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
    /**
     * Shared by every instance. While true, getLabel recomputes the label from the current message
     * texts instead of returning the stored one.
     */
    public static boolean labelsEnabled = false;
    protected ProductGroup account;
    protected PdfDocument issue;
    protected boolean periodic = false;
    protected String productId;
    protected String sapId = "";
    protected String note = "--";

    protected String label;
    protected int state;
    protected int subscriptionPeriod;
    /**
     * A count taken from JSON or a stream; isAvailable treats any value above zero as available,
     * and the public constructor sets 1.
     */
    protected int available;

    /**
     * Used only by the fromJson factories, which assign the fields directly.
     */
    private Bookmark() { }

    /**
     * Sets only the account and issue. The other fields keep their defaults: state 0, label null,
     * sapId "" and note "--".
     */
    Bookmark(ProductGroup a, PdfDocument i) {
        this.account = a;
        this.issue = i;
    }

    public Bookmark(ProductGroup account, String productId, int subscriptionPeriod) {
        this.account = account;
        this.productId = productId;
        this.available = 1;
        this.subscriptionPeriod = subscriptionPeriod;

        // Periods of 1, 30, 60, 90, 180 and 365 days map to fixed states and labels. Any other
        // value falls to the default branch, where the productId prefix decides the case.
        switch (this.subscriptionPeriod) {
            case 1:
                state = ProductType.ONE_TIME;
                // A one-day period counts as periodic only when the id does not fully match
                // idPattern, so a date-shaped id stays a plain one-time purchase.
                periodic = !this.productId.matches(idPattern);
                label = AppConfig.Messages.noPeriod;
                break;
            case 30:
                state = ProductType.MONTHLY;
                periodic = true;
                label = String.format(AppConfig.Messages.monthly, 1);
                break;
            case 60:
                state = ProductType.BIMONTHLY;
                periodic = true;
                label = String.format(AppConfig.Messages.months, 2);
                break;
            case 90:
                state = ProductType.QUARTERLY;
                periodic = true;
                label = String.format(AppConfig.Messages.months, 3);
                break;
            case 180:
                state = ProductType.HALF_YEARLY;
                periodic = true;
                label = String.format(AppConfig.Messages.months, 6);
                break;
            case 365:
                state = ProductType.YEARLY;
                periodic = true;
                label = String.format(AppConfig.Messages.yearly, 1);
                break;
            default:
                if (this.productId.startsWith("probeAbo.")) {
                    // Reads the probe length from the account, so the account must be set for
                    // probe ids with an unlisted period.
                    int days = this.account.getProperties().getProbeAboDays();
                    if (days == 1) {
                        state = ProductType.PROBE;
                        label = String.format(AppConfig.Messages.probeSingle, 1);
                    }
                    else if (days <= 0) {
                        state = ProductType.NONE;
                    }
                    else {
                        state = ProductType.PROBE;
                        label = String.format(AppConfig.Messages.probeDays, days);
                    }
                    periodic = true;
                }
                else if (isTrialId(this.productId)) {
                    state = ProductType.ONE_TIME;
                    periodic = false;
                    label = null;
                }
                else {
                    // custom
                    if (this.subscriptionPeriod > 0) {
                        state = (this.subscriptionPeriod % 30 == 0)? ProductType.CUSTOM :ProductType.CUSTOM;
                        label = String.format(AppConfig.Messages.periodDays, this.subscriptionPeriod);
                    }
                    else {
                        state = ProductType.NONE;
                        label = null;
                    }
                }
                periodic = true;
                break;
        }
    }

    /**
     * Applies the same period mapping as the public constructor. The account is assigned first
     * because the probe branch reads its properties. available, subscriptionPeriod and productId
     * are required, since getInt and getString throw JSONException when a key is missing, while
     * sapId falls back to "".
     */
    public static Bookmark fromJson(JSONObject o, ProductGroup a) throws JSONException {
        Bookmark b = new Bookmark();
        b.account = a;
        b.available = o.getInt("available");
        b.subscriptionPeriod = o.getInt("subscriptionPeriod");
        b.productId = o.getString("productId");
        b.sapId = o.optString("sapId", "");
        switch (b.subscriptionPeriod) {
            case 1:
                b.state = ProductType.ONE_TIME;
                b.periodic = !b.productId.matches(idPattern);
                b.label = AppConfig.Messages.noPeriod;
                break;
            case 30:
                b.state = ProductType.MONTHLY;
                b.periodic = true;
                b.label = String.format(AppConfig.Messages.monthly, 1);
                break;
            case 60:
                b.state = ProductType.BIMONTHLY;
                b.periodic = true;
                b.label = String.format(AppConfig.Messages.months, 2);
                break;
            case 90:
                b.state = ProductType.QUARTERLY;
                b.periodic = true;
                b.label = String.format(AppConfig.Messages.months, 3);
                break;
            case 180:
                b.state = ProductType.HALF_YEARLY;
                b.periodic = true;
                b.label = String.format(AppConfig.Messages.months, 6);
                break;
            case 365:
                b.state = ProductType.YEARLY;
                b.periodic = true;
                b.label = String.format(AppConfig.Messages.yearly, 1);
                break;
            default:
                if (b.productId.startsWith("probeAbo.")) {
                    int days = b.account.getProperties().getProbeAboDays();
                    if (days == 1) {
                        b.state = ProductType.PROBE;
                        b.label = String.format(AppConfig.Messages.probeSingle, 1);
                    }
                    else if (days <= 0) {
                        b.state = ProductType.NONE;
                    }
                    else {
                        b.state = ProductType.PROBE;
                        b.label = String.format(AppConfig.Messages.probeDays, days);
                    }
                    b.periodic = true;
                }
                else if (isTrialId(b.productId)) {
                    b.state = ProductType.ONE_TIME;
                    b.periodic = false;
                    b.label = null;
                }
                else {
                    // custom
                    if (b.subscriptionPeriod > 0) {
                        b.state = (b.subscriptionPeriod % 30 == 0)? ProductType.CUSTOM :ProductType.CUSTOM;
                        b.label = String.format(AppConfig.Messages.periodDays, b.subscriptionPeriod);
                    }
                    else {
                        b.state = ProductType.NONE;
                        b.label = null;
                    }
                }
                b.periodic = true;
                break;
        }
        return b;
    }

    /**
     * Builds a single-issue purchase: it always has period 1, is ONE_TIME, is not periodic and
     * uses the no-period label. The account is the issue group's parent, or the group itself.
     */
    public static Bookmark fromJson(JSONObject o, PdfDocument i) throws JSONException {
        Bookmark b = new Bookmark();
        b.account = i.getGroup().getParentOrSelf();
        b.issue = i;
        b.available = o.getInt("available");
        b.subscriptionPeriod = 1;
        b.state = ProductType.ONE_TIME;
        b.periodic = false;
        b.label = AppConfig.Messages.noPeriod;
        b.productId = o.getString("productId");
        b.sapId = o.optString("sapId", "");
        return b;
    }

    public final ProductGroup getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Wraps the one id in a list, for callers that take id lists.
     */
    public static List<String> productIdOf(Bookmark b) {
        Vector<String> ids = new Vector<String>();
        ids.add(b.productId);
        return ids;
    }

    /**
     * Keeps the order of the given bookmarks, one id per bookmark.
     */
    public static List<String> productIdsOf(List<Bookmark> b) {
        Vector<String> ids = new Vector<String>();
        for (int i=0; i<b.size(); i++) ids.add(b.get(i).productId);
        return ids;
    }

    public static boolean isValidId(String id) {
        // Accepts the configured prefix, or exactly eight characters from the union class A-Z,
        // a-z, 0-9, since String.matches must match the whole id. For example, "Ab3dEf9H" passes
        // and "Ab3dEf9" fails.
        return id.startsWith(AppConfig.Intervals.validIdPrefix) || id.matches("([[A-Z][a-z][0-9]]){8}");
    }

    public static boolean isProbeAbo(String id) {
        return id.startsWith("probeAbo.");
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final int getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    /**
     * Expects a version int of 1, then the fields in exactly the order write emits them. Any other
     * version throws the shared cache version error.
     */
    public final void read(DataInput i) throws Throwable {
        int version = i.readInt();
        if (version == 1) {
            state = ProductType.values()[i.readInt()];
            subscriptionPeriod = i.readInt();
            available = i.readInt();
            periodic = i.readBoolean();
            productId = i.readUTF();
            sapId = i.readUTF();
            label = i.readUTF();
            // writeUTF cannot take null, so a null label travels as this marker and is turned back
            // into null here.
            if (label.equals("nUlL")) label = null;
            note = i.readUTF();
        }
        else throw ContentCache.cacheVersionError;
    }

    @Override
    public final void write(DataOutput o) throws IOException {
        // Format version tag checked by read; adding or reordering fields needs a new number on
        // both sides.
        o.writeInt(1);
        o.writeInt(state - 1);
        o.writeInt(subscriptionPeriod);
        o.writeInt(available);
        o.writeBoolean(periodic);
        o.writeUTF(productId);
        o.writeUTF(sapId);
        o.writeUTF(label == null ? "nUlL" : label);
        o.writeUTF(note);
    }

    public final boolean isAvailable() {
        return available > 0;
    }

    public final boolean isTrial() {
        return isTrialId(productId);
    }

    private static boolean isTrialId(String productId) {
        if (productId == null) return false;
        return productId.startsWith(AppConfig.Intervals.trialIdPrefix);
    }

    public final boolean isPeriodic() {
        return periodic;
    }

    public final String getProductId() {
        return productId;
    }

    /**
     * When labelsEnabled is set, the label is rebuilt from the period and stored back in the
     * field, so later calls return the new text even after the flag is cleared.
     */
    public final String getLabel() {
        if (labelsEnabled) {
            switch (subscriptionPeriod) {
                case 1:
                    label = AppConfig.Messages.noPeriod;
                    break;
                case 30:
                    label = String.format(AppConfig.Messages.monthly, 1);
                    break;
                case 60:
                    label = String.format(AppConfig.Messages.months, 2);
                    break;
                case 90:
                    label = String.format(AppConfig.Messages.months, 3);
                    break;
                case 180:
                    label = String.format(AppConfig.Messages.months, 6);
                    break;
                case 365:
                    label = String.format(AppConfig.Messages.yearly, 1);
                    break;
                default:
                    // In the unlisted-period case only the probe prefix is checked here. Every
                    // other id gets the day-count label when the period is positive, and null
                    // otherwise.
                    if (productId.startsWith("probeAbo.")) {
                        int days = this.getAccount().getProperties().getProbeAboDays();
                        if (days == 1) label = String.format(AppConfig.Messages.probeSingle, 1);
                        else if (days <= 0) {
                        }
                        else label = String.format(AppConfig.Messages.probeDays, days);
                    }
                    else label = subscriptionPeriod > 0? String.format(AppConfig.Messages.periodDays, subscriptionPeriod) : null;
                    break;
            }
            return label;
        } else return label;
    }

    public final String getNote() {
        return note;
    }

    public final int getState() {
        return state;
    }

}
