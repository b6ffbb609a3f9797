/*
 * Describes one subscription: product code, dates, region, counts and its sections. isPremium is
 * true when productCode equals either premium code in BillingStrings; a null productCode yields
 * false.
 */
package com.obnomex.base;

import java.util.Date;
import java.util.List;

public final class SubscriptionInfo
{
    public String title;
    public boolean enabled;
    public String productCode;
    public Date createdDate;
    public Date startDate;
    public Date endDate;
    public String regionCode;
    public int sortIndex;

    public int rowCount;
    public int pageCount;
    public boolean pending = false;

    public List<Section> sections;


    public final boolean isPremium()
    {
        return BillingStrings.instance.premiumProductCode.equals(productCode) || BillingStrings.instance.premiumProductCodeAlt.equals(productCode);
    }
}
