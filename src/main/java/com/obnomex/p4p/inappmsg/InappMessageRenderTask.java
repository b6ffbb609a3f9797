/*
 * Builds a coupon message's HTML page in the background and, on success, asks the main activity to
 * show new in-app messages. It reads couponCode from the message JSON, fetches that coupon's
 * purchases and applies them to the app. It then downloads the message text as an HTML template,
 * fills its placeholders from the matching transactions and writes index.html in the message
 * directory. Messages without a coupon, and most paths that end without writing the page, are sent
 * to the server through sendConfirmation instead; a failed purchase lookup sends nothing.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.CompatAsyncTask;
import com.obnomex.base.PaymentApi;
import com.obnomex.base.Result;
import com.obnomex.p4p.account.ExpiringTransaction;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductCatalog;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.account.ProductTransaction;
import com.obnomex.p4p.account.Transaction;
import com.obnomex.resource.Strings;
import com.obnomex.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Vector;

public final class InappMessageRenderTask extends CompatAsyncTask {
	@Override
	protected final void onPostExecute(Object res) {
        // doInBackground always yields a Boolean, so this cast holds; any exception from the
        // activity call is swallowed.
        Boolean r= (Boolean)res;
        if(r){
            try {
                App.getInstance().getMainActivity().layoutShowNewInappMessages(null);
            }catch (Throwable ex){}
        }
	}


	@Override
	protected final Object doInBackground(Object[] params) {
		return buildHtml((InappMessage[]) params);
	}


    /**
     * Only the first message in params is used. The result is TRUE only after the page is written;
     * every other path returns false from sendConfirmation.
     */
    private final Boolean buildHtml(InappMessage ...params){
        InappMessage msg =null;
        FileOutputStream fout = null;
        try{
            msg = params[0];
            String cCode = msg.getJsonString("couponCode",null);
            if(cCode == null){
                return sendConfirmation(msg,true);
            }
            Result res = PaymentApi.fetchPdfPlaces(cCode);
            if(!res.success){
                return sendConfirmation(msg,false);
            }
            String transactionDate = null;
            String placeRangeTemplate;
            String placeTemplate;
            String singleIssueTemplate;
            String singleIssueLine;
            String days = null;
            String ddstart = null;
            String ddend = null;
            // A null or empty payload skips page building and confirms the message as if it had no
            // coupon.
            if(res.payload != null && !((Vector)res.payload).isEmpty()){
                App.getInstance().processPurchaseUpdates((Vector)res.payload);
                SimpleDateFormat formatter = new SimpleDateFormat(App.getInstance().getString(Strings.dateFormat));
                placeRangeTemplate = App.getInstance().getString(Strings.pdfPlaceTemplate);
                placeTemplate =   App.getInstance().getString(Strings.pdfPlaceItemTemplate);

                singleIssueTemplate = App.getInstance().getString(Strings.singleIssueTemplate);
                singleIssueLine = App.getInstance().getString(Strings.singleIssueItemTemplate);

                // The message text serves as the URL of the HTML template.
                com.obnomex.util.Result<String> body = NetUtil.fetchGet(msg.getMessageText());

                if(body.isValid()){
                    ProductCatalog pc = App.getInstance().getAppState().getBundle();

                    String singleIssueText = null;

                    StringBuilder sb = new StringBuilder();
                    StringBuilder sbSingle = new StringBuilder();
                    // Only transactions whose product code is the coupon prefix plus the code
                    // count. Each expiring one adds a place line, and the first also sets the
                    // days, the start and end dates and the place range text. Each product one
                    // adds a single-issue line, and the first sets the single-issue text.
                    for(Transaction t: App.getInstance().getIssueManager().allItems()){
                        if(t.getProductCode().equals(AppConfig.Intervals.couponPrefix+cCode)){
                            if(t instanceof ExpiringTransaction){
                                ExpiringTransaction txE = (ExpiringTransaction)t;
                                ProductGroup group  = pc.getGroupById(txE.getPurchaseType());
                                if(transactionDate == null){
                                    days = Integer.toString(txE.getPlanId());
                                    ddstart = txE.getDate() == null ? "" : formatter.format(txE.getDate());
                                    ddend = txE.getExpiryDate() == null ? "" :formatter.format(txE.getExpiryDate());
                                    transactionDate = String.format(placeRangeTemplate,group.getName(),days,ddstart,ddend);
                                }
                                sb.append(String.format(placeTemplate, group.getName()));
                            }else if(t instanceof ProductTransaction){
                                ProductTransaction txP = (ProductTransaction)t;
                                PdfDocument doc = pc.getDocumentById(txP.getQuantity());
                                if(singleIssueText == null){
                                    singleIssueText = String.format(singleIssueTemplate,doc.getName(),formatter.format(doc.getReleaseDateFull()));
                                }
                                sbSingle.append(String.format(singleIssueLine,doc.getName(),formatter.format(doc.getReleaseDateFull())));
                            }
                        }
                    }
                    // Each placeholder gets its value, or an empty string when no matching
                    // transaction supplied one. For example, with an expiring transaction whose
                    // plan id is 30, {{COUPON_DAYS}} becomes 30.
                    String buffer = body.getBody();
                    if(days == null){
                        buffer = buffer.replace("{{COUPON_DAYS}}","");
                    }else{
                        buffer = buffer.replace("{{COUPON_DAYS}}",days);
                    }


                    if(ddstart == null){
                        buffer = buffer.replace("{{COUPON_ABO_START_DATE}}","");
                    }else{
                        buffer = buffer.replace("{{COUPON_ABO_START_DATE}}",ddstart);
                    }

                    if(ddend == null){
                        buffer = buffer.replace("{{COUPON_ABO_END_DATE}}","");
                    }else{
                        buffer = buffer.replace("{{COUPON_ABO_END_DATE}}",ddend);
                    }



                    if(transactionDate == null){
                        buffer = buffer.replace("{{COUPON_PDF_PLACE}}","");
                    }else{
                        buffer = buffer.replace("{{COUPON_PDF_PLACE}}",transactionDate);
                    }

                    if(singleIssueText == null){
                        buffer = buffer.replace("{{COUPON_SINGLE_ISSUE}}","");
                    }else{
                        buffer = buffer.replace("{{COUPON_SINGLE_ISSUE}}",singleIssueText);
                    }






                    // The two list placeholders take the concatenated lines, or an empty string
                    // when nothing matched.
                    buffer = buffer.replace("{{COUPON_SINGLE_ISSUES}}",sbSingle.toString());
                    buffer = buffer.replace("{{COUPON_PDF_PLACES}}",sb.toString());
                    File destDir = msg.getMessageDir();
                    if(!destDir.isDirectory()){
                        destDir.mkdirs();
                    }
                    File dest = new File(destDir, "index.html");
                    if(!dest.exists()){
                        dest.createNewFile();
                    }
                    fout = new FileOutputStream(dest);
                    // The page is written as UTF-8. Closing the PrintWriter also closes fout, so
                    // the close in finally has no further effect.
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(fout,"utf-8"));
                    pw.print(buffer);

                    pw.flush();
                    pw.close();
                    // The HTML type lets getHtmlUrl start a download when index.html is missing;
                    // the change is only made on this object.
                    msg.setType("HTML");
                    return Boolean.TRUE;
                }else{
                    return sendConfirmation(msg,true);
                }
            }
            return sendConfirmation(msg,true);
        }catch (Throwable ex){
            return sendConfirmation(msg,true);
        }finally {
            try{
                fout.close();
            }catch(Throwable ex){}
        }


    }

    /**
     * Sends the message only when msg is not null and success is true, then always returns false
     * so callers can return its value directly.
     */
    private static boolean sendConfirmation(InappMessage msg, boolean success){
        if(msg != null && success){
            InappMessageService.getInstance().sendMessage(null,msg);
        }
        return false;
    }

}
