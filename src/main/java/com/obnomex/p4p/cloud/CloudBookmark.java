/*
 * Holds one bookmark taken from a cloud key-value entry or a cloud file: PDF, group, article and
 * page ids, a timestamp, the source entry or file, and the matching PdfDocument. The constructor
 * and fields are protected and the class is final, so instances are built and filled within this
 * package. The bookmark can write pending content to a file, find a thumbnail file for its type,
 * and serialize itself to JSON.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.download.ZipEntry2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.json.JSONObject;

public final class CloudBookmark {
    protected String bookmarkType;
    protected int pdfId;
    protected String articleId;
    protected int pdfGroupId;
    protected int rawPageNo;
    protected long timestamp;
    /**
     * A Bitmap is released after saveContentTo writes it; any other object stays set.
     */
    protected Object content;
    protected CloudKeyValue cloudKv;
    protected CloudFile cloudFile;
    protected PdfDocument item;
    protected boolean requirePdf;
    protected int rank;
    protected int sortOrder;
    protected Date releaseDate;
    protected String platform;
    protected int flags;
    protected int versionNo;

    protected CloudBookmark() {
    }

    public final PdfDocument getItem() {
        return this.item;
    }

    public final void setContent(final Object content) {
        this.content=content;
    }

    /**
     * Returns false when there is no content or on any error; a Bitmap is written as PNG, and
     * anything else as the UTF-8 text of its toString.
     */
    public final boolean saveContentTo(final String s) {
        if(this.content==null){
            return false;
        }

        FileOutputStream fileOutputStream=null;
        try{
            final File file=new File(s);
            fileOutputStream=new FileOutputStream(file);
            if(this.content instanceof Bitmap){
                ((Bitmap)this.content).compress(Bitmap.CompressFormat.PNG,100,fileOutputStream);
                this.content=null;
                return true;
            }
            // Only the writer is flushed here; the underlying stream is closed in the finally
            // block.
            final OutputStreamWriter outputStreamWriter=new OutputStreamWriter(fileOutputStream,"utf-8");
            outputStreamWriter.write(this.content.toString());
            outputStreamWriter.flush();
            return true;

        }catch (Throwable t){
            t.printStackTrace();
            return false;
        }
        finally {
            try{
                // Any exception from close is swallowed, including the null stream left when
                // opening the file failed.
                fileOutputStream.close();
            }catch (Throwable t){
                //ignore
            }
        }
    }

    public final String getType() {
        return this.bookmarkType;
    }

    public final int getPdfId() {
        return this.pdfId;
    }

    public final String getArticleId() {
        return this.articleId;
    }

    public final int getPdfGroupId() {
        return this.pdfGroupId;
    }

    public final int getRawPageNo() {
        return this.rawPageNo;
    }

    /**
     * Zero-based page index: rawPageNo 5 gives 4.
     */
    public final int getPageIndex() {
        return this.rawPageNo - 1;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final CloudKeyValue getCloudKv() {
        return cloudKv;
    }

    public final CloudFile getCloudFile() {
        return this.cloudFile;
    }

    /**
     * Cut-out and text types use the attached cloud file; "bookmark" uses the download cache, so
     * rawPageNo 3 resolves to "2.thumb". Other types, missing data or any exception give null.
     */
    public final File getThumbFile() {
        try{
            if(this.bookmarkType.equals("cut_out") || this.bookmarkType.equals("text_cut") || this.bookmarkType.equals("text_article")) {
                if(this.cloudFile!=null){
                    return cloudFile.getFile();
                }
            }else if(this.bookmarkType.equals("bookmark")){
                if(this.item==null){
                    return null;
                }
                final ZipEntry2 download=App.getInstance().createDownload(this.item);
                return new File(download.getCacheDir(), Integer.toString(this.rawPageNo - 1) + ".thumb");
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        return null;
    }

    /**
     * cbCloudKV and cbCloudFile appear only when present, and any failure returns an empty object.
     */
    public final JSONObject toJson() {
        try {
            final JSONObject jsonObject=new JSONObject();
            jsonObject.put("cbType",bookmarkType);
            jsonObject.put("cbPdfId",pdfId);
            jsonObject.put("cbArticleId",articleId);
            jsonObject.put("cbPdfGroupId", pdfGroupId);
            jsonObject.put("cbRawPageNo", rawPageNo);
            jsonObject.put("cbRequirePdf", requirePdf);
            jsonObject.put("cbTimestamp", timestamp);
            // Without a known release date cbReleaseDate is 0, which reads back as Date(0).
            jsonObject.put("cbReleaseDate", releaseDate == null ? 0L : releaseDate.getTime());
            jsonObject.put("cbPlatform", platform);
            if (this.cloudKv != null) {
                jsonObject.put("cbCloudKV", this.cloudKv.toJson());
            }
            if(this.cloudFile!=null){
                jsonObject.put("cbCloudFile", this.cloudFile.toJson());
            }
            return jsonObject;
        } catch (Throwable t) {
            t.printStackTrace();
            return new JSONObject();
        }
    }
}
